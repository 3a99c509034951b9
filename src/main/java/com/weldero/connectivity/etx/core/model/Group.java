package com.weldero.connectivity.etx.core.model;

/**
 * A user group, with member and profile counts for lists. groupMembers lists the members as
 * text.
 */
public class Group extends NamedEntity {

    private static final long serialVersionUID = 1L;

    private String uniqueName;
    private boolean nestedGroup;
    private String groupMembers;
    private int members;
    private int profiles;
    private int templates;
    private int ldapGroups;
    private int ldapMembers;

    /** The name as the datastore keys it; a group not read from it yet is keyed by its name. */
    public String getUniqueName() {
        return uniqueName != null ? uniqueName : getName();
    }

    public void setUniqueName(String uniqueName) {
        this.uniqueName = uniqueName;
    }

    public boolean isNestedGroup() {
        return nestedGroup;
    }

    public void setNestedGroup(boolean nestedGroup) {
        this.nestedGroup = nestedGroup;
    }

    public String getGroupMembers() {
        return groupMembers;
    }

    public void setGroupMembers(String groupMembers) {
        this.groupMembers = groupMembers;
    }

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
