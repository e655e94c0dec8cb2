package com.zaldetra.controlm.services.server.McpApi;

import com.zaldetra.controlm.services.server.configuration.SystemParameter;
import com.zaldetra.controlm.services.server.configuration.SystemParametersService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;

/**
 * Resolves the effective MCP-server on/off bit with a single, shared precedence
 * so every caller reports the same state.
 */
final class McpServerEnablement {

    private static final Logger log = LoggerFactory.getLogger(McpServerEnablement.class);

    /**
     * Static helper only; never instantiated.
     */
    private McpServerEnablement() {
    }

    /**
     * Resolve the effective MCP-server on/off bit with the following precedence
     * (highest first):
     *
     * <ol>
     *   <li>EM {@code EnableMcpServer} system parameter.</li>
     *   <li>Local fallback: {@code mcp.server.enabled} property.</li>
     *   <li>{@code false} when neither source is set.</li>
     * </ol>
     *
     * <p>EM is read with {@code eventAffected=true}. A failure reading EM falls
     * through to the local fallback.
     *
     * @param localOverride value of the {@code mcp.server.enabled} Spring
     *     property; may be {@code null} or blank when unset.
     * @param systemParametersService EM system-parameter lookup.
     * @param request the current HTTP request (nullable).
     * @return {@code true} when the MCP server should be considered enabled
     *     according to the resolution order above.
     */
    static boolean isEnabled(@Nullable final String localOverride,
            @NonNull final SystemParametersService systemParametersService,
                              @Nullable final HttpServletRequest request) {
        // Tier 1 — EM. Authoritative when present.
        try {
            // Any EM value present decides the result, even "false". A value other than "true"
            // (case-insensitive), such as "yes", parses as false.
            final Optional<String> emValue = systemParametersService.find(
                    SystemParameter.EnableMcpServer, request, /* eventAffected */ true);
            if (emValue.isPresent()) {
                final boolean enabled = Boolean.parseBoolean(emValue.get());
                log.debug("isMcpServerEnabled: EnableMcpServer present='{}' -> {}",
                        emValue.get(), enabled);
                return enabled;
            }
            log.debug("isMcpServerEnabled: EnableMcpServer not found in EM, consulting local fallback");
        } catch (final Exception e) {
            log.warn("isMcpServerEnabled: failed to read EnableMcpServer from EM ({}), consulting local fallback",
                    e.getMessage());
        }

        // Tier 2 — local `mcp.server.enabled` property.
        if (localOverride != null && !localOverride.isBlank()) {
            // The local value is trimmed, so " TRUE " enables. Any other non-blank value disables
            // and ends resolution.
            final boolean enabled = Boolean.parseBoolean(localOverride.trim());
            log.debug("isMcpServerEnabled: local mcp.server.enabled='{}' -> {}",
                    localOverride, enabled);
            return enabled;
        }

        // Tier 3 — default disabled.
        log.debug("isMcpServerEnabled: no EM row and no local fallback -> disabled");
        return false;
    }
}
