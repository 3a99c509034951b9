/*
 * Carries one XStart in an update request body, which Jackson reads from JSON. JSON covers name,
 * collectionId, startOrder, locked and attributes. The fields id, applicationNode, startMethod,
 * applicationId and attributeList are marked JsonIgnore and are set only from Java code. It
 * matches XStartV2Post field for field, except that collectionId is exposed here with a Swagger
 * example value and its attributes hold AttributeV2Put elements.
 */
package com.weldero.connectivity.etx.rest.xappprofile;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.List;

/**
 * XStart with Attributes list: Profile: XApp
 */
public class XStartV2Put implements Serializable {

    @JsonIgnore
    private String id;

    private String name;

    /**
     * Read from the JSON body, unlike in XStartV2Post; the example only feeds the Swagger
     * documentation.
     */
    @ApiModelProperty(example = "12345678-1234-5678-1234-567812345678")
    private String collectionId;

    /**
     * Boxed Integer, so an omitted startOrder stays null rather than 0; likewise, an omitted
     * locked stays null rather than false.
     */
    private Integer startOrder;

    private Boolean locked;

    @JsonIgnore
    private String applicationNode;

    @JsonIgnore
    private Integer startMethod;

    @JsonIgnore
    private String applicationId;

    /**
     * Kept apart from attributes; Jackson never fills it from the request body.
     */
    @JsonIgnore
    private List<AttributeV2Put> attributeList;

    /**
     * Filled from the "attributes" key of the request; null when the key is missing.
     */
    private List<AttributeV2Put> attributes;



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

    public List<AttributeV2Put> getAttributeList() {
        return attributeList;
    }

    public void setAttributeList(List<AttributeV2Put> attributeList) {
        this.attributeList = attributeList;
    }

    public List<AttributeV2Put> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<AttributeV2Put> attributes) {
        this.attributes = attributes;
    }
}
