/*
 * Publishes the v2 reporting endpoints under /v2/reports. Each endpoint turns optional where_*
 * query parameters into a call on one shared ReportsResource and returns its plain-text stream
 * unchanged. Sessions and licenses each have a raw listing and a totals-over-time variant, and a
 * fifth endpoint lists top users. Nothing is parsed or validated here: dates, state, frequency and
 * time zone pass through as given, except that both totals endpoints default an empty frequency to
 * Hour. Query parameters the request omits reach the delegate as null.
 */
package com.weldero.connectivity.etx.rest.reports;

import com.weldero.connectivity.etx.config.GuiceInjector;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.InputStream;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang.StringUtils;

@Path("/v2/reports")
@Api(position = 80, value = "/Reports", tags = {"Reports"})
public class ReportsResourceV2 {

    // Resolved from the Guice injector when the field initializer runs, so every endpoint of one
    // resource instance calls the same ReportsResource.
    ReportsResource restApi = GuiceInjector.get().getInstance(ReportsResource.class);

    @GET
    @Path("/sessions")
    @ApiOperation(position = 10, value = "Retrieve session data in raw format")
    @Produces(MediaType.TEXT_PLAIN)
    public InputStream getSessions(
            @ApiParam(value = "", required = false)
            @QueryParam("where_session_id") String sessionId,
            @ApiParam(value = "", required = false)
            @QueryParam("where_node_id") String nodeId,
            @ApiParam(value = "", required = false)
            @QueryParam("where_node_group_id") String nodeGroupId,
            @ApiParam(value = "", required = false)
            @QueryParam("where_user_id") String userId,
            @ApiParam(value = "", required = false)
            @QueryParam("where_user_group_id") String userGroupId,
            @ApiParam(value = "", required = false)
            @QueryParam("where_profile_id") String profileId,
            @ApiParam(value = "yyyy-MM-dd", required = false)
            @QueryParam("where_from_date") String from,
            @ApiParam(value = "yyyy-MM-dd", required = false)
            @QueryParam("where_to_date") String to
    ) {
        // Arguments follow the query parameters in declared order after a leading false, and any
        // of the eight may be null when the request omits it.
        return restApi.getSessionsReport(false, sessionId, nodeId, nodeGroupId, userId, userGroupId, profileId, from, to);
    }


    @GET
    @Path("/sessions/totals")
    @ApiOperation(position = 25, value = "Retrieve total session count over time")
    @Produces(MediaType.TEXT_PLAIN)
    public InputStream getSessionsTotals(
            @ApiParam(value = "", required = false, allowableValues = "All,Active,Suspended,Shared")
            @QueryParam("where_session_state") String sessionState,
            @ApiParam(value = "", required = false)
            @QueryParam("where_node_id") String nodeId,
            @ApiParam(value = "", required = false)
            @QueryParam("where_user_id") String userId,
            @ApiParam(value = "", required = false)
            @QueryParam("where_user_group_id") String userGroupId,
            @ApiParam(value = "", required = false)
            @QueryParam("where_profile_id") String profileId,
            @ApiParam(value = "yyyy-MM-dd", required = false)
            @QueryParam("where_from_date") String from,
            @ApiParam(value = "yyyy-MM-dd", required = false)
            @QueryParam("where_to_date") String to,
            @ApiParam(value = "", required = false, allowableValues = "Hour,Day,Week,Month")
            @QueryParam("where_frequency") String frequency,
            @ApiParam(value = "", required = false, allowableValues = "Local,UTC")
            @QueryParam("where_time_zone") String timeZone
    ) {
        // StringUtils.isEmpty treats null and "" alike, so a request without where_frequency, or
        // with where_frequency=, gets Hour. Any other value, even one outside Hour, Day, Week and
        // Month, is forwarded untouched.
        if (StringUtils.isEmpty(frequency)) frequency = "Hour";
        // The null in the fourth position follows nodeId because this endpoint has no
        // where_node_group_id parameter.
        return restApi.getSessionsTotals(frequency, sessionState, nodeId, null, userId, userGroupId, profileId, from, to, timeZone);
    }


    @GET
    @Path("/licenses")
    @ApiOperation("Retrieve license usage data in raw format")
    @Produces(MediaType.TEXT_PLAIN)
    public InputStream getLicenses(
            @ApiParam(value = "", required = false)
            @QueryParam("where_node_id") String nodeId,
            @ApiParam(value = "", required = false)
            @QueryParam("where_user_id") String userId,
            @ApiParam(value = "yyyy-MM-dd HH:mm:ss", required = false)
            @QueryParam("where_from_date") String from,
            @ApiParam(value = "yyyy-MM-dd HH:mm:ss", required = false)
            @QueryParam("where_to_date") String to
    ) {
        // The delegate order differs from the query order: a leading false, a null, then userId
        // before nodeId, then another null before the dates. From and to are documented with a
        // time part here, unlike the other endpoints, but are still passed as raw strings.
        return restApi.getLicensesReport(false, null, userId, nodeId, null, from, to);
    }


    @GET
    @Path("/licenses/totals")
    @ApiOperation(position = 25, value = "Retrieve total license usage over time")
    @Produces(MediaType.TEXT_PLAIN)
    public InputStream getLicensesTotals(
            @ApiParam(value = "", required = false)
            @QueryParam("where_user_group_id") String userGroupId,
            @ApiParam(value = "yyyy-MM-dd", required = false)
            @QueryParam("where_from_date") String from,
            @ApiParam(value = "yyyy-MM-dd", required = false)
            @QueryParam("where_to_date") String to,
            @ApiParam(value = "", required = false, allowableValues = "Hour,Day,Week,Month")
            @QueryParam("where_frequency") String frequency,
            @ApiParam(value = "", required = false, allowableValues = "Local,UTC")
            @QueryParam("where_time_zone") String timeZone
    ) {
        // Same defaulting as the sessions totals: a missing or empty frequency becomes Hour.
        if (StringUtils.isEmpty(frequency)) frequency = "Hour";
        return restApi.getLicensesTotals(frequency, userGroupId, from, to, timeZone);
    }


    @GET
    @Path("/topusers")
    @ApiOperation(position = 10, value = "Retrieve a list of top session users")
    @Produces(MediaType.TEXT_PLAIN)
    public InputStream getReportTopUsers(
            @ApiParam(value = "", required = false)
            @QueryParam("where_user_group_id") String userGroupId,
            @ApiParam(value = "yyyy-MM-dd", required = false)
            @QueryParam("where_from_date") String from,
            @ApiParam(value = "yyyy-MM-dd", required = false)
            @QueryParam("where_to_date") String to,
            @ApiParam(value = "", required = false)
            @QueryParam("where_max_results") Integer maxResults
    ) {

        // maxResults is a boxed Integer, so it is null rather than zero when the parameter is
        // absent. A non-numeric value fails JAX-RS conversion before this method runs.
        return restApi.getReportTopUsers(false, userGroupId, from, to, maxResults);
    }

}
