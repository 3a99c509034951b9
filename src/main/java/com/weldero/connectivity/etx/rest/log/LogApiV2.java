/*
 * Exposes the version 2 log REST endpoints under /v2/log, delegating every call to a LogApi
 * instance taken from the Guice injector. Several endpoints are registered twice, once on a
 * regular path and once under /internals, and each pair calls the same LogApi method so both
 * return the same response. List results for activity records, crash reports and node logs are
 * passed through getResponseV2, while single-file downloads wrap the stream in an OK response with
 * a Content-Disposition attachment header. Nodes are addressed by one id string, where version 1
 * uses host and port.
 */
package com.weldero.connectivity.etx.rest.log;

import com.weldero.connectivity.etx.config.GuiceInjector;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.InputStream;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/v2/log")
@Api(value = "/Logs", position = 90, tags = {"Logs"})
public class LogApiV2 {

    // Obtained from the Guice injector when the resource instance is created; it is the only
    // collaborator every endpoint uses.
    LogApi restApi = GuiceInjector.get().getInstance(LogApi.class);

    @GET
    @Path("/server/activity")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(position = 10, value = "Retrieve activity log data in raw format", response = LogRecordV2.class)
    public Response getActivityLogData(@ApiParam(value = "From date in yyyy-mm-dd format", required = false) @QueryParam("where_start_date") String startDate,
                                       @ApiParam(value = "From date in yyyy-mm-dd format", required = false) @QueryParam("where_end_date") String endDate,
                                       @ApiParam(value = "", required = false) @QueryParam("where_max_results") Integer maxResults,
                                       @ApiParam(value = "", required = false) @QueryParam("where_sort_by_field") String sorByField,
                                       @ApiParam(value = "ASC,DESC", required = false) @QueryParam("where_sort_direction") String sorDirection) {
        // All five query parameters are optional and are passed on unchanged, so any of them may
        // be null here, including maxResults, which is a boxed Integer for that reason.
        List<LogRecordV2> entity = restApi.getActivityLogData(startDate, endDate, maxResults, sorByField, sorDirection);
        // The raw record list is not returned directly; getResponseV2 turns it into the Response
        // that JAX-RS sends.
        return restApi.getResponseV2(entity);
    }

    @GET
    @Path("/server/logfiles")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(position = 20, value = "Retrieve a list of server log filenames")
    public String[] getLogFiles() {
        return restApi.getLogFiles();
    }

    @GET
    @Path("/internals/server/logfiles")
    @Produces(MediaType.APPLICATION_JSON)
    public String[] getLogFilesInternal() {
        return restApi.getLogFiles();
    }

    @GET
    @Path("/server/alllogfilesaszip")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @ApiOperation(position = 30, value = "Retrieve content of all server log files as a zip")
    public Response getAllLogFilesAsZipRegular() {
        return restApi.getAllLogFilesAsZip();
    }

    // Mirror of getAllLogFilesAsZipRegular under /internals, with the same Swagger position and
    // description.
    @GET
    @Path("/internals/server/alllogfilesaszip")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @ApiOperation(position = 30, value = "Retrieve content of all server log files as a zip")
    public Response getAllLogFilesAsZipInternal() {
        return restApi.getAllLogFilesAsZip();
    }

    @GET
    @Path("/server/logfiles/{fileName}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @ApiOperation(position = 40, value = "Retrieve content of a server log file")
    public Response getLogFileRegular(@PathParam("fileName") String fileName) {
        return getLogFile(fileName);
    }

    @GET
    @Path("/internals/server/logfiles/{fileName}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @ApiOperation(position = 40, value = "Retrieve content of a server log file")
    public Response getLogFileInternal(@PathParam("fileName") String fileName) {
        return getLogFile(fileName);
    }

    // Shared by the regular and internals file endpoints so both paths build the response from the
    // same LogApi builder.
    private Response getLogFile(String fileName) {
        return restApi.getLogFileResponse(fileName).build();
    }

    @GET
    @Path("/server/stats")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(position = 50, value = "Retrieve server statistics", notes = "")
    public Response getStats() {
        // Unlike the version 1 statistics endpoint, there is no CoreFactory check here; the call
        // goes straight to LogApi.
        return restApi.getStats();
    }

    @GET
    @Path("/node/{nodeId}/crashreports")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(position = 60, value = "Retrieve a list of crash report filenames", notes = "")
    public Response getCrashReportFiles(@PathParam("nodeId") String id) {
        // LogApi returns a raw List here, which getResponseV2 then wraps in the same way as the
        // activity records.
        List result = restApi.getCrashReportFiles(id);
        return restApi.getResponseV2(result);
    }

    @GET
    @Path("/node/{nodeId}/crashreports/{fileName}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @ApiOperation(position = 70, value = "Retrieve a crash report", notes = "")
    public Response getCrashReportFile(@PathParam("nodeId") String id, @PathParam("fileName") String fileName) {
        InputStream file = restApi.getCrashReportFile(id, fileName);
        Response.ResponseBuilder response = Response.ok(file);
        // The file name from the path is placed as given inside the quoted filename, so the client
        // saves the stream under the name it asked for.
        response.header("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        return response.build();
    }

    @GET
    @Path("/node/{nodeId}/logfiles")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(position = 80, value = "Retrieve a list of connection node log files", notes = "")
    public Response getProxyLogFiles(@PathParam("nodeId") String id) {
        // Same list-then-wrap pattern as getCrashReportFiles, for the node's log files.
        List result = restApi.getProxyLogFiles(id);
        return restApi.getResponseV2(result);
    }

    @GET
    @Path("/node/{nodeId}/logfiles/{fileName}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @ApiOperation(position = 90, value = "Retrieve content of a connection node log file", notes = "")
    public Response getProxyLogFile(@PathParam("nodeId") String id, @PathParam("fileName") String fileName) {
        InputStream file = restApi.getProxyLogFile(id, fileName);
        Response.ResponseBuilder response = Response.ok(file);
        // Same attachment header as the crash report download, so node logs are also offered as
        // files to save.
        response.header("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        return response.build();
    }

}
