// Stand-in for the JOSE library class of this name, which may not be fetched: the named curves of
// EC and OKP keys, with their names in the JDK.
package com.nimbusds.jose.jwk;

import java.text.ParseException;
import java.util.List;

/**
 * Cryptographic curve.
 *
 * @param name    The JOSE curve name.
 * @param stdName The curve name in the JDK, {@code null} for EdDSA
 *                curves.
 */
public record Curve(String name, String stdName) {


	public static final Curve P_256 = new Curve("P-256", "secp256r1");


	public static final Curve SECP256K1 = new Curve("secp256k1", "secp256k1");


	public static final Curve P_384 = new Curve("P-384", "secp384r1");


	public static final Curve P_521 = new Curve("P-521", "secp521r1");


	public static final Curve Ed25519 = new Curve("Ed25519", null);


	private static final List<Curve> KNOWN = List.of(P_256, SECP256K1, P_384, P_521, Ed25519);


	/**
	 * Parses a curve name.
	 *
	 * @throws ParseException If the curve is unknown.
	 */
	public static Curve parse(final String name)
		throws ParseException {
		return KNOWN.stream().filter(c -> c.name.equals(name)).findFirst()
			.orElseThrow(() -> new ParseException("Unknown curve: " + name, 0));
	}


	@Override
	public String toString() {
		return name;
	}
}
