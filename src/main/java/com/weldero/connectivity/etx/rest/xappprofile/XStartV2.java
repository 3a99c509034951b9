/*
 * Holds one XStart of a profile as a serializable bean exchanged as JSON, with its name,
 * collection id, start order, start method, application node, lock flag and attribute list.
 * Jackson maps each field through its getter and setter pair, except the three fields marked
 * JsonIgnore, which are kept out of both reading and writing JSON. All values are boxed or object
 * types, so any field not supplied stays null rather than taking a primitive default such as 0 or
 * false.
 */
package com.weldero.connectivity.etx.rest.xappprofile;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.List;

/**
 * XStart with Attributes list: Profile: XApp
 */
public class XStartV2 implements Serializable {

    /**
     * Kept out of the JSON, so it can only be read and set from Java code.
     */
    @JsonIgnore
    private String id;

    private String name;

    /**
     * The example value only shapes the generated Swagger model documentation; it is not a default
     * value for the field.
     */
    @ApiModelProperty(example = "12345678-1234-5678-1234-567812345678")
    private String collectionId;

    private Integer startOrder;

    private Integer startMethod;

    private String applicationNode;

    private Boolean locked;

    /**
     * Not part of the JSON, like id.
     */
    @JsonIgnore
    private String applicationId;

    /**
     * The attribute list that appears in JSON under the "attributes" key.
     */
    private List<AttributeV2> attributes;

    /**
     * Same element type as attributes but ignored by Jackson, so filling it changes nothing in the
     * JSON output; the two lists are separate references and setting one never touches the other.
     */
    @JsonIgnore
    private List<AttributeV2> attributeList;

    // getters and setters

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

    public String getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    public Integer getStartOrder() {
        return startOrder;
    }

    public void setStartOrder(Integer startOrder) {
        this.startOrder = startOrder;
    }

    public Boolean getLocked() {
        return locked;
    }

    public void setLocked(Boolean locked) {
        this.locked = locked;
    }

    public String getApplicationNode() {
        return applicationNode;
    }

    public void setApplicationNode(String applicationNode) {
        this.applicationNode = applicationNode;
    }

    public Integer getStartMethod() {
        return startMethod;
    }

    public void setStartMethod(Integer startMethod) {
        this.startMethod = startMethod;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public List<AttributeV2> getAttributeList() {
        return attributeList;
    }

    public void setAttributeList(List<AttributeV2> attributeList) {
        this.attributeList = attributeList;
    }

    public List<AttributeV2> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<AttributeV2> attributes) {
        this.attributes = attributes;
    }

}
