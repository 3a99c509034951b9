package com.weldero.connectivity.etx.core.daemons;

import com.google.inject.Inject;
import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.api.EtxApi;
import com.weldero.connectivity.etx.core.licensing.LicenseProvider;
import com.weldero.connectivity.etx.core.licensing.LicenseProviderFactory;
import com.weldero.connectivity.etx.core.licensing.SummaryData;
import com.weldero.connectivity.etx.core.licensing.impl.ClientLicenseProvider;
import com.weldero.connectivity.etx.core.mappers.ReportingMapper;
import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.model.CoreSettings;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.LicenseData;
import com.weldero.connectivity.etx.core.model.ReportData;
import com.weldero.connectivity.etx.core.model.SessionEvent;
import com.weldero.connectivity.etx.core.utils.ExceptionHelper;
import com.weldero.connectivity.etx.utils.TimeUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.mybatis.guice.transactional.Transactional;

/**
 * Daemon for Reports and Archives data management.
 * It populates session activity tracking data into
 * statistic table (in hourly split) along with license allocations.
 * Calculation is applied across hourly based subsets of the 'raw' data
 * using active sessions and historical activity data.
 */
public class Report extends DaemonBase {

	@Inject
	private ReportingMapper mapper;
	
	/** Licenses available at the requested time by 'Available licenses' */
	private int licenses;
	/** Licenses available at the requested time by 'Installed licenses' */
	private int licensesInstalled;

	/** Calculation time  */
	private Date processStart;

	
	/**
	 * Construct the daemon with default scheduler
	 */
	public Report() {
		super();
		setScheduleType(Daemon.ScheduleType.fixedRate);
		setScheduleAtDefault("*:00");
		scheduleAt(getScheduleAtDefault());
	}

	@Override
	public void start() {
		super.start();
		String scheduleAt = _core.getSettings().getUndocFlag(CoreConstants.ServerUndoc.ReportGenerationScheduleAt);
		if (StringUtils.isEmpty(scheduleAt)) {
			scheduleAt(getScheduleAtDefault());
		} else {
			scheduleAt(scheduleAt);
		}
	}

	@Override
	public boolean isDisabled() {
		return super.isDisabled(CoreConstants.ServerUndoc.ReportGenerationScheduleAt);
	}

	@Override
	protected void processFromAnyHost() {
	}

	/**
	 * Main routine to get back session history (which is affected by the idle time) and
	 * sharing history, plus recalculation for reports license.
	 */
	@Override
	protected void processFromMasterOnly() {
		licenses = LicenseProviderFactory.getInstance().getProvider().getLicense().getAvailable();
		licensesInstalled = LicenseProviderFactory.getInstance().getProvider().getInstalledLicense().getAvailable();
		//take date of the processing and shift it before to overlap session 
		processStart = new Date();
		// One minute back from the run start, e.g. a run at 10:00:30 selects archived rows up to
		// 09:59:30, so rows archived during this pass wait for the next run.
		Date guardTime = new Date(processStart.getTime() - 1000 * 60);
		
		//start session processing from archived data to get session.endTime
		//if endTime is null - consider as current date
		List<SessionEvent> aSes = mapper.selectRawSessionDataArchive(guardTime, 0);
		// The field licenses is read once per run and stamped on every event built here and on
		// empty report hours.
		if (aSes.size() > 0) logger.debug("{} archived session records loaded", aSes.size());
		for (SessionEvent ses: aSes) {
			populateSessionEvents(ses, true);
		}
		//move on with active sessions - with endTime = null
		aSes = mapper.selectRawSessionDataActive();
		if (aSes.size() > 0) logger.debug("{} active session records loaded", aSes.size());
		for (SessionEvent ses: aSes) {
			populateSessionEvents(ses, false);
		}
		//build statistic report of the session data
		buildReportData();
		//collect reports data licenses
		buildReportDataLicense();
		//generate/update reports data for licenseHistory allocations
		buildLicenseAllocHistoriesReport();
		//clean report data
		cleanReportData();
	}

	/**
	 * Parse given sessionData and fills sessionEvent table with collection of events.
	 * If the incoming session.endTime is null then set calculation current moment.
	 * 
	 * @param report
	 * @param delete
	 */
	@Transactional
	protected void populateSessionEvents(SessionEvent report, boolean delete) {
		Date timeSessionFinal = report.getTimeSessionEnd();
		//session data is not closed - reset to "current processing time"
		if (report.getTimeSessionEnd() == null) {
			// Open sessions are measured up to this run's start. Only archived ones also get a
			// final time; active ones keep a null final.
			report.setTimeSessionEnd(processStart);
			if (delete) timeSessionFinal = processStart;
		}
		//session data can be deleted - but check if data already aside of this delete attempt
		if (delete) {
			// An archived session that checkSessionArchive reports as 0 is left untouched, with no
			// events rebuilt and no raw rows deleted.
			if (mapper.checkSessionArchive(report.getXsessionId()) == 0) return;
		}
		//load state history and sharing of the session
		List<SessionEvent> hist = mapper.selectSessionHistory(report.getXsessionId());
		List<SessionEvent> shares = mapper.selectSessionShare(report.getXsessionId());
		//build initial sessionEvent
		List<SessionEvent> result = new ArrayList<SessionEvent>(1 + hist.size() + shares.size());
		
		SessionEvent base = new SessionEvent(report);
		base.setState(SessionEvent.State.Active);
		base.setAction(SessionEvent.Action.Start);
		base.setTimeStart(base.getTimeSessionStart());
		base.setTimeEnd(base.getTimeSessionEnd());
		base.setTimeFinal(timeSessionFinal);
		base.setTimeSessionFinal(timeSessionFinal);
		base.setTotalIdle(report.getTotalIdle());
		base.setLicenses(licenses);
		result.add(base);
		
		//begin copy session specific from the parent, one by one upto last state
		SessionEvent.State currentState = SessionEvent.State.Active;
		SessionEvent lastEvent = base;
		// History is walked in the order the mapper returns it. Only real Active/Suspended changes
		// add an event, so repeated suspend or resume codes are ignored.
		for (SessionEvent state : hist) {
			SessionEvent stateChange = null;
			if (state.getStateCode() == 3 /*Suspended*/) {
				if (currentState == SessionEvent.State.Active) {
					stateChange = new SessionEvent(base);
					stateChange.setState(SessionEvent.State.Suspended);
					stateChange.setAction(SessionEvent.Action.Suspend);
					stateChange.setTimeStart(state.getTimeStart());
					// The open interval closes at the moment the next one starts, so intervals
					// never overlap.
					lastEvent.setTimeEnd(stateChange.getTimeStart());
					lastEvent.setTimeFinal(stateChange.getTimeStart());
					lastEvent = stateChange;
				}
				currentState = SessionEvent.State.Suspended;
				
			} else if (state.getStateCode() == 4 /*Active - after suspend*/) {
				if (currentState == SessionEvent.State.Suspended) {
					stateChange = new SessionEvent(base);
					stateChange.setState(SessionEvent.State.Active);
					stateChange.setAction(SessionEvent.Action.Resume);
					stateChange.setTimeStart(state.getTimeStart());
					//currentState == Suspended - suspend interval terminated - put
					lastEvent.setTimeEnd(stateChange.getTimeStart());
					lastEvent.setTimeFinal(stateChange.getTimeStart());
					lastEvent = stateChange;
				}
				currentState = SessionEvent.State.Active; 
			}
			if (stateChange != null) {
				result.add(stateChange);
			}
		}
		// Whatever interval is still open runs to the session end.
		lastEvent.setTimeFinal(timeSessionFinal);
		lastEvent.setTimeEnd(base.getTimeSessionEnd());

		// Active seconds are the whole span minus suspended time, e.g. 3600 s with 600 s suspended
		// gives 3000.
		base.setTotalActive((int) ((base.getTimeSessionEnd().getTime() - base.getTimeSessionStart().getTime())/1000));
		//collect total suspended in seconds
		for (SessionEvent tmp : result) {
			if (tmp.getState() == SessionEvent.State.Suspended) {
					base.setTotalSuspended(base.getTotalSuspended() +
							(int) ((tmp.getTimeEnd().getTime() - tmp.getTimeStart().getTime())/1000));
			}
		}
		base.setTotalActive(base.getTotalActive() - base.getTotalSuspended());

		//add sharing events as copies of the base session
		for (SessionEvent share: shares) {
			// Shares whose token has no readable user id are skipped.
			ETXID userId = parseSharingToken(share.getUserName());
			if (userId == null) continue;
			SessionEvent shared = new SessionEvent(base); 
			shared.setTimeStart(share.getTimeStart());
			shared.setTimeEnd(share.getTimeEnd());
			shared.setTimeFinal(share.getTimeEnd());
			//close interval by session end
			if (shared.getTimeEnd() == null) {
				shared.setTimeEnd(shared.getTimeSessionEnd());
				if (delete) shared.setTimeFinal(shared.getTimeSessionEnd());
			}
			shared.setState(SessionEvent.State.Joined);
			shared.setAction(SessionEvent.Action.Join);
			shared.setUserId(userId);
			result.add(shared);
		}

		// Old events are deleted before the insert, so rerunning a session replaces its events
		// instead of adding to them. Events without an app id are not stored.
		mapper.deleteSessionEventArchive(report.getXsessionId());
		for (SessionEvent tmp : result) {
			if (tmp.getXappId() != null) mapper.insertSessionEventArchive(tmp);
		}

		// Raw data is purged only for archived sessions; active ones are rebuilt again next run.
		if (!delete) return;
		
		mapper.deleteRawSessionDataArchive(report.getXsessionId());
		mapper.deleteSessionHistory(report.getXsessionId());
		mapper.deleteSessionAccess(report.getXsessionId());
		mapper.deleteSessionSharing(report.getXsessionId());
		mapper.deleteSessionInvite(report.getXsessionId());
		mapper.deleteSessionAttr(report.getXsessionId());
	}

	/**
	 * Parse sharing token and gets user id part (the fourth colon separated field)
	 * 
	 * @param token
	 * @return user id or null if the token can't be parsed
	 */
	private ETXID parseSharingToken(String token) {
    	ETXID userId = null;
		try {
			// A null token or one with fewer than four fields throws, and the exception is
			// swallowed, e.g. "a:b:c:X" gives X.
			userId = ETXID.fromString(token.split(":")[3]);
		} catch (Exception ex) {
			//not a valid token - no user id
		}
		return userId;
	}
	
	/**
	 * Picks session event and build base statistics report from it 
	 */
	private void buildReportData() {
		//Report data are hour scrolled
		Calendar currentTime = Calendar.getInstance();
		// Zeroing seconds makes the loop bound whole minutes.
		currentTime.set(Calendar.SECOND, 0);
		currentTime.set(Calendar.MILLISECOND, 0);

		Calendar startTime = Calendar.getInstance();
		Date lastReportData = mapper.selectLatestReportData();
		// With no earlier report, work starts at the start of the day of the oldest data, or of
		// today.
		if (lastReportData == null) {
			lastReportData = mapper.selectOldestData();
			if (lastReportData != null) {
				startTime.setTime(lastReportData);
				logger.debug("Populate sessions from oldest session date {} up to {}", startTime.getTime(), currentTime.getTime());
			} else {
				logger.debug("Populate sessions from current date {} up to {}", startTime.getTime(), currentTime.getTime());
			}
			//go from begin of this day
			TimeUtil.roundDay(startTime);
		} else {
			logger.debug("Populate sessions from last processed date {} up to {}", startTime.getTime(), currentTime.getTime());
			// The last processed hour is the first one done again, so it is updated rather than
			// duplicated.
			startTime.setTime(lastReportData);
		}

		int cnt = 0;
		// `!after` includes the current, unfinished hour. isStarted lets a stop end the loop
		// between hours.
		while (isStarted() && !startTime.after(currentTime)) {
			Calendar endTime = (Calendar) startTime.clone();
			endTime.add(Calendar.HOUR_OF_DAY, 1);
			//prepare set of sessionEvent to be picked up for calculations 
			mapper.truncateSessionEventScratch();
			mapper.copySessionEventsToScratch(startTime.getTime(), endTime.getTime());
			//collect session logs
			populateReportData(startTime, endTime);
			//move to next 
			startTime.add(Calendar.HOUR_OF_DAY, 1);
			cnt++;
		}
		logger.debug("{} hours processed for sessions, daemon is in active state={} ", cnt, isStarted());
	}

	/**
	 * Opposite to statistic, license reporting collected even there was no session activity.
	 */
	private void buildReportDataLicense() {
		CoreSettings settings = CoreFactory.getInstance().getSettings();
		if (!settings.isLicenseServer() || settings.isLicenseInitError()) {
			logger.debug("Skip license data, License Server active {}, has initialization errors {} ",
					settings.isLicenseServer(), settings.isLicenseInitError());
			return;
		}
		SummaryData summary = LicenseProviderFactory.getInstance().getProvider().getSummary();
		if (summary == null) {
			logger.debug("Skip license data. Can't get license info");
			return;
		}

		Calendar currentTime = Calendar.getInstance();
		
		Calendar startTime = Calendar.getInstance();
		Date lastReportData = mapper.selectLatestReportDataLicense();
		if (lastReportData == null) {
			TimeUtil.roundDay(startTime);
		} else {
			startTime.setTime(lastReportData);
		}
		logger.debug("Populate license from {} to {}", startTime.getTime(), currentTime.getTime());

		int cnt = 0;
		// `before` stops short of now, unlike the inclusive session loop.
		while (isStarted() && startTime.before(currentTime)) {
			// Only an hour that starts within the last 60 minutes gets the live summary. At 10:20,
			// the hour from 09:00 (80 min ago) gets null and the hour from 10:00 gets the summary.
			if (currentTime.getTimeInMillis() - startTime.getTimeInMillis() <= 1000 * 60 * 60) {
				populateReportDataLicense(startTime, summary);
			} else {
				//if summary license info null - it won't damage old values
				//in db but will set availableLicense correctly
				populateReportDataLicense(startTime, null);
			}
			//move to next 
			startTime.add(Calendar.HOUR_OF_DAY, 1);
			cnt++;
		}
		logger.debug("{} hours processed for license, daemon is in active state={} ", cnt, isStarted());
	}
	
	/**
	 * Called after translation and fill of the report data for license
	 */
	private void buildLicenseAllocHistoriesReport() {
		// Errors are only logged, so the report clean-up still runs.
		try {
			LicenseProvider lp = LicenseProviderFactory.getInstance().getProvider();
			if (lp instanceof ClientLicenseProvider) {
				this._core.xSession().pushLicenseAllocHistory();
			}
		} catch (Exception e) {
			logger.error(ExceptionHelper.getRootMessage(e));
		}
	}

	/**
	 * Collects report data based on session events snapshot and insert reportData
	 * into target table
	 * 
	 * @param startTime
	 * @param endTime
	 */
	@Transactional
	protected void populateReportData(Calendar startTime, Calendar endTime) {

		ReportData reportData = mapper.selectSessionEventsStat(startTime.getTime(), endTime.getTime());
		
		List<SessionEvent> sessionEvents = mapper.selectSessionEventsBySessionTime(
				startTime.getTime(), endTime.getTime());
		
		// This call does nothing when reportData is null, so it can run before the null check.
		adjustLicenseReportData(reportData, sessionEvents);

		// An hour with no activity still gets a row, so license availability has no gaps.
		if (reportData == null) {
			// no data - backbone data still must be recorded for license
			// availability data
			reportData = new ReportData();
			reportData.setLicensesAvailable(licenses);
		}
		reportData.setDate(startTime.getTime());

		List<ReportData> rds = mapper.selectReportDataByTime(reportData.getDataHour());
		// No row means insert. One row means update it and drop its details. Several rows are all
		// removed and one is inserted, leaving exactly one row per hour.
		if (rds.size() == 0) {
			mapper.insertReportData(reportData);
		} else if (rds.size() == 1) {
			ReportData existing = rds.get(0);
			reportData.setId(existing.getId());
			mapper.updateReportData(reportData);
			mapper.deleteReportDataDetail(existing.getId());
		} else {
			//more than one record for the hour - drop all and insert again
			for (ReportData rd : rds) {
				mapper.deleteReportDataDetail(rd.getId());
				mapper.deleteReportData(rd.getId());
			}
			mapper.insertReportData(reportData);
		}

		// Details are inserted only after old ones are removed, so a rerun does not double them.
		mapper.insertSessionEventsStatNode(reportData.getId(), startTime.getTime(), endTime.getTime());
		mapper.insertSessionEventsStatUser(reportData.getId(), startTime.getTime(), endTime.getTime());
		mapper.insertSessionEventsStatProfile(reportData.getId(), startTime.getTime(), endTime.getTime());
	}


	/**
	 * Called to collect license data according summary state
	 * 
	 * @param startTime
	 * @param summary
	 */
	protected void populateReportDataLicense(Calendar startTime, SummaryData summary) {
		ReportData reportData = mapper.selectReportDataLicenseByTime(startTime.getTime());
		if (reportData == null) {
			reportData = new ReportData();
			reportData.setDate(startTime.getTime());
		}
		
		// License rows use the installed count, not the available count used for session rows.
		reportData.setLicensesAvailable(licensesInstalled);
		if (summary != null) {
			// Max keeps the peak seen over every run within the same hour.
			reportData.setStaticAlloc(Math.max(reportData.getStaticAlloc(), summary.getStaticAlloc()));
			reportData.setStaticAllocCurrent(Math.max(reportData.getStaticAllocCurrent(), summary.getStaticAllocCurrent()));
			reportData.setStaticAllocCurrent(Math.max(reportData.getStaticAllocCurrent(), summary.getStaticAllocCurrent()));
			reportData.setStaticUse(Math.max(reportData.getStaticUse(), summary.getStaticUse()));
			reportData.setDynamicUse(Math.max(reportData.getDynamicUse(), summary.getDynamicUse()));
		}
		//insert or update
		if (reportData.getId() == null) {
			mapper.insertReportDataLicense(reportData);
		} else {
			mapper.updateReportDataLicense(reportData);
		}
	}


	/**
	 * Launch data clean in reports tables
	 */
	private void cleanReportData() {
		EtxApi api = CoreFactory.getInstance();
		api.admin().cleanReport();
	}


	/**
	 * Adjust report data for license data audit purpose.
	 * Session licenses aren't calculated for suspended session.
	 * 
	 * @param reportData
	 * @param sessionEvents - merged table
	 * @return adjusted report data
	 */
	private ReportData adjustLicenseReportData(ReportData reportData, List<SessionEvent> sessionEvents) {
		if (sessionEvents != null && reportData != null) {
			LicenseData.Type licenseType = _core.getLicenseType();
			Map<ETXID, Set<ETXID>> userSessions = new HashMap<ETXID, Set<ETXID>>();
			Map<ETXID, SessionEvent.State> sessionsState = new HashMap<ETXID, SessionEvent.State>();
			HashSet<ETXID> usedLicenseUsers = new HashSet<ETXID>(); 
			// Only Premium and Evaluation_Premium licenses are adjusted.
			if (licenseType == LicenseData.Type.Premium || licenseType == LicenseData.Type.Evaluation_Premium) {
				int adjustLicenses = 0;
				if (sessionEvents != null) {
					for (SessionEvent se : sessionEvents) {
						// Later events overwrite earlier ones, so this keeps the state of each
						// session's last event in list order.
						sessionsState.put(se.getXsessionId(), se.getState());
						Set<ETXID> mySessions = userSessions.get(se.getUserId());
						if (mySessions == null) {
							mySessions = new HashSet<ETXID>();
						}
						mySessions.add(se.getXsessionId());
						userSessions.put(se.getUserId(), mySessions);
						if (se.getState() != SessionEvent.State.Suspended) {
							usedLicenseUsers.add(se.getUserId());
						}
					}
				}
				for (ETXID userId : usedLicenseUsers) {
					Set<ETXID> mySessions = userSessions.get(userId);
					boolean anyNonSuspendSession = false;
					if (mySessions != null) {
						for (ETXID sessionId : mySessions) {
							// A user with an Active event but whose sessions all end Suspended
							// frees one license, e.g. Active then Suspended gives one fewer.
							if (SessionEvent.State.Suspended != sessionsState.get(sessionId)) {
								anyNonSuspendSession = true;
								break;
							}
						}
					}
					if (!anyNonSuspendSession) {
						adjustLicenses++;
					}
				}
				// Clamped at zero so the count never goes negative.
				int licenses = reportData.getLicenses() - adjustLicenses;
				if (licenses < 0) {
					licenses = 0;
				}
				reportData.setLicenses(licenses);
			}
		}
		return reportData;
	}

}
