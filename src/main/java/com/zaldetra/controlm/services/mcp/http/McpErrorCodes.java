/*
 * Supplies the JSON refusal message that SessionAwareServerSessionFactory writes while the MCP
 * server is disabled; a private constructor keeps the class from being instantiated.
 */
package com.zaldetra.controlm.services.mcp.http;

/**
 * Messages with which the MCP endpoint refuses a request.
 */
public final class McpErrorCodes {

    private McpErrorCodes() {
    }

    /** The MCP server is switched off (EM parameter EnableMcpServer, else mcp.server.enabled). */
    public static String msgServerDisabled() {
        return "MCP server is disabled: set the EM system parameter EnableMcpServer (without it, mcp.server.enabled) to true";
    }
}
