/*
 * Event that pairs an event type with the settings services it concerns, and renders both in its
 * detailed string.
 */
package com.weldero.connectivity.etx.core.events;

import com.weldero.connectivity.etx.core.model.SettingsBase;

import java.io.Serializable;
import java.util.Arrays;

public class CoreSettingsChanged extends CoreEvent implements Serializable
{
    private SettingsBase.Service[] services;

    public CoreSettingsChanged(EventType type, SettingsBase.Service ... services)
    {
        super(type);
        // The varargs array is stored as passed, so a caller that hands in its own array shares it
        // with this event and with getServices.
        this.services = services;
    }

    public SettingsBase.Service [] getServices()
    {
        return services;
    }

    @Override
    public String toDetailedString()
    {
        // Arrays.toString prints no services as [] and a null array as null.
        return this.getClass().getSimpleName() + " {" + type + ", services=" + Arrays.toString(services) + "}";
    }
}
