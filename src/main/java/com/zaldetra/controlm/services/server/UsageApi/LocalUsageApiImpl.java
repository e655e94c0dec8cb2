/*
 * Supplies the usage endpoints in Local mode with the session pool's single server client.
 */
package com.zaldetra.controlm.services.server.UsageApi;

import com.zaldetra.controlm.services.server.comm.IClient;
import com.zaldetra.controlm.services.server.comm.thrift.ThriftSessionPool;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** Usage in the Local mode, on the server's own EM client; the calls still carry the request's credential. */
@Service
public class LocalUsageApiImpl extends BaseUsageApiImpl {
    @Autowired
    ThriftSessionPool sessionPool;

    @Override
    protected IClient getClient(HttpServletRequest request) {
        // The request is ignored here. The token is still read from it by each CommonClient call.
        return sessionPool.getServerClient();
    }
}
