/*
 * Supplies the complete tool catalog from ToolSpecFactory and narrows it to the toolsets that
 * ExposedToolsetFilter exposes; the streaming configuration applies this filter before the
 * read-only filter.
 */
package com.zaldetra.controlm.services.server.McpApi;

import com.zaldetra.controlm.services.mcp.registry.ToolSpecFactory;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Configuration;
import org.springframework.lang.NonNull;

/**
 * The MCP tool catalog taken from the API, and the exposed-toolset filter over it.
 */
@Configuration
public class McpStatelessServerConfiguration {

    private final ToolSpecFactory toolSpecFactory;

    public McpStatelessServerConfiguration(ToolSpecFactory toolSpecFactory) {
        this.toolSpecFactory = toolSpecFactory;
    }

    /** Every tool spec of the API, by name. */
    @NonNull
    public Map<String, ToolSpecFactory.ToolSpec> getAllToolSpecs() {
        // Each call rescans the request mappings, with no caching.
        return toolSpecFactory.createToolSpecs();
    }

    /** The specs whose toolset the filter exposes, in their order. */
    @NonNull
    public static List<ToolSpecFactory.ToolSpec> filterExposedSpecs(@NonNull Collection<ToolSpecFactory.ToolSpec> specs,
            @NonNull ExposedToolsetFilter filter) {
        // A spec's toolset is the name that ToolSpecFactory.toolsetOf derives from its path, so
        // the filter works on those derived names.
        return specs.stream().filter(spec -> filter.isExposed(spec.toolset())).toList();
    }
}
