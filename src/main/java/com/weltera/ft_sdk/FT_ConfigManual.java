/*
 * Fixed FT_Configuration whose three public fields are returned unchanged by the getters, so
 * callers can assign them before passing the object on.
 */
package com.weltera.ft_sdk;

public class FT_ConfigManual implements FT_Configuration {

    public String mainServerURL = "https://main.server.example";
    public String companycode = "examplecode";
    public String authentication_key = "";

    public String getMainServerURL() { return this.mainServerURL; }
    public String getCompanyCode() { return this.companycode; }
    public String getAuthenticationKey() {
        return this.authentication_key;
    }
}
