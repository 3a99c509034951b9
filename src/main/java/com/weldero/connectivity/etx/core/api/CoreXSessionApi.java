package com.weldero.connectivity.etx.core.api;

import com.weldero.connectivity.etx.core.model.CoreSettings;
import com.weldero.connectivity.etx.core.model.UserSettings;
import com.weldero.connectivity.etx.core.model.XSession;

/**
 * Extends XSessionApi with handlers for settings changes; each handler gets both the old and the
 * new settings, so it can act on the difference.
 */
public interface CoreXSessionApi extends XSessionApi {

	/**
	 * Handles a change of the core settings
	 * @param oldSettings
	 * @param newSettings
	 */
	void onCoreSettingsChange(CoreSettings oldSettings, CoreSettings newSettings);

	/**
	 * Handles a change of the user settings
	 * @param oldSettings
	 * @param newSettings
	 */
	void onUserSettingsChange(UserSettings oldSettings, UserSettings newSettings);

	/**
	 * Sets additional information to the session
	 * @param session
	 * @param recording
	 */
	void setAddInfo(XSession session, boolean recording);

}
