package com.weldero.connectivity.etx.rest.ugm;

import com.weldero.connectivity.etx.config.GuiceInjector;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.Role;
import com.weldero.connectivity.etx.rest.ObjectConverter;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * REST API v1 with endpoint /roles for retrieving user role details
 */
@Path("/v1/roles")
@Api(value = "/roles", tags = "User Roles API")
public class RolesRestApiV1 {
    /**
     * The delegate is looked up from the Guice injector when this resource is constructed, not
     * injected, so each instance gets whatever the injector binds at that moment.
     */
    RolesRestApi restApi = GuiceInjector.get().getInstance(RolesRestApi.class);

    /**
     * Retrieve all user roles
     * @return a list of @{@link RoleV1}
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Retrieve all user roles", responseContainer = "List", response = String.class)
    public List<RoleV1> getRoles() {

        List<Role> roles = restApi.getRoles();
        List<RoleV1> roleV1s = new ArrayList<>();
        // A null list from the delegate produces an empty JSON array, not null.
        if (roles != null) {
            for (Role r : roles) {
                roleV1s.add(ObjectConverter.toRoleV1(r));
            }
        }
        return roleV1s;
    }

    /**
     * Retrieve a particular role by ID
     * @param id ETXID
     * @return @{@link RoleV1}
     */
    @GET
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Retrieve a particular role by id", response = String.class)
    public RoleV1 getRoles(@PathParam("id") ETXID id) {

        // The delegate's result goes straight to the converter, so ObjectConverter decides how a
        // missing role comes out.
        return ObjectConverter.toRoleV1(restApi.getRoles(id));
    }

}
