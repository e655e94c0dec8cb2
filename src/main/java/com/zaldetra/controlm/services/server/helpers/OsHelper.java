/*
 * Keeps the server.dev setting in a static field, so code without injection can ask for it through
 * isDev.
 */
package com.zaldetra.controlm.services.server.helpers;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/** Facts of the machine that the server runs on. */
@Component
public class OsHelper {
    /**
     * Set when Spring builds the bean; until then isDev returns the default false.
     */
    private static volatile boolean dev;

    public OsHelper(@Value("${server.dev}") boolean dev) {
        OsHelper.dev = dev;
    }

    /** True on a developer's machine (the setting server.dev). */
    public static boolean isDev() {
        return dev;
    }
}
