/*
 * Pairs an event name with a SessionEventV2 payload. The name is excluded from JSON, so
 * serializing the object writes only the data property.
 */
package com.weldero.connectivity.etx.rest.xsession;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class SseOutputSessionEventV2 implements Serializable {

    @JsonIgnore
    private String event;

    private SessionEventV2 data;

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public SessionEventV2 getData() {
        return data;
    }

    public void setData(SessionEventV2 data) {
        this.data = data;
    }
}
