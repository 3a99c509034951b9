/*
 * Exposes the site's version-compatibility queries and a login-string encryption helper as JAX-RS
 * endpoints under /v1/site, documented for Swagger. Apart from the iOS check, the endpoints
 * forward straight to a SiteApi instance that the constructor fetches from the shared Guice
 * injector. They add no logic of their own beyond the fixed third argument passed on encryption.
 */
package com.weldero.connectivity.etx.rest.site;

import com.google.inject.Injector;
import com.weldero.connectivity.etx.config.GuiceInjector;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/v1/site")
@Api(value = "/site", tags = {"Site API"} )
public class SiteApiV1
{
	// Set once in the constructor and read by every delegating endpoint.
	SiteApi restApi;
	
	// Looks SiteApi up on the global injector instead of receiving it by injection. GuiceInjector
	// must therefore be ready before the JAX-RS runtime creates this resource, which under the
	// default lifecycle happens per request.
	public SiteApiV1() {
		Injector i = GuiceInjector.get();
		restApi = i.getInstance(SiteApi.class);
	}
	
	// The three plain-text compatibility endpoints return SiteApi's strings unchanged.
	@GET
	@Path("/compatibility/core")
	@Produces(MediaType.TEXT_PLAIN)
	@ApiOperation(value = "Return the ETX Site core version as plain text.", notes = "")
	public String siteComptabilityCoreVersionString() {
		return this.restApi.siteComptabilityCoreVersionString();
	}
	
	@GET
	@Path("/compatibility/api")
	@Produces(MediaType.TEXT_PLAIN)
	@ApiOperation(value = "Return the ETX Site API version as plain text.", notes = "")
	public String siteComptabilityApiVersionString() {
		return this.restApi.siteComptabilityApiVersionString();
	}
	
	@GET
	@Path("/compatibility/license")
	@Produces(MediaType.TEXT_PLAIN)
	@ApiOperation(value = "Return the ETX Site license version as plain text.", notes = "")
	public String siteComptabilityLicenseVersionString() {
		return this.restApi.siteComptabilityLicenseVersionString();
	}
	
	@GET
	@Path("/compatibility/json")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Return the ETX Site Compatibility JSON object with versioning.\n"
			+ "E.g. {\n\tCoreVersion = 11.0.2.2286\n\tApiVersion = 11.0.2.2600\n\tDBSchemaVersion = 11.0.2.2650\n}", notes = "", response=SiteApi.SiteCompatibility.class)
	public SiteApi.SiteCompatibility fullSiteCompatibilityAsJSON() {
		// The returned SiteApi.SiteCompatibility object is turned into the JSON body by the
		// runtime's JSON provider.
		return this.restApi.fullSiteCompatibilityAsJSON();
	}	
	
	@POST
	@Path("/compatibility/ios")
	@Produces(MediaType.TEXT_PLAIN)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)	
	@ApiOperation(value = "Return whether or not iOS application is compatible.\n"
			+ "Requires\n"
			+ "\tappversion = version_string\n"
			+ "\tformfactor = iPad\n"
			+ "\tappidentifier = bundle_id", notes = "")
	public String internalEvent(
			@DefaultValue("") @FormParam("appversion") String appversion,
			@DefaultValue("") @FormParam("formfactor") String formfactor,
			@DefaultValue("") @FormParam("appidentifier") String appidentifier	) 
	{
		return "FAIL (Version is too old).";
	}
	
	@POST
	@Path("/util/encrypt")
	@Produces(MediaType.TEXT_PLAIN)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)	
	@ApiOperation(value = "Return an encrypted string which can be used to automate login.", notes = "")
	public String siteUtilEncryptString(
			@DefaultValue("") @FormParam("username") String username,
			@DefaultValue("") @FormParam("password") String password	
			) 
	{
		// The same 60 is passed on every call, and clients have no parameter on this endpoint to
		// change it.
		return this.restApi.siteUtilEncryptString(username, password, 60);
	}	

}
