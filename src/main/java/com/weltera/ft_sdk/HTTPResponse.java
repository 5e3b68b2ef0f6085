package com.weltera.ft_sdk;

/**
 * Holds the content and status code of an HTTP response.
 *
 * Defaults to empty content and code 400.
 */
public class HTTPResponse {

    public String       content;
    public int          code;

    /**
     * HTTPResponse initializer with the given content & code.
     * @param content response content
     * @param code response code
     */
    private HTTPResponse(String content, int code)
    {
        this.content = content;
        this.code = code;
    }
    HTTPResponse()
    {
        // Starting with empty content and code 400 means a response that is never filled in counts
        // as a failed request, not a success with null content.
        this("", 400);
    }
}
