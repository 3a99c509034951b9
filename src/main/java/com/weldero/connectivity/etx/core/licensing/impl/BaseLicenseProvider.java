/*
 * Base for license providers: it loads stored licenses through the admin mapper, parses and checks
 * each license XML, keeps the current and installed summaries, and decides whether a user may
 * launch or resume a session. init loads settings, then license data, then calls the subclass's
 * initialize and loadSummary hooks before subscribing to core settings events; shutdown reverses
 * this. Adding a local license verifies its signature, version and dates, stores it, forces a
 * reload and notifies the cluster. Registration with a remote license server goes through
 * TransportFactory and records the server as a license row. A scheduled watcher calls the
 * subclass's licenseWatcher at a fixed delay while the provider is initialized.
 */
package com.weldero.connectivity.etx.core.licensing.impl;

import com.google.inject.Inject;
import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.CoreUtils;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.api.CoreEventsApi;
import com.weldero.connectivity.etx.core.events.CoreEvent;
import com.weldero.connectivity.etx.core.events.CoreUserEvent;
import com.weldero.connectivity.etx.core.events.EventType;
import com.weldero.connectivity.etx.core.licensing.LicenseMode;
import com.weldero.connectivity.etx.core.licensing.LicenseProvider;
import com.weldero.connectivity.etx.core.licensing.LicenseSummary;
import com.weldero.connectivity.etx.core.licensing.SummaryData;
import com.weldero.connectivity.etx.core.licensing.impl.transport.TransportFactory;
import com.weldero.connectivity.etx.core.mappers.AdminMapperWrapper;
import com.weldero.connectivity.etx.core.mappers.XMapperWrapper;
import com.weldero.connectivity.etx.core.model.AllocationType;
import com.weldero.connectivity.etx.core.model.ApiErrors;
import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.License;
import com.weldero.connectivity.etx.core.model.LicenseClient;
import com.weldero.connectivity.etx.core.model.LicenseConsumer;
import com.weldero.connectivity.etx.core.model.LicenseData;
import com.weldero.connectivity.etx.core.model.LicenseUsage;
import com.weldero.connectivity.etx.core.model.LogMessage;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.Result;
import com.weldero.connectivity.etx.core.model.SecurityContext;
import com.weldero.connectivity.etx.core.model.VersionNumber;
import com.weldero.connectivity.etx.core.model.XAppLicenseContext;
import com.weldero.connectivity.etx.core.utils.DateFormat;
import com.weldero.connectivity.etx.core.utils.ExceptionHelper;
import com.weldero.connectivity.etx.rest.license.LicenseAllocHistoryV2;
import com.weldero.connectivity.etx.utils.BeanUtils;
import com.weldero.connectivity.etx.utils.JAXBContextFactory;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.bind.JAXBException;

import org.apache.commons.lang.StringUtils;
import org.mybatis.guice.transactional.Transactional;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseLicenseProvider implements LicenseProvider, CoreEventsApi.Listener
{
    /**
     * Milliseconds in a day, 86,400,000, the divisor for every days-left calculation.
     */
    protected static final int MS_IN_DAY = 1000 * 60 * 60 * 24;
    /**
     * Upper bound, in seconds, for the server cache TTL read in getServerTtl: 259,200 s, three
     * days; the default equals it.
     */
    protected static final long MAX_SERVER_TTL = 60 * 60 * 24 * 3;
    protected static final long DEF_SERVER_TTL = 60 * 60 * 24 * 3;
    protected static final long MS_SEC = 1000L;
    /**
     * Default license cache TTL in seconds (300, five minutes); loadSettings turns it into
     * milliseconds.
     */
    protected static final long DEF_TTL = 60 * 5;
    protected static final long DEF_BACKUP_PERIOD = 60 * 5;
    /**
     * Watcher timing in seconds: it runs every 15 s, with the first run after 21 s.
     */
    protected static final int LICENSE_WATCHER_INTERVAL = 15;
    protected static final int LICENSE_WATCHER_INITIAL_DELAY = LICENSE_WATCHER_INTERVAL + 6;
 
    /**
     * Epoch milliseconds of the last reload done by loadLicenses; zero means never, so the first
     * non-forced call reloads.
     */
    protected AtomicLong lastUpdated = new AtomicLong();

    protected Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Static, so the cache TTL and backup period set by loadSettings are shared by every provider
     * instance in the JVM.
     */
    protected static long licenseCacheTTL = MS_SEC * DEF_TTL;
    protected static long licenseBackupPeriod = MS_SEC * DEF_BACKUP_PERIOD;
    protected static DateFormat DF_STATS = new DateFormat("yyyy-MM-dd HH:mm:ss");
    private ScheduledFuture licenseWatcherTimer;
    protected AtomicBoolean licenseWatcherStart = new AtomicBoolean();
    
    /**
     * Key handed to CoreUtils.verifySignature in installLicense to check the signature over a
     * license's details element.
     */
    protected final static String LICENSE_PUB_KEY = 
            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCbXff5sm2FrPqhAYVvW817Jc1IoKM0jQHXS9CI\n" +
            "PJEF18MLToMWHIbpdlW3WPnSc7UxcW8afJW+DA2u5v+q02OUM/KGxBo/4LR9V+vc2odK/NBuCYOz\n" +
            "+29CvWom1UZkmTdDX17GrT7Owvw1eXWjAdnHcBGnR0PyWeZ88qvyCOipgQIDAQAB";

    /**
     * Injected by Guice; used for settings, events, sessions, scheduling and cluster
     * notifications.
     */
    @Inject
    public EtxCore core;
    @Inject
    protected AdminMapperWrapper adminMapper;
    @Inject
    protected XMapperWrapper xMapper;

    /**
     * Summary of the license in effect; updateSummary changes it in place, so anyone holding the
     * object sees the new values.
     */
    protected LicenseSummary license = new LicenseSummary();
    protected LicenseSummary licenseInstalled = new LicenseSummary();
    /**
     * Replaced as a whole by loadLicenseData rather than changed in place; getLicenses returns
     * this reference directly.
     */
    protected List<LicenseData> allLicenses = new CopyOnWriteArrayList<LicenseData>();

    /**
     * Static flag shared by all instances: the first CoreSettingsChanged event after init only
     * sets it, and later ones run the handler; nothing here resets it.
     */
    private static boolean readyEventHandle = false;
    /**
     * Epoch milliseconds of the last commitLicenseStatsEvent call, shared by all instances.
     */
    protected static long lastCommittedEvent = 0;
    
    /**
     * Set at the end of init and cleared at the start of shutdown; gates onEvent, getStats and
     * each watcher run.
     */
    protected boolean initialized = false;

    protected abstract void initialize();
    protected abstract void cleanup();
    protected abstract void coreSettingsChangedHandler();
    protected abstract void installedLicensesChangedHandler();
    protected abstract void licenseWatcher();
    protected abstract void loadSummary();
    protected abstract Map<String, List<String[]>> createStats();
   
    @Override
    public Result pushLicenseAllocHistory(String filename) {
         return null;
    }

    @Override
    public LicenseAllocHistoryV2 getLastUploadedLicenseAllocHistory() {
        return null;
    }
    /**
     * Acts only once initialized and only on CoreSettingsChanged; the first such event is consumed
     * without calling coreSettingsChangedHandler.
     */
    @Override
    public void onEvent(CoreEvent event)
    {
        if(initialized && event.getType() == EventType.CoreSettingsChanged)
        {
            if(readyEventHandle)
                coreSettingsChangedHandler();
            else
                readyEventHandle = true;
        }
    }
    
    @Override
    public List<LicenseData> getLicenses()
    {
        return allLicenses;
    }
    
    /**
     * Order matters: settings are loaded before license data, and the subclass hook runs before
     * loadSummary so the summary sees the loaded licenses. The listener is registered before
     * initialized is set, so settings events arriving in between are ignored by onEvent.
     */
    @Override
    public final void init()
    {
        loadSettings();
        loadLicenseData();
        initialize();
        loadSummary();
        core.coreEventsService().registerListener("/core/settings", this);
        initialized = true;
        logger.debug("Base License Provider initialized");
    }

    /**
     * Reloads when forced, when the TTL is zero, or when the last load is older than the TTL.
     * Example: with the default 300,000 ms TTL, a call 200 s after the last load is skipped and
     * one 301 s after reloads.
     */
    protected final void loadLicenses(boolean forced)
    {
        if(forced || licenseCacheTTL <= 0 || lastUpdated.get() < System.currentTimeMillis() - licenseCacheTTL)
        {
            loadLicenseData();
            loadSummary();
            lastUpdated.set(System.currentTimeMillis());
        }
    }

    protected final void loadLicenseData()
    {
        Query q = new Query();
        q.setPageSize(0);
        List<LicenseData> licenses = adminMapper.getLicenseData(q);
        // Entries are unpacked before being published to allLicenses, so readers see parsed
        // versions and, for non-server rows, counts and dates.
        unpackLicenses(licenses);

          
        List<LicenseData> licenseData = new ArrayList<LicenseData>();
        for(LicenseData d :licenses) {
            licenseData.add(d);
        }
        // The new list is swapped in as a single reference assignment.
        this.allLicenses = licenseData;
    }

    /**
     * Negative settings are clamped to zero, then seconds become milliseconds; a TTL of 0 makes
     * every loadLicenses call reload. The cache TTL is read from core's settings, the backup
     * period from CoreFactory's.
     */
    protected void loadSettings()
    {
        long cacheTtl = core.admin().getCoreSettings().getUndocFlagLong(CoreConstants.ServerUndoc.LicenseCacheTTL, DEF_TTL);
        if(cacheTtl < 0)
            cacheTtl = 0;
        licenseCacheTTL = cacheTtl * MS_SEC;

        long backPeriod = CoreFactory.getInstance().getSettings().getUndocFlagLong(CoreConstants.ServerUndoc.LicenseBackupPeriod, DEF_BACKUP_PERIOD);
        if(backPeriod < 0)
            backPeriod = 0;
        licenseBackupPeriod = backPeriod * MS_SEC;
    }
    
    /**
     * initialized is cleared first so the watcher and onEvent stop acting before the listener is
     * removed and cleanup runs.
     */
    @Override
    public final void shutdown()
    {
        initialized = false;
        core.coreEventsService().unRegisterListener("/core/settings", this);
        cleanup();
    }
    
    /**
     * Returns null when the list is null or empty.
     */
    @Override
    public LicenseData getFirstLicense()
    {
        List<LicenseData> licenses = getLicenses();
        
        if (licenses != null && licenses.size() > 0)
            return licenses.get(0);
        else
            return null;
    }
    
    /**
     * Evaluation_Standard licenses never allow a resume; other non-premium types always do;
     * premium types resume only if isCanLaunch, called with no context, allows a launch.
     */
    @Override
    public final boolean isCanResume(ETXID userId)
    {
        LicenseData.Type type = getLicense().getType();
        if(LicenseData.Type.Evaluation_Standard == type)
            return false;
        
        return !type.isPremium() || isCanLaunch(userId, null);
    }
    
    /**
     * Adds a slot for the current user when that user holds none yet. Example: a count of 4 with a
     * user count of 0 gives 5; a count of 4 with a user count of 2 stays 4.
     */
    protected final int calculateLicensesInUse(LicenseUsage usage)
    {
        int licensesInUse = usage.getCnt();
        if (usage.getUserCnt() == 0) // do not take into account current user
            licensesInUse++;
        return licensesInUse;
    }

    /**
     * Checks run in order: version prefix (may throw), expiry, Windows-only type, then seat count;
     * an available count of zero always refuses.
     */
    @Override
    public final boolean isCanLaunch(ETXID userId, XAppLicenseContext ctx)
    {
    	LicenseSummary licenseSummary = getLicense();
        checkLicenseVersion(licenseSummary);
        // A null end date yields Integer.MAX_VALUE from getDaysLeft, so such a license never
        // counts as expired here.
        int days = getDaysLeft(licenseSummary.getExpire());
        if(days <= 0)
        {
            logger.debug("License expired:{})", licenseSummary.getExpire());
            return false;
        }
        
        int totalLicenses = licenseSummary.getAvailable();
        LicenseData.Type type = licenseSummary.getType();
        // A Windows license refuses any context that is not a Windows app, unless it is a passive
        // app with an empty xstart.
        if(ctx != null && !ctx.isPassiveAppWithEmptyXstart() && !ctx.isWindowsApp() && LicenseData.Type.Windows == type)
            return false;
        
        if(totalLicenses != 0)
        {
        	// Usage is counted for the user in SecurityContext, not for the userId parameter.
        	LicenseUsage usage = getLocalUsage(SecurityContext.getCurrentUserId());
            int licensesInUse = calculateLicensesInUse(usage);
            updateUsage(licensesInUse);

            // A user who already holds a slot may always launch. Example: 5 available, a count of
            // 5 and a user count of 0 give 6 in use, which is refused.
            boolean canLaunch = (usage.getUserCnt() != 0) || licensesInUse <= totalLicenses;

            if(ctx != null && ctx.getSessionId() != null)
            {
                // With a session the limit is one higher: in the same example 6 <= 6 passes. If it
                // still fails, core.xSessions decides whether this session is the first of those
                // over the limit and may still launch.
                canLaunch = usage.getUserCnt() != 0 || licensesInUse <= totalLicenses + 1; // account current user. Need obey licensing policy
                if(!canLaunch)
                    canLaunch = core.xSessions().isFirstOneOfOverLimits(totalLicenses, ctx.getSessionId(), null, null, null);
            }

            if(!canLaunch)
            {
                logger.debug("License limit ({}) reached ({}. {} in use)",
                        new Object[]{totalLicenses, totalLicenses, usage.getCnt()});
            }

            return canLaunch;
        }
        
        return false;
    }

    /**
     * A summary with no version passes; otherwise its version must start with core's license
     * version, or LicenseUsageExceeded is thrown.
     */
    private void checkLicenseVersion(LicenseSummary licenseSummary) {
        String licenseVersion = core.getLicenseVersion();
        
        if (licenseSummary.getVersion() != null && (!licenseSummary.getVersion().startsWith(licenseVersion))) {
            logger.debug("LicenseUsageExceeded,incompatible license version:{}", licenseSummary.getVersion());
            throw ApiErrors.LicenseUsageExceeded.throwBusiness();
        }
    }
    
    /**
     * Linear search by id over the cached list; returns null when no entry matches.
     */
    @Override
    public LicenseData getLicenseInfo(ETXID licenseId)
    {
        for(LicenseData ld : getLicenses())
        {
            if(ld.getId().equals(licenseId))
                return ld;
        }

        return null;
    }

    @Override
    public void updateUsage(int usage) { }

    /**
     * Before init it returns only a mode entry of "OFF"; after init the subclass builds the stats.
     */
    @Override
    public final Map<String, List<String[]>> getStats() {
        if(!initialized)
            return initStats("OFF");
        
        return createStats();
    }

    /**
     * Collapses whitespace between tags, then takes the text between the details tags, so the
     * signed text does not depend on indentation. Example: "<l>\n  <details><a>1</a>\n</details>"
     * gives "<a>1</a>". The XML must contain both tags, or substring throws.
     */
    protected final String getLicenseDetails(String xml) {
        String licenseData = xml.replaceAll(">\\s*<", "><");
        licenseData = licenseData.substring(licenseData.indexOf("<details>") + "<details>".length(), 
                licenseData.indexOf("</details>"));
        return licenseData;
    }
    
    @Override
    public int getLicensesUsage(AllocationType allocationType) {
        return 0;
    }
    
    /**
     * Counts all local usage, since getLocalUsage is called with no user.
     */
    @Override
    public final int getLocalLicensesUsage() {
        int usage = getLocalUsage().getCnt();
        return usage;
    }
    
    @Override
    public LicenseSummary getLicense(AllocationType allocationType)
    {
        return null;
    }
    
    /**
     * A missing summary yields a fresh empty LicenseSummary on every call, so changes made to it
     * are not kept.
     */
    @Override
    public LicenseSummary getLicense() {
        if(license == null)
            return getDefaultLicense();
        return license;
    }
    
    @Override
    public final LicenseSummary getInstalledLicense() {
        if(licenseInstalled == null)
            return getDefaultLicense();
        return licenseInstalled;
    }
    
    public final LicenseSummary getDefaultLicense()  {
        return new LicenseSummary();
    }
    
    /**
     * Server-type rows only get their version from the host license XML. Other rows are populated
     * in silent mode, so one unparsable license does not stop the whole load.
     */
    protected final void unpackLicenses(List<LicenseData> data) {
        for(LicenseData d : data)
        {
            if(d.getType().isServer())
            {
                d.setVersion(getLicenseVersion(d.getLicense()));
            }
            else
            {
                populate(d, true);
            }
        }
    }

    protected final void populate(LicenseData licenseData)
    {
        populate(licenseData, false);
    }

    /**
     * Fills count, end date, days left and version from the license XML. In silent mode a parse
     * failure is only logged and the entry keeps its old values; otherwise it becomes an
     * InvalidLicense error.
     */
    protected final void populate(LicenseData licenseData, boolean silent)
    {
        try {
            License l = JAXBContextFactory.getInstance().unmarshal(licenseData.getLicense(), License.class);
            licenseData.setCount(l.getDetails().getEtxLicense().getCount());
            licenseData.setEndDate(l.getDetails().getEtxLicense().getEndDate());
            long deadTime = l.getDetails().getEtxLicense().getEndDate().getTime();
            // Today's local midnight, so days are counted from the start of the day.
            long timeNow = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
            long timeDiff = deadTime - timeNow;
            // Truncating division plus one counts the end day itself. Example: an end date at
            // midnight ten days ahead gives 10 + 1 = 11; one at today's midnight gives 1;
            // yesterday's gives 0.
            int daysLeft = (int)(timeDiff / (MS_IN_DAY)) + 1;
            long startTime = l.getDetails().getEtxLicense().getStartdate().getTime();
            // A license whose start date is still ahead gets -1 days left.
            if (timeNow  < startTime) {
                logger.error("Start date period validation failure.");
                daysLeft = -1;
            }
            licenseData.setDaysLeft(daysLeft);
            licenseData.setVersion(l.getDetails().getEtxLicense().getProductVersion());
        } catch (JAXBException e) {
            logger.debug("Error parsing license xml", e);
            if(!silent)
                throw ApiErrors.InvalidLicense.throwBusiness(e);
        }
    }

    /**
     * A new type is accepted when no licenses are available yet, when both types are premium, when
     * both are standard, or when the types match. In master mode the dynamic-allocation summary is
     * checked instead of the current one.
     */
    protected final boolean isCompatible(LicenseData.Type newType)
    {
    	LicenseSummary licenseSummary;
        if(getMode() == LicenseMode.Master)
            licenseSummary = getLicense(AllocationType.Dynamic);
        else
            licenseSummary = getLicense();
        
        boolean isCompatible =  licenseSummary.getAvailable() <= 0
                || (licenseSummary.getType().isPremium() && newType.isPremium())
                || (licenseSummary.getType().isStandard() && newType.isStandard())
                || (licenseSummary.getType() == newType);

        return isCompatible;
    }
    
    protected final LicenseUsage getLocalUsage()
    {
        return getLocalUsage(null);
    }

    /**
     * Passes 3 to the mapper for a premium license type and 1 otherwise.
     */
    protected final LicenseUsage getLocalUsage(ETXID userId)
    {
        return xMapper.getLicensesInUse(userId, getLicenseType().isPremium() ? 3 : 1);
    }

    /**
     * Falls back to Evaluation_Standard when no summary is loaded.
     */
    protected LicenseData.Type getLicenseType()
    {
        if(license != null)
            return license.getType();

        return LicenseData.Type.Evaluation_Standard;
    }

    /**
     * installLicense validates and stores the license, and the forced reload refreshes the cache
     * and summary. The returned entry is then populated, and the change is pushed to the subclass
     * and to the cluster so that other nodes restart their license service.
     */
    @Override
    public final LicenseData addLocalLicense(String licenseXml) throws Exception
    {
        LicenseData licenseData = installLicense(licenseXml);
        loadLicenses(true);
        populate(licenseData);
        installedLicensesChangedHandler();
        core.notifyCluster(CoreConstants.ClusterNotification.RestartLicenseService, null);
        return licenseData;
    }

    /**
     * The entry is looked up before removal so the audit record can carry its count, version and
     * type. Afterwards the cache is reloaded and the cluster is told to restart its license
     * service.
     */
    @Override
    public final void removeLicense(ETXID licenseId) {
        LicenseData data = getLicenseInfo(licenseId);
        adminMapper.removeLicense(licenseId);
        CoreFactory.getInstance().audit().logEvent(LogMessage.LICENSE_REMOVED,
    			SecurityContext.getCurrentUserId(),
    			SecurityContext.getCurrentUserIP(),
    			data.getCount(),
    			data.getVersion(),
    			data.getType().name());
        loadLicenses(true);
        installedLicensesChangedHandler();
        core.notifyCluster(CoreConstants.ClusterNotification.RestartLicenseService, null);
    }

    @Override
    public List<LicenseConsumer> getLicenseConsumers() {
        return null;
    }

    @Override
    public LicenseConsumer getLicenseConsumer(ETXID id) {
        return null;
    }

    @Override
    public void updateLicenseConsumer(LicenseConsumer consumer) {
    }
    
    @Override
    public void allocateLicenses(LicenseConsumer consumer) {
    }
    
    @Override
    public void removeLicenseConsumer(ETXID id) {
    }
    
    /**
     * Reads the server cache TTL in seconds, clamps it to 0..259,200 and returns milliseconds.
     * Example: a setting of 500,000 becomes 259,200,000 ms, and -5 becomes 0.
     */
    public static final long getServerTtl() {
        long tmp = CoreFactory.getInstance().getSettings().getUndocFlagLong(CoreConstants.ServerUndoc.ServerLicenseCacheTTL, DEF_SERVER_TTL);
        if(tmp < 0) tmp = 0;
        if(tmp > MAX_SERVER_TTL) tmp = MAX_SERVER_TTL;
        return tmp * MS_SEC;
    }

    @Override
    public SummaryData getSummary() {
        return null;
    }
    
    @Override
    public LicenseConsumer getLicenseConsumer(LicenseClient licenseClient) {
        return null;
    }

    @Override
    public void touchLicenseConsumer(LicenseClient licenseClient) {
    }
    
    /**
     * Returns null for an empty XML or when HostLicense cannot parse it; parse errors are logged,
     * not thrown.
     */
    protected final String getLicenseVersion(String licenseXml)
    {
        String version = null;
        
        if(!StringUtils.isEmpty(licenseXml))
        {
            try
            {
                HostLicense hostLicense = HostLicense.fromXml(licenseXml);
                if(hostLicense != null)
                    version = hostLicense.getVersion();
            }
            catch (Exception e)
            {
                logger.error(ExceptionHelper.getRootMessage(e));
            }
        }
        
        return version;
    }

    /**
     * A list with a single row holding just the mode string.
     */
    protected final ArrayList<String[]> createStatMode(String mode)
    {
        return new ArrayList<String[]>()
        {{
                add(new String[]{mode});
            }
        };
    }

    /**
     * Stats map holding only the "mode" entry.
     */
    protected final Map<String, List<String[]>> initStats(String mode)
    {
        Map<String, List<String[]>> stats = new HashMap<String, List<String[]>>();
        stats.put("mode", createStatMode(mode));

        return stats;
    }

    /**
     * With server set it returns the first server-type row; otherwise it returns the first row of
     * any type; it returns null when there are none.
     */
    private LicenseData getFirstLiense(boolean server)
    {
        List<LicenseData> licenses = adminMapper.getLicenseData(new Query());
        if(licenses != null)
        {
            for(LicenseData d : licenses)
            {
                if(server)
                {
                    if(d.getType().isServer())
                        return d;
                }
                else
                    return d;
            }
        }

        return null;
    }
    
    /**
     * Dynamic allocation sends 0 to the transport and static allocation sends the requested count;
     * any other type sends nothing.
     */
    public final void allocateRemote(LicenseClient licenseClient, AllocationType allocationType, int allocate) {
        if(allocationType == AllocationType.Dynamic) {
            TransportFactory.get().allocate(licenseClient, 0);
        } else if(allocationType == AllocationType.Static) {
            TransportFactory.get().allocate(licenseClient, allocate);
        }
    }
    
    /**
     * A transport exception becomes LicenseServerNotReachable and a null result becomes
     * LicenseServerNotAvailable, both thrown. Other error results are returned without touching
     * stored data.
     */
    @Override
    public final com.weldero.connectivity.etx.core.licensing.impl.transport.Result registerRemote(LicenseClient licenseClient) {
        com.weldero.connectivity.etx.core.licensing.impl.transport.Result result = null;
        try {
            result = TransportFactory.get().register(licenseClient);
        }
        catch (Exception e) {
            throw ApiErrors.LicenseServerNotReachable.throwBusiness(licenseClient.getLicenseServer());
        }
        if (result == null) {
            throw ApiErrors.LicenseServerNotAvailable.throwBusiness(licenseClient.getLicenseServer());
        }
        
        // On success, or if already registered, the server is recorded as a LicenseServerRequest
        // row: the first server-type row is reused with its license XML cleared, or a new row is
        // added. A failure here is logged and returned as an Unknown result instead of being
        // thrown.
        if(!result.isError() || result.getError() == com.weldero.connectivity.etx.core.licensing.impl.transport.Result.Error.AlreadyRegistered) {
            try {
                LicenseData licenseData = getFirstLiense(true);
                if(licenseData != null)
                {
                    licenseData.setType(LicenseData.Type.LicenseServerRequest);
                    licenseData.setHost(licenseClient.getLicenseServer());
                    licenseData.setDescription(licenseClient.getHost());
                    licenseData.setLicense(null);
                    adminMapper.updateLicense(licenseData);
                }
                else
                {
                    licenseData = new LicenseData(LicenseData.Type.LicenseServerRequest, licenseClient.getLicenseServer(), licenseClient.getHost());
                    // An empty signature replaces null before insertion.
                    if(licenseData.getSignature() == null)
                        licenseData.setSignature("");
                    adminMapper.addLicense(licenseData);
                }
            }
            catch (Exception e) {
                logger.error(ExceptionHelper.getRootMessage(e));
                return new com.weldero.connectivity.etx.core.licensing.impl.transport.Result(
                        com.weldero.connectivity.etx.core.licensing.impl.transport.Result.Error.Unknown, e.getMessage());
            }
        }
        
        return result;
    }
    
    /**
     * Unregistration is best-effort: transport and database errors are only logged, and the local
     * row is removed even when the server call fails. A missing result becomes an Unknown error
     * with an empty message.
     */
    @Override
    public final com.weldero.connectivity.etx.core.licensing.impl.transport.Result unregisterRemote(LicenseClient licenseClient)
    {
        com.weldero.connectivity.etx.core.licensing.impl.transport.Result result = null;
        // The client carries the cluster's hosts into the unregister call.
        licenseClient.setClusterHosts(CoreUtils.getClusterHosts());
        try
        {
             result = TransportFactory.get().unregister(licenseClient);
        }
        catch(Exception e)
        {
            logger.error(ExceptionHelper.getRootMessage(e));
        }
        
        try
        {
            adminMapper.removeLicense(licenseClient.getLicenseDataId());
        } catch(Exception e)
        {
            logger.error("error", e);
        }
        
        if(result == null)
            result = new com.weldero.connectivity.etx.core.licensing.impl.transport.Result(
                    com.weldero.connectivity.etx.core.licensing.impl.transport.Result.Error.Unknown, "");
        
        return result;
    }
    
    /**
     * Records the time of the last committed stats event in the shared static field.
     */
    protected void commitLicenseStatsEvent () {
        lastCommittedEvent = System.currentTimeMillis();
    }
    
    /**
     * Publishes a UILicenseUsageUpdated event on the stats channel.
     */
    protected final void pushLicenseStatsEvent () {
    	core.coreEventsService().publishEvent("/core/stats", new CoreUserEvent(EventType.UILicenseUsageUpdated));
    }

    /**
     * Runs licenseWatcher at a fixed delay of 15 s after a first delay of 21 s. Runs are skipped
     * while the provider is not initialized, and any Throwable is logged so it does not escape the
     * scheduled task.
     */
    protected final void startLicenseWatcherTimer()
    {
        licenseWatcherStart.getAndSet(true);
        licenseWatcherTimer = core.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run()
            {
                if(!initialized)
                    return;
                
                try
                {
                    licenseWatcher();
                }
                catch(Throwable t)
                {
                    logger.warn("", t);
                }
            }
        }, LICENSE_WATCHER_INITIAL_DELAY, LICENSE_WATCHER_INTERVAL, TimeUnit.SECONDS);
    }

    /**
     * cancel(true) may interrupt a run in progress; the field is cleared so that a later start
     * creates a new timer.
     */
    protected final void stopLicenseWatcherTimer()
    {
        if(licenseWatcherTimer != null && !licenseWatcherTimer.isCancelled())
            licenseWatcherTimer.cancel(true);
        licenseWatcherTimer = null;
    }
    
    /**
     * Parses the XML, verifies the details signature, and checks the version and dates, then
     * stores the row and writes an audit entry; any failed check throws before anything is stored.
     */
    @Transactional
    private LicenseData installLicense(String licenseXml) throws Exception {
    	License l = JAXBContextFactory.getInstance().unmarshal(licenseXml, License.class);
        String details = getLicenseDetails(licenseXml);
        if(!CoreUtils.verifySignature(details, l.getSignature(), BaseLicenseProvider.LICENSE_PUB_KEY)) {
            logger.error("Can't add license, invalid license signature");
            throw ApiErrors.LicenseBadSignature.throwBusiness();
        }

        License.Details d = l.getDetails();
        License.EtxLicense etxLicense = d.getEtxLicense();
        String licenseVersion = CoreFactory.getInstance().getLicenseVersion();
        VersionNumber ourVersionNumber = VersionNumber.toVersion(licenseVersion);
        VersionNumber checkVersionNumber = VersionNumber.toVersion(etxLicense.getProductVersion());
        // Beta and build parts are cleared on both sides, so only the remaining version parts must
        // match.
        ourVersionNumber.clearBeta();
        ourVersionNumber.clearBuild();
        checkVersionNumber.clearBeta();
        checkVersionNumber.clearBuild();
        if (ourVersionNumber.compare(checkVersionNumber) != 0) {
            logger.error("Can't add license, wrong license version");
            throw ApiErrors.LicenseVersionWrong.throwBusiness();
        }
        long deadTime = etxLicense.getEndDate().getTime();

        // Today's date is formatted and parsed back with a date-only pattern so that the time of
        // day is dropped before days are counted.
        DateFormat dateFormat = new DateFormat("MM/dd/yyyy");

        Date timeNowDate = null;
        String timeNowDateString = dateFormat.format(new Date());
        long timeNow;

        try {
            timeNowDate = dateFormat.parse(timeNowDateString);
            timeNow = timeNowDate.getTime();
        } catch (DateTimeParseException e) {
            logger.error("Could not parse current date -- sorry treat this as expired date", e);
            timeNow = deadTime + 1;
        }

        long timeDiff = deadTime - timeNow;
        // Uses the same count as populate: an end date at today's midnight gives 1 day, and
        // yesterday's gives 0, which is rejected as expired.
        int daysLeft = (int) (timeDiff / (MS_IN_DAY)) + 1;

        if (daysLeft <= 0) {
            logger.error("Can't add license, expired license");
            throw ApiErrors.LicenseExpired.throwBusiness();
        }

        // A start date still in the future is also rejected, with the same expired error.
        long startTime = etxLicense.getStartdate().getTime();
        if (timeNow  < startTime) {
            logger.error("Can't add license, expired license");
            throw ApiErrors.LicenseExpired.throwBusiness();
        }

        String licenseDescription = etxLicense.getProductName() + " (" + etxLicense.getProductId()+
                ", " + etxLicense.getCount() + ", " + etxLicense.getVersion()+")";

        long userCount = etxLicense.getCount();
        
        // Long descriptions are cut to 124 characters plus "...)", giving exactly 128.
        if(licenseDescription.length() >= 128)
            licenseDescription = licenseDescription.substring(0, 124) + "...)";
    
        LicenseData licenseData = new LicenseData(
        		etxLicense.getType(), 
                licenseVersion, 
                licenseXml, 
                licenseDescription, 
                etxLicense.getStartdate (),
                l.getSignature()
                );
        // Compatibility is checked against the summary in effect before the row is stored.
        if(!isCompatible(licenseData.getType())) {
            logger.error("Can't add license, incompatible license type");
            throw ApiErrors.LicenceType.throwBusiness();
        }
        
        if(licenseData.getHost() == null)
            licenseData.setHost("");
        
        adminMapper.addLicense(licenseData);
        
        CoreFactory.getInstance().audit().logEvent(LogMessage.LICENSE_ADDED,
        		SecurityContext.getCurrentUserId(),
    			SecurityContext.getCurrentUserIP(),
    			userCount,
    			licenseData.getVersion(),
    			licenseData.getType().name());
    	
        return licenseData;
    }
    
    /**
     * Copies six fields from the host license's summary into the current summary in place, and
     * only when the two differ. Returns true when something changed, and false for a null host
     * license or an equal summary.
     */
    protected boolean updateSummary(HostLicense hostLicense) {
        
        if(hostLicense != null) {
            LicenseSummary summary = hostLicense.toLicenseSummary();
            
            if(!license.equals(summary)) {
                license.setType(summary.getType());
                license.setAvailable(summary.getAvailable());
                license.setAllocated(summary.getAllocated());
                license.setMaxDynamic(summary.getMaxDynamic());
                license.setAllocationType(summary.getAllocationType());
                license.setVersion(summary.getVersion());
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Copies bean properties from orig into dest; does nothing if either is null.
     */
    protected void copyLicenseSummary(LicenseSummary dest, LicenseSummary orig) {
    	if (orig != null && dest != null) {
	    	BeanUtils.copyProperties(dest, orig);
    	}
    }
    
    /**
     * Uses the same count as populate; a null end date gives Integer.MAX_VALUE, meaning no expiry.
     */
    protected Integer getDaysLeft(Date endDate) {
    	Integer daysLeft = null;
    	if (endDate != null) {
	        long deadTime = endDate.getTime();
	        long timeNow = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
	        long timeDiff = deadTime - timeNow;
	        daysLeft = (int)(timeDiff / (MS_IN_DAY)) + 1;
    	} else {
    		daysLeft = Integer.MAX_VALUE;
    	}
    	return daysLeft;
    }
}
