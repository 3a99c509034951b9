/*
 * A serializable detailed view of one user group, returned by the v2 single-group, create, update
 * and member endpoints and by the list endpoint when full detail is chosen. GroupsRestApi builds
 * it by copying matching properties from a Group, so its property names must match Group's for
 * values to carry over. Unlike GroupRecordV2, it holds the member ids as a string, plus a unique
 * name and a nested-group flag, along with the profile, template and LDAP counts.
 */
package com.weldero.connectivity.etx.rest.ugm;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

public class GroupV2 implements Serializable
{

    @ApiModelProperty(example = "12345678-1234-5678-1234-567812345678")
    private String id;

    private String name;

    private String uniqueName;

    private boolean nestedGroup;

    /**
     * Holds the comma-separated member ids built by GroupsRestApi.toMembers, for example "a,b". It
     * is written to JSON and shown in the API docs as "members", while the Java property stays
     * groupMembers so it copies from Group's groupMembers.
     */
    @JsonProperty("members")
    @ApiModelProperty(name = "members")
    private String groupMembers;

    /**
     * These counts come from populateGroupExtraInfo on the source Group; there is no member count
     * here, because "members" is used for the id string.
     */
    private int profiles;
    private int templates;

    private int ldapGroups;
    private int ldapMembers;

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

    public String getUniqueName()
    {
        return uniqueName;
    }

    public void setUniqueName( String uniqueName )
    {
        this.uniqueName = uniqueName;
    }

    public String getGroupMembers()
    {
        return groupMembers;
    }

    public void setGroupMembers(String groupMembers)
    {
        this.groupMembers = groupMembers;
    }

    public boolean isNestedGroup()
    {
        return nestedGroup;
    }

    public void setNestedGroup( boolean nestedGroup )
    {
        this.nestedGroup = nestedGroup;
    }
}
