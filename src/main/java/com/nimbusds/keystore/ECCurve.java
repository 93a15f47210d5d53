package com.nimbusds.keystore;

import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.openid.connect.provider.jwkset.gen.OFKeyArgs;

import java.text.ParseException;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * EC curve key generation option.
 *
 * @param curve The EC curve. Must be {@link OFKeyArgs
 *              #SUPPORTED_EC_CURVE}.
 */
public record ECCurve(Curve curve) implements Option {


	/**
	 * Creates a new EC curve option.
	 *
	 * @param curve The EC curve. Must be {@link OFKeyArgs
	 *              #SUPPORTED_EC_CURVE}.
	 */
	public ECCurve {
		// Only the single supported curve passes, so every instance holds it. Null fails too,
		// since equals returns false for null.
		if (! OFKeyArgs.SUPPORTED_EC_CURVE.equals(curve)) {
			throw new IllegalArgumentException("EC curve must be " + OFKeyArgs.SUPPORTED_EC_CURVE);
		}
	}


	/**
	 * Parses an EC curve from the specified argument value.
	 *
	 * @param arg The argument value.
	 *
	 * @return The EC curve.
	 *
	 * @throws ParseException If the argument value couldn't be
	 *                        parsed.
	 */
	public static ECCurve parse(final String arg)
		throws ParseException {

		try {
			// Parse failures and the constructor's rejection are reported alike, as one
			// ParseException.
			return new ECCurve(Curve.parse(arg));
		} catch (Exception e) {
			// Offset 0, as no position within the argument is tracked.
			throw new ParseException("EC curve must be " + OFKeyArgs.SUPPORTED_EC_CURVE, 0);
		}
	}


	/**
	 * Returns the EC curve option.
	 *
	 * @param options The options to search. May be empty.
	 *
	 * @return The EC curve, {@code null} if not specified.
	 */
	public static @Nullable ECCurve resolve(final Set<Option> options) {

		// Records compare by curve and only one curve is allowed, so a set holds at most one
		// ECCurve.
		for (Option option: options) {
			if (option instanceof ECCurve) {
				return (ECCurve)option;
			}
		}

		return null;
	}


	@Override
	public String toString() {

		final StringBuilder sb = new StringBuilder();
		// Prefix mirrors the "ec" argument name in Option.parse.
		sb.append("ec:");
		sb.append(curve);
		return sb.toString();
	}
}
