// Stand-in for the OAuth 2.0 SDK class of this name, which may not be fetched: JSON array parsing
// on json-smart.
package com.nimbusds.oauth2.sdk.util;

import com.nimbusds.oauth2.sdk.ParseException;

import net.minidev.json.JSONArray;

/**
 * JSON array utilities.
 */
public final class JSONArrayUtils {


	/**
	 * Parses a JSON array.
	 *
	 * @throws ParseException If the string is not a JSON array.
	 */
	public static JSONArray parse(final String s)
		throws ParseException {
		return JSONObjectUtils.parse(s, JSONArray.class);
	}


	private JSONArrayUtils() {
	}
}
