/*
 * Reads, marks and deletes user messages, and sends them to a user, group, node, node group or
 * session. MessagesApiImpl implements this interface and CoreMessagesApi.
 */
package com.weldero.connectivity.etx.core.api;

import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.Message;

import java.util.List;

/**
 * User messages; CoreMessagesApi adds mail and notifications.
 */
public interface MessagesApi {

    List<Message> getUserMessages();

    Message getMessage(ETXID messageId);

    void markRead(ETXID messageId);

    int delete(ETXID messageId);

    int deleteUserMessages(ETXID userId);

    /**
     * Each send variant targets one recipient kind by ETXID and returns an int.
     */
    int sendMessageToUser(Message msg, ETXID userId);

    int sendMessageToGroup(Message msg, ETXID groupId);

    int sendMessageToNode(Message msg, ETXID nodeId);

    int sendMessageToNodeGroup(Message msg, ETXID groupId);

    int sendMessageToSession(Message msg, ETXID sessionId);

    /**
     * Takes an age in days.
     */
    int cleanMessages(int daysAgo);
}
