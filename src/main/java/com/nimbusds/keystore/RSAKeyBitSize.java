package com.nimbusds.keystore;

import com.nimbusds.openid.connect.provider.jwkset.CommonRSASpec;

import java.text.ParseException;
import java.util.Set;

/**
 * RSA key bit size generation option.
 *
 * @param bitSize The RSA key bit size.
 */
public record RSAKeyBitSize(int bitSize) implements Option {


	/**
	 * Creates a new RSA key bit size option.
	 *
	 * @param bitSize The RSA key bit size.
	 */
	public RSAKeyBitSize {
		// Every instance holds a size from RSA_KEY_BIT_SIZES.
		if (! CommonRSASpec.RSA_KEY_BIT_SIZES.contains(bitSize)) {
			throw new IllegalArgumentException(CommonRSASpec.UNSUPPORTED_RSA_KEY_SIZE_MESSAGE);
		}
	}


	/**
	 * Parses an RSA key bit size from the specified argument value.
	 *
	 * @param arg The argument value.
	 *
	 * @return The RSA key bit size.
	 *
	 * @throws ParseException If the argument value couldn't be
	 *                        parsed.
	 */
	public static RSAKeyBitSize parse(final String arg)
		throws ParseException {

		try {
			// A non-numeric or null argument fails in parseInt, e.g. "abc". That failure and the
			// size check both end as the same ParseException.
			return new RSAKeyBitSize(Integer.parseInt(arg));
		} catch (Exception e) {
			throw new ParseException(CommonRSASpec.UNSUPPORTED_RSA_KEY_SIZE_MESSAGE, 0);
		}
	}


	/**
	 * Returns the RSA key bit size option, falling back to the default
	 * value if there's no such option. 
	 *
	 * @param options  The options to search. May be empty.
	 * @param fallback The default RSA key bit size, to fall back to if not
	 *                 specified. Must be in {@link CommonRSASpec
	 *                 #RSA_KEY_BIT_SIZES}.
	 *
	 * @return The RSA key bit size.
	 */
	public static int resolveBitSize(final Set<Option> options, final int fallback) {
		// Checked only when assertions are enabled; otherwise an unsupported fallback is returned
		// as is.
		assert CommonRSASpec.RSA_KEY_BIT_SIZES.contains(fallback);
		// Distinct sizes can coexist in the set, so with several present the set's iteration order
		// decides.
		for (Option param: options) {
			if (param instanceof RSAKeyBitSize) {
				return ((RSAKeyBitSize)param).bitSize;
			}
		}
		return fallback;
	}


	@Override
	public String toString() {

		final StringBuilder sb = new StringBuilder();
		// Prefix mirrors the "rsa" argument name in Option.parse.
		sb.append("rsa:");
		sb.append(bitSize);
		return sb.toString();
	}
}
