/*
 * Holds one collection's attribute values in list order. getAttr looks a value up by name, and
 * getModifiedCollection builds a new collection with the same id and reference id holding only the
 * entries flagged dirty.
 */
package com.weldero.connectivity.etx.core.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The attribute values of one collection; referenceId names the collection it inherits from.
 */
public class AttributeCollection extends Entity {

    private static final long serialVersionUID = 1L;

    private ETXID referenceId;
    /**
     * Starts empty, but the list constructor and the setter may store null, which addAttr and
     * getAttr both tolerate.
     */
    private List<AttributeEntity> attributes = new ArrayList<>();

    public AttributeCollection() {
    }

    public AttributeCollection(List<AttributeEntity> attributes) {
        // Keeps the given list itself, so later changes through either reference show in both.
        this.attributes = attributes;
    }

    public ETXID getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(ETXID referenceId) {
        this.referenceId = referenceId;
    }

    public List<AttributeEntity> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<AttributeEntity> attributes) {
        this.attributes = attributes;
    }

    public void addAttr(AttributeEntity attr) {
        // Recreates the list when a setter or constructor left it null, so adding never fails on a
        // null list.
        if (attributes == null) {
            attributes = new ArrayList<>();
        }
        attributes.add(attr);
    }

    /**
     * The first attribute with the name, ignoring case; null when absent.
     */
    public AttributeEntity getAttr(String name) {
        if (attributes != null && name != null) {
            for (AttributeEntity e : attributes) {
                // Entity names fall back to their meta name; an entity with neither never matches,
                // and "Width" matches "width".
                if (name.equalsIgnoreCase(e.getName())) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * A collection with the same ids holding only the dirty attributes.
     */
    public AttributeCollection getModifiedCollection() {
        // The result always has a list, possibly empty; it holds the same entity objects, not
        // copies, and their dirty flags stay set. With five attributes of which two are dirty, the
        // result holds those two.
        AttributeCollection result = new AttributeCollection(new ArrayList<>());
        result.setId(getId());
        result.setReferenceId(referenceId);
        if (attributes != null) {
            for (AttributeEntity e : attributes) {
                if (e.isDirty()) {
                    result.addAttr(e);
                }
            }
        }
        return result;
    }
}
