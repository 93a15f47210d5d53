// Stand-in for the JOSE library class of this name, which may not be fetched: JSON object parsing
// on json-smart.
package com.nimbusds.jose.util;

import java.text.ParseException;
import java.util.Map;

/**
 * JSON object utilities.
 */
public final class JSONObjectUtils {


	/**
	 * Parses a JSON object.
	 *
	 * @throws ParseException If the string is not a JSON object.
	 */
	public static Map<String, Object> parse(final String s)
		throws ParseException {
		try {
			return com.nimbusds.oauth2.sdk.util.JSONObjectUtils.parse(s);
		} catch (com.nimbusds.oauth2.sdk.ParseException e) {
			throw new ParseException(e.getMessage(), 0);
		}
	}


	private JSONObjectUtils() {
	}
}
