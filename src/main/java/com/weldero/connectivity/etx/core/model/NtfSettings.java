/*
 * Keeps the switches and thresholds of the admin notifications as fields marked @PropertyMapOp,
 * and passes Service.Notification to the SettingsBase constructor. Every switch is a primitive
 * boolean with no initializer, so a new instance has all notifications off while each threshold
 * already holds its starting value. The recipients string and the recipientInfo list are separate,
 * and setting one never touches the other. The list is filled only through its live getter, and
 * RecipientInfo is its element type.
 */
package com.weldero.connectivity.etx.core.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Which admin notifications are sent and their thresholds, stored as "NtfSettings.&lt;field&gt;" rows
 * of site_config. Recipients are email addresses separated by ';'.
 */
public class NtfSettings extends SettingsBase {

    private static final long serialVersionUID = 1L;

    /** A notification recipient: the address, the matching user if any, and the mail locale. */
    public static class RecipientInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private String email;
        private ETXID userId;
        private String locale;

        /**
         * Leaves email, user id and locale null, while the three-argument form sets all of them at
         * once.
         */
        public RecipientInfo() {
        }

        /**
         * userId may be passed as null for an address with no matching user, and nothing here
         * checks the email text or the locale format.
         */
        public RecipientInfo(String email, ETXID userId, String locale) {
            this.email = email;
            this.userId = userId;
            this.locale = locale;
        }

        public String getEmail() {
            // The email is kept as given, with no check that it appears in the recipients string.
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public ETXID getUserId() {
            return userId;
        }

        public void setUserId(ETXID userId) {
            this.userId = userId;
        }

        public String getLocale() {
            return locale;
        }

        public void setLocale(String locale) {
            this.locale = locale;
        }
    }

    /**
     * Switches and limits come in pairs: a switch such as cpuUsage turns a notification on, and
     * the fields named after it hold its thresholds.
     */
    @PropertyMapOp
    private boolean cpuUsage;
    /**
     * Starting values such as 90 here stay in force until a setter replaces them. Because the type
     * is int, a limit can never be null, and no range check stops 0 or negative values.
     */
    @PropertyMapOp
    private int cpuUsageLimit = 90;
    @PropertyMapOp
    private int cpuUsageDuration = 5;
    /**
     * The server CPU switch has its own limit and duration, starting at the same 90 and 5 as the
     * cpuUsage pair, so changing one pair leaves the other as it was.
     */
    @PropertyMapOp
    private boolean serverCpuUsage;
    @PropertyMapOp
    private int serverCpuUsageLimit = 90;
    @PropertyMapOp
    private int serverCpuUsageDuration = 5;
    @PropertyMapOp
    private boolean serverFreeMemory;
    /**
     * The starting threshold is 512, in the unit the name carries.
     */
    @PropertyMapOp
    private int serverFreeMemoryBelowMB = 512;
    @PropertyMapOp
    private boolean serverFreeSpace;
    /**
     * The server and node free-space thresholds both start at 1 and are set independently.
     */
    @PropertyMapOp
    private int serverFreeSpaceBelowGB = 1;
    @PropertyMapOp
    private boolean nodeFreeSpace;
    @PropertyMapOp
    private int nodeFreeSpaceBelowGB = 1;
    @PropertyMapOp
    private boolean serverUnreachable;
    /**
     * serverUnreachableLimit, nodeUnreachableLimit, userSessionsLimit and
     * licenseServerUnreachableLimit all start at 5.
     */
    @PropertyMapOp
    private int serverUnreachableLimit = 5;
    /**
     * serverConnected, etxServerRestarted, nodeReconnected, proxyCrash, proxyManagerCrash,
     * userAccountLocked, licenseServerConnectionEstablished, licenseMemberRegistered and
     * licenseInitError have no threshold field, so they only turn a notification on or off.
     */
    @PropertyMapOp
    private boolean serverConnected;
    @PropertyMapOp
    private boolean etxServerRestarted;
    @PropertyMapOp
    private boolean nodeUnreachable;
    @PropertyMapOp
    private int nodeUnreachableLimit = 5;
    @PropertyMapOp
    private boolean nodeReconnected;
    @PropertyMapOp
    private boolean proxyCrash;
    @PropertyMapOp
    private boolean proxyManagerCrash;
    @PropertyMapOp
    private boolean userSessions;
    @PropertyMapOp
    private int userSessionsLimit = 5;
    @PropertyMapOp
    private boolean userAccountLocked;
    @PropertyMapOp
    private boolean licenseUsage;
    /**
     * This limit starts at 90, the same starting value as the two CPU limits.
     */
    @PropertyMapOp
    private int licenseUsageLimit = 90;
    @PropertyMapOp
    private boolean licenseServerUnreachable;
    @PropertyMapOp
    private int licenseServerUnreachableLimit = 5;
    @PropertyMapOp
    private boolean licenseServerConnectionEstablished;
    @PropertyMapOp
    private boolean licenseMemberRegistered;
    @PropertyMapOp
    private boolean licenseInitError;
    @PropertyMapOp
    private boolean messageExpires;
    /**
     * The threshold for the messageExpires switch starts at 30.
     */
    @PropertyMapOp
    private int messageExpiresLimit = 30;
    /**
     * Holds all addresses in one string, and this class never splits it into single recipients.
     */
    @PropertyMapOp
    private String recipients;

    private List<RecipientInfo> recipientInfo = new ArrayList<>();

    public NtfSettings() {
        // Field initializers run after this super call, so the starting limits are in place once
        // the constructor returns.
        super(Service.Notification);
    }

    /** The recipients resolved to users; filled only when loaded with recipients. */
    public List<RecipientInfo> getRecipientInfo() {
        // Returns the field itself, which starts as an empty list and is never reassigned in this
        // class; an empty list means no recipient has been resolved.
        return recipientInfo;
    }

    public boolean isCpuUsage() {
        return cpuUsage;
    }

    public void setCpuUsage(boolean cpuUsage) {
        this.cpuUsage = cpuUsage;
    }

    public int getCpuUsageLimit() {
        return cpuUsageLimit;
    }

    public void setCpuUsageLimit(int cpuUsageLimit) {
        // Stores the value as given, with no range check.
        this.cpuUsageLimit = cpuUsageLimit;
    }

    public int getCpuUsageDuration() {
        return cpuUsageDuration;
    }

    public void setCpuUsageDuration(int cpuUsageDuration) {
        this.cpuUsageDuration = cpuUsageDuration;
    }

    public boolean isServerCpuUsage() {
        return serverCpuUsage;
    }

    public void setServerCpuUsage(boolean serverCpuUsage) {
        this.serverCpuUsage = serverCpuUsage;
    }

    public int getServerCpuUsageLimit() {
        return serverCpuUsageLimit;
    }

    public void setServerCpuUsageLimit(int serverCpuUsageLimit) {
        this.serverCpuUsageLimit = serverCpuUsageLimit;
    }

    public int getServerCpuUsageDuration() {
        return serverCpuUsageDuration;
    }

    public void setServerCpuUsageDuration(int serverCpuUsageDuration) {
        this.serverCpuUsageDuration = serverCpuUsageDuration;
    }

    public boolean isServerFreeMemory() {
        return serverFreeMemory;
    }

    public void setServerFreeMemory(boolean serverFreeMemory) {
        this.serverFreeMemory = serverFreeMemory;
    }

    public int getServerFreeMemoryBelowMB() {
        return serverFreeMemoryBelowMB;
    }

    public void setServerFreeMemoryBelowMB(int serverFreeMemoryBelowMB) {
        this.serverFreeMemoryBelowMB = serverFreeMemoryBelowMB;
    }

    public boolean isServerFreeSpace() {
        return serverFreeSpace;
    }

    public void setServerFreeSpace(boolean serverFreeSpace) {
        this.serverFreeSpace = serverFreeSpace;
    }

    public int getServerFreeSpaceBelowGB() {
        return serverFreeSpaceBelowGB;
    }

    public void setServerFreeSpaceBelowGB(int serverFreeSpaceBelowGB) {
        this.serverFreeSpaceBelowGB = serverFreeSpaceBelowGB;
    }

    public boolean isNodeFreeSpace() {
        return nodeFreeSpace;
    }

    public void setNodeFreeSpace(boolean nodeFreeSpace) {
        this.nodeFreeSpace = nodeFreeSpace;
    }

    public int getNodeFreeSpaceBelowGB() {
        return nodeFreeSpaceBelowGB;
    }

    public void setNodeFreeSpaceBelowGB(int nodeFreeSpaceBelowGB) {
        this.nodeFreeSpaceBelowGB = nodeFreeSpaceBelowGB;
    }

    public boolean isServerUnreachable() {
        return serverUnreachable;
    }

    public void setServerUnreachable(boolean serverUnreachable) {
        this.serverUnreachable = serverUnreachable;
    }

    public int getServerUnreachableLimit() {
        return serverUnreachableLimit;
    }

    public void setServerUnreachableLimit(int serverUnreachableLimit) {
        this.serverUnreachableLimit = serverUnreachableLimit;
    }

    public boolean isServerConnected() {
        return serverConnected;
    }

    public void setServerConnected(boolean serverConnected) {
        this.serverConnected = serverConnected;
    }

    public boolean isEtxServerRestarted() {
        return etxServerRestarted;
    }

    public void setEtxServerRestarted(boolean etxServerRestarted) {
        this.etxServerRestarted = etxServerRestarted;
    }

    public boolean isNodeUnreachable() {
        return nodeUnreachable;
    }

    public void setNodeUnreachable(boolean nodeUnreachable) {
        this.nodeUnreachable = nodeUnreachable;
    }

    public int getNodeUnreachableLimit() {
        return nodeUnreachableLimit;
    }

    public void setNodeUnreachableLimit(int nodeUnreachableLimit) {
        this.nodeUnreachableLimit = nodeUnreachableLimit;
    }

    public boolean isNodeReconnected() {
        return nodeReconnected;
    }

    public void setNodeReconnected(boolean nodeReconnected) {
        this.nodeReconnected = nodeReconnected;
    }

    public boolean isProxyCrash() {
        return proxyCrash;
    }

    public void setProxyCrash(boolean proxyCrash) {
        this.proxyCrash = proxyCrash;
    }

    public boolean isProxyManagerCrash() {
        return proxyManagerCrash;
    }

    public void setProxyManagerCrash(boolean proxyManagerCrash) {
        this.proxyManagerCrash = proxyManagerCrash;
    }

    public boolean isUserSessions() {
        return userSessions;
    }

    public void setUserSessions(boolean userSessions) {
        this.userSessions = userSessions;
    }

    public int getUserSessionsLimit() {
        return userSessionsLimit;
    }

    public void setUserSessionsLimit(int userSessionsLimit) {
        this.userSessionsLimit = userSessionsLimit;
    }

    public boolean isUserAccountLocked() {
        return userAccountLocked;
    }

    public void setUserAccountLocked(boolean userAccountLocked) {
        this.userAccountLocked = userAccountLocked;
    }

    public boolean isLicenseUsage() {
        return licenseUsage;
    }

    public void setLicenseUsage(boolean licenseUsage) {
        this.licenseUsage = licenseUsage;
    }

    public int getLicenseUsageLimit() {
        return licenseUsageLimit;
    }

    public void setLicenseUsageLimit(int licenseUsageLimit) {
        this.licenseUsageLimit = licenseUsageLimit;
    }

    public boolean isLicenseServerUnreachable() {
        return licenseServerUnreachable;
    }

    public void setLicenseServerUnreachable(boolean licenseServerUnreachable) {
        this.licenseServerUnreachable = licenseServerUnreachable;
    }

    public int getLicenseServerUnreachableLimit() {
        return licenseServerUnreachableLimit;
    }

    public void setLicenseServerUnreachableLimit(int licenseServerUnreachableLimit) {
        this.licenseServerUnreachableLimit = licenseServerUnreachableLimit;
    }

    public boolean isLicenseServerConnectionEstablished() {
        return licenseServerConnectionEstablished;
    }

    public void setLicenseServerConnectionEstablished(boolean licenseServerConnectionEstablished) {
        this.licenseServerConnectionEstablished = licenseServerConnectionEstablished;
    }

    public boolean isLicenseMemberRegistered() {
        return licenseMemberRegistered;
    }

    public void setLicenseMemberRegistered(boolean licenseMemberRegistered) {
        this.licenseMemberRegistered = licenseMemberRegistered;
    }

    public boolean isLicenseInitError() {
        return licenseInitError;
    }

    public void setLicenseInitError(boolean licenseInitError) {
        this.licenseInitError = licenseInitError;
    }

    public boolean isMessageExpires() {
        return messageExpires;
    }

    public void setMessageExpires(boolean messageExpires) {
        this.messageExpires = messageExpires;
    }

    public int getMessageExpiresLimit() {
        return messageExpiresLimit;
    }

    public void setMessageExpiresLimit(int messageExpiresLimit) {
        this.messageExpiresLimit = messageExpiresLimit;
    }

    public String getRecipients() {
        return recipients;
    }

    public void setRecipients(String recipients) {
        // Stores only the raw string and does not rebuild recipientInfo, so the list can describe
        // an older set of recipients until someone refills it.
        this.recipients = recipients;
    }
}
