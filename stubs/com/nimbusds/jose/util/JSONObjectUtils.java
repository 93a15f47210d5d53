// Stand-in for the JOSE library class of this name, which may not be fetched: JSON object parsing
// and output on json-smart.
package com.nimbusds.jose.util;

import java.text.ParseException;
import java.util.Map;

import net.minidev.json.JSONObject;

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


	/**
	 * Returns the JSON string of the specified object.
	 */
	public static String toJSONString(final Map<String, ?> o) {
		return JSONObject.toJSONString(o);
	}


	private JSONObjectUtils() {
	}
}
