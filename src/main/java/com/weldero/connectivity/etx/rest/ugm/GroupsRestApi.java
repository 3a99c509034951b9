/*
 * Exposes REST operations for reading, creating, updating and deleting user groups and their
 * membership, each public method gated by an AllowOnlyWith permission. Requests pass through
 * string-to-ETXID parsing and existence checks before reaching the core groups, users and admin
 * services. Membership travels as a comma-separated id string: toUsers turns it into resolved
 * SimpleUser objects and toMembers turns users back into a string. Single-group results are
 * enriched by populateGroupExtraInfo with template, profile and LDAP group counts.
 */
package com.weldero.connectivity.etx.rest.ugm;

import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.api.EtxApi;
import com.weldero.connectivity.etx.core.auth.AuthBuiltinAccount;
import com.weldero.connectivity.etx.core.model.ApiErrors;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.Group;
import com.weldero.connectivity.etx.core.model.Permission;
import com.weldero.connectivity.etx.core.model.ProfileTypes;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.QueryResult;
import com.weldero.connectivity.etx.core.model.SimpleUser;
import com.weldero.connectivity.etx.core.model.grids.GroupRecord;
import com.weldero.connectivity.etx.rest.RestApi;
import com.weldero.connectivity.etx.security.AllowOnlyWith;
import com.weldero.connectivity.etx.utils.BeanUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupsRestApi extends RestApi
{
    private static Logger logger = LoggerFactory.getLogger( GroupsRestApi.class );

    @AllowOnlyWith( Permission.APIUserGroupRead )
    public List<Group> getGroups()
    {
        EtxApi core = CoreFactory.getInstance();
        return core.groups().getGroupList( true );
    }

    @AllowOnlyWith( Permission.APIUserGroupRead )
    public Group getGroup( ETXID groupId )
    {
        return CoreFactory.getInstance().groups().getGroup( groupId );
    }

    @AllowOnlyWith( Permission.APIUserGroupRead )
    public List<SimpleUser> getGroupUsers( ETXID groupId )
    {
        return CoreFactory.getInstance().users().getUsersInGroup( groupId, false, false );
    }

    @AllowOnlyWith( Permission.APIUserGroupRead )
    public Group getGroupAndMembers( String id )
    {
        ETXID groupId = toETXID( id, "User group id" );

        // get group
        Group group = core.groups().getGroup( groupId );
        checkNotFound( group, ApiErrors.notFoundUserGroup, id  );

        // get group members
        List<SimpleUser> users = core.users().getUsersInGroup( group.getId(), false, false );
        if ( users != null )
        {
            String members = toMembers( users );
            group.setGroupMembers( members );
            group.setMembers( users.size() );
        }

        populateGroupExtraInfo( group );

        return group;
    }

    /**
     * Joins user ids with commas by prefixing each with "," and then dropping the first comma;
     * users A and B give ",A,B" and then "A,B". A null or empty list gives "".
     */
    private String toMembers( List<SimpleUser> users )
    {
        String members = "";
        if ( users != null )
        {
            for ( SimpleUser user : users )
            {
                members = members + "," + user.getId();
            }
        }
        members = members.replaceFirst( ",", "" );

        return members;
    }

    /**
     * One Query is reused for all three counts: the group filter is set once, and the profileType
     * filter is overwritten between the template and profile counts. The LDAP count receives this
     * same query, still carrying the group filter and the "Profile" type filter.
     */
    private void populateGroupExtraInfo( Group group )
    {
        // search which templates the group has rights on
        Query query = new Query();
        query.setETXUUIDFilter( "groupId", group.getId() );
        query.setFilter( "profileType", ProfileTypes.Template.getValue() );
        int templates = core.admin().countProfilesQuickly( query );
        group.setTemplates( templates );

        query.setFilter( "profileType", "Profile" );
        int profiles = core.admin().countProfilesQuickly( query );
        group.setProfiles( profiles );

        int ldapGroups = core.groups().countGroupMemberLdap( query );
        group.setLdapGroups( ldapGroups );
    }

    @AllowOnlyWith( Permission.APIUserGroupCreate )
    public Group createUserGroup( Group group )
    {
        validateRequestBody( group, "" );
        // The id is cleared so that any id sent by the client is not passed to insertGroup.
        group.setId( null );

        String members = group.getGroupMembers();
        List<SimpleUser> addUsers = toUsers( members );

        return core.groups().insertGroup( group, addUsers, null );
    }

    @AllowOnlyWith( Permission.APIUserGroupDelete )
    public int deleteGroup( String id )
    {
        ETXID groupId = toETXID( id, "User group id" );

        Group group = core.groups().getGroup( groupId );
        checkNotFound( group, ApiErrors.notFoundUserGroup, id );

        return core.groups().removeGroup( group.getId() );
    }

    /**
     * Builds the query shared by getGroups and getSimpleGroups. The user sub-filter is added only
     * when toETXID yields a non-null id, so without it the query carries no user filter.
     */
    private Query createGroupQuery(String id)
    {
        ETXID userId = toETXID( id, "User id" );

        Query query = new Query();
        // Page size is set to 0 on every query built here.
        query.setPageSize( 0 );

        if ( userId != null )
        {
            query.setETXUUIDSubFilter( "userId", userId );
        }
        return query;
    }

    @AllowOnlyWith( Permission.APIUserGroupRead )
    public List<GroupV2> getGroups(String userId)
    {
        Query query = createGroupQuery(userId);  // full detailed groups

        QueryResult<Group> queryResult = core.groups().getGroups(query );
        List<Group> results = queryResult.getData();

        List<GroupV2> finalResult = new ArrayList<>();
        if (results != null && results.size()>0)
        {
            for(Group groupRecord : results )
            {
                finalResult.add(convertToGroupV2(groupRecord));
            }
        }

        checkNotFound( finalResult, ApiErrors.NotFound );

        return finalResult;
    }


    @AllowOnlyWith( Permission.APIUserGroupRead )
    public List<GroupRecordV2> getSimpleGroups(String userId)
    {
        Query query = createGroupQuery(userId); // default simple groups

        QueryResult<GroupRecord> queryResult = core.admin().getGroups( query );
        List<GroupRecord> results = queryResult.getData();

        List<GroupRecordV2> finalResult = new ArrayList<>();
        if (results != null && results.size()>0)
        {
            for(GroupRecord groupRecord : results )
            {
                finalResult.add(convertToGroupRecordV2(groupRecord));
            }
        }

        checkNotFound( finalResult, ApiErrors.NotFound );

        return finalResult;
    }

    @AllowOnlyWith( Permission.APIUserGroupUpdate )
    public Group updateUserGroup( String id, Group group )
    {
        validateRequestBody( group, "" );

        // get user group
        ETXID userGroupId = toETXID( id, "User group id" );
        Group ug = core.groups().getGroup( userGroupId );
        checkNotFound( ug, ApiErrors.notFoundUserGroup, id  );

        // update user group parameters
        if ( group.getName() != null )
        {
            ug.setName( group.getName() );
        }

        List<SimpleUser> addedUserList = new ArrayList<>();
        List<SimpleUser> removedUserList = new ArrayList<>();

        List<SimpleUser> currentMembers = core.users().getUsersInGroup( userGroupId, false, false );

        String members = group.getGroupMembers();

        List<SimpleUser> newMembers = toUsers( members );

        int totalMembers = 0;

        if ( newMembers != null && newMembers.size()>0 )
        {
            // find which members are added from old list
            for ( SimpleUser u : newMembers )
            {
                boolean existUser = existUser( currentMembers, u );
                if ( !existUser )
                {
                    addedUserList.add( u );
                }
            }

            // find which members are removed from old list
            for ( SimpleUser u : currentMembers )
            {
                boolean existUser = existUser( newMembers, u );
                if ( !existUser )
                {
                    removedUserList.add( u );
                }
            }

            totalMembers = newMembers.size();
        }
        else
        {
            totalMembers = currentMembers.size();
        }

        // set current members
        members = toMembers( currentMembers );
        ug.setGroupMembers( members );
        ug.setMembers( totalMembers );

        // update user group
        ug = core.groups().updateGroup( ug, removedUserList, null, addedUserList, null );
        ug.setGroupMembers( newMembers != null && newMembers.size()>0 ? group.getGroupMembers() : members );
        populateGroupExtraInfo( ug );

        return ug;
    }

    /**
     * Membership is decided with SimpleUser.equals, scanning the list until the first match; an
     * empty list gives false.
     */
    private boolean existUser( List<? extends SimpleUser> users, SimpleUser user )
    {
        boolean existUser = false;
        for ( SimpleUser u : users )
        {
            if ( user.equals( u ) )
            {
                existUser = true;
                break;
            }
        }

        return existUser;
    }

    /**
     * Resolves each comma-separated id to a SimpleUser. Deleted or missing users and the built-in
     * etxadmin account are sent to checkNotFound with notFoundUser. Returns null for an empty
     * string, and also for "," because split drops trailing empty strings and yields a zero-length
     * array.
     */
    private List<SimpleUser> toUsers( String users )
    {
        List<SimpleUser> result = null;

        if (!StringUtils.isEmpty( users ))
        {
            String[] usersArray = users.split( "," );
            if (usersArray.length>0)
            {
                result = new ArrayList<>();
                for ( String uid : usersArray )
                {
                    ETXID userId = toETXID(uid, "user id" );
                    SimpleUser simpleUser = core.users().getSimpleUser(userId);
                    if (simpleUser==null || simpleUser.isDeleted())
                    {
                        checkNotFound(null, ApiErrors.notFoundUser, uid); // deleted user
                    }
                    else
                    if (AuthBuiltinAccount.isEtxadminAccount(simpleUser.getLogin()))
                    {
                        checkNotFound(null, ApiErrors.notFoundUser, uid);  // admin account is not allowed to be manipulated
                    }

                    result.add(simpleUser);
                }
            }
        }

        return result;
    }

    @AllowOnlyWith( Permission.APIUserGroupUpdate )
    public Group updateUserGroupMember(String flag, String id, String memberId )
    {
        ETXID userId = toETXID(memberId, "User id" );

        // get user group
        Group ug = getGroupAndMembers( id );

        SimpleUser simpleUser = core.users().getSimpleUser( userId );
        if (simpleUser==null || simpleUser.isDeleted())
        {
            checkNotFound(null, ApiErrors.notFoundUser, memberId); // deleted user
        }
        else
        if (AuthBuiltinAccount.isEtxadminAccount( simpleUser.getLogin() ))
        {
            checkNotFound(null, ApiErrors.notFoundUser, memberId); // admin account is not allowed to be manipulated
        }

        List<SimpleUser> userList = new ArrayList<>();
        userList.add( simpleUser );

        // add or remove from user group
        if ("add".equalsIgnoreCase( flag ))
        {
            ug = core.groups().updateGroup( ug, null, null, userList, null );
        }
        else
        {
            ug = core.groups().updateGroup( ug, userList, null, null, null );
        }

        // update members
        List<SimpleUser> existingUserList = core.users().getUsersInGroup( ug.getId(), false, false );
        String members = toMembers( existingUserList );
        ug.setGroupMembers( members );
        ug.setMembers( existingUserList.size() );
        populateGroupExtraInfo( ug );

        return ug;
    }

    /**
     * Copies matching bean properties from the Group into a new GroupV2.
     */
    public GroupV2 convertToGroupV2 ( Group group )
    {
        GroupV2 groupGet = new GroupV2();
        BeanUtils.copyProperties(groupGet, group);

        return groupGet;
    }

    /**
     * Moves the members string into groupMembers first, then sets the input's members to "0"
     * before the bean copy, so the Group's numeric member count receives 0. The passed GroupCreate
     * is changed by this call. A null input returns null.
     */
    public Group convertToGroup ( GroupCreate groupCreate )
    {
        Group group = null;
        if (groupCreate!=null)
        {
            group = new Group();
            group.setGroupMembers( groupCreate.getMembers() );
            groupCreate.setMembers( "0" ); // workaround so that the BeanUtils will not copy value from a string
            BeanUtils.copyProperties( group, groupCreate );
        }

        return group;
    }

    /**
     * Same conversion as for GroupCreate, including setting members to "0" on the GroupUpdate that
     * is passed in.
     */
    public Group convertToGroup ( GroupUpdate groupUpdate )
    {
        Group group = null;
        if (groupUpdate!=null)
        {
            group = new Group();
            group.setGroupMembers( groupUpdate.getMembers() );
            groupUpdate.setMembers( "0" ); // workaround so that the BeanUtils will not copy value from a string
            BeanUtils.copyProperties( group, groupUpdate );
        }

        return group;
    }

    private GroupRecordV2 convertToGroupRecordV2(GroupRecord groupRecord )
    {
        GroupRecordV2 groupRecordV2 = new GroupRecordV2();
        BeanUtils.copyProperties(groupRecordV2,groupRecord);

        return groupRecordV2;
    }
}
