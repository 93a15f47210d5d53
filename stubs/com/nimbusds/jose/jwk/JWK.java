// Stand-in for the JOSE library class of this name, which may not be fetched: a JSON Web Key that
// holds its JSON members.
package com.nimbusds.jose.jwk;

import com.nimbusds.jose.util.JSONObjectUtils;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Set;

import net.minidev.json.JSONObject;

/**
 * JSON Web Key (JWK).
 */
public class JWK {


	/**
	 * The members of private and secret key material.
	 */
	public static final Set<String> PRIVATE_MEMBERS = Set.of("d", "p", "q", "dp", "dq", "qi", "oth", "k");


	/**
	 * The key types.
	 */
	static final Set<String> KEY_TYPES = Set.of("RSA", "EC", "OKP", "oct");


	private final JSONObject members;


	/**
	 * The private key held outside the members, such as on a PKCS#11
	 * device, {@code null} if none.
	 */
	private final PrivateKey privateKeyHandle;


	/**
	 * Creates a new JWK.
	 *
	 * @param members The JSON members, copied.
	 */
	public JWK(final Map<String, Object> members) {
		this(members, null);
	}


	/**
	 * Creates a new JWK.
	 *
	 * @param members          The JSON members, copied.
	 * @param privateKeyHandle The private key held outside the members,
	 *                         such as on a PKCS#11 device, {@code null}
	 *                         if none.
	 */
	public JWK(final Map<String, Object> members, final PrivateKey privateKeyHandle) {
		this.members = new JSONObject(members);
		this.privateKeyHandle = privateKeyHandle;
	}


	public String getKeyType() {
		return (String) members.get("kty");
	}


	public String getKeyID() {
		return (String) members.get("kid");
	}


	public String getKeyUse() {
		return (String) members.get("use");
	}


	public PrivateKey getPrivateKeyHandle() {
		return privateKeyHandle;
	}


	/**
	 * Returns the revocation, {@code null} if the key is not revoked.
	 */
	@SuppressWarnings("unchecked")
	public KeyRevocation getKeyRevocation() {
		Object revoked = members.get("revoked");
		return revoked == null ? null : KeyRevocation.parse((Map<String, Object>) revoked);
	}


	/**
	 * Returns {@code true} if the key holds private or secret material, or
	 * a private key handle.
	 */
	public boolean isPrivate() {
		return privateKeyHandle != null || members.keySet().stream().anyMatch(PRIVATE_MEMBERS::contains);
	}


	/**
	 * Returns a copy without private material, {@code null} for a secret
	 * key.
	 */
	public JWK toPublicJWK() {
		if ("oct".equals(getKeyType())) {
			return null;
		}
		JSONObject o = toJSONObject();
		o.keySet().removeAll(PRIVATE_MEMBERS);
		return new JWK(o);
	}


	/**
	 * Returns a copy with the specified revocation.
	 */
	public JWK toRevokedJWK(final KeyRevocation revocation) {
		JSONObject o = toJSONObject();
		o.put("revoked", revocation.toJSONObject());
		return new JWK(o, privateKeyHandle);
	}


	public JSONObject toJSONObject() {
		return new JSONObject(members);
	}


	public String toJSONString() {
		return members.toJSONString();
	}


	@Override
	public String toString() {
		return toJSONString();
	}


	/**
	 * Returns the JWK members of the specified RSA, EC or Ed25519 key.
	 *
	 * @param publicKey  The public key.
	 * @param privateKey The private key, {@code null} if none or not
	 *                   extractable.
	 *
	 * @return The key type, curve and key material members.
	 */
	public static JSONObject members(final PublicKey publicKey, final PrivateKey privateKey) {
		JSONObject o = new JSONObject();
		if (publicKey instanceof RSAPublicKey rsa) {
			o.put("kty", "RSA");
			o.put("n", base64(rsa.getModulus(), 0));
			o.put("e", base64(rsa.getPublicExponent(), 0));
			if (privateKey instanceof RSAPrivateCrtKey crt) {
				o.put("d", base64(crt.getPrivateExponent(), 0));
				o.put("p", base64(crt.getPrimeP(), 0));
				o.put("q", base64(crt.getPrimeQ(), 0));
				o.put("dp", base64(crt.getPrimeExponentP(), 0));
				o.put("dq", base64(crt.getPrimeExponentQ(), 0));
				o.put("qi", base64(crt.getCrtCoefficient(), 0));
			}
		} else if (publicKey instanceof ECPublicKey ec) {
			int bits = ec.getParams().getCurve().getField().getFieldSize();
			int length = (bits + 7) / 8;
			// Of the two 256-bit curves, secp256k1 has a = 0
			Curve crv = bits == 384 ? Curve.P_384 : bits == 521 ? Curve.P_521 : ec.getParams().getCurve().getA().signum() == 0 ? Curve.SECP256K1 : Curve.P_256;
			o.put("kty", "EC");
			o.put("crv", crv.toString());
			o.put("x", base64(ec.getW().getAffineX(), length));
			o.put("y", base64(ec.getW().getAffineY(), length));
			if (privateKey instanceof ECPrivateKey ecPrivate) {
				o.put("d", base64(ecPrivate.getS(), length));
			}
		} else if ("Ed25519".equals(publicKey.getAlgorithm()) || "EdDSA".equals(publicKey.getAlgorithm())) {
			o.put("kty", "OKP");
			o.put("crv", Curve.Ed25519.toString());
			o.put("x", lastBytes(publicKey.getEncoded()));
			if (privateKey != null && privateKey.getEncoded() != null) {
				o.put("d", lastBytes(privateKey.getEncoded()));
			}
		} else {
			throw new IllegalArgumentException("Unsupported key: " + publicKey.getAlgorithm());
		}
		return o;
	}


	/**
	 * Base64URL-encodes the specified unsigned integer.
	 *
	 * @param length The byte length, 0 for the shortest.
	 */
	private static String base64(final BigInteger n, final int length) {
		byte[] bytes = n.toByteArray();
		int outLength = length > 0 ? length : (n.bitLength() + 7) / 8;
		byte[] out = new byte[outLength];
		int copy = Math.min(bytes.length, outLength);
		System.arraycopy(bytes, bytes.length - copy, out, outLength - copy, copy);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(out);
	}


	/**
	 * Base64URL-encodes the raw 32-byte Ed25519 key at the end of an X.509
	 * or PKCS#8 encoding.
	 */
	private static String lastBytes(final byte[] encoded) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length));
	}


	/**
	 * Parses a JWK from its JSON members.
	 *
	 * @throws ParseException If the key type or revocation is missing or
	 *                        invalid.
	 */
	@SuppressWarnings("unchecked")
	public static JWK parse(final Map<String, Object> o)
		throws ParseException {
		if (! KEY_TYPES.contains(o.get("kty"))) {
			throw new ParseException("Missing or unsupported JWK key type (kty): " + o.get("kty"), 0);
		}
		try {
			if (o.get("revoked") != null) {
				KeyRevocation.parse((Map<String, Object>) o.get("revoked"));
			}
		} catch (RuntimeException e) {
			throw new ParseException("Invalid JWK revoked member: " + e.getMessage(), 0);
		}
		return "oct".equals(o.get("kty")) ? new OctetSequenceKey(o) : new JWK(o);
	}


	/**
	 * Parses a JWK from its JSON.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static JWK parse(final String json)
		throws ParseException {
		return parse(JSONObjectUtils.parse(json));
	}
}
