/*
 * Lists, reads, creates, updates and removes user groups, including LDAP group membership and
 * last-login tracking; bound to GroupsApiImpl.
 */
package com.weldero.connectivity.etx.core.api;

import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.Group;
import com.weldero.connectivity.etx.core.model.LdapGroup;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.QueryResult;
import com.weldero.connectivity.etx.core.model.SimpleUser;

import java.util.List;

/**
 * User groups and their members.
 */
public interface GroupsApi {

    /**
     * The flag decides whether the all-users group is included.
     */
    List<Group> getGroupList(boolean loadAllUsersGroup);

    Group getGroup(ETXID groupId);

    /**
     * Membership changes are passed as separate added and removed lists of users and LDAP groups,
     * not as a full replacement.
     */
    Group updateGroup(Group group, List<SimpleUser> removedUsers, List<LdapGroup> removedGroups, List<SimpleUser> addedUsers, List<LdapGroup> addedGroups);

    Group insertGroup(Group group, List<SimpleUser> members, List<LdapGroup> ldapGroups);

    int removeGroup(ETXID groupId);

    List<Group> getUserGroups(ETXID userId, boolean loadAllUsers);

    Group getAllUsersGroup();

    void updateUserLastLogin(ETXID userId, String ip);

    void updateUserLastFailedLogin(ETXID userId, String ip);

    QueryResult<Group> getGroups(Query query);

    int countGroupMemberLdap(Query q);
}
