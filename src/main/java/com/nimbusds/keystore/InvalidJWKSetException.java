package com.nimbusds.keystore;

/**
 * Invalid JWK set exception.
 */
public class InvalidJWKSetException extends Exception {


	/**
	 * Creates a new exception.
	 *
	 * @param message The message.
	 * @param cause   The cause.
	 */
	public InvalidJWKSetException(final String message, final Throwable cause) {

		super(message, cause);
	}
}
