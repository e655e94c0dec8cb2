package com.zaldetra.controlm.services.server.McpApi;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Servlet filter that adds the X-Accel-Buffering header to streaming HTTP responses.
 *
 * This matters for Nginx reverse proxy setups where streaming responses (SSE)
 * need to be sent directly to clients without buffering; the header disables
 * buffering at the application level.
 *
 * Headers added:
 * - X-Accel-Buffering: no - Instructs Nginx to disable response buffering
 */
@Component
public class McpNoBufferingFilter extends OncePerRequestFilter {

    static final String X_ACCEL_BUFFERING_HEADER = "X-Accel-Buffering";
    static final String NO_BUFFERING = "no";

    @Value("${mcp.server.streaming.endpoint:/mcp/stream}")
    private String streamingEndpoint;

    @Override
    protected void doFilterInternal(
            @NonNull HttpServletRequest request,
            @NonNull HttpServletResponse response,
            @NonNull FilterChain filterChain) throws ServletException, IOException {

        // Exact comparison with the full request URI, which excludes the query string.
        // "/mcp/stream/" or a URI carrying a context-path prefix does not match.
        if (isStreamingEndpoint(request.getRequestURI())) {
            // The header is set before the chain runs, because headers cannot be added once the
            // streamed response is committed.
            response.setHeader(X_ACCEL_BUFFERING_HEADER, NO_BUFFERING);
        }

        filterChain.doFilter(request, response);
    }

    private boolean isStreamingEndpoint(@NonNull String requestUri) {
        // The null check covers use before the property is injected.
        return streamingEndpoint != null && streamingEndpoint.equals(requestUri);
    }
}
