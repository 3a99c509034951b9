package com.weldero.connectivity.etx.core.events;

import java.io.Serializable;
import java.util.Date;

/**
 * Event stored through EventsMapper before delivery and redelivered until processed. recipient is
 * the topic; state 0 marks it processed after delivery, any other state postpones it to scheduled.
 */
public class CoreDurableEvent extends CoreEvent implements Serializable {

    private String id;
    private String recipient;
    private Date scheduled;
    private int state;

    public CoreDurableEvent() {
        super(null);
    }

    public String getId() {
        return id;
    }

    public String getRecipient() {
        return recipient;
    }

    public Date getScheduled() {
        return scheduled;
    }

    public void setScheduled(Date scheduled) {
        this.scheduled = scheduled;
    }

    public int getState() {
        return state;
    }

    @Override
    public String toDetailedString() {
        return this.getClass().getSimpleName() + " {" + type + ", id='" + id + "', recipient='" + recipient +
                "', scheduled=" + scheduled + ", state=" + state + "}";
    }
}
