/*
 * Exposes node runtime deployment and listing as GET endpoints under /v1/node/publish. Path
 * parameters go unchanged to a RuntimePackagesApi-like helper, RuntimeNodePublishApi, that is
 * resolved from the Guice injector when this resource is constructed. Deployment is also a GET, so
 * each request to the update path starts a deployment.
 */
package com.weldero.connectivity.etx.rest.runtime;

import com.weldero.connectivity.etx.config.GuiceInjector;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/v1/node/publish")
@Api(value="/node/publish", tags="Runtime Deployment API")
public class RuntimeNodePublishApiV1{

	RuntimeNodePublishApi restApi = GuiceInjector.get().getInstance(RuntimeNodePublishApi.class);

	@GET
	@Path("/update/{Node}/to/{Version}")
	@Produces({MediaType.APPLICATION_JSON})
	@ApiOperation(value="Deploy a given runtime to a node", notes="")
	public String updateProxy(@PathParam("Node") String nodeid, @PathParam("Version") String version) {
		return restApi.updateProxy(nodeid, version);
	}

	@GET
	@Path("/packages/{Node}")
	@Produces({MediaType.APPLICATION_JSON})
	@ApiOperation(value="List Runtimes deployed on a Node", notes="")
	public List<String> getNodePackages(@PathParam("Node") String nodeId) {
		// The result is a flat list of relative paths, with error lines mixed in where a directory
		// listing failed.
		return restApi.getNodePackages(nodeId);
	}

}
