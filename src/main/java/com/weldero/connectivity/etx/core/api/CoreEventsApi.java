package com.weldero.connectivity.etx.core.api;

import com.weldero.connectivity.etx.core.events.CoreEvent;

/**
 * Publishing of core events to slash-path topics such as "/user/<login>" or "/core/nodes".
 */
public interface CoreEventsApi {

    /**
     * Receives the events of the topics it is registered for.
     */
    interface Listener {
        void onEvent(CoreEvent event);
    }

    void publishEvent(String topic, CoreEvent event);
}
