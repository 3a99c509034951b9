package com.weldero.connectivity.etx.rest.ugm;

import java.io.Serializable;

/**
 * POST body of a user group. members holds the comma-separated user ids.
 */
public class GroupCreate implements Serializable {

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
