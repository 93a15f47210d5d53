// Stand-in for the OAuth 2.0 SDK class of this name, which may not be fetched: an immutable error
// code, description and HTTP status.
package com.nimbusds.oauth2.sdk;

import net.minidev.json.JSONObject;

/**
 * Error object.
 */
public class ErrorObject {


	private final String code;


	private final String description;


	private final int httpStatusCode;


	public ErrorObject(final String code, final String description, final int httpStatusCode) {
		this.code = code;
		this.description = description;
		this.httpStatusCode = httpStatusCode;
	}


	public String getCode() {
		return code;
	}


	public String getDescription() {
		return description;
	}


	public int getHTTPStatusCode() {
		return httpStatusCode;
	}


	/**
	 * Returns a copy of this error object with the specified description.
	 */
	public ErrorObject setDescription(final String description) {
		return new ErrorObject(code, description, httpStatusCode);
	}


	/**
	 * Returns a copy of this error object with the specified HTTP status code.
	 */
	public ErrorObject setHTTPStatusCode(final int httpStatusCode) {
		return new ErrorObject(code, description, httpStatusCode);
	}


	/**
	 * Returns the {@code error} and {@code error_description} JSON object.
	 */
	public JSONObject toJSONObject() {
		JSONObject o = new JSONObject();
		o.put("error", code);
		if (description != null) {
			o.put("error_description", description);
		}
		return o;
	}
}
