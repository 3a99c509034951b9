/*
 * Runs a daily cleanup on every host, by default at 00:10, in four independent steps. It cleans
 * screenshots against the current session IDs, purges deleted users and nodes using the retention
 * period, and trims old archived session records in batches. Each step catches its own exceptions,
 * so one failure does not stop the later steps. The archive batch size is kept in fields that
 * persist between runs, and it grows while the backlog outpaces it.
 */
package com.weldero.connectivity.etx.core.daemons;

import com.google.inject.Inject;
import com.weldero.connectivity.etx.config.DatabaseModule;
import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.api.EtxApi;
import com.weldero.connectivity.etx.core.mappers.ReportingMapper;
import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.model.Node;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.User;
import com.weldero.connectivity.etx.core.model.XSession;
import com.weldero.connectivity.etx.ds.DataStore;
import com.weldero.connectivity.etx.server.ServerFactory;

import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class DatastoreCleaner extends DaemonBase {

	@Inject
	private ReportingMapper reportingMapper;

	private DataStore dataStore = new DataStore();

	public DatastoreCleaner() {
		this.scheduleAt("00:10:00");// run daily at 00:10
	}

	/**
	 * Persist across runs: the last batch limit and how many old records were left after that
	 * batch.
	 */
	private int cleanOldXsessionArchiveMaxRemove = 0;
	private int cleanOldXsessionArchiveRemaining = 0;
	
	@Override
	protected void processFromAnyHost() {
		
		cleanScreenshots();
		cleanDeletedUsers();
		cleanDeletedNodes();
		cleanOldXsessionArchive();
		
	}

	private void cleanScreenshots() {
		try {
			EtxApi api = CoreFactory.getInstance();
			List<XSession> sessions = api.xSessions().getAllXSessions(false);
			// IDs are collected as strings, which is the form cleanScreenshots takes.
			HashSet<String> sessionIds = new HashSet<String>();
			for (XSession xSession : sessions) {
				sessionIds.add(xSession.getId().toString());
			}
			ServerFactory.getInstance().cleanScreenshots(sessionIds);
		} catch (Exception e) {
			logger.error("Failed to clean screenshots", e);
		}

	}

	private void cleanDeletedUsers() {
		try {
			EtxApi api = CoreFactory.getInstance();
			// The larger of the activity-log and reporting retention periods is used both for
			// listing and for purging.
			int days = getMaxRetentionDays();
			List<User> users = api.users().getDeletedUsers(days);
			for (User u : users) {
				api.users().purgeUser(u.getId(), days, null, null);
			}
		} catch (Exception e) {
			logger.error("Failed to purge users", e);
		}
	}

	private void cleanDeletedNodes() {
		try {
			EtxApi api = CoreFactory.getInstance();
			int days = getMaxRetentionDays();
			List<Node> nodes = api.nodes().getDeletedNodes(days);
			for (Node n : nodes) {
				api.nodes().purgeNode(n.getId(), days, null, null);
			}
		} catch (Exception e) {
			logger.error("Failed to purge nodes", e);
		}
	}

	private int getMaxRetentionDays() {
		EtxApi api = CoreFactory.getInstance();
		int days1 = api.admin().getCoreSettings().getRetentionActivityLogDays();
		int days2 = api.admin().getCoreSettings().getRetentionReportingDays();
		return days1 > days2 ? days1 : days2;
	}
	
	public void cleanOldXsessionArchive() {
		try {
			String scheduleAt=_core.getSettings().getUndocFlag(CoreConstants.ServerUndoc.ReportGenerationScheduleAt);
			// The archive is trimmed here only when the report generation schedule flag is "-",
			// meaning disabled.
			if (isDisabled(scheduleAt)){
				int days = _core.admin().getCoreSettings().getRetentionReportingDays();
				Date threshold = DatabaseModule.getRetentionThreshold(days);
				Query q = new Query();
				q.setDateFilter("endTime",threshold);
				int totalOlder=reportingMapper.countXSessionArchive(q);
				
				int totalRemoved=0;
				if (totalOlder>0){
					//adjust maxRemove to remove all older xsession if possible
					if (totalOlder>cleanOldXsessionArchiveMaxRemove){
						// Example: a first run finding 5000 old records raises the limit from 0 to
						// 1000 and leaves 4000. If the next run finds 6000, then 1000 + 4000 is
						// below 6000 and the limit doubles to 2000; finding 4000 would keep it at
						// 1000.
						if (cleanOldXsessionArchiveMaxRemove<1000 || totalOlder<1000){
							cleanOldXsessionArchiveMaxRemove=1000;
						} else {
							//if the older records exceed the last batch plus the previously remaining ones, double the maxRemove
							if (cleanOldXsessionArchiveMaxRemove + cleanOldXsessionArchiveRemaining<totalOlder){
								cleanOldXsessionArchiveMaxRemove*=2;
							} 
						}
					}
					q.setIntegerFilter("maxRemove",cleanOldXsessionArchiveMaxRemove);
					totalRemoved=_core.admin().cleanXsessionArchiveOlder(q);
					cleanOldXsessionArchiveRemaining=totalOlder-totalRemoved;
					// Clamped at zero in case more rows were removed than were counted.
					cleanOldXsessionArchiveRemaining=cleanOldXsessionArchiveRemaining<0?0:cleanOldXsessionArchiveRemaining;
				}
				logger.info("Purged {} old xsession records out of {} ",totalRemoved,totalOlder);
				
			}
		} catch (Exception e) {
			logger.error("Failed to purge xsessions archive", e);
		}
	}

	
	@Override
	protected void processFromMasterOnly() {
	}

	

}
