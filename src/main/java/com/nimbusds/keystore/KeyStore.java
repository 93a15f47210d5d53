package com.nimbusds.keystore;

import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.tenants.manager.TenantContext;

import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Create, read, update and delete (CRUD) key store. Used to manage JWK sets
 * that are managed dynamically.
 */
public interface KeyStore extends ReadOnlyKeyStore {


	/**
	 * The maximum allowed character length for a single JWK set.
	 */
	int JWK_SET_MAX_CHAR_LENGTH = 500_000;


	/**
	 * Returns all keys from the dynamic JWK set without changing the state
	 * of any active key.
	 *
	 * @param context          The context.
	 * @param skipCache        {@code true} to skip the cached JWK set,
	 *                         {@code false} to use it.
	 * @param tenantContext    The tenant context.
	 *
	 * @return The JWK set, {@code null} if not found.
	 */
	@Nullable JWKSet peek(final Context context, final boolean skipCache, final TenantContext tenantContext);


	/**
	 * Returns all keys, including private ones, from the dynamic JWK set
	 * without changing the state of any active key.
	 *
	 * @param context       The context. Not {@code null}.
	 * @param tenantContext The tenant context.
	 *
	 * @return The JWK set, {@code null} if not found.
	 */
	default @Nullable JWKSet peek(final Context context, final TenantContext tenantContext) {
		// Always passes true, so the cached JWK set is skipped. Like the three-argument overload,
		// this returns null when no dynamic set exists and leaves the state of active keys
		// unchanged.
		return peek(context, true, tenantContext);
	}


	/**
	 * Generates a new JWK dynamic set.
	 *
	 * @param context       The context.
	 * @param options       The key generation options.
	 * @param tenantContext The tenant context.
	 *
	 * @return The generated JWK set.
	 *
	 * @throws StaticJWKSetException      If the key store mode is static or
	 *                                    PKCS#11 with static keys.
	 * @throws JWKSetAlreadyPresentException If a dynamic JWK set
	 *                                            exists.
	 */
	JWKSet generate(final Context context, final Set<Option> options, final TenantContext tenantContext)
		throws StaticJWKSetException, JWKSetAlreadyPresentException;


	/**
	 * Validates and imports a JWK dynamic set.
	 *
	 * @param context       The context.
	 * @param jwkSet        The JWK set to import.
	 * @param tenantContext The tenant context.
	 *
	 * @throws StaticJWKSetException                         If the key store mode is
	 *                                                       static or PKCS#11
	 *                                                       with static keys.
	 * @throws InvalidJWKSetException                        If the JWK set is
	 *                                                       invalid.
	 * @throws JWKSetLengthExceedsStoreLimitException        If the JWK set
	 *                                                       exceeds the maximum
	 *                                                       supported length.
	 * @throws JWKSetAlreadyPresentException              If a dynamic JWK set
	 *                                                       exists.
	 */
	void validateAndImport(final Context context,
			       final JWKSet jwkSet,
			       final TenantContext tenantContext)
		throws StaticJWKSetException, InvalidJWKSetException, JWKSetLengthExceedsStoreLimitException,
		       JWKSetAlreadyPresentException;


	/**
	 * Rotates the dynamic JWK set. Generates a new JWK set with unique key
	 * IDs, appends it to the existing JWK set and marks the latter as
	 * revoked. The JSON length of the updated JWK set must not exceed
	 * {@link #JWK_SET_MAX_CHAR_LENGTH}.
	 *
	 * @param context       The context.
	 * @param options       The key generation type options.
	 * @param tenantContext The tenant context.
	 *
	 * @return The updated JWK set.
	 *
	 * @throws StaticJWKSetException                  If the key store mode is
	 *                                                static or PKCS#11 with
	 *                                                static keys.
	 * @throws JWKSetNotPresentException                   If a dynamic JWK set
	 *                                                doesn't exist.
	 * @throws JWKSetLengthExceedsStoreLimitException If rotating the JWK set
	 *                                                would cause it to exceed
	 *                                                the maximum supported
	 *                                                length.
	 * @throws ConcurrentJWKSetModificationException  On a concurrent
	 *                                                conflict during a JWK set
	 *                                                update preventing
	 *                                                rotation.
	 */
	JWKSet rotate(final Context context, final Set<Option> options, final TenantContext tenantContext)
		throws StaticJWKSetException, JWKSetNotPresentException,
		       JWKSetLengthExceedsStoreLimitException, ConcurrentJWKSetModificationException;


	/**
	 * Revokes (sets to revoked and compromised state) all active keys
	 * stored in the dynamic JWK set.
	 *
	 * @param context        The context.
	 * @param tenantContext  The tenant context.
	 *
	 * @throws StaticJWKSetException                 If the key store mode is
	 *                                               static or PKCS#11 with
	 *                                               static keys.
	 * @throws JWKSetNotPresentException                  If a dynamic JWK set
	 *                                               doesn't exist.
	 * @throws ConcurrentJWKSetModificationException On a concurrent
	 *                                               conflict during a JWK set
	 *                                               update preventing
	 *                                               rotation.
	 */
	void revokeAllAsCompromised(final Context context,
				    final TenantContext tenantContext)
		throws StaticJWKSetException, JWKSetNotPresentException,
		       ConcurrentJWKSetModificationException;


	/**
	 * Removes a revoked and compromised key from the dynamic JWK set.
	 *
	 * @param context       The context.
	 * @param kid           The key ID.
	 * @param tenantContext The tenant context.
	 *
	 * @throws StaticJWKSetException                      If the key store mode
	 *                                                    is static or PKCS#11
	 *                                                    with static keys.
	 * @throws JWKSetNotPresentException                       If a dynamic JWK
	 *                                                    set doesn't exist.
	 * @throws JWKIDNotFoundException                          If the key ID
	 *                                                    doesn't match a
	 *                                                    key in the
	 *                                                    dynamic JWK set.
	 * @throws JWKNotInRevokedStateException                   If the existing key
	 *                                                    with the specified
	 *                                                    key ID isn't in
	 *                                                    revoked state.
	 * @throws ConcurrentJWKSetModificationException      On a concurrent
	 *                                                    conflict during a
	 *                                                    JWK set update
	 *                                                    preventing key
	 *                                                    removal.
	 */
	void remove(final Context context, final String kid, final TenantContext tenantContext)
		throws StaticJWKSetException, JWKSetNotPresentException, JWKIDNotFoundException,
		       JWKNotInRevokedStateException, ConcurrentJWKSetModificationException;
}
