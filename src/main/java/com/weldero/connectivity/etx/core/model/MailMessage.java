/*
 * Builds an email from a subject, a body and three recipient lists, stored and restored as XML
 * through JAXB with field access. toMessage then converts it into a JavaMail MimeMessage for a
 * given Session. Only the constructor and addTo filter addresses; cc and bcc are filled through
 * the live lists that the getters return.
 */
package com.weldero.connectivity.etx.core.model;

import com.weldero.connectivity.etx.utils.JAXBContextFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;

/**
 * An email to send. It is queued as XML (toXml/fromXml) and turned into a MIME message when sent;
 * a body starting with a tag is sent as HTML.
 */
@XmlRootElement(name = "mailMessage")
@XmlAccessorType(XmlAccessType.FIELD)
public class MailMessage {

	private String subject;
	private String body;
	/**
	 * The lists start empty, so toMessage can loop over them without a null check.
	 */
	private List<String> to = new ArrayList<>();
	private List<String> cc = new ArrayList<>();
	private List<String> bcc = new ArrayList<>();

	public MailMessage() {
	}

	public MailMessage(String subject, String body, String... to) {
		this.subject = subject;
		this.body = body;
		if (to != null) {
			for (String address : to) {
				addTo(address);
			}
		}
	}

	public void addTo(String address) {
		// Blank or null addresses are dropped and the rest are trimmed, so " x@y " is stored as
		// "x@y".
		if (StringUtils.isNotBlank(address)) {
			to.add(address.trim());
		}
	}

	public List<String> getTo() {
		return to;
	}

	public List<String> getCc() {
		return cc;
	}

	public List<String> getBcc() {
		return bcc;
	}

	/** The MIME message from the given sender, or from the session's mail.from when empty. */
	public MimeMessage toMessage(Session session, String from) throws MessagingException {
		MimeMessage message = new MimeMessage(session);
		if (StringUtils.isNotEmpty(from)) {
			message.setFrom(new InternetAddress(from));
		}
		addRecipients(message, javax.mail.Message.RecipientType.TO, to);
		addRecipients(message, javax.mail.Message.RecipientType.CC, cc);
		addRecipients(message, javax.mail.Message.RecipientType.BCC, bcc);
		// The subject and the body are both written as UTF-8.
		message.setSubject(subject, "UTF-8");
		String text = body == null ? "" : body;
		// Only the first non-blank character decides the format: " <p>Hi" is sent as html and "Hi
		// <b>" as plain, while a null body sends empty plain text.
		message.setText(text, "UTF-8", text.trim().startsWith("<") ? "html" : "plain");
		message.setSentDate(new Date());
		return message;
	}

	private static void addRecipients(MimeMessage message, javax.mail.Message.RecipientType type, List<String> addresses)
			throws MessagingException {
		for (String address : addresses) {
			// A malformed address throws here and stops the whole message from being built.
			message.addRecipient(type, new InternetAddress(address));
		}
	}

	public String toXml() throws JAXBException {
		return JAXBContextFactory.getInstance().marshal(this);
	}

	public static MailMessage fromXml(String xml) throws JAXBException {
		return JAXBContextFactory.getInstance().unmarshal(xml, MailMessage.class);
	}
}
