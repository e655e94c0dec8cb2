/*
 * Supplies the usage endpoints with the EM client that the factory holds for the request.
 */
package com.zaldetra.controlm.services.server.UsageApi;

import com.zaldetra.controlm.services.server.comm.IClient;
import com.zaldetra.controlm.services.server.comm.IClientFactory;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** Usage from a remote EM, on the client that clientFactory holds for the request (the controller releases it). */
@Service
public class RemoteUsageApiImpl extends BaseUsageApiImpl {
    @Autowired
    IClientFactory clientFactory;

    @Override
    protected IClient getClient(HttpServletRequest request) {
        // Each getClient call asks the factory for the request's client. The report's several EM
        // calls therefore use whatever the factory gives for that request.
        return clientFactory.getClientInstance(request);
    }
}
