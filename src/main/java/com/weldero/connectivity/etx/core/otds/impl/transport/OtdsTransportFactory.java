/*
 * Gives process-wide access to a single OtdsClient. The factory itself is created once through the
 * Guice injector, and its constructor fetches the transport from that injector. Callers receive
 * only the transport.
 */
package com.weldero.connectivity.etx.core.otds.impl.transport;

import com.google.inject.Inject;
import com.weldero.connectivity.etx.config.GuiceInjector;

/**
 * Handles the OtdsClient type
 */
public class OtdsTransportFactory {

    private final OtdsClient transport;

    private static volatile OtdsTransportFactory instance = null;

    @Inject
    private OtdsTransportFactory() {
        // The transport is requested by its concrete class and then cast to the interface.
        transport = (OtdsClient) GuiceInjector.get().getInstance(OtdsTransport.class);
    }

    public static OtdsClient get() {
        // Double-checked locking: the volatile field publishes the fully built factory to other
        // threads, and the lock lets only one thread create it.
        if (instance == null) {
            synchronized (OtdsTransportFactory.class) {
                if (instance == null) {
                    instance = GuiceInjector.get().getInstance(OtdsTransportFactory.class);
                }
            }
        }
        return instance.transport;
    }
}
