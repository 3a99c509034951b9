package com.weldero.connectivity.etx.core.events;

import java.io.Serializable;

/**
 * Event for administrators, published on "/core/stats".
 */
public class CoreAdminEvent extends CoreEvent implements Serializable {

    public CoreAdminEvent(EventType type) {
        super(type);
    }
}
