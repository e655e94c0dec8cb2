/*
 * Turns a list of per-session credential owner hashes into aggregate usage figures, counting
 * repeated hashes as several sessions of one user, and returns them in an immutable Snapshot
 * record. The class holds no state and cannot be instantiated; calculate is its only entry point.
 */
package com.zaldetra.controlm.services.server.McpApi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.lang.Nullable;

/**
 * Summarizes MCP usage by credential owner hash.
 */
public final class McpUsageMetrics {

    private McpUsageMetrics() {
    }

    /**
     * Calculated usage values.
     *
     * @param enabled                   1 when enabled, otherwise 0
     * @param activeUsers               distinct MCP users with open sessions
     * @param activeSessions            total open MCP sessions
     * @param maxSessionsPerUser        largest per-user session count
     * @param avgSessionsPerUser        mean sessions per user
     * @param sessionsPerUser           session count of each user
     */
    public record Snapshot(
        long enabled,
        long activeUsers,
        long activeSessions,
        long maxSessionsPerUser,
        double avgSessionsPerUser,
        List<Integer> sessionsPerUser
    ) {
        public Snapshot {
            // List.copyOf gives an immutable copy and throws NullPointerException for a null list
            // or a null element, so callers must pass a list, possibly empty.
            sessionsPerUser = List.copyOf(sessionsPerUser);
        }
    }

    /**
     * Calculates usage values; all values are zero when disabled.
     */
    public static Snapshot calculate(
        boolean enabled,
        int activeSessions,
        @Nullable Collection<String> ownerHashes
    ) {
        if (!enabled) {
            // When disabled, both other arguments are ignored, so activeSessions is reported as 0
            // even when sessions exist.
            return new Snapshot(0L, 0L, 0L, 0L, 0.0, List.of());
        }

        // LinkedHashMap keeps owners in first-seen order, which fixes the order of
        // sessionsPerUser.
        Map<String, Integer> sessionsByOwner = new LinkedHashMap<>();
        if (ownerHashes != null) {
            for (String hash : ownerHashes) {
                if (hash == null || hash.isBlank()) {
                    continue;
                }
                sessionsByOwner.merge(hash, 1, Integer::sum);
            }
        }

        // activeSessions is passed through, not derived, so sessions without an owner hash count
        // there but not in ownedSessions. Example: hashes [a, b, a, null] with activeSessions 5
        // give 2 users, per-user counts [2, 1], max 2, average 3 / 2 = 1.5, and 5 sessions.
        int activeUsers = sessionsByOwner.size();
        int maxSessionsPerUser = 0;
        int ownedSessions = 0;
        List<Integer> sessionsPerUser = new ArrayList<>(activeUsers);
        for (int count : sessionsByOwner.values()) {
            sessionsPerUser.add(count);
            ownedSessions += count;
            if (count > maxSessionsPerUser) {
                maxSessionsPerUser = count;
            }
        }

        // Guarded so that having no owners yields 0.0 instead of NaN.
        double avgSessionsPerUser = activeUsers > 0
            ? (double) ownedSessions / activeUsers
            : 0.0;

        return new Snapshot(
            1L,
            activeUsers,
            activeSessions,
            maxSessionsPerUser,
            avgSessionsPerUser,
            sessionsPerUser
        );
    }
}
