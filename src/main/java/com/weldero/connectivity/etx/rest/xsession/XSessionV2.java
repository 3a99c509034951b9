/*
 * Carries one session's data for the REST layer as a bean that Jackson turns into JSON, with
 * Swagger examples for the API model. Callers fill it through setters, mostly the time* dates and
 * plain values, while many getters compute their result instead of reading the field of the same
 * name. The start, last-suspend, last-resume and last-hang instants are each exposed under four
 * names from one time* field, with the *Timestamp getters formatted through
 * CustomDefaultTZDateSerializer. The current time is read from the clock, the creation date is
 * computed from profileId, and ip, display, cpu and status mirror clientIP, displayNumber,
 * cpuUsage and state. A session can also hold child sessions, node records and node groups.
 */
package com.weldero.connectivity.etx.rest.xsession;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.rest.CustomDefaultTZDateSerializer;
import com.weldero.connectivity.etx.rest.node.NodeGroupRecordV2;
import com.weldero.connectivity.etx.rest.node.NodeRecordV2;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class XSessionV2 implements Serializable {
	
	/**
	 * Fixed at 1, so Java serialization treats every build of this class as the same version no
	 * matter how the fields change.
	 */
	private static final long serialVersionUID = 1L;
	
	public enum SharingState {
	    Stopped,
	    Shared,
	    Paused
	}

	@ApiModelProperty(example = "12345678-1234-5678-1234-567812345678")
	private String id;
	@ApiModelProperty(example = "12345678-1234-5678-1234-567812345678")
	private String userId;
	private String userName;
	private String login;

	@ApiModelProperty(example = "12345678-1234-5678-1234-567812345678")
	private String profileId;
	private String profileName;
	@ApiModelProperty(example = "2021-11-15T16:21:11.148Z")
	private Date created; // converted from profileId
	private int display;
	private int displayNumber;
	private int status;
	private int state;
	private int sharingState;
	private String ip;
	private String clientIP;
	private int clientPort;
	private int clientType;
	private int launchType;
	private String clientVersion;
	private String version;
	private int cpu;
	private int cpuUsage;
	private int memoryUsage;
	/**
	 * Boxed, unlike the int metrics, so it stays null until setBandWidth is called and null is
	 * then distinct from 0.
	 */
	private Double bandWidth;
	private Integer responseTime;
	private boolean connected;
	private int vmSize;
    /**
     * From here to lastHangTimestamp each date comes as a pair: the plain name's example is epoch
     * milliseconds and the *Timestamp name's example is an ISO-8601 string; the getters below fill
     * both from the time* fields or the clock.
     */
    @ApiModelProperty(example = "1636992723597")
	private Date currentTime;
	@ApiModelProperty(example = "2021-11-15T16:21:11.148Z")
    private Date currentTimestamp;
    @ApiModelProperty(example = "1636992723597")
	private Date start;
	@ApiModelProperty(example = "2021-11-15T16:21:11.148Z")
    private Date startTimestamp;
    @ApiModelProperty(example = "1636992723597")
	private Date lastSuspended;
	@ApiModelProperty(example = "2021-11-15T16:21:11.148Z")
    private Date lastSuspendedTimestamp;
    @ApiModelProperty(example = "1636992723597")
	private Date lastResume;
	@ApiModelProperty(example = "2021-11-15T16:21:11.148Z")
    private Date lastResumeTimestamp;
    @ApiModelProperty(example = "1636992723597")
	private Date lastHang;
	@ApiModelProperty(example = "2021-11-15T16:21:11.148Z")
    private Date lastHangTimestamp;

    /**
     * These time* fields are the ones the setters fill; each *Timestamp twin's getter, like the
     * plain and *Timestamp getters above, reads the time* value.
     */
    @ApiModelProperty(example = "1636992723597")
	private Date timeStart;
	private Date timeStartTimestamp;
    @ApiModelProperty(example = "1636992723597")
	private Date timeLastSuspend;
	private Date timeLastSuspendTimestamp;
    @ApiModelProperty(example = "1636992723597")
	private Date timeLastResume;
	private Date timeLastResumeTimestamp;
    @ApiModelProperty(example = "1636992723597")
	private Date timeLastHang;
	private Date timeLastHangTimestamp;
    @ApiModelProperty(example = "1636992723597")
	private Date timeIdleStarted;
	private Date timeIdleStartedTimestamp;
	
	private int totalIdle;
	private int totalSuspend;
	private int totalActive;
    @ApiModelProperty(example = "1636992723597")
	private Date updated;
	private String profileIcon;
	private Boolean ownSession;
	private String ownerDisplayName;
	private String joinToken;
	private String suspendDescription;
	private int suspendReason;
	private String suspendRemoteIP;
	private String suspendUserName;
    @ApiModelProperty(example = "1636992723597")
	private Date serverDate;
    @ApiModelProperty(example = "1636992723597")
	private Date screenshotUpdated;
	private long screenshotSize;
	private String runtimeVersion;
	private boolean privateSession;
	private boolean shareSuspended;
	private String thumbnailB64;
	private String launchCmdLine;
	private String uriEtxLauncher;
	private String uriEtxWebClient;
	private String directWindowsAccess;
	private String startupMode;
	private XSessionNodeV2 node;
	private List<XSessionV2> sessions;
	private List<NodeRecordV2> nodes;
	private List<NodeGroupRecordV2> nodeGroups;

	/**
	 * Reads timeIdleStarted and is null while that is unset; Jackson names the property after the
	 * getter, so renaming it changes the JSON key.
	 */
	@JsonSerialize(using = CustomDefaultTZDateSerializer.class)
	public Date getTimeIdleStartedTimestamp() {
		return timeIdleStarted;
	}

	@JsonSerialize(using = CustomDefaultTZDateSerializer.class)
	public Date getTimeLastResumeTimestamp() {
		return timeLastResume;
	}

	@JsonSerialize(using = CustomDefaultTZDateSerializer.class)
	public Date getTimeLastSuspendTimestamp() {
		return timeLastSuspend;
	}

	/**
	 * Same instant as getTimeLastResume under the key lastResume, written with Jackson's default
	 * Date handling rather than the custom serializer; setTimeLastResume changes all four resume
	 * getters together.
	 */
	public Date getLastResume() {
		return this.timeLastResume;
	}
	
	/**
	 * Same value as getLastResume, but formatted by CustomDefaultTZDateSerializer, which gives
	 * clients two renderings of one instant.
	 */
	@JsonSerialize(using = CustomDefaultTZDateSerializer.class)
	public Date getLastResumeTimestamp() {
		return this.timeLastResume;
	}

	@JsonSerialize(using = CustomDefaultTZDateSerializer.class)
	public Date getTimeStartTimestamp() {
		return timeStart;
	}

	@JsonSerialize(using = CustomDefaultTZDateSerializer.class)
	public Date getTimeLastHangTimestamp() {
		return timeLastHang;
	}

	/**
	 * Reads timeStart, so setTimeStart moves this, getStartTimestamp, getTimeStartTimestamp and
	 * getTimeStart at once.
	 */
	public Date getStart() {
		return this.timeStart;
	}
	
	@JsonSerialize(using = CustomDefaultTZDateSerializer.class)
	public Date getStartTimestamp() {
		return this.timeStart;
	}

	/**
	 * Reads the clock on each call, so this and getCurrentTimestamp during one serialization can
	 * differ by a few milliseconds; the result is not stored.
	 */
	public Date getCurrentTime() {
		return new Date();
	}
	
	@JsonSerialize(using = CustomDefaultTZDateSerializer.class)
	public Date getCurrentTimestamp() {
		return new Date();
	}

	/**
	 * Reads timeLastSuspend; the suspend instant, like the other three, has one setter behind four
	 * getters.
	 */
	public Date getLastSuspended() {
		return this.timeLastSuspend;
	}
	
	@JsonSerialize(using = CustomDefaultTZDateSerializer.class)
	public Date getLastSuspendedTimestamp() {
		return this.timeLastSuspend;
	}

	/**
	 * Reads timeLastHang, giving null while setTimeLastHang has not been called.
	 */
	public Date getLastHang() {
		return this.timeLastHang;
	}
	@JsonSerialize(using = CustomDefaultTZDateSerializer.class)
	public Date getLastHangTimestamp() {
		return this.timeLastHang;
	}

	/**
	 * Serialized as a string with minute precision, so a creation instant of 16:21:11.148 on a day
	 * is written as that date with 16:21 and the seconds dropped.
	 */
	@JsonFormat(shape=JsonFormat.Shape.STRING, pattern="yyyy-MM-dd HH:mm")
	public Date getCreated() {
		// Without a profileId there is nothing to derive a date from, so the property is null
		// rather than an error.
		if (this.profileId == null) {
			return null;
		}
		// Recomputed on every call by parsing profileId as an ETXID and converting it to a Date;
		// nothing is cached, so a later setProfileId changes the result.
		return ETXID.fromString(this.profileId).toDate();
	}

	/**
	 * Boxed, so null is passed through unchanged when no response time has been set.
	 */
	public Integer getResponseTime() {
		return responseTime;
	}

	public void setResponseTime(Integer responseTime) {
		this.responseTime = responseTime;
	}

	/**
	 * The ip property echoes clientIP; setClientIP is what changes it.
	 */
	public String getIp() {
		return getClientIP();
	}

	/**
	 * The display property echoes displayNumber, so setDisplayNumber drives both.
	 */
	public int getDisplay() {
		return getDisplayNumber();
	}

	/**
	 * The cpu property echoes cpuUsage, so setCpuUsage drives both.
	 */
	public int getCpu() {
		return getCpuUsage();
	}

	/**
	 * The status property echoes state, so setState drives both.
	 */
	public int getStatus() {
		return getState();
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getProfileId() {
		return profileId;
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}

	public int getDisplayNumber() {
		return displayNumber;
	}

	public void setDisplayNumber(int displayNumber) {
		this.displayNumber = displayNumber;
	}

	/**
	 * Held as a plain int rather than as the nested SharingState enum.
	 */
	public int getSharingState() {
		return sharingState;
	}

	public void setSharingState(int sharingState) {
		this.sharingState = sharingState;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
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

	public int getClientType() {
		return clientType;
	}

	public void setClientType(int clientType) {
		this.clientType = clientType;
	}

	public int getLaunchType() {
		return launchType;
	}

	public void setLaunchType(int launchType) {
		this.launchType = launchType;
	}

	public String getClientVersion() {
		return clientVersion;
	}

	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}

	public String getSuspendDescription() {
		return suspendDescription;
	}

	public void setSuspendDescription(String suspendDescription) {
		this.suspendDescription = suspendDescription;
	}

	public int getSuspendReason() {
		return suspendReason;
	}

	public void setSuspendReason(int suspendReason) {
		this.suspendReason = suspendReason;
	}

	public String getSuspendRemoteIP() {
		return suspendRemoteIP;
	}

	public void setSuspendRemoteIP(String suspendRemoteIP) {
		this.suspendRemoteIP = suspendRemoteIP;
	}

	public String getSuspendUserName() {
		return suspendUserName;
	}

	public void setSuspendUserName(String suspendUserName) {
		this.suspendUserName = suspendUserName;
	}

	public Date getTimeIdleStarted() {
		return timeIdleStarted;
	}

	public void setTimeIdleStarted(Date timeIdleStarted) {
		this.timeIdleStarted = timeIdleStarted;
	}

	public Date getTimeLastResume() {
		return timeLastResume;
	}

	public void setTimeLastResume(Date timeLastResume) {
		this.timeLastResume = timeLastResume;
	}

	public Date getTimeLastSuspend() {
		return timeLastSuspend;
	}

	public void setTimeLastSuspend(Date timeLastSuspend) {
		this.timeLastSuspend = timeLastSuspend;
	}

	public Date getTimeStart() {
		return timeStart;
	}

	public void setTimeStart(Date timeStart) {
		this.timeStart = timeStart;
	}

	public Date getTimeLastHang() {
		return timeLastHang;
	}

	public void setTimeLastHang(Date timeLastHang) {
		this.timeLastHang = timeLastHang;
	}

	public int getTotalIdle() {
		return totalIdle;
	}

	public void setTotalIdle(int totalIdle) {
		this.totalIdle = totalIdle;
	}

	/**
	 * Its setter sits below getTotalActive instead of next to this getter.
	 */
	public int getTotalSuspend() {
		return totalSuspend;
	}

	public int getTotalActive() {
		return totalActive;
	}

	public void setTotalActive(int totalActive) {
		this.totalActive = totalActive;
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

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getVmSize() {
		return vmSize;
	}

	public void setVmSize(int vmSize) {
		this.vmSize = vmSize;
	}

	public int getCpuUsage() {
		return cpuUsage;
	}

	public void setCpuUsage(int cpuUsage) {
		this.cpuUsage = cpuUsage;
	}

	public int getMemoryUsage() {
		return memoryUsage;
	}

	public void setMemoryUsage(int memoryUsage) {
		this.memoryUsage = memoryUsage;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public String getProfileName() {
		return profileName;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public String getProfileIcon() {
		return profileIcon;
	}

	public void setProfileIcon(String profileIcon) {
		this.profileIcon = profileIcon;
	}

	/**
	 * Returns false while setOwnSession has not been called.
	 */
	public boolean isOwnSession() {
		// Comparing against Boolean.TRUE keeps a null field from being unboxed, which would throw
		// a NullPointerException.
		return Boolean.TRUE.equals(ownSession);
	}

	/**
	 * The argument is autoboxed, so once this is called the field is never null again.
	 */
	public void setOwnSession(boolean ownSession) {
		this.ownSession = ownSession;
	}

	public String getOwnerDisplayName() {
		return ownerDisplayName;
	}

	public void setOwnerDisplayName(String ownerDisplayName) {
		this.ownerDisplayName = ownerDisplayName;
	}

	public String getJoinToken() {
		return joinToken;
	}

	public void setJoinToken(String joinToken) {
		this.joinToken = joinToken;
	}

	public Date getServerDate() {
		return serverDate;
	}

	public void setServerDate(Date serverDate) {
		this.serverDate = serverDate;
	}

	public Date getScreenshotUpdated() {
		return screenshotUpdated;
	}

	public void setScreenshotUpdated(Date screenshotUpdated) {
		this.screenshotUpdated = screenshotUpdated;
	}

	public long getScreenshotSize() {
		return screenshotSize;
	}

	public void setScreenshotSize(long screenshotSize) {
		this.screenshotSize = screenshotSize;
	}

	public String getRuntimeVersion() {
		return runtimeVersion;
	}

	public void setRuntimeVersion(String runtimeVersion) {
		this.runtimeVersion = runtimeVersion;
	}

	public boolean isPrivateSession() {
		return privateSession;
	}

	public void setPrivateSession(boolean privateSession) {
		this.privateSession = privateSession;
	}

	public boolean isShareSuspended() {
		return shareSuspended;
	}

	public void setShareSuspended(boolean shareSuspended) {
		this.shareSuspended = shareSuspended;
	}

	public String getThumbnailB64() {
		return thumbnailB64;
	}

	public void setThumbnailB64(String thumbnailB64) {
		this.thumbnailB64 = thumbnailB64;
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

	public String getDirectWindowsAccess() {
		return directWindowsAccess;
	}

	public void setDirectWindowsAccess(String directWindowsAccess) {
		this.directWindowsAccess = directWindowsAccess;
	}

	public String getStartupMode() {
		return startupMode;
	}

	public void setStartupMode(String startupMode) {
		this.startupMode = startupMode;
	}

	public XSessionNodeV2 getNode() {
		return node;
	}

	public void setNode(XSessionNodeV2 node) {
		this.node = node;
	}

	public Double getBandWidth() {
		return bandWidth;
	}

	public void setBandWidth(Double bandWidth) {
		this.bandWidth = bandWidth;
	}

	/**
	 * Null until addSession is first called; after that it is the stored list itself, so a
	 * caller's changes to it show up here.
	 */
	public List<XSessionV2> getSessions() {
		return sessions;
	}

	/**
	 * There is no setter, so this is the only way to fill the list; entries, including nulls and
	 * duplicates, are kept in call order.
	 */
	public void addSession(XSessionV2 session) {
		// Created lazily on the first add, so sessions with no children keep a null list.
		if (sessions == null) {
			sessions = new ArrayList<>();
		}
		sessions.add(session);
	}

	public List<NodeRecordV2> getNodes() {
		return nodes;
	}

	/**
	 * Stores the caller's list reference, so later changes to that list are seen through getNodes.
	 */
	public void setNodes(List<NodeRecordV2> nodes) {
		this.nodes = nodes;
	}

	public List<NodeGroupRecordV2> getNodeGroups() {
		return nodeGroups;
	}

	/**
	 * Stores the caller's list reference as given, including null.
	 */
	public void setNodeGroups(List<NodeGroupRecordV2> nodeGroups) {
		this.nodeGroups = nodeGroups;
	}
}
