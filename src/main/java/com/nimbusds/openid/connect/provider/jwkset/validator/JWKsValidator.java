package com.nimbusds.openid.connect.provider.jwkset.validator;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;

import java.util.function.Predicate;

/**
 * Validator of the keys that a JWK set must hold.
 */
public final class JWKsValidator {


	/**
	 * Returns {@code true} for an active signing key with private material.
	 */
	static boolean isActivePrivateSigningKey(final JWK jwk) {

		return jwk.isPrivate() && jwk.getKeyRevocation() == null && (jwk.getKeyUse() == null || "sig".equals(jwk.getKeyUse()));
	}


	static void validate(final JWKSet jwkSet, final Predicate<JWK> required, final String message)
		throws JOSEException {

		if (jwkSet.getKeys().stream().noneMatch(required)) {
			throw new JOSEException(message);
		}
	}


	/**
	 * Validator of OpenID Provider JWK sets.
	 */
	public static final class OP {


		/**
		 * Ensures the JWK set holds an active RSA signing key with
		 * private material.
		 *
		 * @param jwkSet The JWK set.
		 *
		 * @throws JOSEException If there is no such key.
		 */
		public static void validatePresenceOfMinimumRequiredKeys(final JWKSet jwkSet)
			throws JOSEException {

			validate(jwkSet, jwk -> "RSA".equals(jwk.getKeyType()) && isActivePrivateSigningKey(jwk),
				"The JWK set must contain at least one active RSA signing key with private material");
		}
	}


	/**
	 * Validator of federation JWK sets.
	 */
	public static final class Federation {


		/**
		 * Ensures the JWK set holds an active signing key with private
		 * material.
		 *
		 * @param jwkSet The JWK set.
		 *
		 * @throws JOSEException If there is no such key.
		 */
		public static void validatePresenceOfMinimumRequiredKeys(final JWKSet jwkSet)
			throws JOSEException {

			validate(jwkSet, JWKsValidator::isActivePrivateSigningKey,
				"The JWK set must contain at least one active signing key with private material");
		}
	}


	/**
	 * Prevents instantiation.
	 */
	private JWKsValidator() {

	}
}
