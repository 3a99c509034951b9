/*
 * Maps GET /v1/appdiscovery to AppDiscoveryRestApi, which it takes from the Guice injector, and
 * returns that list as JSON, with Swagger annotations describing the operation.
 */
package com.weldero.connectivity.etx.rest.appdiscovery;

import com.weldero.connectivity.etx.config.GuiceInjector;
import com.weldero.connectivity.etx.core.model.appdiscovery.NodeApplication;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/v1/appdiscovery")
@Api(value = "/appdiscovery", tags = {"Application Discovery API"})
public class AppDiscoveryRestApiV1 {

    // Looked up from the injector when this resource instance is created; JAX-RS does not inject
    // it.
    AppDiscoveryRestApi restApi = GuiceInjector.get().getInstance(AppDiscoveryRestApi.class);

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Get Applications list", notes = "",response = NodeApplication.class)
    public List<NodeApplication> getAppList() {
        return restApi.getAppList();
    }
}
