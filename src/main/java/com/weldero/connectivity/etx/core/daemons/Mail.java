/*
 * Sends queued emails from the master host only, and only when the email server is enabled and an
 * SMTP host is set. One session and one transport, smtp or smtps depending on the SSL setting,
 * serve every message of a run. getNext takes the top queued message and stores it as Progress;
 * send passes it to the messages API. A Done result deletes the row, and any other result stores
 * the returned state with a processed time. The loop ends when the queue is empty or the daemon
 * stops, and the transport is closed in finally.
 */
package com.weldero.connectivity.etx.core.daemons;

import com.google.inject.Inject;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.mappers.MessageMapper;
import com.weldero.connectivity.etx.core.model.Email;
import com.weldero.connectivity.etx.core.utils.ExceptionHelper;
import com.weldero.connectivity.etx.utils.SmtpSender;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;

import org.apache.commons.lang.StringUtils;
import org.mybatis.guice.transactional.Transactional;

public class Mail extends DaemonBase {
	@Inject private MessageMapper _mapper;
	@Inject private EtxCore _core;
	
    /**
     * Also used by MessageCleaner as the age after which failed mail rows are deleted: 7 days is
     * 604,800,000 ms.
     */
    public static final long MAX_KEEP_FAILED_QUEUE_IN_DAYS = 7;
    public static final long MAX_KEEP_FAILED_QUEUE_IN_MILLIS = TimeUnit.DAYS.toMillis(MAX_KEEP_FAILED_QUEUE_IN_DAYS);

    public Mail() {
		setWakeUpDelay(1);
	}
    
    @Override
    protected void processFromAnyHost() {
    }

    @Override
    protected void processFromMasterOnly() {
    	if (_core.getSettings().isEnableEmailServer() && !StringUtils.isEmpty(_core.getSettings().getSmtpServer())) {
			Transport transport = null;
			String protocol = _core.getSettings().isSmtpSsl() ? "smtps" : "smtp";
	        try {	 
	        	Session session = SmtpSender.createSession(_core.getSettings());
	        	transport = SmtpSender.getTransport(session, protocol, true);
		        Email email;
		        // Stops between messages once the daemon is no longer started, so the message
		        // already claimed finishes sending first.
		        while (isStarted() && (email = getNext()) != null) {
		            send(session, transport, email);
		        }
	        } catch(Exception ex) {
	        	logger.error("Daemon [{}] returns: {}", getSimpleName(), ExceptionHelper.getAllMessages(ex));
			} finally {
				if (transport != null) {
					try { transport.close(); transport = null; } catch(MessagingException e) {}
				}
			}
		} else {
			logger.trace("Daemon [{}] processing skipped: SMTP not configured or email is not enabled", getSimpleName());
		}		
    }
    
    @Transactional
    protected void send(Session session, Transport transport, Email email) {
    	Email.State state = _core.getCoreMessagesApi().sendEmail(session, transport, email);
        if (state == Email.State.Done) {
            _mapper.deleteMailMessage(email.getId());
        } else {
            // Rows that are not Done stay in the table with their new state and processed time.
            email.setState(state);
            email.setProcessed(new Date());
            _mapper.updateMailMessage(email);
        }
    }    

    @Transactional
    protected Email getNext() {
    	Email email = _mapper.getTopMailMessage(1, new Date());
    	if (email != null) {
	    	// The Progress state is written before the message is handed to send.
	    	email.setState(Email.State.Progress);
	    	_mapper.updateMailMessage(email);
    	}
    	return email;
    }    
}
