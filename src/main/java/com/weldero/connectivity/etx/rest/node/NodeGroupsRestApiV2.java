/*
 * Exposes node group listing, lookup, creation, update, deletion and membership changes as JSON
 * REST endpoints under /v2/nodegroups. Every handler hands the real work to one NodeGroupsRestApi
 * instance that is fetched when the resource is built. A request body or path value becomes a core
 * NodeGroup, and the delegate performs the operation on it. The resulting NodeGroup is converted
 * to a NodeGroupV2, and the delegate then wraps it in a Response. Only the listing endpoint can
 * return lightweight records instead of full objects, and it picks between them from its query
 * parameters.
 */
package com.weldero.connectivity.etx.rest.node;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.weldero.connectivity.etx.config.GuiceInjector;
import com.weldero.connectivity.etx.core.model.NodeGroup;
import com.weldero.connectivity.etx.rest.RestApi;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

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
import javax.ws.rs.core.Response;

@Path("/v2/nodegroups")
@Api(position = 20, value = "/NodeGroups", tags = "Node groups")
public class NodeGroupsRestApiV2 {

	/**
	 * Shared delegate for every endpoint of this instance. It is assigned once in the constructor
	 * and never reassigned in this class.
	 */
	NodeGroupsRestApi restApi;
	
	/**
	 * The constructor takes no parameters, so the delegate cannot be passed in. It is looked up
	 * from the application's Guice injector as soon as the resource is created.
	 */
	public NodeGroupsRestApiV2() {
		restApi = GuiceInjector.get().getInstance(NodeGroupsRestApi.class);
	}
	
	@GET
	@Produces({"application/json"})
	@ApiOperation(value = "Retrieve a list of node groups", position = 10, notes = "", response = NodeGroupRecordV2.class)
	public Response getNodeGroupsV2(
			@ApiParam(required = false) @QueryParam("containsNodeId") String nodeId,
			@ApiParam(value = "$$fullDetailDeprecated", required = false, allowableValues="0,1") @QueryParam("where_full_detail") String fullDetail,
			@ApiParam(required = false) @QueryParam("response_properties") String filters
		)
			throws JsonProcessingException {
		// showFullDetail weighs the where_full_detail flag together with the response_properties
		// filter. When it returns true, full NodeGroupV2 objects are built; otherwise the cheaper
		// NodeGroupRecordV2 records are built. The containsNodeId value is passed unchanged to
		// both lookups. Both lists then go through the same getResponseV2 call with the same
		// filters, so the response type and filtering do not depend on the branch taken.
		if (restApi.showFullDetail(fullDetail, filters)) {
			List<NodeGroupV2> entity = restApi.getNodeGroups(nodeId); 
			return restApi.getResponseV2(entity, RestApi.ResponseType.nodeGroups, filters);
		} 
		else {
			List<NodeGroupRecordV2> entity = restApi.getSimpleNodeGroups(nodeId); 
			return restApi.getResponseV2(entity, RestApi.ResponseType.nodeGroups, filters);
		}
	}
	
	@GET
	@Path("/{id}")
	@Produces({"application/json"})
	@ApiOperation(value = "Retrieve information about a node group", position = 20, notes = "", response = NodeGroupV2.class)
	public Response getNodeGroupV2(
			@ApiParam(value = "node group id", required = true) @PathParam("id") String Id
			) {

		// Looks up the group by its path id and converts it to the V2 shape. The single-object
		// getResponseV2 overload takes no filters, because this endpoint reads no
		// response_properties parameter.
		NodeGroup searchResult = restApi.getNodeGroup(Id);
        NodeGroupV2 entity = restApi.convertToNodeGroupV2(searchResult);
        return restApi.getResponseV2(entity);
    	
	}
	
	@POST
	@Produces({"application/json"})
	@Consumes({"application/json"})
	@ApiOperation(value = "Create a node group", position = 30, notes = "", response = NodeGroupV2.class)
	public Response createNodeGroup(NodeGroupV2Post nodeGroupCreate) {
		// make a NodeGroup from the posted IDENT properties
		NodeGroup nodeGroup = restApi.convertToNodeGroup(nodeGroupCreate);
		// create the NodeGroup
		NodeGroup newResource = restApi.createNodeGroup(nodeGroup);
		// Convert the NodeGroup to an IDENT representation
		NodeGroupV2 entity = restApi.convertToNodeGroupV2(newResource);
		 // Return the created resource
        return NodeGroupsRestApi.postCreateResponseV2(entity);
	}
	
	@POST
	@Path("/{nodeGroupId}/members/addbyid/{nodeId}")
	@Produces({"application/json"})
	@Consumes({"application/json"})
	@ApiOperation(value = "Add a node group member", position = 32, notes = "", response = NodeGroupV2.class)
	public Response addNodeGroupMember(
			@ApiParam(value = "node group id", required = true ) @PathParam("nodeGroupId") String nodeGroupId, 
			@ApiParam(value = "node id", required = true ) @PathParam("nodeId") String nodeId) {
		
		// The literal operation "add" tells the shared updateNodeGroupMember routine which change
		// to make, and the removal endpoint below passes "delete" to the same routine. Both
		// endpoints reply with the whole updated group rather than only the affected member.
		NodeGroup newResource = restApi.updateNodeGroupMember("add", nodeGroupId, nodeId);
        // Convert the NodeGroup to an IDENT representation
        NodeGroupV2 entity = restApi.convertToNodeGroupV2(newResource);
        // Return the response
        return restApi.postUpdateResponseV2(entity);
	}

	@POST
	@Path("/{nodeGroupId}/members/removebyid/{nodeId}")
	@Produces({"application/json"})
	@Consumes({"application/json"})
	@ApiOperation(value = "Delete a node group member", position = 34, notes = "", response = NodeGroupV2.class)
	public Response deleteNodeGroupMember(
			@ApiParam(value = "node group id", required = true ) @PathParam("nodeGroupId") String nodeGroupId, 
			@ApiParam(value = "node id", required = true ) @PathParam("nodeId") String nodeId) {
		
		NodeGroup newResource = restApi.updateNodeGroupMember("delete", nodeGroupId, nodeId);
        // Convert the NodeGroup to an IDENT representation
        NodeGroupV2 entity = restApi.convertToNodeGroupV2(newResource);
        // Return the response
        return restApi.postUpdateResponseV2(entity);
	}

	/**
	 * The group to change is named by the path id, not by the body. The id is passed to
	 * updateNodeGroup next to the NodeGroup built from the body, and putResponseV2 builds the
	 * reply from the group that comes back.
	 */
	@PUT
	@Path("/{id}")
	@Produces({"application/json"})
	@Consumes({"application/json"})
	@ApiOperation(value = "Update a node group", position = 30, notes = "", response = NodeGroupV2.class)
	public Response updateNodeGroup(
			@ApiParam(value = "node group id", required = true ) @PathParam("id") String id,
			NodeGroupV2Put nodeGroupPut) {
		
		// make a NodeGroup from the put IDENT object
		NodeGroup nodeGroup = restApi.convertToNodeGroup(nodeGroupPut);
		// update the nodegroup
		NodeGroup newResource = restApi.updateNodeGroup(id, nodeGroup);
		// Convert the NodeGroup to a IDENT Node representation
        NodeGroupV2 entity = restApi.convertToNodeGroupV2(newResource);
        // Return the response
        return restApi.putResponseV2(entity);
	}
	
	@DELETE
	@Path("/{id}")
	@Produces({"application/json"})
	@ApiOperation(value = "Delete a node group", position = 50, notes = "")
	public Response deleteNodeGroup(
			@ApiParam(value = "node group id", required = true) @PathParam("id") String id
			) {
		
		// Delete the NodeGroup and build the response from the result
		int result = restApi.deleteNodeGroup(id);
        // deleteNodeGroup returns an int instead of a group, and deleteResponseV2 alone decides
        // the response from that number.
        return restApi.deleteResponseV2(result);
	}	
	
}
