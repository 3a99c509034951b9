/*
 * Declares the core mail and notification operations, on top of those inherited from MessagesApi.
 * Callers either send a prepared message, optionally choosing whether it is sent or only recorded,
 * or send a typed notification to one user or to administrators.
 */
package com.weldero.connectivity.etx.core.api;

import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.Email;
import com.weldero.connectivity.etx.core.model.MailMessage;
import com.weldero.connectivity.etx.core.model.NotificationType;
import com.weldero.connectivity.etx.core.model.SimpleUser;

import javax.mail.Session;
import javax.mail.Transport;

public interface CoreMessagesApi extends MessagesApi {
    /**
     * Options for sending an email
     */
    enum EmailOption {
        /**
         * never send mail, only create records
         */
        persist,
        /**
         * Attempt to send mail. When failed, create records
         **/
        persistWhenError,
        /**
         * send the mail
         */
        send
    }

    ;
    void sendEmail(MailMessage msg);

    /**
     * The caller supplies an open javax.mail Session and Transport, and the outcome comes back as
     * an Email.State.
     */
    Email.State sendEmail(Session session, Transport transport, Email msg);

    void sendEmail(MailMessage msg, EmailOption option);

    void sendEmail(String to, String subject, String... text);

    void sendEmail(SimpleUser user, String instanceId, NotificationType type, String... params);

    void sendEmail(SimpleUser user, NotificationType type, String... params);

    /**
     * processFailedAuth passes the locked user's id as origin, the current login as inherit, and
     * the attempt limit as params.
     */
    void sendNotification(ETXID origin, String inherit, NotificationType type, String... params);


    /**
     * The params follow the type; for UserAccountIsLocked, processFailedAuth passes the login and
     * the attempt limit.
     */
    void sendAdminNotification(NotificationType type, String... params);

    void sendAdminNotification(ETXID origin, NotificationType type, String... params);
}
