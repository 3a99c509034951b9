/*
 * Implements the service behind application profiles and templates: listing, building unsaved
 * drafts, copying, distributing to users and groups, updating from attribute maps or XML/JSON
 * documents, and removal, plus a few maintenance sweeps over stored attribute values. Profile and
 * start rows go through the inherited _xMapper, and attribute collections go through _attrMapper.
 * The can* permission checks and validation come from the base class. Changes to a profile end in
 * saveProfile or updateProfile, which build a set of dirty attributes and starts and pass it to
 * the core profile API's updateXAppImpl or updateXAppTemplate. Removal and distribution write
 * audit entries and publish user events on "/user" or "/user/<login>". Many methods read the
 * current user from SecurityContext, so they need a logged-in caller.
 */
package com.weldero.connectivity.etx.core.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.CoreUtils;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.EtxException;
import com.weldero.connectivity.etx.core.events.CoreUserEvent;
import com.weldero.connectivity.etx.core.events.EventType;
import com.weldero.connectivity.etx.core.mappers.AdminMapperWrapper;
import com.weldero.connectivity.etx.core.mappers.AttributeCollectionMapperWrapper;
import com.weldero.connectivity.etx.core.model.ApiErrors;
import com.weldero.connectivity.etx.core.model.AttrCollection;
import com.weldero.connectivity.etx.core.model.AttrMeta;
import com.weldero.connectivity.etx.core.model.AttrType;
import com.weldero.connectivity.etx.core.model.AttributeCollection;
import com.weldero.connectivity.etx.core.model.AttributeEntity;
import com.weldero.connectivity.etx.core.model.CopyTargets;
import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.Group;
import com.weldero.connectivity.etx.core.model.LogMessage;
import com.weldero.connectivity.etx.core.model.NamedEntity;
import com.weldero.connectivity.etx.core.model.Permission;
import com.weldero.connectivity.etx.core.model.ProfileTypes;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.QueryResult;
import com.weldero.connectivity.etx.core.model.Role;
import com.weldero.connectivity.etx.core.model.SecurityContext;
import com.weldero.connectivity.etx.core.model.User;
import com.weldero.connectivity.etx.core.model.UserPrefSettings;
import com.weldero.connectivity.etx.core.model.XApp;
import com.weldero.connectivity.etx.core.model.XAppProfile;
import com.weldero.connectivity.etx.core.model.XAppTemplate;
import com.weldero.connectivity.etx.core.model.XStart;
import com.weldero.connectivity.etx.core.model.attributes.Component;
import com.weldero.connectivity.etx.core.model.attributes.Meta;
import com.weldero.connectivity.etx.core.model.profile.Attr;
import com.weldero.connectivity.etx.core.model.profile.Profile;
import com.weldero.connectivity.etx.core.model.profile.Start;
import com.weldero.connectivity.etx.security.AllowOnlyWith;
import com.weldero.connectivity.etx.utils.InMemoryPager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.mybatis.guice.transactional.Transactional;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inherits _xMapper, the core field, the can* checks and validation helpers; the methods here
 * combine them into complete operations.
 */
public class XAppProfilesApiImpl extends BaseXAppProfilesApiImpl implements XAppProfilesApi {

	private static Logger logger = LoggerFactory.getLogger(XAppProfilesApiImpl.class);
	
	/**
	 * Core facade used to reach roles, groups, users, start services, the event service and the
	 * core profile API.
	 */
	@Inject
	private EtxCore _core;
	
	/**
	 * Mapper wrapper for attribute collections: their values, locks, permissions and the meta
	 * defaults used to seed new templates.
	 */
	@Inject
	private AttributeCollectionMapperWrapper _attrMapper;
	
	@Inject
	private ProfileComparator profileComparator;
	
	/**
	 * Read only by getProfiles, to fetch screen size data for several profiles in one call.
	 */
	@Inject
	AdminMapperWrapper adminMapper;
	
	
	@Override
	public List<XAppProfile> getXApp(String filter) {
		// Turns the filter into a LIKE pattern: an empty filter becomes "%" and matches
		// everything, while "ab" becomes "%ab%". The filter must not be null, since length() is
		// called on it.
		String adapted_filter = (filter.length() == 0) ? "%" : ("%" + filter + "%");
		
		Role r = _core.roles().getCurrentUserRole();
		// A caller without a role is refused before any query runs.
		if (r == null)
			throw ApiErrors.PermissionDenied.throwBusiness("getXApp");
		
		// Holders of SMAccess query with a null user id instead of their own, so the lookup is not
		// scoped to them; everyone else passes their own id.
		ETXID userId = (r.hasPermission(Permission.SMAccess)) ? null : SecurityContext.getCurrentUserId();
		return _xMapper.getXAppProfiles(adapted_filter, userId);
	}
	
	@Override
	public List<XAppProfile> getXAppProfiles(String filter) {
		// Scopes the lookup to the current user.
		return getXAppProfiles(filter, SecurityContext.getCurrentUserId());
	}

	public List<XAppProfile> getXAppProfiles(String filter, ETXID userId) {
		// Uses the same LIKE pattern as getXApp; linked attributes are filled in on the returned
		// list before it is handed back.
		String adapted_filter = (filter.length() == 0) ? "%" : ("%" + filter + "%");
		List<XAppProfile> result = _xMapper.getXAppProfilesByName(adapted_filter, userId);
		_core.xAppProfile().populateLinkedAttributes(result, false);		
		return result;
	}
	
	@Override
	public XAppProfile getXAppProfile(ETXID xAppId) {
		// Read access is always checked on this overload.
		return getXAppProfile(xAppId, true);
	}

	@Override
	public XAppProfile getXAppProfile(ETXID xAppId, boolean checkPermission) {
		// The profile is loaded before the check because canRead inspects the loaded profile.
		XAppProfile xAppProfile = getXAppProfileImpl(xAppId);
		if(checkPermission)
			canRead(xAppProfile);
		return xAppProfile;
	}
	
	@Override
	public XAppProfile getXAppProfile(ETXID xAppId, boolean detail, boolean filterOutLocker, boolean checkPermission) {
		// Loads the profile as the current user sees it, passing detail and filterOutLocker to the
		// base lookup, then applies the same optional read check.
		XAppProfile xAppProfile = getXAppProfile(SecurityContext.getCurrentUserId(), xAppId, detail, filterOutLocker);
		if(checkPermission)
			canRead(xAppProfile);
		return xAppProfile;
	}
	
	/**
	 * Builds an unsaved profile from a template and writes nothing. The returned XApp holds a
	 * profile with a null id, an attribute collection that references the template, and the
	 * template's starts with their attributes loaded.
	 */
	public XApp newXAppProfile(ETXID templateId, String name) 
	{		
		XAppProfile template = _xMapper.getXAppProfileById(templateId);
		// The template must exist. canCreate gets 0, the same argument createOrCopyXAppProfile
		// uses when it starts from a template.
		checkProfileAvaiable(template, ApiErrors.notFoundProfile, templateId);
		canCreate(0);
		
		XAppProfile profile = new XAppProfile();
		profile.setId(null);
		profile.setType(Profile.TYPE_PROFILE);
		profile.setName(name);
		profile.setIconURI(template.getIconURI());
		// A fresh collection id is generated now, so the profile already points at the attribute
		// collection built below.
		profile.setAttrCollectionId(ETXID.generate());
		profile.setUserId(SecurityContext.getCurrentUserId());
		profile.setTemplateId(templateId);		
		if (template != null)
			profile.setTemplateName(template.getName());
		
		AttrCollection attributes = new AttrCollection();
		attributes.setReferenceId(templateId);
		attributes.setName(name);
		attributes.setAttributes(_attrMapper.selectXTemplateAttributeCollection(templateId, 
				AttributeCollectionMapperWrapper.XAPP_COMPONENT));

		List<XStart> xStarts = _xMapper.getXStartsForXAppTemplate(templateId);
		for (XStart x : xStarts) {
			// Template starts are moved below zero and locked, so order 2 becomes -998. Negative
			// orders are the ones copyXStarts skips when it copies starts.
			x.setStartOrder(-1000 + x.getStartOrder());
			x.setLocked(true);
			// starts
			List<AttributeEntity> xsAttrs = _attrMapper.selectAttributesListByXStartId(x.getCollectionId(), false);
			x.setAttributes(new AttributeCollection(xsAttrs));
		}	
		
		return new XApp(profile, attributes, xStarts);
	}

	/**
	 * Builds an unsaved template. With a null templateId, the app and start attributes come from
	 * meta defaults; otherwise they are read from the given template, whose starts are also cloned
	 * as detached copies.
	 */
	public XApp newXAppTemplate(ETXID templateId, String name)
	{
		XAppProfile profile = new XAppProfile();
		profile.setId(null);
		profile.setType(Profile.TYPE_TEMPLATE);
		profile.setName(name);
		profile.setIconURI("global/blue_etx_profile_icon");
		profile.setAttrCollectionId(ETXID.generate());
		profile.setUserId(SecurityContext.getCurrentUserId());
		profile.setTemplateId(templateId);
		// Stays empty unless a source template is found below.
		profile.setTemplateName(""); // empty
		
		
		AttrCollection attributes = new AttrCollection();
		attributes.setName(name);
		// The collection is owned by the creator. Unlike newXAppProfile, no reference id is set.
		attributes.setUserOwnerId(SecurityContext.getCurrentUserId());
		
		XAppProfile template = _xMapper.getXAppProfileById(templateId);
		if (template != null)
			profile.setTemplateName(template.getName());
		
		List<AttributeEntity> attrs;	
		List<AttributeEntity> xstartAttrs;
		if (templateId == null) {
			// With no source, both the app-level and the start-level attribute lists fall back to
			// the meta defaults for their component.
			attrs = _attrMapper.selectMetaDefaults(AttributeCollectionMapperWrapper.XAPP_COMPONENT);
			xstartAttrs = _attrMapper.selectMetaDefaults(AttributeCollectionMapperWrapper.XSTART_COMPONENT);
		}
		else {
			attrs = _attrMapper.selectXTemplateAttributeCollection(templateId, AttributeCollectionMapperWrapper.XAPP_COMPONENT);
			xstartAttrs = _attrMapper.selectXTemplateAttributeCollection(templateId, AttributeCollectionMapperWrapper.XSTART_COMPONENT);
		}
		
		
		attributes.setAttributes(attrs);
		
		// The start-level list becomes the start template of the new template and is returned
		// through setXStartTemplate.
		AttrCollection xStartTemplate = new AttrCollection();
		xStartTemplate.setAttributes(xstartAttrs);

		List<XStart> xStarts = _xMapper.getXStartsForXAppTemplate(templateId);
		for (XStart x : xStarts) {
			// starts
			List<AttributeEntity> xsAttrs = _attrMapper.selectAttributesListByXStartId(x.getCollectionId(), false);
			// Only attributes already bound to a collection are flagged dirty, marking the values
			// taken over from the source as changed for the new template.
			for(AttributeEntity e : xsAttrs)
				if (e.getCollectionId() != null)
					e.setDirty(true);
			x.setAttributes(new AttributeCollection(xsAttrs));
			// Owner and collection ids are cleared, so the copies carry no link to the source
			// template's start rows.
			x.setXAppId(null);
			x.setCollectionId(null);
		}	
		
		XApp ret = new XApp(profile, attributes, xStarts);
		ret.setXStartTemplate(xStartTemplate);
		return ret;
	}	

	/**
	 * Only the id of the argument is used. The profile is reloaded by id, so stale fields passed
	 * in cannot affect the checks or the removal.
	 */
	@Override
	@Transactional
	public boolean removeXAppProfile(XAppProfile profile, boolean checkPermission) {
		ETXID xAppID = profile.getId();
		profile = _xMapper.getXAppProfileById(profile.getId());
		checkProfileAvaiable(profile, ApiErrors.notFoundProfile, xAppID);
		if (checkPermission) {
			canRemove(profile);
		}
		// The removal and its checks run in this transaction; the event is published only when the
		// delete reports a removed row.
		boolean ret = doRemoveXAppProfile(profile);
		
		if (ret) {
			// A profile owned by someone else is announced on the shared "/user" topic. This
			// includes a group profile, whose user id is null, since equals(null) is false. The
			// caller's own profile is announced only on the caller's topic.
			if(!SecurityContext.getCurrentUserId().equals(profile.getUserId())) {
				// Publish event to update models
				_core.coreEventsService().publishEvent("/user", new CoreUserEvent(EventType.ProfileRemoved, profile.getId()));
			}else {
				_core.coreEventsService().publishEvent("/user/" + SecurityContext.getCurrentUserLogin(), new CoreUserEvent(EventType.ProfileRemoved, profile.getId()));
			}
		}
		
		return ret;
	}
	
	/**
	 * Follows the same flow as the other overload but always checks remove rights. It returns 1 or
	 * 0 so that callers can add up removals.
	 */
	@Override
	@Transactional
	public int removeXAppProfile(ETXID xAppId) {
		XAppProfile profile = _xMapper.getXAppProfileById(xAppId);
		checkProfileAvaiable(profile, ApiErrors.notFoundProfile, xAppId);
		
		canRemove(profile);
				
		boolean ret = doRemoveXAppProfile(profile);
		
		if(ret) {
			if(!SecurityContext.getCurrentUserId().equals(profile.getUserId())) {
				// Publish event to update models
				_core.coreEventsService().publishEvent("/user", new CoreUserEvent(EventType.ProfileRemoved, profile.getId()));
			}else {
				_core.coreEventsService().publishEvent("/user/" + SecurityContext.getCurrentUserLogin(), new CoreUserEvent(EventType.ProfileRemoved, profile.getId()));
			}
		}
		return (ret ? 1 : 0);
	}

	/**
	 * Counts successful removals; a null list gives 0. Each id gets its own checked removal, and
	 * an exception stops the loop, leaving later ids untouched.
	 */
	public int removeXAppProfiles(List<ETXID> xAppIds) {
		int total = 0;
		
		if (xAppIds != null) {
			for(ETXID xAppId : xAppIds){
				 total += removeXAppProfile(xAppId);
						}
		}
		return total;
	}
	
	/**
	 * Removes every profile of link type whose referenceId equals this profile's attribute
	 * collection id, each with its own permission check, and returns how many were removed.
	 */
	public int removeXAppProfileLinks(ETXID xAppId) {
		int total = 0;
		XAppProfile xapp = _xMapper.getXAppProfileById(xAppId);
		Query q = new Query();
		q.setFilter("profileType", ProfileTypes.Link.getValue());
		q.setETXUUIDFilter("referenceId", xapp.getAttrCollectionId());
		List<XAppProfile> results = _xMapper.getProfiles(q);
		
		if (results != null) {
			for (XAppProfile xAppProfile : results) {
				total += removeXAppProfile(xAppProfile.getId());	
			}
		}
		return total;
	}

	/**
	 * Deletes one profile or template and what hangs off it: dependent data first and the profile
	 * row last, followed by an audit entry. Returns true only when the final delete touched a row.
	 */
	@Transactional
	private boolean doRemoveXAppProfile(XAppProfile profile) {
	
		if (profile.getType() == Profile.TYPE_TEMPLATE) {
			// XApp Templates
			
			// Ensure no xApps associated with this xApp Template
			
			Query q = new Query();
			q.setPageSize(0);
			q.setETXUUIDFilter("templateId", profile.getId());
			// A template still used by any profile cannot be removed; the error message carries
			// the count, such as "3".
			int nProfiles = _xMapper.getTemplateLinkedXAppProfilesCount(q);
			if (nProfiles > 0)
				throw ApiErrors.LinkedProfile.throwBusiness(String.valueOf(nProfiles));
				
			// Ensure no all users group xApp Template
			Group allUsers = _core.groups().getAllUsersGroup();
			// A global template of the all-users group can be removed only while that group has
			// other templates. With 2 templates the removal proceeds; with 1 it fails with
			// DefaultTemplate.
			if (profile.isGlobal() && (profile.getGroupId().equals(allUsers.getId()))) {
				// Don't allow removal of 'all users' templates
				int nTemplatesInAllUsers = _xMapper.getGroupTemplatesCount(allUsers.getId());
				if (nTemplatesInAllUsers <= 1)
					throw ApiErrors.DefaultTemplate.throwBusiness();
			}
			
			// The template's lock rows are cleared before its values and collection are deleted
			// below.
			_attrMapper.deleteCollectionLocks(profile.getAttrCollectionId());		
		}
		else {
			// XApp profiles
			deleteLinkedXAppProfiles(profile);
		}
		
		// Delete XApp Attributes
		_attrMapper.deleteCollectionValues(profile.getAttrCollectionId());
		// The collection row is deleted after its values.
		_attrMapper.deleteAttrCollection(profile.getAttrCollectionId());

		List<XStart> xStarts = _xMapper.getXStartsSimple(profile.getId());
		deleteXStarts(profile, xStarts, true);
		
		// Finally, delete XApp
		int res = _xMapper.deleteXAppProfile(profile.getId(), null, null);
		
		// The audit message depends on the type. It records the current user, their IP, and the
		// name and id of the removed row.
		CoreFactory.getInstance().audit().logEvent(
				(profile.getType() == Profile.TYPE_TEMPLATE) ?
						LogMessage.TEMPLATE_DELETED :
						LogMessage.PROFILE_DELETED,
				SecurityContext.getCurrentUserId(), 
				SecurityContext.getCurrentUserIP(), 
				profile.getName(), 
				profile.getId());
		
		return (res != 0);
	}

	@Override
	public List<XAppTemplate> getXAppTemplates(String filter, ETXID userId) {
		// Uses the same LIKE pattern as getXApp and passes the given user id to the template
		// query.
		String adapted_filter = (filter.length() == 0) ? "%" : ("%" + filter + "%");
		return _xMapper.getXAppTemplatesByName(adapted_filter, userId);
	}

	/**
	 * Entry point for distribution. A missing source gives HTTP 404.
	 */
	public CopyTargets distributeXAppProfile(ETXID profileId, boolean reuseTemplate, boolean deleteSource,
			List<ETXID> targetUsers, List<ETXID> targetGroups) {
		XAppProfile src = _xMapper.getXAppProfileById(profileId);
		if (src == null)
			throw ApiErrors.notFoundProfile.throwBusinessWithHttpError(404, profileId);

		// Distribution rights are always required; remove rights are required only when the source
		// is deleted afterwards.
		canDistribute(src);
		
		if (deleteSource) {
			canRemove(src);
		}
		
		// Null target lists become empty ones so that the worker can call size(). Afterwards, if
		// any group received a copy, one broadcast on "/user" covers everyone; otherwise each
		// target login gets its own event. The events carry the source id, not the ids of the
		// copies.
		CopyTargets result = distributeXAppProfile(src, src.getName(), reuseTemplate, deleteSource, targetUsers == null ? new ArrayList<>(): targetUsers, targetGroups == null ? new ArrayList<>(): targetGroups, null);
		 
		// Publish events so UI will update distributed profiles
		if(result.getGroups().size() > 0) {
			_core.coreEventsService().publishEvent("/user", new CoreUserEvent(EventType.ProfileCreated, profileId));
		}else {
			for(String login : result.getUsers()) {
				_core.coreEventsService().publishEvent("/user/" + login, new CoreUserEvent(EventType.ProfileCreated, profileId));
			}
		}
		
		return result;
	}
	
	/**
	 * Makes the copies in one transaction and reports the created profiles plus the target group
	 * names and user logins. Templates go only to groups; user targets are ignored for them.
	 */
	@Transactional
	protected CopyTargets distributeXAppProfile(XAppProfile src, String name, boolean reuseTemplate, boolean deleteSource, List<ETXID> targetUsers, List<ETXID> targetGroups, Map<String, Object> attributes) {
		CopyTargets ret = new CopyTargets();
		boolean isTemplate = src.getType() == Profile.TYPE_TEMPLATE;
		// There is nothing to do without targets, or for a template without group targets. An
		// empty result is returned, which the caller sees as no groups and no users.
		if (
				((targetGroups.size() == 0) && (targetUsers.size() == 0)) ||
					(isTemplate && (targetGroups.size() == 0))
			) {
			logger.debug("Empty targets to copy profile");
			return ret;
		}
		
		// The source collection is loaded once and reused for every plain copy.
		AttrCollection srcAttr = _attrMapper.selectAttrCollection(src.getAttrCollectionId());
		XAppProfile newTemplate = null;
		ETXID referenceId = null;
		// For a profile, its template is copied into the all-users group when reuseTemplate is
		// false, or when it is true but the template sits in another group. referenceId then
		// points at the new template's collection, so every copy refers to it.
		if (!isTemplate) {
			// Determine template
			XAppProfile template = _xMapper.getXAppProfileById(src.getTemplateId());
			Group allUsers = _core.groups().getAllUsersGroup();
			if (!reuseTemplate) {
				if (newTemplate == null) {
					
					// Create new template for all users(for Users Groups in targets too)
					newTemplate = copyXAppProfile(template, null, referenceId, template.getName(), allUsers.getId(), null,
							SecurityContext.getCurrentUserId(), null);
					
					// Audit																	
					LogEventHelper.init(null, allUsers.getName(), src.getName(), 
							template.getId(),
							newTemplate.getId().toString(), null)
							.logEvent(LogMessage.TEMPLATE_DISTRIBUTED, 
									SecurityContext.getCurrentUserId(), 
									SecurityContext.getCurrentUserIP());
					
					logger.debug("Profile (id={} name='{}') copy with id={} created for group id={}", template.getId(), template.getName(), newTemplate.getId(), allUsers.getId());
				}
			}
			else {
				// Copy the team template
				if (!allUsers.getId().equals(template.getGroupId())) {
					newTemplate = copyXAppProfile(template, null, referenceId, template.getName(), allUsers.getId(), null,
							SecurityContext.getCurrentUserId(), null);
				}
			}
									 
			// Stays null when the existing all-users template is reused. copyXAppProfile then
			// keeps the source collection's reference id.
			if (newTemplate != null)
				referenceId = newTemplate.getAttrCollectionId();
		}
		

		// New groups
		for (ETXID groupId : targetGroups) {
			// Unknown group ids are skipped without error.
			Group g = _core.groups().getGroup(groupId);
			if (g != null) {
				XAppProfile newProfile = null;
				
				// When the source is moved, the group copy also carries its linked user profiles
				// and is then switched to the newly copied template. Otherwise a plain copy is
				// made, owned by the caller.
				if(deleteSource) {
					newProfile =  copyXAppProfileToGroup(src.getId(), name, groupId);
					changeXappTemplate(newProfile, newTemplate);
				}else {
					newProfile = copyXAppProfile(src, srcAttr, referenceId, name, groupId, null, SecurityContext.getCurrentUserId(), attributes);
				}
				
				// Audit								 
				LogEventHelper.init(null, g.getName(), 
						src.getName(), src.getId(), newProfile.getId().toString(), null)
						.logEvent((isTemplate ? LogMessage.TEMPLATE_DISTRIBUTED : LogMessage.PROFILE_DISTRIBUTED), 
								SecurityContext.getCurrentUserId(), 
								SecurityContext.getCurrentUserIP());

				logger.debug("Profile (id={} name='{}') copy with id={} created for group id={}", src.getId(), src.getName(), newProfile.getId(), groupId);
				// Each group copy and group name is recorded for the result and for the events.
				ret.getCreated().add(newProfile);
				ret.getGroups().add(g.getName());
			}
		}

		//New users
		if (!isTemplate) {
			// Users follow the same pattern: unknown ids are skipped, and the target user is both
			// the user and the owner of the copy.
			for (ETXID userId : targetUsers) {
				User u = _core.users().getUser(userId);
				if (u != null) {
					XAppProfile newProfile = null;
					
					// A moved profile goes through the all-users group copy that keeps links and
					// is then reassigned to the user.
					if(deleteSource) {
						newProfile = copyXAppProfileToUserWithLinks(src.getId(), name, userId);
						changeXappTemplate(newProfile, newTemplate);
					}else {
						newProfile = copyXAppProfile(src, srcAttr, referenceId, name, null, userId, userId, attributes);
						
					}
					
					// Audit							 
					LogEventHelper.init(null, u.getLogin(), 
							src.getName(), 
							src.getId(), 
							newProfile.getId().toString(), null)
							.logEvent(LogMessage.PROFILE_DISTRIBUTED, 
									SecurityContext.getCurrentUserId(), 
									SecurityContext.getCurrentUserIP());					
					logger.debug("Profile (id={} name='{}') copy with id={} created for user id={}", src.getId(), src.getName(), newProfile.getId(), userId);
					ret.getCreated().add(newProfile);
					ret.getUsers().add(u.getLogin());
				}
			}
		}
		
		// The source is removed only after all copies exist. The checked overload is used, which
		// reloads by id and publishes the removal event.
		if(deleteSource) {
			XAppProfile xAppProfile = new XAppProfile();
			xAppProfile.setId(src.getId());
			removeXAppProfile(xAppProfile, true);
		}
		
		return ret;
	}

	/**
	 * Copies a profile or template row with its attribute collection and starts to a new owner. It
	 * then applies optional attribute overrides and carries over the source owner's favorite flag.
	 */
	private XAppProfile copyXAppProfile(XAppProfile src, AttrCollection srcAc, ETXID referenceId, String name, ETXID groupId, ETXID userId, ETXID ownerId, Map<String, Object> attributes) {
		// The name is validated before anything is written.
		validateProfileName(name);

		if (srcAc == null)
			srcAc = _attrMapper.selectAttrCollection(src.getAttrCollectionId());
		// referenceId overrides the source collection's reference, and a null name keeps the
		// source collection's name. Permissions are copied only for template sources.
		AttrCollection dstAc = copyAttrCollection(src.getAttrCollectionId(), 
				referenceId != null ? referenceId : srcAc.getReferenceId(),
				name == null ? srcAc.getName() : name, 
				ownerId,
				src.getType() == Profile.TYPE_TEMPLATE);
		
		// The copy constructor clones the row. Id, user and group are then replaced so that the
		// insert creates a new row for the new owner.
		XAppProfile dst = new XAppProfile(src);
		dst.setId(null);
		dst.setUserId(userId);
		dst.setGroupId(groupId);
		if (name != null)
			dst.setName(name);
		dst.setAttrCollectionId(dstAc.getId());
		
		_xMapper.insertXAppProfile(dst);

		ETXID xstartsReferenceId = referenceId;
		// A template's copied starts reference its own new collection; a profile's copied starts
		// use the given referenceId.
		if (src.getType() == Profile.TYPE_TEMPLATE)
			xstartsReferenceId = dstAc.getId();
		
		copyXStarts(src.getId(), src.getTemplateId(), dst.getId(), xstartsReferenceId);

		// Overrides apply only when attributes is non-empty; with null, only updateProfile's check
		// for a missing id runs.
		updateProfile(dst, attributes);
		
		
		// preferences
		if (src.getUserId() != null) {
			// If the source owner marked the source as a favorite, the copy is added to that same
			// owner's favorites, not to the target user's.
			UserPrefSettings userPrefSettings = _core.users().getUserPrefSettings(src.getUserId());
			if (userPrefSettings != null 
					&& userPrefSettings.isFavorite(src.getId())) {
				userPrefSettings.addFavorite(dst.getId());
				_core.users().saveUserPrefSettings(src.getUserId(), userPrefSettings);
			}
		}
	
		return dst;
	}
	
	/**
	 * Duplicates a profile for another user. The profile is loaded in detail as that user sees it,
	 * checked for duplicate rights, and saved as a new row without a further permission check.
	 */
	public XAppProfile copyXAppProfileToUser(ETXID xAppId, String newName, ETXID toUserId) {
		XAppProfile profile = getXAppProfile(toUserId, xAppId, true, false);
		canDuplicate(profile);
		
		// Clearing the id sends saveProfile down its create path, since it branches on a null id.
		profile.setId(null);
		profile.setName(newName);
		profile.setUserId(toUserId);
		profile.setGroupId(null);
		
		if (profile.getXstarts() != null) {
			for (XStart xStart : profile.getXstarts()) {
				xStart.setCollectionId(null);
			}
		}

		// The context flags mark this save as both a copy and a creation.
		profile.getContext().setCopyXapp(true);
		profile.getContext().setCreateXapp(true);
		
		return saveProfile(profile, false);			
	}
	
	/**
	 * Copies through the all-users group so that linked profiles are handled. It then hands the
	 * copy to the user by clearing the group and updating the owner row in the same transaction.
	 */
	@Transactional
	public XAppProfile copyXAppProfileToUserWithLinks(ETXID xAppId, String newName, ETXID toUserId) {
		XAppProfile tmpGroupProfile = copyXAppProfileToGroup(xAppId, newName, CoreConstants.ALL_USERS_GROUP_ID);
		tmpGroupProfile.setGroupId(null);
		tmpGroupProfile.setUserId(toUserId);
		_xMapper.updateXAppProfileOwner(tmpGroupProfile);
		return tmpGroupProfile;
	}

	/**
	 * Copies a profile into a group, then replays each linked user profile onto the new copy. The
	 * links are looked up by the source collection id before the copy is saved.
	 */
	public XAppProfile copyXAppProfileToGroup(ETXID xAppId, String newName, ETXID toGroupId) {
		XAppProfile profile;
		List<XAppProfile> linkedProfiles = null;
		
		profile = getXAppProfile(SecurityContext.getCurrentUserId(), xAppId, true, false);
		
		ETXID xAppCollectionId = profile.getAttrCollectionId();
		linkedProfiles = getLinkedXApps(xAppCollectionId);

		canDuplicate(profile);
		
		profile.setId(null);
		profile.setName(newName);
		profile.setUserId(null);
		profile.setGroupId(toGroupId);
		
		// Starts are reset before the save, as copyXAppProfileToUser does by clearing their
		// collection ids.
		resetXStarts(profile.getXstarts());
		
		profile.getContext().setCopyXapp(true);
		profile.getContext().setCreateXapp(true);
		
		XAppProfile ret = saveProfile(profile, false);

		if (linkedProfiles != null) {
			// The new copy is reloaded in detail once and then reused for every linked profile.
			XAppProfile groupProfile = getXAppProfile(SecurityContext.getCurrentUserId(), ret.getId(), true, false);

			for(XAppProfile linkedProfile : linkedProfiles) {
				ETXID userId = linkedProfile.getUserId();

				// Need to retrieve xApp in order to get the correct attributes for this Group
				linkedProfile = getUserLinkedXApp(userId, xAppId, xAppCollectionId);
				
				// Each linked user's view of the source is read so that the group copy gets that
				// user's attributes. Its starts are reset and its attributes flagged dirty before
				// they are placed on the group copy and saved for that user.
				resetXStarts(linkedProfile.getXstarts());
				markDirtyAttributes(linkedProfile.getAttributes());
				
				copyXAppBasicInfo(linkedProfile, groupProfile, false);				    				    
				groupProfile.setAttributes(linkedProfile.getAttributes());
				groupProfile.setXstarts(linkedProfile.getXstarts());
				groupProfile.setCheckLocker(false);
				
				core.getCoreXAppProfileApi().saveProfile(userId, groupProfile);
			}
		}

		return ret;
	}

	/**
	 * Duplicates for the current user under a new name.
	 */
	public XAppProfile copyXAppProfile(ETXID sourceXAppId, String newName) {
		return copyXAppProfileToUser(sourceXAppId, newName, SecurityContext.getCurrentUserId());
	}

	/**
	 * Applies a map of overrides by attribute name. "xstarts" holds one map per start, matched by
	 * "XstartName". For templates, "xstartTemplateAttrs" holds start template values. The result
	 * is sent to the core profile API only if an attribute changed or a start was given.
	 */
	@Override
	@Transactional
	public void updateProfile(XAppProfile dst, Map<String, Object> attributes) {
		AttributeCollection modified = new AttributeCollection();
		AttributeCollection xStartTemplate = new AttributeCollection();
		
		// A row without an id is created first, so there are stored attributes to match against.
		if(dst.getId() == null) {
			dst = createXAppProfile(dst);
		}
		
		if (attributes != null && attributes.size() != 0){
			AttributeCollection currentAttr = null;
			// Profiles and templates keep their attributes apart, so current values are read
			// according to the type.
			if (dst.getType() == Profile.TYPE_PROFILE)
				currentAttr = _core.xAppProfile().getXAppAttributes(dst.getId());
			else
				currentAttr = _core.xAppProfile().getXTemplateAttributes(dst.getId());
			
			List<XStart> addStarts = new ArrayList<>();
			ObjectMapper mapper = new ObjectMapper();
			for (Map.Entry<String, Object> e : attributes.entrySet()) {
			    String key = e.getKey();
			    // Keys with no matching stored attribute are ignored; matches get the converted
			    // value and are flagged dirty.
			    AttributeEntity ae = currentAttr.getAttr(key);
			    if (ae != null) {
			    	ae.setDirty(true);
			    	ae.setValue(getAttrValue(e.getValue(), ae.getMeta().getType(), mapper));
			    	modified.addAttr(ae);
			    }
			}
			AttributeCollection xtartAttr = null;
			List<XStart> existingXStarts = _core.xStarts().getXStarts(dst);
			List<Attr> startTemplateAttrs = null;
			// Start attributes are matched against a start template: the template's own, or for a
			// profile, its template's.
			if (dst.getType() == Profile.TYPE_TEMPLATE)
				xtartAttr = _core.xStart().getXStartTemplate(dst.getId());
			else
				xtartAttr = _core.xStart().getXStartTemplate(dst.getTemplateId());
			if(attributes.containsKey("xstarts")){
				List<Map<String, Object>> starts = null;
				starts = (List<Map<String, Object>>)attributes.get("xstarts");
				if(starts != null){
					for(Map<String, Object> xs : starts){
						// Each start map must carry "XstartName", or a NullPointerException
						// follows. A name that matches an existing start, ignoring case, updates
						// that start; otherwise a new start with that name is added.
						String name = xs.get("XstartName").toString();
						XStart x = new XStart();
						x.setName(name);
						for (XStart existOne : existingXStarts) {
							if (name.equalsIgnoreCase(existOne.getName())) {
								x = existOne;
								break;
							}
						}
						AttributeCollection attrs = new AttributeCollection();
						// Keys that the start template does not know are skipped.
						for (Map.Entry<String, Object> xse : xs.entrySet()) {
							String aKey = xse.getKey();
							AttributeEntity tae = xtartAttr.getAttr(aKey);
				            if (tae == null)
				                continue;
				            AttributeEntity xsae = new AttributeEntity();
				            // The new entity takes the meta id as its id and the template's meta,
				            // so its value is converted by that meta's type.
				            xsae.setId(tae.getMetaId());
				            xsae.setMeta(tae.getMeta());
				            xsae.setValue(getAttrValue(xse.getValue(), xsae.getMeta().getType(), mapper));
				            xsae.setDirty(true);
				            attrs.addAttr(xsae);
						}
						x.setAttributes(attrs);
						x.setAttributeList(attrs.getAttributes());
						addStarts.add(x);
					}
				}
			}
			if (dst.getType() == Profile.TYPE_TEMPLATE) {
				// Expects a list of Attr, as built by updateProfile(profileId, type, data); any
				// other element type fails at the cast.
				startTemplateAttrs = (List<Attr>)attributes.get("xstartTemplateAttrs");
				if (startTemplateAttrs != null) {
					for (Attr attr : startTemplateAttrs) {
						AttributeEntity xsae = new AttributeEntity();
						AttributeEntity tae = xtartAttr.getAttr(attr.getName());
						if (tae == null)
						continue;
						xsae.setId(tae.getMetaId());
						xsae.setMeta(tae.getMeta());
						xsae.setValue(getAttrValue(attr.getValue(), xsae.getMeta().getType(), mapper));
						xsae.setDirty(true);
						xStartTemplate.getAttributes().add(xsae);
					}
				}
			}
			// Profiles receive the changed attributes and the starts. Templates receive the
			// changed attributes and the start template values but no start list.
			if (modified.getAttributes().size() > 0 || addStarts.size() > 0) {
				if (dst.getType() == Profile.TYPE_PROFILE)
					_core.getCoreXAppProfileApi().updateXAppImpl(dst, modified, addStarts);
				else 
					_core.getCoreXAppProfileApi().updateXAppTemplate(dst, modified, null, xStartTemplate);
			}
		}
		
	}
	
	/**
	 * Inserts a new collection at version 1 for the given owner and reference, then has the mapper
	 * copy the source values into it. The insert must fill in the new id, since the copy and the
	 * caller use it right away.
	 */
	private AttrCollection copyAttrCollection(ETXID sourceId, ETXID referenceId, String name, ETXID ownerId, boolean withPermissions) {
		
		AttrCollection dst = new AttrCollection();
		dst.setUserOwnerId(ownerId);
		dst.setName(name);
		dst.setReferenceId(referenceId);
		dst.setVersion(1);
		_attrMapper.insertAttrCollection(dst);

		_attrMapper.copyAttrCollection(sourceId, dst.getId());
		if (withPermissions)
			_attrMapper.copyAttrPermission(sourceId, dst.getId());
		
		return dst;
	}

	/**
	 * With no source template, the source is itself a template and its starts are read directly.
	 * Otherwise the profile's starts are read together with its template's. Each start with a
	 * non-negative order gets a new collection and a new start row under dstId.
	 */
	private void copyXStarts(ETXID srcId, ETXID srcTemplateId, ETXID dstId, ETXID referenceId) {
		List<XStart> xStarts = srcTemplateId == null ? _xMapper.getXStartsForXAppTemplate(srcId) :
									_xMapper.getXStartsForXAppProfile(srcId, srcTemplateId);
		
		for (XStart xs : xStarts) {
			// Negative orders, such as template starts shifted by newXAppProfile, are not copied.
			if (xs.getStartOrder() < 0)
				continue;
			
			AttrCollection xsAttr = _attrMapper.selectAttrCollection(xs.getCollectionId());
			// The copy is owned by the current user, and permissions go with it only when the
			// source is a template.
			AttrCollection dstAttr = copyAttrCollection(xsAttr.getId(), referenceId != null ? referenceId : xsAttr.getReferenceId(), 
					xs.getName(), SecurityContext.getCurrentUserId(), srcTemplateId == null);
			
			XStart xsCopy = new XStart();
			// The start row's id holds the owning profile's id; the start itself is told apart by
			// its collection.
			xsCopy.setId(dstId);
			xsCopy.setCollectionId(dstAttr.getId());
			xsCopy.setStartOrder(xs.getStartOrder());
			_xMapper.insertXStart(xsCopy);
		}
	}
	
    public List<NamedEntity> getUserXApp(ETXID userId) {
    	return _xMapper.getUserXApp(userId);
    }

    public List<NamedEntity> getGroupXApp(ETXID groupId) {
    	return _xMapper.getGroupXApp(groupId);
    }

	@AllowOnlyWith(Permission.SMAccess)
	public QueryResult<XAppProfile> getTemplateLinkedProfiles(Query q) {
		// The mapper returns the full list, and InMemoryPager cuts out the requested page.
		return InMemoryPager.getPage(q, _xMapper.getTemplateLinkedXAppProfiles(q));
	}

	@AllowOnlyWith(Permission.SMAccess)
	public int countApplicationProfiles(ETXID appId) {
		return _xMapper.countApplicationProfiles(appId);
	}

	
	/**
	 * Creates a new profile from a template, or duplicates a profile, for the given user or the
	 * caller. src is changed in place and saved as a new row.
	 */
	@Override
	public XAppProfile createOrCopyXAppProfile(XAppProfile src, String name, User user, Map<String, Object> attributes) {
		// From a template, the template's id becomes the new profile's templateId, and starts and
		// attributes are dropped from the object; create rights are checked. From a profile,
		// duplicate rights are checked.
		if (src.getType() == Profile.TYPE_TEMPLATE) {
			src.setTemplateId(src.getId());			
			src.setType(Profile.TYPE_PROFILE);
			src.setXstarts(null);
			src.setAttributes(null);

			canCreate(0);
		}
		else
			canDuplicate(src);
		
		src.setName(name);			
		src.setId(null);
		
		if (user != null) {
			src.setUserId(user.getId());
		}
		else {
			src.setUserId(SecurityContext.getCurrentUserId());
		}
		src.setGroupId(null);
			
		if (src.getXstarts() != null) {
			// Reset XStart collections
			for (XStart xStart : src.getXstarts()) {
				xStart.setCollectionId(null);
			}
		}
		
		// Saved without a permission check, since the checks above already ran; overrides are then
		// applied to the saved result.
		XAppProfile result = saveProfile(src, false);
		if (attributes != null)
			updateProfile(result, attributes);
		return result;
	}

	/**
	 * Converts a raw value to its stored string form by type. Scalars use toString, so 5 becomes
	 * "5". Arrays and maps become JSON, so a list of "a" and "b" becomes ["a","b"]. Other types
	 * give "". A null scalar, or any failed conversion, is logged and rethrown as GeneralError.
	 */
	private String getAttrValue(Object value, AttrType type, ObjectMapper mapper) {
		try {
			switch (type) {
			case LOCK: case INTEGER: case STRING: case NON_LOCKABLE_INTEGER:
			case NON_LOCKABLE_STRING: case DOUBLE:				
				return value.toString();
			case STR_ARRAY: case INT_ARRAY: case MAP:
				return mapper.writeValueAsString(value);
			default:
				return "";
			}
		} catch (Exception e) {
			logger.error("", e);
			throw ApiErrors.GeneralError.throwBusiness();
		}
	}
	
	/**
	 * Creates or updates a profile or template from an XML document or a JSON object and returns
	 * the profile object that was passed on for saving. With JSON, only id, name, type, iconURI
	 * and templateId fill the Profile, but every key of the parsed object stays in the override
	 * map passed to updateProfile.
	 */
	public XAppProfile updateProfile(ETXID profileId, String type, String data) throws Exception {
		EtxApi core = CoreFactory.getInstance();
		XAppProfile xappProfile = null;
		Map<String,Object> attrMap = new HashMap<>();
		XApp xApp = null;
		Profile profile = null;
		// Any type other than "xml" is read as JSON. Empty or blank data is rejected with the same
		// message as unparsable JSON.
		if(type.equalsIgnoreCase("xml")) {
			profile = Profile.fromXml(data);
		} else if(data != null && data.trim().length() != 0) {
			ObjectMapper mapper = new ObjectMapper();
			try {
				attrMap = mapper.readValue(data, HashMap.class);
				profile = new Profile();
				profile.setId(attrMap.get("id") != null ? ETXID.fromString((String)attrMap.get("id")) : null);
				profile.setName(attrMap.get("name") != null ? (String)attrMap.get("name") : null);
				profile.setType(attrMap.get("type") != null ? (Integer)attrMap.get("type") : null);
				profile.setIconURI(attrMap.get("iconURI") != null ? (String)attrMap.get("iconURI") : null);
				ETXID templateId = attrMap.get("templateId") != null ? ETXID.fromString((String)attrMap.get("templateId")) : null;
				if(templateId != null) {
					Profile template = new Profile();
					template.setId(templateId);
					profile.setTemplate(template);
				}
			} catch (Exception e) {
				throw new Exception("Incorrect attributes JSON");
			}
		} else {
			throw new Exception("Incorrect attributes JSON");
		}
		
		// An explicit profileId wins over any id in the data.
		if(profileId != null) {
			profile.setId(profileId);
		}
		
		// Only the profile and template types are accepted.
		if(profile.getType() != Profile.TYPE_PROFILE && profile.getType() != Profile.TYPE_TEMPLATE) {
			throw new EtxException("noProfileType", "Wrong profile type!");
		}
		// An id means update, so the profile must exist. Without an id, a name and an icon are
		// required for the new row.
		if(profile.getId() != null) {
			xApp = core.xAppProfile().getXApp(profile.getId());
			if(xApp == null) {
				throw new EtxException("noProfile", "profile not exist!");
			}
		} 
		else {
			if(profile.getName() == null) {
				throw new EtxException("nullProfileName", "profile name can not be null!");
			}
			if(profile.getIconURI() == null) {
				throw new EtxException("nullIconURI", "IconURI can not be null!");
			}
		}
		if(profile.getTemplate() != null && 
				profile.getTemplate().getId() != null && 
				profile.getTemplate().getId() != null) {
			XApp xAppTemplate = core.xAppProfile().getXApp(profile.getTemplate().getId());
			if(xAppTemplate == null) {
				throw new EtxException("noTemplate", "template not exist!");
			}
		}
		// An update cannot switch the stored type.
		if(xApp != null) {
			xappProfile = xApp.getProfile();
			if(profile.getType() != -1 && xappProfile.getType() != profile.getType()) {
				throw new EtxException("notAllowedToChangeProfileType", "profile type can not be changed!!");
			}
		} 
		
		// A new profile needs a template id; the checked type is copied onto the row below.
		if(xappProfile == null) {
			xappProfile = new XAppProfile();
			xappProfile.setId(null);
			if(profile.getTemplate() == null || profile.getTemplate().getId() == null) {
				throw new EtxException("nullTemplate", "template can not be null!");
			}
		}
		
		
		if(profile.getTemplate() != null && 
				profile.getTemplate().getId() != null && 
				profile.getTemplate().getId() != null) {
			xappProfile.setTemplateId(profile.getTemplate().getId());
		}
		
		
		if(profile.getName() != null) {
			xappProfile.setName(profile.getName());
		}
		
		if(profile.getIconURI() != null) {
			xappProfile.setIconURI(profile.getIconURI());
		}
		
		xappProfile.setType(profile.getType());
		// Attributes from the document are added to the override map by name, on top of any raw
		// JSON keys.
		List<Attr> attrs = profile.getAttributes();
		for (Attr theAttr : attrs) {
			attrMap.put(theAttr.getName(), theAttr.getValue());
		}
		
		List<Start> starts = profile.getStarts();
		List<Map<String, Object>> xstarts = new ArrayList<>();
		// Starts are converted to the map shape updateProfile expects: "XstartName" plus one entry
		// per attribute, kept in document order by the LinkedHashMap.
		for (Start start : starts) {
			Map xstartAttrs = new LinkedHashMap<>();
			xstartAttrs.put("XstartName", start.getName());
			for (Attr attr : start.getAttributes()) {
				xstartAttrs.put(attr.getName(), attr.getValue());
			}
			xstarts.add(xstartAttrs);
		}
		
		// The "xstarts" key is set only when at least one start exists.
		if(xstarts != null && xstarts.size() > 0) {
			attrMap.put("xstarts", xstarts);
		}
		
		// Template start attributes are passed as Attr objects under "xstartTemplateAttrs".
		if (profile.getType() == Profile.TYPE_TEMPLATE) { // template type
			List<Attr> startTemplateAttrs = profile.getStartTemplate();
			attrMap.put("xstartTemplateAttrs", startTemplateAttrs);
		}
		 
		core.xAppProfiles().updateProfile(xappProfile, attrMap);
		
		return xappProfile;
	}

	@Override
	public void validateSimple(XAppProfile profile) {
		super.validateSimple(profile);
	}
	
	@Override
	public void validateAll(XAppProfile profile) {
		super.validateAll(profile);
	}
	
	@Override
	public void validateAttributes(int profileType, Component component, List<AttributeEntity> attributes) {
		super.validateAttributes(profileType, component, attributes);
	}
	
	/**
	 * Builds target lists from single ids and delegates to the list-based distribution, returning
	 * only the created profiles.
	 */
	@Override
	public List<XAppProfile> distributeXAppProfile(ETXID xAppId, ETXID userId, ETXID groupId,
			boolean reuseTemplate, boolean deleteOriginal) {
		XAppProfile profile = _xMapper.getXAppProfileById(xAppId);
		
		checkProfileAvaiable(profile, ApiErrors.notFoundProfile, xAppId);
		List<ETXID> targetGroups = null;
		List<ETXID> targetUsers = null; 
		// A template always goes only to the all-users group. userId and groupId are ignored, and
		// the template is neither moved nor given a new template.
		if(profile.getType() == Profile.TYPE_TEMPLATE){ //template, copy to global only
			deleteOriginal = false;
			reuseTemplate = false;
			targetGroups = new ArrayList<>();
			targetGroups.add(CoreConstants.ALL_USERS_GROUP_ID);
		} else {
			// A profile needs a user or a group target. Each given target must exist, or a
			// not-found error is raised before any copy is made.
			if(userId == null && groupId == null){
				throw ApiErrors.InvalidDistributeTarget.throwBusiness();
			}
			if(userId != null){
				User u = _core.users().getUser(userId);
				if (u == null)
					throw ApiErrors.notFoundUser.throwBusiness(userId);
				targetUsers = new ArrayList<>();
				targetUsers.add(userId);
			}
			if(groupId != null){
				Group g = _core.groups().getGroup(groupId);
				if(g == null)
					throw ApiErrors.notFoundUserGroup.throwBusiness(groupId);
				targetGroups = new ArrayList<>();
				targetGroups.add(groupId);
			}
		}
		
		CopyTargets result = distributeXAppProfile(profile.getId(), reuseTemplate, deleteOriginal, targetUsers, targetGroups);
		if(result == null)
			return null;
		return result.getCreated();
	}
	
	/**
	 * Merges one incoming attribute into the stored one of the same name, or into a new entity
	 * typed from Meta.get when none exists. Returns null for an attribute without a name.
	 */
	private AttributeEntity populateAttrEntity(AttributeCollection existAttrs, AttributeEntity newAttr, boolean isTemplate){
		AttributeEntity finalAttrEntity = null;
		if(newAttr.getName() == null){
			return null;
		}
		if(existAttrs != null && existAttrs.getAttributes() != null){
			finalAttrEntity = existAttrs.getAttr(newAttr.getName());
		}
		AttrType attrType = null;
		if(finalAttrEntity == null){
			finalAttrEntity = new AttributeEntity();
			Meta meta = Meta.get(newAttr.getName());
			if(meta != null){
				attrType = meta.getType();
			}
		} else {
			attrType = finalAttrEntity.getMeta().getType();
		}
		if(finalAttrEntity.getMeta() == null){
			AttrMeta meta = new AttrMeta();
			meta.setType(attrType);
			meta.setName(newAttr.getName());
			finalAttrEntity.setMeta(meta);
		}
		finalAttrEntity.setName(newAttr.getName());
		ObjectMapper mapper = new ObjectMapper();
		// A null incoming value keeps the stored value.
		if(newAttr.getValue() != null){
			finalAttrEntity.setValue(newAttr.getValue());
		} 
		
		// The incoming id is used only when the stored entity has none, that is 0.
		if(finalAttrEntity.getId() == 0 && newAttr.getId() != 0){
			finalAttrEntity.setId(newAttr.getId());
		}
		// Lock flags are taken over only for templates, and the result is always flagged dirty.
		if(isTemplate){
			finalAttrEntity.setLocked(newAttr.isLocked());
		}
		finalAttrEntity.setDirty(true);
		
		return finalAttrEntity;
		
		
	}
	
	/**
	 * When the changed app attributes include RdpHost, copies its value as a Host attribute onto
	 * the start named "#etxWindowsDesktopXStart". That start is looked for among the changed
	 * starts first, then among the existing ones; if found there, it is added to the changed list.
	 * Without RdpHost the list comes back as given, possibly null.
	 */
	private List<XStart> populateRelatedAttributes(List<XStart> existingXStarts, 
			AttributeCollection modifiedXappAttrs, List<XStart> modifiedStarts) {
		AttributeEntity rdpHostAttr = null;
		if(modifiedXappAttrs != null && modifiedXappAttrs.getAttributes() != null){
			rdpHostAttr = modifiedXappAttrs.getAttr(Meta.RdpHost.name());
		}
		if(rdpHostAttr != null){
			if(modifiedStarts == null){
				modifiedStarts = new ArrayList<>();
			}
			XStart desktopXStart = getXStart("#etxWindowsDesktopXStart", modifiedStarts);
			if(desktopXStart == null){
				desktopXStart = getXStart("#etxWindowsDesktopXStart", existingXStarts);
				if(desktopXStart != null){
					modifiedStarts.add(desktopXStart);
				}
			}
			if(desktopXStart != null){
				AttributeEntity xstartHostAttr = new AttributeEntity();
				xstartHostAttr.setId(Meta.Host.getId());
				xstartHostAttr.setName(Meta.Host.name());
				xstartHostAttr.setValue(rdpHostAttr.getValue());
				if(desktopXStart.getAttributeList() == null){
					desktopXStart.setAttributeList(new ArrayList<>());
				}
				desktopXStart.getAttributeList().add(xstartHostAttr);
				CoreUtils.addAttibute(desktopXStart.getAttributeList(), xstartHostAttr);
			}
		}
		
		return modifiedStarts;
	}
	
	/**
	 * Builds the dirty attribute set for a save by merging each incoming attribute into the stored
	 * values. Anything not TYPE_PROFILE is handled as a template, which includes taking over lock
	 * flags.
	 */
	private AttributeCollection prepareModifiedProfileAttrs(XAppProfile xapp,
			List<AttributeEntity> xappAttrs) {

		AttributeCollection origXappAttrs = null;
		AttributeCollection modifiedXappAttrs = new AttributeCollection();
		
		boolean isTemplate = true;
		
		if (xapp.getType() == Profile.TYPE_PROFILE) {
			isTemplate = false;
			origXappAttrs = _core.xAppProfile().getXAppAttributes(xapp.getId());
		} else {
			origXappAttrs = _core.xAppProfile().getXTemplateAttributes(xapp.getId());
		}
		
		// When no stored values are found, the template's attributes serve as the base for the
		// merge.
		if (origXappAttrs == null && xapp.getTemplateId() != null) {
			origXappAttrs = _core.xAppProfile().getXAppAttributes(xapp.getTemplateId());			
		}
		
		if (xappAttrs != null && xappAttrs.size() > 0) {
			for (AttributeEntity newProfileAttr : xappAttrs) {
				AttributeEntity modifiedAttr = populateAttrEntity(origXappAttrs,
						newProfileAttr, isTemplate);
				modifiedXappAttrs.addAttr(modifiedAttr);
			}
		}
		
		return modifiedXappAttrs;
	}
	
	@Override
	@Transactional
	public XAppProfile saveProfile(XAppProfile xapp, boolean checkPermission) {
		
		// Must run first: the source, whose basic info and existing starts are read below, is
		// expected to be set by this call.
		ensureXAppSourceAndTemplate(xapp);
		
		// An id means update: edit rights are checked and basic info is filled from the source. No
		// id means create, with create rights checked for the profile's type.
		if (xapp.getId() != null) { // update profile
			if (checkPermission)
				canEdit(xapp);

			xapp.setUpdate(true);
			xapp.fillBasicInfo(xapp.getSource());
		} else { // new profile
			if (checkPermission)
				canCreate(xapp.getType());
			xapp.setUpdate(false);
		}
		// The whole profile is validated before any change set is built.
		validateAll(xapp);
		List<AttributeEntity> xappAttrs = xapp.getAttributes();
		List<XStart> xstarts = xapp.getXstarts();
		AttributeCollection xStartTemplate = xapp.getXstartTemplate();
		List<XStart> existingXStarts = xapp.getSource().getXstarts();
		
		AttributeCollection modifiedXappAttrs =  prepareModifiedProfileAttrs(xapp, xappAttrs);
		// An RdpHost change can add a Host value to the desktop start, so the start list may grow
		// here.
		xstarts = populateRelatedAttributes(existingXStarts, modifiedXappAttrs, xstarts);
		
		// Every start template attribute is flagged dirty, so the whole template is passed as
		// changed.
		if(xStartTemplate != null && xStartTemplate.getAttributes() != null) {
			for (AttributeEntity ae : xStartTemplate.getAttributes()) {
				ae.setDirty(true);
			}
		}
	
		// The permission flag travels with the profile into the core API.
		xapp.setCheckPermission(checkPermission);
		if (xapp.getType() == Profile.TYPE_PROFILE) { // app type
			// For profiles, the saved result replaces xapp, so the notification and the return
			// value reflect it; templates keep the given object.
			xapp = _core.getCoreXAppProfileApi().updateXAppImpl(xapp, modifiedXappAttrs, xstarts);
		} else {
			_core.getCoreXAppProfileApi().updateXAppTemplate(xapp, modifiedXappAttrs, xstarts, xStartTemplate);
		}
		
		sendNotification(xapp);
		
		return xapp;
	}
	
	public int adjustXAppHeader() {
		// Runs adjustXAppHeader on each profile the mapper reports with an empty header and
		// returns how many there were, 0 when none.
		List<XAppProfile> profiles = _xMapper.getEmptyHeaderXAppProfiles();
		int total = 0;
		if(profiles != null && profiles.size() > 0){
			for(XAppProfile profile : profiles){
				_xMapper.adjustXAppHeader(profile);
			}
			total = profiles.size();
		}
		return total;
	}
	
	@Override
	public QueryResult<XAppProfile> getProfiles(Query query) {
		// Search text is turned into profile, user and group filters before the query runs.
		processTextFilters(query, PROFILE_TEXT_SEARCH, USER_TEXT_SEARCH, GROUP_TEXT_SEARCH);
		
		//get the user's favorite profile ids
		UserPrefSettings userSettings = EtxCore.get().users().getUserPrefSettings(SecurityContext.getCurrentUserId());
		// The caller's preference settings must exist, since getFavorites is called on them below.
		String favorite = query.getFilter("favorite");
		String favorites = userSettings.getFavorites();
		
		processFavoriteFilter(query, favorite, favorites);
		
		int total = 0;
		List<XAppProfile> data;
		// Asking for favorites only ("1") with no favorites stored returns an empty page with
		// total 0, without querying.
		if(StringUtils.isEmpty(favorites) && "1".equalsIgnoreCase(favorite)) {
			data = new ArrayList<XAppProfile>();
		}
		else {
			data = _xMapper.getProfiles(query);
			total = _xMapper.countProfiles(query);
		
			populateProfilesAttributes(data);
			//calculate screen size for profiles which window mode equals 0
			List<ETXID> xAppIds = new ArrayList<>();
			// Screen size is computed only for window mode 0. Ids are gathered first so that one
			// batch query serves every such profile.
			for (XAppProfile m : data) {
				if (m.getWindowMode() == 0)
					xAppIds.add(m.getId());
			}
			List<AttributeEntity> screenData = adminMapper.getScreenSizeData(xAppIds);
			for (XAppProfile m : data) {
				if (m.getWindowMode() == 0)
					m.setScreen(CoreUtils.calculateScreenSize(m.getId(), screenData));
			}
		}
		return new QueryResult<XAppProfile>(total, data);
	}

	@Override
	public AttributeEntity getAttrValue(ETXID collectionId, Integer metaId) {
		return _attrMapper.getAttrValue(collectionId, metaId);
	}
	@Override
	public List<AttributeEntity> getAttrValues(Integer metaId) {
		return _attrMapper.getAttrValues(metaId);
	}

	@Override
	public void saveAttrValue(ETXID collectionId, Meta meta, String value) {
		_attrMapper.saveAttrValue(collectionId, meta, value);
	}

	@Override
	public void deleteCollectionValue(ETXID collectionId, Meta meta) {
		// A key entity built from the meta and the collection selects the single value to delete.
		AttributeEntity e = new AttributeEntity();
    	e.setIdByMeta(meta);
    	e.setCollectionId(collectionId);
		_attrMapper.deleteCollectionValue(e);
	}
	
	/**
	 * Removes the stored values and then the permission rows for one meta id.
	 */
	public void deleteAttributes(int metaId) {
		_attrMapper.deleteAttributes(metaId);
		_attrMapper.deleteAttrPermissions(metaId);
	}
	@Override
	public void adjustAttributes() {
		deleteAttributes(649);
		deleteAttributes(151);
	}

	/**
	 * Collects every meta below id in the member hierarchy, depth first, then sorts them by id.
	 * For example, members 5 and 3, where 3 has member 9, give 5, 3, 9 and sort to 3, 5, 9. A meta
	 * reached by two paths appears twice. The member relation must not loop back, since nothing
	 * tracks visited metas.
	 */
	public List<Meta> getDependentLocks(Meta id) {
		ArrayList<Meta> lockables = new ArrayList<Meta>();


		if (id.getMembers() != null && id.getMembers().size() > 0) {
			// this id has subordinate members
			// get their lock status
			for (Integer subid : id.getMembers()) {
				Meta ourSubMeta = Meta.get(subid);
				lockables.add(ourSubMeta); // add this memeber to the list
				List<Meta> sublocks = getDependentLocks(ourSubMeta);
				for (Meta newId : sublocks) {
					lockables.add(newId); // recurse to see if any member(s) of
											// this member
				}
			}

			Collections.sort(lockables, new Comparator<Meta>() {
				@Override
				public int compare(Meta o1, Meta o2) {
					return Integer.compare(o1.getId(), o2.getId());
				}
			});

		}
		return lockables;
	}

	/**
	 * For each locked template value of a meta that has dependents, makes sure every dependent
	 * meta is also locked in that collection. A lock is written only where none is set.
	 */
	@Override
	public void fixTemplateLockHierarchy() {

		// lets fix this
		ArrayList<String> actList =  new ArrayList<String>();
		 for (Meta meta : Meta.values())  
		 {  
	            // check if this meta has any subordinate dependencies 
			List<Meta> lockList = this.getDependentLocks(meta);
			if (lockList.size() > 0){
				// this depends on some majordomo locks - 
				List<AttributeEntity> checkLockAEList = _attrMapper.getAllTemplateLockValuesForOneMeta(meta.getId());
				for (AttributeEntity oneLockAE : checkLockAEList) {
					if (oneLockAE.isLocked()) {
						for (Meta metaRequireLock : lockList) {
							// lets see if we've already taken care of this one
							boolean skipIt = false;
							// Keys of the form collectionId-metaId mark pairs already handled, so
							// each collection and dependent meta is queried at most once.
							String checkIt = oneLockAE.getCollectionId().toString() + "-" + metaRequireLock.getId();
							for (String v : actList) {
								if (v.compareTo(checkIt) == 0) {
									skipIt = true;
									break;
								}
							}
							if (skipIt != true) {
								// we have not dealt with this one
								List<AttributeEntity> checkIfNeedToSet = _attrMapper.getLockValueOnlyIfLockedForCollection(oneLockAE.getCollectionId(), metaRequireLock.getId());
								// An empty result means the dependent meta is not locked there
								// yet, so a locked value is saved.
								if (checkIfNeedToSet == null || checkIfNeedToSet.size() == 0) {
			
									AttributeEntity e = new AttributeEntity();
									e.setIdByMeta(metaRequireLock);
									e.setCollectionId(oneLockAE.getCollectionId());
									e.setLocked(true);
									
									EtxCore.get().getCoreXAppProfileApi().saveLockValue(e);
									logger.info("Updating LOCK for Meta {} in template {} to follow Meta dependency rules for Meta {}.", e.getId(),e.getCollectionId().toString(), oneLockAE.getId());
								}
								actList.add(checkIt);
							}
						}
					}
				}
			}
			
		 }
	}

	/**
	 * Normalizes window settings in each collection that stores a non-null custom size, full
	 * screen, width or height value. Turning a setting off writes "0" when its default parses to a
	 * non-zero number or fails to parse, so a null default also leads to "0". A default of "0"
	 * instead deletes the stored value.
	 */
	@Override
	public void fixWindowModeSettingsForGUI() {
		// class to determine a UNIQUE set of Collection ID's that require work
		class UniqueList {
			/**
			 * Keeps insertion order and skips ids that compare equal to one already held.
			 */
			private ArrayList<ETXID> collectionsToActUpon;
			public UniqueList() {
				collectionsToActUpon = new ArrayList<ETXID>();
			}
			public void addETXID(ETXID etxid) {
				// ok first see if it is already in our list
				for (ETXID etxID : collectionsToActUpon) {
					if (etxID.compareTo(etxid) == 0) return; // it is already in
				}
				collectionsToActUpon.add(etxid);
			}
			public List<ETXID> getUniqueList() { return collectionsToActUpon;}
		}
		
		// get all the collection ID's with one or more of these conditions
		UniqueList collectionsToActUpon = new UniqueList();
		
		
    	// Each list holds the stored values of one meta; only non-null values put their collection
    	// on the work list.
    	List<AttributeEntity> customSizeAEList = EtxCore.get().xAppProfiles().getAttrValues(Meta.CustomSize.getId());
    	List<AttributeEntity> fullScreenAEList = EtxCore.get().xAppProfiles().getAttrValues(Meta.FullScreen.getId());
    	List<AttributeEntity> widthAEList = EtxCore.get().xAppProfiles().getAttrValues(Meta.Width.getId());
    	List<AttributeEntity> heightAEList = EtxCore.get().xAppProfiles().getAttrValues(Meta.Height.getId());
    	
    	// collecting only collectionsToActUpon that have real settings
    	for (AttributeEntity csAE : customSizeAEList) if (csAE.getValue() != null) collectionsToActUpon.addETXID(csAE.getCollectionId());
    	for (AttributeEntity fsAE : fullScreenAEList) if (fsAE.getValue() != null)collectionsToActUpon.addETXID(fsAE.getCollectionId());
    	for (AttributeEntity widAE : widthAEList) if (widAE.getValue() != null)collectionsToActUpon.addETXID(widAE.getCollectionId());
    	for (AttributeEntity heiAE : heightAEList) if (heiAE.getValue() != null)collectionsToActUpon.addETXID(heiAE.getCollectionId());
    	
    	// so in theory we have a unique catalog of colectionID's with active screen and/or size parameters
    	// we must determine what type of configuration each is and cleanup any unacceptable dirty settings
    	for (ETXID collectionId : collectionsToActUpon.getUniqueList()) 
    	{
    		// All attributes of the collection are read once, and the four of interest are picked
    		// out.
    		List<AttributeEntity> aeList = _attrMapper.selectAttributeCollection(collectionId); //getting full list of attributes, will probably be easier to sort that way
    		// Holds the parsed state of one collection, where -1 means not set or false.
    		class FastMap { 		// initializing a class that populates itself on construction and can easily be used in coding below
        		ETXID collId; 	// our collection ID
        		int caseVal; // the acse we found

          		int width;
        		int height;
        		
        		// note: 1 = true    -1 = false/not specified/default
         		int screensize; // will hold result of Property Screen_Size
        		int fullscreen; // will hold result of FullScreen
        		
        		public FastMap(ETXID etxid)
        		{
        			collId = etxid;
        			width = -1;  //assume not present
        			height =-1;  //assume not present
        			fullscreen = -1;//assume not present
        			screensize = -1;//assume not present
        			caseVal = -1;// assume unknown case
        		}
        		// converts a String to an int and simply returns it, but returns -1 if Dirty
        		public int stringValue(String val)
        		{
        			// Parses an integer and returns -1 when the text is not a number: "800" gives
        			// 800, while "abc" and null give -1.
        			int valInt = -1;
        			try
        			{
        				valInt = Integer.parseInt(val);
        			}
        			catch(NumberFormatException e){}
        			return valInt;
        		}
        	}
        	
        	FastMap fstMap = new FastMap(collectionId);
        	
        	// collect all the core attributes of interest into a digestible format small
        	for (AttributeEntity ae : aeList) 
        	{
        		// Only the text "1" counts as set for the two flags. Width and height keep their
        		// parsed number, so "0" gives 0 and an unparsable value gives -1.
        		if (ae.getMetaId() == Meta.CustomSize.getId()) fstMap.screensize = ((ae.getValue() != null && ae.getValue().compareTo("1") == 0) ? 1: -1);
        		else if (ae.getMetaId() == Meta.FullScreen.getId()) fstMap.fullscreen = ((ae.getValue() != null && ae.getValue().compareTo("1") == 0) ? 1: -1);
        		else if (ae.getMetaId() == Meta.Width.getId()) fstMap.width = (ae.getValue() != null ? fstMap.stringValue(ae.getValue()) : -1);
        		else if (ae.getMetaId() == Meta.Height.getId()) fstMap.height = (ae.getValue() != null ? fstMap.stringValue(ae.getValue()) : -1);
        	}
        	// so now we have all this info 
        	// So lets act upon them regarding only these rules:
        	//
        	
        	// FIX #1
        	if (fstMap.screensize > 0) { // custom screen size flag is set 
        		
        		// Rules are simple - if custom or properties, then drop fullscreen
        		if (fstMap.fullscreen > 0) {
        			// then fullscreen is set (for whatever reason)
        			if (fstMap.stringValue(Meta.FullScreen.getDefValue()) != 0) EtxCore.get().xAppProfiles().saveAttrValue(fstMap.collId, Meta.FullScreen, "0");
        			else EtxCore.get().xAppProfiles().deleteCollectionValue(fstMap.collId, Meta.FullScreen);
        			   logger.info("UPDATE: FullScreen off for Custom Screen size collection {}", fstMap.collId);
        		} 
        		// Custom size takes priority: only full screen is turned off, and the loop moves
        		// on to the next collection.
        		fstMap.caseVal = 3;
        		continue;
        	}
        	
        	// FIX #2
        	// if we get here, custom screen size flag is NOT set so check if fullscreen flag is set
        	if (fstMap.fullscreen > 0) // fullscreen flag is set
        	{
        		// then everything else must be dropped 
        		if (fstMap.width > 0) // width
        		{
        			// If the default parses to 0, the stored width is deleted; a default such as
        			// "1", or one that is not numeric, leads to writing "0".
        			if (fstMap.stringValue(Meta.Width.getDefValue()) != 0) EtxCore.get().xAppProfiles().saveAttrValue(fstMap.collId, Meta.Width, "0");
        			else EtxCore.get().xAppProfiles().deleteCollectionValue(fstMap.collId, Meta.Width);
        		   logger.info("UPDATE: Width 0 for Full Screen size collection {}", fstMap.collId);
        		}
        		// Height is cleared the same way as width.
        		if (fstMap.height > 0) // height
        		{
        			if (fstMap.stringValue(Meta.Height.getDefValue()) != 0) EtxCore.get().xAppProfiles().saveAttrValue(fstMap.collId, Meta.Height, "0");
        			else EtxCore.get().xAppProfiles().deleteCollectionValue(fstMap.collId, Meta.Height);
        		    logger.info("UPDATE: Height 0 for Full Screen size collection {}", fstMap.collId);

        		} 
        		if (fstMap.screensize > 0) // property
        		{
        			if (fstMap.stringValue(Meta.CustomSize.getDefValue()) != 0) EtxCore.get().xAppProfiles().saveAttrValue(fstMap.collId, Meta.CustomSize, "0");
        			else EtxCore.get().xAppProfiles().deleteCollectionValue(fstMap.collId, Meta.CustomSize);
        		    logger.info("UPDATE: Custom Screen off for Full Screen size collection {}", fstMap.collId);

        		}
        		// Full screen without custom size clears the width, height and custom size values,
        		// then the next collection is taken.
        		fstMap.caseVal = 1;
        		continue;
        	}
        		
         	// FIX #3
        	// if we get here we know that custom and fullscreen are not set, so check to see if both width & height are zero
        	if (fstMap.height == 0 && fstMap.width == 0)
        	{
        		// then  drop custom size and fullscreen
        		if (fstMap.screensize > 0) // property
        		{
        			if (fstMap.stringValue(Meta.CustomSize.getDefValue()) != 0) EtxCore.get().xAppProfiles().saveAttrValue(fstMap.collId, Meta.CustomSize, "0");
        			else EtxCore.get().xAppProfiles().deleteCollectionValue(fstMap.collId, Meta.CustomSize);
        		    logger.info("UPDATE: Custom Screen off for Use Monitor Settings collection {}", fstMap.collId);
        		}
        		if (fstMap.fullscreen > 0) // fullscreen
        		{
        			if (fstMap.stringValue(Meta.FullScreen.getDefValue()) != 0) EtxCore.get().xAppProfiles().saveAttrValue(fstMap.collId, Meta.FullScreen, "0");
        			else EtxCore.get().xAppProfiles().deleteCollectionValue(fstMap.collId, Meta.FullScreen);
        		    logger.info("UPDATE: FullScreen off for Use Monitor Settings collection {}", fstMap.collId);
        		}
        		// Width and height both stored as 0: custom size and full screen are cleared.
        		fstMap.caseVal = 0;
        		continue;
        	}
      
        	// FIX #4
        	// if we get here we know that width and height are not both zero and custom/fullscreen are NOT set
        	// so lets drop custom and fullscreen if we have them
        	
        	if (fstMap.screensize > 0) // property
        	{
        		if (fstMap.stringValue(Meta.CustomSize.getDefValue()) != 0) EtxCore.get().xAppProfiles().saveAttrValue(fstMap.collId, Meta.CustomSize, "0");
        		else EtxCore.get().xAppProfiles().deleteCollectionValue(fstMap.collId, Meta.CustomSize);
        	    logger.info("UPDATE: Custom Screen off for Standard Sized collection {}", fstMap.collId);
        	}
        	if (fstMap.fullscreen > 0) // fullscreen
        	{
         		if (fstMap.stringValue(Meta.FullScreen.getDefValue()) != 0) EtxCore.get().xAppProfiles().saveAttrValue(fstMap.collId, Meta.FullScreen, "0");
        		else EtxCore.get().xAppProfiles().deleteCollectionValue(fstMap.collId, Meta.FullScreen);
         	    logger.info("UPDATE: FullScreen off for Standard Sized collection {}", fstMap.collId);
        	}
        	// For any other size, custom size and full screen are cleared. caseVal records which
        	// of the four cases applied: 3, 1, 0 or 2.
        	fstMap.caseVal = 2;
        }
        // clean up done, we are good to go!
	}
	
	/**
	 * Removes one start from a profile the caller can read and edit. A start id that is not among
	 * the profile's starts raises notFoundXStart.
	 */
	@Override
	public void removeXAppXStart(ETXID xAppId, ETXID xStartId) {
		XAppProfile xAppProfile = getXAppProfile(xAppId, true);
		canEdit(xAppProfile);
		List<XStart> xStarts = core.xStarts().getXStarts(xAppProfile);
		XStart xs = getXStart(xStartId, xStarts);
		checkNotFound(xs, ApiErrors.notFoundXStart);
		core.xStarts().removeXStart(xs);		
	}	
}
