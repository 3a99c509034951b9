/*
 * Turns CSV-encoded rows reported by one node (a header line plus data records in TXPMDbData) into
 * stored xsession, xsession history, audit log, crash report and node health records through the
 * node model mapper. It also drives sharing updates and owner notifications through the core. Each
 * init method processes a full handshake snapshot, while each update method handles only the first
 * row of one event. Two in-memory maps are shared by all methods: live sessions, and ended
 * sessions kept only so their ids can still be looked up. init(client) must run first, since the
 * node-scoped queries and records use the node it stores.
 */
package com.weldero.connectivity.etx.libs.txpm.nio.client;

import com.google.inject.Inject;
import com.weldero.connectivity.etx.config.DatabaseModule;
import com.weldero.connectivity.etx.core.CoreUtils;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.api.MessagesApiImpl;
import com.weldero.connectivity.etx.core.mappers.NodeModelWrapperMapper;
import com.weldero.connectivity.etx.core.mappers.XMapperWrapper;
import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.model.CrashReport;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.LogEvent;
import com.weldero.connectivity.etx.core.model.NotificationType;
import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.core.model.User;
import com.weldero.connectivity.etx.core.model.XSessionState;
import com.weldero.connectivity.etx.core.model.node.NmCrashReport;
import com.weldero.connectivity.etx.core.model.node.NmNodeHealth;
import com.weldero.connectivity.etx.core.model.node.NmXsession;
import com.weldero.connectivity.etx.core.model.node.NmXsessionHistory;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMDbData;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMEvent;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMScreenshotData;
import com.weldero.connectivity.etx.server.ServerFactory;
import com.weldero.connectivity.etx.utils.csv.CsvIn;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mybatis.guice.transactional.Transactional;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance serves one client and its node, set by init; the two session maps below are filled
 * only from that node's rows.
 */
public class TXPMNodeDataAdapter implements INodeDataAdapter {

	// <editor-fold defaultstate="collapsed" desc="locals">
	protected static Logger logger = LoggerFactory.getLogger(TXPMNodeDataAdapter.class);

	/**
	 * Sessions without an end time, keyed by the id they were registered under. getXSessionId
	 * checks here first, and an entry leaves this map when its session ends or is found orphaned
	 * during the handshake.
	 */
	private Map<ETXID, NmXsession> sessions = new ConcurrentHashMap<>();

	/**
	 * Minimal record kept for an ended session: only the id, so lookups still resolve after the
	 * full NmXsession is dropped.
	 */
	private static class SessionInfo {

		ETXID id;

		public SessionInfo(NmXsession session) {
			this.id = session.getId();
		}
	}

	/**
	 * Ended sessions keyed by id. getXSessionId consults this map after sessions, so history and
	 * screenshot events that arrive after a session ends still find it. Nothing in this class
	 * removes entries.
	 */
	private Map<ETXID, SessionInfo> sessionsArchive = new ConcurrentHashMap<>();

	/**
	 * Holds one parsed history row; a field stays null or 0 when the header lacks its column.
	 */
	private static class SessionHistoryEvent {

		ETXID id;
		/**
		 * The session id as the node reports it, resolved to the stored id through getXSessionId.
		 */
		ETXID extId;
		ETXID xsessionId;
		/**
		 * Selects the handling: 1 to 4 are persisted, 0 and 5 to 7 are ignored, 8 to 13 become
		 * one-time notifications, and any other value is logged as unknown.
		 */
		int type;
		/**
		 * Carries the sharing token for types 3 and 4; type 8 parses it as a delay in minutes, and
		 * type 10 passes it through as a notification argument.
		 */
		String token;
		Date date;
	}

	/**
	 * Used only to read xsession titles for the notifications of types 11 and 13.
	 */
	@Inject
	private XMapperWrapper xMapper;

	/**
	 * Every mapper query and write in this class goes through this field.
	 */
	@Inject
	private NodeModelWrapperMapper nodeModel;

	/**
	 * The node this adapter serves, taken from the client in init; it is null until then.
	 */
	private SimpleNode node;
	private TXPMClientImpl client;
	// </editor-fold>

	@Inject
	protected EtxCore _core;

	// <editor-fold defaultstate="collapsed" desc="methods">

	public void init(TXPMClientImpl client) {
		// Must run before the other methods, because the node captured here scopes the mapper
		// queries and the records they create.
		this.client = client;
		node = client.getNode();
	}

	/**
	 * Resolves a reported session id to the stored id by checking live sessions first and then
	 * ended ones. It returns null when neither map has the id, for example before the handshake
	 * has loaded any sessions.
	 */
	@Override
	public ETXID getXSessionId(ETXID extId) {
		NmXsession xs = sessions.get(extId);
		if (xs != null) {
			return xs.getId();
		}
		SessionInfo si = sessionsArchive.get(extId);
		if (si != null) {
			return si.id;
		}
		return null;
	}

	/**
	 * Returns the last history id stored for this node; populateSessionHistoryEvent advances this
	 * value after each history row.
	 */
	@Override
	public ETXID getLastXSessionHistoryId() {
		return nodeModel.selectNmLastXsessionHistoryId(node.getId());
	}

	@Override
	public ETXID getLastLogDataExtId() {
		return nodeModel.selectLastNodeLogId(node.getId());
	}

	/**
	 * Handshake reconciliation. The method first saves every session the node reports. It then
	 * ends and archives each stored session of this node that the node did not report. A row that
	 * fails to parse or save is only logged, so its id never reaches xsessionsReported, and any
	 * stored copy of that id is then treated as an orphan.
	 */
	@Override
	public void initXSessionData(TXPMDbData dbData) {
		List<String> header;
		List<ETXID> xsessionsReported = new ArrayList<>();
		// With no rows nothing counts as reported, so every stored session of this node is handled
		// as an orphan below.
		if (dbData.getNumRows() > 0) {
			header = new CsvIn(dbData.getHeader()).readAll();
			// Each record has its own try block, so one bad row does not stop the others.
			for (String record : dbData.getData()) {
				CsvIn fields = new CsvIn(record);
				NmXsession xs = new NmXsession();
				try {
					populateXSession(header, fields, xs, node.getId());
					saveSession(xs);
					xsessionsReported.add(xs.getId());
				} catch (Exception e) {
					logger.error("error", e);
				}
			}
		}
		List<NmXsession> allSessions = nodeModel.selectNodeNmXsession(node.getId());
		for (NmXsession xs : allSessions) {
			ETXID id = xs.getId();
			if (!xsessionsReported.contains(id)) {
				try {
					logger.debug("Handshake - deleting an orphaned xsession {} from {}", xs.getId(), node.getNameAndPort());
					// End state 0 and the current time mark the orphan as ended. The update runs
					// before archiving and deleting so these end values are written first, and
					// closeSharing then uses the same end time.
					xs.setEndState(0);
					xs.setTimeEnd(new Date());
					nodeModel.updateNmXsession(xs);
					nodeModel.archiveNmXsession(xs.getId());
					nodeModel.deleteNmXsession(xs.getId());
					closeSharing(xs);

					// Only the live entry is dropped. Unlike saveSession, this path adds nothing
					// to sessionsArchive, so later lookups of this id return null.
					if (sessions.get(id) != null) {
						sessions.remove(id);
					}
				} catch (Exception e) {
					logger.error("error", e);
				}
			}
		}
	}

	/**
	 * Upserts one handshake session. A session with no end time is created or updated and then
	 * kept in sessions. An ended session reaches the archive by one of three routes: if it is
	 * stored live, it is updated, archived and deleted; if it is already archived, the archive
	 * copy is updated; if it is unknown, it is created, archived and deleted. Every ended session
	 * is then recorded in sessionsArchive.
	 */
	@Transactional
	private void saveSession(NmXsession xs) {
		if (xs.getTimeEnd() == null) {
			NmXsession db = nodeModel.selectNmXsessionById(xs.getId());
			if (db == null) {
				nodeModel.createNmXsession(xs);
				logger.debug("Handshake - Create xsession {}", xs.getId());
			} else {
				xs.setId(db.getId());
				nodeModel.updateNmXsession(xs);
				logger.debug("Handshake - Update xsession {}", xs.getId());

			}
			sessions.put(xs.getId(), xs);
		} else {
			NmXsession db = nodeModel.selectNmXsessionById(xs.getId());
			if (db == null) {
				db = nodeModel.selectNmXsessionArchiveById(xs.getId());
				if (db == null) {
					// An ended session never seen before is created live and then sent through the
					// same archive and delete calls used for live sessions, and both calls take
					// only the id.
					nodeModel.createNmXsession(xs);
					nodeModel.archiveNmXsession(xs.getId());
					nodeModel.deleteNmXsession(xs.getId());
					logger.debug("Handshake - Create xsession in archive {}", xs.getId());
				} else {
					xs.setId(db.getId());
					nodeModel.updateNmXsessionArchive(xs);
					closeSharing(xs);
					logger.debug("Handshake - Update xsession in archive {}", xs.getId());
				}
			} else {
				xs.setId(db.getId());
				nodeModel.updateNmXsession(xs);
				nodeModel.archiveNmXsession(xs.getId());
				nodeModel.deleteNmXsession(xs.getId());
				closeSharing(xs);
				logger.debug("Handshake - Move xsession to archive {}", xs.getId());
			}

			sessionsArchive.put(xs.getId(), new SessionInfo(xs));
		}
	}

	/**
	 * Hands the session id and its end time to closeNmXsessionSharing, so xs must already carry
	 * its end time; a null end time is passed on unchanged.
	 */
	@Transactional
	private void closeSharing(NmXsession xs) {
		NmXsessionHistory hs = new NmXsessionHistory();
		hs.setXsessionId(xs.getId());
		hs.setTimeEnd(xs.getTimeEnd());
		nodeModel.closeNmXsessionSharing(hs);
	}

	/**
	 * Registers a new session from the first data row of an event. It returns null when the event
	 * carries no rows or the id is already live. The map is keyed by the event's session id, even
	 * though populateXSession may overwrite the object's own id when the row has an XSESSION_ID
	 * column.
	 */
	@Override
	@Transactional
	public ETXID insertXSessionData(TXPMEvent event) {
		List<String> header;
		// don't load without sessions
		TXPMDbData dbData = event.getDbData();
		if (dbData.getNumRows() == 0) {
			return null;
		}
		ETXID xsession_id = event.getSessionId();
		header = new CsvIn(dbData.getHeader()).readAll();
		CsvIn fields = new CsvIn(dbData.getData().get(0));

		NmXsession xs = sessions.get(xsession_id);
		if (xs != null) {
			logger.error("Registering a new xsession {} [{}] from node {} failed: session exists", xsession_id, dbData.getData().get(0), node.getNameAndPort());
			return null;
		}
		xs = new NmXsession(xsession_id);
		populateXSession(header, fields, xs, node.getId());
		nodeModel.createNmXsession(xs);
		sessions.put(xsession_id, xs);
		logger.debug("Registered a new xsession {} from node {}", xsession_id, node.getNameAndPort());
		return xsession_id;
	}

	/**
	 * Applies the first row of an event to the live session object in place, so fields missing
	 * from the row keep their earlier values. The value returned by populateXSession is passed to
	 * updateNmXsession. When the row brings an end time, the session is archived and moved out of
	 * the live map.
	 */
	@Override
	@Transactional
	public ETXID updateXSessionData(TXPMEvent event) {
		List<String> header;
		// don't load without sessions
		TXPMDbData dbData = event.getDbData();
		if (dbData.getNumRows() == 0) {
			return null;
		}
		ETXID xsession_id = event.getSessionId();
		header = new CsvIn(dbData.getHeader()).readAll();
		CsvIn fields = new CsvIn(dbData.getData().get(0));

		NmXsession xs = sessions.get(xsession_id);
		if (xs == null) {
			logger.error("Updating xsession {} for {}/[{}] failed: no session found", xsession_id, header, dbData.getData().get(0));
			return null;
		}
		int result = populateXSession(header, fields, xs, node.getId());

		// The event date becomes the session's UPDATED value; if the row has no UPDATED column,
		// this is the session's earlier value.
		event.setDate(xs.getUpdated());
		nodeModel.updateNmXsession(xs, result);
		if (xs.getTimeEnd() == null) {
			logger.debug("Updated xsession {} for {}/[{}]", xsession_id, header, dbData.getData().get(0));
		} else {
			// The session moves between the maps only after it has been written, archived, deleted
			// and its sharing closed.
			nodeModel.archiveNmXsession(xsession_id);
			nodeModel.deleteNmXsession(xsession_id);
			closeSharing(xs);
			sessions.remove(xsession_id);
			sessionsArchive.put(xsession_id, new SessionInfo(xs));
			logger.debug("Moved xsession {} to archive", xsession_id);
		}
		return xsession_id;
	}

	/**
	 * Replays every handshake history row without an event, so nothing is copied back onto an
	 * event; each row still advances the node's last history id.
	 */
	@Override
	public void initXSessionHistoryData(TXPMDbData dbData) {
		List<String> header;
		if (dbData.getNumRows() == 0) {
			return;
		}
		header = new CsvIn(dbData.getHeader()).readAll();
		for (String record : dbData.getData()) {
			CsvIn fields = new CsvIn(record);
			populateSessionHistoryEvent(header, fields, null);
		}
	}

	/**
	 * Returns the session id read from the row (extId), not the resolved stored id, and returns it
	 * even when the session could not be found.
	 */
	@Override
	public ETXID updateXSessionHistoryData(TXPMEvent event) {
		List<String> header;
		// only the first row is processed
		TXPMDbData dbData = event.getDbData();
		if (dbData.getNumRows() == 0) {
			return null;
		}
		header = new CsvIn(dbData.getHeader()).readAll();
		CsvIn fields = new CsvIn(dbData.getData().get(0));
		SessionHistoryEvent she = populateSessionHistoryEvent(header, fields, event);
		return she.extId;
	}

	/**
	 * Persists history event if this is non-transient event, sends notification for event xsession state.
	 * 
	 * @param header event header
	 * @param fields header fields with data
	 * @param event event to put fields into
	 * @return populated SessionHistoryEvent instance
	 */
	@Transactional
	private SessionHistoryEvent populateSessionHistoryEvent(List<String> header, CsvIn fields, TXPMEvent event) {
		SessionHistoryEvent she = new SessionHistoryEvent();

		// CsvIn is read field by field, so columns are consumed in header order, and each matched
		// column reads exactly one field.
		for (String column : header) {
			switch (column) {
				case "HISTORY_ID":
					she.id = fields.readETXUUID();
					break;
				case "XSESSION_ID":
					she.extId = fields.readETXUUID();
					break;
				case "TYPE":
					she.type = fields.readInt();
					break;
				case "SHARING_TOKEN":
					she.token = fields.read();
					break;
				case "DATE_TIME":
					she.date = fields.readDate();
					break;
			}
		}

		// Only some history event types are persisted to db;
		// one-time events deliver notifications and ignored ones are skipped.
		if (event != null) {
			event.setDate(she.date);
			event.setToken(she.token);
		}

		// Resolution checks both maps, so events for ended sessions still resolve. An unresolved
		// session is only logged, and the node's last history id is still advanced below.
		ETXID sessionId = getXSessionId(she.extId);
		if (sessionId == null) {
			logger.warn("XSession {} not found: HistoryID={}, Node={}, HistoryEventType={}", she.extId, she.id, node, she.type);
		} else if (isOnetimeNotificationHistoryEvent(she.type)) {
			deliverOnetimeNotificationHistoryEvent(sessionId, she);
		} else if (!isIgnoredHistoryEvent(she.type)) {

			NmXsessionHistory sh = new NmXsessionHistory();
			sh.setXsessionId(sessionId);
			sh.setHistoryId(she.id);

			// Types 1 and 2 add a state row with state 3 or 4 and leave sharing untouched.
			switch (she.type) {
				case 1:
					sh.setState(3);
					sh.setDateTime(she.date);
					nodeModel.createNmXsessionHistory(sh);
					break;

				case 2:
					sh.setState(4);
					sh.setDateTime(she.date);
					nodeModel.createNmXsessionHistory(sh);
					break;

				case 3: // sharing joined
					sh.setSharingToken(she.token);
					sh.setTimeStart(she.date);
					// Upsert: a join first tries to update a sharing row for this token and
					// creates one only when the update count is zero or less.
					if (nodeModel.updateNmXsessionSharing(sh) <= 0) {
						nodeModel.createNmXsessionSharing(sh);
					}
					_core.sharing().markAsJoined(sh.getXsessionId(), sh.getSharingToken(), null);
					break;
				case 4: // sharing unjoined
					sh.setSharingToken(she.token);
					sh.setTimeEnd(she.date);
					// An unjoin only updates; when no sharing row matches, nothing is created, but
					// the core is still told about the unjoin.
					nodeModel.updateNmXsessionSharing(sh);
					_core.sharing().markAsUnJoined(sh.getXsessionId(), sh.getSharingToken(), null);
					break;

				default:
					logger.warn("Unknown history event: {} ", she.type);
			}
		}
		// Every row that reaches this point moves the stored history position to its id, whether
		// the row was unresolved, ignored or of an unknown type.
		nodeModel.updateNmLastXsessionHistoryId(node.getId(), she.id);
		return she;
	}

	/**
	 * Rows of these types are parsed and count toward the last history id, but they are neither
	 * persisted nor turned into notifications.
	 */
	private boolean isIgnoredHistoryEvent(int eventType) {
		switch (eventType) {
		case 0:
		case 5:
		case 6:
		case 7:
			return true;
		}
		return false;
	}

	/**
	 * Rows of these types are delivered once as notifications and are not stored as history.
	 */
	private boolean isOnetimeNotificationHistoryEvent(int eventType) {
		switch (eventType) {
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
			return true;
		}
		return false;
	}

	/**
	 * Looks up the session state and its owner, then sends the notification that matches the type.
	 * It stops with a warning when either lookup returns nothing. When the owner has no user
	 * record, the owner id is used as the username.
	 */
	private void deliverOnetimeNotificationHistoryEvent(ETXID sessionId, SessionHistoryEvent she) {
		XSessionState xss = _core.xSession()
				.getXSessionStateById(sessionId);
		if (xss == null) {
			logger.warn("XSession {} not found from db: Cannot send {} notification.", she.id, she.type);
			return;
		}

		ETXID ownerId = xss.getOwnerId();
		if (ownerId == null) {
			logger.warn("Owner of XSession {} is null: Cannot send {} notification.", she.id, she.type);
			return;
		}

		User user = _core.users()
				.getUser(ownerId);
		String username = user != null ? user.getLogin() : ownerId.toString();

		switch (she.type) {

		    case 8: // suspended session will be terminated; token holds the delay in minutes
		    	try{
		    		// Example: token 2880 is a multiple of 1440, so it sends the days type with
		    		// value 2; 120 sends the hours type with 2; 90 stays minutes with 90. A token
		    		// of 0 also takes the days branch and sends 0. A null or non-numeric token
		    		// throws, and the catch below also covers exceptions from sending.
		    		int minutes = Integer.parseInt(she.token);
		    		
		    		NotificationType type;
		    		if (minutes % 1440 == 0){
		    			type = NotificationType.SuspendedSessionWillTerminatedInactivityD;
		    			minutes /= 1440;
		    		} else if (minutes % 60 == 0) {
		    			type = NotificationType.SuspendedSessionWillTerminatedInactivityH;
		    			minutes /= 60;
		    		} else {
		    			type = NotificationType.SuspendedSessionWillTerminatedInactivityM;
		    		}
		    		
					_core.getCoreMessagesApi()
							.sendNotification(ownerId, null, type,
									xss.getDescription(),
									xss.getDisplay(),
									String.valueOf(minutes),
									MessagesApiImpl.FORMATTER.format(she.date));
		    	} catch(Exception ignore) {
		    		logger.debug("Can't parse " +
		    				"XSESSION_HISTORY_TYPE_SUSPEND_TERMINATE_WARN" +
		    				" delay: {} ", she.token);
		    	}
	            break;    

		    case 9: // suspended session terminated by inactivity
					_core.getCoreMessagesApi()
							.sendNotification(ownerId, null, NotificationType.SuspendedSessionTerminatedInactivity,
									xss.getDescription(),
									xss.getDisplay(),
									MessagesApiImpl.FORMATTER.format(she.date));
		    	break;
			
		    // Besides the state fields, this case passes the raw token, the username and the
		    // site's https base URL.
		    case 10: // session suspended too long
					_core.getCoreMessagesApi()
							.sendNotification(ownerId, null, NotificationType.SessionSuspendedMore,
									xss.getDescription(),
									xss.getDisplay(),
									she.token,
									username,
									MessagesApiImpl.FORMATTER.format(she.date),
									ServerFactory.getInstance().getSiteBaseURL("/", CoreConstants.SCHEME.https));
		    	break;
			
		    // Cases 11 and 13 take the title from the mapper's xsession, where the other cases use
		    // the display.
		    case 11: // session auto-suspended
					_core.getCoreMessagesApi()
							.sendNotification(ownerId, null, NotificationType.SessionAutoSuspended,
									xss.getDescription(),
									xMapper.getXSession(sessionId)
											.getTitle(),
									username,
									MessagesApiImpl.FORMATTER.format(she.date));
		    	break;
		    case 12: // session crashed
		    	// The crash report is optional; without one, both the reason and the id are sent
		    	// as null. The admin and the owner notifications receive the same arguments.
		    	CrashReport crashReport = _core.xSession().getCrashReport(null, sessionId);
		    	String crashReason = crashReport != null ? crashReport.getProblem() : null;
		    	String crashId = crashReport != null ? crashReport.getId().toString() : null;
					_core.getCoreMessagesApi()
							.sendAdminNotification(ownerId, 
									NotificationType.ProxyCrash,
									xss.getDescription(),
									xss.getDisplay(),
									MessagesApiImpl.FORMATTER.format(she.date),
									crashReason, crashId);
					_core.getCoreMessagesApi()
					.sendNotification(ownerId, null, 
							NotificationType.ProxyCrash,
							xss.getDescription(),
							xss.getDisplay(),
							MessagesApiImpl.FORMATTER.format(she.date),
							crashReason, crashId);
		    	break;
		    case 13: // active session terminated by inactivity
					_core.getCoreMessagesApi()
							.sendNotification(ownerId, null, NotificationType.ActiveSessionTerminatedInactivity,
									xss.getDescription(),
									xMapper.getXSession(sessionId)
											.getTitle(),
									username,
									MessagesApiImpl.FORMATTER.format(she.date));
		    	break;
			
	        default:
	            logger.warn("Unknown node notification: {} ", she.type);
	    }
	}
	
	/**
	 * Saves a screenshot only when at least one of the three sizes has a positive length and the
	 * session resolves. Any exception is logged as a warning, and the event's session id is
	 * returned in every case.
	 */
	@Override
	public ETXID updateXSessionScreenshot(TXPMEvent event) {
		try {
			TXPMScreenshotData data = event.getScreenshot();

			if (data != null && (data.getThumbLen() > 0 || data.getMediumLen() > 0 || data.getLargeLen() > 0)) {
				ETXID xsessionId = getXSessionId(event.getSessionId());
				if (xsessionId != null) {
					_core.xSession().saveScreenshot(xsessionId, data.getThumb(), data.getMedium(), data.getLarge(), true);
				} else {
					logger.warn("xsession extId={} not found to write screenshot", event.getSessionId());
				}
			}
		} catch (Exception e) {
			logger.warn("xsession extId={} screenshot update failed: {}", event.getSessionId(), e.getMessage());
		}
		return event.getSessionId();
	}

	/**
	 * A handshake log row is audited only when it is newer than the retention threshold (or there
	 * is no threshold) and the core accepts its message id. Crash reports are created regardless
	 * of the threshold.
	 */
	@Override
	public void initLogData(TXPMDbData dbData) {
		List<String> header;
		if (dbData.getNumRows() == 0) {
			return;
		}
		Date threshold = DatabaseModule.getRetentionThreshold(_core.getSettings().getRetentionActivityLogDays());
		header = new CsvIn(dbData.getHeader()).readAll();
		for (String record : dbData.getData()) {
			CsvIn fields = new CsvIn(record);
			LogEvent le = new LogEvent();
			le.setNodeId(node.getId());
			populateLog(header, fields, le);
			// before() is strict, so an event exactly at the threshold is not audited; the event
			// time is set only when the header has a DATE_TIME column.
			if (threshold == null || threshold.before(le.getEventTime())) {
				if (_core.shouldLogEvent(le.getMessageId())) {
					_core.audit()
							.logEvent(le);
				}
			}
			createCrashReport(le);
		}
	}

	/**
	 * Applies the same filtering as initLogData to the first row only. The log's ext id is then
	 * replaced with the event's session id, and createCrashReport stores that value as the crash
	 * id.
	 */
	@Override
	public void updateLogData(TXPMEvent event) {
		TXPMDbData dbData = event.getDbData();
		if (dbData.getNumRows() == 0) {
			return;
		}
		List<String> header = new CsvIn(dbData.getHeader()).readAll();
		CsvIn fields = new CsvIn(dbData.getData().get(0));
		LogEvent le = new LogEvent();
		le.setNodeId(node.getId());
		populateLog(header, fields, le);
		// This runs after populateLog, so the XSESSION_ID fallback inside it saw the LOG_ID value,
		// not the event id.
		le.setExtId(event.getSessionId());
		Date threshold = DatabaseModule.getRetentionThreshold(_core.getSettings().getRetentionActivityLogDays());
		if (threshold == null || threshold.before(le.getEventTime())) {
			if (_core.shouldLogEvent(le.getMessageId())) {
				_core.audit()
						.logEvent(le);
			}
		}
		createCrashReport(le);
	}

	/**
	 * Message ids 1128 and 1129 create etxproxy reports tied to the log's session, and 1212
	 * creates an etxpm report with an empty problem and no session; other ids create nothing. The
	 * report name comes from PARM_VARCHAR.
	 */
	private void createCrashReport(LogEvent le) {
		// 1128 and 1129: etxproxy terminated, 1212: etxpm crash
		if (le.getMessageId() == 1128
				|| le.getMessageId() == 1129
				|| le.getMessageId() == 1212) {
			NmCrashReport report = new NmCrashReport();
			report.setNodeId(le.getNodeId());
			report.setReportName(le.getParamStr());
			report.setCrashDate(le.getEventTime());
			report.setCrashId(le.getExtId());

			if (le.getMessageId() == 1128) {
				report.setSource("etxproxy");
				report.setSessionId(le.getSessionId());
				report.setProblem("etxproxy process terminated forcefully");
			} else if (le.getMessageId() == 1129) {
				report.setSource("etxproxy");
				report.setSessionId(le.getSessionId());
				report.setProblem(CoreUtils.trim(le.getMessage()));
			} else if (le.getMessageId() == 1212) {
				report.setSource("etxpm");
				report.setProblem("");
			}

			nodeModel.createNmCrashReport(report);
		}
	}

	/**
	 * Each health row is upserted: updateNmNodeHealth runs first, and a row is created only when
	 * that update changed nothing. The added time is the local time at receipt, not a value from
	 * the node.
	 */
	@Override
	public void initNodeHealth(TXPMDbData dbData) {
		List<String> header;
		if (dbData.getNumRows() == 0) {
			return;
		}
		EtxCore.get();
		header = new CsvIn(dbData.getHeader()).readAll();
		for (String record : dbData.getData()) {
			CsvIn fields = new CsvIn(record);
			NmNodeHealth nh = new NmNodeHealth();
			nh.setNodeId(node.getId());
			populateNodeHealth(header, fields, nh);
			nh.setAdded(new Date());
			if (nodeModel.updateNmNodeHealth(nh) == 0) {
				nodeModel.createNmNodeHealth(nh);
			}
		}
	}

	/**
	 * Applies the same upsert as initNodeHealth to the first row, returning the stored object, or
	 * null when there are no rows.
	 */
	@Override
	public NmNodeHealth updateNodeHealth(TXPMEvent event) {
		List<String> header;
		// only the first record is processed
		TXPMDbData dbData = event.getDbData();
		if (dbData.getNumRows() == 0) {
			return null;
		}
		header = new CsvIn(dbData.getHeader()).readAll();
		CsvIn fields = new CsvIn(dbData.getData().get(0));
		NmNodeHealth nh = new NmNodeHealth();
		nh.setNodeId(node.getId());
		populateNodeHealth(header, fields, nh);
		nh.setAdded(new Date());
		if (nodeModel.updateNmNodeHealth(nh) == 0) {
			nodeModel.createNmNodeHealth(nh);
		}
		return nh;
	}

	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="helpers">
	/**
	 * Fills the xsession from the given columns.
	 * Returns 1 if CPU usage, 2 if response time, 3 if suspend description
	 * was the last of these read, or -1 if none of them was present.
	 */
	private int populateXSession(List<String> header, CsvIn fields, NmXsession xs, ETXID node_id) {
		xs.setNodeId(node_id);
		// Example: a header that lists USAGE_CPU and then RESPONSE_TIME returns 2, because the
		// later assignment wins; SUSPEND_DESC on its own returns 3. Each matched column reads
		// exactly one field in order.
		int result = -1;
		String column;
		for (int i = 0; i < header.size(); i++) {
			column = header.get(i);
			switch (column) {
				case "XSESSION_ID":
					xs.setId(fields.readETXUUID());
					break;
				case "OWNER_ID":
					xs.setOwnerId(fields.readETXUUID());
					break;
				case "OWNER_NAME":
					xs.setOwnerName(fields.read());
					break;
				case "XAPP_ID":
					xs.setXappId(fields.readETXUUID());
					break;
				case "XAPP_NAME":
					xs.setXappName(fields.read());
					break;
				case "DISPLAY_NUMBER":
					xs.setDisplayNumber(fields.readInt());
					break;
				case "STATE":
					xs.setState(fields.readInt());
					break;
				case "VERSION":
					xs.setVersion(fields.read());
					break;
				case "PID":
					xs.setPid(fields.readInt());
					break;
				case "CLIENT_TYPE":
					xs.setClientType(fields.readInt());
					break;
				case "CLIENT_VERSION":
					xs.setClientVersion(fields.read());
					break;
				case "CLIENT_IP":
					xs.setClientIp(fields.read());
					break;
				case "CLIENT_PORT":
					xs.setClientPort(fields.readInt());
					break;
				case "SUSPEND_REASON":
					xs.setSuspendReason(fields.readInt());
					break;
				case "SUSPEND_DESC":
					xs.setSuspendDesc(fields.read());
					result = 3;
					break;
				case "SUSPEND_USERNAME":
					xs.setSuspendUsername(fields.read());
					break;
				case "SUSPEND_REMOTE_IP":
					xs.setSuspendRemoteIp(fields.read());
					break;
				case "XAPP_DIGEST":
					xs.setXappDigest(fields.read());
					break;
				case "LAUNCH_ID":
					// value is skipped
					fields.read();
					break;
				case "SHARING_CONTROL":
					xs.setSharingControl(fields.read());
					break;
				case "SHARING_STATE":
					xs.setSharingState(fields.readInt());
					break;
				case "END_STATE":
					xs.setEndState(fields.readInt());
					break;
				case "TIME_START":
					xs.setTimeStart(fields.readDate());
					break;
				case "TIME_END":
					xs.setTimeEnd(fields.readDate());
					break;
				case "TIME_LAST_SUSPEND":
					xs.setTimeLastSuspend(fields.readDate());
					break;
				case "TIME_LAST_RESUME":
					xs.setTimeLastResume(fields.readDate());
					break;
				case "TIME_IDLE_STARTED":
					xs.setTimeIdleStarted(fields.readDate());
					break;
				case "TIME_LAST_HANG":
					xs.setTimeLastHang(fields.readDate());
					break;
				case "TOTAL_IDLE":
					xs.setTotalIdle(fields.readInt());
					break;
				case "TOTAL_SUSPEND":
					xs.setTotalSuspend(fields.readInt());
					break;
				case "USAGE_UPDATED":
					xs.setUsageUpdated(fields.readDate());
					break;
				case "USAGE_CPU":
					xs.setUsageCpu(fields.readInt());
					result = 1;
					break;
				case "USAGE_MEM":
					xs.setUsageMem(fields.readInt());
					break;
				case "USAGE_VM":
					xs.setUsageVm(fields.readInt());
					break;
				case "RESPONSE_TIME":
					xs.setResponseTime(fields.readInt());
					result = 2;
					break;
				case "BANDWIDTH":
					xs.setBandWidth(fields.readInt());
					break;
				case "UPDATED":
					xs.setUpdated(fields.readDate());
					break;
			}
		}
		return result;
	}

	/**
	 * Message ids 1100 through 1199 count as xsession events; populateLog uses this test to decide
	 * the session id fallback.
	 */
	private boolean isXsessionEvent(int messageId) {
		return messageId >= 1100 && messageId < 1200;
	}

	/**
	 * Fills a log event column by column. The XSESSION_ID fallback copies the ext id, so LOG_ID
	 * must come before XSESSION_ID in the header, and META_ID must also come first for the 1100 to
	 * 1199 check to see the message id.
	 */
	private void populateLog(List<String> header, CsvIn fields, LogEvent le) {
		for (String column : header) {
			switch (column) {
				case "LOG_ID":
					le.setExtId(fields.readETXUUID());
					break;
				case "SOURCE":
					le.setSource(fields.readInt());
					break;
				case "TYPE":
					le.setType(fields.read());
					break;
				case "META_ID":
					le.setMessageId(fields.readInt());
					break;
				case "MESSAGE":
					le.setMessage(fields.read());
					break;
				case "DISPLAY_NUMBER":
					le.setDisplayNumber(fields.readIntObj());
					break;
				case "USER_ID":
					le.setUserId(ETXID.fromString(fields.read()));
					break;
				case "IP_ADDR":
					le.setIp(fields.read());
					break;
				case "XSESSION_ID":
					ETXID extId = ETXID.fromString(fields.read());
					if (extId == null && isXsessionEvent(le.getMessageId())) {
						// xsession events without a session id use the log id
						le.setSessionId(le.getExtId());
					} else {
						le.setSessionId(extId);
					}
					break;
				case "OBJ_ID":
					le.setObjectId(ETXID.fromString(fields.read()));
					break;
				case "DATE_TIME":
					// When readDate yields null, the current time is used instead, so the
					// retention check always has a time to compare.
					le.setEventTime(fields.readDate());
					if (le.getEventTime() == null) {
						le.setEventTime(new Date());
					}
					break;
				case "PARM_BIGINT":
					le.setParamLong(fields.readLongObj());
					break;
				case "PARM_VARCHAR":
					le.setParamStr(fields.read());
					break;
			}
		}
	}

	/**
	 * Collects CPU averages keyed by their window (1, 5, 10, 30, 60) into a map stored on the
	 * health object. USAGE_CPU and AVG_CPU_1 share key 1, so the one later in the header wins. For
	 * example, USAGE_CPU=40 followed by AVG_CPU_1=35 leaves 35 under key 1, while usage CPU stays
	 * 40.
	 */
	private void populateNodeHealth(List<String> header, CsvIn fields, NmNodeHealth nh) {
		HashMap<Integer, Integer> cpuUseageMap = new HashMap<>();
		for (String column : header) {
			switch (column) {
				case "HEALTH_ID":
					// HEALTH_ID is read only to move the reader past its field.
					fields.readETXUUID();
					break;
				case "USAGE_CPU":
					int value = fields.readInt();
					nh.setUsageCpu(value);
					cpuUseageMap.put(1, value);
					break;
				case "AVG_CPU_1":
					cpuUseageMap.put(1, fields.readInt());
					break;
				case "AVG_CPU_5":
					cpuUseageMap.put(5, fields.readInt());
					break;
				case "AVG_CPU_10":
					cpuUseageMap.put(10, fields.readInt());
					break;
				case "AVG_CPU_30":
					cpuUseageMap.put(30, fields.readInt());
					break;
				case "AVG_CPU_60":
					cpuUseageMap.put(60, fields.readInt());
					break;
				case "USAGE_MEM":
					nh.setUsageMem(fields.readInt());
					break;
				case "DISK_FREE":
					nh.setDiskFree(fields.readInt());
					break;
				case "UPDATED":
					nh.setUpdated(fields.readDate());
					break;
			}
		}
		nh.setUsageCpuMap(cpuUseageMap);
	}
	// </editor-fold>
}
