/*
 * Tracks MCP sessions in memory as a Spring component. It maps exchange session IDs onto
 * streamable session IDs, and it keys per-session annotation overrides and credential owner hashes
 * by the streamable ID. Callers register a streamable session first, then associate exchange IDs
 * or let getStreamableSessionId resolve them; annotation and owner lookups take the resolved
 * streamable ID. Annotation values resolve in this order: explicit setting, then header value,
 * then the built-in default. removeStreamableSession is the one place that drops a session's
 * mappings and every session-scoped entry, and all maps are ConcurrentHashMaps shared across
 * request threads.
 */
package com.zaldetra.controlm.services.server.McpApi;

import com.zaldetra.saas.RunEnvironment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;

/**
 * Session context manager for MCP sessions.
 *
 * <p>
 * Manages session mapping between Exchange sessions and Streamable sessions.
 * Stores annotation and credential session owner context keyed by the
 * streamable session ID.
 *
 * <p>
 * Uses concurrent maps so that several sessions can be served concurrently.
 */
@Component
public final class McpSessionContext {

    private static final Logger log = LoggerFactory.getLogger(McpSessionContext.class);

    /** HTTP header for API key authentication */
    public static final String HEADER_API_KEY = "x-api-key";

    /** HTTP header for Bearer token authentication */
    public static final String HEADER_AUTHORIZATION = "Authorization";

    /** Bearer token prefix */
    public static final String BEARER_PREFIX = "Bearer ";

    /** HTTP header for annotation subject */
    public static final String HEADER_ANNOTATION_SUBJECT = "Annotation-Subject";

    /** HTTP header for annotation description */
    public static final String HEADER_ANNOTATION_DESCRIPTION = "Annotation-Description";

    public static final String CONTEXT_USER_ANNOTATION_REQUIRED = "mcp.userAnnotationRequired";
    
    public static final String CONTEXT_READ_ONLY_MODE = "mcp.readOnlyMode";

    /** Default annotation subject for MCP operations (max 255 chars) */
    public static final String DEFAULT_MCP_ANNOTATION_SUBJECT = "Automation API MCP Server";

    /** Default annotation description for MCP operations (max 255 chars) */
    public static final String DEFAULT_MCP_ANNOTATION_DESCRIPTION = 
        "Annotation was not provided by the user";

    /**
     * Resolves the API token or bearer value from the configured MCP credential headers.
     *
     * <p>The {@code x-api-key} header is always accepted and takes precedence. The
     * {@code Authorization: Bearer ...} value is accepted only when not running in
     * SaaS or mock mode.</p>
     *
     * @return the resolved secret value, or {@code null} when no supported credential is available
     */
    @Nullable
    public static String resolveApiTokenFromHeaders(
        @Nullable String apiKeyHeader,
        @Nullable String authorizationHeader
    ) {
        // A non-blank API key wins even when an Authorization header is also present; with both
        // set, the API key value is returned.
        if (apiKeyHeader != null && !apiKeyHeader.isBlank()) {
            return apiKeyHeader;
        }
        // In SaaS or mock runs the Authorization header is ignored entirely, so a request carrying
        // only a bearer token resolves to null there.
        if (!RunEnvironment.isSaaSOrMock()) {
            if (authorizationHeader != null && !authorizationHeader.isBlank()) {
                // The whole header value is returned as received, prefix included; nothing here
                // strips BEARER_PREFIX.
                return authorizationHeader;
            }
        }
        return null;
    }

    /**
     * Returns {@code true} when the resolved MCP credential was a Bearer token.
     */
    public static boolean isBearerCredential(
        @Nullable String apiKeyHeader,
        @Nullable String authorizationHeader
    ) {
        // True only when the API key is absent or blank and the Authorization header was the value
        // resolved; this inherits the SaaS-or-mock check, so in those modes it is always false.
        return (apiKeyHeader == null || apiKeyHeader.isBlank())
            && resolveApiTokenFromHeaders(apiKeyHeader, authorizationHeader) != null;
    }

    /**
     * Exchange session to Streamable session mapping.
     * Key: Exchange session ID
     * Value: Streamable session ID
     */
    private final Map<String, String> exchangeToStreamable = new ConcurrentHashMap<>();

    /**
     * Streamable session to Exchange session reverse mapping.
     * Key: Streamable session ID
     * Value: Most recent Exchange session ID for this streamable session
     */
    private final Map<String, String> streamableToLatestExchange = new ConcurrentHashMap<>();

    /**
     * Annotation subjects by Streamable session ID.
     * Key: Streamable session ID
     * Value: Annotation subject
     */
    private final Map<String, String> explicitAnnotationSubjects = new ConcurrentHashMap<>();

    /**
     * Annotation descriptions by Streamable session ID.
     * Key: Streamable session ID
     * Value: Annotation description
     */
    private final Map<String, String> explicitAnnotationDescriptions = new ConcurrentHashMap<>();

    /**
     * Holds only true values; a session with no explicit annotation has no entry, which is why
     * getSessionsWithAnnotationCount can use the map size.
     */
    private final Map<String, Boolean> hasExplicitAnnotation = new ConcurrentHashMap<>();
    /**
     * Credential owner hash per streamable session, written by bindSessionOwner and read by
     * matchesSessionOwner, hasSessionOwner and ownerHashesForSessions.
     */
    private final Map<String, String> sessionOwnerHashes = new ConcurrentHashMap<>();

    /**
     * Maps the ID to itself in the reverse map so the session counts as active and
     * getStreamableSessionId recognises it before any exchange session is associated;
     * re-registering resets the latest exchange back to the ID itself.
     */
    public void registerStreamableSession(@NonNull String streamableSessionId) {
        Objects.requireNonNull(streamableSessionId, "streamableSessionId must not be null");
        streamableToLatestExchange.put(streamableSessionId, streamableSessionId);
        log.info("Registered streamable session: {}", streamableSessionId);
    }

    public void associateExchangeSession(
        @NonNull String exchangeSessionId,
        @NonNull String streamableSessionId
    ) {
        Objects.requireNonNull(exchangeSessionId, "exchangeSessionId must not be null");
        Objects.requireNonNull(streamableSessionId, "streamableSessionId must not be null");
        // Both directions are written, overwriting any earlier target for this exchange ID and the
        // latest exchange recorded for the streamable session; older exchange IDs mapped to the
        // same streamable ID stay in place.
        exchangeToStreamable.put(exchangeSessionId, streamableSessionId);
        streamableToLatestExchange.put(streamableSessionId, exchangeSessionId);
        log.info("Mapped exchange session {} -> streamable session {}",
            exchangeSessionId, streamableSessionId);
    }

    /**
     * Resolves in fixed order: an existing mapping, then the ID itself if it is registered as
     * streamable, then an auto-mapping, then the ID unchanged. Example: with only S1 registered,
     * unknown E9 resolves to S1 and the mapping is stored; with S1 and S2 registered, E9 comes
     * back as E9 and nothing is stored.
     */
    public @NonNull String getStreamableSessionId(@NonNull String exchangeSessionId) {
        Objects.requireNonNull(exchangeSessionId, "exchangeSessionId must not be null");
        
        // First check if already mapped
        String directMapping = exchangeToStreamable.get(exchangeSessionId);
        if (directMapping != null) {
            return directMapping;
        }
        
        // The exchange session ID is itself a registered streamable session
        if (streamableToLatestExchange.containsKey(exchangeSessionId)) {
            return exchangeSessionId;
        }
        
        // Auto-map an unknown exchange session only when a single streamable session is active,
        // so that it is never bound to another client's session
        return getMostRecentStreamableSession()
            .filter(only -> streamableToLatestExchange.size() == 1)
            .map(mostRecent -> {
                // Create mapping on-the-fly
                associateExchangeSession(exchangeSessionId, mostRecent);
                log.info("AUTO-MAPPED exchange {} -> streamable {} (heuristic)",
                    exchangeSessionId, mostRecent);
                return mostRecent;
            })
            .orElseGet(() -> {
                // Last resort: use exchange session ID as streamable session ID
                log.warn("No mapping found for exchange session: {}, using it as-is",
                    exchangeSessionId);
                // This fallback stores no mapping, so the same lookup repeats on the next call and
                // can still auto-map later if only one session remains.
                return exchangeSessionId;
            });
    }

    /**
     * The result is whichever key the ConcurrentHashMap iteration yields first, which follows its
     * hash layout rather than registration order; it is empty when no session is registered.
     */
    public @NonNull Optional<String> getMostRecentStreamableSession() {
        return streamableToLatestExchange.keySet()
            .stream()
            .findFirst();  // First active streamable session in map iteration order
    }

    /**
     * Drops the reverse entry, every exchange ID pointing here, and all annotation and owner data
     * keyed by the ID, so a later session reusing the ID starts with no owner and no explicit
     * annotation.
     */
    public void removeStreamableSession(@NonNull String streamableSessionId) {
        Objects.requireNonNull(streamableSessionId, "streamableSessionId must not be null");
        streamableToLatestExchange.remove(streamableSessionId);
        
        // Remove all exchange mappings pointing to this streamable session
        exchangeToStreamable.entrySet().removeIf(entry -> streamableSessionId.equals(entry.getValue()));
        
        // Remove all session-scoped context data
        explicitAnnotationSubjects.remove(streamableSessionId);
        explicitAnnotationDescriptions.remove(streamableSessionId);
        hasExplicitAnnotation.remove(streamableSessionId);
        sessionOwnerHashes.remove(streamableSessionId);
        
        log.info("Removed streamable session and all context: {}", streamableSessionId);
    }

    /**
     * Records the MCP credential owner for the given streamable session.
     *
     * @param streamableSessionId the streamable session identifier
     * @param credentialHash hash of the authenticated credential
     */
    public void bindSessionOwner(@NonNull String streamableSessionId, @NonNull String credentialHash) {
        Objects.requireNonNull(streamableSessionId, "streamableSessionId must not be null");
        Objects.requireNonNull(credentialHash, "credentialHash must not be null");
        // A second bind for the same session replaces the earlier owner hash.
        sessionOwnerHashes.put(streamableSessionId, credentialHash);
        log.debug("Bound session {} to credential owner hash", streamableSessionId);
    }

    /**
     * Checks whether the current credential owns the given streamable session.
     *
     * <p>Sessions without a recorded owner are treated as compatible.
     *
     * @param streamableSessionId the streamable session identifier
     * @param credentialHash hash of the authenticated credential
     * @return true when the session is unowned or owned by the credential
     */
    public boolean matchesSessionOwner(@NonNull String streamableSessionId, @NonNull String credentialHash) {
        Objects.requireNonNull(streamableSessionId, "streamableSessionId must not be null");
        Objects.requireNonNull(credentialHash, "credentialHash must not be null");
        String bound = sessionOwnerHashes.get(streamableSessionId);
        if (bound == null) {
            return true;
        }
        // Plain string equality, so the stored hash and the caller's hash must be produced the
        // same way.
        return bound.equals(credentialHash);
    }

    /**
     * Returns whether the session has a recorded credential owner.
     */
    public boolean hasSessionOwner(@NonNull String streamableSessionId) {
        Objects.requireNonNull(streamableSessionId, "streamableSessionId must not be null");
        return sessionOwnerHashes.containsKey(streamableSessionId);
    }

    /**
     * Returns the credential owner hashes currently bound to the supplied sessions.
     */
    @NonNull
    List<String> ownerHashesForSessions(@Nullable Collection<String> sessionIds) {
        // Null or empty input yields an immutable empty list; any other input yields a new mutable
        // list.
        if (sessionIds == null || sessionIds.isEmpty()) {
            return List.of();
        }
        // One entry per owned session, with duplicates kept: two sessions bound to hash h give [h,
        // h], which McpUsageMetrics.calculate counts as one user with two sessions. Unknown IDs,
        // null IDs and blank hashes add nothing.
        List<String> hashes = new ArrayList<>();
        for (String sessionId : sessionIds) {
            if (sessionId == null) {
                continue;
            }
            String hash = sessionOwnerHashes.get(sessionId);
            if (hash != null && !hash.isBlank()) {
                hashes.add(hash);
            }
        }
        return hashes;
    }

    /**
     * Sets session annotation explicitly.
     * This takes priority over mcp.json header values.
     * <p>
     * A blank or {@code null} subject or description removes the stored value.
     * When both are blank or {@code null}, the explicit annotation is cleared
     * for the session.
     *
     * @param sessionId       Session identifier
     * @param subject         Annotation subject (max 255 chars)
     * @param description     Annotation description (max 255 chars)
     * @throws IllegalArgumentException if subject or description exceed 255
     *                                  characters
     */
    public void setAnnotation(
        @NonNull String sessionId,
        @Nullable String subject,
        @Nullable String description
    ) {
        Objects.requireNonNull(sessionId, "sessionId must not be null");

        // Validation: max 255 characters
        if (subject != null && subject.length() > 255) {
            // Both limits are checked before any map is written, so a rejected call leaves the
            // stored annotation untouched; 255 characters passes and 256 throws.
            throw new IllegalArgumentException(
                "Annotation subject cannot exceed 255 characters");
        }
        if (description != null && description.length() > 255) {
            throw new IllegalArgumentException(
                "Annotation description cannot exceed 255 characters");
        }

        // Blank counts as absent, so whitespace-only input clears rather than stores. For example,
        // subject "Deploy" with description " " stores the subject, removes any stored
        // description, and still marks the session as explicitly annotated.
        boolean hasSubject = subject != null && !subject.isBlank();
        boolean hasDescription = description != null && !description.isBlank();

        if (hasSubject) {
            explicitAnnotationSubjects.put(sessionId, subject);
        } else {
            explicitAnnotationSubjects.remove(sessionId);
        }
        if (hasDescription) {
            explicitAnnotationDescriptions.put(sessionId, description);
        } else {
            explicitAnnotationDescriptions.remove(sessionId);
        }

        // The flag follows the two maps: it stays set only while at least one explicit value is
        // stored.
        if (!hasSubject && !hasDescription) {
            hasExplicitAnnotation.remove(sessionId);
            log.info("Explicit annotation cleared for session: {} (will use mcp.json headers if available)",
                sessionId);
        } else {
            hasExplicitAnnotation.put(sessionId, true);
            log.info("Annotation set explicitly for session: {} (takes priority over mcp.json headers)",
                sessionId);
        }
    }

    /**
     * Explicit value first, then a non-blank header, then the default. With no explicit subject,
     * header "Nightly" gives "Nightly", and a blank header gives DEFAULT_MCP_ANNOTATION_SUBJECT,
     * so the result is never null or blank.
     */
    public @NonNull String resolveAnnotationSubject(
        @NonNull String sessionId,
        @Nullable String headerSubject
    ) {
        Objects.requireNonNull(sessionId, "sessionId must not be null");

        String explicitSubject = explicitAnnotationSubjects.get(sessionId);
        if (explicitSubject != null && !explicitSubject.isBlank()) {
            return explicitSubject;
        }

        if (headerSubject != null && !headerSubject.isBlank()) {
            return headerSubject;
        }

        return DEFAULT_MCP_ANNOTATION_SUBJECT;
    }

    /**
     * Same precedence as resolveAnnotationSubject, ending at DEFAULT_MCP_ANNOTATION_DESCRIPTION.
     */
    public @NonNull String resolveAnnotationDescription(
        @NonNull String sessionId,
        @Nullable String headerDescription
    ) {
        Objects.requireNonNull(sessionId, "sessionId must not be null");

        String explicitDescription = explicitAnnotationDescriptions.get(sessionId);
        if (explicitDescription != null && !explicitDescription.isBlank()) {
            return explicitDescription;
        }

        if (headerDescription != null && !headerDescription.isBlank()) {
            return headerDescription;
        }

        return DEFAULT_MCP_ANNOTATION_DESCRIPTION;
    }

    public boolean hasExplicitAnnotation(@NonNull String sessionId) {
        Objects.requireNonNull(sessionId, "sessionId must not be null");
        // A missing entry gives false without a null check, because only TRUE is ever stored.
        return Boolean.TRUE.equals(hasExplicitAnnotation.get(sessionId));
    }

    /**
     * Each field falls back to its header independently, so an explicit subject plus a header
     * description counts as provided. Unlike the resolve methods, the defaults never count, so
     * this is false whenever either field would fall back to its default.
     */
    public boolean isUserAnnotationProvided(
        @NonNull String sessionId,
        @Nullable String headerSubject,
        @Nullable String headerDescription
    ) {
        Objects.requireNonNull(sessionId, "sessionId must not be null");

        String subject = explicitAnnotationSubjects.get(sessionId);
        if (subject == null || subject.isBlank()) {
            subject = headerSubject;
        }

        String description = explicitAnnotationDescriptions.get(sessionId);
        if (description == null || description.isBlank()) {
            description = headerDescription;
        }

        return subject != null && !subject.isBlank()
            && description != null && !description.isBlank();
    }


    /**
     * Leaves the same state as setAnnotation with both values null, without the length checks.
     */
    public void clearAnnotation(@NonNull String sessionId) {
        Objects.requireNonNull(sessionId, "sessionId must not be null");
        explicitAnnotationSubjects.remove(sessionId);
        explicitAnnotationDescriptions.remove(sessionId);
        hasExplicitAnnotation.remove(sessionId);
        log.info("Explicit annotation cleared for session: {} (will use mcp.json headers if available)", sessionId);
    }

    public int getActiveSessionCount() {
        // Counts registered streamable sessions only; exchange IDs mapped onto them are not
        // counted separately.
        return streamableToLatestExchange.size();
    }

    public int getSessionsWithAnnotationCount() {
        return hasExplicitAnnotation.size();
    }

    public @NonNull String getDebugInfo() {
        return String.format("Active sessions: %d, Annotations: %d",
            getActiveSessionCount(), getSessionsWithAnnotationCount());
    }
}
