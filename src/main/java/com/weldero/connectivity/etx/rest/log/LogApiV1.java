/*
 * Exposes the version 1 log REST endpoints under /v1/log, each a thin JAX-RS method that hands its
 * path parameters straight to a LogApi instance taken from the Guice injector. Local server log
 * files are listed and read by file name, server statistics are served on a public path and an
 * internal path, and log and crash report files of a remote node are listed and fetched by host
 * and port. Only the statistics methods check that the core is up before delegating; every other
 * method calls LogApi directly.
 */
package com.weldero.connectivity.etx.rest.log;

import com.weldero.connectivity.etx.config.GuiceInjector;
import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.api.EtxApi;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.InputStream;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/v1/log")
@Api(value = "/log", position = 90, tags = {"Logs"})
public class LogApiV1 {
    // Used only by the statistics endpoints, to record that the core was not ready.
    private static Logger logger = LoggerFactory.getLogger(LogApiV1.class);

    // Resolved from the Guice injector when each resource instance is created, so the injector
    // must be set up before the first request reaches this class; every endpoint delegates to this
    // one object.
    LogApi restApi = GuiceInjector.get().getInstance(LogApi.class);

    @GET
    @Path("/files")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Get list of log files in logger directory")
    public String[] getLogFiles() {
        return restApi.getLogFiles();
    }

    @GET
    @Path("/files/{fileName}")
    @Produces(MediaType.TEXT_PLAIN)
    @ApiOperation(value = "Get log file content")
    public Response getLogFile(@PathParam("fileName") String fileName) {
        // LogApi returns a ResponseBuilder rather than a Response, so the response is built here
        // before JAX-RS sends it as text/plain.
        return restApi.getLogFileResponse(fileName).build();
    }

    @GET
    @Path("/stats")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Get server statistics", notes = "")
    public Response getStats() {
        // The core is checked before delegating. If it is not available, the error is logged and
        // the method returns a Service Unavailable response.
        EtxApi core = CoreFactory.getInstance();
        if (core != null) {
            return restApi.getStats();
        } else {
            logger.error("etx core is not ready!");
        }
        return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
    }

    // Same core check and result as getStats, on an internals path that carries no @ApiOperation
    // annotation.
    @GET
    @Path("/internals/stats")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getStatsInternal() {
        EtxApi core = CoreFactory.getInstance();
        if (core != null) {
            return restApi.getStats();
        } else {
            logger.error("etx core is not ready!");
        }
        return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
    }

    // The port segment binds to an int, so a non-numeric port fails JAX-RS parameter conversion
    // and the call never reaches LogApi.
    @GET
    @Path("node/{host}/{port}/logs")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Get list of log files on node", notes = "")
    public String[] getProxyLogFiles(@PathParam("host") String host, @PathParam("port") int port) {
        return restApi.getProxyLogFiles(host, port);
    }

    @GET
    @Path("node/{host}/{port}/logs/{fileName}")
    @Produces(MediaType.TEXT_PLAIN)
    @ApiOperation(value = "Get node log file content", notes = "")
    public InputStream getProxyLogFile(@PathParam("host") String host, @PathParam("port") int port, @PathParam("fileName") String fileName) {
        // The returned stream is written by the JAX-RS runtime as the text/plain response body.
        return restApi.getProxyLogFile(host, port, fileName);
    }

    @GET
    @Path("node/{host}/{port}/crashreports")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Get list of crash report files on node", notes = "")
    public String[] getCrashReportFiles(@PathParam("host") String host, @PathParam("port") int port) {
        return restApi.getCrashReportFiles(host, port);
    }

    @GET
    @Path("node/{host}/{port}/crashreports/{fileName}")
    @Produces(MediaType.TEXT_PLAIN)
    @ApiOperation(value = "Get crash report file content", notes = "")
    public InputStream getCrashReportFile(@PathParam("host") String host, @PathParam("port") int port, @PathParam("fileName") String fileName) {
        // Same host, port and file name routing as getProxyLogFile, but for crash reports.
        return restApi.getCrashReportFile(host, port, fileName);
    }
}
