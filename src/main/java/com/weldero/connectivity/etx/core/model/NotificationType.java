/*
 * Enumerates notification kinds, each tied to a fixed integer code that parse turns back into a
 * constant, with unknown codes becoming NOP. The two isEnabled overloads gate a kind against
 * either the system-wide NtfSettings or a user's UserNtfSettings; several kinds share one flag,
 * and kinds with no case of their own fall through to enabled. isUserEmailCopyType and
 * isPushToNode classify kinds by fixed lists, and getEMailNotifcation folds the session-sharing
 * kind onto its email counterpart. The only mutable state is the array parse fills on first use.
 */
package com.weldero.connectivity.etx.core.model;

public enum NotificationType {
	/**
	 * Fallback of parse for any code no constant carries; the codes skip some numbers (206, 219,
	 * 220, 222, 303), so those also come back as NOP.
	 */
	NOP(0),
	SessionTerminatedByAdmin(100),
	SessionSuspendedMore(101),
	SessionAutoSuspended(102),
	SessionSuspendedByAdmin(103),
	ProfileEditedByAdmin(104),
	RestAccessTokenGenerated(105),
	SuspendedSessionTerminatedInactivity(106),
	SuspendedSessionWillTerminatedInactivityM(107),
	SuspendedSessionWillTerminatedInactivityH(108),
	SuspendedSessionWillTerminatedInactivityD(109),
	SingleUseApiKeyGenerated(110),
	MultipleUseApiKeyGenerated(111),
	YourAccountUnlockAuto(112),
	YourAccountIsLocked(113),
	ActiveSessionTerminatedInactivity(114),
	SessionReassignedTo(115),
	SessionReassignedFrom(116),
	LicenseUsage(200),
	UserSessions(201),
	CpuUsage(202),
	ProxyCrash(203),
	EtxServerStarted(204),
	NodeUnreachable(205),
	ProxyManagerCrash(207),
	ProxyManagerCrashDetail(208),
	GlobalLicenseUsage(209),
	LocalLicenseUsage(210),
	LicenseMemberRegistered(211),
	LicenseServerConnectionLost(212),
	LicenseInitErrorServer(213),
	LicenseInitErrorClient(214),
	LicenseServerConnectionReEstablished(215),
	ServerSpaceUsage(216),
	UserAccountUnlockedAuto(217),
	UserAccountIsLocked(218),
	LicenseServerNotReachable(221),
	ClusterServerUnreachable(223),
	ClusterServerConnectionReEstablished(224),
	NodeSpaceUsage(225),
	NodeReConnectedAfterUnreachable(226),
	ServerCpuUsage(227),
	ServerMemoryUsage(228),
	ETAdminEmail(300),
	ETUserEmail(301),
	NTSessionShared(302),				// NTF
	ETSessionShared(304),				// email to shared user
	ETEmailFooter(305),
	GeneratedTimeOnNode(306),
	INTERNALHistoryNodeConnected(900);

	/**
	 * Code matched by parse; if two constants shared a value, parse would only ever return the
	 * earlier one in declaration order.
	 */
	private int val;
	
	NotificationType(int val) {
		this.val = val;
	}
	
    public int val() {
        return val;
    }
    
    /**
     * Related kinds share one flag, e.g. LicenseUsage, GlobalLicenseUsage and LocalLicenseUsage
     * all read isLicenseUsage, and EtxServerStarted reads isEtxServerRestarted. Kinds without a
     * case of their own, such as ServerMemoryUsage or YourAccountIsLocked, reach default and count
     * as enabled, as do NOP and the listed session kinds; settings is read only on the flag-backed
     * branches.
     */
    public boolean isEnabled(NtfSettings settings) {
    	switch (this) {
			case GlobalLicenseUsage:
			case LocalLicenseUsage:
			case LicenseUsage:
				return settings.isLicenseUsage();
			case UserSessions:
				return settings.isUserSessions();
			case CpuUsage:
				return settings.isCpuUsage();
			case ProxyCrash:
				return settings.isProxyCrash();
			case EtxServerStarted:
				return settings.isEtxServerRestarted();
			case ClusterServerUnreachable:
				return settings.isServerUnreachable();
			case ClusterServerConnectionReEstablished:
				return settings.isServerConnected();
			case LicenseServerConnectionLost:
			case LicenseServerNotReachable:
				return settings.isLicenseServerUnreachable();
			case LicenseServerConnectionReEstablished:
				return settings.isLicenseServerConnectionEstablished();
			case LicenseMemberRegistered:
				return settings.isLicenseMemberRegistered();
			case LicenseInitErrorClient:
			case LicenseInitErrorServer:
				return settings.isLicenseInitError();
			case UserAccountUnlockedAuto:
			case UserAccountIsLocked:
				return settings.isUserAccountLocked();
			case ServerSpaceUsage:
				return settings.isServerFreeSpace();
			case ServerCpuUsage:
				return settings.isServerCpuUsage();
			case NodeSpaceUsage:
				return settings.isNodeFreeSpace();
			case NodeUnreachable:
				return settings.isNodeUnreachable();
			case NodeReConnectedAfterUnreachable:
				return settings.isNodeReconnected();
			case ProxyManagerCrash:
			case ProxyManagerCrashDetail:
				return settings.isProxyManagerCrash();
			case NOP:
			case SessionTerminatedByAdmin:
			case SessionSuspendedMore:
			case SessionAutoSuspended:
			case SessionSuspendedByAdmin:
			case ProfileEditedByAdmin:
			case RestAccessTokenGenerated:
			case SuspendedSessionTerminatedInactivity:
			case SuspendedSessionWillTerminatedInactivityM:
			case SuspendedSessionWillTerminatedInactivityH:
			case SuspendedSessionWillTerminatedInactivityD:
			case ActiveSessionTerminatedInactivity:
			case NTSessionShared:
			case INTERNALHistoryNodeConnected:
			default:
				return true;
		}
    }

    /**
     * NOP is the only kind this overload always disables; the user kinds read their own flags,
     * with the three token and API key kinds sharing isRestTokenGenerated and the three
     * WillTerminated variants sharing isWillTerminatedInactivity. ProxyCrash is the one system
     * kind gated here; every other system or email kind, and YourAccountUnlockAuto, which has no
     * case, returns true.
     */
    public boolean isEnabled(UserNtfSettings settings) {
    	switch (this) {
			case NOP:
				return false;
			case YourAccountIsLocked:
				return settings.isAccountLocked();
			case SessionTerminatedByAdmin:
				return settings.isTerminatedAdmin();
			case SessionSuspendedMore:
				return settings.isSuspendedMore();
			case SessionAutoSuspended:
				return settings.isSuspendedAuto();
			case SessionSuspendedByAdmin:
				return settings.isSuspendedAdmin();
			case ProfileEditedByAdmin:
				return settings.isProfileEditedAdmin();
			case RestAccessTokenGenerated:
			case SingleUseApiKeyGenerated:
			case MultipleUseApiKeyGenerated:
				return settings.isRestTokenGenerated();
			case SuspendedSessionTerminatedInactivity:
				return settings.isTerminatedInactivity();
			case SuspendedSessionWillTerminatedInactivityM:
			case SuspendedSessionWillTerminatedInactivityH:
			case SuspendedSessionWillTerminatedInactivityD:
				return settings.isWillTerminatedInactivity();
			case ActiveSessionTerminatedInactivity:
				return settings.isActiveTerminatedInactivity();
			case SessionReassignedTo:
			case SessionReassignedFrom:
				return settings.isSessionReassigned();
			case ProxyCrash:
				return settings.isProxyCrashMessage();
			case UserSessions:
			case CpuUsage:
			case LicenseUsage:
			case EtxServerStarted:
			case NodeUnreachable:
			case ProxyManagerCrash:
			case ProxyManagerCrashDetail:
			case GlobalLicenseUsage:
			case LocalLicenseUsage:
			case LicenseMemberRegistered:
			case LicenseServerConnectionLost:
			case LicenseInitErrorServer:
			case LicenseInitErrorClient:
			case LicenseServerConnectionReEstablished:
			case ServerSpaceUsage:
			case UserAccountUnlockedAuto:
			case UserAccountIsLocked:
			case LicenseServerNotReachable:
			case ClusterServerUnreachable:
			case ClusterServerConnectionReEstablished:
			case NodeSpaceUsage:
			case NodeReConnectedAfterUnreachable:
			case ServerCpuUsage:
			case ServerMemoryUsage:
			case ETAdminEmail:
			case ETUserEmail:
			case NTSessionShared:
			case ETSessionShared:
			case ETEmailFooter:
			case INTERNALHistoryNodeConnected:
			default:
				return true;
		}
    }
	
    /**
     * True only for ProxyCrash, ETUserEmail, YourAccountIsLocked and the kinds with codes 100 to
     * 111 and 114; every other kind, including 112, 115 and 116, returns false.
     */
    public boolean isUserEmailCopyType() {
    	switch (this) {
    		case ProxyCrash:
    		case YourAccountIsLocked:
    		case SessionTerminatedByAdmin:
    		case SessionSuspendedMore:
    		case SessionAutoSuspended:
    		case SessionSuspendedByAdmin:
    		case ProfileEditedByAdmin:
    		case RestAccessTokenGenerated:
    		case SingleUseApiKeyGenerated:
    		case MultipleUseApiKeyGenerated:
    		case SuspendedSessionTerminatedInactivity:
    		case SuspendedSessionWillTerminatedInactivityM:
    		case SuspendedSessionWillTerminatedInactivityH:
    		case SuspendedSessionWillTerminatedInactivityD:
    		case ActiveSessionTerminatedInactivity:
    		case ETUserEmail:
    			return true;
    		default:
    			return false;
    	}
    }

    /*
     * Consolidate notification types which are used for the same purposes.
     */
    public NotificationType getEMailNotifcation() {
    	// For example NTSessionShared (302) yields ETSessionShared (304); every other constant
    	// maps to itself, so calling it twice gives the same result as once.
    	switch (this) {
			case NTSessionShared:
				return ETSessionShared;
			default:
				return this;
    	}
    }
    
    /**
     * Filled on the first parse call, so later lookups skip the new array that values() returns on
     * each call.
     */
    private static NotificationType[] values = null;
	/**
	 * Linear scan returning the first constant whose code equals val; parse(207) gives
	 * ProxyManagerCrash, while parse(206) finds nothing and gives NOP.
	 */
	static public NotificationType parse(int val) {
		if (values == null) {
			values = NotificationType.values();
		}
		for (NotificationType e : values) {
			if (e.val == val) {
				return e;
			}
		}
		return NOP;
	}
	
    /**
     * Every listed kind and the default branch return false, so NOP is the only constant for which
     * this yields true.
     */
    public boolean isPushToNode() {
    	switch (this) {
    		case NOP:
    			return true;
    		case YourAccountIsLocked:
    		case SessionTerminatedByAdmin:
    		case SessionSuspendedMore:
    		case SessionAutoSuspended:
    		case SessionSuspendedByAdmin:
    		case ProfileEditedByAdmin:
    		case RestAccessTokenGenerated:
    		case SingleUseApiKeyGenerated:
    		case MultipleUseApiKeyGenerated:
    		case SuspendedSessionTerminatedInactivity:
    		case SuspendedSessionWillTerminatedInactivityM:
    		case SuspendedSessionWillTerminatedInactivityH:
    		case SuspendedSessionWillTerminatedInactivityD:
    		case ActiveSessionTerminatedInactivity:
    		case SessionReassignedTo:
    		case SessionReassignedFrom:
				return false;
    		default:
    			return false;
    	}
    }

}
