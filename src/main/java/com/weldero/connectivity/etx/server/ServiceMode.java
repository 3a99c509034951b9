/*
 * Holds an on/off service-mode flag with a title, a public-notice flag and a text journal of
 * progress messages. Switching the flag publishes an admin event to the core, when one exists. The
 * journal is emptied whenever the mode is switched off.
 */
package com.weldero.connectivity.etx.server;

import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.events.CoreAdminEvent;
import com.weldero.connectivity.etx.core.events.EventType;

public class ServiceMode {
	private boolean active;
	private boolean publicNotice = false;
	private String title;
	public Journal journal = new Journal();

	public boolean isActive() {
		return active;
	}

	/**
	 * Failures while publishing the event are swallowed, so switching the mode cannot throw.
	 * Turning the mode off empties the journal before the event is sent.
	 */
	private void setServiceMode(Boolean mode) {
		active = mode;
		if (!active) journal.clear();
		try {
			EtxCore core = EtxCore.get();
			if (core != null)
				core.coreEventsService().publishEvent(
						"/core/stats", new CoreAdminEvent(active ?
								EventType.ServerServiceModeOn : EventType.ServerServiceModeOff));
		} catch (RuntimeException e) {
			//Hide!
		}
	}

	/**
	 * Starting without an argument also resets any public notice set by an earlier start.
	 */
	public void start() {
		setServiceMode(true);
		publicNotice = false;
	}
	public void start(boolean publicNotice) {
		setServiceMode(true);
		this.publicNotice = publicNotice;
	}
	public boolean isPublicNotice() {
		return publicNotice;
	}
	public void end() {
		journal.clear();
		setServiceMode(false);
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}

	public class Journal {
		private final StringBuffer journal = new StringBuffer();
		public String read() {
			return journal.toString();
		}
		private void clear() {
			journal.setLength(0);
		}
		public void out(String msg) {
			// A message ending in "..." stays open until the next line closes it. For example,
			// after "Copying..." is written, out("ok") gives "Copying...done\nok\n", while
			// out("+Waiting") gives "Copying...in progress\nWaiting\n".
			if (journal.length() >= 4 && journal.lastIndexOf("...\n") == journal.length()-4) {
				journal.setLength(journal.length()-1);
				if (msg.startsWith("+")) {
					journal.append("in progress\n");
					msg = msg.substring(1);
				} else {
					journal.append("done\n");
				}
			}
			journal.append(msg).append("\n");
		}
		/**
		 * Error lines never close an open "..." line.
		 */
		public void err(String msg) {
			journal.append(msg).append("\n");
		}
	}
}
