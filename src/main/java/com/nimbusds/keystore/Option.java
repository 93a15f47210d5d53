package com.nimbusds.keystore;

import java.text.ParseException;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * JWK key generation option.
 */
public interface Option {
	
	
	/**
	 * Parses a key generation option from the specified string arguments.
	 *
	 * @param name  The argument name.
	 * @param value The argument value.
	 *
	 * @return The parsed key generation option, {@code null} for an
	 *         unrecognised argument name or value.
	 *
	 * @throws ParseException If an option with a matching argument name was
	 *                        identified but couldn't be parsed.
	 */
	static @Nullable Option parse(final String name, final @Nullable String value)
		throws ParseException {

		// For "rsa", "ec" and "eddsa" a bad value throws ParseException instead of returning null.
		// Flags are recognised only when the value is exactly "true"; any other value, null
		// included, yields null.
		if ("rsa".equals(name)) {
			return RSAKeyBitSize.parse(value);
		} else if ("ec".equals(name)) {
			return ECCurve.parse(value);
		} else if ("no_ec".equals(name) && "true".equals(value)) {
			return NoECKeys.INSTANCE;
		} else if ("no_ec_secp256k1".equals(name) && "true".equals(value)) {
			return NoECSecp256k1Key.INSTANCE;
		} else if ("eddsa".equals(name)) {
			return EdDSACurve.parse(value);
		} else if ("no_eddsa".equals(name) && "true".equals(value)) {
			return NoEdDSAKey.INSTANCE;
		} else if ("revoke_all_as_compromised".equals(name) && "true".equals(value)) {
			return RevokeAllActiveKeysAsCompromised.INSTANCE;
		} else {
			return null;
		}
	}
}
