package com.nimbusds.keystore.util;

import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;

import java.util.List;
import java.util.Map;

import net.minidev.json.JSONObject;

/**
 * Masks the sensitive material of JWK sets.
 */
public final class JWKSetMask {


	/**
	 * The mask of private and secret key members.
	 */
	public static final String MASK = "*****";


	/**
	 * Returns the JSON object of the specified JWK set with the private
	 * and secret key members masked and the public ones kept.
	 *
	 * @param jwkSet The JWK set.
	 *
	 * @return The masked JWK set JSON object.
	 */
	public static Map<String, Object> maskSensitiveMaterial(final JWKSet jwkSet) {

		JSONObject o = jwkSet.toJSONObject(false);
		for (Object jwk: (List<?>) o.get("keys")) {
			((JSONObject) jwk).replaceAll((name, value) -> JWK.PRIVATE_MEMBERS.contains(name) ? MASK : value);
		}
		return o;
	}


	/**
	 * Prevents instantiation.
	 */
	private JWKSetMask() {

	}
}
