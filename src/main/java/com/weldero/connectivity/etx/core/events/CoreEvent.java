package com.weldero.connectivity.etx.core.events;

import java.io.Serializable;

/**
 * Base of the events sent through CoreEventsApi and serialised as JSON to event-stream clients.
 * eventFrom names the CoreConstants.ETX application whose executor delivers the event (null means UI).
 */
public class CoreEvent implements Serializable {

    protected EventType type;
    private String eventFrom;
    private String eventData;
    private String entityId;

    public CoreEvent(EventType type) {
        this.type = type;
    }

    public CoreEvent(EventType type, String entityId) {
        this.type = type;
        this.entityId = entityId;
    }

    public EventType getType() {
        return type;
    }

    public String getEventFrom() {
        return eventFrom;
    }

    public void setEventFrom(String eventFrom) {
        this.eventFrom = eventFrom;
    }

    public String getEventData() {
        return eventData;
    }

    public void setEventData(String eventData) {
        this.eventData = eventData;
    }

    public String getEntityId() {
        return entityId;
    }

    public String toDetailedString() {
        return this.getClass().getSimpleName() + " {" + type + ", entityId='" + entityId + "', eventFrom='" + eventFrom +
                "', eventData='" + eventData + "'}";
    }
}
