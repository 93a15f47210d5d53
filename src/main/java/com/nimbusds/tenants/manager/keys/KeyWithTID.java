package com.nimbusds.tenants.manager.keys;

import com.nimbusds.tenants.manager.TID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Static utilities for encoding / decoding keys with {@link TID tenant IDs} for OpenID Providers.
 */
@Deprecated
public class KeyWithTID {


	/**
	 * Encodes a tenant ID with the specified key.
	 *
	 * @param tenantID The tenant ID, may be {@code null} for a single tenant setup.
	 * @param key      The key. Must not be {@code null}.
	 *
	 * @return The encoded tenant ID with key.
	 */
	public static String encode(final @Nullable TID tenantID, final String key) {

		// Without a tenant the key is stored as is, unless it contains a colon.
		if (tenantID == null) {
			// Example: key "a:b" becomes ":a:b", so decode sees the leading colon and doesn't read
			// "a" as a tenant ID.
			if (key.contains(":")) {
				// Prevent conflict with multi-tenant keys
				return ':' + key;
			}

			return key;
		}

		// Example: tenant "t1" with key "a:b" gives "t1:a:b"; decode splits at the first colon
		// only.
		return tenantID.getValue() + ':' + key;
	}


	/**
	 * Decodes a tenant ID and key.
	 *
	 * @param encodedKey The encoded tenant ID with key, {@code null} if not specified.
	 *
	 * @return The tenant ID and key pair, if the tenant ID is not present the left side is {@code null}.
	 */
	public static @Nullable Pair<TID, String> decode(final @Nullable String encodedKey) {

		if (encodedKey == null) {
			return null;
		}

		// A leading colon comes only from encode with a null tenant, so the rest is the whole key.
		if (encodedKey.startsWith(":")) {
			// No tenant ID
			return new ImmutablePair<>(null, StringUtils.substringAfter(encodedKey, ":"));
		}

		final String[] split = StringUtils.splitPreserveAllTokens(encodedKey, ":", 2);

		// Covers a key with no colon, including the empty string, which yields no tenant and the
		// key unchanged.
		if (split.length < 2) {
			// Already plain key
			return new ImmutablePair<>(null, encodedKey);
		}

		return new ImmutablePair<>(new TID(split[0]), split[1]);
	}


	// Prevents instantiation
	private KeyWithTID() {
		// empty
	}
}
