/*
 * Runs on every host once a minute, after a one-minute start delay, and asks the data store to
 * download missing custom icons and runtimes from the replication nodes.
 */
package com.weldero.connectivity.etx.core.daemons;

import com.weldero.connectivity.etx.core.model.BdrNode;
import com.weldero.connectivity.etx.ds.DataStore;
import com.weldero.connectivity.etx.ds.Replication;

import java.util.ArrayList;

public class DataReplication extends DaemonBase {

	private DataStore dataStore = new DataStore();

	/**
	 * No schedule text or type is set, so the caller's type decides between fixed rate and fixed
	 * delay.
	 */
	public DataReplication() {
		
		setWakeUpDelay(60);// 1 minute
		setInitialDelay(60); //1 minute
	}


	@Override
	protected void processFromAnyHost() {

		ArrayList<BdrNode> nodes = Replication.bdrGetAllNodes();
		// Skipped when the node list is null or has fewer than two entries.
		if (nodes == null || nodes.size()<=1) {
			logger.trace("Daemon [{}] processing skipped: no remote Cluster servers found", getSimpleName());
			return;
		}
		
		// Generate commands for downloading missing objects from remote nodes
    	dataStore.downloadAllMissingCustomIcons(nodes);
    	dataStore.downloadAllMissingRuntimes(nodes);

	}
	
	@Override
	protected void processFromMasterOnly() {
		
		// do nothing
	}

}
