package com.zaldetra.controlm.services.server.DeployApi.cliManifest;

/**
 * Immutable outcome of a CLI manifest resolution.
 *
 * <p>Modelled as a pure value object: {@link #isSupported()} tells whether the
 * manifest data was resolved, the remaining fields carry the resolved values.
 */
public class CliManifestResolution
{
    /**
     * Every field is final and either a boolean or a String, so an instance cannot change after
     * construction and can be shared without copying.
     */
    private final boolean supported;
    private final String  version;
    private final String  wheelFile;
    private final String  bundleFile;
    private final String  minRequiredPython;
    private final String  docUrl;

    /**
     * Stores each argument as given, with no null or blank checks. When supported is false, the
     * string fields hold whatever the caller passed, possibly null.
     */
    public CliManifestResolution(final boolean supported,
            final String version,
            final String wheelFile,
            final String bundleFile,
            final String minRequiredPython,
            final String docUrl)
    {
        this.supported = supported;
        this.version = version;
        this.wheelFile = wheelFile;
        this.bundleFile = bundleFile;
        this.minRequiredPython = minRequiredPython;
        this.docUrl = docUrl;
    }

    /** @return whether the CLI manifest data was successfully resolved */
    public boolean isSupported()
    {
        return this.supported;
    }

    /** @return the bundle <em>version</em> string from the CLI Manifest file */
    public String getVersion()
    {
        return this.version;
    }

    /** @return the wheel <em>file name</em> string from the resolved manifest */
    public String getWheelFile()
    {
        return this.wheelFile;
    }

    /** @return the bundle <em>file name</em> string from the resolved manifest */
    public String getBundleFile()
    {
        return this.bundleFile;
    }

    /** @return the Python version requirement from the resolved manifest */
    public String getMinRequiredPython()
    {
        return this.minRequiredPython;
    }

    /** @return the resolved manifest's documentation URL */
    public String getDocUrl()
    {
        return this.docUrl;
    }
}
