/*
 * Decides whether the MCP server runs in read-only mode and narrows a tool list to the tools that
 * only read. The streaming configuration calls isReadOnly once with no request to fix the
 * advertised tools, and again for every request to set the flag that SessionAwareToolProvider
 * checks on each call.
 */
package com.zaldetra.controlm.services.server.McpApi;

import com.zaldetra.controlm.services.mcp.registry.ToolSpecFactory;
import com.zaldetra.controlm.services.server.configuration.SystemParameter;
import com.zaldetra.controlm.services.server.configuration.SystemParametersService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;

/**
 * Read-only mode of the MCP server: only read-only tools are advertised and called.
 */
final class McpReadOnlyMode {

    private static final Logger log = LoggerFactory.getLogger(McpReadOnlyMode.class);

    private McpReadOnlyMode() {
    }

    /**
     * The {@code mcp.server.readOnly} property when set (it overrides), else the EM parameter
     * {@code McpServerReadOnly}, else false; a failure reading EM counts as not set.
     */
    static boolean isReadOnly(@Nullable final String localOverride,
            @NonNull final SystemParametersService systemParametersService,
            @Nullable final HttpServletRequest request) {
        // A blank override counts as unset; otherwise only "true", in any case, gives true, so a
        // value such as "yes" means not read-only.
        if (localOverride != null && !localOverride.isBlank()) {
            return Boolean.parseBoolean(localOverride.trim());
        }
        try {
            // The request may be null, as it is when the server is built; a parameter missing from
            // EM means not read-only.
            return systemParametersService.find(SystemParameter.McpServerReadOnly, request, true)
                    .map(Boolean::parseBoolean).orElse(false);
        } catch (final Exception e) {
            log.warn("isReadOnly: failed to read McpServerReadOnly from EM ({}), not read-only", e.getMessage());
            // A failure to read EM is logged and treated as not read-only.
            return false;
        }
    }

    /** In read-only mode only the read-only specs, else all of them. */
    @NonNull
    static List<ToolSpecFactory.ToolSpec> filterAdvertisedSpecs(@NonNull final List<ToolSpecFactory.ToolSpec> specs,
            final boolean readOnly) {
        // A spec counts as read-only only when its HTTP method is GET.
        return readOnly ? specs.stream().filter(ToolSpecFactory.ToolSpec::readOnly).toList() : specs;
    }
}
