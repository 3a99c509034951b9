/*
 * Singleton that owns the process-wide current license provider and rebuilds it from core
 * settings. init picks a Master, Local or Client provider from the settings. It shuts down the old
 * provider and starts the new one when none exists, when forced, or when the mode changes, and
 * falls back to a Local provider if selection throws. On either path it writes the resulting mode,
 * failure flag and license type into the live core settings and publishes a settings-changed
 * event. getProvider returns a disabled provider whenever none is set, both before the first init
 * and after shutdown.
 */
package com.weldero.connectivity.etx.core.licensing;

import com.weldero.connectivity.etx.config.GuiceInjector;
import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.api.EtxApi;
import com.weldero.connectivity.etx.core.events.CoreUserEvent;
import com.weldero.connectivity.etx.core.events.EventType;
import com.weldero.connectivity.etx.core.licensing.impl.ClientLicenseProvider;
import com.weldero.connectivity.etx.core.licensing.impl.DisabledLicenseProvider;
import com.weldero.connectivity.etx.core.licensing.impl.LocalLicenseProvider;
import com.weldero.connectivity.etx.core.licensing.impl.MasterLicenseProvider;
import com.weldero.connectivity.etx.core.model.ApiErrors;
import com.weldero.connectivity.etx.core.model.CoreSettings;
import com.weldero.connectivity.etx.core.model.LicenseData;
import com.weldero.connectivity.etx.core.model.LogMessage;
import com.weldero.connectivity.etx.core.model.SecurityContext;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseProviderFactory
{

    private static Logger logger = LoggerFactory.getLogger(LicenseProviderFactory.class);

    private static LicenseProviderFactory instance = new LicenseProviderFactory();

    /**
     * Static and written by init and shutdown without synchronisation; only
     * initMasterLicenseProvider takes a lock around its own check and init.
     */
    private static LicenseProvider provider;

    /**
     * Set to false after a successful init and to true after a fallback.
     */
    private boolean initError = false;

    private static Lock initMasterLock = new ReentrantLock();

    /**
     * Returned by getProvider while provider is null, so callers never receive null.
     */
    private LicenseProvider disabled;

    public static LicenseProviderFactory getInstance()
    {
        return instance;
    }

    private LicenseProviderFactory()
    {
        disabled = new DisabledLicenseProvider();
    }

    public InitializationResult init()
    {
        return init(false, null);
    }

    /**
     * A non-null coreSettings replaces reading settings from the admin API, and forced
     * re-initialises even when the mode is unchanged.
     */
    public InitializationResult init(boolean forced, CoreSettings coreSettings)
    {
        LicenseMode configuredMode = LicenseMode.Local;
        EtxApi core = CoreFactory.getInstance();
        InitializationResult result;
        try
        {
            LicenseProvider tmp;
            CoreSettings settings;
            if (coreSettings != null)
            {
                settings = coreSettings;
            }
            else
            {
                settings = core.admin().getCoreSettings();
            }
            // A local license with the server flag selects Master, and without the flag selects
            // Local. A non-local setting selects Client only when a remote server is configured,
            // and otherwise selects Local.
            if (settings.isLocalLicense())
            {
                if (settings.isLicenseServer())
                {
                    tmp = GuiceInjector.get().getInstance(MasterLicenseProvider.class);
                }
                else
                {
                    tmp = GuiceInjector.get().getInstance(LocalLicenseProvider.class);
                }
            }
            else
            {
                if (StringUtils.isEmpty(settings.getRemoteLicenseServer()))
                {
                    tmp = GuiceInjector.get().getInstance(LocalLicenseProvider.class);
                }
                else
                {
                    tmp = GuiceInjector.get().getInstance(ClientLicenseProvider.class);
                }
            }
            configuredMode = tmp.getMode();

            // The provider is replaced on first use, when forced, or when the mode differs;
            // otherwise tmp is dropped and the running provider stays.
            if (provider == null || forced || provider.getMode() != tmp.getMode())
            {
                try
                {
                    if (provider != null)
                    {
                        provider.shutdown();
                    }
                    tmp.init();
                }
                catch (Exception e)
                {
                    // A failure in shutdown or init is only logged, and tmp still becomes the
                    // provider.
                    logger.error("error", e);
                }
                provider = tmp;
            }
            result = new InitializationResult(configuredMode, configuredMode, null);
            initError = false;
        }
        catch (Exception e)
        {
            // Reached when reading settings or building the provider throws; configuredMode is
            // still Local unless tmp.getMode had already run.
            logger.error("Can't initialize license in {} mode due to {}, local license mode used", configuredMode, e, e);
            String reason = e.getMessage();
            if (LicenseProvider.LICENSE_CLIENT_ALREADY_ACTIVE.equals(reason))
                reason = "License client already active";
            core.audit().logEvent(LogMessage.LS_MODE_FAIL, SecurityContext.getCurrentUserId(), SecurityContext.getCurrentUserIP(), null, reason);
            // rollback to local provider if error occurred
            LicenseProvider tmp = GuiceInjector.get().getInstance(LocalLicenseProvider.class);
            // Falls back to a fresh Local provider, and an exception from this init is not caught
            // in this method.
            tmp.init();
            provider = tmp;
            // The result keeps the configured mode, the fallback's Local mode and the error, so
            // isServerFailed reports true.
            result = new InitializationResult(configuredMode, provider.getMode(), e);
            initError = true;
        }
        // Settings are only pushed into the live core after it is initialised; on the fallback
        // path the license-init error flag becomes true.
        if (core.isInitialized())
        {
            CoreSettings settings = core.getSettings();
            settings.setLocalLicense(provider.getMode().isLocal());
            settings.setLicenseInitError(result.isServerFailed());
            LicenseData.Type licenseType = provider.getLicense().getType();
            settings.setLicenseType(licenseType);
            core.coreEventsService().publishEvent("/user", new CoreUserEvent(EventType.CoreSettingsChanged));
        }
        return result;
    }

    public void shutdown()
    {
        if (provider != null)
        {
            provider.shutdown();
        }

        provider = null;
    }

    public LicenseProvider getProvider()
    {
        return provider == null ? disabled : provider;
    }

    /**
     * Ensures a Master provider runs for the given settings. The lock-free check is repeated under
     * initMasterLock so that concurrent callers do not both initialise.
     */
    public LicenseProvider initMasterLicenseProvider(CoreSettings settings)
    {
        LicenseProvider master = getProvider();
        try
        {
            if (master == null || !(master instanceof MasterLicenseProvider))
            {
                initMasterLock.lock();
                try
                {
                    master = provider;
                    if (master != null && master instanceof MasterLicenseProvider)
                    {
                        // If another caller installed a Master provider between the two checks,
                        // this throws; the catch below swallows it, and master, now that provider,
                        // is returned.
                        throw ApiErrors.notLicenseServer.throwBusinessWithHttpError(400);
                    }
                    // Only local-license settings with the server flag trigger a forced init in
                    // Master mode. Local settings without the flag throw, and non-local settings
                    // do nothing.
                    if (settings.isLocalLicense())
                    {
                        if (settings.isLicenseServer())
                        {
                            getInstance().init(true, settings);
                        }
                        else
                        {
                            throw ApiErrors.notLicenseServer.throwBusinessWithHttpError(400);
                        }
                    }
                }
                finally
                {
                    initMasterLock.unlock();
                }
            }
        }
        catch (Exception e)
        {
        }
        // The empty catch above takes every exception thrown in the try. The returned value is
        // what master held at that point, which is read before init runs, so it is not the newly
        // started provider.
        return master;
    }
}
