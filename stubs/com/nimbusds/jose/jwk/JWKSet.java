// Stand-in for the JOSE library class of this name, which may not be fetched: a JSON Web Key (JWK)
// set.
package com.nimbusds.jose.jwk;

import com.nimbusds.jose.util.JSONObjectUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * JSON Web Key (JWK) set.
 */
public class JWKSet {


	private final List<JWK> keys;


	public JWKSet() {
		this(List.of());
	}


	public JWKSet(final List<JWK> keys) {
		this.keys = List.copyOf(keys);
	}


	public List<JWK> getKeys() {
		return keys;
	}


	/**
	 * Returns the key with the specified ID, {@code null} if none.
	 */
	public JWK getKeyByKeyId(final String kid) {
		return keys.stream().filter(jwk -> Objects.equals(kid, jwk.getKeyID())).findFirst().orElse(null);
	}


	/**
	 * Returns a copy with the public keys only, secret keys left out.
	 */
	public JWKSet toPublicJWKSet() {
		return new JWKSet(keys.stream().map(JWK::toPublicJWK).filter(Objects::nonNull).toList());
	}


	/**
	 * Returns the {@code keys} JSON object.
	 *
	 * @param publicKeysOnly {@code true} to leave out private and secret
	 *                       material.
	 */
	public JSONObject toJSONObject(final boolean publicKeysOnly) {
		JSONArray array = new JSONArray();
		(publicKeysOnly ? toPublicJWKSet() : this).keys.forEach(jwk -> array.add(jwk.toJSONObject()));
		JSONObject o = new JSONObject();
		o.put("keys", array);
		return o;
	}


	/**
	 * Returns the JSON of the public keys.
	 */
	@Override
	public String toString() {
		return toJSONObject(true).toJSONString();
	}


	/**
	 * Parses a JWK set.
	 *
	 * @throws ParseException If parsing failed.
	 */
	@SuppressWarnings("unchecked")
	public static JWKSet parse(final String json)
		throws ParseException {
		Object keys = JSONObjectUtils.parse(json).get("keys");
		if (! (keys instanceof List)) {
			throw new ParseException("Missing JWK set keys array", 0);
		}
		List<JWK> jwks = new ArrayList<>();
		for (Object o: (List<Object>) keys) {
			if (! (o instanceof Map)) {
				throw new ParseException("Invalid JWK in set: " + o, 0);
			}
			jwks.add(JWK.parse((Map<String, Object>) o));
		}
		return new JWKSet(jwks);
	}
}
