/*
 * A serializable summary record for one user group: its id, name and five integer counts (members,
 * profiles, templates, LDAP groups and LDAP members), each with a plain getter and setter.
 * GroupsRestApi fills it by copying matching properties from a GroupRecord, and the v2 list
 * endpoint returns it when full detail is not chosen. The int counts start at 0, so a count
 * missing from the source reads as zero rather than null.
 */
package com.weldero.connectivity.etx.rest.ugm;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

/**
 * Provide Simple Group Information (does not display full group details, requires fullDetail=1
 * to be passed)
 */
public class GroupRecordV2 implements Serializable
{
    /**
     * The example only shapes the generated API documentation: the id is shown as a hyphenated
     * UUID string.
     */
    @ApiModelProperty(example = "12345678-1234-5678-1234-567812345678")
    private String id;

    private String name;

    /**
     * A count of member users, not the member ids; GroupV2 carries the ids as a string instead.
     */
    private int members;
    private int profiles;
    private int templates;

    /**
     * Both LDAP counts stay 0 unless the source object supplies a matching property.
     */
    private int ldapGroups;
    private int ldapMembers;


    public String getId()
    {
        return id;
    }

    public void setId( String id )
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public int getMembers()
    {
        return members;
    }

    public void setMembers( int members )
    {
        this.members = members;
    }

    public int getProfiles()
    {
        return profiles;
    }

    public void setProfiles( int profiles )
    {
        this.profiles = profiles;
    }

    public int getTemplates()
    {
        return templates;
    }

    public void setTemplates( int templates )
    {
        this.templates = templates;
    }

    public int getLdapGroups()
    {
        return ldapGroups;
    }

    public void setLdapGroups( int ldapGroups )
    {
        this.ldapGroups = ldapGroups;
    }

    public int getLdapMembers()
    {
        return ldapMembers;
    }

    public void setLdapMembers( int ldapMembers )
    {
        this.ldapMembers = ldapMembers;
    }

}
