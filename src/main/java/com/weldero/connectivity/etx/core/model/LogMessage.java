/*
 * Lists every server activity log message with a fixed numeric id, the kind of object it refers to
 * and a severity. The two-argument constructor gives Info severity, so only warnings and errors
 * name one. parse maps a stored id back to its constant. LogObjectType.parse and getObjectIds read
 * objectType from here, so the declared types decide which log rows are matched to users, nodes,
 * groups, profiles and licence consumers.
 */
package com.weldero.connectivity.etx.core.model;

/**
 * Activity log messages written by the server, with their message id (the key of the logMetas
 * texts and of server.DisableActivityLogMID), the kind of object they refer to and their severity.
 * Messages reported by nodes use ids below 20000.
 */
public enum LogMessage {
	/**
	 * Ids run from 20001 without gaps, in declaration order. A new message needs an id that no
	 * other constant uses, because parse returns the first match and stored rows keep only the
	 * number.
	 */
	SERVER_STARTED(20001, null),
	SERVER_STOPPED(20002, null),
	SERVER_SETTINGS_CHANGED(20003, null),
	SERVER_MAINTENANCE_SET(20004, null),
	SERVER_MAINTENANCE_END(20005, null),
	SITE_SETTINGS_CHANGED(20006, null),
	NOTIFICATION_SETTINGS_CHANGED(20007, null),
	DATASTORE_CREATED(20008, null),
	DATASTORE_INITIALIZED(20009, null),
	LICENSE_ADDED(20010, null),
	LICENSE_REMOVED(20011, null),
	/**
	 * The three-argument form sets the severity; every constant without one defaults to Info.
	 */
	LICENSE_USAGE_EXCEEDED(20012, null, AuditRecordType.Warning),
	LS_MODE_LOCAL(20013, null),
	LS_MODE_SERVER(20014, null),
	LS_MODE_CLIENT(20015, null),
	LS_MODE_FAIL(20016, null, AuditRecordType.Error),
	/**
	 * Licence-consumer messages; LogObjectType.LicenseConsumer.getObjectIds collects these ids.
	 */
	LS_CONNECT_CLIENT(20017, LogObjectType.LicenseConsumer),
	LS_DISCONNECT_CLIENT(20018, LogObjectType.LicenseConsumer),
	LS_RECONNECT_CLIENT(20019, LogObjectType.LicenseConsumer),
	LS_USAGE_REQUEST(20020, LogObjectType.LicenseConsumer),
	LS_USAGE_STATIC(20021, LogObjectType.LicenseConsumer),
	LS_USAGE_DYNAMIC(20022, LogObjectType.LicenseConsumer),
	LS_USAGE_DISABLED(20023, LogObjectType.LicenseConsumer),
	LS_USAGE_DELETED(20024, LogObjectType.LicenseConsumer),
	RUNTIME_ADDED(20025, null),
	RUNTIME_DELETED(20026, null),
	RUNTIME_ENABLED(20027, null),
	RUNTIME_DISABLED(20028, null),
	RUNTIME_SETDEFAULT(20029, null),
	RUNTIME_DEPLOY_FAILED(20030, null, AuditRecordType.Error),
	CUSTOM_ICON_ADDED(20031, null),
	CUSTOM_ICON_DELETED(20032, null),
	USER_LOGGEDIN(20033, LogObjectType.User),
	ADMINUSER_LOGGEDIN(20034, LogObjectType.User),
	USER_LOGGEDOUT(20035, LogObjectType.User),
	LOGIN_FAILED(20036, LogObjectType.User, AuditRecordType.Warning),
	STORED_USER_LOGIN_FAILED(20037, LogObjectType.User, AuditRecordType.Warning),
	NEW_USER_LOGGEDIN(20038, LogObjectType.User),
	NEW_USER_REGISTERED(20039, LogObjectType.User),
	NEW_USER_LEFT_UNREGISTERED(20040, LogObjectType.User),
	NEW_USER_ADDED(20041, LogObjectType.User),
	NEW_USER_IMPORTED(20042, LogObjectType.User),
	USER_DELETED(20043, LogObjectType.User),
	USER_PURGED(20044, LogObjectType.User),
	USER_ENABLED(20045, LogObjectType.User),
	USER_DISABLED(20046, LogObjectType.User),
	DISABLE_INACTIVE_ACCOUNT(20047, LogObjectType.User),
	USER_ROLE_CHANGED(20048, LogObjectType.User),
	USER_SETTINGS_CHANGED(20049, LogObjectType.User),
	/**
	 * A null object type means these ids map to no object kind. LogObjectType.parse returns that
	 * null without trying its node ranges, and User's getObjectIds leaves these ids out.
	 */
	USER_SETTINGS_CHANGED_ALL(20050, null),
	USER_SETTINGS_CHANGED_GLOBAL(20051, null),
	USERS_ROLE_CREATED(20052, null),
	USERS_ROLE_UPDATED(20053, null),
	USERS_ROLE_DELETED(20054, null),
	USERS_ROLE_CHANGED(20055, null),
	SINGLE_USE_API_KEY_CREATED(20056, LogObjectType.User),
	SINGLE_USE_API_KEY_CREATED_FOR_USER(20057, LogObjectType.User),
	MULTIPLE_USE_API_KEY_CREATED(20058, LogObjectType.User),
	MULTIPLE_USE_API_KEY_CREATED_FOR_USER(20059, LogObjectType.User),
	API_KEY_DELETED(20060, LogObjectType.User),
	ALL_API_KEYS_DELETED(20061, LogObjectType.User),
	EXPIRED_API_KEYS_DELETED(20062, null),
	REST_TOKEN_USED(20063, LogObjectType.User),
	REST_TOKEN_USE_FAIL(20064, LogObjectType.User, AuditRecordType.Warning),
	GROUP_CREATED(20065, LogObjectType.Group),
	GROUP_UPDATED(20066, LogObjectType.Group),
	GROUP_DELETED(20067, LogObjectType.Group),
	NODE_REGISTERED(20068, LogObjectType.Node),
	NODE_UNREGISTERED(20069, LogObjectType.Node),
	NODE_ENABLED(20070, LogObjectType.Node),
	NODE_DISABLED(20071, LogObjectType.Node),
	NODE_PURGED(20072, LogObjectType.Node),
	NODE_SETTINGS_CHANGED(20073, LogObjectType.Node),
	NODE_CONFIG_UPDATE_REJECTED(20074, LogObjectType.Node, AuditRecordType.Warning),
	NODE_CONFIG_UPDATE_FAIL_DB(20075, LogObjectType.Node, AuditRecordType.Error),
	NODE_GROUP_CREATED(20076, LogObjectType.NodeGroup),
	NODE_GROUP_UPDATED(20077, LogObjectType.NodeGroup),
	NODE_GROUP_DELETED(20078, LogObjectType.NodeGroup),
	NODE_GROUP_SETTINGS_CHANGED(20079, LogObjectType.NodeGroup),
	PROFILE_CREATED(20080, LogObjectType.Profile),
	PROFILE_UPDATED(20081, LogObjectType.Profile),
	PROFILE_DELETED(20082, LogObjectType.Profile),
	PROFILE_DISTRIBUTED(20083, LogObjectType.Profile),
	/**
	 * Templates share the Profile kind, so filtering by profile also matches template messages.
	 */
	TEMPLATE_CREATED(20084, LogObjectType.Profile),
	TEMPLATE_UPDATED(20085, LogObjectType.Profile),
	TEMPLATE_DELETED(20086, LogObjectType.Profile),
	TEMPLATE_DISTRIBUTED(20087, LogObjectType.Profile),
	/**
	 * Session events refer to the session's profile, the same kind that node session messages
	 * 1100-1199 map to.
	 */
	SESSION_LAUNCH(20088, LogObjectType.Profile),
	SESSION_LAUNCH_FAILED(20089, LogObjectType.Profile, AuditRecordType.Warning),
	SESSION_LAUNCH_RUNTIME_FALLBACK(20090, LogObjectType.Profile, AuditRecordType.Warning),
	SESSION_RESUMED(20091, LogObjectType.Profile),
	SESSION_SUSPENDED(20092, LogObjectType.Profile),
	SESSION_TERMINATED(20093, LogObjectType.Profile),
	SESSION_SHARED(20094, LogObjectType.Profile),
	SESSION_SHARED_STOP(20095, LogObjectType.Profile),
	SESSION_SHARED_PAUSE(20096, LogObjectType.Profile),
	SESSION_SHARED_PASS_CONTROL(20097, LogObjectType.Profile),
	SESSION_SHARED_COLLABORATIVE_MODE(20098, LogObjectType.Profile),
	/**
	 * Refers to a user rather than a profile, unlike the other session messages.
	 */
	XSESSION_REASSIGN(20099, LogObjectType.User);

	/**
	 * Stored with each log row and used as the lookup key by parse.
	 */
	private final int messageId;
	private final LogObjectType objectType;
	/**
	 * Severity; its code is what LogEvent copies into its type field.
	 */
	private final AuditRecordType type;

	LogMessage(int messageId, LogObjectType objectType) {
		this(messageId, objectType, AuditRecordType.Info);
	}

	LogMessage(int messageId, LogObjectType objectType, AuditRecordType type) {
		this.messageId = messageId;
		this.objectType = objectType;
		this.type = type;
	}

	public int getMessageId() {
		return messageId;
	}

	public LogObjectType getObjectType() {
		return objectType;
	}

	public AuditRecordType getType() {
		return type;
	}

	/** The message with the given id, or null. */
	public static LogMessage parse(int messageId) {
		// Scans all constants on every call. Node ids below 20000 and unknown ids fall through to
		// null, and LogObjectType.parse then tries its node ranges.
		for (LogMessage m : values()) {
			if (m.messageId == messageId) {
				return m;
			}
		}
		return null;
	}
}
