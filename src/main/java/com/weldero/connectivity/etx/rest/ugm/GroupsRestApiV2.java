/*
 * Serves the v2 user-group endpoints under /v2/usergroups: list, get, create, update, add or
 * remove one member, and delete. Each handler delegates to GroupsRestApi, converts the Group it
 * returns into a GroupV2 with convertToGroupV2, and wraps it in a Response with one of RestApi's
 * getResponseV2, postCreateResponseV2, putResponseV2, postUpdateResponseV2 or deleteResponseV2
 * helpers. Create and update bodies first pass through convertToGroup, which moves the members
 * string into Group's groupMembers. The list endpoint returns either GroupV2 or GroupRecordV2
 * items, depending on the full-detail decision.
 */
package com.weldero.connectivity.etx.rest.ugm;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.weldero.connectivity.etx.config.GuiceInjector;
import com.weldero.connectivity.etx.core.model.Group;
import com.weldero.connectivity.etx.rest.RestApi;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/v2/usergroups")
@Api(position = 40, value = "/UserGroups", tags = {"User groups" })
public class GroupsRestApiV2
{
    // GroupsRestApi is obtained from Guice, as in the v1 resource.
    GroupsRestApi restApi = GuiceInjector.get().getInstance(GroupsRestApi.class);

    @GET
    @Produces( MediaType.APPLICATION_JSON )
    @ApiOperation( position = 10, value = "Retrieve list of user groups", response = GroupRecordV2.class )
    public Response getGroupsV2(@ApiParam( required = false ) @QueryParam( "where_contains_user_id" ) String userId,
                                @ApiParam( required = false, allowableValues = "0,1", value = "$$fullDetailDeprecated" ) @QueryParam( "where_full_detail" ) String fullDetail,
                                @ApiParam( required = false ) @QueryParam( "response_properties" ) String filters ) throws JsonProcessingException
    {
        // showFullDetail decides from both where_full_detail and response_properties, and both
        // branches filter the user id the same way.
        if ( restApi.showFullDetail( fullDetail, filters ))
        {
            // get full detail information
            List<GroupV2> entity = restApi.getGroups(userId);
            // Both branches pass the same ResponseType and the same filters, so only the element
            // type of the list differs.
            return restApi.getResponseV2(entity, RestApi.ResponseType.userGroups, filters );
        }
        else
        {
            // get simple information
            List<GroupRecordV2> entity = restApi.getSimpleGroups(userId);
            return restApi.getResponseV2(entity, RestApi.ResponseType.userGroups, filters );
        }
    }

    @GET
    @Path("/{id}")
    @Produces( MediaType.APPLICATION_JSON )
    @ApiOperation( position = 20, value = "Retrieve information about a user group", response = GroupV2.class  )
    public Response getGroup( @PathParam( "id" ) String groupId )
    {
        // getGroupAndMembers converts the string id and fills in members and counts before the
        // conversion to GroupV2.
        Group searchResult = restApi.getGroupAndMembers( groupId );

        GroupV2 entity = restApi.convertToGroupV2(searchResult);
        return restApi.getResponseV2(entity);
    }

    @POST
    @Produces( MediaType.APPLICATION_JSON )
    @Consumes( MediaType.APPLICATION_JSON )
    @ApiOperation( position = 30, value = "Create a user group", response = GroupV2.class )
    public Response createUserGroup( GroupCreate groupCreate )
    {
        // The GroupCreate body is changed during conversion, since its members are set to "0".
        Group group = restApi.convertToGroup(groupCreate);

        Group newResource = restApi.createUserGroup( group );

        GroupV2 entity = restApi.convertToGroupV2(newResource);

        // Called through the class name rather than the restApi instance, unlike the other
        // handlers.
        return GroupsRestApi.postCreateResponseV2(entity);
    }

    @PUT
    @Path( "/{id}" )
    @Produces( MediaType.APPLICATION_JSON )
    @Consumes( MediaType.APPLICATION_JSON )
    @ApiOperation( position = 40, value = "Update a user group", response = GroupV2.class )
    public Response updateUserGroup( @ApiParam( value = "user group id", required = true ) @PathParam( "id" ) String userGroupId,
                                     GroupUpdate groupUpdate )
    {
        // The path id is passed separately and is what the update uses to find the group.
        Group group = restApi.convertToGroup(groupUpdate);

        Group newResource = restApi.updateUserGroup( userGroupId, group );

        GroupV2 entity = restApi.convertToGroupV2(newResource);

        return restApi.putResponseV2(entity);
    }

    @POST
    @Path( "/{groupId}/members/addbyid/{userId}" )
    @Produces( MediaType.APPLICATION_JSON )
    @Consumes( MediaType.APPLICATION_JSON )
    @ApiOperation( position = 40, value = "Add a user group member", response = GroupV2.class )
    public Response addUserGroupMember( @ApiParam( value = "user group id", required = true ) @PathParam( "groupId" ) String userGroupId,
                                        @ApiParam( value = "user id", required = true ) @PathParam("userId") String userId )
    {
        // The "add" flag makes updateUserGroupMember add the user; the delete handler below sends
        // "delete", which takes the removal branch.
        Group newResource = restApi.updateUserGroupMember( "add", userGroupId, userId );

        GroupV2 entity = restApi.convertToGroupV2(newResource);

        return restApi.postUpdateResponseV2(entity);
    }

    @POST
    @Path( "/{groupId}/members/removebyid/{userId}" )
    @Produces( MediaType.APPLICATION_JSON )
    @Consumes( MediaType.APPLICATION_JSON )
    @ApiOperation( position = 40, value = "Delete a user group member", response = GroupV2.class )
    public Response deleteUserGroupMember( @ApiParam( value = "user group id", required = true ) @PathParam( "groupId" ) String userGroupId,
                                           @ApiParam( value = "user id", required = true ) @PathParam("userId") String userId )
    {
        // Any flag other than "add" removes the user; "delete" is used here.
        Group newResource = restApi.updateUserGroupMember( "delete", userGroupId, userId );

        GroupV2 entity = restApi.convertToGroupV2(newResource);

        return restApi.postUpdateResponseV2(entity);
    }

    @DELETE
    @Path("/{id}")
    @Produces( MediaType.APPLICATION_JSON )
    @ApiOperation( position = 50, value = "Delete a user group" )
    public Response deleteGroup( @PathParam("id") String groupId )
    {
        // The int from removeGroup is passed unchanged to deleteResponseV2.
        int result = restApi.deleteGroup( groupId );
        return restApi.deleteResponseV2(result);
    }

}
