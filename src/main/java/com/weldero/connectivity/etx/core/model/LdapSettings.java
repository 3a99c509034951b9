/*
 * A plain bean in which each field is set and read on its own, with no checks and no derived
 * values. Nothing here checks that the flags agree with each other, and no setter validates its
 * input.
 */
package com.weldero.connectivity.etx.core.model;

import java.io.Serializable;

/**
 * LDAP search details derived from the site settings and their undocumented flags.
 */
public class LdapSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * These three strings, like usernameCaseMatchAttr, stay null until set.
     */
    private String member;
    private String memberOf;
    private String uniqueMember;
    /**
     * All booleans here start false, so an object that was never filled reports false for every
     * flag.
     */
    private boolean needLocalAuth;
    private boolean groupSearchUsingGidNumber;
    /**
     * The setters keep the caller's arrays themselves, not copies, and the getters return those
     * same arrays, so any change to an array shows through.
     */
    private String[] userAttrKeys;
    private String[] groupAttrKeys;
    private boolean needsUserName;
    private boolean needsEmail;
    private String usernameCaseMatchAttr;
    /**
     * Starts at 0 when never set; no range is enforced, so a negative value is kept as given.
     */
    private int nestedGroupsLevel;
    private boolean startTLS;

    public String getMember() {
        return member;
    }

    public void setMember(String member) {
        this.member = member;
    }

    public String getMemberOf() {
        return memberOf;
    }

    public void setMemberOf(String memberOf) {
        this.memberOf = memberOf;
    }

    public String getUniqueMember() {
        return uniqueMember;
    }

    public void setUniqueMember(String uniqueMember) {
        this.uniqueMember = uniqueMember;
    }

    public boolean isNeedLocalAuth() {
        return needLocalAuth;
    }

    public void setNeedLocalAuth(boolean needLocalAuth) {
        this.needLocalAuth = needLocalAuth;
    }

    public boolean isGroupSearchUsingGidNumber() {
        return groupSearchUsingGidNumber;
    }

    public void setGroupSearchUsingGidNumber(boolean groupSearchUsingGidNumber) {
        this.groupSearchUsingGidNumber = groupSearchUsingGidNumber;
    }

    public String[] getUserAttrKeys() {
        return userAttrKeys;
    }

    public void setUserAttrKeys(String[] userAttrKeys) {
        this.userAttrKeys = userAttrKeys;
    }

    public String[] getGroupAttrKeys() {
        return groupAttrKeys;
    }

    public void setGroupAttrKeys(String[] groupAttrKeys) {
        this.groupAttrKeys = groupAttrKeys;
    }

    public boolean isNeedsUserName() {
        return needsUserName;
    }

    public void setNeedsUserName(boolean needsUserName) {
        this.needsUserName = needsUserName;
    }

    public boolean isNeedsEmail() {
        return needsEmail;
    }

    public void setNeedsEmail(boolean needsEmail) {
        this.needsEmail = needsEmail;
    }

    public String getUsernameCaseMatchAttr() {
        return usernameCaseMatchAttr;
    }

    public void setUsernameCaseMatchAttr(String usernameCaseMatchAttr) {
        this.usernameCaseMatchAttr = usernameCaseMatchAttr;
    }

    public int getNestedGroupsLevel() {
        return nestedGroupsLevel;
    }

    public void setNestedGroupsLevel(int nestedGroupsLevel) {
        this.nestedGroupsLevel = nestedGroupsLevel;
    }

    public boolean isStartTLS() {
        return startTLS;
    }

    public void setStartTLS(boolean startTLS) {
        this.startTLS = startTLS;
    }
}
