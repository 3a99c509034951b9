package com.weldero.connectivity.etx.core.events;

import com.weldero.connectivity.etx.core.model.ETXID;

import java.io.Serializable;

/**
 * Event for user topics ("/user", "/user/<login>"); the entity is the user, session, profile, node or
 * message the event is about.
 */
public class CoreUserEvent extends CoreEvent implements Serializable {

    public CoreUserEvent(EventType type) {
        super(type);
    }

    public CoreUserEvent(EventType type, String entityId) {
        super(type, entityId);
    }

    public CoreUserEvent(EventType type, ETXID entityId) {
        super(type, entityId != null ? entityId.toString() : null);
    }
}
