/*
 * Checked base exception for the SDK, built with or without a message.
 */
package com.weltera.ft_sdk.exception;

public class FTException extends Exception {
    public FTException() {
        super();
    }

    public FTException( String message ) {
        super( message );
    }
}
