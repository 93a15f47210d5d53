// Stand-in for the OAuth 2.0 SDK class of this name, which may not be fetched: a checked parse
// exception.
package com.nimbusds.oauth2.sdk;

/**
 * Parse exception.
 */
public class ParseException extends Exception {


	public ParseException(final String message) {
		super(message);
	}


	public ParseException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
