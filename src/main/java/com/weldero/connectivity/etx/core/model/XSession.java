/*
 * Holds one X session's state code, node, owner, client, suspension, sharing, timing and launch
 * data as plain properties and derives readable views from them. The state int is read only by
 * comparing it with the launching and suspended constants. The suspend reason and sharing state
 * are kept as int ordinals that getters map back to their enums with range checks, so reordering
 * or inserting enum constants changes what stored values mean. Titles, display and toString are
 * built on demand from the description, profile name, node hostname and display number. A Context
 * created with each instance carries the options of one update and is left out of JSON.
 */
package com.weldero.connectivity.etx.core.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * A running or suspended X session on a node, as the server lists and controls it, with what the
 * current user may see of its sharing.
 */
public class XSession extends Entity {

    private static final long serialVersionUID = 1L;

    /**
     * Sharing state of the session; the stored value is the ordinal.
     */
    public enum SharingState {
        /**
         * Ordinal 0, which is also the default of sharingStateValue; isShared counts every other
         * value, known or not, as shared.
         */
        Stopped,
        Shared,
        Paused
    }

    /**
     * Why a session was suspended; the stored code is the ordinal, 0 when it was not.
     */
    public enum SuspendReason {
        /**
         * Ordinal 0; getSuspendReason also returns it for codes that are 0, negative, or at least
         * the number of constants.
         */
        none,
        screensaver,
        user_initiated,
        user_initiated_with_desc,
        remote_user,
        autosuspend,
        disconnected_desktop,
        bywindowsdirectaccess
    }

    /** State of a session being launched. */
    private static final int STATE_LAUNCHING = 0;
    /** State of a suspended session. */
    private static final int STATE_SUSPENDED = 3;

    /**
     * Per-call options of a session update.
     */
    public static class Context implements java.io.Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Defaults to false on each new Context.
         */
        private boolean renameSession;

        /** True when the update renames the session (its SuspendDescription). */
        public boolean isRenameSession() {
            return renameSession;
        }

        public void setRenameSession(boolean renameSession) {
            this.renameSession = renameSession;
        }
    }

    /**
     * Raw state code; only 0 and 3 have names here, any other non-negative value reads as active,
     * and a negative one reads as neither launching, suspended nor active.
     */
    private int state;
    /**
     * May be null; getNodeId then returns null, and getDisplay prints the hostname as "null".
     */
    private SimpleNode node;
    private boolean nodeReady;
    private ETXID ownerId;
    private String login;
    private ETXID profileId;
    private String profileName;
    private int displayNumber;
    private String version;
    private int clientType;
    private String clientVersion;
    private String clientIP;
    private int clientPort;
    /**
     * Raw code, mapped to SuspendReason only when read through getSuspendReason.
     */
    private int suspendReason;
    private String suspendDescription;
    private String suspendUserName;
    private String suspendRemoteIP;
    private String sharingControl;
    /**
     * Raw sharing code, 0 (Stopped) by default; getSharingState, isShared and isSharedByMe all
     * read it.
     */
    private int sharingStateValue;
    /**
     * Boxed so it can stay null, unlike the int fields, which default to 0.
     */
    private Integer joinState;
    private String joinToken;
    private boolean ownSession;
    private boolean shareToMe;
    private boolean privateSession;
    private boolean shareSuspended;
    private boolean collaborative;
    private boolean promptOwnerToJoin;
    private Boolean allowParticipantToShare;
    private boolean directAppMode;
    private String directWindowsAccess;
    private Date timeStart;
    private Date timeLastSuspend;
    private Date timeLastResume;
    private Date timeIdleStarted;
    private int totalIdle;
    private int totalSuspend;
    private Date updated;
    private String launchCmdLine;
    private String uriEtxLauncher;
    private String uriEtxWebClient;
    private List<AttributeEntity> dynamicAttrs;
    /**
     * Built with the object and never replaced here, as there is no setter; options are changed on
     * the returned instance.
     */
    @JsonIgnore
    private Context context = new Context();

    /**
     * Leaves state at 0, so a new session reads as launching, and also as active.
     */
    public XSession() {
    }

    public XSession(int state, SimpleNode node) {
        this.state = state;
        this.node = node;
    }

    /**
     * The session id as the node knows it.
     */
    public String getXSessionId() {
        // String form of the entity id, or null before an id is set; toString builds on this.
        return getId() == null ? null : getId().toString();
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Same value as the state.
     */
    public void setStatus(int status) {
        // Writes the same field as setState, so whichever of the two runs last decides the state.
        this.state = status;
    }

    public boolean isLaunching() {
        return state == STATE_LAUNCHING;
    }

    public boolean isSuspended() {
        return state == STATE_SUSPENDED;
    }

    /**
     * Running, including while still launching.
     */
    public boolean isActive() {
        // With 0 as launching and 3 as suspended, state 0, 1, 2 or 7 gives true, while 3 or -1
        // gives false.
        return state >= STATE_LAUNCHING && state != STATE_SUSPENDED;
    }

    public SimpleNode getNode() {
        return node;
    }

    public void setNode(SimpleNode node) {
        this.node = node;
    }

    @JsonIgnore
    public SimpleNode getSimpleNode() {
        return node;
    }

    public ETXID getNodeId() {
        // Null when the session has no node, instead of throwing.
        return node == null ? null : node.getId();
    }

    public boolean isNodeReady() {
        return nodeReady;
    }

    public void setNodeReady(boolean nodeReady) {
        this.nodeReady = nodeReady;
    }

    public ETXID getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(ETXID ownerId) {
        this.ownerId = ownerId;
    }

    /**
     * Login of the owner.
     */
    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public ETXID getProfileId() {
        return profileId;
    }

    public void setProfileId(ETXID profileId) {
        this.profileId = profileId;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    /**
     * What users call the session: its description when one was given, else the profile name.
     */
    public String getSessionTitle() {
        // isNotEmpty treats null and "" as missing, but " " counts as a description; with no
        // description and profile "Editor" the result is "Editor", and with both null it is null.
        return StringUtils.isNotEmpty(suspendDescription) ? suspendDescription : profileName;
    }

    /**
     * The session title followed by its display, e.g. "Editor (host1:2)".
     */
    public String getTitle() {
        // A null session title yields "null (host1:2)", since string concatenation prints null.
        return getSessionTitle() + " (" + getDisplay() + ")";
    }

    public int getDisplayNumber() {
        return displayNumber;
    }

    public void setDisplayNumber(int displayNumber) {
        this.displayNumber = displayNumber;
    }

    /**
     * "hostname:displayNumber" of the X display.
     */
    public String getDisplay() {
        // String concatenation turns a missing node into "null", giving e.g. "null:2" rather than
        // failing.
        return (node == null ? null : node.getHostname()) + ":" + displayNumber;
    }

    /**
     * Runtime version of the session's proxy.
     */
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getClientType() {
        return clientType;
    }

    public void setClientType(int clientType) {
        this.clientType = clientType;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public String getClientIP() {
        return clientIP;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public int getClientPort() {
        return clientPort;
    }

    public void setClientPort(int clientPort) {
        this.clientPort = clientPort;
    }

    /**
     * An unknown code reads as none.
     */
    public SuspendReason getSuspendReason() {
        // There are 8 reasons, indices 0 to 7: code 3 gives user_initiated_with_desc, while 0, -1
        // and 8 all give none.
        return suspendReason > 0 && suspendReason < SuspendReason.values().length
                ? SuspendReason.values()[suspendReason] : SuspendReason.none;
    }

    public void setSuspendReason(int suspendReason) {
        this.suspendReason = suspendReason;
    }

    public String getSuspendDescription() {
        return suspendDescription;
    }

    public void setSuspendDescription(String suspendDescription) {
        this.suspendDescription = suspendDescription;
    }

    public String getSuspendUserName() {
        return suspendUserName;
    }

    public void setSuspendUserName(String suspendUserName) {
        this.suspendUserName = suspendUserName;
    }

    /**
     * Address of the client that asked for the suspension.
     */
    public String getSuspendRemoteIP() {
        return suspendRemoteIP;
    }

    public void setSuspendRemoteIP(String suspendRemoteIP) {
        this.suspendRemoteIP = suspendRemoteIP;
    }

    /**
     * Token of the participant in control of a shared session.
     */
    public String getSharingControl() {
        return sharingControl;
    }

    public void setSharingControl(String sharingControl) {
        this.sharingControl = sharingControl;
    }

    /**
     * Null when the stored value is no known state.
     */
    public SharingState getSharingState() {
        // Value 0 gives Stopped, 1 Shared and 2 Paused; 3 or -1 gives null, even though isShared
        // reports such a value as shared.
        return sharingStateValue >= 0 && sharingStateValue < SharingState.values().length
                ? SharingState.values()[sharingStateValue] : null;
    }

    public int getSharingStateValue() {
        return sharingStateValue;
    }

    public void setSharingStateValue(int sharingStateValue) {
        this.sharingStateValue = sharingStateValue;
    }

    public boolean isShared() {
        // Compares the raw value with 0, so an unknown value such as 5 counts as shared.
        return sharingStateValue != SharingState.Stopped.ordinal();
    }

    /**
     * State of the current user's access to a session shared to them, a ShareUser.State value.
     */
    public Integer getJoinState() {
        return joinState;
    }

    public void setJoinState(Integer joinState) {
        this.joinState = joinState;
    }

    public String getJoinToken() {
        return joinToken;
    }

    public void setJoinToken(String joinToken) {
        this.joinToken = joinToken;
    }

    public boolean isOwnSession() {
        return ownSession;
    }

    public void setOwnSession(boolean ownSession) {
        this.ownSession = ownSession;
    }

    public boolean isSharedToMe() {
        return shareToMe;
    }

    public void setShareToMe(boolean shareToMe) {
        this.shareToMe = shareToMe;
    }

    public boolean isSharedByMe() {
        // Needs ownership and any non-zero sharing value; e.g. an own session whose value is 2
        // (Paused) counts as shared by me.
        return ownSession && isShared();
    }

    public boolean isPrivateSession() {
        return privateSession;
    }

    public void setPrivateSession(boolean privateSession) {
        this.privateSession = privateSession;
    }

    /**
     * True when the session may be shared while suspended.
     */
    public boolean isShareSuspended() {
        return shareSuspended;
    }

    public void setShareSuspended(boolean shareSuspended) {
        this.shareSuspended = shareSuspended;
    }

    public boolean isCollaborative() {
        return collaborative;
    }

    public void setCollaborative(boolean collaborative) {
        this.collaborative = collaborative;
    }

    /**
     * True when the owner must accept each participant who joins.
     */
    public boolean isPromptOwnerToJoin() {
        return promptOwnerToJoin;
    }

    public void setPromptOwnerToJoin(boolean promptOwnerToJoin) {
        this.promptOwnerToJoin = promptOwnerToJoin;
    }

    /**
     * Null when the profile does not say.
     */
    public Boolean getAllowParticipantToShare() {
        return allowParticipantToShare;
    }

    public void setAllowParticipantToShare(Boolean allowParticipantToShare) {
        this.allowParticipantToShare = allowParticipantToShare;
    }

    public boolean isDirectAppMode() {
        return directAppMode;
    }

    public void setDirectAppMode(boolean directAppMode) {
        this.directAppMode = directAppMode;
    }

    public String getDirectWindowsAccess() {
        return directWindowsAccess;
    }

    public void setDirectWindowsAccess(String directWindowsAccess) {
        this.directWindowsAccess = directWindowsAccess;
    }

    public Date getTimeStart() {
        return timeStart;
    }

    public void setTimeStart(Date timeStart) {
        this.timeStart = timeStart;
    }

    public Date getTimeLastSuspend() {
        return timeLastSuspend;
    }

    public void setTimeLastSuspend(Date timeLastSuspend) {
        this.timeLastSuspend = timeLastSuspend;
    }

    public Date getTimeLastResume() {
        return timeLastResume;
    }

    public void setTimeLastResume(Date timeLastResume) {
        this.timeLastResume = timeLastResume;
    }

    public Date getTimeIdleStarted() {
        return timeIdleStarted;
    }

    public void setTimeIdleStarted(Date timeIdleStarted) {
        this.timeIdleStarted = timeIdleStarted;
    }

    public int getTotalIdle() {
        return totalIdle;
    }

    public void setTotalIdle(int totalIdle) {
        this.totalIdle = totalIdle;
    }

    public int getTotalSuspend() {
        return totalSuspend;
    }

    public void setTotalSuspend(int totalSuspend) {
        this.totalSuspend = totalSuspend;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public String getLaunchCmdLine() {
        return launchCmdLine;
    }

    public void setLaunchCmdLine(String launchCmdLine) {
        this.launchCmdLine = launchCmdLine;
    }

    public String getUriEtxLauncher() {
        return uriEtxLauncher;
    }

    public void setUriEtxLauncher(String uriEtxLauncher) {
        this.uriEtxLauncher = uriEtxLauncher;
    }

    public String getUriEtxWebClient() {
        return uriEtxWebClient;
    }

    public void setUriEtxWebClient(String uriEtxWebClient) {
        this.uriEtxWebClient = uriEtxWebClient;
    }

    /**
     * The session's own attribute values, such as SuspendTimeout or RestrictSharingToGroup.
     */
    public List<AttributeEntity> getDynamicAttrs() {
        return dynamicAttrs;
    }

    public void setDynamicAttrs(List<AttributeEntity> dynamicAttrs) {
        this.dynamicAttrs = dynamicAttrs;
    }

    /**
     * Returns the held instance itself, so changes made on it stay with this session object.
     */
    public Context getContext() {
        return context;
    }

    @Override
    public String toString() {
        // Id and display joined by "@"; an id "42" on host1 display 2 gives "42@host1:2", and a
        // missing id or node shows as "null".
        return getXSessionId() + "@" + getDisplay();
    }
}
