/*
 * Assembles the streamable-HTTP MCP server. The constructor creates the session-aware factory,
 * whose enablement test is evaluated for every request. mcpSyncServer fixes the tool list once,
 * running the exposed filter and then the read-only filter, and wraps the transport so that the
 * SDK's session factory is handed to the session-aware factory. mcpStreamingServlet sends every
 * request on the endpoint through that factory's checks before the transport handles it.
 * extractContext copies the credential and annotation headers and the current read-only flag into
 * each request's transport context for the tool calls.
 */
package com.zaldetra.controlm.services.server.McpApi;

import com.zaldetra.controlm.services.mcp.registry.ToolSpecFactory;
import com.zaldetra.controlm.services.mcp.registry.session.SessionAwareToolProvider;
import com.zaldetra.controlm.services.server.configuration.SystemParametersService;

import io.modelcontextprotocol.common.McpTransportContext;
import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.McpSyncServer;
import io.modelcontextprotocol.server.transport.WebMvcStreamableServerTransportProvider;
import io.modelcontextprotocol.spec.McpSchema;
import io.modelcontextprotocol.spec.McpStreamableServerSession;
import io.modelcontextprotocol.spec.McpStreamableServerTransportProvider;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

import reactor.core.publisher.Mono;

/**
 * The MCP server on the streamable-HTTP endpoint ({@code mcp.server.streaming.endpoint}): the
 * SDK's server with the exposed API specs (read-only filtered) as its tools, behind the
 * session-aware factory that guards the endpoint.
 */
@Configuration
public class McpStreamingServerConfiguration {

    private static final Logger log = LoggerFactory.getLogger(McpStreamingServerConfiguration.class);

    /**
     * Only these headers reach the tool calls; any other request header is dropped.
     */
    private static final List<String> CONTEXT_HEADERS = List.of(McpSessionContext.HEADER_API_KEY,
            McpSessionContext.HEADER_AUTHORIZATION, McpSessionContext.HEADER_ANNOTATION_SUBJECT,
            McpSessionContext.HEADER_ANNOTATION_DESCRIPTION);

    private final SystemParametersService systemParametersService;
    private final String endpoint;
    private final String readOnlyOverride;
    private final SessionAwareServerSessionFactory sessionFactory;

    public McpStreamingServerConfiguration(SystemParametersService systemParametersService, McpSessionContext sessionContext,
            @Value("${mcp.server.streaming.endpoint:/mcp/stream}") String endpoint,
            @Value("${mcp.server.streaming.sessionLimit}") int sessionLimit,
            @Value("${mcp.server.enabled:}") String enabledOverride,
            @Value("${mcp.server.readOnly:}") String readOnlyOverride) {
        this.systemParametersService = systemParametersService;
        this.endpoint = endpoint;
        this.readOnlyOverride = readOnlyOverride;
        // The predicate runs on every request, so enabling or disabling the server takes effect
        // without a restart.
        this.sessionFactory = new SessionAwareServerSessionFactory(sessionContext, sessionLimit,
                request -> McpServerEnablement.isEnabled(enabledOverride, systemParametersService, request));
    }

    public SessionAwareServerSessionFactory getSessionAwareServerSessionFactory() {
        return sessionFactory;
    }

    @Bean
    public WebMvcStreamableServerTransportProvider mcpTransportProvider(
            @Value("${mcp.server.streaming.keepAliveSeconds}") long keepAliveSeconds) {
        // The same endpoint serves as the transport's route and as the servlet mapping below.
        return new WebMvcStreamableServerTransportProvider(endpoint, this::extractContext, Duration.ofSeconds(keepAliveSeconds));
    }

    /** The tools are fixed when the server is built; read-only mode is read then from the EM connection. */
    @Bean
    @DependsOn("thriftSessionPool")
    public McpSyncServer mcpSyncServer(WebMvcStreamableServerTransportProvider transportProvider,
            SessionAwareToolProvider toolProvider, ExposedToolsetFilter exposedToolsetFilter) {
        // Evaluated once with no request, so the advertised list keeps whatever mode was in force
        // at startup; extractContext re-evaluates the mode for each request.
        boolean readOnly = McpReadOnlyMode.isReadOnly(readOnlyOverride, systemParametersService, null);
        List<ToolSpecFactory.ToolSpec> specs = McpReadOnlyMode.filterAdvertisedSpecs(McpStatelessServerConfiguration
                .filterExposedSpecs(toolProvider.getAllToolSpecs().values(), exposedToolsetFilter), readOnly);
        log.info("MCP streaming server on {} with {} tool(s) (read-only: {})", endpoint, specs.size(), readOnly);
        // The SDK hands its session factory to the transport; on the way it is wrapped in sessionFactory.
        McpStreamableServerTransportProvider sessionAwareTransport = new McpStreamableServerTransportProvider() {
            @Override
            public void setSessionFactory(McpStreamableServerSession.Factory sdkFactory) {
                // The delegate has to be set before the wrapper is installed, because startSession
                // calls the delegate as soon as the first client initialises.
                sessionFactory.setDelegate(sdkFactory);
                transportProvider.setSessionFactory(sessionFactory);
            }

            @Override
            public Mono<Void> notifyClients(String method, Object params) {
                return transportProvider.notifyClients(method, params);
            }

            @Override
            public Mono<Void> closeGracefully() {
                return transportProvider.closeGracefully();
            }

            @Override
            public List<String> protocolVersions() {
                return transportProvider.protocolVersions();
            }
        };
        return McpServer.sync(sessionAwareTransport)
                .capabilities(McpSchema.ServerCapabilities.builder().tools(false).build())
                .tools(specs.stream().map(toolProvider::toolSpecification).toList())
                .build();
    }

    /** The session-aware factory guards the transport after every servlet filter (McpNoBufferingFilter too) has run. */
    @Bean
    public ServletRegistrationBean<HttpServlet> mcpStreamingServlet(WebMvcStreamableServerTransportProvider transportProvider) {
        return new ServletRegistrationBean<>(new HttpServlet() {
            @Override
            public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
                // The transport's service method acts as the filter chain, so a refused request
                // never reaches the SDK.
                sessionFactory.doFilter(request, response, transportProvider::service);
            }
        }, endpoint);
    }

    /** The request's credential and annotation headers, and its read-only mode, for the tool calls. */
    private McpTransportContext extractContext(HttpServletRequest request) {
        Map<String, Object> context = new HashMap<>();
        for (String header : CONTEXT_HEADERS) {
            // A header missing from the request is left out of the context rather than stored as
            // null.
            if (request.getHeader(header) != null) {
                context.put(header, request.getHeader(header));
            }
        }
        // Computed for every request, so a tool call is judged by the mode in force when it is
        // made, whatever was advertised.
        context.put(McpSessionContext.CONTEXT_READ_ONLY_MODE,
                McpReadOnlyMode.isReadOnly(readOnlyOverride, systemParametersService, request));
        return McpTransportContext.create(context);
    }
}
