/*
 * Exposes application-profile operations to the REST layer: listing and searching profiles,
 * creating, copying, importing, exporting, distributing and updating them, and reading the
 * attributes of one profile's xstart. Each public method is guarded by an AllowOnlyWith permission
 * set and mostly hands off to core services such as xAppProfiles, xAppProfile, xStarts and users.
 * Single-profile reads share the private getXAppProfile, which loads a profile with all three
 * loading flags set. The two search methods first build a Query in getProfileQuery, then keep only
 * the records that pass allowedAccess and the current role's rules before converting them to V2
 * objects. Create and update paths set the createXapp context flag or build a partial profile,
 * save it, and then reload it through getXAppProfile before returning.
 */
package com.weldero.connectivity.etx.rest.xappprofile;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.mappers.AttributeCollectionMapperWrapper;
import com.weldero.connectivity.etx.core.model.ApiErrors;
import com.weldero.connectivity.etx.core.model.AttributeCollection;
import com.weldero.connectivity.etx.core.model.AttributeEntity;
import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.Permission;
import com.weldero.connectivity.etx.core.model.ProfileStartupMode;
import com.weldero.connectivity.etx.core.model.ProfileTypes;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.QueryResult;
import com.weldero.connectivity.etx.core.model.Role;
import com.weldero.connectivity.etx.core.model.SecurityContext;
import com.weldero.connectivity.etx.core.model.User;
import com.weldero.connectivity.etx.core.model.UserSettings;
import com.weldero.connectivity.etx.core.model.XAppProfile;
import com.weldero.connectivity.etx.core.model.XAppProfileData;
import com.weldero.connectivity.etx.core.model.XAppTemplate;
import com.weldero.connectivity.etx.core.model.XStart;
import com.weldero.connectivity.etx.core.model.grids.ProfileRecord;
import com.weldero.connectivity.etx.core.model.profile.Profile;
import com.weldero.connectivity.etx.rest.ObjectConverter;
import com.weldero.connectivity.etx.rest.RestApi;
import com.weldero.connectivity.etx.security.AllowOnlyWith;
import com.weldero.connectivity.etx.utils.AttributeUtils;
import com.weldero.connectivity.etx.utils.BeanUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XAppProfilesResource extends RestApi {

    /**
     * Written to only on the non-business failure path of the XML import.
     */
    private static Logger   logger = LoggerFactory.getLogger(XAppProfilesResource.class);

    @Inject
    private AttributeCollectionMapperWrapper _attrMapper;

    @AllowOnlyWith({Permission.APIProfilesRead, Permission.APIProfilesReadOwned})
    public List<XAppProfile> getXApps() {
        // getXApps and getProfiles call different core list methods with the same empty filter
        // argument, while getFilteredProfiles passes the caller's filter through unchanged.
        return core.xAppProfiles().getXApp("");
    }
    
    @AllowOnlyWith({Permission.APIProfilesRead, Permission.APIProfilesReadOwned})
    public List<XAppProfile> getProfiles() {
        return core.xAppProfiles().getXAppProfiles("");
    }
    
    @AllowOnlyWith({Permission.APIProfilesRead, Permission.APIProfilesReadOwned})
    public List<XAppProfile> getFilteredProfiles(String filter) {
        return core.xAppProfiles().getXAppProfiles(filter);
    }

    @AllowOnlyWith({Permission.APIProfilesDelete, Permission.APIProfilesDeleteOwned})
    public int deleteProfile(String id) {
        // Each id string is converted through toETXID along with the ApiErrors code that belongs
        // to that argument, so every kind of id reports its own error.
        ETXID xAppId = toETXID(id, ApiErrors.invalidXAppId);
        // The count comes straight from removeXAppProfile and is returned without being checked.
        return core.xAppProfiles().removeXAppProfile(xAppId);
    }
    
    @AllowOnlyWith({Permission.APIProfilesUpdate, Permission.APIProfilesUpdateOwned})
    public int deleteProfileXStart(String id, String collectionId) {
    	ETXID xAppId = toETXID(id, ApiErrors.invalidXAppId);
    	ETXID xStartId = toETXID(collectionId, ApiErrors.invalidCollectionId);
    	core.xAppProfiles().removeXAppXStart(xAppId, xStartId);
    	// Always returns 1 once removeXAppXStart comes back; only an exception from the core call
    	// changes the outcome.
    	return 1;
    }

    @AllowOnlyWith(Permission.APIProfilesCreate)
    public XAppProfile createProfile(ETXID xAppId, String profileName, String json) {
        // Both public overloads pass a null user id, so the private method is left to resolve the
        // user from the login, or from nothing at all.
        return createProfile(xAppId, null, null, profileName, json);
    }
    
    @AllowOnlyWith(Permission.APIProfilesCreate)
    public XAppProfile createProfile(ETXID xAppId, String userLogin, String profileName, String json) {
        return createProfile(xAppId, null, userLogin, profileName, json);
    }

    private XAppProfile createProfile(ETXID xAppId, ETXID userId, String login,  String profileName, String json) {
        // Loads the source with only the first flag set, which is fewer parts than getXAppProfile
        // loads, because the full profile is reloaded after the copy.
        XAppProfile source = core.xAppProfiles().getXAppProfile(xAppId, true, false, false);

        Map<String, Object> attr = null;
        // Null or whitespace-only JSON leaves attr null, so the copy takes no attribute overrides;
        // any other text must parse as a JSON object into a HashMap.
        if (json != null && json.trim().length() != 0) {
            attr = readJsonValue(json, HashMap.class);
        }
        
        User u = null;
        // The user id takes priority over the login. When neither is given, u stays null and the
        // profile is created without an explicit user. A user id or login that matches no user
        // fails through checkNotFound.
        if(userId != null) {
        	u = core.users().getUser(userId);
        	checkNotFound(u, ApiErrors.notFoundUser, userId);
        } else if(login != null) {
        	u = core.users().getUser(login);
        	checkNotFound(u, ApiErrors.notFoundUser, login);
        }

        // Sets the create flag on the loaded source object itself before it is handed to
        // createOrCopyXAppProfile.
        source.getContext().setCreateXapp(true);
        
        XAppProfile result = core.xAppProfiles().createOrCopyXAppProfile(source, profileName, u, attr);
        // Reloads by the new id so the caller gets the fully loaded profile rather than the object
        // the create call returned.
        result = getXAppProfile(result.getId());
        return result;
    }

    @AllowOnlyWith({Permission.APIProfilesRead, Permission.APIProfilesReadOwned})
    public String exportProfile(ETXID xAppId) {
        ETXID uid = SecurityContext.getCurrentUserId();
        // With no user id in the security context, the method returns an empty string instead of
        // an error.
        if (uid == null) {
            return "";
        }

        XAppProfile profile = getXAppProfile(xAppId);
        // Checks the read permission against the profile's owner. The string argument labels the
        // action in any denial.
        checkPermission(Permission.APIProfilesRead, profile.getUserId(), "export profile " + xAppId);

        // The export goes through the CoreFactory singleton rather than the injected core field.
        return CoreFactory.getInstance().xAppProfile().exportXApp(xAppId);
    }

    @AllowOnlyWith({Permission.APIProfilesUpdate, Permission.APIProfilesUpdateOwned})
    public Response updateProfileByXml(ETXID profileId, String xml, @Context HttpServletRequest request) throws Exception {
        XAppProfile imported;
        
        String login = SecurityContext.getCurrentUserLogin();
        if (login == null) {
            // No login in the security context gives a 401 before any XML is parsed.
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        try {
            imported = core.xAppProfile().importXApp(xml, null, "", false);

            // The imported profile's id picks the response. A non-null id returns 200 with the
            // profile serialized by a fresh ObjectMapper. A null id still returns 200, with a JSON
            // object whose Error field holds the imported profile's name.
            if (imported.getId() != null) {
                ObjectMapper mapper = new ObjectMapper();
                Response.ResponseBuilder response = Response.ok(mapper.writeValueAsString(imported));
                return response.build();
            } else {
                return Response.ok("{\"Error\":\"" + imported.getName() + "\"}").build();
            } 
        } catch (Exception e) {
            // Business errors are rebuilt from the cause's message and rethrown as HTTP 400.
            // Everything else is logged and passed to throwInternalErrorException.
            if (ApiErrors.isBusinessApiError(e)) {
                ApiErrors error = ApiErrors.parse(e.getCause().getMessage());
                throw error.throwBusinessWithHttpError(400);
            } else {
                logger.error("error:", e);

                throwInternalErrorException(e);
                // Java requires this return because the compiler cannot know that the call above
                // ends the method.
                return Response.ok().build();
            }
        }       
    }
    
    @AllowOnlyWith({Permission.APIProfilesRead, Permission.APIProfilesReadOwned})
    public List<XAppTemplate> getTemplates(String filter) {
    	// The filter must not be null. Each '*' becomes '%', so "web*" becomes "web%", and the
    	// template lookup is also scoped to the current user id.
    	String final_filter = filter.replace('*', '%');   	
    	return core.xAppProfiles().getXAppTemplates(final_filter, SecurityContext.getCurrentUserId());
    }
    
    @AllowOnlyWith({Permission.APIProfilesRead, Permission.APIProfilesReadOwned})
    public List<XStart> getProfileXStarts(ETXID id) {
        XAppProfile profile = getXAppProfile(id);
        // The xstarts are read from the fully loaded profile object, not looked up by the bare id.
        return core.xStarts().getXStarts(profile);
    }
    
    @AllowOnlyWith({Permission.APIProfilesRead, Permission.APIProfilesReadOwned})
    public XAppProfileData getXstartAttributes(ETXID id, ETXID sid) {
    	XAppProfile profile = getXAppProfile(id);
    	// Scans the profile's xstarts in order, and the first one whose collection id equals sid
    	// is used. If the profile is null or no xstart matches, the method returns null.
    	if(profile != null) {
    		List<XStart> list = core.xStarts().getXStarts(profile);
    		for(XStart xs : list) {
    			if(xs.getCollectionId().equals(sid)) {
    				// The attributes are resolved against the profile's template id, so they
    				// depend on which template the profile uses.
    				AttributeCollection c = core.xStart().getXStartAttributes(xs, profile.getTemplateId());
    				XAppProfileData d = new XAppProfileData();
                    // The result carries both the raw attribute list, as its source, and one entry
                    // per attribute name whose string value is converted according to the
                    // attribute's meta type.
                    d.setSource(c.getAttributes());
                    for(AttributeEntity e : c.getAttributes()) {
                        d.put(e.getMeta().getName(), AttributeUtils.attributeFromStrValue(e.getValue(), e.getMeta().getType(), false));
                    }
    				return d;
    			}
    		}
    	}
    	return null;
    }
    
    @AllowOnlyWith({Permission.APIProfilesRead, Permission.APIProfilesReadOwned})
    public XAppProfileData getProfile(String profileId) {
        // This method uses ETXID.fromString rather than toETXID, so no ApiErrors code goes with a
        // malformed id.
        ETXID xAppId = ETXID.fromString(profileId);
        getXAppProfile(xAppId); //nothing to do here but need this method to check permissions for this user.
        return core.getCoreXAppProfileApi().getXAppProfileData(xAppId);
    }
     
    @AllowOnlyWith({Permission.APIProfilesRead, Permission.APIProfilesReadOwned})
    public List<ProfileRecordV2> getSimpleXApps(String profileName,  String displayType,
            String displayStartup,String pUserId, String visibleToUserId) {
    	// Builds the same Query as getXApps, but it skips the display-type and other-user checks
    	// that getXApps runs first.
    	Query query = getProfileQuery(profileName, displayType, displayStartup, pUserId, visibleToUserId);
    	QueryResult<ProfileRecord> queryResult = null;
        queryResult  = core.admin().getProfiles(query);
        
        List<ProfileRecordV2> finalResult = new ArrayList<ProfileRecordV2>();
        Role r = core.roles().getCurrentUserRole();
        for(ProfileRecord profileRecord : queryResult.getData()) {
        	// A record is kept only if read access is allowed for its owner and group. Records of
        	// type 1 are also dropped whenever the current role isUser.
        	if(allowedAccess(Permission.APIProfilesRead, profileRecord.getUserId(), profileRecord.getGroupId()) && !(r.isUser() && profileRecord.getType() == 1)) {
        		ProfileRecordV2 profileRecordV2 = convertToProfileRecordV2(profileRecord);
        		finalResult.add(profileRecordV2);        		   		
        	}
        }
        
        // The filtered list, not the raw query result, goes to checkNotFound with
        // notFoundAnyProfile.
        checkNotFound(finalResult, ApiErrors.notFoundAnyProfile);
        
        return finalResult;
    }
    
    
    @AllowOnlyWith({Permission.APIProfilesRead, Permission.APIProfilesReadOwned})
    public List<XAppProfileV2> getXApps(String profileName,  String displayType,
            String displayStartup,String pUserId, String visibleToUserId) {

        // The display type is compared case-insensitively. Asking for templates or group profiles
        // first needs the matching user-setting permission; other types need none here.
        if(ProfileTypes.Template.getDisplayValue().equalsIgnoreCase(displayType)) {
        	checkUserSettingPermission(UserSettings.Permission.viewTemplate, ApiErrors.notAllowSearchTemplate);
        } else if(ProfileTypes.GroupProfile.getDisplayValue().equalsIgnoreCase(displayType)){
        	checkUserSettingPermission(UserSettings.Permission.viewGrouopProfile, ApiErrors.notAllowViewGroupProfile);
        }
        
        // reject requests for profiles of other users
        checkUserId(toETXID(visibleToUserId, ApiErrors.invalidUserId), ApiErrors.notAllowViewProfileOthers);
        // Both ids are converted and checked before the query is built, so a request naming
        // another user stops before any database query runs.
        checkUserId(toETXID(pUserId, ApiErrors.invalidUserId), ApiErrors.notAllowViewProfileOthers);
        
    	Query query = getProfileQuery(profileName, displayType, displayStartup, pUserId, visibleToUserId);
    	
        QueryResult<XAppProfile> queryResult = null;
        queryResult  = core.xAppProfiles().getProfiles(query);
        
        List<XAppProfileV2> finalResult = new ArrayList<XAppProfileV2>();
        Role r = core.roles().getCurrentUserRole();
        for(XAppProfile xappProfile : queryResult.getData()) {
        	if(allowedAccess(Permission.APIProfilesRead, xappProfile.getUserId(), xappProfile.getGroupId()) && !(r.isUser() && xappProfile.getType() == Profile.TYPE_TEMPLATE)) {
        		// Linked attributes are filled in only for profiles that pass the filter, and only
        		// just before they are converted to V2.
        		xappProfile = core.xAppProfile().populateLinkedAttributes(xappProfile, true);
        		XAppProfileV2 xAppProfileV2 = ObjectConverter.toXAppProfileV2(xappProfile);
        		finalResult.add(xAppProfileV2);        		   		
        	}
        }
        
        checkNotFound(finalResult, ApiErrors.notFoundAnyProfile);
        
        return finalResult;
    }
    
    private Query getProfileQuery(String profileName,  String displayType,String displayStartup,String pUserId, String visibleToUserId) {
    	// A page size of 0 is passed to the query service unchanged.
    	Query query = new Query();
    	query.setPageSize(0);
	    // visibleToUserId takes priority over pUserId, and only visibleToUserId adds
	    // includeGroupProfiles. If the named user is not found, the query filters on the pseudo
	    // unregistered-user id instead, so it is still scoped to a user.
	    if(!StringUtils.isEmpty(visibleToUserId)) {
	    	ETXID userId = toETXID(visibleToUserId, ApiErrors.invalidUserId);
	    	User u = core.users().getUser(userId);
	    	query.setFilter("includeGroupProfiles", "true");
	        if(u != null) {
	        	// An existing user can be queried only after checkUserId accepts their id with
	        	// notAllowReadProfileOthers.
	        	checkUserId(u.getId(), ApiErrors.notAllowReadProfileOthers);
	        	query.setETXUUIDSubFilter("userId", u.getId());        	
	        }
	        else {    
	        	query.setETXUUIDSubFilter("userId", CoreConstants.PSEUDO_NEW_UNREGISTERED_USER_ID);
	        }
	    } else if(!StringUtils.isEmpty(pUserId)) {
	    	ETXID userId = toETXID(pUserId, ApiErrors.invalidUserId);
	    	User u = core.users().getUser(userId);
	    	if(u != null) {
	    		checkUserId(u.getId(), ApiErrors.notAllowReadProfileOthers);
	    		query.setETXUUIDSubFilter("userId", u.getId());        	
	    	}else {
	    		query.setETXUUIDSubFilter("userId", CoreConstants.PSEUDO_NEW_UNREGISTERED_USER_ID);
	    	}
	    }
        String type = null;
        if(displayType != null) {
        	if(ProfileTypes.GroupProfile.getDisplayValue().equalsIgnoreCase(displayType)) {
        		type = ProfileTypes.GroupProfile.getValue();
        	} else if(ProfileTypes.UserProfile.getDisplayValue().equalsIgnoreCase(displayType)) {
        		type = ProfileTypes.UserProfile.getValue();
        	} else if(ProfileTypes.Template.getDisplayValue().equalsIgnoreCase(displayType)) {
        		type = ProfileTypes.Template.getValue();
        	}
        	
        	// A display type that matches none of the three values still sets profileType, with a
        	// null value.
        	query.setFilter("profileType", type);
        }
        
        if(displayStartup != null) {
        	String startup = null;
        	if(ProfileStartupMode.Application.getDisplayValue().equalsIgnoreCase(displayStartup)) {
        		startup = ProfileStartupMode.Application.getValue();
        	} else if(ProfileStartupMode.Broadcast.getDisplayValue().equalsIgnoreCase(displayStartup)) {
        		startup = ProfileStartupMode.Broadcast.getValue();
        	} else if(ProfileStartupMode.Passive.getDisplayValue().equalsIgnoreCase(displayStartup)) {
        		startup = ProfileStartupMode.Passive.getValue();
        	} else if(ProfileStartupMode.Query.getDisplayValue().equalsIgnoreCase(displayStartup)) {
        		startup = ProfileStartupMode.Query.getValue();
        	} else if(ProfileStartupMode.Windowsdesktop.getDisplayValue().equalsIgnoreCase(displayStartup) || "Windows desktop".equalsIgnoreCase(displayStartup)) {
        		startup = ProfileStartupMode.Windowsdesktop.getValue();
        	} else if(ProfileStartupMode.Windowsdirect.getDisplayValue().equalsIgnoreCase(displayStartup)) {
        		startup = ProfileStartupMode.Windowsdirect.getValue();
        	} else if(ProfileStartupMode.WindowsApp.getDisplayValue().equalsIgnoreCase(displayStartup)) {
        		startup = ProfileStartupMode.WindowsApp.getValue();
        	}
        	   	
        	query.setFilter("startup", startup);
        }
        
        // The profile name is passed through as given, with no wildcard conversion.
        if(profileName != null) {
        	query.setFilter("profileName", profileName); 	
        }
        
        return query;
    }
    
    @AllowOnlyWith(Permission.APIProfilesDistribute)
    public List<XAppProfile> distributeProfile(String id, String pUserId, String pUserGroupId, String reuseTemplate, String keepOriginal) {

    	ETXID xAppId = toETXID(id, ApiErrors.invalidXAppId);
    	ETXID userId = toETXID(pUserId, ApiErrors.invalidUserId);
    	ETXID userGoupId = toETXID(pUserGroupId, ApiErrors.invalidUserGroupId);    	
    	// Only the exact string "0" changes the defaults. For example, keepOriginal "0" deletes
    	// the original and reuseTemplate "0" turns off template reuse. Null or any other value
    	// keeps the original and reuses the template.
    	Boolean deleteOriginal = false;
    	Boolean reuseTemp = true;
    	
    	if("0".equalsIgnoreCase(keepOriginal)) {
    		deleteOriginal = true;
    	}  
    	
    	if("0".equalsIgnoreCase(reuseTemplate)) {
    		reuseTemp = false;
    	}  
    	
    	return core.xAppProfiles().distributeXAppProfile(xAppId, userId, userGoupId, reuseTemp, deleteOriginal);
    }
    
    @AllowOnlyWith({Permission.APIProfilesRead, Permission.APIProfilesReadOwned})
    public XAppProfileV2 getXAppProfileV2(String id) {
    	ETXID xAppId = toETXID(id, ApiErrors.invalidXAppId);    	
    	// The profile is loaded with all parts before conversion, so the V2 view reflects the
    	// fully loaded profile.
    	XAppProfile profile = getXAppProfile(xAppId);   
    	return ObjectConverter.toXAppProfileV2(profile);
    }
    
    private XAppProfile getXAppProfile(ETXID xAppId) {
        // All three loading flags are true. Nearly every read and reload in this class goes
        // through here.
        return core.xAppProfiles().getXAppProfile(xAppId, true, true, true);
    }
    
    @AllowOnlyWith(Permission.APIProfilesCreate)
    public XAppProfileV2 createProfile(XAppProfileV2Post profile) {
    	XAppProfile xapp = ObjectConverter.toXAppProfile(profile); 
    	// The request body is converted, given the create flag, saved, and then reloaded by the
    	// saved id before the V2 conversion.
    	xapp.getContext().setCreateXapp(true);
    	xapp = core.xAppProfiles().saveProfile(xapp, true);    	
        xapp = getXAppProfile(xapp.getId());
        
        return ObjectConverter.toXAppProfileV2(xapp);
    }
    
    @AllowOnlyWith({Permission.APIProfilesUpdate, Permission.APIProfilesUpdateOwned})
    public XAppProfileV2 updateProfile(String id, XAppProfileV2Put  profile) {
    	// Builds a sparse profile that carries only the id from the path and the fields the body
    	// supplies. Null fields are left unset, and clientVersion must also be non-empty.
    	validateRequestBody(profile, "");
    	ETXID xAppId = toETXID(id, ApiErrors.invalidXAppId);
    	
    	XAppProfile xapp = new XAppProfile(); 
    	xapp.setId(xAppId);    	
    	if(profile.getType() != null) {	
    		xapp.setType(profile.getType());
    	}    	
    	if(profile.getName() != null) {
    		xapp.setName(profile.getName());
    	}

    	if(profile.getIconURI() != null) {
    		xapp.setIconURI(profile.getIconURI());
    	}
    	
    	if(profile.getTemplateId() != null) {  		
    		xapp.setTemplateId(ETXID.fromString(profile.getTemplateId()));
    	}
    	
    	if(profile.getGroupId() != null) {   		
    		xapp.setGroupId(ETXID.fromString(profile.getGroupId()));
    	}
    	
		if(StringUtils.isNotEmpty(profile.getClientVersion())) {
			xapp.setVersionRuntime(profile.getClientVersion());
		}

        // The attributes and xstarts are always assigned, even when the body leaves them out,
        // which can leave them null. The xstart template is wrapped in a collection only when its
        // attribute list is non-null.
        List<AttributeEntity> profileAttrs = ObjectConverter.toAttributeEntityList(profile.getAttributes(), true);
        List<XStart> profileXstarts = ObjectConverter.toXStartList(profile.getXstarts());
        List<AttributeEntity> xstartTemplateAttrs = ObjectConverter.toAttributeEntityList(profile.getXstartTemplate(),true);
        
        AttributeCollection xstartTemplate = null;       
        if(xstartTemplateAttrs != null) {
        	xstartTemplate = new AttributeCollection();
        	xstartTemplate.setAttributes(xstartTemplateAttrs);
        }
        
        xapp.setAttributes(profileAttrs);
        xapp.setXstarts(profileXstarts);
        xapp.setXstartTemplate(xstartTemplate);
    	
    	xapp = core.xAppProfiles().saveProfile(xapp, true);
        // Reloads by the path id rather than the id on the saved object.
        xapp = getXAppProfile(xAppId);
        
        return ObjectConverter.toXAppProfileV2(xapp);
    }
    
    private ProfileRecordV2 convertToProfileRecordV2(ProfileRecord profileRecord){
    	ProfileRecordV2 profileRecordV2 = new ProfileRecordV2();
    	// Fills a new ProfileRecordV2 from the record by copying bean properties.
    	BeanUtils.copyProperties(profileRecordV2, profileRecord);
    	return profileRecordV2;
    }
    
    @AllowOnlyWith({Permission.APIProfilesRead, Permission.APIProfilesReadOwned})
    public XAppProfileIconsV2 getXAppProfileIconsV2(String id, String rootUrl) {
    	ETXID xAppId = toETXID(id, ApiErrors.invalidXAppId);
    	XAppProfile profile =  getXAppProfile(xAppId);   
    	XAppProfileIconsV2 profileIconsV2 = new XAppProfileIconsV2();
    	String prefix = "/depot/";
    	// The URL prefix is "/depot/", with rootUrl in front when one is given. For example,
    	// rootUrl "/base" and icon "app" give "/base/depot/app_128_b24.png" for the large icon.
    	if(!StringUtils.isEmpty(rootUrl)) {
    		prefix = rootUrl + prefix;
    	}
    	// The small and medium URLs both use the 58 suffix, so they are always identical.
    	profileIconsV2.setIconUrlSmall(prefix + profile.getIconURI() + "_58_b24.png");
    	profileIconsV2.setIconUrlMedium(prefix + profile.getIconURI() + "_58_b24.png");
    	profileIconsV2.setIconUrlLarge(prefix + profile.getIconURI() + "_128_b24.png");
        return profileIconsV2;
    }
    
}
