// Stand-in for the MCP SDK's streamable-HTTP server transport with the session, request and
// keep-alive counters that the health endpoint reads (the served SDK has no such counters). It
// hands the protocol on to the SDK's HttpServletStreamableServerTransportProvider and counts what
// passes through it: the sessions the SDK's factory starts, DELETEs that end a session, POSTs, and
// the keep-alive pings, which it sends itself on each session's listening stream.
package io.modelcontextprotocol.server.transport;

import io.modelcontextprotocol.json.TypeRef;
import io.modelcontextprotocol.spec.HttpHeaders;
import io.modelcontextprotocol.spec.McpStreamableServerSession;
import io.modelcontextprotocol.spec.McpStreamableServerTransportProvider;
import io.modelcontextprotocol.server.McpTransportContextExtractor;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.Disposable;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public class WebMvcStreamableServerTransportProvider extends HttpServlet implements McpStreamableServerTransportProvider {

    private static final Logger log = LoggerFactory.getLogger(WebMvcStreamableServerTransportProvider.class);

    private final HttpServletStreamableServerTransportProvider delegate;
    private final Map<String, McpStreamableServerSession> sessions = new ConcurrentHashMap<>();
    private final long startMillis = System.currentTimeMillis();
    private final AtomicLong sessionsCreated = new AtomicLong();
    private final AtomicLong sessionsDestroyed = new AtomicLong();
    private final AtomicLong postRequests = new AtomicLong();
    private final AtomicLong pingSuccesses = new AtomicLong();
    private final AtomicLong pingFailures = new AtomicLong();
    private volatile long lastSuccessfulPing;
    private final Disposable keepAlive;

    public WebMvcStreamableServerTransportProvider(String endpoint,
            McpTransportContextExtractor<HttpServletRequest> contextExtractor, Duration keepAliveInterval) {
        // The SDK's own keep-alive and idle-session sweep are off: pings are sent (and counted) here,
        // and a session ends only by a DELETE that passes through here.
        this.delegate = HttpServletStreamableServerTransportProvider.builder().mcpEndpoint(endpoint)
                .contextExtractor(contextExtractor).keepAliveInterval(null).sessionSweepInterval(null).build();
        this.keepAlive = Flux.interval(keepAliveInterval, keepAliveInterval)
                .concatMap(tick -> Flux.fromIterable(sessions.values())
                        .filter(McpStreamableServerSession::hasListeningStream)
                        .flatMap(this::ping))
                .subscribe();
    }

    private Mono<Object> ping(McpStreamableServerSession session) {
        return session.sendRequest("ping", null, new TypeRef<Object>() {
                })
                .doOnSuccess(result -> {
                    pingSuccesses.incrementAndGet();
                    lastSuccessfulPing = System.currentTimeMillis();
                })
                .doOnError(e -> {
                    // As the SDK does: a listening stream that does not answer is let go.
                    log.warn("Keep-alive ping to session {} failed: {}", session.getId(), e.getMessage());
                    pingFailures.incrementAndGet();
                    session.releaseListeningStream();
                })
                .onErrorComplete();
    }

    @Override
    public void setSessionFactory(McpStreamableServerSession.Factory sessionFactory) {
        delegate.setSessionFactory(request -> {
            McpStreamableServerSession.McpStreamableServerSessionInit init = sessionFactory.startSession(request);
            sessions.put(init.session().getId(), init.session());
            sessionsCreated.incrementAndGet();
            return init;
        });
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        if ("POST".equals(request.getMethod())) {
            postRequests.incrementAndGet();
        }
        delegate.service((ServletRequest) request, (ServletResponse) response);
        String sessionId = request.getHeader(HttpHeaders.MCP_SESSION_ID);
        if ("DELETE".equals(request.getMethod()) && sessionId != null
                && response.getStatus() == HttpServletResponse.SC_OK && sessions.remove(sessionId) != null) {
            sessionsDestroyed.incrementAndGet();
        }
    }

    @Override
    public Mono<Void> notifyClients(String method, Object params) {
        return delegate.notifyClients(method, params);
    }

    @Override
    public Mono<Void> closeGracefully() {
        keepAlive.dispose();
        return delegate.closeGracefully();
    }

    @Override
    public List<String> protocolVersions() {
        return delegate.protocolVersions();
    }

    public int getSessionsWithActiveStreamCount() {
        return (int) sessions.values().stream().filter(McpStreamableServerSession::hasListeningStream).count();
    }

    public long getTotalSessionsCreated() {
        return sessionsCreated.get();
    }

    public long getTotalSessionsDestroyed() {
        return sessionsDestroyed.get();
    }

    public long getPostRequestsReceived() {
        return postRequests.get();
    }

    public long getUptimeMillis() {
        return System.currentTimeMillis() - startMillis;
    }

    public long getPingSuccessCount() {
        return pingSuccesses.get();
    }

    public long getPingFailureCount() {
        return pingFailures.get();
    }

    /** Percent of pings answered, -1 before any ping. */
    public double getPingSuccessRate() {
        long total = pingSuccesses.get() + pingFailures.get();
        return total == 0 ? -1 : pingSuccesses.get() * 100.0 / total;
    }

    /** Epoch millis of the last answered ping, 0 before any. */
    public long getLastSuccessfulPingTimestamp() {
        return lastSuccessfulPing;
    }

    /** Sessions destroyed per minute of uptime. */
    public double getSessionChurnRate() {
        return sessionsDestroyed.get() / (getUptimeMillis() / 60000.0);
    }
}
