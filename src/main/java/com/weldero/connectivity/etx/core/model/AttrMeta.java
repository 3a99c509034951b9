/*
 * Describes an attribute as a serializable bean, filled either field by field through setters or
 * all at once from a Meta. AttributeEntity falls back to this object's id, name and type when its
 * own are unset.
 */
package com.weldero.connectivity.etx.core.model;

import com.weldero.connectivity.etx.core.model.attributes.Meta;

import java.io.Serializable;
import java.util.List;

/**
 * The description of an attribute carried by an attribute entity. The default value is the one
 * that applies to the entity: the template value when there is one, else the Meta default.
 */
public class AttrMeta implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * AttributeEntity treats its own id 0 as unset and then returns this id, so 0 here leaves both
     * at 0.
     */
    private int id;
    private String name;
    private AttrType type;
    private String defaultValue;
    private boolean reuseMatch;
    private boolean dynamic;
    private List<Integer> members;

    public AttrMeta() {
    }

    /**
     * Copies every Meta property in one step; the name comes from meta.name() and the default from
     * getDefValue.
     */
    public AttrMeta(Meta meta) {
        this.id = meta.getId();
        this.name = meta.name();
        this.type = meta.getType();
        this.defaultValue = meta.getDefValue();
        this.reuseMatch = meta.isReuseMatch();
        this.dynamic = meta.isDynamic();
        this.members = meta.getMembers();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Used by AttributeEntity.getName only while the entity's own name is null.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * When non-null, AttributeEntity.getType returns this before trying any Meta lookup by id or
     * name.
     */
    public AttrType getType() {
        return type;
    }

    public void setType(AttrType type) {
        this.type = type;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isReuseMatch() {
        return reuseMatch;
    }

    public void setReuseMatch(boolean reuseMatch) {
        this.reuseMatch = reuseMatch;
    }

    public boolean isDynamic() {
        return dynamic;
    }

    public void setDynamic(boolean dynamic) {
        this.dynamic = dynamic;
    }

    public List<Integer> getMembers() {
        return members;
    }

    public void setMembers(List<Integer> members) {
        this.members = members;
    }
}
