package com.zaldetra.controlm.services.server.McpApi;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

/** An MCP client's session on the streaming endpoint, with an API tool call, then /mcp/health. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "mcp.server.exposedToolsets=*")
class McpStreamingServerTest {
    @LocalServerPort
    int port;

    private final HttpClient http = HttpClient.newHttpClient();

    private HttpResponse<String> post(String sessionId, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/mcp/stream"))
                .header("Content-Type", "application/json").header("Accept", "application/json, text/event-stream")
                .header("x-api-key", "emuser-api-token-1").POST(HttpRequest.BodyPublishers.ofString(body));
        if (sessionId != null) {
            request.header("mcp-session-id", sessionId);
        }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void clientOpensSessionListsAndCallsToolsAndHealthCountsIt() throws Exception {
        HttpResponse<String> init = post(null, "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\",\"params\":"
                + "{\"protocolVersion\":\"2025-06-18\",\"capabilities\":{},\"clientInfo\":{\"name\":\"t\",\"version\":\"1\"}}}");
        assertThat(init.statusCode()).isEqualTo(200);
        assertThat(init.headers().firstValue("X-Accel-Buffering")).hasValue("no");
        String sessionId = init.headers().firstValue("mcp-session-id").orElseThrow();

        assertThat(post(sessionId, "{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}").statusCode()).isEqualTo(202);
        assertThat(post(sessionId, "{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"tools/list\"}").body())
                .contains("\"name\":\"getUsageJobs\"", "\"name\":\"doLogin\"").doesNotContain("/mcp/");
        assertThat(post(sessionId, "{\"jsonrpc\":\"2.0\",\"id\":3,\"method\":\"tools/call\","
                + "\"params\":{\"name\":\"getUsageJobs\",\"arguments\":{}}}").body())
                .contains("\\\"total\\\":515", "\"isError\":false");

        String health = http.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/mcp/health")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        assertThat(health).contains("\"status\":\"UP\"", "\"activeSessions\":1", "\"totalSessionsCreated\":1");
    }
}
