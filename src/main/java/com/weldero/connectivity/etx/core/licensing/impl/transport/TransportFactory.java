/*
 * Builds one TransportFactory through the Guice injector using double-checked locking on a
 * volatile field, and hands out the RestTransport that instance obtained from the injector when it
 * was created.
 */
package com.weldero.connectivity.etx.core.licensing.impl.transport;

import com.google.inject.Inject;
import com.weldero.connectivity.etx.config.GuiceInjector;

//
// Returns the shared transport object
//
public class TransportFactory {
	private static volatile TransportFactory instance = null;

	private Transport transport = GuiceInjector.get().getInstance(RestTransport.class);

	@Inject
	private TransportFactory() {
	}

	public static Transport get() {
		if (instance == null) {
			synchronized (TransportFactory.class) {
				if (instance == null) {
					instance = GuiceInjector.get().getInstance(TransportFactory.class);
				}
			}
		}
		return instance.transport;
	}
}
