package com.weldero.connectivity.etx.core;

import com.weldero.connectivity.etx.core.events.CoreEvent;
import com.weldero.connectivity.etx.core.model.SecurityContext;

import javax.servlet.http.HttpServletRequest;

/**
 * The events channel of the signed-in user behind an HTTP session: committed events go to the
 * user's topic.
 */
public class CoreEventsContext {

    private final String topic;

    private CoreEventsContext(String topic) {
        this.topic = topic;
    }

    /**
     * Returns null when the request has no HTTP session or no signed-in user.
     */
    public static CoreEventsContext getCurrentEventsContext(HttpServletRequest request) {
        String login = SecurityContext.getCurrentUserLogin();
        if (request.getSession(false) == null || login == null) {
            return null;
        }
        return new CoreEventsContext("/user/" + login);
    }

    public void commitEvent(CoreEvent[] events) {
        for (CoreEvent event : events) {
            CoreFactory.getCore().coreEventsService().publishEvent(topic, event);
        }
    }
}
