package com.nimbusds.keystore;

/**
 * JWK set not present exception.
 */
public class JWKSetNotPresentException extends Exception {


	/**
	 * Creates a new exception.
	 */
	public JWKSetNotPresentException() {

		super("No JWK set present");
	}
}
