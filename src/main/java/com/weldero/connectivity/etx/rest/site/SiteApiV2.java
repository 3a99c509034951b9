/*
 * Serves the versioned `/v2/site` REST surface: site compatibility strings, site settings, license
 * keys, node and node-group choosers, appearance export/import and icons, roles, and a data-store
 * cleanup call. Nearly every endpoint hands its parameters to a `SiteApi` or `RolesRestApi`
 * delegate and wraps the result with that delegate's `getResponseV2`, `deleteResponseV2`,
 * `postUpdateResponseV2` or static `postCreateResponseV2` helper. The two delegates are the only
 * shared state, and the resource itself holds no data between calls. Appearance export differs
 * from the rest: it streams a zip file the delegate has already produced, then deletes that file
 * once the body has been written.
 */
package com.weldero.connectivity.etx.rest.site;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.weldero.connectivity.etx.config.GuiceInjector;
import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.License;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.Role;
import com.weldero.connectivity.etx.core.model.misc.AppearanceImportResult;
import com.weldero.connectivity.etx.rest.ObjectConverter;
import com.weldero.connectivity.etx.rest.RestApi;
import com.weldero.connectivity.etx.rest.node.NodeGroupRecordV2;
import com.weldero.connectivity.etx.rest.ugm.RoleDetailV2;
import com.weldero.connectivity.etx.rest.ugm.RoleV2;
import com.weldero.connectivity.etx.rest.ugm.RoleV2Post;
import com.weldero.connectivity.etx.rest.ugm.RoleV2Put;
import com.weldero.connectivity.etx.rest.ugm.RolesRestApi;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;

@Path("/v2/site")
@Api(value = "/site", description = "Site API", tags = { "Site" })
public class SiteApiV2 {

    // Resolved from the Guice injector when this resource object is constructed, and used by every
    // non-role endpoint, so a change to `SiteApi` bindings changes all of them.
    SiteApi restApi = GuiceInjector.get().getInstance(SiteApi.class);
    // Role delegate, used only by the `/roles` endpoints further down.
    RolesRestApi restRolesApi = GuiceInjector.get().getInstance(RolesRestApi.class);

    // Plain-text passthrough; the delegate alone decides the string returned.
    @GET
    @Path("/compatibility/core")
    @Produces(MediaType.TEXT_PLAIN)
    public String siteComptabilityCoreVersionString() {
        return restApi.siteComptabilityCoreVersionString();
    }

    @GET
    @Path("/compatibility/api")
    @Produces(MediaType.TEXT_PLAIN)
    public String siteComptabilityApiVersionString() {
        return restApi.siteComptabilityApiVersionString();
    }

    @GET
    @Path("/compatibility/license")
    @Produces(MediaType.TEXT_PLAIN)
    public String siteComptabilityLicenseVersionString() {
        return restApi.siteComptabilityLicenseVersionString();
    }

    // Same compatibility data as the string endpoints, returned as a single JSON object of type
    // `SiteApi.SiteCompatibility`.
    @GET
    @Path("/compatibility/json")
    @Produces(MediaType.APPLICATION_JSON)
    public SiteApi.SiteCompatibility fullSiteCompatibilityAsJSON() {
        return restApi.fullSiteCompatibilityAsJSON();
    }

    // Unlike its siblings, this reads the launcher version through the delegate's `core` field
    // rather than a `SiteApi` method, and renders it with `toString()`.
    @GET
    @Path("/compatibility/launcherversion")
    @Produces(MediaType.TEXT_PLAIN)
    public String siteCompatibilityLauncherVersion() {
        return restApi.core.launcher().getLauncherVersion().toString();
    }

    // Each form field defaults to an empty string when it is absent, so the delegate receives ""
    // rather than null for a missing field.
    @POST
    @Path("/compatibility/ios")
    @Produces(MediaType.TEXT_PLAIN)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public String internalEvent(@DefaultValue("") @FormParam("appversion") String appversion,
                                @DefaultValue("") @FormParam("formfactor") String formfactor,
                                @DefaultValue("") @FormParam("appidentifier") String appidentifier
    ) {
        return restApi.internalEvent(appversion,formfactor,appidentifier);
    }

    // An omitted `expiry` field becomes 60, while missing credentials become empty strings; an
    // `expiry` value that does not parse as an int is rejected by JAX-RS before this method runs.
    @POST
    @Path("/util/encrypt")
    @Produces(MediaType.TEXT_PLAIN)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public String siteUtilEncryptString(@DefaultValue("") @FormParam("username") String username,
                                        @DefaultValue("") @FormParam("password") String password,
                                        @DefaultValue("60") @FormParam("expiry") int expiry
    ) {
        return restApi.siteUtilEncryptString(username,password,expiry);
    }

    // Settings are read for `CoreConstants.GLOBAL_SETTINGS_USER_ID`, the site-wide entry, never
    // for the calling user.
    @GET
    @Path("/settings")
    @Produces (MediaType.APPLICATION_JSON)
    @ApiOperation( position = 50, value = "Retrieve a list of site settings", notes = "", response = SiteSettingsV2.class )
    public Response getSiteSettings( ) {
        final SiteSettingsV2 entity = restApi.getSiteSettings(CoreConstants.GLOBAL_SETTINGS_USER_ID);
        return restApi.getResponseV2(entity);
    }

    // Both query parameters are optional and arrive as null when omitted; `apply_to` is documented
    // as `no`, `all_users` or `user_group`, and the body is bound to `SiteSettingsV2Put`.
    @PUT
    @Path("/settings")
    @Produces (MediaType.APPLICATION_JSON)
    @ApiOperation( position = 60, value = "Update site settings", notes = "", consumes = MediaType.APPLICATION_JSON, response = SiteSettingsV2.class )
    public Response updateSiteSettings(
            @ApiParam(value = "", required = false, allowableValues = "no,all_users,user_group") @QueryParam("apply_to") String applyTo,
            @ApiParam(value = "", required = false) @QueryParam("user_group") String userGroupId,
            SiteSettingsV2Put siteSettings)
    {
        final SiteSettingsV2 entity = restApi.updateSiteSettings(siteSettings, applyTo, userGroupId);
        return restApi.getResponseV2(entity);
    }

    // Returns every license record the delegate reports, as a JSON list.
    @GET
    @Path("/licensekeys")
    @Produces (MediaType.APPLICATION_JSON)
    @ApiOperation( position = 50, value = "Retrieve license data", notes = "", response = LicenseDataV2.class )
    public Response getLicenseData( ) {
        final List<LicenseDataV2> entity = restApi.getLicenseData();
        return restApi.getResponseV2(entity);
    }

    // Only the license's XML text is forwarded; any other content of the bound `License` object is
    // not used here.
    @POST
    @Path("/licensekeys")
    @Produces (MediaType.APPLICATION_JSON)
    @ApiOperation( position = 60, value = "Add a license", notes = "", consumes = MediaType.APPLICATION_XML, response = LicenseDataV2.class )
    public Response addLicense(License license) {
        String licenseXml = license.getLicenseXml();
        final LicenseDataV2 entity = restApi.addLicense(licenseXml);
        return restApi.getResponseV2(entity);
    }

    // `deleteLicense` returns an int that is passed unchanged to `deleteResponseV2`, which turns
    // it into the HTTP response.
    @DELETE
    @Path ("/licensekeys/{id}")
    @Produces (MediaType.APPLICATION_JSON)
    @ApiOperation(position = 50, value = "Delete a license")
    public Response deleteGroup(@PathParam ("id") String id) {
        int result = restApi.deleteLicense(id);
        return restApi.deleteResponseV2(result);
    }


    // Chooser variant without credentials in the path; `chooseNodesWithAuth` receives only the
    // profile id, whereas the dashboard overload below passes a login explicitly.
    @GET
    @Path("/util/chooser/{profileId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response chooseNodes(@PathParam("profileId") String profileId) {
        final List<NodeRecordV2> searchResult = restApi.chooseNodesWithAuth(profileId);
        return restApi.getResponseV2(searchResult);
    }

    // An empty `login` is rejected with `InvalidParameterException` before any lookup runs. A null
    // `login` would pass the check, because `"".equals(null)` is false. `authid` is bound from the
    // path but not forwarded.
    @GET
    @Path("/util/chooser/dashboard/{profileId}/{login}/{authid}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response chooseNodes(@PathParam("profileId") String profileId, @PathParam("login") String login, @PathParam("authid") String authid) {
        if ("".equals(login)) {
            throw new InvalidParameterException();
        }
        final List<NodeRecordV2> searchResult = restApi.chooseNodes(profileId, login);
        return restApi.getResponseV2(searchResult);
    }

    // Node-group counterpart of the node chooser above; the profile id alone is passed to
    // `chooseNodeGroupsWithAuth`.
    @GET
    @Path("/util/choosergroup/{profileId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response chooseNodeGroups(@PathParam("profileId") String profileId) {
        final List<NodeGroupRecordV2> searchResult = restApi.chooseNodeGroupsWithAuth(profileId);
        return restApi.getResponseV2(searchResult);
    }

    // Same empty-login guard as the node dashboard chooser, after which the profile id and login
    // go to `chooseNodeGroups`.
    @GET
    @Path("/util/choosergroup/dashboard/{profileId}/{login}/{authid}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response chooseNodeGroups(@PathParam("profileId") String profileId, @PathParam("login") String login, @PathParam("authid") String authid) {
        if ("".equals(login)) {
            throw new InvalidParameterException();
        }
        final List<NodeGroupRecordV2> searchResult = restApi.chooseNodeGroups(profileId, login);
        return restApi.getResponseV2(searchResult);
    }
    
    // Thin wrapper; all of the export work is in the private helper below.
    @GET
    @Path("/appearance")
    @Produces (MediaType.APPLICATION_OCTET_STREAM)
    @ApiOperation(position = 30, value = "Export Site appearance settings as a .zip file")
    public Response exportApperanceSettings() {
        return getApperanceSettingsAsZip();
    }    

    // The delegate returns a result holding an open zip stream and the path of the zip file on
    // disk. The stream is not read here: `StreamingOutput.write` runs later, when the container
    // writes the response body after this method has returned. That callback therefore owns both
    // closing the stream and deleting the file.
    private Response getApperanceSettingsAsZip() {
        SiteApi.ApperanceZipResult appZipResult = restApi.getApperanceSettingsAsZip();
        Response.ResponseBuilder response = Response.ok(new StreamingOutput() {
            @Override
            public void write(OutputStream outputStream) throws IOException, WebApplicationException {
                // Copies in 64 KiB chunks, so the archive is never held in memory all at once.
                byte[] bytes = new byte[65536];
                int length;
                
                try {
                    // `read` returns -1 at end of stream. The `>= 0` test keeps looping on a
                    // zero-length read and stops only at -1.
                    while ((length = appZipResult.zipStream.read(bytes)) >= 0) {
                        outputStream.write(bytes, 0, length);
                    }
                } finally {
                    // The nested `finally` makes `Files.delete` run even if `close` throws. The
                    // outer `finally` means a failed copy still closes the stream and removes the
                    // file.
                    try {
                        appZipResult.zipStream.close();
                    } finally {
                        Files.delete(appZipResult.fileName);
                    }
                }
            }
        });
        // The download name is the last element of the file's path; for example, a path ending in
        // `export.zip` yields `filename="export.zip"`. The header is set before the body is
        // streamed, while the file still exists.
        response.header("Content-Disposition", "attachment; filename=\"" + appZipResult.fileName.getFileName().toString() + "\"");
        
        return response.build();        
    }
 
    // The root URL is derived from the incoming request, with null as the second argument, and
    // handed to the delegate that builds each icon entry.
    @GET
    @Path("/appearance/icons")
    @Produces(MediaType.APPLICATION_JSON)
 	@ApiOperation(value= "$$getAppearanceIconsValue")
    public Response getAppearanceIcons(@Context HttpServletRequest request) {
    	String rootUrl = restApi.getRootURL (request, null);
    	final List<AppearanceXappIconV2> searchResult = restApi.getAppearanceIcons(rootUrl);
        return restApi.getResponseV2(searchResult);
    }
    
    // Each icon arrives as a stream plus content-disposition pair bound from the same form field.
    // `isAvailable` is a string that defaults to "true". The response is built by reading the icon
    // back by its new id, not from the uploaded parts.
    @POST
    @Path("/appearance/icons")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value= "$$createAppearanceProfileIconValue", notes="", response = AppearanceV2.class )
    public Response createAppearanceProfileIcon(@FormDataParam("iconSmall") InputStream iconSmallStream, @FormDataParam("iconSmall") FormDataContentDisposition iconSmallDisposition, @FormDataParam("iconLarge") InputStream iconLargeStream, @FormDataParam("iconLarge") FormDataContentDisposition iconLargeDisposition, @DefaultValue("true") @ApiParam(required = true, allowableValues="true,false") @QueryParam("isAvailable") String isAvailable, @Context HttpServletRequest request) {
    	String rootUrl = restApi.getRootURL (request, null);
    	final ETXID iconId = restApi.createAppearanceProfileIcon(iconSmallDisposition, iconSmallStream, iconLargeDisposition, iconLargeStream, isAvailable);
    	final AppearanceXappIconV2 result = restApi.getAppearanceXappIconV2(rootUrl, iconId);
        return restApi.getResponseV2(result);
    }
    
    // `importIcons` and `importCss` default to true, so a bare upload imports both. The uploaded
    // part's file name, taken from its disposition, is passed along with the stream.
    @PUT
    @Path("/appearance")
    @Consumes (MediaType.MULTIPART_FORM_DATA)
    @Produces (MediaType.APPLICATION_JSON)
    @ApiOperation( position = 40, value = "Import Site appearance settings from a .zip file", notes = "", response = AppearanceV2.class )
    public Response importApperanceSettings(@FormDataParam("zipfile") InputStream inputStream, 
                                            @FormDataParam("zipfile") FormDataContentDisposition zipFormDataContentDisposition,
                                            @DefaultValue("true")  @ApiParam (required = true, value = "") @QueryParam ("importIcons") Boolean importIcons, 
                                            @DefaultValue("true")  @ApiParam (required = true, value = "") @QueryParam ("importCss") Boolean importCss) {    	
    	// Both the import and the response builder are static `SiteApi` calls; the injected
    	// `restApi` instance is not involved.
    	AppearanceImportResult result = SiteApi.importApperanceSettings(zipFormDataContentDisposition.getFileName(), inputStream, importIcons, importCss);
        return SiteApi.postCreateResponseV2(result);
    } 
    
    // Changes only the icon's availability flag; `isAvailable` has no default here, so it is null
    // when omitted. The icon is then re-read through `getAppearanceXappIconV2` to build the
    // response.
    @PUT
    @Path("/appearance/icons/{id}")
    @Produces(MediaType.APPLICATION_JSON)
 	@ApiOperation(value= "$$updateAppearanceProfileIconSettingValue", notes="", response = AppearanceV2.class )
    public Response updateAppearanceProfileIconSetting(@PathParam("id") String id, @ApiParam (required = true, allowableValues="true,false") @QueryParam("isAvailable") String isAvailable, @Context HttpServletRequest request) {
    	String rootUrl = restApi.getRootURL (request, null);
    	final ETXID iconId = restApi.updateAppearanceProfileIconSetting(id, isAvailable);
        final AppearanceXappIconV2 result = restApi.getAppearanceXappIconV2(rootUrl, iconId);
    	return restApi.getResponseV2(result);    	
    }
   
    // Replaces only the small image: the large-image arguments and the final argument are passed
    // as null.
    @PUT
    @Path("/appearance/icons/{id}/small")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
 	@ApiOperation(value= "$$updateAppearanceProfileIconSmallValue", notes="", response = AppearanceV2.class )
    public Response updateAppearanceProfileIconSmall(@PathParam("id") String id, @ApiParam(required = false) @FormDataParam("iconSmall") InputStream iconSmallStream, @ApiParam(required = false) @FormDataParam("iconSmall") FormDataContentDisposition iconSmallDisposition, @Context HttpServletRequest request) {
    	String rootUrl = restApi.getRootURL (request, null);
    	final ETXID iconId = restApi.updateAppearanceProfileIcon(id, iconSmallDisposition, iconSmallStream, null, null, null);
        final AppearanceXappIconV2 result = restApi.getAppearanceXappIconV2(rootUrl, iconId);
    	return restApi.getResponseV2(result);    	
    }  
    
    // Mirror of the small-image update: small-image arguments and the final argument are null, and
    // the large pair is forwarded.
    @PUT
    @Path("/appearance/icons/{id}/large")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
 	@ApiOperation(value= "$$updateAppearanceProfileIconLargeValue", notes="", response = AppearanceV2.class )
    public Response updateAppearanceProfileIconLarge(@PathParam("id") String id, @ApiParam(required = false) @FormDataParam("iconLarge") InputStream iconLargeStream, @ApiParam(required = false) @FormDataParam("iconLarge") FormDataContentDisposition iconLargeDisposition, @Context HttpServletRequest request) {
    	String rootUrl = restApi.getRootURL (request, null);
    	final ETXID iconId = restApi.updateAppearanceProfileIcon(id, null, null, iconLargeDisposition, iconLargeStream, null);
        final AppearanceXappIconV2 result = restApi.getAppearanceXappIconV2(rootUrl, iconId);
    	return restApi.getResponseV2(result); 
    }    
    
    // The int from the delegate is passed unchanged to `deleteResponseV2`, as with license
    // deletion.
    @DELETE
    @Path("/appearance/icons/{id}")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(position = 40, value = "$$deleteAppearanceProfileIconValue", notes="", response = AppearanceV2.class )
	public Response deleteAppearanceProfileIcon(@PathParam("id") String id)
    {
    	int result = restApi.deleteAppearanceProfileIcon(id);
        return restApi.deleteResponseV2(result);
    }


    // Both filters are optional and go straight to `getRoles`. `response_properties` also picks
    // the output shape and is passed on to the response builder.
    @GET
    @Path ("/roles")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation (value = "$$getRoles", response = RoleDetailV2.class)
    public Response getRoles(@ApiParam (required = false) @QueryParam ("where_name") String role,
                             @ApiParam (required = false) @QueryParam ("where_permission") String permission,
                             @ApiParam (required = false) @QueryParam ("response_properties") String filters)
            throws JsonProcessingException {
        // A substring test, not an exact match: "name,permissions" gives detailed `RoleDetailV2`
        // items, "name" gives plain `RoleV2` items, and a null value gives plain items.
        boolean includePerm = (filters != null && filters.contains("permissions"));
        List<Role> roles = restRolesApi.getRoles(role, permission);
        if (includePerm) {
            List<RoleDetailV2> res = new ArrayList<>();
            // A null role list from the delegate produces an empty JSON list instead of a failure.
            if (roles != null) for (Role r : roles) {
                res.add(ObjectConverter.toRoleDetailV2(r));
            }
            return restRolesApi.getResponseV2(res, RestApi.ResponseType.roles, filters);
        } else {
            List<RoleV2> res = new ArrayList<>();
            if (roles != null) for (Role r : roles) {
                res.add(ObjectConverter.toRoleV2(r));
            }
            return restRolesApi.getResponseV2(res, RestApi.ResponseType.roles, filters);
        }
    }

    @GET
    @Path ("/roles/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation( value = "$$getRoleById", notes = "", response = RoleDetailV2.class )
    public Response getRole (@PathParam ("id") String id) {
        // Both filters are set to "1" so the role lookup includes the total user count and all
        // permissions in the returned detail.
        Query q = new Query();
        q.setFilter("totalUsers", "1");
        q.setFilter("allPermissions", "1");

        RoleDetailV2 entity = restRolesApi.getRole(id, q);
        // A single-role read goes through the same `postUpdateResponseV2` builder that the role
        // update uses.
        return restRolesApi.postUpdateResponseV2(entity);
    }
        
    @POST
    @Path("/roles")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation( value = "$$createRole", notes = "", response = RoleDetailV2.class)
    public Response createRole(RoleV2Post create) {
        // The created role detail is wrapped by the static `RolesRestApi.postCreateResponseV2`,
        // not by an instance method.
        RoleDetailV2 entity = restRolesApi.createRole(create);
        return RolesRestApi.postCreateResponseV2(entity);
    }

    @PUT
    @Path("/roles/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation( value = "$$updateRole", notes = "", response = RoleDetailV2.class)
    public Response updateUserV2 (@PathParam ("id") String id, RoleV2Put update) {
        // The id comes from the path and the changes from the JSON body; the updated detail
        // returned by the delegate is the response entity.
        RoleDetailV2 entity = restRolesApi.updateRole(id, update);
        return restRolesApi.postUpdateResponseV2(entity);
    }

    @DELETE
    @Path ("/roles/{id}")
    @Produces (MediaType.APPLICATION_JSON)
    @ApiOperation("$$deleteRole")
    public Response deleteUserV2 (@PathParam ("id") String id) {
        // The int returned by `deleteRole` is passed unchanged to `deleteResponseV2`.
        int result = restRolesApi.deleteRole (id);
        return restRolesApi.deleteResponseV2(result);
    }

    @POST
    @Path("/internals/cleanDataStore/{options}")
    @Produces (MediaType.APPLICATION_JSON)
    public Response cleanDataStore(@PathParam("options") String options) {
        // The whole `options` path segment is forwarded as-is, and the delegate's list of strings
        // becomes the response body.
        final List<String> result = restApi.cleanDataStore(options);
        return restApi.postUpdateResponseV2(result);
    }
    
}
