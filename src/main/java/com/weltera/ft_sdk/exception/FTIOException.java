/*
 * Subtype of FTException whose only constructor takes a message string.
 */
package com.weltera.ft_sdk.exception;

public class FTIOException extends FTException {
    public FTIOException( String message ) {
        super( message );
    }
}
