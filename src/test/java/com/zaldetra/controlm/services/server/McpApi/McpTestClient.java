/*
 * Wraps one java.net.http client around the server's /mcp/stream and /mcp/health routes on
 * localhost. initialize sends the opening request with no session id and returns the raw response.
 * openSession takes the id from its mcp-session-id header and sends the initialized notification,
 * and every later post must be given that id and the same API token. Health is an unauthenticated
 * GET whose body comes back as text.
 */
package com.zaldetra.controlm.services.server.McpApi;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/** An MCP client of the server's streaming endpoint over HTTP, sending an API token. */
final class McpTestClient {
    static final String TOOLS_LIST = "{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"tools/list\"}";

    private final HttpClient http = HttpClient.newHttpClient();
    private final String base;

    McpTestClient(int port) {
        base = "http://localhost:" + port;
    }

    HttpResponse<String> post(String apiKey, String sessionId, String body) throws Exception {
        // The Accept header lists both JSON and an event stream, the two answer forms that an MCP
        // client of the streaming transport must accept.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + "/mcp/stream"))
                .header("Content-Type", "application/json").header("Accept", "application/json, text/event-stream")
                .header("x-api-key", apiKey).POST(HttpRequest.BodyPublishers.ofString(body));
        if (sessionId != null) {
            request.header("mcp-session-id", sessionId);
        }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Opens a session and answers what initialize answered. */
    HttpResponse<String> initialize(String apiKey) throws Exception {
        return post(apiKey, null, "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\",\"params\":"
                + "{\"protocolVersion\":\"2025-06-18\",\"capabilities\":{},\"clientInfo\":{\"name\":\"t\",\"version\":\"1\"}}}");
    }

    /** Opens a session, tells the server that the client is initialized, and answers the session id. */
    String openSession(String apiKey) throws Exception {
        // orElseThrow fails the test at once when no session was opened.
        String sessionId = initialize(apiKey).headers().firstValue("mcp-session-id").orElseThrow();
        post(apiKey, sessionId, "{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}");
        return sessionId;
    }

    String health() throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(base + "/mcp/health")).build(), HttpResponse.BodyHandlers.ofString()).body();
    }
}
