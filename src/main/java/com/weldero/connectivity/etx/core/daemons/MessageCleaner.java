/*
 * Runs once a day just after midnight on the master host. It purges expired messages when message
 * expiry is enabled, then deletes failed mail rows older than Mail's retention window and logs how
 * many went.
 */
package com.weldero.connectivity.etx.core.daemons;

import com.google.inject.Inject;
import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.api.EtxApi;
import com.weldero.connectivity.etx.core.mappers.MessageMapper;
import com.weldero.connectivity.etx.core.model.NtfSettings;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class MessageCleaner extends DaemonBase {
	@Inject private MessageMapper _mapper;
	@Inject private EtxCore _core;
	
	public MessageCleaner() {
		scheduleAt("00:00:01"); // 00:00 AM
	}
	
    @Override
    protected void processFromAnyHost() {
    	
    }

    @Override
    protected void processFromMasterOnly() {
        final EtxApi api = CoreFactory.getInstance();        
		// Cleanup old messages
		NtfSettings settings = api.getNtfSettings();
		if (settings.isMessageExpires()) {
			api.messages().cleanMessages(settings.getMessageExpiresLimit());
		}
		
		// Cleanup old failed emails
		Date older = new Date(System.currentTimeMillis() - Mail.MAX_KEEP_FAILED_QUEUE_IN_MILLIS);
		int deleted = _mapper.deleteFailedMailMessages(older);
		if (deleted > 0) {
    		// toDays turns the millisecond window back into 7 for the log text.
    		logger.info("Deleted {} emails failed to send (older than {} days)", deleted, TimeUnit.MILLISECONDS.toDays(Mail.MAX_KEEP_FAILED_QUEUE_IN_MILLIS));
    	}
    }
}
