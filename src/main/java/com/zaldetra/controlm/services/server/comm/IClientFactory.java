/*
 * Hands out the EM client for an HTTP request and takes it back once the request is done, so every
 * getClientInstance for a request should end with releaseClient.
 */
package com.zaldetra.controlm.services.server.comm;

import jakarta.servlet.http.HttpServletRequest;

/** Gives the EM client of a request; the client is released after the request. */
public interface IClientFactory {
    IClient getClientInstance(HttpServletRequest request);

    void releaseClient(HttpServletRequest request);
}
