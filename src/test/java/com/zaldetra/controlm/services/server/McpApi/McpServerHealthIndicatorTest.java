/*
 * Boots the full context with MockMvc. It checks that /mcp/health reports the server as enabled
 * yet DOWN, with a reason that starts with No exposed tools, when the default toolsets are in use.
 */
package com.zaldetra.controlm.services.server.McpApi;

import static org.hamcrest.Matchers.startsWith;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class McpServerHealthIndicatorTest {
    @Autowired
    MockMvc mvc;

    @Test
    void enabledServerWithTheDefaultToolsetsExposesNoToolAndIsDown() throws Exception {
        // Only the start of the reason is matched, so the rest of the text can change without
        // breaking the test.
        mvc.perform(get("/mcp/health"))
                .andExpect(jsonPath("$.enabled").value(true))
                .andExpect(jsonPath("$.status").value("DOWN"))
                .andExpect(jsonPath("$.reason").value(startsWith("No exposed tools")));
    }
}
