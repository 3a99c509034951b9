/*
 * Publishes the current user's profile, sign-out and auth token operations under /v1/user. Each
 * handler forwards directly to a UserProfileResource obtained from the Guice injector and returns
 * its result unchanged.
 */
package com.weldero.connectivity.etx.rest.profile;

import com.weldero.connectivity.etx.config.GuiceInjector;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.User;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/v1/user")
@Api(position = 30, value = "/user", tags = "Current user profile access")
public class UserProfileResourceV1
{
    public UserProfileResourceV1()
    {
    }

    UserProfileResource restApi = GuiceInjector.get().getInstance(UserProfileResource.class);

    @GET
    @ApiOperation(value = "Get current user profile. If not authenticated, returns null.", response = User.class)
    @Produces({MediaType.APPLICATION_JSON})
    public User getCurrentUser()
    {
        return restApi.getCurrentUser();
    }

    @POST
    @ApiOperation(value = "Sign out user and invalidate the session. Needs parameter do=logout.")
    public Response logout(@Context HttpServletRequest request, @FormParam("do") String action)
    {
        // The servlet request and the raw do form value are both forwarded; per the operation
        // text, signing out needs do=logout.
        return restApi.logout(request, action);
    }

    @POST
    @Path("/token/{name}")
    @Produces({MediaType.TEXT_PLAIN})
    public Response getAuthToken(@PathParam("name") String name, @FormParam("type") String type)
    {
        // The token response is produced as plain text from the type form value.
        return restApi.getAuthToken(type);
    }

    @DELETE
    @Path("/token/{name}")
    public Response deleteToken(@PathParam("name") ETXID id)
    {
        // JAX-RS converts the name segment to an ETXID, so this overload targets one token by id,
        // while the no-argument overload below answers the bare /token path.
        return restApi.deleteToken(id);
    }

    @DELETE
    @Path("/token")
    public Response deleteToken()
    {
        return restApi.deleteToken();
    }
}
