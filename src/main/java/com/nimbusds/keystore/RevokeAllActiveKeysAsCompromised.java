package com.nimbusds.keystore;

/**
 * Flag indicating that all active keys should be revoked as compromised.
 */
public class RevokeAllActiveKeysAsCompromised implements Option {


	/**
	 * Singleton instance.
	 */
	public static final RevokeAllActiveKeysAsCompromised INSTANCE = new RevokeAllActiveKeysAsCompromised();


	/**
	 * Private constructor.
	 */
	private RevokeAllActiveKeysAsCompromised() {
		
	}


	/**
	 * The private constructor leaves INSTANCE as the only object, so an option set holds this flag
	 * at most once.
	 */
	@Override
	public String toString() {
		return "revoke_all_active_keys_as_compromised";
	}
}
