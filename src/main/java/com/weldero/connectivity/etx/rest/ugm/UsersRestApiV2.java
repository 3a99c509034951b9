/*
 * Maps HTTP requests on the /v2/users path to user operations and answers with JSON. Each endpoint
 * is a thin adapter: it passes its path, query or body values to a UsersRestApi instance taken
 * from Guice. It then hands the result to one of that instance's response builders, or to the
 * static create-response builder. Only the register-with-login and logout endpoints use the
 * injected servlet request and response, which they pass on to the delegate.
 */
package com.weldero.connectivity.etx.rest.ugm;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.weldero.connectivity.etx.config.GuiceInjector;
import com.weldero.connectivity.etx.rest.RestApi;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ResponseHeader;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * use only @Context via instance variables.
 */
@Path("/v2/users")
@Api(position=30, value = "/Users", tags = "Users")
public class UsersRestApiV2 {

    /**
     * Resolved from the Guice injector each time an instance of this resource is created, so the
     * delegate's scope and lifetime follow its Guice binding.
     */
    UsersRestApi restApi = GuiceInjector.get().getInstance(UsersRestApi.class);

    /**
     * JAX-RS fills this with the servlet request of the call being served; only registerUserAutoV2
     * and logout read it.
     */
    @Context
    public HttpServletRequest httpRequest;
    /**
     * The servlet response is injected alongside the request; only logout hands it to the
     * delegate.
     */
    @Context
    public HttpServletResponse httpResponse;


    /**
     * Lists users filtered by optional query parameters; each is passed on as a raw string and is
     * null when absent. showFullDetail, given the where_full_detail flag and the
     * response_properties filter, chooses between full UserV2 records and the smaller UserSimpleV2
     * form. Both branches build the response with the same users response type and the same filter
     * string.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(position = 10, value = "Retrieve a list of users", response=UserSimpleV2.class)
    public Response getProfilesV2(
            @ApiParam(required = false)  @QueryParam("where_role") String role,
            @ApiParam(required = false, value = "locale:en,fr,etc") @QueryParam("where_locale") String locale,
            @ApiParam(required = false)  @QueryParam("where_user_group_id") String userGroupId,
            @ApiParam(required = false, value = "$$wildcardsearch")  @QueryParam("where_login") String login,
            @ApiParam(required = false, allowableValues="0,1,2", value = "$$accountStatus")  @QueryParam("where_status") String status,
            @ApiParam(required = false, allowableValues="0,1", value = "$$fullDetailDeprecated") @QueryParam("where_full_detail")  String fullDetail,
            @ApiParam(required = false)  @QueryParam("response_properties") String filters
    ) throws JsonProcessingException {

        if (restApi.showFullDetail(fullDetail,filters)) {
            List<UserV2> userList = restApi.getUsers(role,locale,userGroupId,login,status);
            return restApi.getResponseV2(userList, RestApi.ResponseType.users,filters);
        } else {
            List<UserSimpleV2> simpleList = restApi.getSimpleUsers(role,locale,userGroupId,login,status);
            return restApi.getResponseV2(simpleList, RestApi.ResponseType.users,filters);
        }
    }

    /**
     * JAX-RS prefers this literal segment over the /{id} template below, so a request for /current
     * reaches this method rather than getUserDetailV2.
     */
    @GET
    @Path("/current")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(position = 20, value = "Retrieve current user information", response=UserV2.class)
    public Response getCurrentUser() {
        UserV2 user = restApi.getCurrentUserV2();
        return restApi.getResponseV2(user);
    }

    /**
     * Looks up one user by the raw id path segment; getUserV2 and getResponseV2 decide how an
     * unknown id is reported.
     */
    @GET
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(position = 20, value = "Retrieve information about a user", response=UserV2.class)
    public Response getUserDetailV2(@PathParam("id") String id) {
        UserV2 user = restApi.getUserV2(id);
        return restApi.getResponseV2(user);
    }


    /**
     * Creates a user from the JSON body and answers through the static postCreateResponseV2,
     * whereas the read endpoints use instance response builders.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation(position = 30, value = "Create a user", notes = "", response=UserV2.class)
    public Response registerUserV2(UserV2Post userCreate) {

        UserV2 user = restApi.registerUser(userCreate);
        return UsersRestApi.postCreateResponseV2(user);
    }

    /**
     * Passes the current servlet request together with the body to registerUserAuto; the operation
     * documents a Set-Cookie session cookie in its response.
     */
    @POST
    @Path("/login")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation(position = 30, value = "$$registerFirstLoginUserValue", notes = "$$registerFirstLoginUserNotes", response=UserV2.class
    , responseHeaders=@ResponseHeader(name="Set-Cookie",response=String.class,description="ETX_JSESSIONID_XXXX>=<web session cookie>; Path=/")
    )
    public Response registerUserAutoV2(UserRegisterV2Post userCreate) {

        UserV2 user = restApi.registerUserAuto(httpRequest,userCreate);
        return UsersRestApi.postCreateResponseV2(user);
    }


    /**
     * Calls the delegate's logout with both servlet objects before building the reply. The reply
     * is then built from an empty string, so the body carries no user data.
     */
    @POST
    @Path("/logout")
    @ApiOperation(position = 30, value = "$$logoutValue", notes = "$$logoutNotes")
    public Response logout() {
        restApi.logout(httpRequest, httpResponse);
        return restApi.getResponseV2("");
    }



    /**
     * Applies the JSON body to the user named by the path id and returns the updated record
     * through postUpdateResponseV2.
     */
    @PUT
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(position = 40, value = "Update a user", notes = "", response=UserV2.class)
    public Response updateUserV2(@PathParam("id") String userId, UserV2Put userUpdate) {

        UserV2 user = restApi.updateUser(userId, userUpdate);
        return restApi.postUpdateResponseV2(user);
    }


    /**
     * deleteUser yields an int code rather than an object, and deleteResponseV2 turns that code
     * into the HTTP response.
     */
    @DELETE
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(position = 50, value = "Delete a user")
    public Response deleteUserV2(@PathParam("id") String id) {

        int returnCode = restApi.deleteUser(id);
        return restApi.deleteResponseV2(returnCode);
    }






}
