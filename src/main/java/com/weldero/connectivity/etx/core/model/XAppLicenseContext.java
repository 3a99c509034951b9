/*
 * Carries the facts about one launch that a licence check reads: the session id, whether the app
 * is a Windows app, and whether it is a passive app with an empty start. All fields start null or
 * false.
 */
package com.weldero.connectivity.etx.core.model;

/**
 * What the licence check needs to know about a launch.
 */
public class XAppLicenseContext {

	private ETXID sessionId;
	private boolean windowsApp;
	private boolean passiveAppWithEmptyXstart;

	public ETXID getSessionId() {
		return sessionId;
	}

	public void setSessionId(ETXID sessionId) {
		this.sessionId = sessionId;
	}

	public boolean isWindowsApp() {
		return windowsApp;
	}

	public void setWindowsApp(boolean windowsApp) {
		this.windowsApp = windowsApp;
	}

	public boolean isPassiveAppWithEmptyXstart() {
		return passiveAppWithEmptyXstart;
	}

	public void setPassiveAppWithEmptyXstart(boolean passiveAppWithEmptyXstart) {
		this.passiveAppWithEmptyXstart = passiveAppWithEmptyXstart;
	}
}
