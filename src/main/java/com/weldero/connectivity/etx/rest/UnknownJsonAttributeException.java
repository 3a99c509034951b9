/*
 * Client error exception that always carries HTTP 400 with the given message.
 */
package com.weldero.connectivity.etx.rest;

import javax.ws.rs.ClientErrorException;
import javax.ws.rs.core.Response;

public class UnknownJsonAttributeException extends ClientErrorException {
	public UnknownJsonAttributeException(String message) {
		super(message, Response.Status.BAD_REQUEST);
	}
}
