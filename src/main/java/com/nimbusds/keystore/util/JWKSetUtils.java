package com.nimbusds.keystore.util;

import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyRevocation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * JWK set utilities.
 */
public final class JWKSetUtils {


	/**
	 * Merges two JWK sets, the keys of the first before those of the
	 * second.
	 *
	 * @param first  The first JWK set, {@code null} if none.
	 * @param second The second JWK set, {@code null} if none.
	 *
	 * @return The merged JWK set, {@code null} if both are {@code null}.
	 */
	public static @Nullable JWKSet merge(final @Nullable JWKSet first, final @Nullable JWKSet second) {

		if (first == null || second == null) {
			return first != null ? first : second;
		}
		List<JWK> keys = new ArrayList<>(first.getKeys());
		keys.addAll(second.getKeys());
		return new JWKSet(keys);
	}


	/**
	 * Returns the keys of the second JWK set whose IDs are not in the
	 * first.
	 *
	 * @param first  The first JWK set.
	 * @param second The second JWK set.
	 *
	 * @return The difference.
	 */
	public static JWKSet difference(final JWKSet first, final JWKSet second) {

		return new JWKSet(second.getKeys().stream().filter(jwk -> first.getKeyByKeyId(jwk.getKeyID()) == null).toList());
	}


	/**
	 * Revokes all active keys as compromised. Keys already revoked stay as
	 * they are.
	 *
	 * @param jwkSet The JWK set.
	 * @param date   The revocation time.
	 *
	 * @return The JWK set with all keys revoked.
	 */
	public static JWKSet revokeAllActiveAsCompromised(final JWKSet jwkSet, final Date date) {

		KeyRevocation revocation = new KeyRevocation(date, KeyRevocation.Reason.COMPROMISED);
		return new JWKSet(jwkSet.getKeys().stream().map(jwk -> jwk.getKeyRevocation() != null ? jwk : jwk.toRevokedJWK(revocation)).toList());
	}


	/**
	 * Removes the key with the specified ID.
	 *
	 * @param jwkSet The JWK set.
	 * @param kid    The key ID.
	 *
	 * @return The JWK set without the key.
	 */
	public static JWKSet removeJWKWithID(final JWKSet jwkSet, final String kid) {

		return new JWKSet(jwkSet.getKeys().stream().filter(jwk -> ! Objects.equals(kid, jwk.getKeyID())).toList());
	}


	/**
	 * Returns the keys held on a PKCS#11 device.
	 *
	 * @param jwkSet The JWK set.
	 *
	 * @return The PKCS#11 keys.
	 */
	public static JWKSet pkcs11Only(final JWKSet jwkSet) {

		return new JWKSet(jwkSet.getKeys().stream().filter(jwk -> jwk.getPrivateKeyHandle() != null).toList());
	}


	/**
	 * Prevents instantiation.
	 */
	private JWKSetUtils() {

	}
}
