/*
 * Serves the version 2 session REST endpoints under /v2/sessions: listing and reading sessions,
 * actions such as suspend or join, launching, terminating, session sharing, crash-report downloads
 * and a server-sent-events poll. Each handler passes its raw path, query and context values to one
 * XSessionsResource instance and lets that object build the response. Core results come back as
 * XSession objects and are converted to XSessionV2 before they are returned. launchSession also
 * fills the converted entity with the choices carried by the launch result.
 */
package com.weldero.connectivity.etx.rest.xsession;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.weldero.connectivity.etx.config.GuiceInjector;
import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.model.LaunchResult;
import com.weldero.connectivity.etx.core.model.XSession;
import com.weldero.connectivity.etx.rest.ObjectConverter;
import com.weldero.connectivity.etx.rest.RestApi;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.InputStream;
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
import javax.ws.rs.core.UriInfo;

import org.glassfish.jersey.media.sse.EventOutput;
import org.glassfish.jersey.media.sse.SseFeature;

@Api(position = 50, value = "/Sessions", tags = "Sessions")
@Path("/v2/sessions")
public class XSessionsResourceV2 {

	/**
	 * Taken from the Guice injector when this class is instantiated rather than injected by
	 * Jersey, so the injector must already hold an XSessionsResource binding by then; every
	 * handler below goes through this object.
	 */
	XSessionsResource restApi = GuiceInjector.get().getInstance(XSessionsResource.class);

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Retrieve a list of sessions", notes = "", response = SessionRecordV2.class, position = 10)
	public Response getAllSessions(
			@ApiParam(value = "", allowableValues = "Active,Suspended,Shared,Invited,Joined", required = false) @QueryParam("where_status") String status,
			@ApiParam(value = "", required = false) @QueryParam("where_profile_id") String profileId,
			@ApiParam(value = "", required = false) @QueryParam("where_node_id") String nodeId,
			@ApiParam(value = "", required = false) @QueryParam("where_node_group_id") String nodeGroupId,
			@ApiParam(value = "", required = false) @QueryParam("where_user_id") String userId, 			
			@ApiParam(value = "", required = false) @QueryParam("where_user_group_id") String userGroupId, 			
			@ApiParam(value = "0: Return objects owned by the user.  1: Return objects owned by all users.", allowableValues = "0,1", required = false) @QueryParam("where_all_users") String allUsers,
			@ApiParam(value = "$$fullDetailDeprecated", allowableValues = "0,1", required = false) @QueryParam("where_full_detail") String fullDetail,
			@ApiParam(value = "", required = false) @QueryParam("response_properties") String filters) throws JsonProcessingException {
		// showFullDetail chooses between two payload shapes from where_full_detail and
		// response_properties: full XSessionV2 objects or lighter SessionRecordV2 records. Both
		// are passed through the same builder with the same filters, so response_properties
		// applies to either shape.
		if (restApi.showFullDetail(fullDetail, filters)) {
			List<XSessionV2> entity = restApi.getDetailSessions(status, profileId, nodeId, nodeGroupId, userId, userGroupId, allUsers);
			return restApi.getResponseV2(entity, RestApi.ResponseType.sessions, filters);
		}
		List<SessionRecordV2> entity = restApi.getSessions(status, profileId, nodeId, nodeGroupId, userId, userGroupId, allUsers);
		return restApi.getResponseV2(entity, RestApi.ResponseType.sessions, filters);
	}

	@GET
	@Path("/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Retrieve information about a session", notes = "", response = XSessionV2.class, position = 20)
	public Response getSession(@PathParam("id") String id) {
		// The core lookup and the V2 conversion are separate steps; the same converter is used by
		// the update and launch handlers and for each candidate session in a launch.
		XSession searchResult = restApi.getSession(id);
		XSessionV2 entity = restApi.convertToXSessionV2(searchResult);
		return restApi.getResponseV2(entity);
	}

	@POST
	@Path("/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "$$postSessionValue", notes = "$$postSessionNotes", response = XSessionV2.class, position = 30)
	public Response updateSession(
			@PathParam("id") String id,
			@ApiParam(value = "$$postActionValue", required = true, allowableValues = "Suspend,Resume,Join,Leave") @QueryParam("action") String action,
			@ApiParam("optional suspend description") @QueryParam("description") String description,
			@Context HttpServletRequest request, @Context UriInfo uriInfo) {
		// The session returned by the update is converted, not one read before it, so the response
		// shows the state after the action.
		XSession newResource = restApi.updateSession(id, action, description, request, uriInfo);
		XSessionV2 entity = restApi.convertToXSessionV2(newResource);
		return restApi.postUpdateResponseV2(entity);
	}

	@POST
	@Path("/launch/{profileId}")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Launch a session", notes = "$$postLaunchSessionNotes", response = XSessionV2.class, position = 30)
	public Response launchSession(@PathParam("profileId") String xAppId,
			@ApiParam(value = "", defaultValue = "", required = false) @QueryParam("CommandMacro") String commandMacro,
			@QueryParam("SelectedNodeId") String selectedNodeId, @QueryParam("SelectedNodeGroupId") String selectedNodeGroupId,
			@QueryParam("ReuseSessionId") String reuseSessionId,
			@ApiParam(value = "$$clientPreference", allowableValues = "1,2", required = false) @QueryParam("clientPreference") Integer clientPreference,
			@Context HttpServletRequest request, @Context UriInfo uriInfo) {

		// Only the first three characters are compared, ignoring case, so "new", "NEW" and
		// "newest" all become the pseudo no-session id, while "ne" or null stay as given because
		// regionMatches returns false when the region runs past the end.
		if (reuseSessionId != null && "new".regionMatches(true, 0, reuseSessionId, 0, "new".length()))
			reuseSessionId = CoreConstants.PSEUDO_NO_SESSION_SELECT_XSESSION_ID.toString();

		ClientLaunchParameters launchResult;
		// The launch result's type decides which of the optional lists below the client receives
		// alongside the session.
		launchResult = restApi.launchSession(xAppId, commandMacro, selectedNodeId, selectedNodeGroupId, reuseSessionId, clientPreference, request,
				uriInfo);
		XSessionV2 entity = restApi.convertToXSessionV2(launchResult.getSession());
		// The launch type is sent as the enum's ordinal, so reordering the constants of
		// LaunchResult.Type changes the numbers clients see.
		entity.setLaunchType(launchResult.getType().ordinal());

		// Only a SelectSession result adds candidate sessions, each converted one by one; a null
		// list leaves the entity with no candidates.
		if (launchResult.getType() == LaunchResult.Type.SelectSession) {
			List<XSession> targetSessions = launchResult.getTargetSessions();
			if (targetSessions != null)
				for (XSession s : targetSessions) {
					entity.addSession(restApi.convertToXSessionV2(s));
				}
		}

		// SelectNodes and SelectNodeGroups exclude each other here; any other type attaches
		// neither list.
		if (launchResult.getType() == LaunchResult.Type.SelectNodes) {
			entity.setNodes(ObjectConverter.toNodeRecordV2List(launchResult.getNodes()));
		} else if (launchResult.getType() == LaunchResult.Type.SelectNodeGroups) {
			entity.setNodeGroups(ObjectConverter.toNodeGroupRecordV2List(launchResult.getNodeGroups()));
		}
		
		// Unlike the other handlers, the created-style response is built through a static method
		// of XSessionsResource.
		return XSessionsResource.postCreateResponseV2(entity);
	}

	// DELETE ======================================================================

	@DELETE
	@Path("/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Terminate a session", notes = "", position = 80)
	public Response terminateV2(@PathParam("id") String id, @Context HttpServletRequest request) {
		restApi.terminateBySessionId(id);
		// The count of one is fixed here and not taken from terminateBySessionId.
		return restApi.deleteResponseV2(1);
	}

	@DELETE
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "$$terminateAllSessions", notes = "")
	public Response terminateAllSessions(@Context HttpServletRequest request) {
		int result = restApi.terminateAllSessions();
		// The count comes from the core, so terminating three sessions reports 3.
		return restApi.deleteResponseV2(result, true);
	}	
	
	@GET
	@Path("/{id}/share/users")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "$$getSessionSharedUsersValue", notes = "", response = ShareUserV2.class, position = 20)
	public Response getSessionSharedUsers(@PathParam("id") String id) {
		List<ShareUserV2> results = restApi.getSessionSharedUsers(id);
		return restApi.getResponseV2(results);
	}
	
	@POST
	@Path("/{id}/share/users")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "$$updateSessionSharedUsersValue", notes = "", response = ShareUserV2.class, position = 30)
	public Response updateSessionSharedUsers(
			@PathParam("id") String id,
			@ApiParam(value = "$$postActionUpdateSessionSharedUsers", required = true, allowableValues = "Invite,Remove,PassControl") @QueryParam("action") String action,
			@ApiParam("") @QueryParam("email") String email,
			@QueryParam("viewOnly") Boolean viewOnly,			
			@Context HttpServletRequest request, @Context UriInfo uriInfo) {
		// viewOnly is a boxed Boolean, so it arrives as null when the query parameter is absent
		// and is passed on as is.
		List<ShareUserV2> results = restApi.updateSessionSharedUsers(id, action, email, viewOnly);
		return restApi.postUpdateResponseV2(results);
	}	

	@POST
	@Path("/{id}/share")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "$$updateSessionShareValue", notes = "", response = ShareUserV2.class, position = 30)
	public Response updateSessionShare(
			@PathParam("id") String id,
			@ApiParam(value = "$$postActionUpdateSessionShare", required = true, allowableValues = "Start,Resume,Pause,Stop") @QueryParam("action") String action,
			@Context HttpServletRequest request, @Context UriInfo uriInfo) {
		restApi.updateSessionShare(id, action);
		// Whatever the share action produces is not returned; the body is always an empty string.
		return restApi.getResponseV2("");
	}
	
	@GET
	@Path("/{id}/share/settings")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "$$getSessionSharedSettingsValue", notes = "", response = ShareSessionSettingsV2.class, position = 20)
	public Response getSessionSharedSettings(@PathParam("id") String id) {
		ShareSessionSettingsV2 result = restApi.getSessionSharedSettings(id);
		return restApi.getResponseV2(result);
	}		
	
	@PUT
	@Path("/{id}/share/settings")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "$$updateSessionSharedSettingsValue", notes = "", consumes = "application/json", response = ShareSessionSettingsV2.class, position = 40)
	public Response updateSessionSharedSettings(@PathParam("id") String id, ShareSessionSettingsV2Put json) throws JsonProcessingException {
		ShareSessionSettingsV2 entity = restApi.updateSessionSharedSettings(id, json);
		return restApi.postUpdateResponseV2(entity);
	}			

	@GET
	@Path("/crashreports/{id}")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	@ApiOperation(value = "$$getSessionCrashReport", notes = "")
	public Response getXSessionCrashReport(@PathParam("id") String id) {
		// The path id goes in the second argument with null as the first; the internal endpoint
		// below swaps these positions.
		InputStream file = restApi.getXSessionCrashReport(null, id);
		Response.ResponseBuilder response = Response.ok(file);
		// The download name is the id plus .zip, so id abc123 is offered as abc123.zip.
		response.header("Content-Disposition", "attachment; filename=\"" + id + ".zip\"");
		return response.build();
	}

	@GET
	@Path("/internals/crashreports")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public Response getXSessionCrashReportInternal(@QueryParam("id") String id) {
		// Here the id comes from a query parameter and fills the first argument, with null as the
		// second.
		InputStream file = restApi.getXSessionCrashReport(id, null);
		Response.ResponseBuilder response = Response.ok(file);
		response.header("Content-Disposition", "attachment; filename=\"" + id + ".zip\"");
		return response.build();
	}
	
	@GET
	@Path("/poll")
	@Produces(SseFeature.SERVER_SENT_EVENTS)
	@ApiOperation(value = "$$pollSessions", notes = "", response = SseOutputSessionEventV2.class)	
	public EventOutput pollSessions(@Context HttpServletRequest request) {
		// Read from the raw servlet request, not as a JAX-RS parameter; only the value "true", in
		// any letter case, turns the flag on.
		String swagger = request.getParameter("swagger");

		// login stays null, so pollSessions always receives no login from this handler.
		String login = null;
		if ("true".equalsIgnoreCase(swagger))
			return restApi.pollSessions(login, true);
		else
			return restApi.pollSessions(login, false);
	}	
}
