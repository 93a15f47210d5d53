package com.nimbusds.openid.connect.provider.jwkset.validator;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * JWK ID (kid) validator.
 */
public final class JWKIDValidator {


	/**
	 * Returns {@code true} if the specified key ID is 1 to 256 visible
	 * ASCII characters.
	 *
	 * @param kid The key ID, {@code null} if none.
	 *
	 * @return {@code true} if valid.
	 */
	public static boolean isValid(final @Nullable String kid) {

		return kid != null && kid.matches("[\\x21-\\x7E]{1,256}");
	}


	/**
	 * Prevents instantiation.
	 */
	private JWKIDValidator() {

	}
}
