package com.nimbusds.keystore;

/**
 * Key store operating mode.
 *
 * <ul>
 *     <li>{@link #DYNAMIC} - The JWK set is managed by the key store itself.
 *         Used to store a dynamic JWK set.
 *     <li>{@link #STATIC} - The JWK set is static and can't be modified by
 *         the key store. Used to store a static JWK set.
 *     <li>{@link #PKCS11} - Uses a PKCS#11 device. Used to store a pointer
 *         to a PKCS#11 key pair.
 *     <li>{@link #PKCS11_WITH_STATIC} - Uses both {@link #PKCS11} and
 *         {@link #STATIC} modes.
 * </ul>
 */
public enum Mode {


	/**
	 * The JWK set is a dynamic JWK set of keys and can be modified
	 * as needed by the key store itself.
	 */
	DYNAMIC,


	/**
	 * The JWK set is static and can't be modified by the key store.
	 */
	STATIC,


	/**
	 * The key store holds a pointer to a PKCS#11 key pair.
	 */
	PKCS11,


	/**
	 * Uses both {@link #PKCS11} and {@link #STATIC} modes.
	 */
	PKCS11_WITH_STATIC;
	
	
	/**
	 * Returns {@code true} if the JWK set can be modified by the key store
	 * (e.g. for key rotation and key generation), else {@code false}.
	 *
	 * @return Returns {@code true} for {@link #DYNAMIC}, {@code false} for
	 *         other modes.
	 */
	public boolean allowsModifications() {
		// PKCS11 without a static set still prevents modifications; only DYNAMIC allows them.
		return this == DYNAMIC;
	}
	
	
	/**
	 * Returns {@code true} if the JWK set can't be modified by the key
	 * store, else {@code false} (inverse of {@link #allowsModifications()}).
	 *
	 * @return Returns {@code true} for {@link #STATIC}, {@link #PKCS11} and
	 *         {@link #PKCS11_WITH_STATIC} modes, {@code false} for
	 *         {@link #DYNAMIC}.
	 */
	public boolean preventsModifications() {
		return ! allowsModifications();
	}


	/**
	 * Returns {@code true} if the mode is {@link #PKCS11} or
	 * {@link #PKCS11_WITH_STATIC}.
	 *
	 * @return The check result.
	 */
	public boolean includesPKCS11() {
		return this == PKCS11 || this == PKCS11_WITH_STATIC;
	}


	/**
	 * Infers the key store mode from the specified context and tenant
	 * configuration.
	 *
	 * @param context       The operation context.
	 * @param configuration The tenant configuration.
	 *
	 * @return The key store mode.
	 */
	public static Mode infer(final Context context, final TenantConfiguration configuration) {
		// The null check must run first, because isPKCS11Enabled is called on a second get result.
		boolean isPKCS11Enabled = configuration.pkcs11.get(context) != null && configuration.pkcs11.get(context).isPKCS11Enabled();
		// Truth table: PKCS#11 off with a static set gives STATIC; on without one gives PKCS11; on
		// with one gives PKCS11_WITH_STATIC. With neither, the store falls back to DYNAMIC, the
		// only mode allowing changes.
		if (!isPKCS11Enabled && configuration.staticJWKSet.get(context) != null) {
			return STATIC;
		} else if (isPKCS11Enabled && configuration.staticJWKSet.get(context) == null) {
			return PKCS11;
		} else if (isPKCS11Enabled && configuration.staticJWKSet.get(context) != null) {
			return PKCS11_WITH_STATIC;
		} else {
			return DYNAMIC;
		}
	}
}
