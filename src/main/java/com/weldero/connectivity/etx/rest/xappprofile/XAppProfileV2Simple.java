/*
 * Describes the simplified profile shape for the API docs. It has getters but no setters, so it
 * documents output only and accepts no input. Its properties are ProfileRecordV2's list fields
 * without startupMode, windowMode, screen and versionRuntime, and created is plain text here.
 */
package com.weldero.connectivity.etx.rest.xappprofile;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

/**
 * Swagger model of the profile as XAppProfileV2SimpleSerializer writes it.
 */
public class XAppProfileV2Simple implements Serializable {

    @ApiModelProperty(example = "12345678-1234-5678-1234-567812345678")
    private String id;
    private String name;
    /**
     * Primitive int here, and boolean for global, unlike the boxed types in ProfileRecordV2. So
     * the documented type and global are never null and default to 0 and false.
     */
    private int type;

    @ApiModelProperty(example = "12345678-1234-5678-1234-567812345678")
    private String templateId;
    private String iconURI;

    @ApiModelProperty(example = "12345678-1234-5678-1234-567812345678")
    private String userId;

    @ApiModelProperty(example = "12345678-1234-5678-1234-567812345678")
    private String groupId;

    @ApiModelProperty(example = "12345678-1234-5678-1234-567812345678")
    private String attrCollectionId;
    private boolean global;
    private String access;

    /**
     * A string in the same yyyy-MM-dd HH:mm shape that ProfileRecordV2.getCreated formats its Date
     * into.
     */
    @ApiModelProperty(example = "2021-11-15 16:21")
    private String created;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String getTemplateId() {
        return templateId;
    }

    public String getIconURI() {
        return iconURI;
    }

    public String getUserId() {
        return userId;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getAttrCollectionId() {
        return attrCollectionId;
    }

    public boolean getGlobal() {
        return global;
    }

    public String getAccess() {
        return access;
    }

    public String getCreated() {
        return created;
    }
}
