/*
 * Unchecked exception that carries what an error response needs: HTTP status, media type, entity
 * and annotations. The int-code constructor wraps the code and message in an ErrorData sent as
 * JSON; the others take the entity as given.
 */
package com.weldero.connectivity.etx.rest;

import java.lang.annotation.Annotation;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class WebResourceException extends RuntimeException {

	public WebResourceException(Response.Status status, MediaType mediaType, Object entity, Annotation[] annotation) {

		// Field initialisers run before this body, so a null status or media type keeps the
		// defaults OK and text/plain.
		if (status != null) {
			this.status = status;
		}

		if (mediaType != null) {
			this.mediaType = mediaType;
		}

		this.entity = entity;
		this.annotation = annotation;
	}

	public WebResourceException(Response.Status status, MediaType mediaType, Object entity) {
		this(status, mediaType, entity, null);
	}

	public WebResourceException(Response.Status status, int code, String message) {
		this(status, MediaType.APPLICATION_JSON_TYPE, new ErrorData(code, message), null);
	}

	private Response.Status status = Response.Status.OK;
	private MediaType mediaType = MediaType.TEXT_PLAIN_TYPE;
	private Object entity;
	private Annotation[] annotation;

	public Response.Status getStatus() {
		return status;
	}

	public MediaType getMediaType() {
		return mediaType;
	}

	public Object getEntity() {
		return entity;
	}

	public Annotation[] getAnnotation() {
		return annotation;
	}
}
