/*
 * Clears the activity log once a day, only on the master node, by default at 00:20, with the time
 * and the disabled state read from the CleanupActivityLogScheduleAt settings flag.
 */
package com.weldero.connectivity.etx.core.daemons;

import com.google.inject.Inject;
import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.api.EtxApi;
import com.weldero.connectivity.etx.core.model.CoreConstants;

public class DbMaintenance extends DaemonBase {

	/**
	 * Hides the base class's injected _core inside this class; the inherited isDisabled(flag)
	 * still uses the base class field.
	 */
	@Inject
	private EtxCore _core;
	

	public DbMaintenance() {
		this.scheduleAt("00:20:00");// run daily at 00:20
	}
	@Override
	public void start() {
		super.start();
		// Reparsed on each start. An empty flag clears the text but keeps the 00:20 delays.
		String scheduleAt=_core.getSettings().getUndocFlag(CoreConstants.ServerUndoc.CleanupActivityLogScheduleAt);
		this.scheduleAt(scheduleAt);
	}
	@Override
	public boolean isDisabled() {
		return isDisabled(CoreConstants.ServerUndoc.CleanupActivityLogScheduleAt);
	}
	@Override
	protected void processFromAnyHost() {
		
	}
	@Override
	protected void processFromMasterOnly() {
		EtxApi api=CoreFactory.getInstance();
		api.admin().clearActivityLog();
	}

}
