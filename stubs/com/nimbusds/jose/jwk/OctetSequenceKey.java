// Stand-in for the JOSE library class of this name, which may not be fetched: a secret (oct) JWK.
package com.nimbusds.jose.jwk;

import java.text.ParseException;
import java.util.Base64;
import java.util.Map;

/**
 * Octet sequence (secret) JWK.
 */
public class OctetSequenceKey extends JWK {


	public OctetSequenceKey(final Map<String, Object> members) {
		super(members);
	}


	/**
	 * Returns the key bytes, Base64URL-decoded from the {@code k} member.
	 */
	public byte[] toByteArray() {
		return Base64.getUrlDecoder().decode((String) toJSONObject().get("k"));
	}


	/**
	 * Parses an octet sequence JWK.
	 *
	 * @throws ParseException If the JSON is not an {@code oct} JWK with a
	 *                        {@code k} member.
	 */
	public static OctetSequenceKey parse(final String json)
		throws ParseException {
		JWK jwk = JWK.parse(json);
		if (! (jwk instanceof OctetSequenceKey) || ! (jwk.toJSONObject().get("k") instanceof String)) {
			throw new ParseException("Not an oct JWK with a k member", 0);
		}
		return (OctetSequenceKey) jwk;
	}
}
