package com.weldero.connectivity.etx.core.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An API key of a user. The server keeps token (derived from the key); clearToken is the key part
 * shown to the user once. Keys are single use or multiple use, and may expire.
 */
public class RestAuthToken extends Entity {

    private static final long serialVersionUID = 1L;

    public enum RestAuthTokenType {
        Single, Multiple;

        /** The type named, ignoring case; Single when none is. */
        public static RestAuthTokenType parse(String type) {
            RestAuthTokenType t = parseUserInput(type);
            return t == null ? Single : t;
        }

        /** The type named, ignoring case, or null. */
        public static RestAuthTokenType parseUserInput(String type) {
            for (RestAuthTokenType t : values()) {
                if (t.name().equalsIgnoreCase(type == null ? null : type.trim())) {
                    return t;
                }
            }
            return null;
        }
    }

    private ETXID userId;
    private String token;
    private String clearToken;
    private RestAuthTokenType usageType;
    private Date created;
    private String createSource;
    private Date expiry;
    private Date lastAccess;
    private String accessSource;
    private Date deleted;
    private boolean available;
    private boolean expired;

    /** Marked expired, or past its expiry time. */
    public boolean isExpired() {
        return expired || (expiry != null && !expiry.after(new Date()));
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    /** "Used" for a used single-use key, else "Expired" or "Active". */
    public String getStatus() {
        if (usageType == RestAuthTokenType.Single && lastAccess != null) {
            return "Used";
        }
        return isExpired() ? "Expired" : "Active";
    }

    /** The tokens with the given status (ignoring case); all when status is empty. */
    public static List<RestAuthToken> applyFilterStatus(List<RestAuthToken> tokens, String status) {
        if (tokens == null || status == null || status.trim().isEmpty()) {
            return tokens;
        }
        List<RestAuthToken> result = new ArrayList<>();
        for (RestAuthToken t : tokens) {
            if (t.getStatus().equalsIgnoreCase(status.trim())) {
                result.add(t);
            }
        }
        return result;
    }

    /** The tokens of the given type (ignoring case); all when type is empty. */
    public static List<RestAuthToken> applyFilterType(List<RestAuthToken> tokens, String type) {
        if (tokens == null || type == null || type.trim().isEmpty()) {
            return tokens;
        }
        List<RestAuthToken> result = new ArrayList<>();
        for (RestAuthToken t : tokens) {
            if (t.getUsageType() != null && t.getUsageType().name().equalsIgnoreCase(type.trim())) {
                result.add(t);
            }
        }
        return result;
    }

    public ETXID getUserId() {
        return userId;
    }

    public void setUserId(ETXID userId) {
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getClearToken() {
        return clearToken;
    }

    public void setClearToken(String clearToken) {
        this.clearToken = clearToken;
    }

    public RestAuthTokenType getUsageType() {
        return usageType;
    }

    public void setUsageType(RestAuthTokenType usageType) {
        this.usageType = usageType;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public String getCreateSource() {
        return createSource;
    }

    public void setCreateSource(String createSource) {
        this.createSource = createSource;
    }

    public Date getExpiry() {
        return expiry;
    }

    public void setExpiry(Date expiry) {
        this.expiry = expiry;
    }

    public Date getLastAccess() {
        return lastAccess;
    }

    public void setLastAccess(Date lastAccess) {
        this.lastAccess = lastAccess;
    }

    public String getAccessSource() {
        return accessSource;
    }

    public void setAccessSource(String accessSource) {
        this.accessSource = accessSource;
    }

    public Date getDeleted() {
        return deleted;
    }

    public void setDeleted(Date deleted) {
        this.deleted = deleted;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }
}
