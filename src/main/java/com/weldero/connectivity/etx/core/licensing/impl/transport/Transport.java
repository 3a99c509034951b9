/*
 * Contract for reaching a license server: client registration, usage updates, allocation, license
 * and core version lookups, and alloc-history upload and retrieval.
 */
package com.weldero.connectivity.etx.core.licensing.impl.transport;

import com.weldero.connectivity.etx.core.licensing.impl.HostLicense;
import com.weldero.connectivity.etx.core.model.LicenseClient;
import com.weldero.connectivity.etx.core.model.VersionNumber;
import com.weldero.connectivity.etx.rest.license.LicenseAllocHistoryV2;

public interface Transport {
	Result register(LicenseClient licenseClient);
	Result unregister(LicenseClient licenseClient);

	HostLicense update(LicenseClient licenseClient, int used);

	Result allocate(LicenseClient licenseClient, int allocate);
	HostLicense getLicense(LicenseClient licenseClient);
	VersionNumber getCoreVersion(String serverUrl);

	/**
	 * Returns the core model Result, a different type from the package Result that register,
	 * unregister and allocate return.
	 */
	com.weldero.connectivity.etx.core.model.Result pushLicenseAllocHistory(LicenseClient licenseClient, String zipFile);
	LicenseAllocHistoryV2 getLastUploadedLicenseAllocHistory(LicenseClient licenseClient);
}
