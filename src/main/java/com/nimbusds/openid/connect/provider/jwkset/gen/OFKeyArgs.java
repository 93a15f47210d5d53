package com.nimbusds.openid.connect.provider.jwkset.gen;

import com.nimbusds.jose.jwk.Curve;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * OpenID Federation key generation arguments.
 *
 * @param includeRSA   {@code true} to include an RSA key.
 * @param rsaBitSize   The RSA key bit size.
 * @param includeEC    {@code true} to include an EC key.
 * @param ecCurve      The EC curve, {@code null} if none.
 * @param includeEdDSA {@code true} to include an EdDSA key.
 * @param edDSACurve   The EdDSA curve, {@code null} if none.
 */
public record OFKeyArgs(boolean includeRSA, int rsaBitSize,
			boolean includeEC, @Nullable Curve ecCurve,
			boolean includeEdDSA, @Nullable Curve edDSACurve) {


	/**
	 * The supported EC curve.
	 */
	public static final Curve SUPPORTED_EC_CURVE = Curve.P_256;


	/**
	 * The supported EdDSA curve.
	 */
	public static final Curve SUPPORTED_EDDSA_CURVE = Curve.Ed25519;
}
