package com.nimbusds.keystore;

/**
 * JWK ID not found exception.
 */
public class JWKIDNotFoundException extends Exception {


	/**
	 * Creates a new exception.
	 */
	public JWKIDNotFoundException() {

		super("JWK with the specified ID not found");
	}
}
