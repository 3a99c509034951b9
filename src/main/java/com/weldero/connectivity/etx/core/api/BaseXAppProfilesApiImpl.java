/*
 * Serves as the shared base for the XApp profile API: it loads profiles with their XStarts and
 * attributes, validates incoming edits, creates and deletes profiles, XStarts and attribute
 * collections, and reports saves through audit entries and user events. For reads, getXAppProfile
 * loads rows through _xMapper and values through _attrMapper, optionally strips LOCK-typed
 * attributes, then populateLinkedAttributes overlays the current user's Link profile onto the
 * shared one while skipping locked metas. For writes, ensureXAppSourceAndTemplate must run before
 * validateSimple, validateAll, isForXAppLink or createXStart, because they all dereference
 * profile.getSource(). Matching between submitted and stored XStarts goes through the getXStart
 * overloads: collection id first, then the reserved hidden names, then optional name matching.
 */
package com.weldero.connectivity.etx.core.api;

import com.google.inject.Inject;
import com.weldero.connectivity.etx.core.CoreUtils;
import com.weldero.connectivity.etx.core.events.CoreUserEvent;
import com.weldero.connectivity.etx.core.events.EventType;
import com.weldero.connectivity.etx.core.mappers.AttributeCollectionMapper;
import com.weldero.connectivity.etx.core.mappers.AttributeCollectionMapperWrapper;
import com.weldero.connectivity.etx.core.mappers.XMapperWrapper;
import com.weldero.connectivity.etx.core.model.ApiErrors;
import com.weldero.connectivity.etx.core.model.AttrCollection;
import com.weldero.connectivity.etx.core.model.AttrType;
import com.weldero.connectivity.etx.core.model.AttributeCollection;
import com.weldero.connectivity.etx.core.model.AttributeEntity;
import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.LogMessage;
import com.weldero.connectivity.etx.core.model.NotificationType;
import com.weldero.connectivity.etx.core.model.PlatformType;
import com.weldero.connectivity.etx.core.model.ProfileTypes;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.SecurityContext;
import com.weldero.connectivity.etx.core.model.SimpleUser;
import com.weldero.connectivity.etx.core.model.User;
import com.weldero.connectivity.etx.core.model.XAppProfile;
import com.weldero.connectivity.etx.core.model.XStart;
import com.weldero.connectivity.etx.core.model.attributes.Component;
import com.weldero.connectivity.etx.core.model.attributes.Meta;
import com.weldero.connectivity.etx.core.model.profile.Profile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.mybatis.guice.transactional.Transactional;

public class BaseXAppProfilesApiImpl extends BaseApiImpl{
	
	/**
	 * Profile and XStart row access; protected so subclasses share the same mapper.
	 */
	@Inject protected XMapperWrapper _xMapper;
	/**
	 * Wrapper used for attribute collections, values, locks and meta defaults throughout this
	 * class.
	 */
	@Inject private AttributeCollectionMapperWrapper _attrMapper;
	/**
	 * Raw mapper; in this class it is read only by getUserLinkedXApp to load the Link profile's
	 * own attributes.
	 */
	@Inject private AttributeCollectionMapper _attrMapperRaw;
	
	/**
	 * Looks up the user's Link profile whose referenceId is the given collection, so collectionId
	 * is the shared profile's attribute collection, not a profile id. If several rows match, only
	 * the first is used; no match returns null. The returned profile has its own attributes loaded
	 * and keeps only those XStarts whose id differs from profileId, each with its attribute list
	 * filled.
	 */
	public XAppProfile getUserLinkedXApp(ETXID userId, ETXID profileId, ETXID collectionId){
		Query q= new Query();
		q.setFilter("profileType", ProfileTypes.Link.getValue());
		q.setETXUUIDFilter("userId", userId);
		q.setETXUUIDFilter("referenceId", collectionId);

		List<XAppProfile> results = _xMapper.getProfiles(q);
		
		XAppProfile xAppProfile = null;
        if(results != null && results.size() > 0){
        	xAppProfile = results.get(0);
        	// The Link profile's attributes are read with the raw mapper, while XStart attributes
        	// below go through the wrapper.
        	List<AttributeEntity> attributes = _attrMapperRaw.getAttributesByCollectionId(xAppProfile.getAttrCollectionId());
			xAppProfile.setAttributes(attributes);
			if (xAppProfile.getXstarts() != null) {
				List<XStart> filteredXStarts = new ArrayList<XStart>();
				for (XStart xStart : xAppProfile.getXstarts()) {
					// createXStart stores the owning profile's id as an XStart's id, so this drops
					// entries that carry the requested profile's id and keeps the rest.
					if (!xStart.getId().equals(profileId)) {
						List<AttributeEntity> linkedXStartAttributes = _attrMapper
								.getAttributesByCollectionId(xStart
										.getCollectionId());
						xStart.setAttributeList(linkedXStartAttributes);
						filteredXStarts.add(xStart);
					} 
				}
				// The filtered list replaces the original, so callers never see the dropped
				// XStarts.
				xAppProfile.setXstarts(filteredXStarts);
			}
        }
        return xAppProfile;
	}
	
	/**
	 * Returns every Link profile owned by the user, straight from the mapper, with no attribute
	 * loading or XStart filtering.
	 */
	public List<XAppProfile> getUserLinkedXApps(ETXID userId){
		Query q= new Query();
		q.setFilter("profileType", ProfileTypes.Link.getValue());
		q.setETXUUIDFilter("userId", userId);

		return _xMapper.getProfiles(q);
	}
	
	// Unlike getUserLinkedXApps, this filters by the referenced collection id instead of the user id.
	public List<XAppProfile> getLinkedXApps(ETXID collectionId){
		Query q= new Query();
		q.setFilter("profileType", ProfileTypes.Link.getValue());
		
		q.setETXUUIDFilter("referenceId", collectionId);

		return _xMapper.getProfiles(q);
	}
	
	/**
	 * Builds the non-detailed view used when getXAppProfile is called with detail false. The
	 * single profile is wrapped in a list so the mapper's batch attribute population can be
	 * reused, and linked values are then merged without the deep per-attribute overlay.
	 */
	protected XAppProfile getXAppProfileImpl(ETXID xAppId){
		XAppProfile xAppProfile = _xMapper.getXAppProfileById(xAppId);
		checkProfileAvaiable(xAppProfile, ApiErrors.notFoundProfile, xAppId);
		ArrayList<XAppProfile> list = new ArrayList<XAppProfile>();
		list.add(xAppProfile);
		_xMapper.populateProfilesAttributes(list);			
		core.xAppProfile().populateLinkedAttributes(xAppProfile, false);		
		// Screen size is computed only for window mode 0, from the profile's id and its merged
		// attributes; other modes keep whatever screen value was loaded.
		if(xAppProfile != null && xAppProfile.getWindowMode() == 0) {
			xAppProfile.setScreen( CoreUtils.calculateScreenSize(xAppProfile.getId(), xAppProfile.getAttributes()));
		}		
		return xAppProfile;
	}
	
	/**
	 * The attribute collection insert and the profile insert share one transaction, so a failure
	 * in the second also undoes the first.
	 */
	@Transactional
	protected XAppProfile createXAppProfile(XAppProfile profile){
		// Clearing template, source and the update flag leaves a fresh object: audit and
		// sendNotification later read isUpdate() false and report a creation.
		profile.setTemplate(null);
		profile.setSource(null);
		profile.setUpdate(false);
		
		AttrCollection c= new AttrCollection();
		if (profile.getType() == 2) {
			c.setReferenceId(profile.getAttrCollectionId());
			profile.setTemplateId(profile.getId());//just for easy referencing mostly internally
		}
		else {
			XAppProfile template = applyTemplate(profile); 
			if(template != null) c.setReferenceId(template.getAttrCollectionId());
			// A template being created keeps none of the template fields applyTemplate just set,
			// and its collection references nothing.
			if( profile.getType() == Profile.TYPE_TEMPLATE ) { // clear inserting to database if this is a template
				profile.setTemplateId(null);
				profile.setTemplateName(null);
				c.setReferenceId(null);
			}
		}
		
		c.setName(profile.getName());
		// Owner order is user, then group, then the current user; only in the last case is the
		// profile's userId also filled in.
		if(profile.getUserId() != null){
			c.setUserOwnerId(profile.getUserId());
		}else if(profile.getGroupId() != null){
			c.setUserOwnerId(profile.getGroupId());
		}else{
			profile.setUserId(SecurityContext.getCurrentUserId());
			c.setUserOwnerId(SecurityContext.getCurrentUserId());
		}			
		_attrMapper.insertAttrCollection(c);
		// The collection must be inserted first so its generated id can be stored on the profile
		// before the profile row is written.
		profile.setAttrCollectionId(c.getId());
		profile.setId(null);// to force insert to generate new record id.		
		_xMapper.insertXAppProfile(profile);		 	
		return profile;
	}
	
	/**
	 * When the templateId resolves to a stored profile, its id, name, startup mode, window mode
	 * and runtime version overwrite the profile's values; otherwise the profile is untouched and
	 * null is returned.
	 */
	public XAppProfile applyTemplate(XAppProfile profile){
		XAppProfile template = _xMapper.getXAppProfileById(profile.getTemplateId());
		if(template != null){
			profile.setTemplateId(template.getId());
			profile.setTemplateName(template.getName());
			profile.setStartupMode(template.getStartupMode());
			profile.setWindowMode(template.getWindowMode());
			profile.setVersionRuntime(template.getVersionRuntime());
		}
		return template;
	}
	
	/**
	 * A null userId falls back to the current user. With detail false the lighter
	 * getXAppProfileImpl path is taken and filterOutLocker is ignored. With detail true, profiles
	 * and templates load attributes differently, each XStart gets its own attribute list, and the
	 * user's Link profile is merged in at the end.
	 */
	public XAppProfile getXAppProfile(ETXID userId, ETXID xAppId, boolean detail, boolean filterOutLocker){
		if( userId == null ) {
			userId = SecurityContext.getCurrentUserId();
		}
		if(!detail) return getXAppProfileImpl(xAppId);
		XAppProfile xAppProfile = _xMapper.getXAppProfileById(xAppId);
		checkProfileAvaiable(xAppProfile, ApiErrors.notFoundProfile, xAppId);
		List<XStart> starts = _xMapper.getXStarts(xAppProfile);
		xAppProfile.setXstarts(starts);
		List<AttributeEntity> xstartAttrsDefault = null;		
		// Only TYPE_PROFILE reads XStart meta defaults, because only that branch later calls
		// filteroutXStartLocker, which needs them to resolve attribute types not known to Meta by
		// name.
		if(xAppProfile.getType() == Profile.TYPE_PROFILE){
			List<AttributeEntity> attributes = _attrMapper.selectXAppAttributeCollection(xAppId);
			if(filterOutLocker) attributes = this.filteroutXAppLocker(attributes);//filter out lock attributes
			xAppProfile.setAttributes(attributes);
			xstartAttrsDefault = _attrMapper.selectMetaDefaults(AttributeCollectionMapperWrapper.XSTART_COMPONENT);
		}
		else {
			// Templates expose their XStart template as a separate collection rather than
			// per-XStart defaults.
			List<AttributeEntity> data = _attrMapper.selectXTemplateAttributeCollection(xAppId, AttributeCollectionMapperWrapper.XAPP_COMPONENT); //always unfiltered
			xAppProfile.setAttributes(data);
			AttributeCollection xstartTemplate = core.xStart().getXStartTemplate(xAppProfile.getId()); //always unfiltered
			xAppProfile.setXstartTemplate(xstartTemplate);
		}

		if(starts != null){
			for(XStart start: starts){
				List<AttributeEntity> attributes = _attrMapper.selectAttributesListByXStartId(start.getCollectionId(),false);
				start.setAttributeList(attributes);
				if(xAppProfile.getType() == Profile.TYPE_PROFILE
						&& filterOutLocker){
					attributes = this.filteroutXStartLocker(attributes, xstartAttrsDefault);
				}
				// When lock filtering does not apply, this sets the same unfiltered list again.
				start.setAttributeList(attributes);			
				try{
					// A stored start method of 0 is replaced from the StartMethod attribute, e.g.
					// an attribute value of "12" sets 12. A missing or non-numeric attribute makes
					// Integer.valueOf throw, which is swallowed and leaves 0.
					String startMethod = CoreUtils.getAttributeValue(attributes, Meta.StartMethod.name());
					if(start.getStartMethod() == 0) start.setStartMethod(Integer.valueOf(startMethod));
				}
				catch(Exception e){
					//do nothing
				}			
			}
		}		
		// detail is always true here, so the Link overlay is deep; filterOutLocker doubles as the
		// flag that appends Link-only XStarts.
		this.populateLinkedAttributes(userId, xAppProfile, detail, filterOutLocker); 		
		return xAppProfile;
	}	
	
	/**
	 * Merges the user's Link profile into profile in place and returns the same object. Basic
	 * fields are copied only where the Link value is non-null; attribute values are copied only
	 * when deepPouplate is set and the meta is not locked on the shared collection. Link XStarts
	 * with no counterpart are appended only if hidden or when includingNewXStarts is true.
	 */
	protected XAppProfile populateLinkedAttributes(ETXID userId, XAppProfile profile, boolean deepPouplate, boolean includingNewXStarts){	
		if(this.allowLinkProfile(userId)){
			XAppProfile linkedXApp = this.getUserLinkedXApp(userId, profile.getId(), profile.getAttrCollectionId());
			
			if(linkedXApp != null){
				this.copyXAppBasicInfo(linkedXApp, profile, true);
				//populating attributes
				
				if(deepPouplate && linkedXApp.getAttributes() != null && linkedXApp.getAttributes().size() > 0){	
					// Locks are checked against the shared profile's collection, so a meta
					// reported locked there keeps the shared value even if the Link profile holds
					// another.
					LockChecker lockChecker = LockChecker.getChecker(_attrMapper,  profile.getAttrCollectionId());					
					if(profile.getAttributes() == null) profile.setAttributes(new ArrayList<AttributeEntity>());
					
					for(AttributeEntity ae : linkedXApp.getAttributes()){
						if( lockChecker.isLocked(ae.getMetaId()) )
							continue;
						this.populateValue(profile.getAttributes(), ae);
					}
				}
			
				if(linkedXApp.getXstarts() != null){									
					// The server setting decides whether Link XStarts may be matched to shared
					// ones by name when collection ids differ.
					boolean allowNameMatch = core.getSettings().getUndocBooleanValue(CoreConstants.ServerUndoc.allowRESTXstartNameMatching);
					for(XStart linkedXStart : linkedXApp.getXstarts()){						
						XStart start = this.getXStart(linkedXStart, profile.getXstarts(), allowNameMatch);
						if(start != null){
							if(StringUtils.isNotEmpty(linkedXStart.getName())){
							}
							
							if(deepPouplate && linkedXStart.getAttributeList() != null && linkedXStart.getAttributeList().size() > 0){
								// Each matched XStart checks locks against its own shared
								// collection, not the profile's.
								LockChecker lockChecker = LockChecker.getChecker(_attrMapper,  start.getCollectionId());
								if(start.getAttributeList() == null) start.setAttributeList(new ArrayList<AttributeEntity>());
								for(AttributeEntity ae : linkedXStart.getAttributeList()){
									if(lockChecker.isLocked(ae.getMetaId()) )
										continue;
									this.populateValue(start.getAttributeList(), ae);
								}
							}
						}
						else if(this.isHiddenXStart(linkedXStart) || includingNewXStarts){
							if(profile.getXstarts() == null) profile.setXstarts(new ArrayList<XStart>());
							// The appended XStart is retagged with the shared profile's id so it
							// is merged under that profile.
							linkedXStart.setXAppId(profile.getId());//set the xAppId to be merged in
							profile.getXstarts().add(linkedXStart);
						}
					}
				}
				// Records which Link profile supplied the overrides.
				profile.setCustomizedXAppId(linkedXApp.getId());
			}
		}
		return profile;
	}
	
	/**
	 * Clears the collection id of every XStart and flags all their attributes dirty; a null list,
	 * or a null attribute list, is ignored.
	 */
	protected void resetXStarts(List<XStart> xStarts){
		if(xStarts != null){
			for(XStart xStart :xStarts){
				xStart.setCollectionId(null);
				this.markDirtyAttributes(xStart.getAttributeList());
			}
		}
	}
	
	protected void markDirtyAttributes(List<AttributeEntity> attributes){
		if(attributes != null){
			for(AttributeEntity ae : attributes){
				ae.setDirty(true);
			}
		}
	}
	
	/**
	 * Every entry sharing value's id takes value's value, so duplicates are all updated; when none
	 * match, value itself is appended and the list then holds the same object the Link profile
	 * holds. A null list leaves everything unchanged, which is why callers create the list first.
	 */
	protected void populateValue(List<AttributeEntity> attributes, AttributeEntity value){
		if(attributes != null){
			boolean changed = false;
			for(AttributeEntity ae : attributes){
				if(ae.getId() == value.getId()){
					ae.setValue(value.getValue());
					changed = true;
				}
			}
			if(!changed){
				attributes.add(value);
			}
		}
	}
	
	/**
	 * Returns a new list without LOCK-typed entries and also without entries whose type is null.
	 * Null or empty input yields null, not an empty list. Example: [A INTEGER, B LOCK, C untyped]
	 * returns [A].
	 */
	protected List<AttributeEntity> filteroutXAppLocker(List<AttributeEntity> attributes){
		List<AttributeEntity> attrs = null;
		if(attributes != null && attributes.size() > 0){
			attrs = new ArrayList<AttributeEntity>();
			for(AttributeEntity ae : attributes){
				AttrType attrType = ae.getType();
				if(attrType != null && attrType != AttrType.LOCK ){
					attrs.add(ae);//shall we consider name null case
				}
			}
		}
			return attrs;
	}
	
	/**
	 * Resolves each entry's type from Meta by name, falling back to the default attribute of the
	 * same name in xstartTemplateAttrs. Entries still untyped are dropped along with LOCK entries;
	 * null or empty input returns null.
	 */
	protected List<AttributeEntity> filteroutXStartLocker(List<AttributeEntity> attributes, List<AttributeEntity> xstartTemplateAttrs){
		List<AttributeEntity> attrs = null;
		if(attributes != null && attributes.size() > 0){
			attrs= new ArrayList<AttributeEntity>();
			for(AttributeEntity ae : attributes){
				AttrType attrType = null;
				Meta meta = Meta.get(ae.getName());
				if(meta != null) attrType = meta.getType();
				if(attrType == null){
					AttributeEntity aeDefault = CoreUtils.getAttribute(xstartTemplateAttrs, ae.getName());
					if(aeDefault != null) attrType = aeDefault.getType();
				}
				if(attrType != null && attrType != AttrType.LOCK){
					attrs.add(ae);//shall we consider name null case
				}
			}
		}
		return attrs;
	}


	/**
	 * Guarantees source and template are set before validation and saving. An existing profile
	 * without source gets the stored row and its XStarts as source, or a 404 if no row exists; a
	 * new profile gets a source built from itself, so comparisons against source see no change.
	 */
	protected XAppProfile ensureXAppSourceAndTemplate(XAppProfile profile){
		
		if(profile.getSource() == null && profile.getId() != null){
			XAppProfile existingProfile = _xMapper.getXAppProfileById(profile.getId());
			if(existingProfile == null)
				throw ApiErrors.NotFound.throwBusinessWithHttpErrorCode(404,  ApiErrors.notFoundProfile.name(), profile.getId());
			
			List<XStart> exsitingXStarts = _xMapper.getXStarts(profile);
			existingProfile.setXstarts(exsitingXStarts);
			profile.setSource(existingProfile);
		}
				
		if(profile.getSource() == null){
			XAppProfile xAppProfile = new XAppProfile(profile);
			profile.setSource(xAppProfile);
		}		
		
		profile = this.ensureXAppTemplate(profile);		
		
		return profile;
	}
	
	/**
	 * Runs only when no template is attached yet. A templateId that does not resolve is passed to
	 * checkProfileAvaiable; with no templateId an empty profile stands in, and XStarts are loaded
	 * for whichever template object results.
	 */
	private XAppProfile ensureXAppTemplate(XAppProfile profile){
		if(profile.getTemplate() == null ){			
			XAppProfile template = null;
			if(profile.getTemplateId() != null){
				template = _xMapper.getXAppProfileById(profile.getTemplateId());
				checkProfileAvaiable(template, ApiErrors.notFoundProfile, profile.getTemplateId());
			}
			if(template == null) template = new XAppProfile();
			List<XStart> exsitingXStarts = _xMapper.getXStarts(template);
			template.setXstarts(exsitingXStarts);
				
			profile.setTemplate(template);
		}
		return profile;
	}
		
	
	/**
	 * Type 2 profiles are never audited. The isUpdate flag picks updated over created messages,
	 * and the profile type picks the template or profile variant.
	 */
	protected void audit(XAppProfile saveXApp){
		if(saveXApp.getType() != 2){
			if(saveXApp.isUpdate() ){		
				core.audit().logEvent(saveXApp.getType() == Profile.TYPE_TEMPLATE ? LogMessage.TEMPLATE_UPDATED : LogMessage.PROFILE_UPDATED, 
									  SecurityContext.getCurrentUserId(),
									  SecurityContext.getCurrentUserIP(),
									  saveXApp.getName(),
									  saveXApp.getId());
			}else{
				core.audit().logEvent(saveXApp.getType() == Profile.TYPE_TEMPLATE ? LogMessage.TEMPLATE_CREATED : LogMessage.PROFILE_CREATED,
									  SecurityContext.getCurrentUserId(),
									  SecurityContext.getCurrentUserIP(),
									  saveXApp.getName(),
									  saveXApp.getId());
			}
		}
	}
	
	/**
	 * Type 2 profiles send nothing. Updates notify the owner only when a TYPE_PROFILE owned by
	 * another user was edited by the current user. Creations publish a ProfileCreated event on
	 * "/user" for global profiles, on the owner's login topic when another user owns it and can be
	 * found, and otherwise on the current user's topic.
	 */
	protected void sendNotification(XAppProfile saveXApp){
		if(saveXApp.getType() != 2){
			if(saveXApp.isUpdate() ){
				//Manage Profile update Notifications
				if(saveXApp.getType() == Profile.TYPE_PROFILE &&
						saveXApp.getUserId()!= null &&
						!SecurityContext.getCurrentUserId().equals(saveXApp.getUserId())){
					core.getCoreMessagesApi().sendNotification(
							saveXApp.getUserId(),
							SecurityContext.getCurrentUserLogin(),
							NotificationType.ProfileEditedByAdmin,
							saveXApp.getName(),
							SecurityContext.getCurrentUserLogin()
						);
					
				}
			} else {
				if(saveXApp.isGlobal()){
					core.coreEventsService().publishEvent("/user", new 
							CoreUserEvent(EventType.ProfileCreated, saveXApp.getId()));
				} else if(!SecurityContext.getCurrentUserId().equals(saveXApp.getUserId())){
					SimpleUser u = core.users().getSimpleUser(saveXApp.getUserId()); 
					if(u != null){
						core.coreEventsService().publishEvent("/user/" + u.getLogin(), new 
								CoreUserEvent(EventType.ProfileCreated, saveXApp.getId()));					
					}
				} else{
					core.coreEventsService().publishEvent("/user/" +SecurityContext.getCurrentUserLogin(), new 
							CoreUserEvent(EventType.ProfileCreated, saveXApp.getId()));
				}	
			}
		}
	}
		
	/**
	 * Validation stops at the first invalid attribute, since validateAttribute throws; a null list
	 * passes.
	 */
	protected void validateAttributes(int profileType, Component component, List<AttributeEntity> attributes){
		if(attributes != null){
			for(AttributeEntity ae: attributes){
				this.validateAttribute(profileType, component, ae);
			}
		}
	}	
	

	/**
	 * A null or empty name fails the same way as one containing an angle bracket, e.g. "", null
	 * and "a<b" are all rejected while "a-b" passes.
	 */
	protected void validateProfileName(String profileName) {
		// Checks to see if  '>' or '<' are present
		if (StringUtils.isEmpty(profileName) || !profileName.matches("^[^<>]*$"))
		{
			throw ApiErrors.InvalidProfileName.throwBusiness();
		}
	}
	
	/**
	 * Needs profile.getSource() set whenever an id is present or a name is given, because both
	 * template and name checks compare against it. Copy requests skip every check, including the
	 * type range and attribute validation.
	 */
	protected void validateSimple(XAppProfile profile){
		
		if(profile.getContext().isCopyXapp())return;
		if(profile.getId() == null){
			if(StringUtils.isEmpty(profile.getName())){
				throw ApiErrors.InvalidEmptyProfileName.throwBusiness();
			}
		} else if(profile.getTemplateId() != null && !profile.getTemplateId().equals(profile.getSource().getTemplateId()) 
				&& isForXAppLink(profile)){
			throw ApiErrors.PermissionDenied.throwBusinessWithHttpErrorCode(403,  
					ApiErrors.notAllowChnageTemplateOfProfile.name());
		}
		
		if(profile.getName() != null ) {
			// Checks to see if  '>' or '<' are present
			if(!profile.getName().matches("^[^<>]*$"))
			{
				throw ApiErrors.InvalidProfileName.throwBusiness(profile.getName());
			}
			// Renaming is refused for restricted existing profiles, though a change of letter case
			// alone passes because the comparison ignores case.
			if(isForXAppLink(profile) && profile.getId() != null && !profile.getName().equalsIgnoreCase(profile.getSource().getName())){
				throw ApiErrors.PermissionDenied.throwBusinessWithHttpErrorCode(403,  
						ApiErrors.notAllowEditGroupProfileName.name(),
						profile.getName());
			}
		}
		
		// only profile types 0 and 1 are accepted here
		if(profile.getType() < 0
				|| profile.getType() > 1){	
			throw ApiErrors.InvalidProfileType.throwBusiness(profile.getType());
		}
		
		// Profile attributes are checked against the XAPP component, while the XStart template's
		// attributes are checked against XSTART.
		this.validateAttributes(profile.getType(), Component.XAPP, profile.getAttributes());
		if(profile.getXstartTemplate() != null)
			this.validateAttributes(profile.getType(), Component.XSTART, profile.getXstartTemplate().getAttributes());//should we validate xstarttemplate?
	}
	
	/**
	 * True only when the stored source is a TYPE_PROFILE assigned to a group and the current role
	 * is a user role; a null source makes the getType call throw.
	 */
	protected boolean isForXAppLink(XAppProfile xApp){
		if(xApp != null && xApp.getSource().getType() == Profile.TYPE_PROFILE
				&&	xApp.getSource().getGroupId() != null){
			return core.roles().currentRoleIsUser();
		}
		return false;
	}
	
	/**
	 * Same rule as the single-argument form, but judged from the given user's role instead of the
	 * current session, and false for a null user or role.
	 */
	protected boolean isForXAppLink(User u, XAppProfile xApp){
		if(xApp != null && xApp.getSource().getType() == Profile.TYPE_PROFILE
				&&	xApp.getSource().getGroupId() != null){
			return u != null && u.getRole() != null && u.getRole().isUser();	//this is for API to protect link profile without aware of the role.	
		}
		return false;
	}
	
	/**
	 * Unlike isForXAppLink, this looks at the profile itself rather than its stored source.
	 */
	protected boolean isForLinkableXApp(XAppProfile xApp){
		if(xApp != null){
			return xApp.getType() == Profile.TYPE_PROFILE 
				&&	xApp.getGroupId() != null
				&&	core.roles().currentRoleIsUser();
		}
		return false;
	}
	
	/**
	 * Runs validateSimple first; a null XStart list then ends validation. Restricted Link edits go
	 * through validateLinkedXStarts; otherwise each XStart with a collection id must already exist
	 * in the source, and each new one needs a name.
	 */
	protected void validateAll(XAppProfile profile){
		this.validateSimple(profile);
		//do validate xstarts
		List<XStart> xStarts = profile.getXstarts();
		if(xStarts == null ) return;
		List<XStart> existingXStarts = profile.getSource().getXstarts();		
		
		if(this.isForXAppLink(profile)){
			this.validateLinkedXStarts(xStarts, existingXStarts);
		}else{
			for(XStart xstart : xStarts){
				if(xstart.getCollectionId() != null){
					// TYPE_PROFILE XStarts with a negative start order are skipped entirely, so
					// their attributes are not validated either.
					if(profile.getType() == Profile.TYPE_PROFILE 
							&& xstart.getStartOrder() < 0) continue;
					// Name matching is off here, so an existing XStart is found only by collection
					// id or by a hidden reserved name.
					XStart existingOne = getXStart(xstart, existingXStarts, false);
					if(existingOne == null){
						throw ApiErrors.NotFound.throwBusinessWithHttpErrorCode(400,  
								ApiErrors.notFoundXStart.name(),
								xstart.getCollectionId());
					}
				} else {
					if(StringUtils.isEmpty(xstart.getName())){
						throw ApiErrors.InvalidXStartName.throwBusiness(xstart.getName());		
					}
				}
				this.validateAttributes(profile.getType(), Component.XSTART, xstart.getAttributeList());
			}
		}
	}
	
	/**
	 * Enforces that a restricted user neither adds, renames nor removes shared XStarts. The first
	 * pass rejects submitted non-hidden XStarts with no stored match, or whose name differs other
	 * than in case. The second pass rejects stored non-hidden XStarts missing from the submission
	 * unless isLockedXStart holds, e.g. a negative start order.
	 */
	protected void validateLinkedXStarts(List<XStart> xStarts, List<XStart> existingXStarts ){
		boolean allowNameMatch = core.getSettings().getUndocBooleanValue(CoreConstants.ServerUndoc.allowRESTXstartNameMatching);
		for(XStart xs : xStarts){
			XStart xStart = this.getXStart(xs, existingXStarts, allowNameMatch);
			if(this.isHiddenXStart(xs)) continue;
			if(xStart == null ){
				throw ApiErrors.PermissionDenied.throwBusinessWithHttpErrorCode(	403,
																					ApiErrors.notAllowAddGroupXStart.name(), 
																					xs.getName());	
			}else{
				if(xs.getName() != null && !xs.getName().equalsIgnoreCase(xStart.getName())){
					throw ApiErrors.PermissionDenied.throwBusinessWithHttpErrorCode(	403, 
																					ApiErrors.notAllowChangeGroupXStartName.name(), 
																					xs.getName());	
				}
			}
		}
		for(XStart xs : existingXStarts){
			if(this.isHiddenXStart(xs)) continue;
			XStart xStart = this.getXStart(xs, xStarts, allowNameMatch);
			if(xStart == null){
				if (!this.isLockedXStart(xs)) {
					throw ApiErrors.PermissionDenied
							.throwBusinessWithHttpErrorCode(403,
									ApiErrors.notAllowDeleteGroupXStart.name(), xs.getName());
				}
			}
		}
	}
	
	/**
	 * A null name is rejected with 400. For the three reserved hidden names, an existing source
	 * XStart of that name whose collection still exists is updated in memory with the new
	 * attributes, lock flag and start order and returned without any insert. Otherwise a new
	 * collection and XStart row are inserted.
	 */
	protected XStart createXStart(XAppProfile profile, ETXID referenceId,
			XStart xStart) {
		String name = xStart.getName();
		if (name == null) // this is for XStart without name, we do not allow
			throw ApiErrors.BadRequest.throwBusinessWithHttpErrorCode(400,
					ApiErrors.InvalidEmptyXStartName.name());
		AttrCollection ac = null;
		// Standard XStarts are reused if the profile already has one with the same name.
		if ("#etxWindowsDesktopXStart".equalsIgnoreCase(name)
				|| "#etxApplicationXStart".equalsIgnoreCase(name)
				|| "#etxWindowsAppXStart"
				.equalsIgnoreCase(name)) {
			List<XStart> exsitingXStarts = profile.getSource().getXstarts();
			XStart xs = getXStart(name, exsitingXStarts);
			if (xs != null) {
				ac = _attrMapper.selectAttrCollection(xs.getCollectionId());
				if (ac != null) {
					ac.setAttributes(xStart.getAttributeList());// replace old
																// attributes
					xs.setAttributes(ac);
					xs.setLocked(xStart.isLocked());
					xs.setStartOrder(xStart.getStartOrder());
					return xs;
				}
			}
		}
		ac = new AttrCollection();
		ac.setName(name);
		ac.setReferenceId(referenceId);
		// Ownership follows the same user, group, current-user order as createXAppProfile, but the
		// profile's own userId is not changed here.
		if (profile.getUserId() != null) {
			ac.setUserOwnerId(profile.getUserId());
		} else if (profile.getGroupId() != null) {
			ac.setUserOwnerId(profile.getGroupId());
		} else {
			ac.setUserOwnerId(SecurityContext.getCurrentUserId());
		}
		ac.setAttributes(xStart.getAttributeList());
		_attrMapper.insertAttrCollection(ac);

		XStart xs = new XStart(xStart);
		xs.setCollectionId(ac.getId());
		xs.setAttributes(ac);
		xs.setReferenceId(referenceId);
		// The XStart's id is set to the owning profile's id, which getUserLinkedXApp later
		// compares against.
		xs.setId(profile.getId());
		_xMapper.insertXStart(xs);
		return xs;
	}
	
	/**
	 * The collection row is updated before the XStart row, which is then pointed at the
	 * collection's id.
	 */
	protected XStart updateXStart(XStart xs, AttrCollection c){
		//only update name when the name is not empty.
		if(StringUtils.isNotEmpty(xs.getName())) c.setName(xs.getName());
		_attrMapper.updateAttrCollection(c);
		
		xs.setCollectionId(c.getId());
		
		_xMapper.updateXStart(xs);		
		
		return xs; 
	}
	
	/**
	 * Writes the XStartLock meta for the collection through both upserts, so the collection value
	 * and the lock value are kept together.
	 */
	protected void updateXStartLock(ETXID collectionId, boolean isLocked){
		AttributeEntity xsLock = new AttributeEntity();
		xsLock.setMetaId(Meta.XStartLock.getId());
		xsLock.setCollectionId(collectionId);
		xsLock.setLocked(isLocked);
		_attrMapper.upsertCollectionValue(xsLock);
		_attrMapper.upsertLockValue(xsLock);
		logger.trace("Lock updated {}", xsLock);
	}
	
	/**
	 * A null value writes nothing, leaving any stored value in place.
	 */
	protected void saveAttribute(ETXID collectionId, Meta meta, String value){
		if(value != null){
			AttributeEntity e= new AttributeEntity();
			e.setIdByMeta(meta);
			e.setCollectionId(collectionId);
			e.setValueAsString(value);
			_attrMapper.saveCollectionValue(e);
		}
	}

	/**
	 * Linked XStarts are removed first, for each XStart of the profile and regardless of their
	 * reference. Then every collection that references the profile's collection has its values,
	 * the collection and its type 2 profile rows removed. The return value is the number of
	 * profile rows deleted, 0 when nothing links to the profile.
	 */
	protected int deleteLinkedXAppProfiles(XAppProfile profile){
		//delete linked XStarts first
		List<XStart> xStarts = _xMapper.getXStartsSimple(profile.getId());
		if(xStarts != null){
			for(XStart xStart : xStarts){
				List<AttrCollection> linkedXStarts= _attrMapper.getLinkedAttrCollections(xStart.getCollectionId(), null);
				//delete them without consider referenceId
				_xMapper.deleteLinkedXStarts(xStart.getCollectionId(), linkedXStarts);			
			}
		}
		
		//delete link xapps
		int total = 0; //total number of linked xapp.
		List<AttrCollection> linkedXAppCollections= _attrMapper.getLinkedAttrCollections(profile.getAttrCollectionId(), null);
		if(linkedXAppCollections != null){
			for(AttrCollection ac : linkedXAppCollections){
				_attrMapper.deleteCollectionValues(ac.getId());
				_attrMapper.deleteAttrCollection(ac.getId());
				int deleted = _xMapper.deleteXAppProfile(null, ac.getId(), 2);
				total += deleted;
			}
		}
		return total;
	}
	
	/**
	 * Delegates with no forced names.
	 */
	protected void deleteXStarts(XAppProfile profile, List<XStart> xStarts, boolean includeLockedAndHidden ){
		deleteXStarts(profile, xStarts, includeLockedAndHidden, null);
	}
	
	/**
	 * Names in forceDeleteXStarts are removed regardless of lock, order or hidden status. With
	 * includeLockedAndHidden every XStart is removed. Otherwise locked XStarts survive unless the
	 * profile is a template, and negative start orders and hidden names always survive. Example: a
	 * locked "A" on a profile, not forced and with the flag off, is kept.
	 */
	protected void deleteXStarts(XAppProfile profile, List<XStart> xStarts, boolean includeLockedAndHidden, HashSet forceDeleteXStarts ){
		for(XStart xs: xStarts){
			if(forceDeleteXStarts != null && forceDeleteXStarts.contains(xs.getName())){
				core.xStarts().removeXStart(xs);
			} else if(includeLockedAndHidden || (!xs.isLocked() || profile.getType() == Profile.TYPE_TEMPLATE) ) {
				if(!includeLockedAndHidden && xs.getStartOrder() < 0 ) continue;
				if(!includeLockedAndHidden && this.isHiddenXStart(xs.getName())) continue;
				core.xStarts().removeXStart(xs);
			}
		}
	}
	
	
	/**
	 * The collection id match is tried across the whole list before any name match, so a
	 * collection match wins even when a name match appears earlier. Example: xs {collection null,
	 * name "Main"} against [{c1, "main", order 2}] matches only when allowNameMatch is true; with
	 * order -1 it never does. Hidden names always match by name.
	 */
	protected XStart getXStart(XStart xs, List<XStart> xStarts, boolean allowNameMatch){
		if(xStarts != null){
			for(XStart xStart: xStarts){
				if(xs.getCollectionId() != null 
						&& xs.getCollectionId().equals(xStart.getCollectionId())){			
					return xStart;
				}
			}
			
			for(XStart xStart: xStarts){
				if(this.isHiddenXStart(xs.getName())
						&& xs.getName() != null && xs.getName().equalsIgnoreCase(xStart.getName())) return xStart;
				
				if(allowNameMatch
						&& xStart.getStartOrder() >=0 
						&& xs.getName() != null && xs.getName().equalsIgnoreCase(xStart.getName())
				){//mapping xstart by name if collection id does not match.
					return xStart;
				}
			}
		}
		return null;
	}
	
	/**
	 * Adds two fallbacks to the three-argument lookup. With allowOnlyOneMatch, a list whose only
	 * non-hidden entry is A returns A, but two non-hidden entries return null at once, skipping
	 * reference matching. With matchReference, a reference id on either side may equal the other's
	 * collection id.
	 */
	protected XStart getXStart(XStart xs, List<XStart> xStarts, boolean allowNameMatch, boolean allowOnlyOneMatch, boolean matchReference){
		XStart result = null;
		if(xStarts != null){
			result = this.getXStart(xs, xStarts, allowNameMatch);
			if(result == null && allowOnlyOneMatch){
				int total = 0;
				for(XStart xStart: xStarts){
					if(this.isHiddenXStart(xStart.getName())) continue;
					total += 1;
					if(total > 1) return null;
					result = xStart;
				}
			}
			
			if(result == null && matchReference){
				for(XStart xStart: xStarts){
					if(xStart.getReferenceId() != null
							&& xStart.getReferenceId().equals(xs.getCollectionId()))
						return xStart;
					if(xs.getReferenceId() != null
							&& xs.getReferenceId().equals(xStart.getCollectionId()))
						return xStart;
				}
			}
		}
		return result;
	}
	
	/**
	 * Start methods 0, 1, 4, 6, 7 and 11 map to Any, 12 maps to Windows, and every other value,
	 * negatives included, maps to Linux.
	 */
	protected PlatformType getPlatformType(XStart start){
		PlatformType platform = null;
		if(start.getStartMethod() == 11
				|| start.getStartMethod() == 7
				|| start.getStartMethod() == 6
				|| start.getStartMethod() == 1
				|| start.getStartMethod() == 4
				|| start.getStartMethod() == 0
				){
			platform = PlatformType.Any;
		}
		else if(start.getStartMethod() == 12){
			platform = PlatformType.Windows;
		}
		else{
			platform = PlatformType.Linux;
		}
		return platform;
	}
	
	/**
	 * An XStart counts as locked when flagged or when its start order is negative; null is not
	 * locked.
	 */
	protected boolean isLockedXStart(XStart xs){
		if(xs != null 
				&& (xs.isLocked() 
					|| xs.getStartOrder() < 0)
				) return true;
		return false;		
	}
	protected boolean isHiddenXStart(XStart xs){
		return this.isHiddenXStart(xs.getName());		
	}
	
	/**
	 * The same three reserved names that createXStart reuses, compared ignoring case; a null name
	 * is not hidden.
	 */
	protected boolean isHiddenXStart(String name){
		if("#etxApplicationXStart".equalsIgnoreCase(name)
			|| "#etxWindowsDesktopXStart".equalsIgnoreCase(name)
			|| "#etxWindowsAppXStart".equalsIgnoreCase(name)){
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the first XStart whose name equals name ignoring case, or null for null inputs or no
	 * match.
	 */
	protected XStart getXStart(String name, List<XStart> xStarts){
		if(name != null && xStarts != null){
			for(XStart xStart: xStarts){
				if(name.equalsIgnoreCase(xStart.getName())){
					return xStart;
				}
			}	
		}
		return null;
	}

	/**
	 * Returns the first XStart with an equal collection id, or null for null inputs or no match.
	 */
	protected XStart getXStart(ETXID collectionId, List<XStart> xStarts){
		if(collectionId != null && xStarts != null){
			for(XStart xStart: xStarts){
				if(collectionId.equals(xStart.getCollectionId())){
					return xStart;
				}
			}	
		}
		return null;
	}

	/**
	 * Resolves Meta by name, then by id with lookup exceptions swallowed. An unknown attribute is
	 * rejected by name, else by positive id, else generically. A known one must agree with the
	 * given name ignoring case, with a positive id, and with component. A non-empty value is then
	 * checked against the meta type; an empty value passes.
	 */
	protected void validateAttribute(int profileType, Component component, AttributeEntity ae){
		if(ae == null) return;
		String name = ae.getName();
		String value = ae.getValue();
		
		Meta meta = Meta.get(name);
		if(meta == null){
			try{
				meta = Meta.get(ae.getId());
			}
			catch(Exception e){
			}
		}
		
		if(meta == null) {
			if (name != null){
				throw ApiErrors.InvalidAttributeName.throwBusinessWithHttpError(400, name);
			}
			else if(ae.getId() > 0)
				throw ApiErrors.InvalidAttributeId.throwBusinessWithHttpError(400, ae.getId());
			else 
				throw ApiErrors.InvalidAttribute.throwBusinessWithHttpError(400, ae.getId(), name);
		}
		else if(name != null && !name.equalsIgnoreCase(meta.name())){
			throw ApiErrors.InvalidAttributeName.throwBusinessWithHttpError(400, name);
		}
		else if(ae.getId() > 0 && ae.getId() != meta.getId()){
			throw ApiErrors.InvalidAttributeId.throwBusinessWithHttpError(400, ae.getId());
		}
		else if(meta.getComponent() != component){
			
            if(Component.XAPP == component) {
                throw ApiErrors.InvalidProfileAttribute.throwBusinessWithHttpError(400, meta.getId(), name);
            }
            else {
                throw ApiErrors.InvalidXStartAttribute.throwBusinessWithHttpError(400, meta.getId(), name);
            }

		}
		
		if(meta != null && meta.getType() != null){
			boolean validValue = true;
			if(StringUtils.isNotEmpty(value)){
				try{
 					// Parse failures throw into the catch below and mark the value invalid. Types
 					// not listed here accept any value.
 					switch(meta.getType()){
 						case INTEGER:
 						case NON_LOCKABLE_INTEGER:
 							Integer.parseInt(value);
 							break;
 						case DOUBLE:
 							Double.parseDouble(value);
 							break;
 						case INT_ARRAY:
 						case STR_ARRAY:
 							String arryValue = value;
 							// Arrays must be bracketed. INT_ARRAY elements must parse as integers
 							// without trimming, so "[1,2]" and "[]" pass while "[1, 2]" and "1,2"
 							// fail. STR_ARRAY checks only the brackets.
 							if(arryValue.startsWith("[") && arryValue.endsWith("]")){
 								if(meta.getType() == AttrType.INT_ARRAY){
 									arryValue = arryValue.substring(1, arryValue.length() - 1);
 									if(!StringUtils.isEmpty(arryValue)){
	 									String[] array = arryValue.split(",");
		 								for(String val: array){
		 									Integer.parseInt(val);
		 								}
 									}
 								}
 							}
 							else{
 								validValue = false;
 							}
 							
 							break;
 						case STRING:
 							// With allowed values set, a value passes when it occurs anywhere
 							// within the allowed-values string.
 							if(StringUtils.isNotEmpty(meta.getAllowedValues())){
 								if(!(meta.getAllowedValues().contains(value)))
 									validValue = false;
 							}
 							 break;
 						case LOCK:
 							// LOCK values must be exactly "0" or "1".
 							if("0".equalsIgnoreCase(value) || "1".equalsIgnoreCase(value)){
 								
 							}
 							else validValue =false;
 							 break;
 					}
 				}
 				catch(Exception e){
 					validValue = false;
 				}
 			}
			if(!validValue){
				throw ApiErrors.InvalidAttributeValue.throwBusinessWithHttpError(400, name, value);
			}
			else if(profileType == 0 && meta.getType() == AttrType.LOCK){
			}
		}
	}
	
	/**
	 * Copies only icon, runtime version and startup mode onto targetProfile, each when non-empty
	 * in sourceProfile and different, ignoring case, from existingSourceProfile. Name, template
	 * and group differences leave target unchanged. Example: an icon of "a.png" against a stored
	 * "A.PNG" is not copied. Returns whether anything was copied.
	 */
	protected boolean copyXAppBasicInfoCuszomized(XAppProfile sourceProfile, XAppProfile existingSourceProfile, XAppProfile targetProfile){
		boolean changed = false;
		if(StringUtils.isNotEmpty(sourceProfile.getName())
				&& !sourceProfile.getName().equalsIgnoreCase(existingSourceProfile.getName())){
			//do nothing
		}
		
		if(StringUtils.isNotEmpty(sourceProfile.getIconURI())
			&& !sourceProfile.getIconURI().equalsIgnoreCase(existingSourceProfile.getIconURI())){
			targetProfile.setIconURI(sourceProfile.getIconURI());
			changed = true;
		}
		
		if(StringUtils.isNotEmpty(sourceProfile.getVersionRuntime())
				&&	!sourceProfile.getVersionRuntime().equalsIgnoreCase(existingSourceProfile.getVersionRuntime())){
			targetProfile.setVersionRuntime(sourceProfile.getVersionRuntime());
			changed = true;
		}
		
		if(StringUtils.isNotEmpty(sourceProfile.getStartupMode())
				&&	!sourceProfile.getStartupMode().equalsIgnoreCase(existingSourceProfile.getStartupMode())){
			targetProfile.setStartupMode(sourceProfile.getStartupMode());
			changed = true;
		}
		
		if(sourceProfile.getTemplateId() != null
				&& !sourceProfile.getTemplateId().equals(existingSourceProfile.getTemplateId())){
			//do not allow to change template.
		}
		
		if(sourceProfile.getGroupId() != null
				&& !sourceProfile.getGroupId().equals(existingSourceProfile.getGroupId())){
			//do not allow to change group.
		}
		
		return changed;
	}
	
	/**
	 * With notNullOnly, only non-null source fields overwrite the target; without it, nulls are
	 * copied too. Name, templateId and groupId are copied only when the source is not type 2,
	 * while icon, runtime version and startup mode are always eligible.
	 */
	protected void copyXAppBasicInfo(XAppProfile sourceProfile, XAppProfile targetProfile, boolean notNullOnly){
		if(notNullOnly){
			if(sourceProfile.getType() != 2){
				if(sourceProfile.getName() != null) targetProfile.setName(sourceProfile.getName());
				if(sourceProfile.getTemplateId() != null) targetProfile.setTemplateId(sourceProfile.getTemplateId());
				if(sourceProfile.getGroupId() != null) targetProfile.setGroupId(sourceProfile.getGroupId());
			}
			if(sourceProfile.getIconURI() != null) targetProfile.setIconURI(sourceProfile.getIconURI());
			if(sourceProfile.getVersionRuntime() != null) targetProfile.setVersionRuntime(sourceProfile.getVersionRuntime());
			if(sourceProfile.getStartupMode() != null) targetProfile.setStartupMode(sourceProfile.getStartupMode());			
		}
		else{
			if(sourceProfile.getType() != 2){
				targetProfile.setName(sourceProfile.getName());
				targetProfile.setGroupId(sourceProfile.getGroupId());
				targetProfile.setTemplateId(sourceProfile.getTemplateId());
			}
			targetProfile.setIconURI(sourceProfile.getIconURI());
			targetProfile.setVersionRuntime(sourceProfile.getVersionRuntime());
			targetProfile.setStartupMode(sourceProfile.getStartupMode());
		}
	}
	
	public void populateProfilesAttributes( List<XAppProfile> results){
        //get Attribute collection from DB
		if(results != null && results.size() > 0){
			 //Check Locked Collections only
			Query q = new Query();
			// Each profile's collection and its XStarts' collections are gathered so locks for the
			// whole batch come from one query.
			ArrayList<ETXID> xAppsCollectionIds = getCollectionIds(results);
			q.setTempTable(xAppsCollectionIds.size() > 0 ? xAppsCollectionIds : null);
			List<AttributeEntity> attrCollectionsLocks = _attrMapper.getAttrCollectionsLocks(q);
			
			//Populate Attribute collection for XApps/XStarts/XStartsTemplates
			for(XAppProfile profile: results){
				if(profile.getType() == Profile.TYPE_PROFILE){
					// lockers from the batch query are merged ahead of the existing attributes for
					// each collection.
					profile.setAttributes(populateAttributes(
							profile.getAttrCollectionId(), 
							Component.XAPP, 
							profile.getAttributes(),
							attrCollectionsLocks, 
							true
					));
					
					if(profile.getXstarts()!= null){
						for(XStart xStart: profile.getXstarts()){
							xStart.setAttributeList(populateAttributes(
									xStart.getCollectionId(), 
									Component.XSTART, 
									xStart.getAttributeList(),
									attrCollectionsLocks, 
									true
	            			));            			
						}					
					}					
				}
				else{
					profile.setAttributes(populateAttributes(
							profile.getAttrCollectionId(), 
							Component.XAPP, 
							profile.getAttributes(),
							attrCollectionsLocks, 
							true
					));
					// Templates also fill their XStart template attributes from the template's own
					// collection, evaluated as the XSTART component.
					profile.setXstartTemplateAttributes(populateAttributes(
							profile.getAttrCollectionId(), 
							Component.XSTART, 
							profile.getXstartTemplateAttributes(),
							attrCollectionsLocks, 
							true
					));
					
					if(profile.getXstarts()!= null){
						for(XStart xStart: profile.getXstarts()){
							xStart.setAttributeList(populateAttributes(
									xStart.getCollectionId(), 
									Component.XSTART, 
									xStart.getAttributeList(),
									attrCollectionsLocks, 
									true
	            			));            			
						}					
					}
				}        		
        	}
        }
	}
	
	/**
	 * Collects each profile's collection id followed by its XStarts' ids, in order, keeping
	 * duplicates and nulls.
	 */
	public ArrayList<ETXID>  getCollectionIds(List<XAppProfile> profiles){
		ArrayList<ETXID> collectionIds = new ArrayList<ETXID>();
        for(XAppProfile profile: profiles){
        	collectionIds.add(profile.getAttrCollectionId()); 
        	for(XStart xStart: profile.getXstarts()){
        		collectionIds.add(xStart.getCollectionId());
        	}
        }
        return collectionIds;
	}
	
	/**
	 * Builds a new list with this collection's lockers first, plus every meta default locker when
	 * allLockers is true, followed by attrs. The mapper then completes it for the component.
	 */
	public List<AttributeEntity> populateAttributes(ETXID collectionId, Component component, List<AttributeEntity> attrs, List<AttributeEntity> collectionsLockers, boolean allLockers){
		List<AttributeEntity> result = new ArrayList<AttributeEntity>();
		List<AttributeEntity> collectionLockers = populateLockers(component,
																	getLockers(collectionId, collectionsLockers),
																	allLockers);
		result.addAll(collectionLockers);
		result.addAll(attrs);
		result = _attrMapper.populateAttributes(component, result); 
		return result;
	}
	
	/**
	 * Returns a copy of currentLockers extended with one default entity for each Meta locker of
	 * the component whose id is not already present, valued from the meta. Example: current has id
	 * 5 and the metas are 5 and 7, giving [existing 5, new 7]. Without allMetaLockers, the input
	 * list itself is returned.
	 */
	public List<AttributeEntity> populateLockers(Component component, List<AttributeEntity> currentLockers ,boolean allMetaLockers){
		if(allMetaLockers){
			List<AttributeEntity> allLockers = new ArrayList<AttributeEntity>(currentLockers);
			HashSet<Integer> lockersSet = new HashSet<Integer>();
            for(AttributeEntity ae : currentLockers){
            	lockersSet.add(ae.getId());
            }
            ArrayList<Meta> lockers = Meta.getLockers(component);
            for(Meta meta: lockers){
            	if(lockersSet.contains(meta.getId()) ) continue;
            	AttributeEntity ae = new AttributeEntity();
            	ae.setId(meta.getId());
            	ae.setValue(meta.getValues());
            	allLockers.add(ae);
            }
			return allLockers;
		}
		else{
			return currentLockers;
		}
	}
	
	/**
	 * Keeps the lockers whose collection id equals collectionId; null lockers give an empty list.
	 */
	public List<AttributeEntity> getLockers(ETXID collectionId, List<AttributeEntity> lockers){
		 List<AttributeEntity> result = new ArrayList<AttributeEntity>();
		 if( lockers != null){
			for(AttributeEntity ae: lockers){
				if(ae.getCollectionId().equals(collectionId)){
					result.add(ae);
				}
			}
		 }
		 return result;
	}

	/**
	 * Only when favorite is "1": each comma-separated entry is trimmed and kept if ETXID can parse
	 * it, with failures dropped silently. The valid ids become the query's temp table when
	 * favorites is non-empty, even if none parsed. The returned set holds the valid ids and is
	 * empty when favorite is not "1".
	 */
	protected HashSet<String> processFavoriteFilter(Query q, String favorite, String favorites){
		String[] xappIds = favorites.split(",");
		HashSet<String> xappIdsSet = new HashSet<String>();    		
		if(favorite != null && "1".equalsIgnoreCase(favorite) ){
			ArrayList<String> xappIdList = new ArrayList<String>();
			for(String theId : xappIds){
				try{
					ETXID.fromString(theId.trim());
					xappIdList.add(theId.trim());
					xappIdsSet.add(theId.trim());
				}
				catch(Exception e){}
			}
			if(!StringUtils.isEmpty(favorites)){
				q.setTempTable(xappIdList);
			}
		}
		
		return xappIdsSet;
		
	}
	
	/**
	 * A null template changes nothing. Otherwise only the attribute collection row is written, now
	 * referencing the template's collection; the profile's new template id and name are set on the
	 * object alone.
	 */
	protected void changeXappTemplate(XAppProfile xapp, XAppProfile newTemplate ){
		if(newTemplate != null){
			xapp.setTemplateId(newTemplate.getId());
			xapp.setTemplateName(newTemplate.getName());
			
			AttrCollection ac = _attrMapper.selectAttrCollection(xapp.getAttrCollectionId());
			ac.setReferenceId(newTemplate.getAttrCollectionId());
			_attrMapper.updateAttrCollection(ac);
		}
	}
	
	
}
