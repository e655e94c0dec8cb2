/*
 * Publishes each API operation as an MCP tool and carries out a tool call as a real HTTP request
 * to this same server. toolSpecification builds the tool's JSON input schema from a ToolSpec and
 * binds the tool to call. call reads the per-request transport context filled by the streaming
 * configuration: the read-only flag, the credential headers and the annotation headers. It refuses
 * write tools in read-only mode, fills path and query parameters, forwards the body and
 * credential, and wraps the response text as the tool result.
 */
package com.zaldetra.controlm.services.mcp.registry.session;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zaldetra.controlm.services.mcp.registry.ToolSpecFactory;
import com.zaldetra.controlm.services.mcp.registry.ToolSpecFactory.ToolSpec;
import com.zaldetra.controlm.services.server.McpApi.McpSessionContext;

import io.modelcontextprotocol.common.McpTransportContext;
import io.modelcontextprotocol.server.McpServerFeatures.SyncToolSpecification;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema.CallToolResult;
import io.modelcontextprotocol.spec.McpSchema.JsonSchema;
import io.modelcontextprotocol.spec.McpSchema.Tool;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * The API's operations as the tools of an MCP session. A call runs its operation against this
 * server's own API over loopback HTTP, with the session's credential and annotation, and answers
 * the API's body (an error result for an error status).
 */
@Component
public class SessionAwareToolProvider {

    private static final Logger log = LoggerFactory.getLogger(SessionAwareToolProvider.class);

    private final ToolSpecFactory toolSpecFactory;
    private final McpSessionContext sessionContext;
    private final Environment environment;
    private final ObjectMapper objectMapper;
    /**
     * A single client with default settings, shared by every tool call of every session.
     */
    private final HttpClient httpClient = HttpClient.newHttpClient();

    public SessionAwareToolProvider(ToolSpecFactory toolSpecFactory, McpSessionContext sessionContext,
                                    Environment environment, ObjectMapper objectMapper) {
        this.toolSpecFactory = toolSpecFactory;
        this.sessionContext = sessionContext;
        this.environment = environment;
        this.objectMapper = objectMapper;
    }

    /** The specs of all the API's tools, by name. */
    public Map<String, ToolSpec> getAllToolSpecs() {
        // Rebuilt on every call from the live request mappings.
        return toolSpecFactory.createToolSpecs();
    }

    /** The MCP tool of a spec: its parameters as string arguments, its body as the object argument "body". */
    public SyncToolSpecification toolSpecification(ToolSpec spec) {
        Map<String, Object> properties = new LinkedHashMap<>();
        // Every parameter is advertised as a string whatever its Java type, so the API's own
        // binding does the conversion.
        spec.params().forEach(param -> properties.put(param, Map.of("type", "string")));
        if (spec.hasBody()) {
            properties.put("body", Map.of("type", "object"));
        }
        Tool tool = Tool.builder().name(spec.name()).description(spec.httpMethod() + " " + spec.path())
                .inputSchema(new JsonSchema("object", properties, spec.required(), null, null, null)).build();
        // Arguments arriving as null are treated as an empty map, so a call with no arguments
        // sends only the bare path.
        return new SyncToolSpecification(tool, (exchange, request) ->
                call(spec, exchange, request.arguments() == null ? Map.of() : request.arguments()));
    }

    private CallToolResult call(ToolSpec spec, McpSyncServerExchange exchange, Map<String, Object> arguments) {
        McpTransportContext context = exchange.transportContext();
        // The flag is computed per HTTP request in the transport context, so a write tool
        // advertised while the server was not read-only is still refused here, before any HTTP
        // traffic.
        if (Boolean.TRUE.equals(context.get(McpSessionContext.CONTEXT_READ_ONLY_MODE)) && !spec.readOnly()) {
            return error("The MCP server is in read-only mode: " + spec.name() + " is not a read-only tool");
        }
        // The session id obtained here keys the annotation lookups below.
        String sessionId = sessionContext.getStreamableSessionId(exchange.sessionId());
        String apiKey = (String) context.get(McpSessionContext.HEADER_API_KEY);
        String authorization = (String) context.get(McpSessionContext.HEADER_AUTHORIZATION);
        try {
            // Spring Boot sets local.server.port to the port the embedded server actually listens
            // on, so the call loops back to this same process.
            UriComponentsBuilder uri = UriComponentsBuilder.newInstance().scheme("http").host("localhost")
                    .port(environment.getProperty("local.server.port")).path(spec.path());
            Map<String, Object> variables = new HashMap<>();
            for (String param : spec.params()) {
                // Absent and null arguments are skipped; a missing required parameter is left for
                // the API to reject.
                if (arguments.get(param) != null) {
                    variables.put(param, arguments.get(param));
                    // A parameter named in the path template fills its placeholder; any other
                    // becomes a query parameter through a template variable. For example,
                    // /run/jobs/{jobId} with jobId=42 and status=Ended becomes
                    // /run/jobs/42?status=Ended.
                    if (!spec.path().contains("{" + param + "}")) {
                        uri.queryParam(param, "{" + param + "}");
                    }
                }
            }
            Object body = arguments.get("body");
            // Because encode() runs before expansion, the expanded values are encoded strictly, so
            // characters such as & or / inside a value cannot break the query or path. A "body"
            // argument is serialised with Jackson whatever the HTTP method.
            HttpRequest.Builder request = HttpRequest.newBuilder(uri.encode().buildAndExpand(variables).toUri())
                    .method(spec.httpMethod(), body == null ? HttpRequest.BodyPublishers.noBody()
                            : HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(body)))
                    .header(McpSessionContext.HEADER_ANNOTATION_SUBJECT, sessionContext.resolveAnnotationSubject(
                            sessionId, (String) context.get(McpSessionContext.HEADER_ANNOTATION_SUBJECT)))
                    .header(McpSessionContext.HEADER_ANNOTATION_DESCRIPTION, sessionContext.resolveAnnotationDescription(
                            sessionId, (String) context.get(McpSessionContext.HEADER_ANNOTATION_DESCRIPTION)));
            // The JSON content type is set only when a body is actually sent.
            if (body != null) {
                request.header("Content-Type", "application/json");
            }
            // The credential goes back out under Authorization when isBearerCredential says it is
            // a bearer credential, and under the API key header otherwise; with no token, the
            // request carries no credential.
            String token = McpSessionContext.resolveApiTokenFromHeaders(apiKey, authorization);
            if (token != null) {
                request.header(McpSessionContext.isBearerCredential(apiKey, authorization)
                        ? McpSessionContext.HEADER_AUTHORIZATION : McpSessionContext.HEADER_API_KEY, token);
            }
            HttpResponse<String> response = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofString());
            log.info("MCP tool {} ({} {}) answered {}", spec.name(), spec.httpMethod(), spec.path(), response.statusCode());
            // The response body is returned in every case; a status of 400 or above only marks the
            // result as an error.
            return CallToolResult.builder().addTextContent(response.body()).isError(response.statusCode() >= 400).build();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that send cleared, so code further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            return error("Interrupted: " + spec.name());
        } catch (Exception e) {
            // Any other failure, such as a malformed URI, a body that cannot be serialised or an
            // I/O error, becomes an error result instead of propagating into the SDK.
            return error(spec.name() + " failed: " + e.getMessage());
        }
    }

    private static CallToolResult error(String message) {
        return CallToolResult.builder().addTextContent(message).isError(true).build();
    }
}
