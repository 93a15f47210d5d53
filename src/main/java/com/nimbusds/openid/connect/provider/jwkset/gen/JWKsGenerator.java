package com.nimbusds.openid.connect.provider.jwkset.gen;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyRevocation;
import com.nimbusds.jwt.util.DateUtils;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Generator of signing JWK sets for the OpenID Provider and the federation.
 */
public final class JWKsGenerator {


	/**
	 * Provides the secp256k1 curve, which the JDK lacks.
	 */
	private static final BouncyCastleProvider BC = new BouncyCastleProvider();


	private static final SecureRandom RANDOM = new SecureRandom();


	/**
	 * Generator of OpenID Provider keys.
	 */
	public static final class OP {


		/**
		 * Generates an OpenID Provider JWK set: an RSA signing key, EC
		 * signing keys on P-256, P-384, P-521 and secp256k1, and an
		 * Ed25519 signing key, as the arguments allow.
		 *
		 * @param args   The key generation arguments.
		 * @param logger Receives a message for each generated key.
		 *
		 * @return The JWK set.
		 *
		 * @throws JOSEException If key generation failed.
		 */
		public static JWKSet generate(final OPKeyArgs args, final Consumer<String> logger)
			throws JOSEException {

			return new JWKSet(generateKeys(args, new HashSet<>(), logger));
		}


		/**
		 * Generates new OpenID Provider keys with IDs unique in the
		 * current set, and puts them before the current keys, whose
		 * active ones become revoked as superseded.
		 *
		 * @param current The current JWK set.
		 * @param args    The key generation arguments.
		 * @param logger  Receives a message for each generated key.
		 *
		 * @return The rotated JWK set.
		 *
		 * @throws JOSEException If key generation failed.
		 */
		public static JWKSet generateAndPrefixNewRotatingKeys(final JWKSet current, final OPKeyArgs args, final Consumer<String> logger)
			throws JOSEException {

			return prefix(generateKeys(args, keyIDs(current), logger), current);
		}


		private static List<JWK> generateKeys(final OPKeyArgs args, final Set<String> keyIDs, final Consumer<String> logger)
			throws JOSEException {

			List<JWK> keys = new ArrayList<>();
			keys.add(generateRSA(args.rsaBitSize(), "sig", keyIDs, logger));
			if (args.withEncryptionKey()) {
				keys.add(generateRSA(args.rsaBitSize(), "enc", keyIDs, logger));
			}
			if (! args.noEC()) {
				for (Curve curve: List.of(Curve.P_256, Curve.P_384, Curve.P_521)) {
					keys.add(generateEC(curve, keyIDs, logger));
				}
				if (! args.noECSecp256k1()) {
					keys.add(generateEC(Curve.SECP256K1, keyIDs, logger));
				}
			}
			if (! args.noEdDSA()) {
				keys.add(generateEd25519(keyIDs, logger));
			}
			return keys;
		}
	}


	/**
	 * Generator of federation keys.
	 */
	public static final class Federation {


		/**
		 * Generates a federation JWK set with the signing keys that the
		 * arguments include.
		 *
		 * @param args   The key generation arguments.
		 * @param logger Receives a message for each generated key.
		 *
		 * @return The JWK set.
		 *
		 * @throws JOSEException If key generation failed.
		 */
		public static JWKSet generate(final OFKeyArgs args, final Consumer<String> logger)
			throws JOSEException {

			return new JWKSet(generateKeys(args, new HashSet<>(), logger));
		}


		/**
		 * Generates new federation keys with IDs unique in the current
		 * set, and puts them before the current keys, whose active ones
		 * become revoked as superseded.
		 *
		 * @param current The current JWK set.
		 * @param args    The key generation arguments.
		 * @param logger  Receives a message for each generated key.
		 *
		 * @return The rotated JWK set.
		 *
		 * @throws JOSEException If key generation failed.
		 */
		public static JWKSet generateAndPrefixNewRotatingKeys(final JWKSet current, final OFKeyArgs args, final Consumer<String> logger)
			throws JOSEException {

			return prefix(generateKeys(args, keyIDs(current), logger), current);
		}


		private static List<JWK> generateKeys(final OFKeyArgs args, final Set<String> keyIDs, final Consumer<String> logger)
			throws JOSEException {

			List<JWK> keys = new ArrayList<>();
			if (args.includeRSA()) {
				keys.add(generateRSA(args.rsaBitSize(), "sig", keyIDs, logger));
			}
			if (args.includeEC()) {
				keys.add(generateEC(args.ecCurve(), keyIDs, logger));
			}
			if (args.includeEdDSA()) {
				keys.add(generateEd25519(keyIDs, logger));
			}
			return keys;
		}
	}


	private static Set<String> keyIDs(final JWKSet jwkSet) {

		Set<String> keyIDs = new HashSet<>();
		jwkSet.getKeys().forEach(jwk -> keyIDs.add(jwk.getKeyID()));
		return keyIDs;
	}


	/**
	 * Puts the new keys before the current ones, revoking the active
	 * current keys as superseded.
	 */
	private static JWKSet prefix(final List<JWK> newKeys, final JWKSet current) {

		KeyRevocation superseded = new KeyRevocation(DateUtils.nowWithSecondsPrecision(), KeyRevocation.Reason.SUPERSEDED);
		List<JWK> keys = new ArrayList<>(newKeys);
		current.getKeys().forEach(jwk -> keys.add(jwk.getKeyRevocation() != null ? jwk : jwk.toRevokedJWK(superseded)));
		return new JWKSet(keys);
	}


	/**
	 * Turns a key pair into a JWK with a new key ID, unique among the
	 * specified ones, to which it is added.
	 */
	private static JWK toJWK(final KeyPair keyPair, final String use, final Set<String> keyIDs, final Consumer<String> logger) {

		byte[] bytes = new byte[6];
		String kid;
		do {
			RANDOM.nextBytes(bytes);
			kid = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
		} while (! keyIDs.add(kid));

		var members = JWK.members(keyPair.getPublic(), keyPair.getPrivate());
		members.put("kid", kid);
		members.put("use", use);
		JWK jwk = new JWK(members);
		logger.accept("Generated " + jwk.getKeyType() + (members.containsKey("crv") ? " " + members.get("crv") : "") + " " + use + " key " + kid);
		return jwk;
	}


	private static JWK generateRSA(final int bitSize, final String use, final Set<String> keyIDs, final Consumer<String> logger)
		throws JOSEException {

		try {
			KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			gen.initialize(bitSize);
			return toJWK(gen.generateKeyPair(), use, keyIDs, logger);
		} catch (GeneralSecurityException e) {
			throw new JOSEException("Couldn't generate RSA key: " + e.getMessage(), e);
		}
	}


	private static JWK generateEC(final Curve curve, final Set<String> keyIDs, final Consumer<String> logger)
		throws JOSEException {

		try {
			KeyPairGenerator gen = Curve.SECP256K1.equals(curve) ? KeyPairGenerator.getInstance("EC", BC) : KeyPairGenerator.getInstance("EC");
			gen.initialize(new ECGenParameterSpec(curve.stdName()));
			return toJWK(gen.generateKeyPair(), "sig", keyIDs, logger);
		} catch (GeneralSecurityException e) {
			throw new JOSEException("Couldn't generate EC " + curve + " key: " + e.getMessage(), e);
		}
	}


	private static JWK generateEd25519(final Set<String> keyIDs, final Consumer<String> logger)
		throws JOSEException {

		try {
			return toJWK(KeyPairGenerator.getInstance("Ed25519").generateKeyPair(), "sig", keyIDs, logger);
		} catch (GeneralSecurityException e) {
			throw new JOSEException("Couldn't generate Ed25519 key: " + e.getMessage(), e);
		}
	}


	/**
	 * Prevents instantiation.
	 */
	private JWKsGenerator() {

	}
}
