/*
 * Takes one MCP session through the handshake and a tool call, without the session limit and
 * read-only mode of McpSessionRulesTest, so session tools such as doLogin are listed too.
 */
package com.zaldetra.controlm.services.server.McpApi;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

/** An MCP client's session on the streaming endpoint, with an API tool call, then /mcp/health. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "mcp.server.exposedToolsets=*")
class McpStreamingServerTest {
    private static final String EMUSER = "emuser-api-token-1";

    @LocalServerPort
    int port;

    @Test
    void clientOpensSessionListsAndCallsToolsAndHealthCountsIt() throws Exception {
        McpTestClient mcp = new McpTestClient(port);
        HttpResponse<String> init = mcp.initialize(EMUSER);
        assertThat(init.statusCode()).isEqualTo(200);
        // X-Accel-Buffering: no asks a proxy not to buffer the stream, so events reach the client
        // as they are written.
        assertThat(init.headers().firstValue("X-Accel-Buffering")).hasValue("no");
        String sessionId = init.headers().firstValue("mcp-session-id").orElseThrow();

        assertThat(mcp.post(EMUSER, sessionId, "{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}").statusCode())
                .isEqualTo(202);
        assertThat(mcp.post(EMUSER, sessionId, McpTestClient.TOOLS_LIST).body())
                .contains("\"name\":\"getUsageJobs\"", "\"name\":\"doLogin\"");
        assertThat(mcp.post(EMUSER, sessionId, "{\"jsonrpc\":\"2.0\",\"id\":3,\"method\":\"tools/call\","
                + "\"params\":{\"name\":\"getUsageJobs\",\"arguments\":{}}}").body())
                .contains("\\\"total\\\":515", "\"isError\":false");

        assertThat(mcp.health()).contains("\"status\":\"UP\"", "\"activeSessions\":1", "\"totalSessionsCreated\":1");
    }
}
