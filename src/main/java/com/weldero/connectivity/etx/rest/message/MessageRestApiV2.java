/*
 * Publishes the V2 message endpoints under /v2/messages and forwards each call to a MessageRestApi
 * obtained from the Guice injector. Reading converts core Message objects into MessageV2 copies
 * wrapped by getResponseV2. Sending converts the MessageCreate body into a Message and returns the
 * core's integer result for the chosen node, node group, user, user group or session. Deleting
 * wraps the deleted count with deleteResponseV2.
 */
package com.weldero.connectivity.etx.rest.message;

import com.weldero.connectivity.etx.config.GuiceInjector;
import com.weldero.connectivity.etx.core.model.Message;
import com.weldero.connectivity.etx.utils.BeanUtils;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/v2/messages")
@Api(value = "/Messages", position = 70, tags = {"Messages"})
public class MessageRestApiV2 {

    // Taken from the Guice injector in the field initializer, once per resource instance.
    MessageRestApi restApi = GuiceInjector.get().getInstance(MessageRestApi.class);


    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(position = 10, value = "Retrieve all messages for the current user", response = MessageV2.class)
    public Response getUserMessagesV2(
            @ApiParam(required = false) @QueryParam("markAsRead") Boolean markAsRead) {
        // markAsRead is optional. When it is true, the messages are marked read as a side effect
        // of this GET.
        List<Message> searchResults = restApi.getUserMessages(markAsRead);

        List<MessageV2> entity = new ArrayList<MessageV2>();
        // A null result leaves the list empty, so getResponseV2 receives an empty list rather than
        // null.
        if( searchResults != null ) {

            for (Message message : searchResults) {
                MessageV2 messageGet = new MessageV2();

                // Copies the matching properties of each core message into a fresh MessageV2, with
                // the target first.
                BeanUtils.copyProperties(messageGet,message);

                entity.add(messageGet);
            }
        }


        return restApi.getResponseV2(entity);
    }

    @POST
    @Path("/node/{nodeId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation(position = 20, value = "Send a message to all users who have a session running on a node", notes = "")
    public Integer sendMessageToNode(@PathParam("nodeId") String nodeId, MessageCreate messageCreate) {

        // The body is converted first. sendMessageToNode then validates the converted Message and
        // resolves nodeId.
        Message message = restApi.convertToMessage(messageCreate);

        return restApi.sendMessageToNode(nodeId,message);
    }

    @POST
    @Path("/nodegroup/{nodeGroupId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation(position = 30, value = "Send a message to all users who have a session running on a node group", notes = "")
    public Integer sendMessageToNodeGroup(@PathParam("nodeGroupId") String nodeGroupId, MessageCreate messageCreate) {

        Message message = restApi.convertToMessage(messageCreate);

        // Same convert-then-delegate flow as sendMessageToNode, with the node group id parsed and
        // checked by MessageRestApi.
        return restApi.sendMessageToNodeGroup(nodeGroupId,message);
    }

    @POST
    @Path("/user/{userId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation(position = 40, value = "Send a message to a user", notes = "")
    public Integer sendMessageToUser(@PathParam("userId") String userId, MessageCreate messageCreate) {

        Message message = restApi.convertToMessage(messageCreate);

        // Same flow, with the user id string parsed and the user looked up by MessageRestApi.
        return restApi.sendMessageToUser(userId,message);
    }

    @POST
    @Path("/usergroup/{userGroupId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation(position = 50, value = "Send a message to a user group", notes = "")
    public Integer sendMessageToUserGroup(@PathParam("userGroupId") String userGroupId, MessageCreate messageCreate) {

        Message message = restApi.convertToMessage(messageCreate);

        return restApi.sendMessageToUserGroup(userGroupId,message);
    }

    @POST
    @Path("/session/{sessionId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation(position = 60, value = "Send a message to the owner of a session", notes = "")
    public Integer sendMessageToSession(@PathParam("sessionId") String sessionId, MessageCreate messageCreate) {

        Message message = restApi.convertToMessage(messageCreate);

        // Same convert-then-delegate flow, targeting the session whose id is given in the path.
        return restApi.sendMessageToSession(sessionId,message);
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(position = 70, value = "Delete all read messages for the current user")
    public Response deleteUserMessages() {

        // Deletes only messages that were already read, and passes their count to
        // deleteResponseV2.
        int result = restApi.deleteUserMessages();
        return restApi.deleteResponseV2(result);
    }

    @DELETE
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(position = 80, value = "Delete a message for the current user")
    public Response deleteUserMessages( @PathParam("id") String messageId) {

        // Deletes one message by id. An unknown id, or a delete that removes nothing, is handled
        // inside MessageRestApi before any count reaches deleteResponseV2.
        int result = restApi.deleteUserMessages(messageId);
        return restApi.deleteResponseV2(result);
    }
}
