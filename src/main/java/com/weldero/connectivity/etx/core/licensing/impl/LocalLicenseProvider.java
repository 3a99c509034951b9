/*
 * Provides licenses in local mode on top of BaseLicenseProvider. loadSummary builds the summary
 * from installed non-server licenses that are unexpired and whose version matches the core's
 * license version, with beta and build ignored. initialize starts a watcher timer and cleanup
 * stops it. Each watcher run pushes a stats event only when local usage has changed. createStats
 * reports a single "Local" row built from the computed summary.
 */
package com.weldero.connectivity.etx.core.licensing.impl;

import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.CoreUtils;
import com.weldero.connectivity.etx.core.licensing.LicenseMode;
import com.weldero.connectivity.etx.core.licensing.LicenseSummary;
import com.weldero.connectivity.etx.core.model.LicenseData;
import com.weldero.connectivity.etx.core.model.VersionNumber;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class LocalLicenseProvider extends BaseLicenseProvider {
	
	/**
	 * Static, so the value is shared by every instance in the JVM. It starts at 0, so a first
	 * watcher run that sees usage 0 pushes nothing.
	 */
	protected static int lastUsage = 0;
	
	@Override
	public void initialize() {
		startLicenseWatcherTimer();
		logger.debug("LocalLicenseProvider initialized");
	}
	
	@Override
	public void cleanup() {
		stopLicenseWatcherTimer();
		logger.debug("LocalLicenseProvider stopped");
	}

	@Override
	protected void coreSettingsChangedHandler() {
		super.loadSettings();
	}

	@Override
	protected void installedLicensesChangedHandler() {
		pushLicenseStatsEvent();
	}
	
	@Override
	protected void loadSummary() {
		VersionNumber ourVersionNumber = VersionNumber.toVersion(CoreFactory.getInstance().getLicenseVersion());
		ourVersionNumber.clearBeta();
		ourVersionNumber.clearBuild();
		LicenseSummary dataAll = new LicenseSummary();
		for (LicenseData d : allLicenses) {
			// skip server licenses
			if (d.getType().isServer()) {
				continue;
			}
			boolean versionOk = false;
			VersionNumber checkVersionNumber = VersionNumber.toVersion(d.getVersion());
			checkVersionNumber.clearBeta();
			checkVersionNumber.clearBuild();
			// Versions must match exactly once beta and build are cleared on both sides.
			versionOk = ourVersionNumber.compare(checkVersionNumber) == 0;
			// Counts of qualifying licenses are summed, and allocated is set equal to the running
			// total. Example: valid counts 5 and 3 give available 8 and allocated 8. Last expire,
			// type and version are overwritten each time, so the last qualifying license in
			// iteration order wins.
			if (d.getDaysLeft() > 0 && versionOk) {
				dataAll.addAvailable(d.getCount());
				dataAll.setAllocated(dataAll.getAvailable());
				dataAll.setLastExpire(d.getEndDate());
				dataAll.setType(d.getType());
				dataAll.setVersion(d.getVersion());
			}
		}
		// The same computed summary goes to both the active and the installed summary, so they
		// report identical figures.
		copyLicenseSummary(license, dataAll);
		copyLicenseSummary(licenseInstalled, dataAll);		
	}

	@Override
	protected Map<String, List<String[]>> createStats() {
		Map<String, List<String[]>> stats = initStats("OFF");
		List<String[]> licenses = new ArrayList<String[]>();
		if (license != null) {
			// Columns: mode, site id, type, available, allocation type, allocated, core version
			// trimmed by trimVersion with 2, a fixed "Connected", local usage count, and expiry or
			// "-".
			String[] value = {
					"Local",
					core.getSiteId(),
					String.valueOf(license.getType()),
					String.valueOf(license.getAvailable()),
					String.valueOf(license.getAllocationType()),
					String.valueOf(license.getAllocated()),
					CoreUtils.trimVersion(this.obtainLicenseServerVesion(), 2),
					"Connected",
					String.valueOf(getLocalUsage().getCnt()),
					license.getExpire() == null ? "-" : DF_STATS.format(license.getExpire())
			};
			licenses.add(value);
		}
		stats.put("Licenses", licenses);
		return stats;
	}

	@Override
	protected void licenseWatcher() {
		int usage = getLocalLicensesUsage();
		// Comparing with the last seen value keeps unchanged polls from pushing a stats event.
		if (usage != lastUsage ) {
			lastUsage = usage;
			pushLicenseStatsEvent();
		}		
	}

	@Override
	public LicenseMode getMode() {
		return LicenseMode.Local;
	}

	@Override
	public List<LicenseData> getLicenses() {
		// Server licenses are left out of the result, but daysLeft is refreshed on every license,
		// server ones included. Licenses with no end date keep their old value. loadSummary reads
		// the daysLeft values that this method writes.
		List<LicenseData> result = new ArrayList<LicenseData>();
		for (LicenseData d : allLicenses) {
			if (!d.getType().isServer()) {
				result.add(d);
			}
			Date endDate = d.getEndDate();
			if (endDate != null) {
				int daysLeft = getDaysLeft(endDate);
				d.setDaysLeft(daysLeft);
			}
		}
		return result;
	}

	@Override
	public String obtainLicenseServerVesion() {
		// In local mode the reported "server" version is the core's own version.
		return core.getCoreVersion();
	}
	
}
