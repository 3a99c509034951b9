/*
 * Keeps one queued outgoing mail as an Entity row: message holds the mail as XML, and attempt,
 * state and processed track its delivery.
 */
package com.weldero.connectivity.etx.core.model;

import java.util.Date;

/**
 * A mail waiting in the outgoing queue: the MailMessage as XML and its delivery state.
 */
public class Email extends Entity {

	private static final long serialVersionUID = 1L;

	private String message;
	/**
	 * Count of delivery attempts, 0 on a new instance.
	 */
	private int attempt;
	private State state;
	private Date processed;

	public enum State {
		Progress, Done, Error, Fatal
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getAttempt() {
		return attempt;
	}

	public void setAttempt(int attempt) {
		this.attempt = attempt;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public Date getProcessed() {
		return processed;
	}

	public void setProcessed(Date processed) {
		this.processed = processed;
	}
}
