/*
 * Holds one node group's name through NamedEntity, plus a description and two member counts for
 * grid display, with plain accessors and no logic.
 */
package com.weldero.connectivity.etx.core.model.grids;

import com.weldero.connectivity.etx.core.model.NamedEntity;

/**
 * A row of the node groups grid, with its member counts.
 */
public class NodeGroupRecord extends NamedEntity {

    private static final long serialVersionUID = 1L;

    private String description;
    /**
     * A boxed Integer, so an unset count is null rather than 0; assigning it to an int unboxes it
     * and throws on null.
     */
    private Integer membersCount;
    /**
     * Members that are enabled and ready.
     */
    private Integer activeMembersCount;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getMembersCount() {
        return membersCount;
    }

    public void setMembersCount(Integer membersCount) {
        this.membersCount = membersCount;
    }

    public Integer getActiveMembersCount() {
        return activeMembersCount;
    }

    public void setActiveMembersCount(Integer activeMembersCount) {
        this.activeMembersCount = activeMembersCount;
    }
}
