package com.nimbusds.keystore.rest;

import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.keystore.util.JWKSetMask;

import java.time.Instant;

import net.minidev.json.JSONAware;
import net.minidev.json.JSONObject;

/**
 * A key store history entry: the JWK set with its sensitive material
 * masked, and its time stamp.
 */
public class JSONAwareMaskedJWKSet implements JSONAware {


	/**
	 * The JSON object.
	 */
	private final JSONObject jsonObject = new JSONObject();


	/**
	 * Creates a new history entry.
	 *
	 * @param jwkSet The JWK set.
	 * @param ts     The time stamp.
	 */
	public JSONAwareMaskedJWKSet(final JWKSet jwkSet, final Instant ts) {

		jsonObject.put("ts", ts.getEpochSecond());
		jsonObject.put("jwk_set", JWKSetMask.maskSensitiveMaterial(jwkSet));
	}


	/**
	 * Returns {@code {"ts":<epoch seconds>,"jwk_set":<masked set>}}.
	 */
	@Override
	public String toJSONString() {

		return jsonObject.toJSONString();
	}
}
