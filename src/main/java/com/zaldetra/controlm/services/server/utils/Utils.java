/*
 * Finds the EM home folder, falling back to "." (the process's working folder) when EM_HOME is not
 * set.
 */
package com.zaldetra.controlm.services.server.utils;

import com.zaldetra.saas.EnvironmentVars;

public class Utils {
    /** The EM home folder: the setting EM_HOME (system property or environment), else the working folder. */
    public static String getEmHome() {
        String emHome = EnvironmentVars.getSystemVariable("EM_HOME");
        return emHome != null ? emHome : ".";
    }
}
