/*
 * Before the context starts, writes a copy of the shipped EM data with EnableMcpServer switched to
 * false, and points the server at that copy while mcp.server.enabled is true. A new MCP session
 * must then be refused with 503 and the server-disabled message. After all tests, the shipped data
 * is copied back over the file.
 */
package com.zaldetra.controlm.services.server.McpApi;

import static org.assertj.core.api.Assertions.assertThat;

import com.zaldetra.controlm.services.mcp.http.McpErrorCodes;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

/** The EM's EnableMcpServer=false wins over mcp.server.enabled=true. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"mcp.server.enabled=true", "em.address=target/em-data-mcp-disabled.json"})
class McpServerEnablementTest {
    private static final Path SHIPPED = Path.of("stubs/em/em-data.json");
    private static final Path EM_DATA = Path.of("target/em-data-mcp-disabled.json");

    static {
        // A static initialiser runs when the class loads, which is before the Spring context that
        // reads em.address is built.
        try {
            // Only the exact text with one space after the colon is replaced; any other spacing in
            // the shipped file would leave the copy enabled.
            Files.writeString(EM_DATA, Files.readString(SHIPPED)
                    .replace("\"EnableMcpServer\": \"true\"", "\"EnableMcpServer\": \"false\""));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @LocalServerPort
    int port;

    /** EM parameters are read on the server connection of the context started last: it gets the shipped data back. */
    @AfterAll
    static void restoreEmData() throws IOException {
        Files.copy(SHIPPED, EM_DATA, StandardCopyOption.REPLACE_EXISTING);
    }

    @Test
    void emSwitchedOffRefusesANewSession() throws Exception {
        HttpResponse<String> init = new McpTestClient(port).initialize("emuser-api-token-1");
        assertThat(init.statusCode()).isEqualTo(503);
        assertThat(init.body()).contains(McpErrorCodes.msgServerDisabled());
    }
}
