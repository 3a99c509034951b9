/*
 * JAX-RS resource at /v1/users, with Swagger annotations, that forwards each call to a
 * UsersRestApi instance. Profiles are listed with GET, created with POST and updated with PUT, and
 * the create and update calls take their fields as form parameters. GET on /{login} returns a
 * single profile. The role and locale lists in the annotations only document the accepted values;
 * the real checks happen in UsersRestApi.
 */
package com.weldero.connectivity.etx.rest.ugm;

import com.weldero.connectivity.etx.config.GuiceInjector;
import com.weldero.connectivity.etx.core.model.User;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

/**
 * UsersRestApiV1, contains entry point (resource) and annotations for access to API requests
 */
@Path("/v1/users")
public @Api(position = 40, value = "/users", tags = {"User profiles access"})
class UsersRestApiV1 {
    
	// Taken from Guice when each resource object is created, not per call.
	UsersRestApi restApi = GuiceInjector.get().getInstance(UsersRestApi.class);

    @GET
    @ApiOperation(value = "Retrieve a list of all user profiles")
    @Produces("application/json")   
    public List<User> getProfiles() {
    	return restApi.getProfiles();
	}

    @POST
    @Produces("application/json")    
    @ApiOperation(value = "Create user profile", notes ="Only Full Admin can create any user profiles. Other users can populate own profile only")
    public User registerUser(    		    		
	    	@FormParam ("login") @ApiParam(required = false) String login, 
	    	@FormParam ("name") @ApiParam(required = false) String name, 
	    	@FormParam ("email") @ApiParam(required = false) String email, 
	    	@FormParam ("locale") @ApiParam(required = false, allowableValues="de,en,es,fr,it,ko,ja,zh,tw") String locale, 
	    	@FormParam ("role") @ApiParam(required = false, allowableValues="AdminFullAccess,AdminReadOnly,SessionManager,TechnicalSupport,User") String role, 
	    	@FormParam ("groups") @ApiParam(required = false) String groups) {

    	// Uses the overload without a disabled flag, so the disabled state isn't set from this
    	// endpoint.
    	return restApi.registerUser(login, name, email, locale, role, groups);    			
}

    @PUT
   	@Produces("application/json")    		
	@ApiOperation(value = "Update user profile", notes ="Only Full Admin can edit any user profiles. Other users can change own profile only")
	public User updateUser(
			@FormParam ("login") @ApiParam (required = false) String login, 
			@FormParam ("name") @ApiParam (required = false) String name, 
			@FormParam ("email") @ApiParam (required = false) String email, 
			@FormParam ("locale") @ApiParam(required = false, allowableValues="de,en,es,fr,it,ko,ja,zh,tw") String locale, 			
			@FormParam ("role") @ApiParam(required = false, allowableValues="AdminFullAccess,AdminReadOnly,SessionManager,TechnicalSupport,User") String role, 
			@FormParam ("groups") @ApiParam (required = false) String groups) {
		
		// The id is null, so the user is found by login, and the same login is then written back.
		// That means this endpoint can't rename a user; it updates the other fields of the user
		// with that login.
		return restApi.updateUser(null, login, name, email, locale, role, groups);
	}

	@GET
	@Path("/{login}")    
	@Produces("application/json")   
	@ApiOperation(value = "Retrieve user profile by login name")    
	public User getUserDetail(@PathParam ("login") String login) {
		// A soft-deleted user gives not-found, just like a missing one.
		return restApi.getUserDetail(login);
	}

}
