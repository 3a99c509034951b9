/*
 * Serves the read-only v1 user-group endpoints under /v1/groups, listing groups, fetching one
 * group and listing a group's users. Each method hands its path id, already bound as an ETXID,
 * straight to a GroupsRestApi instance and returns its result, which the JAX-RS runtime writes out
 * as JSON. No v1 endpoint enriches the group with member strings or counts.
 */
package com.weldero.connectivity.etx.rest.ugm;

import com.weldero.connectivity.etx.config.GuiceInjector;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.Group;
import com.weldero.connectivity.etx.core.model.SimpleUser;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/v1/groups")
@Api(position = 40, value = "/groups", tags = {"User Groups API" })
public class GroupsRestApiV1
{
    // Each instance of this resource gets its own GroupsRestApi from the Guice injector when the
    // field is initialised.
    GroupsRestApi restApi = GuiceInjector.get().getInstance(GroupsRestApi.class);

    @GET
    @Produces( MediaType.APPLICATION_JSON )
    @ApiOperation( "Retrieve list of user groups" )
    public List<Group>  getGroups()
    {
        return restApi.getGroups();
    }

    @GET
    @Path("/{id}")
    @Produces( MediaType.APPLICATION_JSON )
    @ApiOperation( "Retrieve a particular group" )
    public Group  getGroup( @PathParam("id") ETXID groupId )
    {
        return restApi.getGroup( groupId );
    }

    @GET
    @Path("/{id}/users")
    @Produces( MediaType.APPLICATION_JSON )
    @ApiOperation( "Retrieve list of users in a group" )
    public List<SimpleUser>  getGroupUsers( @PathParam( "id" ) ETXID groupId )
    {
        return restApi.getGroupUsers( groupId );
    }

}
