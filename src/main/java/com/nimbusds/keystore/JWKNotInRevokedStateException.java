package com.nimbusds.keystore;

/**
 * JWK not in revoked state exception.
 */
public class JWKNotInRevokedStateException extends Exception {


	/**
	 * Creates a new exception.
	 */
	public JWKNotInRevokedStateException() {

		super("The JWK is not revoked");
	}
}
