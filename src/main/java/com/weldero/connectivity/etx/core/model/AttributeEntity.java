package com.weldero.connectivity.etx.core.model;

import com.weldero.connectivity.etx.core.model.attributes.IAttribute;
import com.weldero.connectivity.etx.core.model.attributes.Meta;

import java.io.Serializable;

/**
 * One attribute value of a collection (profile, XStart or running session) with its lock flag.
 * The id is the attribute's Meta id; without one it is taken from the meta set on the entity.
 */
public class AttributeEntity implements Serializable, IAttribute {

    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private String value;
    private boolean locked;
    private boolean dirty;
    private boolean notOwned;
    private ETXID collectionId;
    private ETXID profileId;
    private Integer componentType;
    private AttrMeta meta;

    public int getId() {
        return id == 0 && meta != null ? meta.getId() : id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getMetaId() {
        return getId();
    }

    public void setMetaId(int metaId) {
        this.id = metaId;
    }

    public void setMetaId(Integer metaId) {
        this.id = metaId == null ? 0 : metaId;
    }

    public void setIdByMeta(Meta meta) {
        this.id = meta.getId();
    }

    /**
     * The name set on the entity, else the name of its meta.
     */
    @Override
    public String getName() {
        return name == null && meta != null ? meta.getName() : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The type of the meta set on the entity, else of the Meta with this id or name.
     */
    public AttrType getType() {
        if (meta != null && meta.getType() != null) {
            return meta.getType();
        }
        Meta m = Meta.get(getId());
        if (m == null) {
            m = Meta.get(name);
        }
        return m == null ? null : m.getType();
    }

    @Override
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValueAsString() {
        return value;
    }

    public void setValueAsString(String value) {
        this.value = value;
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty != null && dirty;
    }

    public boolean isNotOwned() {
        return notOwned;
    }

    public void setNotOwned(boolean notOwned) {
        this.notOwned = notOwned;
    }

    public ETXID getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(ETXID collectionId) {
        this.collectionId = collectionId;
    }

    /**
     * The profile the row was read for, set by queries over several profiles.
     */
    public ETXID getProfileId() {
        return profileId;
    }

    /**
     * The Component id read from the database, else that of the Meta with this id.
     */
    public Integer getComponentType() {
        if (componentType == null) {
            Meta m = Meta.get(getId());
            return m == null ? null : m.getComponent().getId();
        }
        return componentType;
    }

    public AttrMeta getMeta() {
        return meta;
    }

    public void setMeta(AttrMeta meta) {
        this.meta = meta;
    }

    @Override
    public String toString() {
        return getName() + "(" + getId() + ")=" + value + (locked ? " locked" : "");
    }
}
