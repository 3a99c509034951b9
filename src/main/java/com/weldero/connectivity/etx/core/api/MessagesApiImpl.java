/*
 * Stores in-app messages and delivers them to one user, a user group, a node, a node group or a
 * single session, and builds notification messages and emails from localized templates. Templates
 * come from the notifications resource bundles and are cached in a static map keyed by type and
 * upper-cased locale; the cache is filled whenever it is found empty. Each send path first stores
 * the message and its recipient link through MessageMapper, then publishes a MessageArrived event
 * per user, notifies the cluster, pushes to nodes and finally routes an email copy. Emails are
 * either stored through createMailMessage or sent at once over SMTP, and a partly failed send
 * stores a new record holding only the unsent recipients.
 */
package com.weldero.connectivity.etx.core.api;

import com.google.inject.Inject;
import com.weldero.connectivity.etx.core.CoreUtils;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.daemons.ClusterManager;
import com.weldero.connectivity.etx.core.events.CoreUserEvent;
import com.weldero.connectivity.etx.core.events.EventType;
import com.weldero.connectivity.etx.core.mappers.MessageMapper;
import com.weldero.connectivity.etx.core.mappers.UserGroupsMapper;
import com.weldero.connectivity.etx.core.mappers.XMapperWrapper;
import com.weldero.connectivity.etx.core.model.ApiErrors;
import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.Email;
import com.weldero.connectivity.etx.core.model.MailMessage;
import com.weldero.connectivity.etx.core.model.Message;
import com.weldero.connectivity.etx.core.model.NotificationTemplate;
import com.weldero.connectivity.etx.core.model.NotificationType;
import com.weldero.connectivity.etx.core.model.Permission;
import com.weldero.connectivity.etx.core.model.Role;
import com.weldero.connectivity.etx.core.model.SecurityContext;
import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.core.model.SimpleUser;
import com.weldero.connectivity.etx.core.model.User;
import com.weldero.connectivity.etx.core.model.UserNtfSettings;
import com.weldero.connectivity.etx.core.model.XSession;
import com.weldero.connectivity.etx.core.share.BaseUtils;
import com.weldero.connectivity.etx.core.utils.DateFormat;
import com.weldero.connectivity.etx.core.utils.ExceptionHelper;
import com.weldero.connectivity.etx.core.utils.PatternFactory;
import com.weldero.connectivity.etx.libs.txpm.QueryType;
import com.weldero.connectivity.etx.security.AllowOnlyWith;
import com.weldero.connectivity.etx.server.ServerFactory;
import com.weldero.connectivity.etx.utils.SmtpSender;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;

import org.mybatis.guice.transactional.Transactional;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessagesApiImpl implements CoreMessagesApi {
	private static Logger logger = LoggerFactory.getLogger(MessagesApiImpl.class);
	/**
	 * Pattern for the send time printed in the email footer built by renderEmail.
	 */
	public final static DateFormat FORMATTER = new DateFormat("yyyy-MM-dd HH:mm:ssZ");

	/**
	 * Supplies the event service, cluster notification, sessions, nodes, user notification
	 * settings and server settings used by the send paths below.
	 */
	@Inject
	private EtxCore _core;

	@Inject
	private MessageMapper messageMapper;

	@Inject
	private UserGroupsMapper userMapper;

	@Inject
	private XMapperWrapper xMapper;

	/**
	 * Holds a title and body as String.format patterns with positional placeholders such as %1$s.
	 * fmt returns "" for a null pattern, and the cast to Object[] makes each string its own format
	 * argument.
	 */
	private class TemplateData {
		private String title;
		private String body;

		String getTitle(String... params) {
			return fmt(title, params);
		}

		String getBody(String... params) {
			return fmt(body, params);
		}

		private String fmt(String fmt, String... params) {
			if (fmt != null) {
				return String.format(fmt, (Object[]) params);
			}

			return "";
		}
	}

	/**
	 * Static, so every instance shares one cache; keys are "<type>_<LOCALE>", for example a type
	 * plus "_EN", and must match the key getTemplate builds.
	 */
	private static Map<String, TemplateData> notificationTemplates = new HashMap<>();
	/**
	 * Together with PARAMETER_REPLACE this turns "{2}" into "%2$s", so "Hi {1}, see {2}" becomes
	 * "Hi %1$s, see %2$s".
	 */
	private static final String PARAMETER_REPLACE_PATTERN = "\\{([0-9]+?)\\}";
	private static final String PARAMETER_REPLACE = "%$1\\$s";
	/**
	 * As a regex this matches a backslash followed by the character 0; the text before it is the
	 * title and the text after it the body.
	 */
	private static final String MESSAGE_PART_DELIMITER = "\\\\0";

	/**
	 * With reload false nothing happens; callers pass true when the cache is empty.
	 */
	public void initTemplates(boolean reload) {
		if (reload) {
			notificationTemplates.clear();

			List<NotificationTemplate> templates = getNotificationTemplates();
			for (NotificationTemplate t : templates) {
				try {
					String[] tmp = PatternFactory.get(MESSAGE_PART_DELIMITER).split(t.getTemplateMessage());
					TemplateData template = new TemplateData();
					// A template with no delimiter leaves tmp with one element, so tmp[1] throws,
					// and the catch below logs and skips only that template.
					template.title = PatternFactory.get(PARAMETER_REPLACE_PATTERN).matcher(tmp[0]).replaceAll(PARAMETER_REPLACE);
					template.body = PatternFactory.get(PARAMETER_REPLACE_PATTERN).matcher(tmp[1]).replaceAll(PARAMETER_REPLACE);
					notificationTemplates.put(NotificationType.parse(t.getId()) + "_" + t.getLocale().toUpperCase(), template);
				} catch (Exception e) {
					logger.error("error to load template {} {}", t.getId(), t.getTemplateMessage());
				}
			}
		}
	}

	/**
	 * Walks every CoreConstants.Locale value and reads every key of that locale's notifications
	 * bundle.
	 */
	public List<NotificationTemplate> getNotificationTemplates() {
		List<NotificationTemplate> templates = new ArrayList<>();
		for (CoreConstants.Locale locale : CoreConstants.Locale.values()) {
			ResourceBundle resourceBundle = EtxCore.getResourceBundle(new Locale(locale.name()), CoreConstants.ResourceType.notifications);
			Enumeration<String> keys = resourceBundle.getKeys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				try {
					NotificationTemplate notificationTemplate = new NotificationTemplate();
					// Keys that are not integers make Integer.valueOf throw and are logged and
					// left out of the result.
					notificationTemplate.setId(Integer.valueOf(key));
					notificationTemplate.setLocale(locale.name());
					notificationTemplate.setTemplateMessage(resourceBundle.getString(key));
					templates.add(notificationTemplate);
				} catch (Exception e) {
					logger.error("ignored notificationTemplate for the special id {}", key);
				}
			}
		}
		return templates;
	}

	/**
	 * Returns null when the type and locale pair was not loaded; callers log and skip the send in
	 * that case.
	 */
	private TemplateData getTemplate(NotificationType type, String locale) {
		return notificationTemplates.get(type + "_" + locale.toUpperCase());
	}

	@Override
	public List<Message> getUserMessages() {
		// Scoped to the current user from SecurityContext, as markRead, delete and deleteViewed
		// also are.
		return messageMapper.getMessagesByUserID(SecurityContext.getCurrentUserId());
	}

	@Override
	public Message getMessage(ETXID messageId) {
		return messageMapper.getMessage(messageId);
	}

	@Override
	public void markRead(ETXID messageId) {
		messageMapper.markRead(SecurityContext.getCurrentUserId(), messageId);
	}

	@Override
	public int delete(ETXID messageId) {
		// Removes only the current user's link to the message, then asks for orphan cleanup of
		// that message id.
		int count = messageMapper.deleteUserMessage(SecurityContext.getCurrentUserId(), messageId);
		deleteOrphanMessages(messageId);
		return count;
	}

	@Override
	public int deleteUserMessages(ETXID userId) {
		int count = messageMapper.deleteUserMessages(userId);
		// Passes null rather than a single message id, since many links may have been removed.
		deleteOrphanMessages(null);
		return count;
	}

	public int deleteViewed() {
		int count = messageMapper.deleteUserViewedMessages(SecurityContext.getCurrentUserId());
		deleteOrphanMessages(null);
		return count;
	}

	/**
	 * Cleanup failures are logged as warnings and yield 0, so a delete still reports its own
	 * count.
	 */
	private int deleteOrphanMessages(ETXID messageId) {
		try {
			return messageMapper.deleteOrphanMessages(messageId);
		} catch (Exception e) {
			logger.warn("Can't delete orphan messages", e);
		}
		return 0;
	}

	// When this method is changed, check all methods related to notification subscription
	@Override
	public int sendMessageToUser(Message msg, ETXID userId) {
		// Counts 1 when stored, 0 for an inactive user; sendEmail is called in both cases and
		// decides from notification settings whether a mail is built.
		SimpleUser u = userMapper.getUserById(userId);
		int countSent = sendMessageToUser(msg, u, true);
		sendEmail((User) u, msg);
		return countSent;
	}

	// When this method is changed, check all methods related to notification subscription
	private int sendMessageToUser(Message msg, SimpleUser u, boolean pushToRemoteSessions) {
		// Inactive users get nothing stored, published or pushed.
		if (!u.isActive()) {
			return 0;
		}

		// The transactional store runs before the event and cluster notice; the notice payload is
		// "<login>/<message id>".
		txSendMessageToUser(msg, u, pushToRemoteSessions);
		_core.coreEventsService().publishEvent("/user/" + u.getLogin(), new CoreUserEvent(EventType.MessageArrived, u.getId()));
		_core.notifyCluster(CoreConstants.ClusterNotification.MessageArrived, u.getLogin() + "/" + msg.getId());
		return 1;
	}

	// Pushes the message to all sessions of the user when its notification type allows it
	private void pushMessageToUserSessions(Message msg, SimpleUser u) {
		// Only notification types with isPushToNode go to live sessions; each session of the user
		// is pushed with flags 3, while node and session broadcasts use 1.
		NotificationType type = NotificationType.parse(msg.getNotificationType());
		if (type.isPushToNode()) {
			List<XSession> sessions = _core.xSessions().getXSessions(u.getId(), false);
			if (sessions != null) {
				for (XSession xs : sessions) {
					pushMessageToNode(msg, xs.getNode(), xs.getId(), 3);
				}
			}
		}
	}

	/**
	 * Validation throws before addMessage, so an oversized message is never stored; the insert,
	 * the user link and the optional push run in one transaction.
	 */
	@Transactional
	protected void txSendMessageToUser(Message msg, SimpleUser u, boolean pushToRemoteSessions) {
		validateMessageLenth(msg);
		messageMapper.addMessage(msg);
		messageMapper.sendMessage(msg.getId(), u.getId());
		if (pushToRemoteSessions) {
			pushMessageToUserSessions(msg, u);
		}
	}

	@Override
	@AllowOnlyWith(Permission.Broadcast)
	public int sendMessageToGroup(Message msg, ETXID groupId) {
		// The message is stored once and linked to the group; the loop below only notifies.
		storeMessageToGroup(msg, groupId);

		// One event object is reused for all users and carries the message id, unlike the
		// single-user path, which passes the user id.
		CoreUserEvent event = new CoreUserEvent(EventType.MessageArrived, msg.getId());
		List<SimpleUser> list = userMapper.getUsersInGroupWithLdap(groupId, true, false);
		for (SimpleUser u : list) {
			pushMessageToUserSessions(msg, u);
			sendEmail(u, msg);
			_core.coreEventsService().publishEvent("/user/" + u.getLogin(), event);
			_core.notifyCluster(CoreConstants.ClusterNotification.MessageArrived, u.getLogin() + "/" + msg.getId());
		}

		// Returns the number of users listed for the group, not the number who got a push or an
		// email.
		return list != null ? list.size() : 0;
	}

	@Transactional
	protected void storeMessageToGroup(Message msg, ETXID groupId) {
		validateMessageLenth(msg);
		messageMapper.addMessage(msg);
		messageMapper.sendMessageToGroup(msg.getId(), groupId);
	}

	@Override
	@AllowOnlyWith(Permission.Broadcast)
	public int sendMessageToNode(Message msg, ETXID nodeId) {
		// Users linked to the node get events first; the node itself then gets one push addressed
		// to ALL_USERS_GROUP_ID instead of a session id.
		storeMessageToNode(msg, nodeId);

		CoreUserEvent event = new CoreUserEvent(EventType.MessageArrived, msg.getId());
		List<User> list = xMapper.getNodeUserLogins(nodeId);
		for (User login : list) {
			_core.coreEventsService().publishEvent("/user/" + login.getLogin(), event);
			_core.notifyCluster(CoreConstants.ClusterNotification.MessageArrived, login.getLogin() + "/" + msg.getId());
		}

		// If the node is not found, pushMessageToNode gets null and does nothing; events and
		// emails still go out.
		SimpleNode node = _core.nodes().getNode(nodeId);
		pushMessageToNode(msg, node, CoreConstants.ALL_USERS_GROUP_ID, 1);
		
		if (list != null) {
			for (User login : list) {
				sendEmail(login, msg);
			}
			return list.size();
		}

		return 0;
	}

	@Transactional
	protected void storeMessageToNode(Message msg, ETXID nodeId) {
		validateMessageLenth(msg);
		messageMapper.addMessage(msg);
		messageMapper.sendMessageToNode(msg.getId(), nodeId);
	}

	@Override
	@AllowOnlyWith(Permission.Broadcast)
	public int sendMessageToNodeGroup(Message msg, ETXID groupId) {
		// Like sendMessageToNode, but the push is repeated for every node that getNodesInGroup
		// returns.
		storeMessageToNodeGroup(msg, groupId);

		CoreUserEvent event = new CoreUserEvent(EventType.MessageArrived, msg.getId());
		List<User> list = xMapper.getNodeGroupUserLogins(groupId);
		for (User login : list) {
			_core.coreEventsService().publishEvent("/user/" + login.getLogin(), event);
			_core.notifyCluster(CoreConstants.ClusterNotification.MessageArrived, login.getLogin() + "/" + msg.getId());
		}

		List<SimpleNode> nodes = _core.nodes().getNodesInGroup(groupId, true);
		for (SimpleNode node : nodes) {
			pushMessageToNode(msg, node, CoreConstants.ALL_USERS_GROUP_ID, 1);
		}
		
		if (list != null) {
			for (User login : list) {
				sendEmail(login, msg);
			}
			return list.size();
		}

		return 0;
	}

	@Transactional
	protected void storeMessageToNodeGroup(Message msg, ETXID groupId) {
		validateMessageLenth(msg);
		messageMapper.addMessage(msg);
		messageMapper.sendMessageToNodeGroup(msg.getId(), groupId);
	}

	@Override
	@Transactional 
	@AllowOnlyWith(Permission.Broadcast)
	public int sendMessageToSession(Message msg, ETXID sessionId) {
		XSession session = xMapper.getXSession(sessionId);
		int countSent = 0;

		if (session != null) {
			SimpleUser u = userMapper.getUserById(session.getOwnerId());
			// pushToRemoteSessions is false so the message is not pushed to all of the owner's
			// sessions; the next line pushes it to this session only.
			countSent = sendMessageToUser(msg, u, false);
			pushMessageToNode(msg, session.getNode(), session.getId(), 1);
			sendEmail((User) u, msg);
			return countSent;
		}

		throw ApiErrors.XSessionNotFound.throwBusiness();
	}

	/**
	 * Returns without a call when node or session id is null; the body goes out in its encodeBody
	 * form as the third TXPM parameter.
	 */
	public void pushMessageToNode(Message msg, SimpleNode node, ETXID xSessionId, int flags) {
		if (node == null || xSessionId == null) {
			return;
		}

		_core.getCoreNodesApi().executeTXPM(QueryType.SendMessage, node).params(xSessionId.toString(), flags, msg.encodeBody()).run();
	}

	public int getUnreadUserMessagesCount(ETXID userId) {
		return messageMapper.getUnreadMessageCount(userId);
	}

	@Override
	public void sendEmail(MailMessage message) {
		// This overload only stores the mail, via the persist option.
		sendEmail(message, EmailOption.persist);
	}

	/**
	 * persist only stores the mail. Any other option sends it now, and persistWhenError also
	 * stores it when that send fails.
	 */
	@Override
	public void sendEmail(MailMessage message, EmailOption option) {
		// toEmail returns null when the message cannot be turned into XML, and then nothing is
		// stored or sent.
		Email email = toEmail(message);

		if (email != null) {
			if (EmailOption.persist == option) {
				messageMapper.createMailMessage(email);
			} else {
				try {
					Session session = SmtpSender.createSession(_core.getSettings());
					// Uses "smtps" when the SMTP SSL setting is on, otherwise "smtp".
					String protocol = _core.getSettings().isSmtpSsl() ? "smtps" : "smtp";
					Transport transport = SmtpSender.getTransport(session, protocol, true);
					// An Error result is handled like a failed send, unless the unsent part was
					// already stored for a resend (which gives the email an id).
					if (sendEmail(session, transport, email) == Email.State.Error && email.getId() == null) {
						throw new MessagingException("Email was not sent");
					}
				} catch (Exception e) {
					logger.error("Failed to send email (id={}): {}", email.getId(), ExceptionHelper.getAllMessages(e));
					// With persistWhenError the whole email is stored after any failure; with
					// other send options it is only logged.
					if (option == EmailOption.persistWhenError) {
						messageMapper.createMailMessage(email);
					}
				}
			}
		}
	}

	/**
	 * Returns Fatal when the stored XML cannot be parsed, Done when SmtpSender.send succeeds, and
	 * Error for every failure.
	 */
	@Override
	public Email.State sendEmail(Session session, Transport transport, Email email) {
		MailMessage message = toMailMessage(email);

		if (message == null) {
			return Email.State.Fatal;
		}

		try {
			SmtpSender.send(session, transport, message);
			logger.debug("Email sent to all recipients: {}", message.getTo());
			return Email.State.Done;
		} catch (SendFailedException e) {
			logger.error("Failed to send email (id={}, retry={}, Sent=[{}], Unsent=[{}], Invalid=[{}]), Error: {}", new Object[] { email.getId(), email.getAttempt(), SmtpSender.logAddress(e.getValidSentAddresses()), 
					SmtpSender.logAddress(e.getValidUnsentAddresses()), SmtpSender.logAddress(e.getInvalidAddresses()), ExceptionHelper.getAllMessages(e) });
			// A new record is stored only when some recipients got the mail and some valid ones
			// did not; if nobody got it, or only invalid addresses failed, nothing is stored here.
			if (SmtpSender.hasAddress(e.getValidUnsentAddresses()) && SmtpSender.hasAddress(e.getValidSentAddresses())) {
				createNewMessage(message, e.getValidUnsentAddresses(), email);
				logger.error("persist email and email daemon will resend later (id={})", email.getId());
			}
		} catch (Exception e) {
			logger.error("Failed to send email (id={}): {}", email.getId(), ExceptionHelper.getAllMessages(e));
		}

		return Email.State.Error;
	}

	/**
	 * Changes both arguments: all recipient lists are cleared and the unsent addresses become To
	 * recipients, so former Cc and Bcc recipients resend as To; the attempt count is raised by one
	 * before storing.
	 */
	private void createNewMessage(MailMessage email, Address[] addresses, Email mm) {
		try {
			email.getTo().clear();
			email.getCc().clear();
			email.getBcc().clear();

			for (Address address : addresses) {
				email.addTo(address.toString());
			}
			// store only the still unsent recipients
			mm.setMessage(email.toXml());
			mm.setAttempt(mm.getAttempt() + 1);
			messageMapper.createMailMessage(mm);
		} catch (Exception e) {
			logger.error("resent attempt failed", e);
		}
	}

	/**
	 * Picks the recipient's notification settings when the email type is a user copy type, falling
	 * back to global settings without a user, and the global settings for every other type.
	 */
	private void sendEmail(NotificationType emailType, NotificationType notification, SimpleUser u, String[] allParam, String title, String body) {

		NotificationType emailNotifcation = notification.getEMailNotifcation();

		UserNtfSettings userNtfSettings = null;
		if (emailNotifcation.isUserEmailCopyType()) {
			userNtfSettings = u != null ? _core.users().getUserNtfSettings(u.getId()) : _core.users().getUserNtfSettings(CoreConstants.GLOBAL_SETTINGS_USER_ID);
		} else {
			userNtfSettings = _core.users().getUserNtfSettings(CoreConstants.GLOBAL_SETTINGS_USER_ID);
		}

		// Trimmed before the check so any encoded data part is left out of the email body.
		body = trimMessageBody(body);

		// A copy is sent only when the chosen settings ask for email copies and the email server
		// is enabled; it is stored through the persist path.
		if (userNtfSettings != null && userNtfSettings.isSendEmailCopy() && _core.getSettings().isEnableEmailServer()) {
			// if notification != emailNotifcation the notification is re-formatted according to the emailNotifcation template
			if (notification != emailNotifcation) {
				TemplateData template = getTemplate(emailNotifcation, u.getLocale());
				if (template != null) {
					title = template.getTitle(allParam);
					body = template.getBody(allParam);
				}
			}

			TemplateData emailData = renderEmail(emailType, emailNotifcation, u.getLocale(), title, body, allParam);
			MailMessage msg = new MailMessage(emailData.title,
					emailData.body, u.getEmail());
			sendEmail(msg);
		}
	}

	/**
	 * Keeps the first element that BaseUtils.decodeData returns; on null or an empty array the
	 * body is returned unchanged.
	 */
	private String trimMessageBody(String body) {
		String[] data = BaseUtils.decodeData(body);
		if (data != null && data.length >= 1) {
			body = data[0];
		}
		return body;
	}

	@Override
	public void sendEmail(String subject, String body, String... to) {
		sendEmail(new MailMessage(subject, body, to));
	}

	@Override
	public void sendEmail(SimpleUser sender, String to, NotificationType type, String... params) {
		// Uses the sender's locale, not the recipient's, to pick the template.
		sendEmail(to, type, sender.getLocale(), params);
	}

	@Override
	public void sendEmail(SimpleUser recipient, NotificationType type, String... params) {
		sendEmail(recipient.getEmail(), type, recipient.getLocale(), params);
	}

	/**
	 * A template missing for the type and locale is logged and no mail is sent; otherwise the text
	 * is wrapped in the ETUserEmail decorator and stored.
	 */
	private void sendEmail(String to, NotificationType type, String locale, String... params) {
		if (notificationTemplates.size() <= 0) {
			initTemplates(true);
		}

		TemplateData template = getTemplate(type, locale);
		if (template == null) {
			logger.error("Notification template {} for locale {} not found", type, locale);
			return;
		}

		String title = template.getTitle(params);
		String body = template.getBody(params);

		TemplateData emailData = renderEmail(NotificationType.ETUserEmail, type, locale, title, body, params);

		MailMessage msg = new MailMessage(emailData.title,emailData.body,to);

		sendEmail(msg);
	}

	// When this method is changed, check all methods related to notification subscription
	@Override
	public void sendNotification(ETXID toUserId, String source, NotificationType type, String... params) {
		// Steps run in order: load templates, default the source, drop null, inactive and
		// BuiltinAdmin users, check the user's settings for this type, then render, store and
		// email.
		if (notificationTemplates.size() <= 0) {
			initTemplates(true);
		}

		if (source == null) {
			source = "Server";
		}

		User u = userMapper.getUserById(toUserId);
		if (u == null || !u.isActive() || Role.Type.BuiltinAdmin == u.getRole().getType()) {
			logger.debug("Notification can't be delivered to disabled or to BuiltinAdmin. {}", u);
			return;
		}

		UserNtfSettings userNtfSettings = _core.users().getUserNtfSettings(toUserId);
		if (!type.isEnabled(userNtfSettings)) {
			return;
		}

		try {
			// The source becomes the first format argument, so a template "{1}: {2}" with source
			// "Server" and params ["x"] renders as "Server: x".
			String[] allParam = combineParams(NotificationType.ETUserEmail, type, source, params);

			TemplateData template = getTemplate(type, u.getLocale());
			if (template == null) {
				logger.error("Notification template {} for locale {} not found", type, u.getLocale());
				return;
			}

			String title = template.getTitle(allParam);
			String body = template.getBody(allParam);

			String msgBody = renderMessageBody(type, u.getLocale(), body, allParam);

			sendMessageToUser(new Message(title, msgBody, source, type.val()), u, true);

			sendEmail(NotificationType.ETUserEmail, type, u, allParam, title, body);
		} catch (Exception e) {
			logger.error("Error sending notification", e);
		}
	}

	/**
	 * Returns source followed by params, plus one site link for ProxyCrash and NTSessionShared;
	 * other types get nothing appended.
	 */
	private String[] combineParams(NotificationType templateType, NotificationType bodyType, String source, String... params) {
		ArrayList<String> allParams = new ArrayList<>();
		allParams.add(source);
		if (params != null && params.length > 0) {
			allParams.addAll(Arrays.asList(params));
		}

		// some notification types get a site link appended as an extra parameter
		switch (bodyType) {
			case ProxyCrash: {
				// With params a..e, allParams is [source, a, b, c, d, e], so getSiteUrl reads
				// allParams[5] = "e" and appends "<base>#crashreports=e".
				String downloadUrl = getSiteUrl(templateType, bodyType, allParams.toArray(new String[0]));
				allParams.add(downloadUrl);
				break;
			}

			case NTSessionShared: {
				// Gets the raw params, but NTSessionShared has no case in getSiteUrl, so the plain
				// base URL is appended.
				String siteUrl = getSiteUrl(templateType, bodyType, params);
				allParams.add(siteUrl);
				break;
			}

			default:
				break;
		}

		return allParams.toArray(new String[0]);
	}

	/**
	 * Builds the final email: the decorator title gets the rendered title as %1$s, and the
	 * decorator body gets the site URL as %1$s and the rendered body as %2$s, followed by the
	 * footer.
	 */
	private TemplateData renderEmail(NotificationType decoratorType, NotificationType bodyType, String locale, String title,
			String body, String[] allParam) {

		TemplateData ret = new TemplateData();
		String siteBaseUrl;

		if (notificationTemplates.size() <= 0) {
			initTemplates(true);
		}

		// No body type is passed, so this is always the plain user or admin base URL without a
		// fragment.
		siteBaseUrl = getSiteUrl(decoratorType, null, allParam);

		TemplateData decorator = getTemplate(decoratorType, locale);
		if (decorator != null) {
			// decorateTemplate changes the template it gets, so it gets a copy of the cached one
			TemplateData copy = new TemplateData();
			copy.title = decorator.title;
			copy.body = decorator.body;
			decorator = copy;
		}

		// decorateTemplate method will cut the template body, so that
		// the servername and time will not follow the body, but will go to a global
		// footer generation.
		decorateTemplate(bodyType, decorator);

		TemplateData emailFooter = getTemplate(NotificationType.ETEmailFooter, locale);
		String footer = "";
		if (emailFooter != null) {
			// The footer template is formatted with the server host name first and the current
			// time second.
			footer = String.format(emailFooter.body, EtxCore.get().getServerHostname(), FORMATTER.format(System.currentTimeMillis()));
		}

		final String appendLines = "\n";

		// A node footer, when there is one, goes before the server footer, and a newline is put
		// before both.
		String messageFooter = renderMessageFooter(bodyType, locale, allParam);
		if (messageFooter != null) {
			footer = messageFooter + footer;
		}

		// add new lines before the footer lines
		footer = appendLines + footer;

		// Without a decorator, title and body are used as rendered, with the footer still
		// appended.
		if (decorator == null) {
			logger.error("Notification template {} for locale {} not found", decoratorType, locale);
			ret.title = title;
			ret.body = body + footer;
		} else {
			ret.title = decorator.getTitle(title);
			ret.body = decorator.getBody(siteBaseUrl, body) + footer;
		}

		return ret;
	}

	/**
	 * Only ProxyCrash changes the template; a null template or body is left alone, and any error
	 * is logged rather than thrown.
	 */
	private void decorateTemplate(NotificationType bodyType, TemplateData template) {
		try {
			switch (bodyType) {
				case ProxyCrash: {
					// cut the decorator body right after the %2$s placeholder; server name and time go to the common footer
					if (template != null && template.body != null) {
						template.body = template.body.substring(0, template.body.indexOf("%2$s") + "%2$s".length());
					}
				}
				break;
				default:
					break;
			}
		} catch (Exception e) {
			logger.error("error", e);
		}
	}

	/**
	 * User emails link to "/" and admin emails to "/admin", both https; a ProxyCrash body type
	 * adds a crash report fragment.
	 */
	private String getSiteUrl(NotificationType decoratorType, NotificationType bodyType, String[] allParam) {
		String siteBaseUrl;
		if (decoratorType == NotificationType.ETUserEmail) {
			siteBaseUrl = ServerFactory.getInstance().getSiteBaseURL("/", CoreConstants.SCHEME.https);
		} else {
			siteBaseUrl = ServerFactory.getInstance().getSiteBaseURL("/admin", CoreConstants.SCHEME.https);
		}

		try {
			if (bodyType != null) {
				switch (bodyType) {
					case ProxyCrash: {
						if (siteBaseUrl != null) {
							// allParam[5] is the fifth caller parameter after the source; a
							// shorter array throws, which the catch logs, and the URL is returned
							// without the fragment.
							siteBaseUrl = String.format("%s#crashreports=%s", siteBaseUrl, allParam[5]);
						}
					}
					break;

					default:
						break;
				}
			}
		} catch (Exception e) {
			logger.error("error", e);
		}

		return siteBaseUrl;
	}

	/**
	 * Returns null unless the type has a parameter index, the array is long enough, and the
	 * GeneratedTimeOnNode template exists.
	 */
	private String renderMessageFooter(NotificationType type, String locale, String[] allParam) {

		String messageFooter = null;

		try {
			// pick the parameter shown in the "generated on node" footer for each notification type
			String param = null;
			if (allParam != null) {
				switch (type) {

					case ProxyCrash:
						param = allParam.length >= 4 ? allParam[3] : null;
						break;

					case SessionSuspendedMore:
						param = allParam.length >= 6 ? allParam[5] : null;
						break;

					// Indexes count the source at 0, so allParam [Server, a, b, c, d] of length 5
					// gives "d", the fourth caller parameter.
					case SessionAutoSuspended:
						param = allParam.length >= 5 ? allParam[4] : null;
						break;

					case SuspendedSessionTerminatedInactivity:
						param = allParam.length >= 4 ? allParam[3] : null;
						break;

					case SuspendedSessionWillTerminatedInactivityM:
					case SuspendedSessionWillTerminatedInactivityH:
					case SuspendedSessionWillTerminatedInactivityD:
					case ActiveSessionTerminatedInactivity:
						param = allParam.length >= 5 ? allParam[4] : null;
						break;

					case ProxyManagerCrashDetail:
						param = allParam.length >= 4 ? allParam[3] : null;
						break;

					default:
						break;
				}
			}

			TemplateData generatedTimeOnNode = getTemplate(NotificationType.GeneratedTimeOnNode, locale);
			if (param != null && generatedTimeOnNode != null) {
				messageFooter = String.format(generatedTimeOnNode.body, param);
			}
		} catch (Exception e) {
			logger.error("error", e);
		}

		return messageFooter;
	}
	
	/**
	 * Used for the in-app message only; emails get the footer from renderEmail instead.
	 */
	private String renderMessageBody(NotificationType type, String locale, String body, String[] params) {
		
		String messageFooter = renderMessageFooter(type, locale, params);
		if (messageFooter != null) {
			body += "\n" + messageFooter;
		}

		switch (type) {
			case ProxyCrash: {
				String param = params != null ? (params.length >= 6 ? params[5] : "") : "";
				// Attaches a link of the form "#crashreports=<sixth element>" with an empty base,
				// or an empty parameter when the array is shorter than 6.
				body = CoreUtils.encodeData(body, String.format("%s#crashreports=%s", "", param));
			}
			break;

			default:
				break;
		}

		return body;
	}

	/**
	 * Checks the global notification settings instead of per-user ones, and combines params with
	 * ETAdminEmail so crash links point under "/admin".
	 */
	@Override
	public void sendAdminNotification(ETXID excludeUserId, NotificationType type, String... params) {

		if (notificationTemplates.size() <= 0) {
			initTemplates(true);
		}

		if (!type.isEnabled(_core.getNtfSettings())) {
			return;
		}

		String source = "Server";

		try {
			String[] allParam = combineParams(NotificationType.ETAdminEmail, type, source, params);
			List<User> recipients = userMapper.getSysNotificationRecipients();
			for (User u : recipients) {
				// The excluded user is skipped, and a recipient whose locale has no template is
				// also skipped without stopping the loop.
				if (excludeUserId != null && excludeUserId.equals(u.getId())) {
					continue;
				}

				TemplateData template = getTemplate(type, u.getLocale());
				if (template == null) {
					logger.error("Notification template {} for locale {} not found", type, u.getLocale());
					continue;
				}

				String title = template.getTitle(allParam);
				String body = template.getBody(allParam);

				String msgBody = renderMessageBody(type, u.getLocale(), body, allParam);

				sendMessageToUser(new Message(title, msgBody, source, type.val()), u, true);

				sendEmail(NotificationType.ETAdminEmail, type, u, allParam, title, body);
			}
		} catch (Exception e) {
			logger.error("Error sending notification", e);
		}
	}

	@Override
	public void sendAdminNotification(NotificationType type, String... params) {
		sendAdminNotification(null, type, params);
	}

	/**
	 * Title over 128 characters or counted body over 640 throws a business error; a null message
	 * or null parts pass.
	 */
	private void validateMessageLenth(Message msg) {
		if (msg != null) {
			if (msg.getTitle() != null && msg.getTitle().length() > 128) {
				throw ApiErrors.DataMessageTitleToBig.throwBusiness(128);
			}
			if (msg.getBody() != null) {
				// only the part before the encoded data marker counts
				int idx = msg.getBody().indexOf("@@@===");
				int totalLength = msg.getBody().length();
				if (idx > 0) {
					totalLength = idx;
				}
				if (totalLength > 640) {
					throw ApiErrors.DataMessageBodyToBig.throwBusiness(640);
				}
			}
		}

	}

	@Override
	public int cleanMessages(int daysAgo) {
		// Only the cluster master deletes; other nodes return 0.
		if (!ClusterManager.getInstance().isMaster()) {
			logger.debug("On-demand old message deletion request is ignored (will be deleted by the clean up daemon)");
			return 0;
		}

		// The cutoff is local midnight of today moved back daysAgo days, so 7 means midnight seven
		// days before today.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.DATE, -daysAgo);
		Date sentDate = calendar.getTime();
		int total = messageMapper.deleteMessages(sentDate);
		logger.debug("Total deleted messages {}", total);
		total = messageMapper.deleteOrphanUserMessages();
		logger.debug("Total deleted msg_users {}", total);
		// Returns the count from deleteOrphanUserMessages; the deleted message count is only
		// logged.
		return total;
	}

	public void sendEmail(SimpleUser u, Message msg) {
		// Passing ETUserEmail twice means no re-rendering from another template, and null params
		// give no node footer and a plain site URL.
		sendEmail(NotificationType.ETUserEmail, NotificationType.ETUserEmail, u, null, msg.getTitle(), msg.getBody());
	}

	/**
	 * Returns null when toXml throws, which the caller treats as nothing to send.
	 */
	private Email toEmail(MailMessage message) {
		Email email = new Email();
		try {
			email.setMessage(message.toXml());
			return email;
		} catch (Exception e) {
			logger.error("Corrupted mail message {} ", ExceptionHelper.getAllMessages(e));
		}
		return null;
	}

	/**
	 * Returns null when the stored XML cannot be read; sendEmail then reports Fatal.
	 */
	private MailMessage toMailMessage(Email email) {
		try {
			return MailMessage.fromXml(email.getMessage());
		} catch (Exception e) {
			logger.error("Corrupted email, id={}, ignored {}", email.getId(), e);
		}
		return null;
	}
}
