/*
 * Resolves a session by id through the Guice-provided XMapperWrapper and keeps it with its node;
 * the node is fetched only when the session exists, and isValid holds only when both lookups gave
 * non-null values.
 */
package com.weldero.connectivity.etx.core.model;

import com.weldero.connectivity.etx.config.GuiceInjector;
import com.weldero.connectivity.etx.core.mappers.XMapperWrapper;

public class ProfileContext {

    private XSession session;
    private SimpleNode node;

    public ProfileContext(ETXID sessionId) {
        this.session = GuiceInjector.get().getInstance(XMapperWrapper.class).getXSession(sessionId);
        if (this.session != null) {
            this.node = session.getNode();
        }
    }

    public boolean isValid() {
        return (this.session != null && this.node != null);
    }

    public XSession getSession() {
        return session;
    }

    public SimpleNode getNode() {
        return node;
    }

}
