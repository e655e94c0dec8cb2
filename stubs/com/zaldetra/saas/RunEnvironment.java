// Stand-in for the SaaS platform library's RunEnvironment: the run mode, read from the setting
// run.environment (system property or environment variable RUN_ENVIRONMENT): OnPrem (the
// default), SaaS, SaaS_Mock or Local.
package com.zaldetra.saas;

public class RunEnvironment {
    public static String appVersion = value("app.version", "9.0.22.000");
    public static boolean isUsingCachedCredentials = Boolean.parseBoolean(value("use.cached.credentials", "false"));
    public static long alertsServiceErrorThresholdMin = Long.parseLong(value("alerts.service.error.threshold.min", "5"));

    private static String value(String name, String defaultValue) {
        String value = EnvironmentVars.getSystemVariable(name);
        if (value == null) {
            value = EnvironmentVars.getSystemVariable(name.toUpperCase().replace('.', '_'));
        }
        return value != null ? value : defaultValue;
    }

    public static String mode() {
        return value("run.environment", "OnPrem");
    }

    public static boolean isOnPrem() {
        return "OnPrem".equals(mode());
    }

    public static boolean isSaas() {
        return "SaaS".equals(mode());
    }

    public static boolean isSaaSOrMock() {
        return isSaas() || "SaaS_Mock".equals(mode());
    }

    public static boolean isLocal() {
        return "Local".equals(mode());
    }
}
