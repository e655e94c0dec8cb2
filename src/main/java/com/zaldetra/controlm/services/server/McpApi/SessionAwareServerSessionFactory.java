/*
 * Sits between the servlet and the SDK's streamable transport and plays two roles. As a Filter,
 * doFilter checks each request in a fixed order: whether the server is enabled, then the session
 * limit for a new session, then whether the credential matches the session's owner. After the
 * transport has run, it binds the owner of a newly opened session and forgets a session closed by
 * a successful DELETE. As the session factory, startSession passes the call to the SDK's own
 * factory, set through setDelegate, and records the new session id. The set of active ids drives
 * the limit check and is exposed for monitoring.
 */
package com.zaldetra.controlm.services.server.McpApi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zaldetra.controlm.services.mcp.http.McpErrorCodes;

import io.modelcontextprotocol.spec.HttpHeaders;
import io.modelcontextprotocol.spec.McpSchema;
import io.modelcontextprotocol.spec.McpStreamableServerSession;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps the SDK's streamable session factory and guards the streaming endpoint (a filter before the transport):
 * while the server is disabled every request is refused; at the session limit a new session is
 * refused with 503; a session belongs to the hash of the credential that opened it, and a request
 * on it with another credential is refused with 403. Keeps the ids of the open sessions and tells
 * McpSessionContext of each session opened and closed.
 */
public class SessionAwareServerSessionFactory implements McpStreamableServerSession.Factory, Filter {

    private static final Logger log = LoggerFactory.getLogger(SessionAwareServerSessionFactory.class);
    /**
     * Used only to write the refusal body.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final McpSessionContext sessionContext;
    private final int sessionLimit;
    private final Predicate<HttpServletRequest> enabled;
    /**
     * Concurrent, because startSession and doFilter run on different request threads.
     */
    private final Set<String> activeSessionIds = ConcurrentHashMap.newKeySet();
    /**
     * Written once at server build and read on request threads, hence volatile; it is null until
     * setDelegate runs.
     */
    private volatile McpStreamableServerSession.Factory delegate;

    public SessionAwareServerSessionFactory(McpSessionContext sessionContext, int sessionLimit,
                                            Predicate<HttpServletRequest> enabled) {
        this.sessionContext = sessionContext;
        this.sessionLimit = sessionLimit;
        this.enabled = enabled;
    }

    /** The SDK's own factory, handed over when the SDK server is built. */
    void setDelegate(McpStreamableServerSession.Factory delegate) {
        this.delegate = delegate;
    }

    @Override
    public McpStreamableServerSession.McpStreamableServerSessionInit startSession(McpSchema.InitializeRequest request) {
        // Calls the SDK delegate, so it works only after setDelegate has been called.
        McpStreamableServerSession.McpStreamableServerSessionInit init = delegate.startSession(request);
        activeSessionIds.add(init.session().getId());
        sessionContext.registerStreamableSession(init.session().getId());
        return init;
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        String sessionId = request.getHeader(HttpHeaders.MCP_SESSION_ID);
        String token = McpSessionContext.resolveApiTokenFromHeaders(
                request.getHeader(McpSessionContext.HEADER_API_KEY), request.getHeader(McpSessionContext.HEADER_AUTHORIZATION));
        // No credential hashes to "", which matches only a session without an owner.
        String owner = token == null ? "" : hash(token);
        // The disabled check comes first, so while the server is disabled even requests on
        // existing sessions are refused.
        if (!enabled.test(request)) {
            refuse(response, HttpServletResponse.SC_SERVICE_UNAVAILABLE, McpErrorCodes.msgServerDisabled());
        } else if (sessionId == null && "POST".equals(request.getMethod()) && sessionLimit > 0
                && activeSessionIds.size() >= sessionLimit) {
            refuse(response, HttpServletResponse.SC_SERVICE_UNAVAILABLE,
                    "MCP session limit reached (" + sessionLimit + " sessions); try again when a session closes");
        } else if (sessionId != null && !sessionContext.matchesSessionOwner(sessionId, owner)) {
            refuse(response, HttpServletResponse.SC_FORBIDDEN, "The MCP session belongs to another credential");
        } else {
            chain.doFilter(request, response);
            // The transport puts the new session's id on the response header, so it can be read
            // only after the chain has run.
            String opened = response.getHeader(HttpHeaders.MCP_SESSION_ID);
            // A session opened without a credential gets no owner, so only requests without a
            // credential match it.
            if (sessionId == null && opened != null && token != null) {
                sessionContext.bindSessionOwner(opened, owner);
            }
            // Removal happens only on a DELETE answered 200, and remove returns true just once, so
            // the context is told at most once per session.
            if ("DELETE".equals(request.getMethod()) && sessionId != null
                    && response.getStatus() == HttpServletResponse.SC_OK && activeSessionIds.remove(sessionId)) {
                sessionContext.removeStreamableSession(sessionId);
            }
        }
    }

    private static String hash(String token) {
        try {
            // Gives a 64-character lowercase hex SHA-256 digest of the token's UTF-8 bytes.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this path is not expected in practice.
            throw new IllegalStateException(e);
        }
    }

    private static void refuse(HttpServletResponse response, int status, String message) throws IOException {
        log.info("MCP request refused ({}): {}", status, message);
        response.setStatus(status);
        response.setContentType("application/json");
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        // The body is a JSON object with the single key "message".
        response.getWriter().write(MAPPER.writeValueAsString(Map.of("message", message)));
    }

    public int getSessionLimit() {
        return sessionLimit;
    }

    public int getActiveSessionCount() {
        return activeSessionIds.size();
    }

    public Set<String> getActiveSessionIds() {
        // A read-only view that tracks the live set, not a snapshot.
        return Collections.unmodifiableSet(activeSessionIds);
    }
}
