/*
 * Holds a mutable HTTP status for a handler's implementation to set.
 */
package com.zaldetra.controlm.services.server.model;

import org.springframework.http.HttpStatus;

/** The status that a handler's implementation answers with: 200 OK until set. */
public class HttpStatusHolder {
    private HttpStatus status = HttpStatus.OK;

    public HttpStatus getStatus() {
        return status;
    }

    public void setStatus(HttpStatus status) {
        this.status = status;
    }
}
