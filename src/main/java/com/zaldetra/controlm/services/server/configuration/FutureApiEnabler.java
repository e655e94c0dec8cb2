/*
 * Decides whether an API call may run on the connected EM version, throwing 404 when it may not. A
 * version is compared part by part as numbers, so "9.0.21" sorts after "9.0.9". The future-API
 * bound is checked only in the environment that the call names.
 */
package com.zaldetra.controlm.services.server.configuration;

import com.zaldetra.saas.RunEnvironment;

import io.swagger.api.ApiException;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.http.HttpStatus;

/** Lets an API call through only on the EM versions that serve it. */
public class FutureApiEnabler {

    /**
     * The EM version must lie within apiMinVersion and apiMaxVersion and, where futureApiFromVersion
     * is given, reach it when running in the environment named (onPrem or SaaS). An empty bound is
     * no bound.
     */
    public static void isApiAllowed(String futureApiFromVersion, String apiMinVersion, String environment, String emVersion,
                                    String apiMaxVersion, HttpServletRequest request, SystemParametersService systemParametersService) throws ApiException {
        // "SaaS" in any case means the SaaS or mock modes; any other value means on-prem.
        boolean inEnvironment = "SaaS".equalsIgnoreCase(environment) ? RunEnvironment.isSaaSOrMock() : RunEnvironment.isOnPrem();
        // Example: with apiMinVersion "9.0.21" and EM "9.0.20", the third parts 20 and 21 compare
        // below 0, so the call is refused.
        if (isSet(apiMinVersion) && compareVersions(emVersion, apiMinVersion) < 0
                || isSet(apiMaxVersion) && compareVersions(emVersion, apiMaxVersion) > 0
                || isSet(futureApiFromVersion) && inEnvironment && compareVersions(emVersion, futureApiFromVersion) < 0) {
            throw new ApiException(HttpStatus.NOT_FOUND, "This API is not supported by EM version " + emVersion);
        }
    }

    private static boolean isSet(String version) {
        return version != null && !version.isEmpty();
    }

    /** Compares versions part by part as numbers; a missing part counts as 0. */
    static int compareVersions(String left, String right) {
        // The dot is escaped because split takes a regular expression.
        String[] leftParts = left.split("\\.");
        String[] rightParts = right.split("\\.");
        for (int i = 0; i < Math.max(leftParts.length, rightParts.length); i++) {
            // Example: "9.0.21" against "9.0" compares 21 with the missing part 0 and returns 1. A
            // part that is not a number makes parseLong throw NumberFormatException.
            long l = i < leftParts.length ? Long.parseLong(leftParts[i].trim()) : 0;
            long r = i < rightParts.length ? Long.parseLong(rightParts[i].trim()) : 0;
            if (l != r) {
                return Long.compare(l, r);
            }
        }
        return 0;
    }
}
