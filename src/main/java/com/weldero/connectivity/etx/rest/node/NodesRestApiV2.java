/*
 * Serves /v2/nodes, where nodes are addressed by an id path segment rather than by host and port.
 * Each handler delegates the work to NodesRestApi and also has it build the Response. Status and
 * body shape therefore come from its getResponseV2, putResponseV2, postUpdateResponseV2 and
 * deleteResponseV2 helpers, or from the static postCreateResponseV2 for registration. Reads turn a
 * core Node into NodeV2 with convertToNodeV2 before responding. A POST on an id dispatches on the
 * action query value to session or availability operations.
 */
package com.weldero.connectivity.etx.rest.node;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.weldero.connectivity.etx.config.GuiceInjector;
import com.weldero.connectivity.etx.core.model.Node;
import com.weldero.connectivity.etx.rest.RestApi;
import com.weldero.connectivity.etx.rest.xsession.XSessionV2;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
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

import org.apache.commons.lang.StringUtils;

@SuppressWarnings("unused")
@Path("/v2/nodes")
@Api(position = 10, value = "/Nodes", tags = {"Nodes"})
public class NodesRestApiV2
{
    public NodesRestApiV2()
    {
    }

    NodesRestApi restApi = GuiceInjector.get().getInstance(NodesRestApi.class);

    // Filled by JAX-RS with the current servlet request; registerNode passes it along with the
    // posted body.
    @Context public HttpServletRequest httpRequest;

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @ApiOperation(position = 10, value =  "Retrieve a list of nodes", notes = "", response = NodeRecordV2.class)
    public Response getNodeV2(
        @ApiParam(allowableValues = "Proxy Manager,Authenticator", required = false)
        @QueryParam("where_function") String function,
        @ApiParam(allowableValues =
            "Running (DEPRECATED),Disconnected (DEPRECATED),Paused (DEPRECATED),Stopped (DEPRECATED)," +
            "Disabled,Enabled_Ready,Enabled_Connected,Enabled_PatchQueued,Enabled_Patching," +
            "Enabled_Patched,Enabled_Synchronizing,Enabled_Error",
            required = false)
        @QueryParam("where_status") String status,
        @ApiParam(required = false, value = "$$wildcardsearch")
        @QueryParam("where_platform") String platform,
        @ApiParam(required = false)
        @QueryParam("where_portNumber") Integer portNumber,
        @ApiParam(required = false)
        @QueryParam("where_node_group_id") String nodeGroupId,
        @ApiParam(required = false, allowableValues = "0,1", value = "$$fullDetailDeprecated")
        @QueryParam("where_full_detail") String fullDetail,
        @ApiParam(required = false)
        @QueryParam("response_properties") String filters
        ) throws JsonProcessingException
    {
        // The where_full_detail flag and the response_properties filter together choose the list
        // shape. The result is either full NodeV2 entries or lighter NodeRecordV2 records, both
        // queried with the same five where_ filters and serialized through getResponseV2 with the
        // same filter string.
        if (restApi.showFullDetail(fullDetail, filters))
        {
            List<NodeV2> entity = restApi.getNodes(function, status, platform, portNumber, nodeGroupId);
            return restApi.getResponseV2(entity, RestApi.ResponseType.nodes, filters);
        }
        else
        {
            List<NodeRecordV2> entity = restApi.getSimpleNodes(function, status, platform, portNumber, nodeGroupId);
            return restApi.getResponseV2(entity, RestApi.ResponseType.nodes, filters);
        }
    }

    @GET
    @Path("/{id}")
    @Produces({MediaType.APPLICATION_JSON})
    @ApiOperation(position = 20, value = "Retrieve information about a node", notes = "", response = NodeV2.class)
    public Response getNode(@PathParam("id") String nodeId) {

        // The id lookup yields a core Node, which is converted to the V2 shape before it is
        // wrapped in the response.
        Node searchResult = restApi.getNode(nodeId, true);

        NodeV2 entity = restApi.convertToNodeV2(searchResult);

        return restApi.getResponseV2(entity);
    }

    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @ApiOperation(position = 30, value = "Register a node", notes = "", consumes =MediaType.APPLICATION_JSON, response = NodeV2.class)
    public Response registerNode(NodeV2Post nodeV2Post)
    {
        NodeV2 node = restApi.registerNode(nodeV2Post, httpRequest);

        return NodesRestApi.postCreateResponseV2(node);
    }

    @POST
    @Path("/{id}")
    @Produces({MediaType.APPLICATION_JSON})
    @ApiOperation(position = 40, value = "$$postNodeById", notes = "")
    public Response doActionOnNode(
        @PathParam("id") String nodeId,
        @ApiParam(required = false,
            allowableValues =
                "suspend_all_sessions," +
                "terminate_all_sessions," +
                "enable," +
                "disable")
        @QueryParam("action") String action,
        @ApiParam(required = false)
        @QueryParam("description") String description
        ) {

        // Matching is case-insensitive and starts from the literal, so a missing action is
        // null-safe. With no action the first three checks fail, StringUtils.isEmpty(null) is
        // true, and the node is enabled. The value start is also accepted as enable, and any other
        // value changes nothing but still gets the same response as enable and disable.
        if ("suspend_all_sessions".equalsIgnoreCase(action))
        {
            List<XSessionV2> result = restApi.convertToXSessionV2(restApi.suspendNodeSessions(nodeId, description));
            // The number of sessions returned by suspendNodeSessions, after conversion to
            // XSessionV2, becomes the reported update total.
            return restApi.postUpdateResponseV2(result.size());
        }
        if ("terminate_all_sessions".equalsIgnoreCase(action))
        {
            int total = restApi.terminateAllSessions(nodeId);
            return restApi.postUpdateResponseV2(total);
        }
        if ("disable".equalsIgnoreCase(action))
        {
            restApi.changeNodeAvailability(nodeId, false);
        }
        else if ("start".equalsIgnoreCase(action) || "enable".equalsIgnoreCase(action) || StringUtils.isEmpty(action))
        {
            restApi.changeNodeAvailability(nodeId, true);
        }

        // Enable and disable report null rather than a count, unlike the two session actions,
        // which return early with their totals.
        return restApi.postUpdateResponseV2(null);
    }

    @PUT
    @Path("/{id}")
    @Produces({MediaType.APPLICATION_JSON})
    @ApiOperation(position = 50, value = "Update a node", notes = "", consumes =MediaType.APPLICATION_JSON, response = NodeV2.class)
    public Response updateNode(
        @PathParam("id") String nodeId,
        NodeV2Put nodeUpdate)
    {
        // The NodeV2Put body is applied to the node with this id, and the Node that comes back is
        // converted so the PUT response has the same shape as a GET.
        Node result = restApi.updateNode(nodeId, nodeUpdate);

        NodeV2 entity = restApi.convertToNodeV2(result);

        return restApi.putResponseV2(entity);
    }

    @DELETE
    @Path("/{id}")
    @Produces({MediaType.APPLICATION_JSON})
    @ApiOperation(position = 60, value = "Delete a node", notes = "")
    public Response deleteNode(
        @PathParam("id") String nodeId)
    {
        // The int returned by deleteNode is the only input deleteResponseV2 gets for building the
        // response.
        int result = restApi.deleteNode(nodeId);

        return restApi.deleteResponseV2(result);
    }
}
