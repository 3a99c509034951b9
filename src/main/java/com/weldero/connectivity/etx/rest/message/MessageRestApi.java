/*
 * Carries out the message REST operations for the current user on top of the core EtxApi from
 * CoreFactory. Each send method validates the body, turns the id string into an ETXID with
 * toETXID, looks up the target node, node group, user, user group or session, and throws a
 * not-exist error if it is missing. The message is then stamped by prepareMessage and handed to
 * the core, whose int result is returned. The read and delete methods work on the current user's
 * message list, and convertToMessage builds a Message from a MessageCreate body.
 */
package com.weldero.connectivity.etx.rest.message;

import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.api.EtxApi;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.Group;
import com.weldero.connectivity.etx.core.model.Message;
import com.weldero.connectivity.etx.core.model.Node;
import com.weldero.connectivity.etx.core.model.NodeGroup;
import com.weldero.connectivity.etx.core.model.SecurityContext;
import com.weldero.connectivity.etx.core.model.User;
import com.weldero.connectivity.etx.core.model.XSession;
import com.weldero.connectivity.etx.rest.RestApi;
import com.weldero.connectivity.etx.rest.RestApiErrors;
import com.weldero.connectivity.etx.utils.BeanUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageRestApi extends RestApi {

    /**
     * A null markAsRead counts as false. When it is true, markRead is called once per message, and
     * the list returned is the one fetched before those calls.
     */
    public List<Message> getUserMessages(Boolean markAsRead) {
        EtxApi api = CoreFactory.getInstance();
        List<Message> readMessages = api.messages().getUserMessages();

        if( markAsRead != null && markAsRead ) {
            for( Message message : readMessages ) {
                api.messages().markRead(message.getId());
            }
        }

        return readMessages;
    }

    /**
     * Sets the sender to the current user's login and the sent time to now, and clears any id the
     * request body carried. It changes the given object and returns that same instance.
     */
    Message prepareMessage(Message message ) {
        ETXID userId = SecurityContext.getCurrentUserId();
        EtxApi api = CoreFactory.getInstance();
        User u = api.users().getUser(userId);

        message.setSender(u.getLogin());
        message.setTimeSent(new Date());
        message.setId(null);
        return message;
    }

    public int sendMessageToNode(String id, Message message) {
        // Validation runs before the id is parsed or looked up, so a bad body is caught before any
        // core lookup is made.
        validateRequestBody(message,"");

        ETXID nodeId = toETXID(id,"Node id");
        EtxApi api = CoreFactory.getInstance();

        Node target = api.nodes().getNode(nodeId);

        // The call below dereferences target, so this line depends on throwNotExistParamException
        // leaving the method when the node is missing.
        if( target == null ) throwNotExistParamException("Node "+id );

        // The id of the looked-up node is passed on, not the parsed nodeId.
        return api.messages().sendMessageToNode(prepareMessage(message), target.getId());
    }

    public int sendMessageToNodeGroup(String id, Message message) {
        validateRequestBody(message,"");
        ETXID nodeGroupId = toETXID(id,"Node group id");
        EtxApi api = CoreFactory.getInstance();

        NodeGroup target = api.nodeGroups().getGroup(nodeGroupId);

        if( target == null ) throwNotExistParamException("Node group "+id );

        return api.messages().sendMessageToNodeGroup(prepareMessage(message), target.getId());
    }

    public int sendMessageToUser(String id, Message message) {
        validateRequestBody(message,"");
        ETXID userId = toETXID(id,"User id");
        EtxApi api = CoreFactory.getInstance();

        User target = api.users().getUser(userId);

        if( target == null ) throwNotExistParamException("User "+id );

        return api.messages().sendMessageToUser(prepareMessage(message), target.getId());
    }

    public int sendMessageToUserGroup(String id, Message message) {
        validateRequestBody(message,"");
        ETXID userGroupId = toETXID(id,"User group id");
        EtxApi api = CoreFactory.getInstance();

        Group target = api.groups().getGroup(userGroupId);

        if( target == null ) throwNotExistParamException("User group "+id );

        return api.messages().sendMessageToGroup(prepareMessage(message), target.getId());
    }

    public int sendMessageToSession(String id, Message message) {
        validateRequestBody(message,"");
        ETXID sessionId = toETXID(id,"Session id");
        EtxApi api = CoreFactory.getInstance();

        // Sessions are looked up through xSession; a null result is handled like a missing target
        // in the other send methods.
        XSession target = api.xSession().getXSessionById(sessionId, false);

        if( target == null ) throwNotExistParamException("Session "+id );

        return api.messages().sendMessageToSession(prepareMessage(message), target.getId());
    }

    /**
     * Only messages that have a read time are deleted, and unread ones are kept. For example, with
     * 5 messages of which 3 are read, three delete calls are made and 3 is returned. The count is
     * the number of delete calls made, not the sum of their results.
     */
    public int deleteUserMessages() {
        EtxApi api = CoreFactory.getInstance();
        List<Message> readMessages = api.messages().getUserMessages();

        List<Message> deletedMessages = new ArrayList<Message>();
        for( Message message : readMessages ) {
            if(message.getTimeRead() != null) {
                api.messages().delete(message.getId());
                deletedMessages.add(message);
            }
        }

        return deletedMessages.size();
    }

    /**
     * A missing message is reported as no content. A delete result of 0 is reported as forbidden,
     * with the error text for accessing other users' data, and any other result is returned
     * unchanged.
     */
    public int deleteUserMessages(String id) {
        ETXID messageId = toETXID(id,"Message id");
        EtxApi api = CoreFactory.getInstance();

        Message msg = api.messages().getMessage(messageId);
        if( msg == null ) throwNoContentException("Message "+id);

        int result = api.messages().delete(msg.getId());
        if( result == 0 ) throwForbiddenException(RestApiErrors.notAllowAccessOthersData.getText());

        return result;
    }

    /**
     * A new Message is created only for non-null input. Its fields are then filled by
     * BeanUtils.copyProperties, with the new message as the target and the MessageCreate as the
     * source.
     */
    public Message convertToMessage(MessageCreate messageCreate) {

        Message message = null;
        if(messageCreate != null) {
            message = new Message();
        }

        BeanUtils.copyProperties(message, messageCreate);

        return message;
    }
}
