package com.zaldetra.controlm.services.server.McpApi;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

/**
 * Decides which toolsets are <em>exposed</em> over the MCP surface.
 *
 * <h2>Semantics</h2>
 *
 * <ul>
 *   <li>{@code mcp.server.exposedToolsets=*} — <em>every</em> advertised
 *       toolset is exposed.
 *   <li>Otherwise the value is a comma-separated allow-list of toolset names
 *       (whitespace trimmed). An absent / blank value falls back to
 *       {@link #DEFAULT_EXPOSED}.
 * </ul>
 */
@Component
public class ExposedToolsetFilter
{
    private static final Logger log = LoggerFactory.getLogger(ExposedToolsetFilter.class);

    /** Sentinel value meaning "expose every advertised toolset". */
    public static final String WILDCARD = "*";

    /**
     * Default allow-list. Operators wanting the full surface set
     * {@code mcp.server.exposedToolsets=*}; operators wanting a different mix
     * override with their own comma-separated list.
     */
    public static final String DEFAULT_EXPOSED =
            "runJob,"
                    + "deploy,"
                    + "deployApplications,"
                    + "deployConnectionProfiles,"
                    + "deployDefinitions,"
                    + "deploySiteStandardPolicies,"
                    + "deploySiteStandards";

    /**
     * exposeAll and exposed are set together. Wildcard mode pairs true with an empty set;
     * otherwise exposed is never empty, because of the default fallback below.
     */
    private final boolean     exposeAll;
    private final Set<String> exposed;
    private final String      rawProperty;

    @Autowired
    public ExposedToolsetFilter(@Value("${mcp.server.exposedToolsets:" + DEFAULT_EXPOSED + "}") @NonNull final String rawProperty)
    {
        // The Spring-managed instance always logs its parsed result at startup.
        this(rawProperty, true);
    }

    /**
     * Parses the given property value without booting the application
     * context; {@code logOnInit} controls whether the result is logged.
     */
    public ExposedToolsetFilter(@NonNull final String rawProperty,
            final boolean logOnInit)
    {
        Objects.requireNonNull(rawProperty, "rawProperty must not be null"); //$NON-NLS-1$
        this.rawProperty = rawProperty;
        // Only the trimmed whole value is compared with the wildcard. " * " counts as wildcard,
        // but "*,runJob" is parsed as a list in which "*" is just another name.
        final String trimmed = rawProperty.trim();
        if (WILDCARD.equals(trimmed))
        {
            this.exposeAll = true;
            this.exposed = Set.of();
        }
        else
        {
            this.exposeAll = false;
            Set<String> parsed = parseToolsetList(trimmed);
            // Guard against an operator setting the property to a value
            // that resolves to zero toolsets (e.g. "" or ","): treat
            // empty as "use default" rather than "expose nothing".
            if (parsed.isEmpty())
            {
                // The fallback re-parses DEFAULT_EXPOSED, so "" or "," exposes the seven default
                // names rather than nothing.
                parsed = parseToolsetList(DEFAULT_EXPOSED);
            }
            // The unmodifiable view stops callers of getExposedToolsets from changing the filter.
            // LinkedHashSet keeps the property's order for logging.
            this.exposed = Collections.unmodifiableSet(parsed);
        }
        if (logOnInit)
        {
            if (this.exposeAll)
            {
                log.info(
                        "ExposedToolsetFilter initialized: exposing ALL toolsets (mcp.server.exposedToolsets='*'). "
                                + "MCP discovery is unrestricted.");
            }
            else
            {
                log.info(
                        "ExposedToolsetFilter initialized: exposing {} toolset(s): {} (mcp.server.exposedToolsets='{}')",
                        Integer.valueOf(this.exposed.size()), this.exposed, rawProperty);
            }
        }
    }

    /** @return {@code true} when the wildcard "expose everything" mode is active. */
    public boolean exposesAll()
    {
        return this.exposeAll;
    }

    /**
     * Whether the given toolset name is exposed by this filter. In
     * wildcard mode every name is considered exposed.
     */
    public boolean isExposed(@NonNull final String toolsetName)
    {
        Objects.requireNonNull(toolsetName, "toolsetName must not be null"); //$NON-NLS-1$
        if (this.exposeAll)
        {
            return true;
        }
        // Matching is exact and case-sensitive: "RunJob" does not match "runJob".
        return this.exposed.contains(toolsetName);
    }

    /**
     * Returns the subset of {@code all} that survive the filter,
     * preserving the input iteration order. In wildcard mode this
     * returns {@code all} unchanged (no copy).
     */
    @NonNull
    public Set<String> filterExposed(@NonNull final Set<String> all)
    {
        Objects.requireNonNull(all, "all must not be null"); //$NON-NLS-1$
        if (this.exposeAll)
        {
            // In wildcard mode the caller's own set comes back, so mutating the result mutates the
            // argument. Otherwise the result is a new set.
            return all;
        }
        return all.stream()
                .filter(this::isExposed)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /** Raw, untrimmed property value (for diagnostics / status endpoints). */
    @NonNull
    public String getRawProperty()
    {
        return this.rawProperty;
    }

    /** Parsed allow-list. Empty set when {@link #exposesAll()} is true. */
    @NonNull
    public Set<String> getExposedToolsets()
    {
        return this.exposed;
    }

    @NonNull
    private static Set<String> parseToolsetList(@NonNull final String raw)
    {
        final Set<String> parsed = new LinkedHashSet<>();
        // Empty and whitespace-only tokens are dropped and duplicates collapse. Example:
        // "runJob,,deploy, ,runJob" yields {runJob, deploy}.
        for (final String token : raw.split(","))
        {
            final String name = token.trim();
            if (!name.isEmpty())
            {
                parsed.add(name);
            }
        }
        return parsed;
    }

}
