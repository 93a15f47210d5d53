package com.nimbusds.keystore;

import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.openid.connect.provider.jwkset.gen.OFKeyArgs;

import java.text.ParseException;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Edwards-curve Digital Signature Algorithm (EdDSA) curve key generation
 * option.
 *
 * @param curve The EdDSA curve, must be {@link OFKeyArgs
 * #SUPPORTED_EDDSA_CURVE}.
 */
public record EdDSACurve(Curve curve) implements Option {

	/**
	 * Creates a new EdDSA curve option.
	 *
	 * @param curve The EdDSA curve, must be {@link OFKeyArgs
	 *              #SUPPORTED_EDDSA_CURVE}.
	 */
	public EdDSACurve {
		// Only the single supported curve passes, so every instance holds it. Null fails too,
		// since equals returns false for null.
		if (! OFKeyArgs.SUPPORTED_EDDSA_CURVE.equals(curve)) {
			throw new IllegalArgumentException("EdDSA curve must be " + OFKeyArgs.SUPPORTED_EDDSA_CURVE);
		}
	}


	/**
	 * Parses an EdDSA curve from the specified argument value.
	 *
	 * @param arg The argument value.
	 *
	 * @return The EdDSA curve.
	 *
	 * @throws ParseException If the argument value couldn't be
	 *                        parsed.
	 */
	public static EdDSACurve parse(final String arg)
		throws ParseException {

		try {
			// Parse failures and the constructor's rejection are reported alike, as one
			// ParseException.
			return new EdDSACurve(Curve.parse(arg));
		} catch (Exception e) {
			// Offset 0, as no position within the argument is tracked.
			throw new ParseException("EdDSA curve must be " + OFKeyArgs.SUPPORTED_EDDSA_CURVE, 0);
		}
	}


	/**
	 * Returns the EdDSA curve option.
	 *
	 * @param options The options to search. May be empty.
	 *
	 * @return The EdDSA curve, {@code null} if not specified.
	 */
	public static @Nullable EdDSACurve resolve(final Set<Option> options) {

		// Records compare by curve and only one curve is allowed, so a set holds at most one
		// EdDSACurve.
		for (Option option: options) {
			if (option instanceof EdDSACurve) {
				return (EdDSACurve)option;
			}
		}

		return null;
	}


	@Override
	public String toString() {

		final StringBuilder sb = new StringBuilder();
		// Prefix mirrors the "eddsa" argument name in Option.parse.
		sb.append("eddsa:");
		sb.append(curve);
		return sb.toString();
	}
}
