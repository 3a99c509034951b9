/*
 * Lists every core event type and gives those raised by a node the numeric code they arrive with,
 * so parse can turn an incoming code into a type; types raised only by the core get -1 and are
 * referred to by name.
 */
package com.weldero.connectivity.etx.core.events;

/**
 * Types of core events. Types raised by a node carry the TXPMConstants.EventType code they come from.
 */
public enum EventType {
    SessionScreenshotUpdate(1),
    SessionStarted(2),
    SessionRunning(3),
    SessionSuspended(4),
    SessionResumed(5),
    SessionTerminated(6),
    SessionCrashed(7),
    SessionHang(8),
    SessionUnhang(9),
    SessionLaunchFailure(10),
    /**
     * Sharing and join events use 48 to 54, so codes 11 to 47 belong to no type and parse returns
     * null for them.
     */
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

    /**
     * From here on the no-argument constructor assigns -1, which parse excludes, so none of these
     * types can come from a node code.
     */
    SessionLaunched,
    SessionChanged,
    SessionControlSuspendFailure,
    SessionControlTerminateFailure,
    DeployingRuntime,
    XStartFailure,
    SshSessionUpdate,
    ShareInvited,
    ShareInviteeCleared,
    ShareRemoved,
    NodeConfigChanged,
    AuthenticationStep,
    NewUserRegistered,
    UserLoggedOut,
    CurrentUserLoggedOut,
    UserDeleted,
    CurrentUserDeleted,
    UserSettingsChanged,
    UserSettingsSaved,
    CoreSettingsChanged,
    CoreSettingsSaved,
    ServerSettingsChanged,
    ServerPortsChanged,
    DashboardPortsDisabled,
    SMPortsDisabled,
    ServerMaintenanceOn,
    ServerServiceModeOn,
    ServerServiceModeOff,
    AuditLogPurged,
    UILicenseUsageUpdated,
    MessageArrived,
    MessageRead,
    MessageDeleted,
    ProfileCreated,
    ProfileRemoved,
    RuntimePackageChanged,
    Replication,
    LauncherReady,
    LauncherStartLaunch,
    LauncherEndLaunchSuccess,
    LauncherEndLaunchError,
    LauncherStartClearCache,
    LauncherEndClearCacheSuccess,
    LauncherEndClearCacheError,
    LauncherSelectNodeBegin,
    LauncherSelectNodeComplete,
    LauncherSelectNodeError,
    LauncherSelectNodeGroupBegin,
    LauncherSelectNodeGroupComplete,
    LauncherSelectNodeGroupError;

    private final int code;

    EventType() {
        this(-1);
    }

    EventType(int code) {
        this.code = code;
    }

    /**
     * Maps a TXPM event code to its event type, or null for a code no type carries.
     */
    public static EventType parse(int code) {
        // Negative codes return null without searching, which keeps -1 from matching the first
        // code-less type; otherwise the first type in declaration order with that code wins, e.g.
        // 4097 gives NodeDisconnected.
        if (code >= 0) {
            for (EventType t : values()) {
                if (t.code == code) {
                    return t;
                }
            }
        }
        return null;
    }
}
