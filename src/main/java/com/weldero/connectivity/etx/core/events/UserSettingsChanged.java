/*
 * Event carrying both the previous and the new user settings under an event type, so listeners can
 * compare them. Both references are kept as passed, and the class makes no null check on either.
 */
package com.weldero.connectivity.etx.core.events;

import com.weldero.connectivity.etx.core.model.UserSettings;

import java.io.Serializable;

public class UserSettingsChanged extends CoreEvent implements Serializable
{
    private UserSettings oldSettings;
    private UserSettings settings;

    public UserSettingsChanged(EventType type, UserSettings oldSettings, UserSettings settings)
    {
        super(type);
        this.oldSettings = oldSettings;
        this.settings = settings;
    }

    public UserSettings getOldSettings() {
        return oldSettings;
    }

    public UserSettings getSettings() {
        return settings;
    }

    @Override
    public String toDetailedString()
    {
        return this.getClass().getSimpleName() + " {" + type + ", oldSettings=" + oldSettings + ", settings=" + settings + "}";
    }
}
