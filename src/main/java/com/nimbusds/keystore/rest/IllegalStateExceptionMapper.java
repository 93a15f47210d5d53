/*
 * Turns any IllegalStateException that escapes a JAX-RS resource into an HTTP 500 response with a
 * JSON error object in the body, after logging it.
 */
package com.nimbusds.keystore.rest;

import com.nimbusds.keystore.Loggers;
import com.nimbusds.oauth2.sdk.ErrorObject;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

/**
 * Maps an {@link IllegalStateException} to a JSON error object with HTTP
 * status 500.
 */
@Provider
public class IllegalStateExceptionMapper implements ExceptionMapper<IllegalStateException> {


	@Override
	public Response toResponse(final IllegalStateException e) {

		// Because the exception is passed after the placeholder's argument, Log4j also records its
		// stack trace.
		Loggers.KEY_STORE.error("[KS0500] Internal server error: {}", e.getMessage(), e);

		return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
			.type(MediaType.APPLICATION_JSON)
			.entity(new ErrorObject("server_error", "Internal server error: " + e.getMessage(), 500).toJSONObject().toJSONString())
			.build();
	}
}
