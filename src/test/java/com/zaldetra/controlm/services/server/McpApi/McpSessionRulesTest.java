/*
 * Boots the server with every toolset, a limit of one session and read-only mode, fills the only
 * slot with emuser's session, then checks in order that read-only mode hides the login, logout and
 * password tools, that health reports DEGRADED at capacity, and that the operator can neither open
 * a second session (503) nor use emuser's session (403).
 */
package com.zaldetra.controlm.services.server.McpApi;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

/** The guard of the streaming endpoint and read-only mode, on a server that holds one session at most. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {"mcp.server.exposedToolsets=*",
        "mcp.server.streaming.sessionLimit=1", "mcp.server.readOnly=true"})
class McpSessionRulesTest {
    private static final String EMUSER = "emuser-api-token-1";
    private static final String OPERATOR = "operator-api-token-1";

    @LocalServerPort
    int port;

    @Test
    void oneSessionAtCapacityOnlyForItsOwnerWithReadingToolsOnly() throws Exception {
        McpTestClient mcp = new McpTestClient(port);
        String sessionId = mcp.openSession(EMUSER);
        assertThat(mcp.post(EMUSER, sessionId, McpTestClient.TOOLS_LIST).body()).contains("\"name\":\"getUsageJobs\"")
                .doesNotContain("\"name\":\"doLogin\"", "\"name\":\"doLogout\"", "\"name\":\"updateMyPassword\"");
        assertThat(mcp.health()).contains("\"status\":\"DEGRADED\"", "At session capacity (1 of 1 sessions)");

        assertThat(mcp.initialize(OPERATOR).statusCode()).isEqualTo(503);
        assertThat(mcp.post(OPERATOR, sessionId, McpTestClient.TOOLS_LIST).statusCode()).isEqualTo(403);
    }
}
