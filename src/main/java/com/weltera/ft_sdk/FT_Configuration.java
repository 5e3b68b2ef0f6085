/*
 * Read-only source of the main server URL, the company code and the authentication key.
 */
package com.weltera.ft_sdk;

public interface FT_Configuration {
    public String getMainServerURL();
    public String getCompanyCode();
    public String getAuthenticationKey();
}
