/*
 * Contract for a license backend that the factory picks by mode, starts with init and stops with
 * shutdown before swapping in another. It covers usage counts, launch and resume checks, license
 * and consumer records, remote client registration and allocation history upload. The constants
 * and the map are declared on the interface, so every implementation shares them.
 */
package com.weldero.connectivity.etx.core.licensing;

import com.weldero.connectivity.etx.core.licensing.impl.transport.Result;
import com.weldero.connectivity.etx.core.model.AllocationType;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.LicenseClient;
import com.weldero.connectivity.etx.core.model.LicenseConsumer;
import com.weldero.connectivity.etx.core.model.LicenseData;
import com.weldero.connectivity.etx.core.model.XAppLicenseContext;
import com.weldero.connectivity.etx.rest.license.LicenseAllocHistoryV2;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface LicenseProvider
{

    static final String MASTER_HOST_NAME = "host:MasterServer";

    /**
     * Exception message that the factory recognises on init failure and replaces with a readable
     * reason in the audit log.
     */
    static final String LICENSE_CLIENT_ALREADY_ACTIVE = "clAlreadyActive";

    /**
     * Interface fields are implicitly public static final, so this is one mutable map shared by
     * all providers; only the reference is fixed, and HashMap itself is not thread-safe.
     */
    static final HashMap<String, Date> COMPRESS_LOGS = new HashMap<String, Date>();

    /**
     * The factory calls shutdown on the current provider before calling init on its replacement.
     */
    void init();

    void shutdown();

    LicenseMode getMode();

    public int getLicensesUsage(AllocationType allocationType);

    public int getLocalLicensesUsage();

    public LicenseSummary getLicense(AllocationType allocationType);

    public LicenseSummary getLicense();

    public LicenseSummary getInstalledLicense();

    void updateUsage(int usage);

    boolean isCanResume(ETXID etxiD);

    boolean isCanLaunch(ETXID etxiD, XAppLicenseContext context);

    LicenseData getFirstLicense();

    List<LicenseData> getLicenses();

    List<LicenseConsumer> getLicenseConsumers();

    String obtainLicenseServerVesion();

    LicenseData addLocalLicense(String licenseText) throws Exception;

    Result registerRemote(LicenseClient licenseClient);

    Result unregisterRemote(LicenseClient licenseClientObject);

    void removeLicense(ETXID xiD);

    LicenseData getLicenseInfo(ETXID xiD);

    LicenseConsumer getLicenseConsumer(ETXID clientXiD);

    public LicenseConsumer getLicenseConsumer(LicenseClient clientObject);

    void touchLicenseConsumer(LicenseClient consumer);

    void updateLicenseConsumer(LicenseConsumer consumer);

    void removeLicenseConsumer(ETXID consumerXiD);

    void allocateLicenses(LicenseConsumer consumerRec);

    SummaryData getSummary();

    Map<String, List<String[]>> getStats();

    com.weldero.connectivity.etx.core.model.Result pushLicenseAllocHistory(String licenseAllocHistory);

    LicenseAllocHistoryV2 getLastUploadedLicenseAllocHistory();

}
