/*
 * Manages user groups: reads go straight to the UserGroupsMapper, while update, insert and delete
 * first check the group name and guard the built-in "all users" group, then change membership rows
 * and write an audit entry. Membership covers single users and directory groups. Directory groups
 * are stored by lowercased DN and linked into the target group. Directory group lists come from
 * the LDAP or OTDS authenticator, chosen from the auth type in settings, and are matched to stored
 * groups by DN ignoring case. The "all users" group is read once into a static cache, and every
 * update or delete guard compares against it.
 */
package com.weldero.connectivity.etx.core.api;

import com.google.inject.Inject;
import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.auth.AuthLDAP;
import com.weldero.connectivity.etx.core.auth.AuthOTDS;
import com.weldero.connectivity.etx.core.auth.IAuthenticator;
import com.weldero.connectivity.etx.core.mappers.UserGroupsMapper;
import com.weldero.connectivity.etx.core.mappers.XMapperWrapper;
import com.weldero.connectivity.etx.core.model.ApiErrors;
import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.model.CoreSettings;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.Group;
import com.weldero.connectivity.etx.core.model.LdapGroup;
import com.weldero.connectivity.etx.core.model.LogMessage;
import com.weldero.connectivity.etx.core.model.Permission;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.QueryResult;
import com.weldero.connectivity.etx.core.model.SecurityContext;
import com.weldero.connectivity.etx.core.model.SimpleUser;
import com.weldero.connectivity.etx.core.model.User;
import com.weldero.connectivity.etx.core.model.XAppProfile;
import com.weldero.connectivity.etx.core.model.profile.Profile;
import com.weldero.connectivity.etx.core.utils.ExceptionHelper;
import com.weldero.connectivity.etx.security.AllowOnlyWith;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.mybatis.guice.transactional.Transactional;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Users and groups API
 *
 */
public class GroupsApiImpl extends BaseApiImpl implements GroupsApi {
	private static  Logger logger = LoggerFactory.getLogger(GroupsApiImpl.class);
	/**
	 * Static cache shared by all instances, filled on first call to getAllUsersGroup and never
	 * cleared, so later changes to that row are not seen here.
	 */
	private static Group allUsers = null;
	@Inject private EtxCore _core;
	@Inject private UserGroupsMapper _users;
	@Inject private XMapperWrapper _xMapper;
		
	@Override
	public List<Group> getGroupList(boolean loadAllUsersGroup) {
		return _users.getGroupList(loadAllUsersGroup);
	}
	
	@Override
	public Group getGroup(ETXID groupId) {
		return _users.getGroupById(groupId);
	}
	
	@Override
	@AllowOnlyWith(Permission.ManageUserGroups)
	public Group updateGroup(Group group, List<SimpleUser> removedUsers, List<LdapGroup> removedGroups, List<SimpleUser> addedUsers, List<LdapGroup> addedGroups) {
		// Name validation runs before the all-users guard, so an invalid name gets 400 even for
		// the protected group.
		validateUserGroup(group);
		if (isAllUsersGroup(group))
			throw ApiErrors.GroupUpdateProhibited.throwBusinessWithHttpError(HttpServletResponse.SC_FORBIDDEN);
		
		// The incoming group is not used to check existence; the stored row is looked up by id so
		// a missing group gets 404 before any write.
		Group g2 = _users.getGroupById(group.getId());
		if (g2 == null)
			throw ApiErrors.GroupNotAvailable.throwBusinessWithHttpError(HttpServletResponse.SC_NOT_FOUND, ApiErrors.notFoundUserGroup.name(), group.getName());
		final Group ret = txUpdateGroup(group, removedUsers, removedGroups, addedUsers, addedGroups);
		// The audit entry is written only after txUpdateGroup returns, so a failed update logs
		// nothing.
		CoreFactory.getInstance().audit().logEvent(LogMessage.GROUP_UPDATED, SecurityContext.getCurrentUserId(), SecurityContext.getCurrentUserIP(), ret.getName(), ret.getId());
		return ret;
	}
	
	private void validateUserGroup(Group group) {
  	// An empty or null name fails, and so does any name holding one of % * ; < = > ^ |; for
  	// example "Dev|Ops" is rejected while "Dev Ops" passes.
  	if (StringUtils.isEmpty(group.getName()) || !group.getName().matches("^[^%*;<=>^|]*$"))
  		throw ApiErrors.InvalidUserGroupName.throwBusinessWithHttpError(HttpServletResponse.SC_BAD_REQUEST);
	}
	
	@Transactional
	protected Group txUpdateGroup(Group group, List<SimpleUser> removedUsers, List<LdapGroup> removedGroups, List<SimpleUser> addedUsers, List<LdapGroup> addedGroups) {		
	    // Membership checks compare user ids as strings against the group's member list, and run
	    // only when the caller sent that list; without it, removals and additions go ahead
	    // unchecked.
	    if(group.getGroupMembers()!=null){
	    	if (removedUsers != null) 
				for(SimpleUser u : removedUsers)
					if (!group.getGroupMembers().contains(u.getId().toString()))
						throw ApiErrors.userNotExistInGroup.throwBusinessWithHttpError(HttpServletResponse.SC_NOT_FOUND); 
    	    if (addedUsers != null) 
				for(SimpleUser u : addedUsers)
					if (group.getGroupMembers().contains(u.getId().toString()))
						throw ApiErrors.userAlreadyExistInGroup.throwBusinessWithHttpError(HttpServletResponse.SC_CONFLICT);
	    }

	    // A data-integrity failure on the row update is reported as a duplicate name with 409; any
	    // other exception is rethrown unchanged.
	    try {
	      _users.updateGroup(group);
	    } catch(Exception e) {
	    	if (ExceptionHelper.isIntegrity(e))
	      	throw ApiErrors.DuplicateGroupName.throwBusinessWithHttpError(HttpServletResponse.SC_CONFLICT, group.getName());
	    	else
	    		throw e;
	    }
	    
	    // Removals are applied before additions, so a user listed in both ends up a member.
	    if (removedUsers != null)
	    	for(SimpleUser u: removedUsers)
	      	_users.removeUserFromGroup(u.getId(), group.getId());
	    
	    if (addedUsers != null) 
				for(SimpleUser u : addedUsers) {
					// Each add is tried alone and its failure ignored, so one bad user id does not
					// stop the rest of the list.
					try{
						_users.addUserToGroup(u.getId(), group.getId());
					} catch(Exception e){
						// user may already be a member of the group
					}
				}
	    
	    // Entries without an id have never been stored, so there is no link row to remove and they
	    // are skipped.
	    if (removedGroups != null)
	      for(Group g: removedGroups)
	      	if (g.getId() != null)
	      		_users.removeGroupFromGroup(g.getId(), group.getId());

	    if (addedGroups != null)
	    	addLdapGroups(group, addedGroups);
	    
	    return group;
	}
	
	@Override
	@Transactional
	@AllowOnlyWith(Permission.ManageUserGroups)
	public Group insertGroup(Group group, List<SimpleUser> members, List<LdapGroup> ldapGroups) {
		validateUserGroup(group);
	  try{
  		// The duplicate check looks up by unique name, but the error reports the display name.
  		Group g = _users.getGroupByName(group.getUniqueName());
    	if (g != null)
    		throw ApiErrors.DuplicateGroupName.throwBusinessWithHttpError(HttpServletResponse.SC_CONFLICT, group.getName());
    	_users.insertGroup(group);
    	CoreFactory.getInstance().audit().logEvent(LogMessage.GROUP_CREATED,  SecurityContext.getCurrentUserId(), SecurityContext.getCurrentUserIP(), group.getName(), group.getId());

    	// Members are linked after the group row and audit entry exist, using the id read from the
    	// group after insertGroup.
    	if(members != null)
	    	for(SimpleUser u: members)
	      	_users.addUserToGroup(u.getId(), group.getId());
	    
	    if (ldapGroups != null)
	    	addLdapGroups(group, ldapGroups);
		return group;
	  }catch (Exception e){
	  	if (ExceptionHelper.isIntegrity(e))
      	throw ApiErrors.DuplicateGroupName.throwBusinessWithHttpError(HttpServletResponse.SC_CONFLICT, group.getName());
	  	else
	  		throw e;
	  }
	}

	private void addLdapGroups(Group group, List<LdapGroup> ldapGroups) {
		for(LdapGroup g: ldapGroups) {
			// The DN is lowercased before lookup and storage, so "CN=Dev,OU=Groups" and
			// "cn=dev,ou=groups" map to one stored row.
			String dn = g.getDn().toLowerCase();
    	LdapGroup dbg = _users.getLdapGroupByDN(dn);
  		// A new DN is inserted; a known one is replaced by the stored row, so the link below uses
  		// the stored id.
  		if (dbg == null) {
  			g.setDn(dn);
  			_users.insertLdapGroup(g);
  		} else
  			g = dbg;
  		
  		// An integrity error here means the link already exists and is ignored; other errors are
  		// rethrown.
  		try {
      	_users.addGroupToGroup(g.getId(), group.getId());
  		} catch(Exception e) {
  			if (!ExceptionHelper.isIntegrity(e))
        		throw e;
  		}
    }		
	}

	@Override
	@Transactional
	@AllowOnlyWith(Permission.ManageUserGroups)
	public int removeGroup(ETXID groupId) {
		// This guard calls getAllUsersGroup, which throws if that group is missing from the
		// database.
		if (isAllUsersGroup(groupId))
			throw ApiErrors.GroupDeleteProhibited.throwBusiness();
		
		Group group = _users.getGroupById(groupId);
		int ret = 0;
		if(group != null){
			// Link rows are cleared before the group row itself is removed.
			_users.removeAllUsersFromGroup(group.getId());
			_users.removeAllGroupsFromGroup(group.getId());
			List<XAppProfile> profiles =_xMapper.getXAppForGroup(group.getId()); 
			// Two passes over the same list: every TYPE_PROFILE entry is removed before any
			// TYPE_TEMPLATE entry, and profiles of other types are left alone.
			for(XAppProfile profile : profiles){
				if(profile.getType() == Profile.TYPE_PROFILE)
					 _core.xAppProfiles().removeXAppProfile(profile, false );
			}
			for(XAppProfile profile : profiles){
				if(profile.getType() == Profile.TYPE_TEMPLATE)
					this._core.xAppProfiles().removeXAppProfile(profile, false);
			}
			// Holds the mapper's row count; stays 0 when no group has this id.
			ret = _users.removeGroup(group.getId());
			CoreFactory.getInstance().audit().logEvent(LogMessage.GROUP_DELETED, SecurityContext.getCurrentUserId(), SecurityContext.getCurrentUserIP(), group.getName(), group.getId());
		}
		return ret;
	}

	@Override
	public List<Group> getUserGroups(ETXID userId, boolean loadAllUsers) {
		return _users.getUserGroups(userId, loadAllUsers);
	}

	@Override
	public Group getAllUsersGroup() {
		// If the lookup fails the field stays null, so the next call tries again before throwing
		// again.
		if (allUsers == null) {
			allUsers = _users.getGroupById(CoreConstants.ALL_USERS_GROUP_ID);
			if (allUsers == null)
				throw new RuntimeException("Database configuration problem, 'All users' group does not exists.");
		}
		return allUsers;
	}

	/**
	 * Returns directory groups only when the auth type is LDAP or OTDS, its "auth only" setting is
	 * off and the authenticator is of the matching class; otherwise an empty list.
	 */
	public List<LdapGroup> getLdapGroupList(String prefix) {
		IAuthenticator auth = _core.getAuthenticator();
		if (_core.getSettings().getAuthType() == CoreSettings.AuthTypes.LDAP) { 
			if (!core.getSettings().isLdapAuthOnly()) {
				if (auth instanceof AuthLDAP) 
					return ((AuthLDAP)auth).getGroups(prefix);
			}
		} else if (_core.getSettings().getAuthType() == CoreSettings.AuthTypes.OTDS) {
			if (!core.getSettings().isOtdsAuthOnly()) {
				if (auth instanceof AuthOTDS) 
					return ((AuthOTDS)auth).getGroups(prefix);			
			}
		}
		return new ArrayList<LdapGroup>();
	}

	public List<LdapGroup> getGroupsInGroup(ETXID groupId) {
		// Stored directory groups of this group; their group ids are then filled from the live
		// directory list when it has entries.
		List<LdapGroup> result = _users.getGroupsInGroup(groupId); 
		List<LdapGroup> allGroups = getLdapGroups(null);
		if (allGroups != null && allGroups.size()>0){
			populateLdapGroups(result, allGroups);
		}
		return result;
	}

	public List<LdapGroup> getGroupsOutGroup(String filter, ETXID groupId) {
		// Example: the directory returns A, B, C and the group already holds b, so A and C are
		// returned; each stored group removes at most one match.
		List<LdapGroup> allGroups = getLdapGroups(filter);
		if (allGroups != null && allGroups.size()>0){
			
			for (LdapGroup ug : _users.getGroupsInGroup(groupId)) { 
				Iterator<LdapGroup> i = allGroups.iterator();
				while (i.hasNext()){
					LdapGroup g = i.next();
					if (ug.getDn().equalsIgnoreCase(g.getDn())) {
						i.remove();
						break;
					}
				}
			}
		} else {
			return new ArrayList<LdapGroup>();
		}
		return allGroups;
	}

	/**
	 * For each target, the first source with the same DN, ignoring case, supplies its group id;
	 * unmatched targets keep theirs.
	 */
	private void populateLdapGroups(List<LdapGroup> targetLdapGroups, List<LdapGroup> srcldapGroups) {
		if (srcldapGroups != null && srcldapGroups.size() > 0) {
			for (LdapGroup ug : targetLdapGroups) {
				Iterator<LdapGroup> i = srcldapGroups.iterator();
				while (i.hasNext()) {
					LdapGroup g = i.next();
					if (ug.getDn().equalsIgnoreCase(g.getDn())) {
						ug.setGroupId(g.getGroupId());
						break;
					}
				}
			}
		}
	}

	/**
	 * Unlike getLdapGroupList this returns null when no directory applies, which both callers
	 * check for.
	 */
	private List<LdapGroup> getLdapGroups(String filter) {
		List<LdapGroup> allGroups = null;
		IAuthenticator auth = _core.getAuthenticator();
		if (_core.getSettings().getAuthType() == CoreSettings.AuthTypes.LDAP) { 
			if (!core.getSettings().isLdapAuthOnly()) {
				if (auth instanceof AuthLDAP) 
					allGroups = ((AuthLDAP)auth).getGroups(filter);
			}
		} else if (_core.getSettings().getAuthType() == CoreSettings.AuthTypes.OTDS) {
			if (!core.getSettings().isOtdsAuthOnly()) {
				if (auth instanceof AuthOTDS) 
					allGroups = ((AuthOTDS)auth).getGroups(filter);			
			}
		}
		
		return allGroups;
	}

	private boolean isAllUsersGroup(Group group){
		return group != null && isAllUsersGroup(group.getId());
	}
	
	private boolean isAllUsersGroup(ETXID groupId){
		return groupId.compareTo(getAllUsersGroup().getId()) == 0;
	}

	@Override
	@Transactional
	public void updateUserLastLogin(ETXID userId, String ip) {
		_users.updateUserLastLogin(userId, ip);
	}
	
	@Transactional
	public void updateUserLastLoginTime(ETXID userId, Date lastLoginTime){
		_users.updateUserLastLoginTime(userId,  lastLoginTime);
	}
	
	@Override
	public void updateUserLastFailedLogin(ETXID userId, String ip) {
		User u = _users.getUserById(userId);
		// Reads the stored failure count and writes it back plus one, e.g. 2 becomes 3.
		long loginFailedCount = u.getLoginFailedCount().intValue(); 
		_users.updateUserLastFailedLogin(userId, ip, loginFailedCount +1L);
	}
	
	@Override
	public QueryResult<Group>getGroups(Query query){
		// Filters and constants are put into the query once, so the count and the page are built
		// from the same criteria.
		processTextFilters(query, GROUP_TEXT_SEARCH,USER_TEXT_SEARCH, PROFILE_TEXT_SEARCH);
		addConstants(query);
		return new QueryResult<Group>(_users.countGroups(query),  _users.getGroups(query));
	}
		
	@Override
	public int countGroupMemberLdap(Query q){
		return _users.countGroupMemberLdap(q);
	}

}
