package com.nimbusds.keystore;

/**
 * Flag indicating that no EC keys should be generated.
 */
public class NoECKeys implements Option {


	/**
	 * Singleton instance.
	 */
	public static final NoECKeys INSTANCE = new NoECKeys();


	/**
	 * Private constructor.
	 */
	private NoECKeys() {
		
	}


	@Override
	public String toString() {
		// Matches the "no_ec" argument name that Option.parse maps to INSTANCE.
		return "no_ec";
	}
}
