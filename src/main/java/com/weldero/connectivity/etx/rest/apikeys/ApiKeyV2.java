/*
 * Serializable holder for one API key as the REST layer returns it. Each field is a plain
 * getter/setter pair with no logic. The Swagger annotations only put example values into the
 * generated API documentation; they change neither serialization nor validation.
 */
package com.weldero.connectivity.etx.rest.apikeys;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;

/**
 * API key view built by ApiKeysRestApi.convertToApiKeyV2. status is Active, Used or Expired.
 */
public class ApiKeyV2 implements Serializable {

    /**
     * The example documents the id as a UUID string; the id is stored as plain text.
     */
    @ApiModelProperty(example = "12345678-1234-5678-1234-567812345678")
    private String id;

    @ApiModelProperty(example = "12345678-1234-5678-1234-567812345678")
    private String userId;
    private String apiKey;
    private String type;
    /**
     * Held as a plain String, so this class itself does not limit it to the three documented
     * states.
     */
    private String status;

    /**
     * The example shows the timestamp as epoch milliseconds, e.g. 1636992723597. The same form is
     * documented for expiry, lastUsed and deleted.
     */
    @ApiModelProperty(example = "1636992723597")
    private Date created;
    private String createFrom;

    @ApiModelProperty(example = "1636992723597")
    private Date expiry;

    @ApiModelProperty(example = "1636992723597")
    private Date lastUsed;
    private String lastUsedFrom;

    @ApiModelProperty(example = "1636992723597")
    private Date deleted;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public String getCreateFrom() {
        return createFrom;
    }

    public void setCreateFrom(String createFrom) {
        this.createFrom = createFrom;
    }

    public Date getExpiry() {
        return expiry;
    }

    public void setExpiry(Date expiry) {
        this.expiry = expiry;
    }

    public Date getLastUsed() {
        return lastUsed;
    }

    public void setLastUsed(Date lastUsed) {
        this.lastUsed = lastUsed;
    }

    public String getLastUsedFrom() {
        return lastUsedFrom;
    }

    public void setLastUsedFrom(String lastUsedFrom) {
        this.lastUsedFrom = lastUsedFrom;
    }

    public Date getDeleted() {
        return deleted;
    }

    public void setDeleted(Date deleted) {
        this.deleted = deleted;
    }
}
