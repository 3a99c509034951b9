package com.weldero.connectivity.etx.core.model;

import java.util.List;

/**
 * A start command of a profile. The id is the owning profile's id; the values live in the
 * attribute collection collectionId, which may inherit from referenceId. Start method,
 * application and node are copied from the values into these header fields.
 */
public class XStart extends NamedEntity {

    private static final long serialVersionUID = 1L;

    private ETXID xAppId;
    private ETXID collectionId;
    private ETXID referenceId;
    private int startOrder;
    private int startMethod;
    private ETXID applicationId;
    private String applicationNode;
    private boolean locked;
    private AttributeCollection attributes;
    private List<AttributeEntity> attributeList;

    public XStart() {
    }

    /**
     * Copies the header fields and attribute references of another start.
     */
    public XStart(XStart other) {
        setId(other.getId());
        setName(other.getName());
        xAppId = other.xAppId;
        collectionId = other.collectionId;
        referenceId = other.referenceId;
        startOrder = other.startOrder;
        startMethod = other.startMethod;
        applicationId = other.applicationId;
        applicationNode = other.applicationNode;
        locked = other.locked;
        attributes = other.attributes;
        attributeList = other.attributeList;
    }

    public ETXID getXAppId() {
        return xAppId;
    }

    public void setXAppId(ETXID xAppId) {
        this.xAppId = xAppId;
    }

    public ETXID getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(ETXID collectionId) {
        this.collectionId = collectionId;
    }

    public ETXID getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(ETXID referenceId) {
        this.referenceId = referenceId;
    }

    public int getStartOrder() {
        return startOrder;
    }

    public void setStartOrder(int startOrder) {
        this.startOrder = startOrder;
    }

    public int getStartMethod() {
        return startMethod;
    }

    public void setStartMethod(Integer startMethod) {
        this.startMethod = startMethod == null ? 0 : startMethod;
    }

    public ETXID getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(ETXID applicationId) {
        this.applicationId = applicationId;
    }

    public String getApplicationNode() {
        return applicationNode;
    }

    public void setApplicationNode(String applicationNode) {
        this.applicationNode = applicationNode;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public AttributeCollection getAttributes() {
        return attributes;
    }

    public void setAttributes(AttributeCollection attributes) {
        this.attributes = attributes;
    }

    /** The attribute list; without one, the values of the attribute collection. */
    public List<AttributeEntity> getAttributeList() {
        return attributeList == null && attributes != null ? attributes.getAttributes() : attributeList;
    }

    public void setAttributeList(List<AttributeEntity> attributeList) {
        this.attributeList = attributeList;
    }
}
