package com.weldero.connectivity.etx.core.model;

import com.weldero.connectivity.etx.utils.BeanUtils;

import java.util.Map;

import org.apache.commons.validator.routines.InetAddressValidator;

/**
 * Fixed ids, names and codes shared by the server, the datastore and the REST layer. The fixed ids
 * are rows that the datastore creates at install time (users, groups, profile collections,
 * profiles) or markers that never reach the database (the PSEUDO ids).
 */
public final class CoreConstants {

	private CoreConstants() {
	}

	public static final ETXID BUILTIN_ADMIN_USER_ID = ETXID.fromString("1e8dc82a-596f-623c-8bc5-a00100000001");
	/** Owner of the site-wide default user settings. */
	public static final ETXID GLOBAL_SETTINGS_USER_ID = ETXID.fromString("1e8dc82a-596f-623c-8bc5-a00000000000");
	/** Stands for a signed-in user who has no row yet. */
	public static final ETXID PSEUDO_NEW_UNREGISTERED_USER_ID = ETXID.fromString("1e8dc82a-596f-623c-8bc5-a00100000003");
	/** Asks a settings update to reach every user. */
	public static final ETXID PSEUDO_UPDATE_ALL_USERS_USER_ID = ETXID.fromString("1e8dc82a-596f-623c-8bc5-a00100000004");
	public static final ETXID ALL_USERS_GROUP_ID = ETXID.fromString("1e8dc82a-596f-623c-8bc5-a00200000001");
	/** Launch without a reuse id: the user picks among the sessions that can be reused. */
	public static final ETXID PSEUDO_SELECT_SESSION_XSESSION_ID = ETXID.fromString("1e8dc82a-596f-623c-8bc5-a00300000001");
	/** Launch asking for a new session, never a reused one. */
	public static final ETXID PSEUDO_NO_SESSION_SELECT_XSESSION_ID = ETXID.fromString("1e8dc82a-596f-623c-8bc5-a00300000002");
	/** Id of placeholder objects handed to REST clients. */
	public static final ETXID PSEUDO_INTERNAL_NULL_ID_FOR_REST = ETXID.fromString("1e8dc82a-596f-623c-8bc5-a00300000003");

	/** Proxy attributes that the server flags "undoc.proxy.&lt;key&gt;" override at launch. */
	public static final String[] serverUndocProxyOverrides = { "ETXGSSLibrary", "ETXKRB5Library" };

	/** Attribute collections created by the datastore install. */
	public static final class COLLECTION {
		private COLLECTION() {
		}

		public static final ETXID HSWINDOWMANAGER = ETXID.fromString("1e8dc82a-596f-623c-8bc5-a00400000001");
		public static final ETXID DEFAULT_PASSIVE_TEMPLATE = ETXID.fromString("1e8dc82a-596f-623c-8bc5-a00400000002");
		public static final ETXID DEFAULT_WINDOWS_DESKTOP_TEMPLATE = ETXID.fromString("1e8dc82a-596f-623c-8bc5-a00400000003");
		public static final ETXID WINDOWS_DESKTOP_PROFILE = ETXID.fromString("1e8dc82a-596f-623c-8bc5-a00400000004");
		public static final ETXID DEFAULT_WINDOWS_DIRECT_TEMPLATE = ETXID.fromString("1e8dc82a-596f-623c-8bc5-a00400000005");
		public static final ETXID WINDOWS_DIRECT_PROFILE = ETXID.fromString("1e8dc82a-596f-623c-8bc5-a00400000006");
		public static final ETXID DEFAULT_APPLICATION_TEMPLATE = ETXID.fromString("1e8dc82a-596f-623c-8bc5-a00400000007");
		public static final ETXID DEFAULT_XDMCP_TEMPLATE = ETXID.fromString("1e8dc82a-596f-623c-8bc5-a00400000008");
		public static final ETXID DEFAULT_XDMCP_QUERY_TEMPLATE = ETXID.fromString("1e8dc82a-596f-623c-8bc5-a00400000009");
		public static final ETXID XDMCP_QUERY = ETXID.fromString("1e8dc82a-596f-623c-8bc5-a0040000000a");
		public static final ETXID XSTART_XTERM = ETXID.fromString("1e8dc82a-596f-623c-8bc5-a0040000000b");
		public static final ETXID XSTART_ETXWINDOWSDESKTOPXSTART = ETXID.fromString("1e8dc82a-596f-623c-8bc5-a0040000000c");
		public static final ETXID PROFILE_SSH = ETXID.fromString("1e8dc82a-596f-623c-8bc5-a0040000000d");
		public static final ETXID XSTART_SSH = ETXID.fromString("1e8dc82a-596f-623c-8bc5-a0040000000e");
		public static final ETXID DEFAULT_WINDOWS_APPLICATION_TEMPLATE = ETXID.fromString("1e8dc82a-596f-623c-8bc5-a0040000000f");
	}

	/** Profiles created by the datastore install. */
	public enum DEFAULT_XAPPS {
		DEFAULT_CUSTOM_STARTUP("1e8dc82a-596f-623c-8bc5-a00500000001"),
		WINDOWS_DESKTOP_RDP("1e8dc82a-596f-623c-8bc5-a00500000002"),
		WINDOWS_DESKTOP_DIRECT("1e8dc82a-596f-623c-8bc5-a00500000003"),
		XDMCP_QUERY("1e8dc82a-596f-623c-8bc5-a00500000004");

		private final ETXID xappId;

		DEFAULT_XAPPS(String xappId) {
			this.xappId = ETXID.fromString(xappId);
		}

		public ETXID getXappId() {
			return xappId;
		}
	}

	/** Live state of a node; the sub-states (Patch..., Synchronizing) come from the handshake. */
	public enum NodeState {
		Stopped, Disabled, Connected, Ready, NotReady, Error, Disconnected, Running, Synchronizing, PatchQueued, Patching,
		Patched;

		/** The state named, ignoring case and an Enabled_ prefix, or null for an empty or unknown name. */
		public static NodeState parseState(String name) {
			if (name != null) {
				name = name.replaceFirst("(?i)^Enabled_", "");
				for (NodeState s : values()) {
					if (s.name().equalsIgnoreCase(name)) {
						return s;
					}
				}
			}
			return null;
		}
	}

	/** The application type a request comes from; REST types run on a bounded pool. */
	public enum ETX {
		UI, SM, REST, REST_CLIENT
	}

	/** The clients a user may use, or prefers. */
	public enum ClientOptions {
		Any, NativeOnly, WebOnly
	}

	/** Client of a launch. Codes: 0 user's choice, 1 native, 2 web. */
	public enum ClientType {
		Any(0), Native(1), Web(2), Invalid(-1);

		/** Session client type a node reports for the web client. */
		private static final int SESSION_WEB_CLIENT = 15;

		private final int code;

		ClientType(int code) {
			this.code = code;
		}

		public static ClientType parse(Integer code) {
			return parse(code, false);
		}

		/** Null for a null code, or for 0 when userChoiceAsNull, so the user's preference applies. */
		public static ClientType parse(Integer code, boolean userChoiceAsNull) {
			if (code == null || (code == 0 && userChoiceAsNull)) {
				return null;
			}
			for (ClientType t : values()) {
				if (t.code == code) {
					return t;
				}
			}
			return Invalid;
		}

		/** The client an option leads to; null when the user has to choose. */
		public static ClientType parse(ClientOptions option) {
			if (option == ClientOptions.NativeOnly) {
				return Native;
			}
			if (option == ClientOptions.WebOnly) {
				return Web;
			}
			return null;
		}

		/** Whether a session of the given node client type can be used by this client. */
		public boolean match(int sessionClientType) {
			return this == Any || (this == Web) == (sessionClientType == SESSION_WEB_CLIENT);
		}
	}

	public enum SCHEME {
		http, https, any
	}

	public enum ServerPortsType {
		adminHttp, adminHttps, dashboardHttp, dashboardHttps
	}

	public enum HttpAuthorizationType {
		Basic, ETX
	}

	public enum ScreenshotType {
		small, medium, full, allinone
	}

	/** Resource bundles; UI ones come from the web application, the others from resources/i18n. */
	public enum ResourceType {
		UI, UI_MESSAGES, resources, serverResponseCodes, logMetas, notifications
	}

	/** Languages of the user interface, named by their ISO 639-1 code. */
	public enum Locale {
		en;

		/** The ISO 639-2 code of a supported language; any other code is returned unchanged. */
		public static String getLanguageCode2(String code) {
			for (Locale l : values()) {
				if (l.name().equalsIgnoreCase(code)) {
					return new java.util.Locale(l.name()).getISO3Language();
				}
			}
			return code;
		}
	}

	/** The data grids of the administration and dashboard pages. */
	public enum GridProviderTypes {
		Sessions, DashboardSessions, Profiles, DashboardProfiles, LinkedProfiles, Packages, ProfileIcons, Nodes,
		NodeGroups, TopUser, Users, Roles, Groups, AuditLog, Licenses, LicenseConsumer, RestToken, Applications,
		ClusterServers
	}

	/** Files under the custom folder mapping numeric ids to ETXIDs, one "id=etxid" per line. */
	public enum IDMappings {
		;

		public String getMappingFile() {
			return name() + ".map";
		}
	}

	/** Placeholders of etx_custom.template with the color used when the setting is empty. */
	public enum CUSTOMCSS {
		primaryColor("#0073E7"),
		selectedItemColor("#E6F1FD"),
		selectedItemMarkerColor("#0073E7"),
		hoverMarkerColor("#8CC2F8"),
		textColor("#333333"),
		buttonPrimaryColor("#0073E7"),
		buttonHoverColor("#005CB9"),
		buttonTextColor("#FFFFFF");

		private final String defaultRGBValue;

		CUSTOMCSS(String defaultRGBValue) {
			this.defaultRGBValue = defaultRGBValue;
		}

		public String getPrefix() {
			return "@" + name();
		}

		public String getDefaultRGBValue() {
			return defaultRGBValue;
		}
	}

	/** Actions told to the other cluster members through the ClusterNotification site row. */
	public enum ClusterNotification {
		CoreSettingsChanged, CustomCSSChanged, CustomIconUpdated, RestartLicenseService, RestartAuthService,
		UserSettingsChanged, UserNtfSettingsChanged, UserPrefSettingsChanged, UserDeleted, ClearCachedRoes,
		MessageArrived, MessageRead, MessageDeleted, RuntimeAdded, SessionRenamed, SessionReassigned
	}

	/** Audited reasons for a refused sign-in or launch. */
	public enum AuditReason {
		NOT_ALLOW_NEW_USER_SIGN_IN, LAUNCH_FAILED, RESUME_FAILED
	}

	public enum CleanSessionReason {
		logout, cancelRegister
	}

	/** Selects the licence provider to report on. */
	public enum LicenseProvider {
	}

	/** Request sent by a licence client to the licence server. */
	public enum LicenseRequestType {
		register, heartBeat, updateUsage, getUsage
	}

	/**
	 * Optional server flags, kept in the settings as "undoc.server.&lt;name&gt;" and entered as
	 * "server.&lt;name&gt;=value".
	 */
	public enum ServerUndoc {
		allowRESTXstartNameMatching, CleanupActivityLogScheduleAt, DeployNodePackages, DisableActivityLogMID,
		EnableCSRFProtection, ExcludeDurationLastLaunchFailedNode, HAHeartBeatTimeout, LBCustomScriptList,
		LDAPBindUser, LDAPGroupSearchUsingGidNumber, LDAPMemberAttr, LDAPMemberOfAttr, LDAPNestedGroups,
		LDAPUniqueMemberAttr, LDAPUsernameCaseMatchAttr, LicenseBackupPeriod, LicenseCacheTTL, LicenseCallTimeout,
		LicenseDataTTL, LicenseHeartbeatTimeout, LicenseResourcePath, LicenseSslTrustAny, MaxNodePatching,
		ReportGenerationScheduleAt, ServerLicenseCacheTTL, SkipSuspendedMoreNotificationWithOldRuntimes,
		SSLNodeCipher, TXPMReplyTimeout, UseETX11URI;

		public String getKey() {
			return "undoc.server." + name();
		}
	}

	/**
	 * The settings of conf/server.properties, named as the ServerSettings properties. Defaults are
	 * those of a new ServerSettings.
	 */
	public enum ServerProps {
		accessLogEnable(Kind.FLAG), accessLogCompress(Kind.FLAG), accessLogFormat(Kind.TEXT),
		accessLogRetainDays(Kind.NUMBER), adminHttpEnable(Kind.FLAG), adminHttpPort(Kind.PORT),
		adminHttpBindAddr(Kind.ADDRESS), adminHttpsEnable(Kind.FLAG), adminHttpsPort(Kind.PORT),
		adminHttpsBindAddr(Kind.ADDRESS), dashboardHttpEnable(Kind.FLAG), dashboardHttpPort(Kind.PORT),
		dashboardHttpBindAddr(Kind.ADDRESS), dashboardHttpsEnable(Kind.FLAG), dashboardHttpsPort(Kind.PORT),
		dashboardHttpsBindAddr(Kind.ADDRESS), bindAddresses(Kind.FLAG), httpsCipherSuites(Kind.TEXT),
		etxdbMaxWorkerProcess(Kind.NUMBER), etxdbShmSize(Kind.NUMBER), etxdbWorkMemory(Kind.NUMBER),
		maxJavaHeapSize(Kind.HEAP), logLevel(Kind.TEXT), logFilter(Kind.TEXT), eulaAccepted(Kind.FLAG),
		maintenanceMode(Kind.FLAG), maintenanceModeMessage(Kind.TEXT);

		private enum Kind {
			TEXT, FLAG, NUMBER, PORT, ADDRESS, HEAP
		}

		private static Map<String, String> defaults;

		private final Kind kind;

		ServerProps(Kind kind) {
			this.kind = kind;
		}

		public String getPropName() {
			return name();
		}

		public String getPropDefaultValue() {
			return getPropDefaultValue(name());
		}

		/** Throws IllegalArgumentException for an unknown name. */
		public static ServerProps fromString(String name) {
			return valueOf(name);
		}

		public static boolean isValidName(String name) {
			for (ServerProps p : values()) {
				if (p.name().equals(name)) {
					return true;
				}
			}
			return false;
		}

		/** The default of a setting, "" when it has none, or null for an unknown name. */
		public static String getPropDefaultValue(String name) {
			if (!isValidName(name)) {
				return null;
			}
			synchronized (ServerProps.class) {
				if (defaults == null) {
					defaults = BeanUtils.marshal(new ServerSettings(), false, false);
				}
			}
			String value = defaults.get(name);
			return value == null ? "" : value;
		}

		/** An empty value is valid for every setting: it stands for the default. */
		public static boolean isValidValue(String name, String value) {
			if (!isValidName(name)) {
				return false;
			}
			if (value == null || value.isEmpty()) {
				return true;
			}
			switch (valueOf(name).kind) {
				case FLAG:
					return "0".equals(value) || "1".equals(value) || "true".equalsIgnoreCase(value)
							|| "false".equalsIgnoreCase(value);
				case NUMBER:
				case PORT:
					try {
						int n = Integer.parseInt(value);
						return n >= 0 && (valueOf(name).kind != Kind.PORT || (n > 0 && n <= 65535));
					} catch (NumberFormatException e) {
						return false;
					}
				case ADDRESS:
					return InetAddressValidator.getInstance().isValid(value);
				case HEAP:
					return ServerSettings.javaHeapSizeSettingInvalid(value) == null;
				default:
					return true;
			}
		}
	}
}
