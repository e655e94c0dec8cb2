/*
 * Checked exception that pairs the message of a refused call with the HTTP status to answer it
 * with.
 */
package io.swagger.api;

import org.springframework.http.HttpStatus;

/**
 * A refusal of an API call: the HTTP status that the caller gets and the message in its body.
 */
public class ApiException extends Exception {
    private final HttpStatus status;

    public ApiException(HttpStatus status, String message) {
        super(message);
        this.status = status;
    }

    public HttpStatus getStatus() {
        return status;
    }
}
