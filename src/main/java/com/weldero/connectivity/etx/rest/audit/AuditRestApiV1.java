/*
 * Exposes GET /v1/audit as JSON. It takes start, maxResults, sortByField and sortDirection query
 * parameters and the raw servlet request, and forwards them all to AuditRestApi.getLog. The
 * operation notes list the sortable fields and the extra query parameters that are read as
 * filters.
 */
package com.weldero.connectivity.etx.rest.audit;

import com.weldero.connectivity.etx.config.GuiceInjector;
import com.weldero.connectivity.etx.core.model.LogRecord;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

@Path("/v1/audit")
@Api(value = "/audit", tags = {"Audit API"})
public class AuditRestApiV1 {

    AuditRestApi restApi = GuiceInjector.get().getInstance(AuditRestApi.class);

    // The filter names here mirror AuditRestApi.getFilters; a field added there appears in the API
    // description only if it is added here too.
    @GET
    @ApiOperation(value = "Get Audit Log", notes = "Available order fields are:\n" +
            " type,eventTime,messageId,userName,ip,nodeName,displayNumber,sessionId.</br>" +
            "Data filters available as additional query params are:</p>" +
            "from_date - date yyyy-mm-dd or yyyy-mm-dd hh:mm:ss</br>" +
            "to_date - date yyyy-mm-dd or yyyy-mm-dd hh:mm:ss</br>" +
            "messageId - integer</br>" +
            "userName - string, treated as like search</br>" +
            "nodeName - string, treated as like search</br>" +
            "type - I,W,E,F for Info, Warning, Error and Fatal</br>" +
            "ip - string, treated as like search</br>" +
            "displayNumber - integer</br>" +
            "sessionId - integer</br>" +
            "objectType - User,Profile,Node,Group</br>" +
            "objectId - integer, should be used in conjunction with objectType only")
    @Produces(MediaType.APPLICATION_JSON)
    public List<LogRecord> getLog(
            @ApiParam(defaultValue = "1", value = "search from the row of $start ", required = false) @QueryParam("start") int start,
            @ApiParam(defaultValue = "25", value = "Default value for maxResults is 25", required = false) @QueryParam("maxResults") int count,
            @QueryParam("sortByField") String sortByField,
            @QueryParam("sortDirection") String sortDirection,
            @Context HttpServletRequest request) {
        // maxResults arrives as count. The ApiParam default values only describe the API; JAX-RS
        // gives 0 to an absent int query parameter, and that 0 is what getLog receives.
        return restApi.getLog(start, count, sortByField, sortDirection, request);
    }
}
