package com.weldero.connectivity.etx.rest.xappprofile;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.weldero.connectivity.etx.config.GuiceInjector;
import com.weldero.connectivity.etx.core.model.XAppProfile;
import com.weldero.connectivity.etx.rest.ObjectConverter;
import com.weldero.connectivity.etx.rest.RestApi;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * X Application Profile Resource version 2
 */
@Path("/v2/profiles")
@Api(position = 60, value = "/Profiles", tags = "Profiles")
public class XAppProfilesResourceV2 {
    /**
     * Resolved from Guice when the resource is constructed, as in XAppProfilesResourceV1. Both API
     * versions share the same XAppProfilesResource logic.
     */
    XAppProfilesResource restApi = GuiceInjector.get().getInstance(XAppProfilesResource.class);

    /**
     * Get a list of X application profiles.
     *
     * @param name             filter for X application by name
     * @param displayType      filter by profile type
     * @param startupMode      filter for X startup by startup mode
     * @param userId           filter for X application by user ID
     * @param visibleToUserId  filter by the user the profiles are visible to
     * @param fullDetail       whether full details are requested
     * @param filters          properties to include in the response
     * @return XApp list, in JSON format.
     * @see XAppProfilesResource#getXApps(String, String, String, String, String)
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(position = 10, value = "Retrieve a list of profiles or templates",
            response = ProfileRecordV2.class
    )
    public Response getXAppProfile(
            @ApiParam(required = false, value = "$$wildcardsearch") @QueryParam("where_name") String name,
            @ApiParam(required = false, allowableValues = "User Profile,Group Profile,Template") @QueryParam("where_type") String displayType,
            @ApiParam(required = false, allowableValues = "Custom startup,XDMCP Broadcast,XDMCP Query,Windows Desktop - RDP,Windows Desktop - Direct,Published application") @QueryParam("where_startup_mode") String startupMode,
            @ApiParam(required = false) @QueryParam("where_user_id") String userId,
            @ApiParam(required = false) @QueryParam("where_visible_to_user_id") String visibleToUserId,
            @ApiParam(required = false, allowableValues = "0,1", value = "$$fullDetailDeprecated") @QueryParam("where_full_detail") String fullDetail,
            @ApiParam(required = false) @QueryParam("response_properties") String filters)
            throws JsonProcessingException {

        // showFullDetail weighs both the deprecated where_full_detail flag and
        // response_properties. Either branch is serialized by getResponseV2 with the same response
        // type and filters. Only the element type differs: XAppProfileV2 for full detail,
        // ProfileRecordV2 otherwise.
        if (restApi.showFullDetail(fullDetail, filters)) {
            List<XAppProfileV2> entity = restApi.getXApps(name, displayType, startupMode, userId, visibleToUserId); // get full details XApp entity
            return restApi.getResponseV2(entity, RestApi.ResponseType.profiles, filters);

        } else {
            List<ProfileRecordV2> entity = restApi.getSimpleXApps(name, displayType, startupMode, userId, visibleToUserId); // get simple XApp entity
            return restApi.getResponseV2(entity, RestApi.ResponseType.profiles, filters);

        }
    }

    /**
     * Get an X Application profile by specified X Application profile ID.
     *
     * @param xAppId the profile ID
     * @return X application profile identified by specified ID (UUID), in JSON format.
     * @see XAppProfilesResource#getXAppProfileV2(String)
     */
    @GET
    @Path("/{id}")
    @ApiOperation(position = 20, value = "Retrieve a profile or template body", response = XAppProfileV2.class)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getXAppProfile(
            @PathParam("id") String xAppId)
            throws JsonProcessingException {
        XAppProfileV2 entity = restApi.getXAppProfileV2(xAppId);

        // Only type 0 gets XAppProfileV2ProfileSerializer. Every other type value falls through to
        // the default V2 serialization.
        if (entity.getType() == 0) { // if is profile
            XAppProfileV2ProfileSerializer serializer = new XAppProfileV2ProfileSerializer();
            return restApi.getCustomizedResponse(entity, XAppProfileV2.class, serializer);
        } else { // otherwise a template
            return restApi.getResponseV2(entity);
        }
    }

    /**
     * Get an X Application profile or template icon.
     *
     * @param xAppId           the profile or template ID
     * @param request          http request object
     * @return X application profile or template  icon
     */
    @GET
    @Path("/{id}/icons")
    @ApiOperation(position = 20, value = "Retrieve an icon for a profile or template", response = XAppProfileIconsV2.class)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getXAppProfileIcons(
            @PathParam("id") String xAppId,
            @Context HttpServletRequest request)
            throws JsonProcessingException {

        // The root URL is taken from this request, with null as the second argument, and handed to
        // the icon lookup.
        String domain = restApi.getRootURL(request,null);
        XAppProfileIconsV2 entity = restApi.getXAppProfileIconsV2(xAppId, domain);
        return restApi.getResponseV2(entity);
    }

    /**
     * Create an X Application profile. Body sample:
     * <p/>
     * <pre>
     * { "name": "profile created by postman",
     *   "attributes": [ { "attribute_type": 6, "value": "suse" },
     *                   { "attribute_type": 0, "value": "1" }
     *                 ]
     * }
     * </pre>
     *
     * @param profileFromJson the profile to create
     * @return X application profile
     * @see XAppProfilesResource#createProfile(XAppProfileV2Post)
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation(position = 30, value = "Create a profile or template", notes = "", consumes = MediaType.APPLICATION_JSON, response = XAppProfileV2Simple.class)
    public Response createProfile(XAppProfileV2Post profileFromJson)
            throws JsonProcessingException {
        // The full created entity is reduced by XAppProfileV2SimpleSerializer, matching the
        // XAppProfileV2Simple model declared in the annotation.
        XAppProfileV2 entity = restApi.createProfile(profileFromJson);
        return restApi.getCustomizedResponse(entity, XAppProfileV2.class, new XAppProfileV2SimpleSerializer());
    }

    /**
     * Distribute/publish an X Application profile to specified users/user groups.
     *
     * @param xAppId          the X application ID.
     * @param userId          User ID(UUID) for which the application should be available.
     * @param userGroupId     User Group ID(UUID) for which the application should be available.
     * @param duplicate_flag  the keep_original flag (0 or 1)
     * @param replace_flag    the reuse_template flag (0 or 1)
     * @return X application profile list
     * @see XAppProfilesResource#distributeProfile(String, String, String, String, String)
     */
    @POST
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation(position = 40,
            value = "Distribute a profile to a user or a user group, or publish a template to all users",
            notes = "", consumes = MediaType.APPLICATION_JSON, response = XAppProfileV2Simple.class)
    public Response distributeProfile(
            @PathParam("id") String xAppId,
            @ApiParam(value = "user id", required = false) @QueryParam("distribute_to_user") String userId,
            @ApiParam(value = "user group id", required = false) @QueryParam("distribute_to_usergroup") String userGroupId,
            @ApiParam(required = false, allowableValues = "0,1") @QueryParam("keep_original") String duplicate_flag,
            @ApiParam(required = false, allowableValues = "0,1") @QueryParam("reuse_template") String replace_flag)
            throws JsonProcessingException {

        // replace_flag (reuse_template) is passed before duplicate_flag (keep_original), the
        // reverse of this method's own parameter order. Keep the positions aligned if either
        // signature changes.
        List<XAppProfile> xapps = restApi.distributeProfile(xAppId, userId, userGroupId, replace_flag, duplicate_flag);

        // convert V1 entities to V2 entities
        List<XAppProfileV2> results = new ArrayList<XAppProfileV2>();
        // A null or empty list leaves results empty. That falls to the list branch below and is
        // returned as an empty list rather than an error.
        if (xapps != null && xapps.size() > 0) {
            for (XAppProfile xAppProfile : xapps) {
                // Entries are converted one by one in the order returned, so a multi-item response
                // keeps the order given by distributeProfile.
                XAppProfileV2 entity = ObjectConverter.toXAppProfileV2(xAppProfile);
                results.add(entity);
            }
        }

        // a single result is returned as an object, otherwise as a list
        if (results.size() == 1) {
            return restApi.getCustomizedResponse(results.get(0), XAppProfileV2.class, new XAppProfileV2SimpleSerializer());
        } else {
            return restApi.getCustomizedResponse(results, XAppProfileV2.class, new XAppProfileV2SimpleSerializer());
        }
    }

    /**
     * Update an X Application profile.
     *
     * @param xAppId           the X application ID.
     * @param profilePut       the profile changes
     * @return X application profile
     * @see XAppProfilesResource#updateProfile(String, XAppProfileV2Put)
     */
    @PUT
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation(position = 40, value = "Update a profile or template", notes = "", consumes = MediaType.APPLICATION_JSON, response = XAppProfileV2Simple.class)
    public Response updateProfile(
            @PathParam("id") String xAppId,
            XAppProfileV2Put profilePut)
            throws JsonProcessingException {
        XAppProfileV2 entity = restApi.updateProfile(xAppId, profilePut);
        // Uses the same simple serializer as create, so the response holds the reduced profile
        // rather than the full updated body.
        return restApi.getCustomizedResponse(entity, XAppProfileV2.class, new XAppProfileV2SimpleSerializer());
    }

    /**
     * Delete a profile.
     *
     * @param xAppId  the X application ID
     * @param request http request object
     * @return delete response
     * @see XAppProfilesResource#deleteProfile(String)
     */
    @DELETE
    @Path("/{id}")
    @ApiOperation(position = 80, value = "Delete a profile or template")
    public Response deleteProfile(@PathParam("id") String xAppId,
                                  @Context HttpServletRequest request) {
        // The int result of the delete is mapped to the HTTP response by deleteResponseV2.
        int result = restApi.deleteProfile(xAppId);
        return restApi.deleteResponseV2(result);
    }

    /**
     * Delete an XStart from a profile.
     *
     * @param xAppId       the X application ID
     * @param collectionId the XStart collection ID
     * @param request      http request object
     * @return delete response
     */
    @DELETE
    @Path("/{id}/{collectionId}")
    @ApiOperation(position = 80, value = "$$deleteXStartFromXApp")
    public Response deleteProfile(@PathParam("id") String xAppId,
                                  @PathParam("collectionId") String collectionId,
                                  @Context HttpServletRequest request) {
        // This overload shares the name deleteProfile with the method above. JAX-RS tells the two
        // apart by path: one segment after /v2/profiles versus two. Since neither segment here is
        // literal, any two-segment DELETE under /v2/profiles lands in this method.
        int result = restApi.deleteProfileXStart(xAppId, collectionId);
        return restApi.deleteResponseV2(result);
    }
}
