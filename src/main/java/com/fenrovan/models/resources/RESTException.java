/*
 * Exception for an HTTP error status; its message joins the status and the body, as "HTTP 500: "
 * followed by the body text.
 */
package com.fenrovan.models.resources;

/**
 * The server answered a request with an error status.
 */
public class RESTException extends Exception {
    public RESTException(int status, String body) {
        super("HTTP " + status + ": " + body);
    }
}
