package com.nimbusds.keystore;

/**
 * Static JWK set exception, for a context that doesn't allow modifications.
 */
public class StaticJWKSetException extends Exception {


	/**
	 * Creates a new exception.
	 *
	 * @param ctx The context.
	 */
	public StaticJWKSetException(final Context ctx) {

		super("The " + ctx + " JWK set is static or the key store is read-only");
	}
}
