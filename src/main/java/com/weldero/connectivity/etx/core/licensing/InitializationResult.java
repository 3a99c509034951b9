/*
 * Outcome of license initialisation: the mode the settings asked for, the mode actually in use,
 * and any error caught on the way. The factory fills it in, and callers use it to detect a
 * fallback or to rethrow the error.
 */
package com.weldero.connectivity.etx.core.licensing;

public class InitializationResult
{

    private LicenseMode configuredMode;
    private LicenseMode resultMode;
    private Throwable error;

    public InitializationResult(LicenseMode configuredMode, LicenseMode resultMode, Throwable error)
    {
        this.configuredMode = configuredMode;
        this.resultMode = resultMode;
        this.error = error;
    }

    public LicenseMode getConfiguredMode()
    {
        return configuredMode;
    }

    public void setConfiguredMode(LicenseMode configuredMode)
    {
        this.configuredMode = configuredMode;
    }

    public LicenseMode getResultMode()
    {
        return resultMode;
    }

    public void setResultMode(LicenseMode resultMode)
    {
        this.resultMode = resultMode;
    }

    public Throwable getError()
    {
        return error;
    }

    public void setError(Throwable error)
    {
        this.error = error;
    }

    /**
     * True when an error was recorded, or when a non-local configured mode ended up local; for
     * example, configured Client with result Local gives true even without an error.
     */
    public boolean isServerFailed()
    {
        return error != null || !configuredMode.isLocal() && resultMode.isLocal();
    }

    /**
     * Throws a new RuntimeException built only from the stored error's message, without the error
     * attached as cause; does nothing when no error is stored.
     */
    public void riseAsRuntime()
    {
        if (this.error != null)
        {
            throw new RuntimeException(this.error.getMessage());
        }
    }
}
