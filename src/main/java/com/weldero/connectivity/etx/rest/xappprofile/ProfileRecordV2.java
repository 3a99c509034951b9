/*
 * A mutable bean carrying one profile's list fields, with a getter and setter for each so Jackson
 * can read and write it. Two fields have different JSON names: startupMode is "start" and
 * versionRuntime is "clientVersion", while the Swagger model keeps the Java names. No creation
 * time is stored. getCreated derives it from the id each time the bean is serialized, so it always
 * follows the current id.
 */
package com.weldero.connectivity.etx.rest.xappprofile;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.weldero.connectivity.etx.core.model.ETXID;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;

/**
 * Short profile view for lists, filled from ProfileRecord: the XAppProfileV2 properties without
 * attributes and xstarts, under the same JSON names.
 */
public class ProfileRecordV2 implements Serializable {

    /**
     * Also the source of the created value, so it has to be a string that ETXID.fromString
     * accepts, such as the UUID form in the example.
     */
    @ApiModelProperty(example = "12345678-1234-5678-1234-567812345678")
    private String id;
    private String name;
    /**
     * Boxed, so an unset type stays null instead of reading as 0.
     */
    private Integer type;

    @ApiModelProperty(example = "12345678-1234-5678-1234-567812345678")
    private String templateId;
    private String iconURI;

    @ApiModelProperty(example = "12345678-1234-5678-1234-567812345678")
    private String userId;

    @ApiModelProperty(example = "12345678-1234-5678-1234-567812345678")
    private String groupId;

    @ApiModelProperty(example = "12345678-1234-5678-1234-567812345678")
    private String attrCollectionId;
    /**
     * Boxed, so a missing flag stays null instead of turning into false.
     */
    private Boolean global;
    private String access;

    /**
     * Read and written as "start" in JSON. ApiModelProperty keeps the documented property name as
     * startupMode.
     */
    @JsonProperty("start")
    @ApiModelProperty(name = "startupMode")
    private String startupMode;
    /**
     * Boxed like type, so an absent window mode is null rather than 0.
     */
    private Integer windowMode;
    private String screen;

    /**
     * Read and written as "clientVersion" in JSON, while the Swagger model shows it as
     * versionRuntime.
     */
    @JsonProperty("clientVersion")
    @ApiModelProperty(name = "versionRuntime")
    private String versionRuntime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getIconURI() {
        return iconURI;
    }

    public void setIconURI(String iconURI) {
        this.iconURI = iconURI;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getAttrCollectionId() {
        return attrCollectionId;
    }

    public void setAttrCollectionId(String attrCollectionId) {
        this.attrCollectionId = attrCollectionId;
    }

    public Boolean getGlobal() {
        return global;
    }

    public void setGlobal(Boolean global) {
        this.global = global;
    }

    public String getAccess() {
        return access;
    }

    public void setAccess(String access) {
        this.access = access;
    }

    public String getStartupMode() {
        return startupMode;
    }

    public void setStartupMode(String startupMode) {
        this.startupMode = startupMode;
    }

    public Integer getWindowMode() {
        return windowMode;
    }

    public void setWindowMode(Integer windowMode) {
        this.windowMode = windowMode;
    }

    public String getScreen() {
        return screen;
    }

    public void setScreen(String screen) {
        this.screen = screen;
    }

    public String getVersionRuntime() {
        return versionRuntime;
    }

    public void setVersionRuntime(String versionRuntime) {
        this.versionRuntime = versionRuntime;
    }

    /**
     * Derived from the id, like XAppProfileV2.getCreated.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm")
    public Date getCreated() {
        // A null id gives null without calling ETXID. Otherwise the id is parsed and converted
        // again on every call. Jackson writes the Date as text such as "2021-11-15 16:21", using
        // the pattern on this getter.
        return id != null ? ETXID.fromString(id).toDate() : null;
    }
}
