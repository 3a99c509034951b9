/*
 * On the master host only, disables users inactive for the configured number of days when that
 * setting is on; the any-host step does nothing.
 */
package com.weldero.connectivity.etx.core.daemons;

import com.google.inject.Inject;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.model.CoreSettings;

public class UsersManager extends DaemonBase {

	@Inject
	private EtxCore core;
	
	public UsersManager() {
		super();
		scheduleAt("00:00:05");
	}

	@Override
	protected void processFromAnyHost() {
	}
	
	@Override
	protected void processFromMasterOnly() {
		CoreSettings coreSettings = core.getSettings();
		if (coreSettings.isDisableAfterInactivity()) {
			int users = coreSettings.getDisableAfterInactivityDays();
			// The returned count is only logged with the day limit.
			int totalUsers = core.users().disableUsers(users, false);
			logger.debug("Total {} users are disabled for inactivity {} days ", totalUsers, users);
		}
	}
}
