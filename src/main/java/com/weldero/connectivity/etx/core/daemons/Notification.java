/*
 * Wakes every 15 seconds and raises threshold notifications. Every host checks its own disk space,
 * CPU load and free memory. The master host also checks license usage, long-suspended sessions and
 * new crash reports. Each check is throttled by its own static LAST_EXECUTE timestamp passed to
 * isReadyToExecute, and that stamp is set after the check runs, even when the check failed. Checks
 * that alert only once pair notification history verifyAndSet with reset: reset runs when the
 * condition clears or the check is disabled, so the next crossing alerts again.
 */
package com.weldero.connectivity.etx.core.daemons;

import com.google.common.collect.EvictingQueue;
import com.google.inject.Inject;
import com.weldero.connectivity.etx.config.ServerHomeDir;
import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.CoreUtils;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.licensing.LicenseMode;
import com.weldero.connectivity.etx.core.licensing.LicenseProvider;
import com.weldero.connectivity.etx.core.licensing.LicenseProviderFactory;
import com.weldero.connectivity.etx.core.licensing.LicenseSummary;
import com.weldero.connectivity.etx.core.mappers.MessageMapper;
import com.weldero.connectivity.etx.core.mappers.XMapperWrapper;
import com.weldero.connectivity.etx.core.model.AllocationType;
import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.model.CrashReport;
import com.weldero.connectivity.etx.core.model.NotificationType;
import com.weldero.connectivity.etx.core.model.NtfSettings;
import com.weldero.connectivity.etx.core.model.User;
import com.weldero.connectivity.etx.core.model.VersionNumber;
import com.weldero.connectivity.etx.core.model.notification.SuspendedSession;
import com.weldero.connectivity.etx.core.utils.DateFormat;
import com.weldero.connectivity.etx.server.ServerFactory;
import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Date;
import java.util.List;

public class Notification extends DaemonBase {
	@Inject private MessageMapper _mapper;
	@Inject private XMapperWrapper _xMapper;
	@Inject private EtxCore _core;
	
	private static Date LAST_EXECUTE_DISKSPACE_USAGE;
	private static Date LAST_EXECUTE_CPU_USAGE;
	private static Date LAST_EXECUTE_MEMORY_USAGE;
	private static Date LAST_EXECUTE_CRASH_REPORT;
	private static Date LAST_EXECUTE_LICENSE_USAGE;
	private static Date LAST_EXECUTE_SUSPEND_SESSIONS;
	private static final long MEGABYTE = 1024L * 1024L;
	private static final long GIGABYTE = MEGABYTE * 1024L;
	/**
	 * Cast to the com.sun bean to get system CPU load and free physical memory.
	 */
	private static OperatingSystemMXBean OPERATING_SYSTEM = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

	/**
	 * One sample is added per 15-second wake-up, so 240 samples span an hour; the oldest sample is
	 * dropped when the queue is full.
	 */
	private static EvictingQueue<Double> CPU_LOADING_QUEUE = EvictingQueue.create(240); // 240 * 15 = 3600 secs. = 1h
	
	public Notification() {
		setWakeUpDelay(15); // 15 secs.
	}
	
	@Override
	protected void processFromAnyHost() {
		NtfSettings settings = CoreFactory.getInstance().getNtfSettings();
		// Resource usage
		processServerDiskspaceUsage(settings);
		processServerCpuUsage(settings);
		processServerMemoryUsage(settings);
	}

	@Override
	protected void processFromMasterOnly() {
		NtfSettings settings = CoreFactory.getInstance().getNtfSettings();
		// License usage
		processLicenseUsage(settings);
		// Suspended sessions
		processSuspendedSessions();
		// Crash reports
		processCrashReport();
	}
	
	private void processCrashReport() {
		// Each report returned is sent as a ProxyManagerCrashDetail admin notification with its
		// crash time, then marked read.
		if (isReadyToExecute(LAST_EXECUTE_CRASH_REPORT, 60)) { // every 60 secs.
			List<CrashReport> reports = _xMapper.getCrashReports(null, "etxpm%");
			for(CrashReport report : reports) {
				DateFormat reportDateFormat = new DateFormat("yyyy-MM-dd HH:mm:ssZ");
				_core.getCoreMessagesApi().sendAdminNotification(NotificationType.ProxyManagerCrashDetail, 
						report.getNameAndPort(), report.getReportName(), reportDateFormat.format(report.getCrashDate()));
				_xMapper.markCrashReportRead(report.getId());
			}
			LAST_EXECUTE_CRASH_REPORT = new Date();
		}
	}

	private void processSuspendedSessions() {
		// undoc flag to turn these notifications off
		String skip = _core.getSettings().getUndocFlag(CoreConstants.ServerUndoc.SkipSuspendedMoreNotificationWithOldRuntimes);
		// Only the exact flag value "1" turns these notifications off.
		if ("1".equals(skip))
			return;

		if (isReadyToExecute(LAST_EXECUTE_SUSPEND_SESSIONS, 60)) { // every 60 secs.
			List<SuspendedSession> sessions = _mapper.selectNtfSuspendedSession();
			// Clients at 12.0.3 or later are skipped: 12.0.2 compares below and is notified,
			// 12.0.3 is skipped. A version that does not parse (null) is still notified unless it
			// is the internal-build marker.
			VersionNumber sp3Version = VersionNumber.toVersion("12.0.3");
			for(SuspendedSession session : sessions) {
				VersionNumber clientVersion = VersionNumber.toVersion(session.getClientVersion());
				// skip all InternalBuilds and versions from 12.0.3 (SP3) on
				if (VersionNumber.INTERNALBUILD.equalsIgnoreCase(session.getClientVersion()) ||
						(clientVersion != null && (clientVersion.compare(sp3Version) >= 0)))
					continue;
				String sessionId = String.valueOf(session.getXsessionId());
				// The session's hour count is passed in seconds, so 2 hours gives 7200. History
				// keyed by session id lets each session notify only once. A missing user gives an
				// empty login.
				if (isReadyToExecute(session.getLastSuspended(), session.getHours() * 3600) && 
						_core.getNotificationHistory().verifyAndSet(NotificationType.SessionSuspendedMore, sessionId)) {
					// user notifications
					User user = _core.users().getUser(session.getUserId());
					String username = user != null ? user.getLogin() : "";
					_core.getCoreMessagesApi().sendNotification(session.getUserId(), null, NotificationType.SessionSuspendedMore, 
							session.getXappName(), session.getDisplay(), String.valueOf(session.getHours()), 
							username, ServerFactory.getInstance().getSiteBaseURL("/", CoreConstants.SCHEME.https));					
				}
			}
			LAST_EXECUTE_SUSPEND_SESSIONS = new Date();
		}
	}

	/**
	 * Averages the newest samples over the given minutes at 4 samples per minute; zero or negative
	 * minutes use 4 samples. Example: 5 minutes needs 20 samples, and with 240 queued it skips the
	 * oldest 220 and averages the rest. It returns -1.0 until enough samples exist, which makes
	 * the percentage -100 and keeps the alert off.
	 */
	private double calculateCpuUsage(int minutes) {
		int limit = minutes <= 0 ? 4 : minutes * 4;
		if (CPU_LOADING_QUEUE.size() >= limit) {
			int skip = CPU_LOADING_QUEUE.size() - limit;
			if (skip > 0)
				return CPU_LOADING_QUEUE.parallelStream().sequential().mapToDouble(Double::doubleValue).skip(skip).average().getAsDouble();
			else
				return CPU_LOADING_QUEUE.parallelStream().sequential().mapToDouble(Double::doubleValue).limit(limit).average().getAsDouble();
		} else {
			return -1.0;
		}
	}
	
	private void processServerCpuUsage(NtfSettings settings) {
		// Sampled on every wake-up, outside the 20-second throttle, so the queue fills at the
		// wake-up rate.
		double systemCpuLoad = OPERATING_SYSTEM.getSystemCpuLoad();
		CPU_LOADING_QUEUE.add(systemCpuLoad);
		logger.trace("Server CPU(s) load={}", systemCpuLoad);

		if (isReadyToExecute(LAST_EXECUTE_CPU_USAGE, 20)) { // every 20 secs.	
			try {
				String serverUrl = CoreUtils.trimUrl(ServerFactory.getInstance().getBaseURL("/admin", CoreConstants.SCHEME.https));
				if (settings.isServerCpuUsage()) {
					int duration = settings.getServerCpuUsageDuration();
					double usage = calculateCpuUsage(duration);
					// Turns the load fraction into a whole percent: 0.734 becomes 73.
					int average = (int) Math.round(usage * 100);	
					long usageLimit = settings.getServerCpuUsageLimit();
					logger.trace("Server CPU(s) average={} usage limit={}", average, usageLimit);					
					// Reaching the limit exactly counts as over: an average of 90 against a limit
					// of 90 alerts.
					if (average >= usageLimit) {
						if (_core.getNotificationHistory().verifyAndSet(NotificationType.ServerCpuUsage, serverUrl)) {
							_core.getCoreMessagesApi().sendAdminNotification(NotificationType.ServerCpuUsage, serverUrl, 
									String.valueOf(settings.getServerCpuUsageLimit()), String.valueOf(duration));
						}
					} else {
						_core.getNotificationHistory().reset(NotificationType.ServerCpuUsage, serverUrl);
					}
				} else {
					_core.getNotificationHistory().reset(NotificationType.ServerCpuUsage, serverUrl);
				}
			} catch(Exception e) {
				logger.error("error", e);
			}
			LAST_EXECUTE_CPU_USAGE = new Date();
		}
	}

	private void processServerMemoryUsage(NtfSettings settings) {
		if (isReadyToExecute(LAST_EXECUTE_MEMORY_USAGE, 60)) { // every 60 secs.
			try {
				String serverUrl = CoreUtils.trimUrl(ServerFactory.getInstance().getBaseURL("/admin", CoreConstants.SCHEME.https));
				if (settings.isServerFreeMemory()) {
					// Bytes to whole megabytes by integer division, so 1.9 MB counts as 1.
					long freeMemory = OPERATING_SYSTEM.getFreePhysicalMemorySize() / (MEGABYTE);
					long freeMemoryLimit = settings.getServerFreeMemoryBelowMB();
					if (freeMemory <= freeMemoryLimit) {
						if (_core.getNotificationHistory().verifyAndSet(NotificationType.ServerMemoryUsage, serverUrl)) {
							_core.getCoreMessagesApi().sendAdminNotification(NotificationType.ServerMemoryUsage, serverUrl, 
									String.valueOf(freeMemory));
						}
					} else {
						_core.getNotificationHistory().reset(NotificationType.ServerMemoryUsage, serverUrl);
					}
				} else {
					_core.getNotificationHistory().reset(NotificationType.ServerMemoryUsage, serverUrl);
				}
			} catch(Exception e) {
				logger.error("error", e);
			}
			LAST_EXECUTE_MEMORY_USAGE = new Date();
		}
	}
	
	private void processServerDiskspaceUsage(NtfSettings settings) {
		if (isReadyToExecute(LAST_EXECUTE_DISKSPACE_USAGE, 60)) { // every 60 secs.
			try {
				String serverUrl = CoreUtils.trimUrl(ServerFactory.getInstance().getBaseURL("/admin", CoreConstants.SCHEME.https));
				if (settings.isServerFreeSpace()) {
					// check server diskspace
					File file = new File(ServerHomeDir.getPath());
	    			long freeSpace = file.getFreeSpace();
	    			long totalSpace = file.getTotalSpace();
	    			// Free share as a rounded percent: 37 GB free of 200 GB gives 18.5 + 0.5,
	    			// which becomes 19.
	    			int freePercent = (int) ((freeSpace * 100.0 / totalSpace) + 0.5);
	    			// Limit in bytes: 10 GB gives 10 × 1,073,741,824 = 10,737,418,240.
	    			long freeSpaceLimit = settings.getServerFreeSpaceBelowGB() * GIGABYTE;
					// This check hands the condition itself to verifyAndSetRepeatly and has no
					// reset in the enabled branch, unlike the CPU and memory checks.
					if (_core.getNotificationHistory().verifyAndSetRepeatly(freeSpace <= freeSpaceLimit, 
							NotificationType.ServerSpaceUsage, serverUrl, 24 * 3600)) {
						// repeat each 86400 secs. = 24 hrs.
						_core.getCoreMessagesApi().sendAdminNotification(NotificationType.ServerSpaceUsage, serverUrl, 
								String.valueOf(settings.getServerFreeSpaceBelowGB()), freePercent + "%");
					}
				} else {
					_core.getNotificationHistory().reset(NotificationType.ServerSpaceUsage, serverUrl);
				}
			} catch(Exception e) {
				logger.error("error", e);
			}
			LAST_EXECUTE_DISKSPACE_USAGE = new Date();
		}
	}
	
	private void processLicenseUsage(NtfSettings settings) {
		if (isReadyToExecute(LAST_EXECUTE_LICENSE_USAGE, 60)) { // every 60 secs.
			if (settings.isLicenseUsage()) {
				LicenseProvider provider = LicenseProviderFactory.getInstance().getProvider();
				int usage = provider.getLocalLicensesUsage();
				LicenseSummary license = provider.getLicense();
				// The master compares dynamic-pool use against the global dynamic license, and
				// also checks its local license when that license is static. Other modes check
				// only a static local license.
				if (provider.getMode() == LicenseMode.Master) {				
					LicenseSummary global = provider.getLicense(AllocationType.Dynamic);		
					sendLicenseNotification(settings.getLicenseUsageLimit(), NotificationType.GlobalLicenseUsage, 
							global.getAvailable(), provider.getLicensesUsage(AllocationType.Dynamic));
					if (license.getAllocationType() == AllocationType.Static) {
						sendLicenseNotification(settings.getLicenseUsageLimit(), NotificationType.LocalLicenseUsage, 
									license.getAvailable(), usage);
					}					
				} else {
					if (license.getAllocationType() == AllocationType.Static) {
						sendLicenseNotification(settings.getLicenseUsageLimit(), NotificationType.LicenseUsage, 
									license.getAvailable(), usage);
					}
				}
			} else {
				// Disabling the check resets all three license types, so turning it back on can
				// alert at once.
				_core.getNotificationHistory().reset(NotificationType.LicenseUsage);
				_core.getNotificationHistory().reset(NotificationType.GlobalLicenseUsage);
				_core.getNotificationHistory().reset(NotificationType.LocalLicenseUsage);
			}
			LAST_EXECUTE_LICENSE_USAGE = new Date();
		}
	}
	
	/**
	 * Compares usage as a percent without dividing: 50 licenses at limit 80 gives a threshold of
	 * 4000. 41 in use gives 4100, which alerts; 40 gives 4000, which is not above and resets. With
	 * no licenses the method returns before any reset.
	 */
	private void sendLicenseNotification(int limit, NotificationType type, int totalLicenses, int licensesInUse) {
		if (totalLicenses <= 0)
			return;
		int threshold = totalLicenses * limit;
		licensesInUse *= 100;
		if (licensesInUse > threshold) {
			if (_core.getNotificationHistory().verifyAndSet(type)) {
				_core.getCoreMessagesApi().sendAdminNotification(type, String.valueOf(limit));
			}
		} else {
			_core.getNotificationHistory().reset(type);
		}
	}
}
