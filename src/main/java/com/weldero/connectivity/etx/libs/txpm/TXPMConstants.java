/*
 * Holds the shared TXPM protocol constants: the framing magic and message-type bytes, and
 * human-readable status texts. It also lists session history and end-state codes, per-message ids
 * with their option values and flags, and two enums that turn numeric event and reply codes into
 * named values. The PMSG_ message ids use each value from 16 to 43 exactly once, grouped by topic
 * rather than in numeric order. INodeClient extends this interface, so its implementers inherit
 * all of it unqualified.
 */
package com.weldero.connectivity.etx.libs.txpm;

public interface TXPMConstants
{
    int HEADER_PREFIX_LEN = 8;
    int MESSAGE_SIZE_LEN = 4;

    /**
     * These are ASCII characters cast to byte: the magic 'T' and one letter each for event, reply
     * and request messages.
     */
    byte PMSG_MAGIC = (byte) 'T';
    byte PMSG_TYPE_EVENT = (byte) 'E';
    byte PMSG_TYPE_REPLY = (byte) 'P';
    byte PMSG_TYPE_REQUEST = (byte) 'Q';

    String DISCONNECTED = "Disconnected";
    String CONNECTED = "Connected";
    String READY = "Ready";
    String DISABLED = "Disabled";
    /**
     * The only status text with a placeholder: String.format(RECONNECT, 30) yields "Reconnect in
     * 30s".
     */
    String RECONNECT = "Reconnect in %ss";
    String RECONNECT_NOW = "Reconnect now";
    String FAIL = "Fail";

    /**
     * History types run without gaps from 0 to 14, and end states below run from 0 to 10.
     */
    int XSESSION_HISTORY_TYPE_NONE = 0;
    int XSESSION_HISTORY_TYPE_SUSPENDED = 1;
    int XSESSION_HISTORY_TYPE_RESUMED = 2;
    int XSESSION_HISTORY_TYPE_JOINED = 3;
    int XSESSION_HISTORY_TYPE_UNJOINED = 4;
    int XSESSION_HISTORY_TYPE_JOIN_ACCEPTED = 5;
    int XSESSION_HISTORY_TYPE_JOIN_DENIED = 6;
    int XSESSION_HISTORY_TYPE_TERMINATED = 7;
    int XSESSION_HISTORY_TYPE_SUSPEND_TERMINATE_WARN = 8;
    int XSESSION_HISTORY_TYPE_SUSPEND_TERMINATED_WARN = 9;
    int XSESSION_HISTORY_TYPE_SUSPEND_WARN = 10;
    int XSESSION_HISTORY_TYPE_SUSPENDED_IDLE_WARN = 11;
    int XSESSION_HISTORY_TYPE_FAILED_WARN = 12;
    int XSESSION_HISTORY_TYPE_ACTIVE_TERMINATED_WARN = 13;
    int XSESSION_HISTORY_TYPE_JOIN_PROMPTED = 14;

    int XSESSION_END_STATE_UNKNOWN = 0;
    int XSESSION_END_STATE_NORMAL = 1;
    int XSESSION_END_STATE_FAILED = 2;
    int XSESSION_END_STATE_FORCED_QUIT = 3;
    int XSESSION_END_STATE_TERMINATED_BY_ADMIN = 4;
    int XSESSION_END_STATE_TERMINATED_BY_OWNER = 5;
    int XSESSION_END_STATE_TERMINATED_BY_SYSTEM = 6;
    int XSESSION_END_STATE_LAUNCH_TIMEOUT = 7;
    int XSESSION_END_STATE_SUSPEND_TIMEOUT = 8;
    int XSESSION_END_STATE_CONSOLE_DENIED = 9;
    int XSESSION_END_STATE_IDLE_TIMEOUT = 10;

    // Net connection
    byte PMSG_PROXY_LAUNCH = 17;
    byte PMSG_PROXY_SOCKET = 18;
    byte PMSG_XSTART_LAUNCH = 19;

    // Authentication
    byte PMSG_NOP = 16;
    byte PMSG_AUTH_LAUNCH = 20;
    byte PMSG_AUTH_DATA = 21;
    byte AUTH_RESULT_ECHO = 0x01;
    byte AUTH_RESULT_HUSH = 0x02;
    byte AUTH_RESULT_INFO = 0x03;
    byte AUTH_RESULT_ERRR = 0x04;
    byte AUTH_RESULT_TRCE = 0x05;

    // Session control
    byte PMSG_PROXY_SCREENSHOT = 22;
    byte PMSG_PROXY_SUSPEND = 24;
    byte PMSG_PROXY_TERMINATE = 25;
    byte PMSG_PROXY_SHARE_CONTROL = 33;
    byte PMSG_PROXY_SEND_MESSAGE = 35;
    byte PMSG_PROXY_JOIN_CONFIRM = 34;
    byte PMSG_PROXY_CHANGE_SETTINGS = 36;
    byte PMSG_PROXY_ADD_TOKEN = 23;

    byte PROXY_TOKEN_RESUME = 0x01;
    byte PROXY_TOKEN_JOIN = 0x02;
    byte PROXY_TOKEN_PANEL = 0x06;

    byte CONTROL_GRAB_INPUT = 0x01;
    byte CONTROL_DISCONNECT = 0x02;
    byte CONTROL_START = 0x03;
    byte CONTROL_PAUSE = 0x04;
    byte CONTROL_STOP = 0x05;
    byte CONTROL_LEAVE = 0x06;

    byte PROXY_TERM_BY_ADMIN = 0x01;
    byte PROXY_TERM_BY_OWNER = 0x02;
    byte PROXY_TERM_BY_SYSTEM = 0x03;


    // File
    byte PMSG_DEPLOY_PACKAGE = 28;
    byte PACKAGE_TYPE_PROXY = 1;
    byte PACKAGE_TYPE_KEYBOARD = 16;
    byte PACKAGE_TYPE_FONT = 17;
    byte PACKAGE_TYPE_ETXPM = 32;
    byte PACKAGE_TYPE_ETXAUTH = 33;
    byte PACKAGE_TYPE_ETXSCAN = 34;
    byte OBSOLETE_PACKAGE_TYPE_OPENSSL = 35;
    byte PACKAGE_TYPE_CUSTOM = 48;

    byte PMSG_LIST_DIRECTORY = 29;
    byte PMSG_GET_FILE = 43;
    byte GET_TYPE_LOG = 1;
    byte GET_TYPE_CRASHREPORT = 2;
    byte PMSG_REMOVE_DIRECTORY = 37;
    byte REMOVE_TYPE_PROXY_PACKAGE = 1;
    byte REMOVE_TYPE_CRASHREPORT = 2;

    // TLS
    byte PMSG_START_SSL = 27;
    byte PMSG_CONNECTION_AUTH = 26;
    byte CONNECTION_SERVER = 0x00;
    byte CONNECTION_CLI = 0x01;

    // Server control
    byte PMSG_SERVER_CONTROL = 30;
    byte  CONTROL_SERVER_RESTART = 0x01;
    byte  CONTROL_SERVER_STOP = 0x02;
    byte OBSOLETE_CONTROL_RELOAD_CONFIG = 0x03;
    byte  CONTROL_SERVER_STATUS = 0x04;

    byte PMSG_SERVER_TRACE = 31;
    byte TRACE_FLAG_DEBUG = 0x01;
    byte TRACE_FLAG_TRACE = 0x02;
    byte TRACE_FLAG_DBQ = 0x04;
    /**
     * Combines the three flags, 0x01 | 0x02 | 0x04 = 0x07; the cast is needed because | on bytes
     * yields an int.
     */
    byte TRACE_FLAG_ALL = (byte) (TRACE_FLAG_DEBUG | TRACE_FLAG_TRACE | TRACE_FLAG_DBQ);

    byte PMSG_SERVER_REPORT = 32;
    byte  REPORT_TYPE_SESSIONS = 0x01;              //Report Server status
    byte  REPORT_TYPE_CONNECTIONS = 0x02;           //Report list of active connections
    byte  REPORT_TYPE_NODE = 0x03;                  //Report configured Node list


    byte PMSG_CONFIG_GET = 38;
    byte PREP_CG_FLAG_INC_DEFAULT = 0x01;

    byte PMSG_CONFIG_SET = 39;
    byte PREP_CS_FLAG_RESTART = 0x01;
    byte PREP_CS_FLAG_INCOMPLETE = 0x02;
    byte PREP_CS_FLAG_DB_FAILED = 0x04;
    byte PREP_CS_FLAG_RESTART_FAILED = 0x08;

    // Scan
    byte PMSG_SCAN_LAUNCH = 40;

    // Register
    byte PMSG_REGISTER = 42;

    // Event
    byte PMSG_SUBSCRIBE_EVENTS = 41;
    byte SUBSCRIBE_XSESSION = 0x01;
    byte SUBSCRIBE_NODE_HEALTH = 0x02;
    byte SUBSCRIBE_LOG = 0x03;

    /**
     * Codes are sparse: session events 0 to 10, 16 to 20, 32, sharing events 48 to 54, node events
     * 4096 to 4100 and 65535 for unknown. Because of these gaps, parse searches by code instead of
     * indexing by position.
     */
    public enum EventType
    {
        NotUsed(0),
        ScreenshotUpdate(1),
        Started(2),
        Running(3),
        Suspended(4),
        Resumed(5),
        Terminated(6),
        Failed(7),
        Hang(8),
        Unhang(9),
        LaunchTimeout(10),
        PMCrashed(16),
        SyncXSession(17),
        SyncXSessionHistory(18),
        SyncHealth(19),
        SyncLog(20),
        PMTrace(32),
        JoinRequestAccepted(48),
        JoinRequestDenied(49),
        ShareConnected(50),
        ShareDisconnected(51),
        InputGrabbed(52),
        ShareStateChanged(53),

        JoinRequestPrompted(54),
        NodeConnected(4096),
        NodeDisconnected(4097),
        NodeStopped(4098),
        NodeScanUpdated(4099),
        NodeReady(4100),
        UnknownEvent(65535);

        private final int code;
        /**
         * Caches values() on first use so later parse calls reuse one array instead of cloning it
         * each time.
         */
        private static EventType[] ordinals = null;
        EventType(int code) {
            this.code = code;
        }

        public int getCode()
        {
            return code;
        }

        /**
         * Scans the constants in declaration order and returns the first whose code matches;
         * parse(4100) gives NodeReady, while an unlisted code such as 12 gives UnknownEvent
         * instead of null.
         */
        public static EventType parse(int code) {
            if (ordinals == null)
                ordinals = values();
            for (EventType e : ordinals) {
                if (e.getCode() == code)
                    return e;
            }
            return UnknownEvent;
        }
    }

    /**
     * The real codes 0 to 48 are declared in order, so each one's ordinal equals its code.
     * UNKNOWN_REPLY and the three negative pseudo codes come last, and fromOrdinal relies on that
     * layout.
     */
    public enum ReplyCode
    {
        SUCCESS (0),
        UNKNOWN_MESSAGE (1),
        NO_DISPLAY_AVAIL (2),
        SESSION_DIRECTORY_FAILED (3),
        PROXY_LAUNCH_FAILED (4),
        INVALID_REQUEST (5),
        PROXY_CONN_FAILED (6),
        INVALID_MESSAGE (7),
        SYSTEM_RESOURCE (8),
        SESSION_NOT_FOUND (9),
        XSTART_LAUNCH_FAILED (10),
        XSTART_FAILED (11),
        XSTART_CONN_FAILED (12),
        AUTH_LAUNCH_FAILED (13),
        AUTH_FAILED (14),
        AUTH_CONN_FAILED (15),
        CREATE_FILE_FAILED (16),
        AUTH_CONTINUE (17),
        NOT_IMPLEMENTED (18),
        PROXY_CONN_LOST (19),
        AUTH_NOT_FOUND(20),
        PROXY_FATAL_ERROR (21),
        INVALID_AUTH_DATA (22),
        TRY_AGAIN (23),
        NOT_AUTHORIZED (24),
        INVALID_TOKEN (25),
        RUNTIME_NOT_FOUND (26),
        INVALID_PATH (27),
        DEPLOY_FAILED (28),
        PACKAGE_EXIST (29),
        ACTION_NOT_AVAIL (30),
        LAUNCH_TIMEOUT (31),
        SYSTEM_ERROR (32),
        PROXY_APILEVEL (33),
        OBSOLETE_PROTOCOL (34),
        INVALID_DATA (35),
        SCAN_LAUNCH_FAILED (36),
        SCAN_FAILED (37),
        SCAN_CONN_FAILED (38),
        SCAN_RDP_NOT_POSSIBLE (39),
        ALREADY_REGISTERED (40),
        NOT_REGISTERED (41),
        OBSOLETE_PROTOCOL_MIGRATED (42),
        PREP_CONSOLE_IN_USE (43),
        PREP_CONSOLE_LOGIN_FAILED (44),
        PREP_CONSOLE_HAS_SUSPENDED (45),
        PREP_CONSOLE_HAS_SUSPENDED_NO_SHARE (46),
        PREP_RDS_SESSION_FAILED (47),
        PREP_RUNTIME_IN_USE (48),
        UNKNOWN_REPLY (65535),

        // pseudo constants
        TIMEOUT (-1),
        REJECTED (-2),
        DISCONNECTED (-3);

        private final int code;
        /**
         * Counts the trailing constants that plain indexing must not reach: UNKNOWN_REPLY,
         * TIMEOUT, REJECTED and DISCONNECTED. It has to match any constants added after
         * PREP_RUNTIME_IN_USE.
         */
        private static final int TOTAL_PSEUDO_REPLY_DEFINED = 4;
        private static ReplyCode[] ordinals = null;
        ReplyCode(int code) {
            this.code = code;
        }

        /**
         * Takes a position rather than a code, which works only because ordinal and code coincide
         * for 0 to 48. Negative values -1 to -3 map straight to the pseudo constants.
         */
        public static ReplyCode fromOrdinal(int ordinal)
        {
            if (ordinals == null)
                ordinals = values();
            if (ordinal == -1)
                return TIMEOUT;
            if (ordinal == -2)
                return REJECTED;
            if (ordinal == -3)
                return DISCONNECTED;
            // With 53 constants the cut-off is 53 - 4 = 49, so 49 or 65535 gives UNKNOWN_REPLY and
            // 14 gives AUTH_FAILED. A negative value other than -1 to -3, such as -4, reaches the
            // array index and throws ArrayIndexOutOfBoundsException.
            if (ordinal >= ordinals.length - TOTAL_PSEUDO_REPLY_DEFINED)
                return UNKNOWN_REPLY;
            return values()[ordinal];
        }
    }
}
