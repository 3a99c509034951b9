/*
 * JAX-RS resource under /v2/apikeys that exposes listing, reading, creating and deleting API keys
 * over HTTP. Every handler calls the ApiKeysRestApi instance fetched from the Guice injector when
 * this object is built, not its own inherited methods. Results are wrapped by getResponseV2,
 * postCreateResponseV2 or deleteResponseV2. Each create operation exists twice: as form
 * parameters, marked hidden in the Swagger annotations, and as a JSON ApiKeyV2Post body.
 */
package com.weldero.connectivity.etx.rest.apikeys;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.weldero.connectivity.etx.config.GuiceInjector;
import com.weldero.connectivity.etx.core.model.RestAuthToken;
import com.weldero.connectivity.etx.rest.RestApi;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/v2/apikeys")
@Api(position = 68, value = "/apikeys", tags = { "API keys" })
public class ApiKeysRestApiV2 extends ApiKeysRestApi {

    // All API comes from ApiKeysRestApi
    ApiKeysRestApi restApi = GuiceInjector.get().getInstance(ApiKeysRestApi.class);

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(position = 10, value = "$$getApiKeysValue", notes = "$$getApiKeysNotes", response = ApiKeyV2.class)
    public Response getApiKeys(
            @ApiParam(required = false, allowableValues = "Active,Used,Expired") @QueryParam("where_status") String status,
            @ApiParam(required = false, allowableValues = "Single,Multiple") @QueryParam("where_type") String type,
            @ApiParam(required = false, allowableValues = "0,1", value = "0: Return objects owned by the user.  1: Return objects owned by all users.") @QueryParam("where_all_users") String allUsers,
            @ApiParam(required = false) @QueryParam("response_properties") String filters
            ) throws JsonProcessingException {
        List<RestAuthToken> result = null;
        // Only the text "1" selects all users, by passing a null userId, which needs
        // APIApiKeysRead; any other value, or none, lists the caller's own keys.
        if ("1".equalsIgnoreCase(allUsers)) {
            result = restApi.getUserRestAuthTokens(null, status, type);
        } else {
            result = restApi.getUserOwnedRestAuthTokens(status, type);
        }
        List<ApiKeyV2> entity = restApi.convert(result);
        // The response_properties text is passed on as filters for the apiKeys response type.
        return restApi.getResponseV2(entity, RestApi.ResponseType.apiKeys, filters);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(position = 20, value = "$$getApiKeyValue", notes = "$$getApiKeyNotes", response = ApiKeyV2.class)
    @Path("/{id}")
    public Response getApiKey(@PathParam("id") String id) {
        // Ownership and permission checks, and the not-found error, happen inside
        // getUserRestAuthTokenById before conversion.
        RestAuthToken result = restApi.getUserRestAuthTokenById(id);
        ApiKeyV2 entity = restApi.convertToApiKeyV2(result);
        return restApi.getResponseV2(entity);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "$$getUserApiKeyValue", notes = "$$getUserApiKeyNotes", response = ApiKeyV2.class)
    @Path("/user/{userId}")
    public Response getUserApiKey(@PathParam("userId") String userId) {
        // No status or type filter is applied, so every key of that user is listed.
        List<RestAuthToken> result = restApi.getUserRestAuthTokens(userId, null, null);
        List<ApiKeyV2> entity = restApi.convert(result);
        return restApi.getResponseV2(entity);
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(position = 30, hidden = true, value = "$$postApiKeysValue", notes = "$$postApiKeysNotes", response = ApiKeyV2.class)
    public Response createApiKey(
            @FormParam("expiration") String expiration,
            @FormParam("type") String type) {
        // The key is always created for the caller; expiration and type arrive as form fields and
        // may be null.
        ApiKeyV2 entity = restApi.createOwnedApiKey(expiration, type);
        // postCreateResponseV2 is called through the class, not the injected instance.
        return ApiKeysRestApi.postCreateResponseV2(entity);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(position = 30, value = "$$postApiKeysValue", notes = "$$postApiKeysNotes", response = ApiKeyV2.class)
    public Response createApiKeyByJson(@ApiParam("$$postApiKeysParams") ApiKeyV2Post apiKey) {
        ApiKeyV2 entity = null;
        // A missing JSON body leaves apiKey null, so null expiration and type are passed on and
        // validated by createApiKey like any other input.
        if (apiKey != null) {
            entity = restApi.createOwnedApiKey(apiKey.getExpiry(), apiKey.getType());
        } else {
            entity = restApi.createOwnedApiKey(null, null);
        }
        return ApiKeysRestApi.postCreateResponseV2(entity);
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(position = 40, hidden = true, value = "$$postApiKeysOnBehalfUserValue", notes = "$$postApiKeysOnBehalfUserNotes", response = ApiKeyV2.class)
    @Path("/user/{userId}")
    public Response createApiKeyOnBehalfOfUser(@PathParam("userId") String userId,
                                               @FormParam("expiration") String expiration,
                                               @FormParam("type") String type) {
        // Unlike the owned variant, this needs APIApiKeysCreate and targets the userId from the
        // path.
        ApiKeyV2 entity = restApi.createUserApiKey(userId, expiration, type);
        return ApiKeysRestApi.postCreateResponseV2(entity);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(position = 40, value = "$$postApiKeysOnBehalfUserValue", notes = "$$postApiKeysOnBehalfUserNotes", response = ApiKeyV2.class)
    @Path("/user/{userId}")
    public Response createApiKeyOnBehalfOfUserByJson(@PathParam("userId") String userId,
                                                     @ApiParam("$$postApiKeysParams") ApiKeyV2Post apiKey) {
        ApiKeyV2 entity = null;
        // A missing body again falls back to null expiry and type, which createApiKey checks for
        // the target user.
        if (apiKey != null) {
            entity = restApi.createUserApiKey(userId, apiKey.getExpiry(), apiKey.getType());
        } else {
            entity = restApi.createUserApiKey(userId, null, null);
        }
        return ApiKeysRestApi.postCreateResponseV2(entity);
    }

    @DELETE
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(position = 50, value = "$$deleteApiKeyValue", notes = "$$deleteApiKeyNotes")
    public Response deleteApiKeyV2(@PathParam("id") String id) {
        // The count of removed tokens goes straight into the delete response.
        int result = restApi.deleteApiKey(id);
        return restApi.deleteResponseV2(result);
    }
}
