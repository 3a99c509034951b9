package com.weldero.connectivity.etx.core.model;

/**
 * A profile template as listed for choosing one: id, name and attribute collection.
 */
public class XAppTemplate extends NamedEntity {

    private static final long serialVersionUID = 1L;

    private ETXID attrCollectionId;

    public ETXID getAttrCollectionId() {
        return attrCollectionId;
    }

    public void setAttrCollectionId(ETXID attrCollectionId) {
        this.attrCollectionId = attrCollectionId;
    }
}
