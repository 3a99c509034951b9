/*
 * Request body for creating an app profile. Jackson binds only name, templateId, type, iconURI,
 * groupId and the three nested lists, whose elements use the Post subtypes. Every field marked
 * JsonIgnore is dropped during binding, so client-sent ids, owner, dates and startup settings do
 * not reach it. Those fields keep public getters and setters, so server code can fill them after
 * binding.
 */
package com.weldero.connectivity.etx.rest.xappprofile;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class XAppProfileV2Post implements Serializable {


    /**
     * Ignored on input, so an id in the body is dropped; code can assign one through setId.
     */
    @JsonIgnore
    private String id;

    private String name;

    @ApiModelProperty(example = "12345678-1234-5678-1234-567812345678")
    private String templateId;

    private Integer type;

    private String iconURI;

    //not allowed in POST
    @JsonIgnore
    private String userId;

    /**
     * Unlike userId, the group id is accepted from the client on create.
     */
    @ApiModelProperty(example = "12345678-1234-5678-1234-567812345678")
    private String groupId;

    //not allowed in POST
    @JsonIgnore
    private String xstartInputParams;

    /**
     * Each field from here through created is ignored by Jackson in both directions, because the
     * field annotation also covers its accessors.
     */
    @JsonIgnore
    private String attrCollectionId;

    @JsonIgnore
    private Boolean global;

    @JsonIgnore
    private String access;

    /**
     * Named start here, matching the JSON name that XAppProfileV2 gives its startupMode.
     */
    @JsonIgnore
    private String start;

    @JsonIgnore
    private Integer windowMode;

    @JsonIgnore
    private String screen;

    /**
     * Named clientVersion here, matching the JSON name that XAppProfileV2 gives versionRuntime.
     */
    @JsonIgnore
    private String clientVersion;

    @JsonIgnore
    private Date created;

    /**
     * Bound as AttributeV2Post elements; a missing key leaves it null and an empty array leaves it
     * empty.
     */
    private List<AttributeV2Post> attributes;

    /**
     * Each entry binds as XStartV2Post, with the same null-versus-empty behaviour as attributes.
     */
    private List<XStartV2Post> xstarts;

    private List<AttributeV2Post> xstartTemplate;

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

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getIconURI() {
        return iconURI;
    }

    public void setIconURI(String iconURI) {
        this.iconURI = iconURI;
    }



    public List<AttributeV2Post> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<AttributeV2Post> attributes) {
        this.attributes = attributes;
    }

    public List<XStartV2Post> getXstarts() {
        return xstarts;
    }

    public void setXstarts(List<XStartV2Post> xstarts) {
        this.xstarts = xstarts;
    }

    public List<AttributeV2Post> getXstartTemplate() {
        return xstartTemplate;
    }

    public void setXstartTemplate(List<AttributeV2Post> xstartTemplate) {
        this.xstartTemplate = xstartTemplate;
    }

    /**
     * These accessors stay public for use by server code, although Jackson ignores the property.
     */
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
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

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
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

    public String getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    /**
     * Returns the stored value; unlike XAppProfileV2, nothing here derives the date from id.
     */
    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }
}
