/*
 * Carries one user group's name and identity, through NamedEntity, together with five counts shown
 * as grid columns, each read and written through a plain getter and setter.
 */
package com.weldero.connectivity.etx.core.model.grids;

import com.weldero.connectivity.etx.core.model.NamedEntity;

/**
 * A row of the user groups grid, with its counts.
 */
public class GroupRecord extends NamedEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Primitive ints, so a count that is never set reads as 0 rather than null.
     */
    private int members;
    private int profiles;
    private int templates;
    /**
     * The LDAP counts are kept apart from members and are not summed with them here.
     */
    private int ldapGroups;
    private int ldapMembers;

    public int getMembers() {
        return members;
    }

    public void setMembers(int members) {
        this.members = members;
    }

    public int getProfiles() {
        return profiles;
    }

    public void setProfiles(int profiles) {
        this.profiles = profiles;
    }

    public int getTemplates() {
        return templates;
    }

    public void setTemplates(int templates) {
        this.templates = templates;
    }

    public int getLdapGroups() {
        return ldapGroups;
    }

    public void setLdapGroups(int ldapGroups) {
        this.ldapGroups = ldapGroups;
    }

    public int getLdapMembers() {
        return ldapMembers;
    }

    public void setLdapMembers(int ldapMembers) {
        this.ldapMembers = ldapMembers;
    }
}
