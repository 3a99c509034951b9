/*
 * Contract for the side that handles license client registration and unregistration, per-client
 * usage updates, and lookups of one or all host licenses.
 */
package com.weldero.connectivity.etx.core.licensing.impl.transport;

import com.weldero.connectivity.etx.core.licensing.impl.HostLicense;
import com.weldero.connectivity.etx.core.model.LicenseClient;

import java.util.List;

public interface Processor {
	Result onRegister(LicenseClient client);
	Result onUnregister(LicenseClient client, boolean force);
	HostLicense update(LicenseClient client, int used);
	HostLicense license(LicenseClient client);
	List<HostLicense> allLicenses();
}
