package com.nimbusds.keystore;

/**
 * Concurrent JWK set modification exception.
 */
public class ConcurrentJWKSetModificationException extends Exception {


	/**
	 * Creates a new exception.
	 */
	public ConcurrentJWKSetModificationException() {

		super("Concurrent JWK set modification, try again");
	}
}
