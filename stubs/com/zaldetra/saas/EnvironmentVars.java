// Stand-in for the SaaS platform library's EnvironmentVars: a system property wins over the
// environment variable of the same name.
package com.zaldetra.saas;

public class EnvironmentVars {
    public static String getSystemVariable(String name) {
        String value = System.getProperty(name);
        return value != null ? value : System.getenv(name);
    }
}
