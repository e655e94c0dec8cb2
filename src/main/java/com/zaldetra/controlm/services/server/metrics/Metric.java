/*
 * Names the metrics that the server sends. The client's prefix goes in front of each name.
 */
package com.zaldetra.controlm.services.server.metrics;

/** The metrics that this server sends, each with its DogStatsD name. */
public enum Metric {
    REQUESTS_TOTAL("requests.total"),
    REQUESTS_ERRORS("requests.errors"),
    REQUEST_TIME("requests.time"),
    MCP_ENABLED("mcp.enabled"),
    MCP_ACTIVE_USERS("mcp.active_users"),
    MCP_ACTIVE_SESSIONS("mcp.active_sessions"),
    MCP_MAX_SESSIONS_PER_USER("mcp.max_sessions_per_user"),
    MCP_AVG_SESSIONS_PER_USER("mcp.avg_sessions_per_user"),
    MCP_SESSIONS_PER_USER("mcp.sessions_per_user");

    /**
     * Example: with prefix "ctm", REQUESTS_TOTAL goes out as "ctm.requests.total".
     */
    public final String name;

    Metric(String name) {
        this.name = name;
    }
}
