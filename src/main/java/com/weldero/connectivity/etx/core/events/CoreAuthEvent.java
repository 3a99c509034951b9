/*
 * Describes one authentication step delivered to a waiting client. The constructor fixes the
 * scheme, prompt type, login and cookie, while the step result and message can still change
 * through updateEvent or setStepResult, and getUserToken reads the message only while the result
 * is SUCCESS. Login history, node id and LDAP groups are attached later through setters.
 * getUserName and getUserEmail parse the base class event data in either its keyed form or the
 * processed user:address|name form.
 */
package com.weldero.connectivity.etx.core.events;

import com.weldero.connectivity.etx.core.model.CoreSettings;
import com.weldero.connectivity.etx.core.model.ETXID;

import java.io.Serializable;
import java.util.Date;

/**
 * One step of an authentication, published on "/user/<session token>". On success the message is the
 * user token "login:name:uid:gid:home:shell:"; otherwise it is the prompt or error text. The event data
 * may carry "user:<full name>" and "email:<address>", or, once a new user's sign-in is processed,
 * "user:<address>|<full name>".
 */
public class CoreAuthEvent extends CoreEvent implements Serializable {

    /**
     * Step results; the first four carry the TXPM reply code of the authentication.
     */
    public enum AuthReply {
        /**
         * These are the codes fromOrdinal can match; the two account states carry -1, so they can
         * only be set directly and are never produced from a reply code.
         */
        SUCCESS(0),
        AUTH_FAILED(14),
        AUTH_CONTINUE(17),
        AUTH_NOT_FOUND(20),
        LOCKED_ACCOUNT(-1),
        DISABLED_ACCOUNT(-1);

        private final int code;

        AuthReply(int code) {
            this.code = code;
        }

        /**
         * Maps a TXPM reply code; any other code is a failure.
         */
        public static AuthReply fromOrdinal(int code) {
            // Searches in declaration order, and the code >= 0 guard keeps a reply of -1 from
            // matching LOCKED_ACCOUNT: 17 gives AUTH_CONTINUE, while -1 or 99 falls through to
            // AUTH_FAILED.
            for (AuthReply r : values()) {
                if (code >= 0 && r.code == code) {
                    return r;
                }
            }
            return AUTH_FAILED;
        }
    }

    /**
     * Prompt types in the order of the TXPM AUTH_RESULT_* codes (ECHO 1 to TRCE 5).
     */
    public enum PromptType {
        /**
         * Declaration order matters: None holds position 0 so that Echo to Trace sit at positions
         * 1 to 5, and inserting a constant would shift them all.
         */
        None, Echo, Hush, Info, Error, Trace
    }

    /**
     * authType to message come from the constructor; node id, error, info, login history and LDAP
     * group DNs stay null until a setter fills them.
     */
    private CoreSettings.AuthTypes authType;
    private AuthReply stepResult;
    private PromptType promptType;
    private String userLogin;
    private String authCookie;
    private String message;
    private String kerberosDelegate;
    private ETXID nodeId;
    private String error;
    private String info;
    private String currentLoginFrom;
    private Date currentLoginTime;
    private String lastLoginFrom;
    private Date lastLoginTime;
    private String lastLoginFailedFrom;
    private Date lastLoginFailedTime;
    private Integer loginFailedCount;
    private String[] ldapGroupDNs;

    public CoreAuthEvent(EventType type, CoreSettings.AuthTypes authType, AuthReply stepResult, PromptType promptType,
            String userLogin, String authCookie, String message) {
        super(type);
        this.authType = authType;
        this.stepResult = stepResult;
        this.promptType = promptType;
        this.userLogin = userLogin;
        this.authCookie = authCookie;
        this.message = message;
    }

    public CoreAuthEvent(EventType type, CoreSettings.AuthTypes authType, AuthReply stepResult, PromptType promptType,
            String userLogin, String authCookie, String message, String kerberosDelegate) {
        this(type, authType, stepResult, promptType, userLogin, authCookie, message);
        this.kerberosDelegate = kerberosDelegate;
    }

    /**
     * Reuses the event for a later step: only the result and message change, so the prompt type,
     * login and cookie keep their values from construction.
     */
    public void updateEvent(AuthReply stepResult, String message) {
        this.stepResult = stepResult;
        this.message = message;
    }

    /**
     * The user token, or null unless the step succeeded.
     */
    public String getUserToken() {
        // The message carries either a token or prompt text, so the step result alone decides
        // which it is, and updateEvent or setStepResult can flip this after construction.
        return stepResult == AuthReply.SUCCESS ? message : null;
    }

    public String getUserName() {
        String data = getEventData();
        return isProcessedUserInfo(data) ? data.substring(data.indexOf('|') + 1).trim() : eventDataField("user:");
    }

    public String getUserEmail() {
        String data = getEventData();
        return isProcessedUserInfo(data) ? data.substring("user:".length(), data.indexOf('|')).trim() : eventDataField("email:");
    }

    private static boolean isProcessedUserInfo(String data) {
        // The processed form starts with user:, contains a bar and has no email: key; data mixing
        // both forms goes to eventDataField instead.
        return data != null && data.startsWith("user:") && data.indexOf('|') > 0 && !data.contains("email:");
    }

    /**
     * Value after key in the event data, up to the next line or the other key.
     */
    private String eventDataField(String key) {
        String data = getEventData();
        // Null data or a missing key gives null, and only the first occurrence of the key is read.
        int start = data == null ? -1 : data.indexOf(key);
        if (start < 0) {
            return null;
        }
        start += key.length();
        int end = data.length();
        for (String stop : new String[] {"\n", "user:", "email:", "|"}) {
            int i = data.indexOf(stop, start);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        return data.substring(start, end).trim();
    }

    public CoreSettings.AuthTypes getAuthType() {
        return authType;
    }

    public AuthReply getStepResult() {
        return stepResult;
    }

    public void setStepResult(AuthReply stepResult) {
        this.stepResult = stepResult;
    }

    public PromptType getPromptType() {
        return promptType;
    }

    public String getUserLogin() {
        return userLogin;
    }

    public String getAuthCookie() {
        return authCookie;
    }

    public String getMessage() {
        return message;
    }

    public ETXID getNodeId() {
        return nodeId;
    }

    public void setNodeId(ETXID nodeId) {
        this.nodeId = nodeId;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getCurrentLoginFrom() {
        return currentLoginFrom;
    }

    public void setCurrentLoginFrom(String currentLoginFrom) {
        this.currentLoginFrom = currentLoginFrom;
    }

    public Date getCurrentLoginTime() {
        return currentLoginTime;
    }

    public void setCurrentLoginTime(Date currentLoginTime) {
        this.currentLoginTime = currentLoginTime;
    }

    public String getLastLoginFrom() {
        return lastLoginFrom;
    }

    public void setLastLoginFrom(String lastLoginFrom) {
        this.lastLoginFrom = lastLoginFrom;
    }

    public Date getLastLoginTime() {
        return lastLoginTime;
    }

    public void setLastLoginTime(Date lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public String getLastLoginFailedFrom() {
        return lastLoginFailedFrom;
    }

    public void setLastLoginFailedFrom(String lastLoginFailedFrom) {
        this.lastLoginFailedFrom = lastLoginFailedFrom;
    }

    public Date getLastLoginFailedTime() {
        return lastLoginFailedTime;
    }

    public void setLastLoginFailedTime(Date lastLoginFailedTime) {
        this.lastLoginFailedTime = lastLoginFailedTime;
    }

    public Integer getLoginFailedCount() {
        return loginFailedCount;
    }

    public void setLoginFailedCount(Integer loginFailedCount) {
        this.loginFailedCount = loginFailedCount;
    }

    public String[] getLdapGroupDNs() {
        return ldapGroupDNs;
    }

    public void setLdapGroupDNs(String[] ldapGroupDNs) {
        this.ldapGroupDNs = ldapGroupDNs;
    }

    @Override
    public String toDetailedString() {
        // Lists only the identifying fields; message, cookie, delegate, error text and login
        // history are left out.
        return this.getClass().getSimpleName() + " {" + type + ", authType=" + authType + ", stepResult=" + stepResult +
                ", promptType=" + promptType + ", userLogin='" + userLogin + "', nodeId=" + nodeId + "}";
    }
}
