/*
 * Serializable bean describing an app profile as the v2 API returns it: ids, type, icon,
 * ownership, startup settings, and nested attribute and xstart lists. Several fields carry JSON
 * names that differ from their Java names, so startupMode travels as start and versionRuntime as
 * clientVersion. The creation date is not read from storage but derived from the id on every read.
 * XAppProfileV2ProfileSerializer writes this type field by field through its getters.
 */
package com.weldero.connectivity.etx.rest.xappprofile;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.weldero.connectivity.etx.core.model.ETXID;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class XAppProfileV2 implements Serializable {

    /**
     * getCreated parses this value with ETXID.fromString, so whenever the date is read, a non-null
     * id must be in a form that ETXID accepts.
     */
    @ApiModelProperty(example = "12345678-1234-5678-1234-567812345678")
    private String id;

    private String name;

    /**
     * Boxed so that an absent type stays null rather than defaulting to zero.
     */
    private Integer type;

    @ApiModelProperty(example = "12345678-1234-5678-1234-567812345678")
    private String templateId;

    private String iconURI;

    @ApiModelProperty(example = "12345678-1234-5678-1234-567812345678")
    private String userId;

    @ApiModelProperty(example = "12345678-1234-5678-1234-567812345678")
    private String groupId;

    private String xstartInputParams;

    @ApiModelProperty(example = "12345678-1234-5678-1234-567812345678")
    private String attrCollectionId;

    /**
     * Boxed so that an absent flag stays null rather than defaulting to false.
     */
    private Boolean global;

    private String access;

    /**
     * Exchanged in JSON as start, while the API documentation names it startupMode.
     */
    @JsonProperty("start")
    @ApiModelProperty(name = "startupMode")
    private String startupMode;

    @JsonProperty("windowMode")
    private Integer windowMode;

    @JsonProperty("screen")
    private String screen;

    /**
     * The JSON name is clientVersion and the documentation name is versionRuntime.
     */
    @JsonProperty("clientVersion")
    @ApiModelProperty(name = "versionRuntime")
    private String versionRuntime;

    /**
     * Only setCreated writes this field; getCreated computes its value from id instead of reading
     * it.
     */
    @JsonProperty("created")
    private Date created;

    /**
     * Left null when absent; the serializer writes an empty array for a null list and for an empty
     * one alike.
     */
    @JsonProperty("attributes")
    private List<AttributeV2> attributes;

    @JsonProperty("xstarts")
    private List<XStartV2> xstarts;

    /**
     * Uses AttributeV2 entries, the same element type as attributes.
     */
    @JsonProperty("xstartTemplate")
    private List<AttributeV2> xstartTemplate;

    /**
     * ETXID.fromString parses id and toDate returns the date it carries, so the same id always
     * yields equal dates, and a null id yields null. Jackson writes the result as a string in
     * year-month-day hour:minute form.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern="yyyy-MM-dd HH:mm")
    public Date getCreated() {
        return id != null ? ETXID.fromString(id).toDate() : null;
    }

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

    public String getXstartInputParams() {
        return xstartInputParams;
    }

    public void setXstartInputParams(String xstartInputParams) {
        this.xstartInputParams = xstartInputParams;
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

    public List<AttributeV2> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<AttributeV2> attributes) {
        this.attributes = attributes;
    }

    public List<XStartV2> getXstarts() {
        return xstarts;
    }

    public void setXstarts(List<XStartV2> xstarts) {
        this.xstarts = xstarts;
    }

    public List<AttributeV2> getXstartTemplate() {
        return xstartTemplate;
    }

    public void setXstartTemplate(List<AttributeV2> xstartTemplate) {
        this.xstartTemplate = xstartTemplate;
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

    public void setCreated(Date created) {
        this.created = created;
    }


}
