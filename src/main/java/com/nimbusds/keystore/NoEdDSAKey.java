package com.nimbusds.keystore;

/**
 * Flag indicating that no EdDSA key should be generated.
 */
public class NoEdDSAKey implements Option {


	/**
	 * Singleton instance.
	 */
	public static final NoEdDSAKey INSTANCE = new NoEdDSAKey();


	/**
	 * Private constructor.
	 */
	private NoEdDSAKey() {
		
	}


	@Override
	public String toString() {
		// Matches the "no_eddsa" argument name that Option.parse maps to INSTANCE.
		return "no_eddsa";
	}
}
