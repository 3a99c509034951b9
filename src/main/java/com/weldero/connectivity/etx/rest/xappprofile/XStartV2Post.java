/*
 * Carries one XStart in a create request body, which Jackson builds from JSON. Only name,
 * startOrder, locked and attributes are read from or written to JSON. The fields id, collectionId,
 * applicationNode, startMethod, applicationId and attributeList carry JsonIgnore and keep whatever
 * Java code sets, null by default. Compared with XStartV2, this leaves collectionId, startMethod
 * and applicationNode out of the JSON, and its attributes hold AttributeV2Post elements.
 */
package com.weldero.connectivity.etx.rest.xappprofile;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.weldero.connectivity.etx.core.model.XStart;

import java.io.Serializable;
import java.util.List;

/**
 * XStart with Attributes list: Profile: XApp
 */
public class XStartV2Post implements Serializable {

    @JsonIgnore
    private String id;

    private String name;

    /**
     * A collectionId property sent in the JSON body is ignored, so this stays null unless code
     * sets it.
     */
    @JsonIgnore
    private String collectionId;

    private Integer startOrder;

    private Boolean locked;

    @JsonIgnore
    private String applicationNode;

    /**
     * Ignored in JSON, so a "startMethod" key in the request body never reaches this field.
     */
    @JsonIgnore
    private Integer startMethod;

    @JsonIgnore
    private String applicationId;

    /**
     * Separate from attributes; Jackson fills only attributes from the request body.
     */
    @JsonIgnore
    private List<AttributeV2Post> attributeList;

    /**
     * The list Jackson fills from the "attributes" key; if the key is absent, the field stays
     * null, not an empty list.
     */
    private List<AttributeV2Post> attributes;

    public XStart toXstart() {
        return null;
    }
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

    public List<AttributeV2Post> getAttributeList() {
        return attributeList;
    }

    public void setAttributeList(List<AttributeV2Post> attributeList) {
        this.attributeList = attributeList;
    }

    public List<AttributeV2Post> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<AttributeV2Post> attributes) {
        this.attributes = attributes;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }
}
