package com.weldero.connectivity.etx.rest.ugm;

import java.io.Serializable;

/**
 * PUT body of a user group. A null name keeps the stored one; members holds the comma-separated
 * user ids that replace the current ones.
 */
public class GroupUpdate implements Serializable {

    private String name;
    private String members;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMembers() {
        return members;
    }

    public void setMembers(String members) {
        this.members = members;
    }
}
