/*
 * Exposes the v1 raw-sessions report as a plain-text CSV stream at GET /v1/reports/raw, handing
 * the date range and header flag to a ReportsResource obtained from the Guice injector.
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

@Path("/v1/reports")
@Api(position = 80, value = "/Reports", tags = {"Reports"})
public class ReportsResourceV1 {

    ReportsResource restApi = GuiceInjector.get().getInstance(ReportsResource.class);

    @GET
    @Path("/raw")
    @ApiOperation("Get raw sessions data in comma separated (CSV) format.")
    @Produces(MediaType.TEXT_PLAIN)
    public InputStream getRawData(
            @ApiParam(value = "From date in yyyy-mm-dd format", required = true)
            @QueryParam("from") String from,
            @ApiParam(value = "To date in yyyy-mm-dd format", required = true)
            @QueryParam("to") String to,
            @ApiParam(value = "Suppress header line", required = false, defaultValue = "false")
            @QueryParam("suppressHeader") boolean suppressHeader) {

        // Only from, to and suppressHeader reach the shared report method, and the six trailing
        // arguments are null. A request without suppressHeader arrives as false, the primitive
        // default.
        return restApi.getRawData(from, to, suppressHeader, null, null, null, null, null, null);
    }
}
