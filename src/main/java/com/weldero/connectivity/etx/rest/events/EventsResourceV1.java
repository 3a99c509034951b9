/*
 * Maps the events endpoints onto EventsResource. GET /v1/events opens a server-sent event stream
 * for the caller; POST /v1/events/{login}/{id} takes form fields and returns the plain-text result
 * of EventsResource.internalEvent.
 */
package com.weldero.connectivity.etx.rest.events;

import com.weldero.connectivity.etx.config.GuiceInjector;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.media.sse.EventOutput;
import org.glassfish.jersey.media.sse.SseFeature;

@Path("/v1/events")
@Api(value = "/events", tags = {"Events API (SSE)"})
public class EventsResourceV1 {
    // Fetched from the Guice injector when the resource instance is created.
    EventsResource restApi = GuiceInjector.get().getInstance(EventsResource.class);

    @GET
    @Produces(SseFeature.SERVER_SENT_EVENTS)
    @ApiOperation(value = "Subscribe to SSE stream", notes = "Typically used with EventSource in JavaScript" )
    public EventOutput getEventsResource() {
        return restApi.getEventsResource();
    }

    // Each absent form field defaults to an empty string, so internalEvent never gets a null type,
    // and a missing type selects its LauncherReady case. The response can still be null when
    // internalEvent skips the event.
    @POST
    @Path("/{login}/{id}")
    @Produces(MediaType.TEXT_PLAIN)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public String internalEvent(@PathParam("login") String login, @PathParam("id") String id,
	   @DefaultValue("") @FormParam("data") String data,
        @DefaultValue("") @FormParam("type") String type,
        @DefaultValue("") @FormParam("errorcode") String errorcode,
        @DefaultValue("") @FormParam("errormsg") String errormsg,
        @Context HttpServletRequest request) {
        return restApi.internalEvent(login, id, data, type, errorcode, errormsg, request);
    }
}
