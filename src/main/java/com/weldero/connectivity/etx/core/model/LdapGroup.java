/*
 * Adds to Group the directory fields. The name is stored through Group's setName. The two-argument
 * constructor fills the name and dn, while the directory's id and description stay null until set.
 */
package com.weldero.connectivity.etx.core.model;

/**
 * A directory group (LDAP or OTDS): its name, distinguished name, and the directory's own id and description.
 */
public class LdapGroup extends Group {

    private static final long serialVersionUID = 1L;

    private String dn;
    private String groupId;
    private String groupDescription;

    /**
     * Leaves the dn, directory id and description null, and sets no name.
     */
    public LdapGroup() {
    }

    public LdapGroup(String name, String dn) {
        setName(name);
        this.dn = dn;
    }

    public String getDn() {
        return dn;
    }

    public void setDn(String dn) {
        this.dn = dn;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupDescription() {
        return groupDescription;
    }

    public void setGroupDescription(String groupDescription) {
        this.groupDescription = groupDescription;
    }
}
