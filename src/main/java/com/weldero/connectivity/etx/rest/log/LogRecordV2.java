/*
 * Serializable holder for one activity log entry as the REST layer returns it. LogApi creates an
 * empty instance per core LogRecord and copies the record's properties into it with
 * BeanUtils.copyProperties. The getters and setters here are the properties that call can reach,
 * so keep them in step with LogRecord when renaming any of them. Apart from the date, every field
 * is a plain String with no checks.
 */
package com.weldero.connectivity.etx.rest.log;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;

/**
 * Activity log entry, filled from LogRecord.
 */
public class LogRecordV2 implements Serializable {

    /**
     * Unlike the ids of other REST beans, this id has no Swagger example, so the generated
     * documentation shows no sample value for it.
     */
    private String id;

    /**
     * The example documents the entry time as epoch milliseconds, e.g. 1636992723597.
     */
    @ApiModelProperty(example = "1636992723597")
    private Date date;
    private String type;
    /**
     * Held as text, next to the separate type field. Both are copied as given, with no link
     * between them enforced here.
     */
    private String typeCode;
    private String messageId;
    private String message;
    private String userId;
    private String userName;
    private String serverName;
    private String nodeName;
    /**
     * Held as a plain String, so no address format is checked here.
     */
    private String ip;
    /**
     * A String even though it is named as a number, so whatever text the source record holds is
     * kept as is.
     */
    private String displayNumber;
    private String sessionId;
    private String source;
    private String objectType;
    /**
     * Stays null when the copied record has no matching value, like every other field here.
     */
    private String objectId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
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

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getDisplayNumber() {
        return displayNumber;
    }

    public void setDisplayNumber(String displayNumber) {
        this.displayNumber = displayNumber;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }
}
