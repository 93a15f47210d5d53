package com.nimbusds.keystore;

/**
 * JWK set already present exception.
 */
public class JWKSetAlreadyPresentException extends Exception {


	/**
	 * Creates a new exception.
	 *
	 * @param ctx The context.
	 */
	public JWKSetAlreadyPresentException(final Context ctx) {

		super("A JWK set for the " + ctx + " context is already present");
	}
}
