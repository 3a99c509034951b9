/*
 * Exposes node listing, lookup, settings change and registration under /v1/nodes, with each node
 * addressed by host and port. Each method hands its path and query values straight to a
 * NodesRestApi obtained from the Guice injector and returns the resulting Node or list, which
 * JAX-RS writes as JSON. Flags such as enabled, auth, proxy and run arrive as the strings 0 or 1
 * and are passed on without parsing.
 */
package com.weldero.connectivity.etx.rest.node;

import com.weldero.connectivity.etx.config.GuiceInjector;
import com.weldero.connectivity.etx.core.model.Node;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@SuppressWarnings("unused")
@Path("/v1/nodes")
@Api(position = 10, value = "/Nodes", tags = {"Nodes"})
public class NodesRestApiV1
{
    public NodesRestApiV1() {}

    // Looked up from the Guice injector when this resource instance is built, so every handler
    // here delegates to the NodesRestApi type that NodesRestApiV2 also uses.
    NodesRestApi restApi = GuiceInjector.get().getInstance(NodesRestApi.class);

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @ApiOperation(value = "Get Connection Node list", notes = "", response = Node.class)
    public List<Node> getAllNodes() {
        return restApi.getAllNodes();
    }

    @GET
    @Path("/{host}/{port}")
    @Produces({MediaType.APPLICATION_JSON})
    @ApiOperation(value = "Get Connection Node details", notes = "", response = Node.class)
    public Node getNode(
        @PathParam("host") final String host,
        @PathParam("port") final int port)
    {
        return restApi.getNode(host, port);
    }

    @PUT
    @Path("/{host}/{port}")
    @Produces({MediaType.APPLICATION_JSON})
    @ApiOperation(value = "Change node settings", notes = "", response = Node.class)
    public Node updateNode(
        @PathParam("host") final String host,
        @PathParam("port") final int port,
        @ApiParam(allowableValues = "0,1", required = true) @QueryParam("enabled") final String enabled,
        @ApiParam(allowableValues = "0,1") @QueryParam("auth") final String auth,
        @ApiParam(allowableValues = "0,1") @QueryParam("proxy") final String proxy,
        @QueryParam("altServerHost") final String altServerHost,
        @QueryParam("altClientHost") final String altClientHost)
    {
        // The V1 form reaches only the host-addressed variant of updateNode: the leading argument
        // and the last three are passed as null, so only host, port, the three flags and the two
        // alternate hosts are supplied.
        return restApi.updateNode(
            null,
            host, port,
            enabled, auth, proxy,
            altServerHost,
            altClientHost,
            null, null, null);
    }

    @POST
    @Path("/{host}/{port}")
    @Produces({MediaType.APPLICATION_JSON})
    @ApiOperation(value = "Register new node", notes = "", response = Node.class)
    public Node registerNode(
        @PathParam("host") final String host,
        @PathParam("port") final int port,
        @ApiParam(allowableValues = "0,1") @QueryParam("run") final String run,
        @QueryParam("altServerHost") final String altServerHost,
        @QueryParam("altClientHost") final String altClientHost)
    {
        return restApi.registerNode(host, port, run, altServerHost, altClientHost);
    }
}
