/*
 * Request body for updating an app profile. Jackson binds only name, templateId, type, iconURI and
 * the three nested lists of Put subtypes, and ignores id and every field marked as unmodifiable.
 * Unlike the create body, groupId is ignored here too, so an update body cannot set a group. The
 * ignored fields keep public accessors, so server code can fill or read them after binding.
 */
package com.weldero.connectivity.etx.rest.xappprofile;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class XAppProfileV2Put implements Serializable {


    /**
     * Ignored on input, so a client-sent id is dropped; code can assign one through setId.
     */
    @JsonIgnore
    private String id;

    /**
     * Bound from the body; a missing key leaves it null, which default binding does not
     * distinguish from an explicit null.
     */
    private String name;

    @ApiModelProperty(example = "12345678-1234-5678-1234-567812345678")
    private String templateId;

    /**
     * Boxed so that an absent type stays null rather than zero.
     */
    private Integer type;

    private String iconURI;

    //can't be modified
    @JsonIgnore
    private String userId;

    //can't be modified
    @JsonIgnore
    private String groupId;

    //can't be modified
    @JsonIgnore
    private String xstartInputParams;

    //can't be modified
    @JsonIgnore
    private String attrCollectionId;

    //can't be modified
    @JsonIgnore
    private Boolean global;

    //can't be modified
    @JsonIgnore
    private String access;

    //can't be modified
    @JsonIgnore
    private String start;

    //can't be modified
    @JsonIgnore
    private Integer windowMode;

    //can't be modified
    @JsonIgnore
    private String screen;

    //can't be modified
    @JsonIgnore
    private String clientVersion;

    //can't be modified
    @JsonIgnore
    private Date created;


    /**
     * Bound as AttributeV2Put elements; null when the key is absent, empty for an empty array.
     */
    private List<AttributeV2Put> attributes;

    /**
     * Each entry binds as XStartV2Put, with the same null-versus-empty behaviour as attributes.
     */
    private List<XStartV2Put> xstarts;

    /**
     * Uses AttributeV2Put entries, the same element type as attributes.
     */
    private List<AttributeV2Put> xstartTemplate;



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

    /**
     * Kept although Jackson ignores groupId for this type; only code can set it here.
     */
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



    public List<AttributeV2Put> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<AttributeV2Put> attributes) {
        this.attributes = attributes;
    }

    public List<XStartV2Put> getXstarts() {
        return xstarts;
    }

    public void setXstarts(List<XStartV2Put> xstarts) {
        this.xstarts = xstarts;
    }

    public List<AttributeV2Put> getXstartTemplate() {
        return xstartTemplate;
    }

    public void setXstartTemplate(List<AttributeV2Put> xstartTemplate) {
        this.xstartTemplate = xstartTemplate;
    }

    /**
     * This accessor and the ones after it serve server code only, since Jackson skips each of
     * their properties for this type.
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
     * Returns the stored date; nothing here derives it from id as XAppProfileV2 does.
     */
    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }
}
