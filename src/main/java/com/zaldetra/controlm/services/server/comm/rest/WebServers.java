/*
 * Asks the EM for the AI service's URL on the server's own client and keeps it in a field. Only
 * the token passed in is sent; no request connection is taken from the pool.
 */
package com.zaldetra.controlm.services.server.comm.rest;

import com.zaldetra.controlm.services.server.annotation.Annotation;
import com.zaldetra.controlm.services.server.comm.IClientFactory;

import io.swagger.api.ApiException;

import org.springframework.stereotype.Service;

/** The web servers that this server works with: the AI service's URL, as the EM gives it. */
@Service
public class WebServers {
    private final IClientFactory clientFactory;
    /**
     * Volatile so that a URL set on one thread is seen by the others.
     */
    private volatile String aiUrl;

    public WebServers(IClientFactory clientFactory) {
        this.clientFactory = clientFactory;
    }

    public void setAIUrlByToken(String token, Annotation annotation) throws ApiException {
        // A null request makes the pool return its server client, so there is nothing to release
        // afterwards.
        aiUrl = clientFactory.getClientInstance(null).getAIUrl(token);
    }
}
