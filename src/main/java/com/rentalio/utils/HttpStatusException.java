/*
 * Carries an HTTP status code as an IOException whose message ends with the URL in parentheses:
 * code 404 for URL u gives "Http Status 404 (u)".
 */
package com.rentalio.utils;

import java.io.IOException;

/**
 * An HTTP reply whose status is not a success.
 */
public class HttpStatusException extends IOException {

    private final int statusCode;

    public HttpStatusException(int statusCode, String url) {
        this("Http Status " + statusCode, statusCode, url);
    }

    public HttpStatusException(String message, int statusCode, String url) {
        super(message + " (" + url + ")");
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
