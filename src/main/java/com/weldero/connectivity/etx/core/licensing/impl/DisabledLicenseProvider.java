/*
 * Stands in for a real license provider when licensing is turned off. It reports Local mode and
 * returns one fixed LicenseSummary that carries only the core's license version, plus an empty
 * SummaryData. Lifecycle and update calls do nothing. Lookups, lists and remote results return
 * null, usage counts return 0, and resume and launch checks return false. Callers that use this
 * provider must therefore handle null from every lookup and list method.
 */
package com.weldero.connectivity.etx.core.licensing.impl;

import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.licensing.LicenseMode;
import com.weldero.connectivity.etx.core.licensing.LicenseProvider;
import com.weldero.connectivity.etx.core.licensing.LicenseSummary;
import com.weldero.connectivity.etx.core.licensing.SummaryData;
import com.weldero.connectivity.etx.core.licensing.impl.transport.Result;
import com.weldero.connectivity.etx.core.model.AllocationType;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.LicenseClient;
import com.weldero.connectivity.etx.core.model.LicenseConsumer;
import com.weldero.connectivity.etx.core.model.LicenseData;
import com.weldero.connectivity.etx.core.model.VersionNumber;
import com.weldero.connectivity.etx.core.model.XAppLicenseContext;
import com.weldero.connectivity.etx.rest.license.LicenseAllocHistoryV2;

import java.util.List;
import java.util.Map;

public class DisabledLicenseProvider implements LicenseProvider {
	
	/**
	 * Built once and handed out unchanged by both getLicense overloads, so every caller gets this
	 * same instance.
	 */
	private LicenseSummary license = new LicenseSummary();
	private SummaryData summaryData;

	public DisabledLicenseProvider() {
        // Beta and build parts are cleared so the summary carries only the release parts of the
        // version. LocalLicenseProvider.loadSummary normalises versions the same way before it
        // compares them.
        VersionNumber version = VersionNumber.toVersion(CoreFactory.getInstance().getLicenseVersion());
        version.clearBeta();
        version.clearBuild();
		license.setVersion(version.toString()); 
		summaryData = new SummaryData();
	}

	@Override
	public void init() {
	}

	@Override
	public void shutdown() {
	}

	@Override
	public LicenseMode getMode() {
		return LicenseMode.Local;
	}

	@Override
	public LicenseSummary getLicense(AllocationType allocationType) {
		// The allocation type is ignored, so this returns the same summary as the no-argument
		// overload.
		return license;
	}

	@Override
	public LicenseSummary getLicense() {
		return license;
	}

	@Override
	public LicenseSummary getInstalledLicense() {
		// Returns null rather than the summary above, so nothing is reported as installed.
		return null;
	}

	@Override
	public int getLocalLicensesUsage() {
		return 0;
	}

	@Override
	public void updateUsage(int usage) {
	}

	@Override
	public int getLicensesUsage(AllocationType allocationType) {
		return 0;
	}

	@Override
	public boolean isCanResume(ETXID userId) {
		// Resume is refused for every user while licensing is disabled.
		return false;
	}

	@Override
	public LicenseData addLocalLicense(String license) throws Exception {
		return null;
	}

	@Override
	public Result registerRemote(LicenseClient licenseClient) {
		return null;
	}

	@Override
	public Result unregisterRemote(LicenseClient licenseClient) {
		return null;
	}

	@Override
	public void removeLicense(ETXID id) {
	}

	@Override
	public LicenseData getLicenseInfo(ETXID id) {
		return null;
	}

	@Override
	public LicenseConsumer getLicenseConsumer(ETXID id) {
		return null;
	}

	@Override
	public LicenseConsumer getLicenseConsumer(LicenseClient licenseClient) {
		return null;
	}

	@Override
	public void touchLicenseConsumer(LicenseClient licenseClient) {
	}

	@Override
	public void updateLicenseConsumer(LicenseConsumer consumer) {
	}

	@Override
	public void removeLicenseConsumer(ETXID id) {
	}

	@Override
	public void allocateLicenses(LicenseConsumer consumer) {
	}

	@Override
	public SummaryData getSummary() {
		return summaryData;
	}

	@Override
	public boolean isCanLaunch(ETXID userId, XAppLicenseContext context) {
		// Launch is refused for every user and context as well.
		return false;
	}

	@Override
	public LicenseData getFirstLicense() {
		return null;
	}

	@Override
	public List<LicenseData> getLicenses() {
		// Returns null, not an empty list, so callers that iterate the result must check for null
		// first.
		return null;
	}

	@Override
	public List<LicenseConsumer> getLicenseConsumers() {
		return null;
	}

	@Override
	public String obtainLicenseServerVesion() {
		return null;
	}

	@Override
	public Map<String, List<String[]>> getStats() {
		return null;
	}

	@Override
	public com.weldero.connectivity.etx.core.model.Result pushLicenseAllocHistory(String filename) {
		return null;
	}

	@Override
	public LicenseAllocHistoryV2 getLastUploadedLicenseAllocHistory() {
		return null;
	}
	
}
