/*
 * Jersey application setup that enables multipart and Jackson JSON support and scans the listed
 * packages and their subpackages for resources and providers. It binds the access blocker and the
 * Swagger JSON interceptor as singleton HK2 InterceptionService implementations.
 */
package com.weldero.connectivity.etx.rest;

import com.weldero.connectivity.etx.rest.providers.RestApiSwaggerJsonInterceptor;
import com.weldero.connectivity.etx.security.RestApiAccessBlocker;

import javax.inject.Singleton;

import org.glassfish.hk2.api.InterceptionService;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;

public class RestApp extends ResourceConfig {

	public RestApp() {
		register(org.glassfish.jersey.media.multipart.MultiPartFeature.class);

		register(JacksonFeature.class);
		packages(true,
				"com.weldero.connectivity.etx.core.annotation",
				"com.weldero.connectivity.etx.rest",
				"com.fasterxml.jackson.jaxrs",
				"com.wordnik.swagger.jersey.listing");

		register(new AbstractBinder() {
			@Override
			protected void configure() {
				bind(RestApiAccessBlocker.class).to(InterceptionService.class).in(Singleton.class);
                bind(RestApiSwaggerJsonInterceptor.class).to(InterceptionService.class).in(Singleton.class);
			}
		});
	}
}
