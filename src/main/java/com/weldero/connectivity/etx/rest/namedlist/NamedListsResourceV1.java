/*
 * Exposes the named-list lookups as JAX-RS GET endpoints under /v1/namedlists that produce JSON
 * and carry Swagger annotations for the API docs. Each method only delegates to
 * NamedListsResource, so lookups and null handling stay in the superclass.
 */
package com.weldero.connectivity.etx.rest.namedlist;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

@Path("/v1/namedlists")
@Api(value = "/namedlists", tags = {"Named List Items API"})
public class NamedListsResourceV1 extends NamedListsResource {

    @Override
    @GET
    @Produces("application/json")
    @ApiOperation(value = "Get all named list available items", notes = "")
    public List<String> getAllNamedLists() {
        return super.getAllNamedLists();
    }

    @Override
    @GET
    @Path("/{NamedList}")
    @Produces("application/json")
    @ApiOperation(value = "Get a particular named list", notes = "")
    public List<String> getNamedList(@PathParam("NamedList") String namedList) {
        return super.getNamedList(namedList);
    }

}
