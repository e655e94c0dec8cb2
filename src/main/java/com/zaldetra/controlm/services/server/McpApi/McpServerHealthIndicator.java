package com.zaldetra.controlm.services.server.McpApi;

import com.zaldetra.controlm.services.mcp.http.McpErrorCodes;
import com.zaldetra.controlm.services.mcp.registry.ToolSpecFactory;
import com.zaldetra.controlm.services.mcp.registry.session.SessionAwareToolProvider;
import com.zaldetra.controlm.services.server.configuration.SystemParametersService;

import io.modelcontextprotocol.server.transport.WebMvcStreamableServerTransportProvider;

import jakarta.servlet.http.HttpServletRequest;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Health indicator bean for MCP (Model Context Protocol) server.
 *
 * This component provides:
 * - Health status reporting for monitoring systems via {@code /mcp/health}
 * - Session, tool and transport statistics
 * - Warnings for session capacity, ping success rate and session churn
 */
@RestController
@RequestMapping("/mcp")
public class McpServerHealthIndicator {

    private static final Logger log = LoggerFactory.getLogger(McpServerHealthIndicator.class);

    /**
     * Warning threshold for active session churn rate (new/destroyed rate).
     * High churn may indicate connection stability issues.
     */
    private static final double WARN_CHURN_RATE_THRESHOLD = 1.0;

    /**
     * Warning threshold for successful ping rate.
     * Below this percentage is considered low and triggers a warning.
     */
    private static final double WARN_PING_SUCCESS_RATE_THRESHOLD = 90.0;

    /**
     * Every collaborator except systemParametersService and exposedToolsetFilter is optional, and
     * each helper below tolerates null.
     */
    @Nullable
    private final McpStreamingServerConfiguration streamingConfig;

    @Nullable
    private final SessionAwareToolProvider toolProvider;

    @Nullable
    private final McpStatelessServerConfiguration statelessConfig;

    @Nullable
    private final WebMvcStreamableServerTransportProvider transportProvider;

    @NonNull
    private final SystemParametersService systemParametersService;

    @NonNull
    private final ExposedToolsetFilter exposedToolsetFilter;

    /**
     * Local fallback for EnableMcpServer: Spring property {@code mcp.server.enabled}.
     * Consulted only when EM does not return a value for EnableMcpServer.
     * {@code null} or blank means "not set".
     */
    @Nullable
    private final String mcpServerEnabledOverride;

    /**
     * Spring property {@code mcp.server.readOnly} — local operator override
     * for read-only mode.
     */
    @Nullable
    private final String mcpServerReadOnlyOverride;

    @Autowired
    public McpServerHealthIndicator(
            @Nullable @Autowired(required = false) McpStreamingServerConfiguration streamingConfig,
            @Nullable @Autowired(required = false) SessionAwareToolProvider toolProvider,
            @Nullable @Autowired(required = false) McpStatelessServerConfiguration statelessConfig,
            @Nullable @Autowired(required = false) WebMvcStreamableServerTransportProvider transportProvider,
            @NonNull SystemParametersService systemParametersService,
            @NonNull ExposedToolsetFilter exposedToolsetFilter,
            @Value("${mcp.server.enabled:}") @Nullable String mcpServerEnabledOverride,
            @Value("${mcp.server.readOnly:}") @Nullable String mcpServerReadOnlyOverride) {
        this.streamingConfig = streamingConfig;
        this.toolProvider = toolProvider;
        this.statelessConfig = statelessConfig;
        this.transportProvider = transportProvider;
        this.systemParametersService = systemParametersService;
        this.exposedToolsetFilter = exposedToolsetFilter;
        this.mcpServerEnabledOverride = mcpServerEnabledOverride;
        this.mcpServerReadOnlyOverride = mcpServerReadOnlyOverride;

        log.info("MCP Server Health Indicator initialized (streaming config: {}, stateless config: {}, transport: {})",
                 streamingConfig != null ? "available" : "not available",
                 statelessConfig != null ? "available" : "not available",
                 transportProvider != null ? "available" : "not available");
    }

    /**
     * MCP server health endpoint exposed under the {@code /mcp} root path.
     *
     * <p>Response body:
     * <ul>
     *   <li>{@code status}: {@code UP}, {@code DEGRADED}, {@code DOWN}, or
     *       {@code UNKNOWN}
     *   <li>{@code reason}: human-readable cause for {@code DOWN} or
     *       {@code DEGRADED}
     *   <li>{@code enabled}: effective MCP-server on/off state
     *   <li>{@code readOnlyMode}: whether read-only mode is active
     *   <li>{@code mode}: transports/factories the server has available
     *       (e.g. {@code "stateless"}, {@code "streaming+stateless"})
     *   <li>{@code totalTools} / {@code totalToolsets}: post-filter counts
     *       (only what the LLM actually sees in {@code tools/list})
     *   <li>{@code activeSessions} / {@code sessionLimit}: streaming session
     *       count vs cap when a limit is available
     *   <li>{@code sessionsWithListenStream}: streaming sessions with an open
     *       listen stream
     *   <li>{@code transport}: SDK streamable-HTTP transport counters
     *       (uptime, churn rate, ping success rate, last successful ping age)
     *       when the transport is wired
     *   <li>{@code warnings}: human-readable advisories (e.g. high
     *       ping failure rate, no exposed tools)
     * </ul>
     *
     * @return ResponseEntity with health status
     */
    @GetMapping(value = "/health", produces = "application/json")
    public ResponseEntity<Map<String, Object>> health(@NonNull HttpServletRequest request) {
        // Any exception while building the body returns HTTP 500 with status UNKNOWN, distinct
        // from the DOWN a disabled server reports.
        try {
            Map<String, Object> health = buildHealthStatus(request);
            return ResponseEntity.ok(health);
        } catch (Exception e) {
            log.error("Error checking MCP server health", e);

            Map<String, Object> errorResponse = new LinkedHashMap<>();
            errorResponse.put("status", "UNKNOWN");
            errorResponse.put("error", e.getMessage());
            errorResponse.put("timestamp", Instant.now().toString());

            return ResponseEntity.internalServerError().body(errorResponse);
        }
    }

    /**
     * Build the health-check response body.
     *
     * <p>Implements status determination logic plus warning collection.
     *
     * @return a LinkedHashMap with all health-check fields populated
     */
    @NonNull
    private Map<String, Object> buildHealthStatus(@Nullable HttpServletRequest request) {
        Map<String, Object> health = new LinkedHashMap<>();
        List<String> warnings = new ArrayList<>();

        // Uses the shared enablement resolution, so this endpoint agrees with other callers about
        // the on/off state.
        boolean enabled = McpServerEnablement.isEnabled(
                mcpServerEnabledOverride, systemParametersService, request);
        boolean readOnlyMode = McpReadOnlyMode.isReadOnly(
                mcpServerReadOnlyOverride, systemParametersService, request);
        List<ToolSpecFactory.ToolSpec> exposedSpecs = getExposedToolSpecs();
        // Match the advertised surface in read-only mode so totalTools
        // reports what an MCP client could actually call, not the pre-filter
        // catalog size.
        if (readOnlyMode) {
            exposedSpecs = McpReadOnlyMode.filterAdvertisedSpecs(exposedSpecs, true);
        }
        // Counts after both the exposed-toolset filter and, in read-only mode, the read-only
        // filter.
        int totalTools = exposedSpecs.size();
        // Toolsets are counted from surviving specs, so a toolset whose tools were all filtered
        // out does not count.
        int totalToolsets = (int) exposedSpecs.stream().map(ToolSpecFactory.ToolSpec::toolset).distinct().count();

        // Warns only when enabled. A disabled server with no tools reports just the disabled
        // reason.
        if (enabled && totalTools == 0) {
            warnings.add("No exposed tools - check mcp.server.exposedToolsets and the OpenAPI spec");
        }

        int activeSessions = getActiveSessions();
        Integer sessionLimit = getSessionLimit();
        // A null or non-positive limit means no cap is checked. Example: 50 active of a limit of
        // 50 warns.
        if (sessionLimit != null && sessionLimit > 0 && activeSessions >= sessionLimit) {
            // Advisory: a full session table rejects new clients, but every
            // connected client keeps working.
            warnings.add("At session capacity (" + activeSessions + " of " + sessionLimit
                    + " sessions); a new client will get HTTP 503 until a session closes");
        }

        Map<String, Object> transportMetrics = null;
        if (transportProvider != null) {
            transportMetrics = new LinkedHashMap<>();
            transportMetrics.put("sessionsWithActiveStream", transportProvider.getSessionsWithActiveStreamCount());
            transportMetrics.put("totalSessionsCreated", transportProvider.getTotalSessionsCreated());
            transportMetrics.put("totalSessionsDestroyed", transportProvider.getTotalSessionsDestroyed());
            transportMetrics.put("postRequestsReceived", transportProvider.getPostRequestsReceived());
            // Integer division truncates: an uptime of 1999 ms reports 1 second.
            transportMetrics.put("uptimeSeconds", transportProvider.getUptimeMillis() / 1000);

            Map<String, Object> pingMetrics = new LinkedHashMap<>();
            pingMetrics.put("successCount", transportProvider.getPingSuccessCount());
            pingMetrics.put("failureCount", transportProvider.getPingFailureCount());
            double pingSuccessRate = transportProvider.getPingSuccessRate();
            // A negative rate is left out and never warns. Example: 89.5 is shown as "89.5%" and
            // warns; 90.0 does not.
            if (pingSuccessRate >= 0) {
                pingMetrics.put("successRate", String.format("%.1f%%", pingSuccessRate));
                if (pingSuccessRate < WARN_PING_SUCCESS_RATE_THRESHOLD) {
                    warnings.add("Low ping success rate: " + String.format("%.1f%%", pingSuccessRate));
                }
            }

            long lastPing = transportProvider.getLastSuccessfulPingTimestamp();
            // A timestamp of 0 or less omits the field. Example: a last ping 5500 ms ago reports
            // 5.
            if (lastPing > 0) {
                long secondsSinceLastPing = (System.currentTimeMillis() - lastPing) / 1000;
                pingMetrics.put("secondsSinceLastSuccess", secondsSinceLastPing);
            }
            transportMetrics.put("ping", pingMetrics);

            // String.format uses the JVM default locale, so the decimal separator follows it. Only
            // a rate strictly above 1.0 warns; "1.00/min" does not.
            double churnRate = transportProvider.getSessionChurnRate();
            transportMetrics.put("sessionChurnRate", String.format("%.2f/min", churnRate));
            if (churnRate > WARN_CHURN_RATE_THRESHOLD) {
                warnings.add("High session churn rate: " + String.format("%.2f/min", churnRate)
                        + " - may indicate connection instability");
            }
        }

        String status;
        String reason = null;
        // Order of checks: disabled wins over no tools, which wins over warnings. Any warning,
        // including session capacity, yields DEGRADED.
        if (!enabled) {
            // Disabled is an operator decision, not a fault.
            // Report DOWN so monitors treat the server as not-serving.
            status = "DOWN";
            reason = McpErrorCodes.msgServerDisabled();
        } else if (totalTools == 0) {
            // Enabled but no tools to advertise to the LLM is unusable.
            status = "DOWN";
            reason = "No exposed tools - check mcp.server.exposedToolsets and the OpenAPI spec";
        } else if (!warnings.isEmpty()) {
            status = "DEGRADED";
            reason = "Operating with warnings - see 'warnings'";
        } else {
            status = "UP";
        }

        // LinkedHashMap keeps insertion order, so the JSON fields appear in the order they are put
        // here.
        health.put("status", status);
        if (reason != null) {
            health.put("reason", reason);
        }
        health.put("enabled", enabled);
        health.put("readOnlyMode", readOnlyMode);
        health.put("mode", determineServerMode());
        health.put("totalTools", totalTools);
        health.put("totalToolsets", totalToolsets);
        health.put("activeSessions", activeSessions);
        if (sessionLimit != null) {
            health.put("sessionLimit", sessionLimit);
        }
        // Number of sessions with an open listen stream; 0 without a transport.
        int sessionsWithListenStream = transportProvider == null ? 0
                : transportProvider.getSessionsWithActiveStreamCount();
        health.put("sessionsWithListenStream", sessionsWithListenStream);
        if (transportMetrics != null) {
            health.put("transport", transportMetrics);
        }
        if (!warnings.isEmpty()) {
            health.put("warnings", warnings);
        }
        health.put("timestamp", Instant.now().toString());

        return health;
    }

    /**
     * Get the session factory that has session limit information.
     * Only streaming mode has limits configured, not stateless.
     *
     * @return The session factory, or null if not available
     */
    @Nullable
    private SessionAwareServerSessionFactory getSessionFactory() {
        // Null when there is no streaming config or it has no session-aware factory.
        return Optional.ofNullable(streamingConfig)
                .map(McpStreamingServerConfiguration::getSessionAwareServerSessionFactory)
                .orElse(null);
    }

    /**
     * Get the session limit value from the session factory.
     *
     * @return The session limit, or null if not available
     */
    @Nullable
    private Integer getSessionLimit() {
        // Null means no factory, which is distinct from a factory reporting a limit of 0.
        return Optional.ofNullable(getSessionFactory())
                .map(SessionAwareServerSessionFactory::getSessionLimit)
                .orElse(null);
    }

    /**
     * Get the number of active sessions from the streaming session factory.
     *
     * @return Number of active sessions, or 0 if not available
     */
    private int getActiveSessions() {
        // Reports 0 without a factory, so an idle streaming server and a missing one look the same
        // here; the mode field tells them apart.
        return Optional.ofNullable(getSessionFactory())
                .map(SessionAwareServerSessionFactory::getActiveSessionCount)
                .orElse(0);
    }

    /**
     * Returns the LLM-visible (exposed) tool-spec set: the loaded specs from
     * {@link #getLoadedToolSpecs()} filtered through {@link ExposedToolsetFilter},
     * so {@code totalTools} / {@code totalToolsets} reflect what the LLM
     * actually sees.
     * @return Exposed tool specs, or empty list when no spec is loaded
     */
    @NonNull
    private List<ToolSpecFactory.ToolSpec> getExposedToolSpecs() {
        Collection<ToolSpecFactory.ToolSpec> loaded = getLoadedToolSpecs();
        // Returns early so the filter never runs on an empty catalog.
        if (loaded.isEmpty()) {
            return Collections.emptyList();
        }
        return McpStatelessServerConfiguration.filterExposedSpecs(loaded, exposedToolsetFilter);
    }

    /**
     * Returns the loaded tool-spec set <em>before</em> the
     * {@link ExposedToolsetFilter} is applied; health surfaces should use
     * {@link #getExposedToolSpecs()}.
     * @return All registered tool specs
     */
    @NonNull
    private Collection<ToolSpecFactory.ToolSpec> getLoadedToolSpecs() {
        // When both sources are wired, toolProvider wins and the stateless catalog is not
        // consulted.
        if (toolProvider != null) {
            return toolProvider.getAllToolSpecs().values();
        } else if (statelessConfig != null) {
            return statelessConfig.getAllToolSpecs().values();
        }
        return Collections.emptyList();
    }

    /**
     * Number of exposed tool specs (post {@link ExposedToolsetFilter}).
     */
    private int getExposedToolCount() {
        return getExposedToolSpecs().size();
    }

    /** Number of distinct toolsets the LLM sees after filtering. */
    private int getExposedToolsetCount() {
        return (int) getExposedToolSpecs().stream()
                .map(ToolSpecFactory.ToolSpec::toolset)
                .distinct()
                .count();
    }

    /**
     * Determine which server capabilities are wired ("streaming",
     * "stateless", or "streaming+stateless"). This is an availability flag,
     * not the enabled state.
     * @return "streaming", "stateless", "streaming+stateless", or
     *         "unknown" when neither is wired
     */
    @NonNull
    private String determineServerMode() {
        boolean hasStreaming = getSessionFactory() != null;
        // A tool provider alone is enough to flag stateless capability.
        boolean hasStateless = toolProvider != null || statelessConfig != null;

        if (hasStreaming && hasStateless) {
            return "streaming+stateless";
        } else if (hasStreaming) {
            return "streaming";
        } else if (hasStateless) {
            return "stateless";
        }
        return "unknown";
    }

    /**
     * Check if the MCP server is in a healthy state. Healthy when at least
     * one tool is exposed (post {@link ExposedToolsetFilter});
     * does not consult the enabled state.
     * @return true if healthy, false otherwise
     */
    public boolean isHealthy() {
        // Ignores both enabled and read-only state, so this can return true while /mcp/health
        // reports DOWN for a disabled server.
        return getExposedToolCount() > 0;
    }

    /**
     * Helper method to get a summary of MCP server stats for external use.
     *
     * @return McpServerStats object with all current statistics
     */
    @NonNull
    public McpServerStats getStats() {
        // These counts skip the read-only filter, so totalTools can exceed the health endpoint's
        // figure when read-only mode is active.
        return new McpServerStats(
            getActiveSessions(),
            getExposedToolCount(),
            getExposedToolsetCount(),
            determineServerMode()
        );
    }

    /**
     * Simple record to hold MCP server stats.
     *
     * @param activeSessions number of open MCP streaming sessions
     * @param totalTools number of exposed tools (post filter)
     * @param totalToolsets number of distinct toolsets contributing exposed tools
     * @param mode available capabilities, e.g. "streaming+stateless"
     */
    public record McpServerStats(
            int activeSessions,
            int totalTools,
            int totalToolsets,
            @NonNull String mode) {

        @Override
        @NonNull
        public String mode() {
            return mode;
        }
    }
}
