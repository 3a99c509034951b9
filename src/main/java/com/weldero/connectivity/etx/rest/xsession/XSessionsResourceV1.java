/*
 * A JAX-RS resource under /v1/xsessions that lists, reads, terminates, suspends, resumes and
 * launches X sessions. Each endpoint forwards its path and query values, and where needed the
 * servlet request and UriInfo, to an XSessionsResource delegate taken from the Guice injector. It
 * returns the delegate's result unchanged. No method here validates input or handles errors
 * itself.
 */
package com.weldero.connectivity.etx.rest.xsession;

import com.weldero.connectivity.etx.config.GuiceInjector;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.XSession;
import com.weldero.connectivity.etx.rest.RestApi;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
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
import javax.ws.rs.core.UriInfo;

@Path("/v1/xsessions")
@Api(value = "/xsessions", tags = "XSessions API")
public class XSessionsResourceV1 extends RestApi {
	
	/**
	 * Fetched when this resource object is constructed. Under the default per-request JAX-RS
	 * lifecycle, that happens once per request; whether the same delegate comes back each time
	 * depends on its Guice binding.
	 */
	XSessionsResource restApi = GuiceInjector.get().getInstance(XSessionsResource.class);
	
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Get all X sessions current user is running", notes = "retrieve particular user(s)'s sessions, please refer to /xsessions/users/{users}", response = XSession.class)
	public List<XSession> getSessions() {
		return restApi.getSessions();
	}

	@GET
	@Path("/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Get X session details", notes = "", response = XSession.class)
	public XSession getSession(@PathParam("id") ETXID id) {
		return restApi.getSession(id);
	}

	@DELETE
	@Path("/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Terminate X session", notes = "terminates X session with given token, returns ERROR:xxx or OK", response = String.class)
	public String terminate(@PathParam("id") ETXID id, @Context HttpServletRequest request) {
		return restApi.terminate(id);
	}

	@PUT
	@Path("/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Suspend or resume X session", notes = "suspends or resumes a session with given token, returns ERROR:xxx or OK", response = String.class)
	public String suspend(@PathParam("id") ETXID id, @ApiParam(value = "suspend or resume", required = true) @QueryParam("action") String action,
			@ApiParam(value = "optional suspend description") @QueryParam("description") String description, @Context HttpServletRequest request) {
		// action and description come from the query string and are null when omitted. They are
		// forwarded without checks, and the request is not passed on.
		return restApi.suspend(id, action, description);
	}
	
    @PUT
    @Path("/{id}/resume")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Resumes an already running X session for which you have the session token and returns all basic launch requirements " +
            "in JSON.", notes = "Resumes a session with given token, returns BasicLaunchRequirements as JSON.\" +\n            \"<br/>BasicLaunchRequiments simila to \" +\n            \"<br/>{\"+\n            \"<br/>\\\"launch_cmdline\\\" : \\\"-server nodehostname:port -lang eng -join 12312312312312 -url https://etxserver:port/etx\\\",\" +\n            \"<br/>\\\"runtime_version\\\" : \\\"11.0.1.2490\\\",\" +\n            \"<br/>\\\"uri_runtimeguiitem\\\" : \\\"/etx/api/v1/runtime/gui/11.0.1.2490\\\",\" +\n            \"<br/>\\\"uri_client_xmlfile\\\" : \\\"/etx/api/v1/runtime/xml/client/11.0.1.2490\\\",\" +\n            \"<br/>\\\"client_xmlfile_hash\\\" : \\\"123123123123123123123123123123\\\",\" +\n            \"<br/>\\\"uri_etxlauncher\\\" : \\\"ETX://url_to_provide argument you can provide to native etxlauncher on your platform so it launches properly.\\\",\" +\n            \"<br/>}\"", response = BasicLaunchRequirements.class)
    public BasicLaunchRequirements resume(@PathParam("id") ETXID id, @Context HttpServletRequest request,
    		@Context UriInfo uriInfo) {
        // Shares the /{id} prefix with PUT /{id} but has an extra literal segment, so the two do
        // not collide. Unlike suspend, it passes the request and UriInfo to the delegate.
        return restApi.resume(id, request, uriInfo);
    }

	/**
	 * Has no HTTP method annotation, so JAX-RS does not route requests to it, although Java
	 * callers can still invoke it.
	 */
	@Deprecated
	public String launchProfileCmd(@PathParam("xAppId") ETXID xAppId, @Context HttpServletRequest request) {
		return restApi.launchProfileCmd(xAppId, request);
	}

	@POST
	@Path("/{xAppId}")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Launch X application profile", notes = "requires xApp ID (see /xapps resource), returns full launch descriptor in JSON format", response = ClientLaunchParameters.class)
	@Deprecated
	public ClientLaunchParameters launchProfile(@PathParam("xAppId") ETXID xAppId, @Context HttpServletRequest request,
			@Context UriInfo uriInfo) {
		// POST /{xAppId} and POST /{xAppId}/v2 differ in segment count, so each URL reaches
		// exactly one of the two.
		return restApi.launchProfile(xAppId, request, uriInfo);
	}

	@POST
	@Path("/{xAppId}/v2")
	@Produces(MediaType.APPLICATION_JSON)
	public BasicLaunchRequirements launchProfileV2(@PathParam("xAppId") ETXID xAppId,
			@ApiParam(defaultValue = "", value = "", required = false) @QueryParam("CommandMacro") String commandMacro,
			@Context HttpServletRequest request,
			@Context UriInfo uriInfo) {
		// commandMacro is null when the query parameter is absent, because ApiParam's defaultValue
		// only documents the API and does not supply a value.
		return restApi.launchProfileV2(xAppId, commandMacro, request, uriInfo);
	}
	
	@GET
    @Path("/all/{type}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Get all X sessions",notes = "Get all X sessions" , response = XSession.class)
    public List getAllSessions(@PathParam("type") @ApiParam(defaultValue = "simple", allowableValues = "simple,detail", value = "Allowable values are detail and simple,default is simple", required =false) String type) {
        // The raw List leaves the element type to the delegate. type is passed through as given,
        // and "simple" and "detail" appear only in the API documentation.
        return restApi.getAllSessions(type);
    }
	
	@GET
    @Path("/users/{users}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Get all X sessions for particular user(s)", notes = "Get all X sessions for particular user(s)" , response = XSession.class)
    public List<XSession> getAllSessionsByUsers(@PathParam("users") @ApiParam(defaultValue = "", value = "user(s) separated by comma, for example, abc,xyz", required = true) String users) {
        // The comma-separated users string, such as "abc,xyz", is passed unsplit, so splitting and
        // trimming happen in the delegate.
        return restApi.getAllSessionsByUsers(users);
    }

}
