package com.nimbusds.tenants.manager;

import com.nimbusds.common.contenttype.ContentType;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;

/**
 * Checked tenant management exception.
 */
public abstract class CheckedTenantException extends Exception {


	/**
	 * Creates a new checked tenant management exception with the specified
	 * message.
	 *
	 * @param message The exception message.
	 */
	protected CheckedTenantException(final String message) {

		super(message);
	}


	/**
	 * Returns this exception as an error object.
	 *
	 * @return The corresponding error object.
	 */
	public ErrorObject toErrorObject() {

		// Always invalid_request (HTTP 400) with the exception message as description. Subclasses
		// override this to report another error code or status.
		return OAuth2Error.INVALID_REQUEST.setDescription(getMessage());
	}


	/**
	 * Returns this exception as an HTTP response.
	 *
	 * @return The corresponding HTTP response.
	 */
	public HTTPResponse toHTTPResponse() {

		ErrorObject errorObject = toErrorObject();

		// The status is taken from the error object, so an overriding toErrorObject also changes
		// the response status.
		HTTPResponse httpResponse = new HTTPResponse(errorObject.getHTTPStatusCode());
		httpResponse.setEntityContentType(ContentType.APPLICATION_JSON);
		httpResponse.setBody(errorObject.toJSONObject().toJSONString());
		return httpResponse;
	}
}
