/*
 * Pools the EM connections behind the clients. The server's own client gets a connection when the
 * pool is built and keeps it. A request's first getClientInstance stores a HeldClient in a request
 * attribute, and later calls reuse it. releaseClient removes the attribute and puts the connection
 * on the idle queue, where connect() takes it first. The static instance lets code without
 * injection, such as SystemParametersService, reach the pool once Spring has built it.
 */
package com.zaldetra.controlm.services.server.comm.thrift;

import com.zaldetra.controlm.services.server.comm.CommonClient;
import com.zaldetra.controlm.services.server.comm.IClient;
import com.zaldetra.controlm.services.server.comm.IClientFactory;
import com.zaldetra.ctmem.standin.EmStandIn;
import com.zaldetra.ctmem.thrift.CtmEmService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The pool of EM connections: a request holds one from its first client until
 * releaseClient(request); the server keeps one of its own.
 */
@Component
public class ThriftSessionPool implements IClientFactory {
    /**
     * Prefixed with the class name, so the attribute doesn't clash with other request attributes.
     */
    private static final String CLIENT_ATTRIBUTE = ThriftSessionPool.class.getName() + ".client";
    /**
     * Set by the constructor, so getInstance returns null until Spring has built the pool.
     */
    private static volatile ThriftSessionPool instance;

    private final String emAddress;
    private final Queue<CtmEmService> idleConnections = new ConcurrentLinkedQueue<>();
    private final IClient serverClient;

    public ThriftSessionPool(@Value("${em.address}") String emAddress) {
        this.emAddress = emAddress;
        // This connection is taken once and never goes back to the idle queue.
        this.serverClient = new CommonClient(connect());
        instance = this;
    }

    public static ThriftSessionPool getInstance() {
        return instance;
    }

    private CtmEmService connect() {
        // Reuses a released connection when there is one; otherwise opens a new one to emAddress.
        CtmEmService connection = idleConnections.poll();
        return connection != null ? connection : EmStandIn.connect(emAddress);
    }

    /** The client on the server's own connection, for calls that need no user's credential. */
    public IClient getServerClient() {
        return serverClient;
    }

    @Override
    public IClient getClientInstance(HttpServletRequest request) {
        // A null request gets the shared server client, which releaseClient never touches.
        if (request == null) {
            return serverClient;
        }
        // Only the first call for a request takes a connection; later calls return the same
        // HeldClient.
        HeldClient client = (HeldClient) request.getAttribute(CLIENT_ATTRIBUTE);
        if (client == null) {
            client = new HeldClient(connect());
            request.setAttribute(CLIENT_ATTRIBUTE, client);
        }
        return client;
    }

    @Override
    public void releaseClient(HttpServletRequest request) {
        // Does nothing for a null request or one that holds no client, so a second call finds
        // nothing and returns.
        HeldClient client = request == null ? null : (HeldClient) request.getAttribute(CLIENT_ATTRIBUTE);
        if (client != null) {
            request.removeAttribute(CLIENT_ATTRIBUTE);
            // The connection goes back to the queue for the next connect().
            idleConnections.add(client.connection);
        }
    }

    /**
     * Keeps its own reference to the connection so releaseClient can return it to the queue.
     */
    private static final class HeldClient extends CommonClient {
        private final CtmEmService connection;

        private HeldClient(CtmEmService connection) {
            super(connection);
            this.connection = connection;
        }
    }
}
