package com.weldero.connectivity.etx.rest.xappprofile;

import com.weldero.connectivity.etx.config.GuiceInjector;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.XAppProfile;
import com.weldero.connectivity.etx.core.model.XAppProfileData;
import com.weldero.connectivity.etx.core.model.XAppTemplate;
import com.weldero.connectivity.etx.core.model.XStart;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * X Application Profile Resource.
 * 
 */
@Path("/v1/xapps")
@Api(value = "/xapps", tags = "X Application Profiles API")
public class XAppProfilesResourceV1 {
    /**
     * Looked up from the Guice injector when this resource object is built, not injected by the
     * JAX-RS runtime. Every endpoint in this class only delegates to it, so the request handling
     * rules live in XAppProfilesResource. XAppProfilesResourceV2 resolves the same type the same
     * way.
     */
    XAppProfilesResource restApi = GuiceInjector.get().getInstance(
            XAppProfilesResource.class);

    /**
     * Get a list of X application profiles for Dashboard.
     *
     * @return X application profile list
     * @see XAppProfilesResource#getXApps()
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Retrieve a list of X application profiles and templates", response = XAppProfile.class)
    public List<XAppProfile> getXApps() {
        return restApi.getXApps();
    }

    /**
     * Get a list of X application profiles for current users.
     *
     * @return X application profile list
     * @see XAppProfilesResource#getProfiles()
     */
    @GET
    @Path("/profiles/dashboard")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Retrieve a list of X application profiles accessible by current user", notes = "Current user is either determined by web session cookie or via HTTP authorization header; profiles are returned in short format", response = XAppProfile.class)
    public List<XAppProfile> getProfiles() {
        // The literal segment "dashboard" gives this path more literal characters than
        // /profiles/{id}. Under JAX-RS matching rules, GET /profiles/dashboard therefore reaches
        // this method and not exportProfile.
        return restApi.getProfiles();
    }

    /**
     * Get a list of X application profiles by name for Dashboard.
     *
     * @param filter name used as filter
     * @return X application profile list
     * @see XAppProfilesResource#getFilteredProfiles(String)
     */
    @GET
    @Path("/profiles/dashboard/{filter}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Retrieve a list of X application profiles accessible by current user and filtered by name", response = XAppProfile.class)
    public List<XAppProfile> getFilteredProfiles(
            @PathParam("filter") String filter) {
        // In the same way, /profiles/dashboard/{filter} outranks /profiles/{id}/xstarts on literal
        // characters (20 against 18). A request for /profiles/dashboard/xstarts is therefore read
        // as a name filter of "xstarts".
        return restApi.getFilteredProfiles(filter);
    }

    /**
     * Delete X application profile for dashboard.
     *
     * @param xAppId  X application profile id
     * @param request http requst object
     * @return http status 204
     * @see XAppProfilesResource#deleteProfile(String)
     */
    @DELETE
    @Path("/profiles/{xAppId}")
    @ApiOperation(value = "Delete an X application profile")
    public Response deleteProfile(@PathParam("xAppId") ETXID xAppId,
            @Context HttpServletRequest request) {
        // String.valueOf turns a null ID into the text "null" instead of passing null on.
        restApi.deleteProfile(String.valueOf(xAppId));
        // The answer is always 204 with no body once the call returns, so a failure can only
        // surface as an exception thrown from deleteProfile.
        return Response.noContent().build();
    }

    /**
     * Create X application profile.
     *
     * @param xAppId       X application profile id
     * @param profileName  new profile name
     * @param xAppTemplate X application profile template
     * @param request      http request object
     * @return the created X application profile
     */
    @POST
    @Path("/profiles/{xAppId}/{profileName}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Create X application profile", notes = "requires source template/profile ID (see /xapps/templates resource) and a JSON body with a set of attributes (only the overrides are needed), e.g. <pre>{\n" +
            "\"Mode\":\"passive\",\n" +
            "\"xstarts\": [\n" +
            "  {\"XstartName\":\"An xterm\",\"Command\":\"xterm\",\"StartMethod\": 10}\n" +
            " ]\n" +
            "}</pre> Returns header of the profile in JSON format if successful.", consumes = MediaType.APPLICATION_JSON)
    public XAppProfile createProfile(@PathParam("xAppId") ETXID xAppId,
            @PathParam("profileName") String profileName, String xAppTemplate,
            @Context HttpServletRequest request) {
        // The body arrives as a raw String and is passed on without being parsed at this layer.
        // The path supplies only the source template or profile ID and the new name.
        return restApi.createProfile(xAppId, profileName, xAppTemplate);
    }

    /**
     * Create X application profile.
     *
     * @param xAppId       X application profile id
     * @param userLogin    user login name
     * @param profileName  new profile name
     * @param xAppTemplate X application profile template
     * @param request      http request object
     * @return the created X application profile
     */
    @POST
    @Path("/profiles/{xAppId}/{userLogin}/{profileName}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Create X application profile for user", notes = "requires source template/profile ID (see /xapps/templates resource), user login and a JSON body with a set of attributes (only the overrides are needed), e.g. <pre>{\n" +
            "\"Mode\":\"passive\",\n" +
            "\"xstarts\": [\n" +
            "  {\"XstartName\":\"An xterm\",\"Command\":\"xterm\",\"StartMethod\": 10}\n" +
            " ]\n" +
            "}</pre> Returns header of the profile in JSON format if successful.", consumes = MediaType.APPLICATION_JSON)
    public XAppProfile createProfile(@PathParam("xAppId") ETXID xAppId,
            @PathParam("userLogin") String userLogin,
            @PathParam("profileName") String profileName, String xAppTemplate,
            @Context HttpServletRequest request) {
        // Same as the two-segment create, with the target user login placed before the name.
        // JAX-RS picks between the two creates by the number of segments after /profiles.
        return restApi.createProfile(xAppId, userLogin, profileName,
                xAppTemplate);
    }

    /**
     * Export X application profile.
     *
     * @param xAppId X application profile id
     * @return XML Representation of a full profile as from Connectivity Admin studio's export out, for example:<pre>
     * &lt?xml version="1.0" encoding="UTF-8" standalone="yes"?>
     * &ltProfile databaseVersion="11.0.2.2600" exportDate="2016-07-14T15:11:19.701Z"&gt
     * &ltid&gt11111111-1111-1111-1111-111111111111&lt/id&gt
     * &ltType&gt1&lt/Type&gt
     * &ltName&gtan example&lt/Name&gt
     * &ltIconURI&gtglobal/blue_etx_profile_icon&lt/IconURI&gt
     * &ltCreatedOn&gt2014-07-16T00:00:00.000Z&lt/CreatedOn&gt
     * &ltLockedProperties&gt0&lt/LockedProperties&gt
     * &ltLockedOrder&gt0&lt/LockedOrder&gt
     * &ltAttributes&gt
     * &ltAttr name="EnableLog"&gt1&lt/Attr&gt
     * &ltAttr name="EnableLogDetails"&gt0&lt/Attr&gt
     * &lt/Attributes&gt
     * &ltOwner&gt
     * &ltid&gt22222222-2222-2222-2222-222222222222&lt/id&gt
     * &ltType&gt1&lt/Type&gt
     * &ltFirstName&gtetxadmin&lt/FirstName&gt
     * &ltLastName&gt&lt/LastName&gt
     * &ltGroup&gt
     * &ltid&gt33333333-3333-3333-3333-333333333333&lt/id&gt
     * &ltGroupName&gtpublic&lt/GroupName&gt
     * &lt/Group&gt
     * &lt/Owner&gt
     * &ltTemplate&gt
     * &ltid&gt44444444-4444-4444-4444-444444444444&lt/id&gt
     * &ltType&gt2&lt/Type&gt
     * &ltOwner&gt
     * &ltid&gt22222222-2222-2222-2222-222222222222&lt/id&gt
     * &ltType&gt1&lt/Type&gt
     * &ltFirstName&gtetxadmin&lt/FirstName&gt
     * &ltLastName&gt&lt/LastName&gt
     * &ltGroup&gt
     * &ltid&gt55555555-5555-5555-5555-555555555555&lt/id&gt
     * &ltGroupName&gtpublic&lt/GroupName&gt
     * &lt/Group&gt
     * &lt/Owner&gt
     * &ltName&gtan example Template&lt/Name&gt
     * &ltIconURI&gtglobal/yellow_etx_profile_icon&lt/IconURI&gt
     * &ltCreatedOn&gt2015-09-28T18:19:28.000Z&lt/CreatedOn&gt
     * &ltLockedProperties&gt0&lt/LockedProperties&gt
     * &ltLockedOrder&gt0&lt/LockedOrder&gt
     * &ltAttributes/&gt
     * &lt/Template&gt
     * &ltGroup&gt
     * &ltid&gt33333333-3333-3333-3333-333333333333&lt/id&gt
     * &ltGroupName&gtpublic&lt/GroupName&gt
     * &lt/Group&gt
     * &ltXStartTemplate&gt
     * &ltid&gt66666666-6666-6666-6666-666666666666&lt/id&gt
     * &ltType&gt3&lt/Type&gt
     * &ltOwner&gt
     * &ltid&gt22222222-2222-2222-2222-222222222222&lt/id&gt
     * &ltType&gt1&lt/Type&gt
     * &ltFirstName&gtetxadmin&lt/FirstName&gt
     * &ltLastName&gt&lt/LastName&gt
     * &ltGroup&gt
     * &ltid&gt55555555-5555-5555-5555-555555555555&lt/id&gt
     * &ltGroupName&gtpublic&lt/GroupName&gt
     * &lt/Group&gt
     * &lt/Owner&gt
     * &ltName&gt&lt/Name&gt
     * &ltIconURI&gtglobal/puzzle_etx_xstart_icon&lt/IconURI&gt
     * &ltCreatedOn&gt2014-07-16T00:00:00.000Z&lt/CreatedOn&gt
     * &ltAttributes&gt
     * &ltAttr name="ApplicationNode"&gt1&lt/Attr&gt
     * &ltAttr name="RemoteHostType"&gt0&lt/Attr&gt
     * &ltAttr name="StartMethod"&gt10&lt/Attr&gt
     * &ltAttr name="PuttyTimeoutTime"&gt0&lt/Attr&gt
     * &ltAttr name="UseService"&gt0&lt/Attr&gt
     * &lt/Attributes&gt
     * &lt/XStartTemplate&gt
     * &ltXStarts&gt
     * &ltXStart name="An Linux Xterm" order="0"&gt
     * &ltAttributes&gt
     * &ltAttr name="iOS_Mode"&gt&lt/Attr&gt
     * &ltAttr name="KioskPassword"&gt&lt/Attr&gt
     * &ltAttr name="QCB"&gt1&lt/Attr&gt
     * &lt/Attributes&gt
     * &lt/XStart&gt
     * &lt/XStarts&gt
     * &ltAttributes&gt
     * &ltAttr name="CcaCert1"&gt&lt/Attr&gt
     * &ltAttr name="CfCloseEnabled"&gt0&lt/Attr&gt
     * &ltAttr name="CfCloseKey"&gt19&lt/Attr&gt
     * &ltAttr name="CfMqsIiopEnabled"&gt1&lt/Attr&gt
     * &ltAttr name="CfNextDisplayKey"&gt18&lt/Attr&gt
     * &ltAttr name="Mode"&gtdynamic&lt/Attr&gt
     * &ltAttr name="TerminalTypesAllowed"&gt1&lt/Attr&gt
     * &lt/Attributes&gt
     * &lt/Profile&gt</pre>
     * @see XAppProfilesResource#exportProfile(ETXID)
     */
    @GET
    @Path("/profiles/{id}")
    @ApiOperation(value = "Get X application profile in XML format.")
    @Produces(MediaType.APPLICATION_XML)
    public String exportProfile(@PathParam("id") ETXID xAppId) {
        // The returned String is written as the XML response body exactly as it is. The JSON view
        // of a profile is served separately under /{id}.
        return restApi.exportProfile(xAppId);
    }

    /**
     * create or update X application profile with XML.
     *
     * @param xml     the profile in XML
     * @param request http request object
     * @return response with the profile header
     * @throws Exception if failed.
     * @see XAppProfilesResource#updateProfileByXml
     */
    @POST
    @Path("/profiles")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_XML)
    @ApiOperation(value = "create or update X application profile with XML",
            notes = "requires template/profile ID and a XML body with a set of attributes (only the overrides are needed), e.g.<pre>" +
                    "&lt?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n" +
                    "&ltProfile databaseVersion=\"11.0.2.2600\" exportDate=\"2016-07-14T15:11:19.701Z\"&gt\n" +
                    "&ltid&gt1&lt/id&gt\n" +
                    "&ltType&gt1&lt/Type&gt\n" +
                    "&ltName&gttest profile&lt/Name&gt\n" +
                    "&ltIconURI&gtglobal/blue_etx_profile_icon&lt/IconURI&gt\n" +
                    "&ltAttributes&gt\n" +
                    "&ltAttr name=\"EnableLog\"&gt1&lt/Attr&gt\n" +
                    "&lt/Attributes&gt\n" +
                    "&ltTemplate&gt\n" +
                    "&ltid&gt2&lt/id&gt\n" +
                    "&lt/Template&gt\n" +
                    "&ltXStartTemplate&gt\n" +
                    "&ltAttr name=\"ApplicationNode\"&gt1&lt/Attr&gt\n" +
                    "&lt/XStartTemplate&gt\n" +
                    "&ltXStarts&gt\n" +
                    "&ltXStart name=\"xterm\" order=\"0\"&gt\n" +
                    "&ltAttributes&gt\n" +
                    "&ltAttr name=\"StartMethod\"&gt10&lt/Attr&gt\n" +
                    "&lt/Attributes&gt\n" +
                    "&lt/XStart&gt\n" +
                    "&lt/XStarts&gt\n" +
                    "&lt/Profile&gt" +
                    "</pre> Returns header of the profile in JSON format if successful.", consumes = MediaType.APPLICATION_XML)
    public Response updateProfileByXml(String xml,
                                       @Context HttpServletRequest request) throws Exception {
        // The first argument is always null from this endpoint. Unlike most methods here, the
        // servlet request is forwarded. Any exception from the call propagates to the JAX-RS
        // runtime unchanged.
        return restApi.updateProfileByXml(null, xml, request);
    }

    /**
     * Get X application templates.
     *
     * @param filter application name used as filter/mask
     * @return X application template list
     * @see XAppProfilesResource#getTemplates(String)
     */
    @GET
    @Path("/templates/{filter}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation("Retrieve a list of X application templates filtered by name. Filter can include * as a mask.")
    public List<XAppTemplate> getTemplates(@PathParam("filter") String filter) {
        // The filter is a single path segment, so it cannot contain "/". A bare /templates with
        // nothing after it does not match this method.
        return restApi.getTemplates(filter);
    }

    /**
     * Get XStart Collections.
     *
     * @param id Profile ID
     * @return List of XStart Collection
     * @see XAppProfilesResource#getProfileXStarts(ETXID)
     */
    @GET
    @Path("/profiles/{id}/xstarts")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Retrieve a list of Xstarts in a given X application profile")
    public List<XStart> getProfileXStarts(
            @ApiParam(value = "X application profile id", required = true) @PathParam("id") ETXID id) {

        // The ID is converted to ETXID by JAX-RS before this call. If a segment cannot be
        // converted, JAX-RS answers 404 without entering this method. The same holds for both IDs
        // in the Xstart lookup below.
        return restApi.getProfileXStarts(id);
    }

    /**
     * Get attributes for an XStart object in a given Profile.
     *
     * @param id  Profile ID
     * @param sid Xstart Collection id
     * @return XStart data
     * @see XAppProfilesResource#getXstartAttributes(ETXID, ETXID)
     */
    @GET
    @Path("/profiles/{id}/xstarts/{sid}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Retrieve a single Xstart in a given X application profile")
    public XAppProfileData getXstartAttributes(
            @ApiParam(value = "X application profile id", required = true) @PathParam("id") ETXID id,
            @ApiParam(value = "Xstart collection id", required = true) @PathParam("sid") ETXID sid) {

        // Returns the same XAppProfileData type as the full-profile call at /{id}, but for the
        // single Xstart collection named by sid within profile id.
        return restApi.getXstartAttributes(id, sid);
    }

    /**
     * Get all data for a profile.
     *
     * @param profileId Profile ID
     * @return XAppProfileData object
     * @see XAppProfilesResource#getProfile(String)
     */
    @GET
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Retrieve a full single X application profile")
    public XAppProfileData getProfile(
            @ApiParam(value = "X application profile id", required = true) @PathParam("id") String profileId) {

        // Unlike the other profile endpoints, the ID stays a String and is not converted to ETXID.
        // Any single segment therefore reaches the call, including one that is not a valid ID.
        return restApi.getProfile(profileId);
    }

}
