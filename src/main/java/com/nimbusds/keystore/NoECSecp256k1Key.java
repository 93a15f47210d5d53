package com.nimbusds.keystore;

/**
 * Flag indicating that no EC secp256k1 key should be generated.
 */
public class NoECSecp256k1Key implements Option {


	/**
	 * Singleton instance.
	 */
	public static final NoECSecp256k1Key INSTANCE = new NoECSecp256k1Key();


	/**
	 * Private constructor.
	 */
	private NoECSecp256k1Key() {

	}


	@Override
	public String toString() {
		// Matches the "no_ec_secp256k1" argument name that Option.parse maps to INSTANCE.
		return "no_ec_secp256k1";
	}
}
