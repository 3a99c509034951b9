/*
 * Builds JavaMail sessions from the core SMTP settings and sends MailMessage objects through them,
 * with small address helpers alongside. createSession maps the settings to mail properties and an
 * optional password authenticator, and send then gets a transport from getTransport. That
 * transport is either one shared, connected transport cached across calls or a fresh one owned by
 * the caller. The shared transport is a static field guarded by class-level synchronization in
 * getTransport, the settings-based send and closeTransport, and closeTransport is what releases
 * it. Debug output is chosen per thread with setDebug before a session is created.
 */
package com.weldero.connectivity.etx.utils;

import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.model.CoreSettings;
import com.weldero.connectivity.etx.core.model.MailMessage;
import com.weldero.connectivity.etx.core.utils.Crypto;
import com.weldero.connectivity.etx.core.utils.PatternFactory;
import com.sun.mail.util.MailSSLSocketFactory;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;

public class SmtpSender {

    /**
     * Per-thread flag that reads as false when unset, so one thread's debug choice never affects
     * sessions created by other threads.
     */
    private static ThreadLocal<Boolean> debug = new ThreadLocal<Boolean>();
    /**
     * Transport shared by every caller that asks for reuse; it stays bound to the session it was
     * first created from.
     */
    private static Transport transport;

    public static void setDebug(boolean debug) {
        SmtpSender.debug.set(debug);
    }

    private static boolean isDebug() {
        Boolean dbg = debug.get();

        return dbg == null ? false : dbg;
    }

    public static Session createSession() throws Exception {
        CoreSettings settings = CoreFactory.getInstance().getSettings();

        return createSession(settings);
    }

    private static void setRelaxedSSL(CoreSettings settings, Properties props) throws Exception {
        if (settings.isSmtpSsl()) {
            MailSSLSocketFactory sf = new MailSSLSocketFactory();
            props.put("mail.smtp.ssl.enable", "true");
            props.put("mail.smtp.ssl.socketFactory", sf);
        }
    }

    public static Session createSession(CoreSettings settings) throws Exception {
        Properties props = new Properties();
        // The protocol name is part of each property key, so port 465 with SSL on is stored as
        // mail.smtps.port=465.
        String protocol = settings.isSmtpSsl() ? "smtps" : "smtp";

        setRelaxedSSL(settings, props);

        String from = settings.getSmtpFrom();

        // mail.from is only set when non-empty, so send(Session, Transport, MailMessage) reads
        // null when no sender is configured.
        if (from != null && from.length() > 0) {
            props.setProperty("mail.from", from);
        }

        props.setProperty("mail." + protocol + ".host", settings.getSmtpServer());
        props.setProperty("mail." + protocol + ".port", String.valueOf(settings.getSmtpPort()));

        Authenticator auth = null;
        final String user = settings.getSmtpUser();
        final String pwd = Crypto.decrypt(settings.getSmtpPwd(), "CoreSettings.smtpPwd");

        // The auth flag depends only on the user, and the authenticator also needs a non-empty
        // password, so a user with an empty password gets auth enabled but no authenticator.
        if (user != null && user.length() > 0) {
            props.setProperty("mail." + protocol + ".auth", "true");

            if (pwd != null && pwd.length() > 0) {
                auth = new Authenticator() {

                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(user, pwd);
                    }
                };
            }

        }

        Session session = Session.getInstance(props, auth);
        // The calling thread's flag is read once, when the session is created.
        session.setDebug(isDebug());

        return session;
    }

    public static synchronized Transport getTransport(Session session, String protocol, boolean reuse) throws Exception {

        try {
            if (reuse) {
                // The transport is created lazily on the first reuse call; while it is cached,
                // later sessions and protocols passed in are ignored.
                if (transport == null) {
                    transport = session.getTransport(protocol);
                }

                // Reconnects the cached transport if its connection has been dropped since the
                // last call.
                if (!transport.isConnected()) {
                    transport.connect();
                }

                return transport;
            } else {
                // This local shadows the shared field; the caller owns this connection and must
                // close it.
                Transport transport = session.getTransport(protocol);
                transport.connect();

                return transport;
            }

        } catch (Exception e) {
            // Any failure clears the shared transport, so the next reuse call builds a new one.
            transport = null;
            throw e;
        }
    }

    public static synchronized void send(MailMessage message, CoreSettings settings) throws Exception {
        String protocol = settings.isSmtpSsl() ? "smtps" : "smtp";

        Session session = SmtpSender.createSession(settings);
        // Reuse is requested, so the connection stays open after sending for later calls.
        Transport transport = getTransport(session, protocol, true);

        Message msg = message.toMessage(session, settings.getSmtpFrom());
        transport.sendMessage(msg, msg.getAllRecipients());
    }

    public static void send(Session session, Transport transport, MailMessage message) throws Exception {

        String from = session.getProperties().getProperty("mail.from");
        Message msg = message.toMessage(session, from);
        transport.sendMessage(msg, msg.getAllRecipients());

    }

    public static boolean isValidEmail(String address) {
        if(address == null) return false;
        Pattern pattern = PatternFactory.get("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@(localhost|[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,}))$");
        Matcher matcher = pattern.matcher(address);
        // The regex is tried first, and InternetAddress parsing only runs on a mismatch, so
        // passing either check accepts the address; "a.b@localhost" passes the regex directly.
        if (!matcher.matches()) {
            try {
                new InternetAddress(address).validate();
            } catch (Exception ex) {
                return false;
            }
        }
        return true;
    }

    public static String logAddress(Address[] addresses) {

        if (hasAddress(addresses)) {
            StringBuilder sb = new StringBuilder();
            String addressSeperator = "";

            // The separator is empty on the first pass, so ["a@x", "b@y"] gives "a@x;b@y" with no
            // leading semicolon.
            for (Address address : addresses) {
                sb.append(addressSeperator).append(address);
                addressSeperator = ";";
            }

            return sb.toString();
        } else {
            return "";
        }
    }

    public static boolean hasAddress(Address[] addresses) {
        return addresses != null && addresses.length != 0;
    }

	public static synchronized void closeTransport() {
		// Errors from closing are ignored, and the finally block clears the field so the next
		// reuse call opens a new connection.
		if (transport != null) {
			try {
				transport.close();
			} catch (MessagingException e) {
			} finally {
			    transport = null;
            }
		}
	}
}
