package com.weldero.connectivity.etx.rest.ugm;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.weldero.connectivity.etx.config.GuiceInjector;
import com.weldero.connectivity.etx.core.model.Role;
import com.weldero.connectivity.etx.rest.ObjectConverter;
import com.weldero.connectivity.etx.rest.RestApi;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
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

/**
 * REST API v2 for roles
 */
public class RolesRestApiV2 {
     /**
      * Looked up from the Guice injector when the resource is constructed, as in the v1 API.
      */
     RolesRestApi restApi = GuiceInjector.get().getInstance(RolesRestApi.class);

    /**
     * Retrieves ETX roles with options for filtering.
     * @param role the value for filtering the roles by name
     * @param permission the value for filtering the roles by permission
     * @param filters response parameters
     * @return a response
     * @throws JsonProcessingException if the response cannot be serialized
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "$$getRoles", response = RoleDetailV2.class)
    public Response getRoles(@ApiParam(required = false) @QueryParam("where_name") String role,
                             @ApiParam(required = false) @QueryParam("where_permission") String permission,
                             @ApiParam(required = false) @QueryParam("response_properties") String filters) throws JsonProcessingException {
        // This is a plain substring test. Any response_properties value that contains
        // "permissions" anywhere, such as "name,permissions", switches to the detailed
        // RoleDetailV2 shape. An absent parameter keeps the short RoleV2 shape.
        boolean includePerm = filters != null && filters.contains("permissions");
        // Both name and permission filters may be null and are passed to the delegate unchanged.
        List<Role> roles = restApi.getRoles(role, permission);
        if (includePerm) {
            List<RoleDetailV2> res = new ArrayList<>();
            // A null result from the delegate produces an empty list in either branch.
            if (roles != null) {
                for (Role r : roles) {
                    res.add(ObjectConverter.toRoleDetailV2(r));
                }
            }
            // Both branches pass the same filters string on, so getResponseV2 can narrow the
            // properties again after the shape is chosen here.
            return restApi.getResponseV2(res, RestApi.ResponseType.roles, filters);
        } else {
            List<RoleV2> res = new ArrayList<>();
            if (roles != null) {
                for (Role r : roles) {
                    res.add(ObjectConverter.toRoleV2(r));
                }
            }
            return restApi.getResponseV2(res, RestApi.ResponseType.roles, filters);
        }
    }

    /**
     * Retrieve a particular role by ID
     * @param id the role id
     * @return a response
     */
    @GET
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "$$getRoleById", response = RoleDetailV2.class)
    public Response getRole(@PathParam("id") String id) {
        RoleDetailV2 entity = restApi.getRole(id, true);
        // This uses the same static helper as createRole, so a fetched role and a newly created
        // one go through one response builder.
        return RolesRestApi.postCreateResponseV2(entity);
    }

    /** Create a role
     * @param create {@link RoleV2Post}
     * @return the response for create method
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation(position = 30, value = "$$createRole", notes = "", response = RoleV2.class)
    public Response createRole(RoleV2Post create) {
        RoleV2 entity = restApi.createRole(create);
        return RolesRestApi.postCreateResponseV2(entity);
    }

    /** Update a role
     * @param id the id of the role to update
     * @param update the {@link RoleV2Put} object containing the modifications
     * @return Response for update method
     */
    @PUT
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(position = 40, value = "$$updateRole", notes = "", response = RoleV2.class)
    public Response updateUserV2(@PathParam("id") String id, RoleV2Put update) {
        RoleV2 entity = restApi.updateRole(id, update);
        // Unlike create, update goes through the delegate's instance method postUpdateResponseV2.
        return restApi.postUpdateResponseV2(entity);
    }

    /**
     * Delete the role
     * @param id the role id
     * @return Response for delete method
     */
    @DELETE
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(position = 50, value = "deleteRole")
    public Response deleteUserV2(@PathParam("id") String id) {
        // The delete result is passed on as is; deleteResponseV2 turns that number into the HTTP
        // response.
        int result = restApi.deleteRole(id);
        return restApi.deleteResponseV2(result);
    }
}
