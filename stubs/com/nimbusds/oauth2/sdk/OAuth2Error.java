// Stand-in for the OAuth 2.0 SDK class of this name, which may not be fetched: the standard error
// objects that this program uses.
package com.nimbusds.oauth2.sdk;

/**
 * Standard OAuth 2.0 errors.
 */
public final class OAuth2Error {


	public static final ErrorObject INVALID_REQUEST = new ErrorObject("invalid_request", "Invalid request", 400);


	private OAuth2Error() {
	}
}
