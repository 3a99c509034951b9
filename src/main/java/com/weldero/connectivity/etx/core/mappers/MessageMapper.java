/*
 * MyBatis mapper for user messages, mail queue entries and notification queries. A single-argument
 * method without @Param passes its argument as the statement's parameter object, while @Param
 * names such as userId and messageId are what the SQL refers to. ETXID arguments are the type
 * ETXIDTypeHandler is declared for.
 */
package com.weldero.connectivity.etx.core.mappers;

import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.Email;
import com.weldero.connectivity.etx.core.model.Message;
import com.weldero.connectivity.etx.core.model.notification.NodeLoad;
import com.weldero.connectivity.etx.core.model.notification.SuspendedSession;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface MessageMapper {
	List<Message> getMessagesByUserID(ETXID userID);
	Message getMessage(@Param("messageId") ETXID messageID);
	void markRead(@Param("userId") ETXID userID, @Param("messageId") ETXID messageID);
	int deleteUserMessage(@Param("userId") ETXID userID, @Param("messageId") ETXID messageID);
	int deleteUserMessages(@Param("userId") ETXID userID);
	int deleteUserViewedMessages(@Param("userId") ETXID userID);
	int deleteOrphanMessages(@Param("messageId") ETXID messageNULLID);
	
	void addMessage(Message message);
	void sendMessage(@Param("messageId") ETXID messageID, @Param("userId") ETXID userID);
	void sendMessageToGroup(@Param("messageId") ETXID messageID, @Param("groupId") ETXID groupID);
	void sendMessageToNode(@Param("messageId") ETXID messageID, @Param("nodeId") ETXID nodeID);
	void sendMessageToNodeGroup(@Param("messageId") ETXID messageID, @Param("groupId") ETXID groupID);
	int getUnreadMessageCount(@Param("userId") ETXID userID);
	int getWaitingMessageCount();
    int getFailedMessageCount();
	
	void createMailMessage(Email message);
	void updateMailMessage(Email email);
	/**
	 * Returns one Email, so the statement must yield at most one row; MyBatis throws if it finds
	 * more.
	 */
	Email getTopMailMessage(@Param("firstN") int firstN ,@Param("sendDate") Date sendDate);
	void deleteMailMessage(ETXID emailNodeID);
	/**
	 * Returns the number of rows deleted, as the other int-returning delete methods do.
	 */
	int deleteFailedMailMessages(Date boundaryDate);

    List<NodeLoad> selectNtfNodeLoad(@Param("usageLimit") int usageLimit);
    List<SuspendedSession> selectNtfSuspendedSession();
    
    int deleteMessages(Date date);
    int deleteOrphanUserMessages();
	
}
