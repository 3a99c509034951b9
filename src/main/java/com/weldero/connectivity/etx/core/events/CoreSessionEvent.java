/*
 * Wraps an event about one xsession: the session id is stored as the base class entity id, and the
 * failure variants add a code and a message, which are null otherwise. The ETXID overloads turn
 * the id into its string form, passing null through as null, and delegate to the string
 * constructors.
 */
package com.weldero.connectivity.etx.core.events;

import com.weldero.connectivity.etx.core.model.ETXID;

import java.io.Serializable;

/**
 * Event about one xsession, whose id is the entity id. Failures carry a code and a message.
 */
public class CoreSessionEvent extends CoreEvent implements Serializable {

    private String code;
    private String msg;

    public CoreSessionEvent(EventType type, String xSessionId) {
        super(type, xSessionId);
    }

    public CoreSessionEvent(EventType type, ETXID xSessionId) {
        this(type, xSessionId != null ? xSessionId.toString() : null);
    }

    public CoreSessionEvent(EventType type, String xSessionId, String code, String msg) {
        this(type, xSessionId);
        this.code = code;
        this.msg = msg;
    }

    public CoreSessionEvent(EventType type, ETXID xSessionId, String code, String msg) {
        this(type, xSessionId != null ? xSessionId.toString() : null, code, msg);
    }

    /**
     * Alias of the entity id, so it returns whatever the base constructor stored.
     */
    public String getXSessionId() {
        return getEntityId();
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public String toDetailedString() {
        return this.getClass().getSimpleName() + " {" + type + ", xSessionId='" + getEntityId() + "', code='" + code +
                "', msg='" + msg + "'}";
    }
}
