// Stand-in for the OAuth 2.0 SDK class of this name, which may not be fetched: typed JSON object
// member getters and parsing on json-smart.
package com.nimbusds.oauth2.sdk.util;

import com.nimbusds.oauth2.sdk.ParseException;

import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;

/**
 * JSON object utilities.
 */
public final class JSONObjectUtils {


	/**
	 * Parses a JSON object.
	 *
	 * @throws ParseException If the string is not a JSON object.
	 */
	public static JSONObject parse(final String s)
		throws ParseException {
		return parse(s, JSONObject.class);
	}


	/**
	 * Parses a JSON entity of the specified type.
	 *
	 * @throws ParseException If the string is not JSON of that type.
	 */
	static <T> T parse(final String s, final Class<T> type)
		throws ParseException {
		Object o;
		try {
			o = new JSONParser(JSONParser.MODE_RFC4627).parse(s);
		} catch (net.minidev.json.parser.ParseException | RuntimeException e) {
			throw new ParseException("Invalid JSON: " + e.getMessage(), e);
		}
		if (! type.isInstance(o)) {
			throw new ParseException("The JSON entity is not a " + type.getSimpleName());
		}
		return type.cast(o);
	}


	private static <T> T get(final JSONObject o, final String key, final Class<T> clazz, final boolean required, final T def)
		throws ParseException {
		Object value = o.get(key);
		if (value == null) {
			if (required) {
				throw new ParseException("Missing JSON object member with key " + key);
			}
			return def;
		}
		if (! clazz.isInstance(value)) {
			throw new ParseException("Unexpected type of JSON object member with key " + key);
		}
		return clazz.cast(value);
	}


	public static boolean getBoolean(final JSONObject o, final String key, final boolean def)
		throws ParseException {
		return get(o, key, Boolean.class, false, def);
	}


	public static String getString(final JSONObject o, final String key)
		throws ParseException {
		return get(o, key, String.class, true, null);
	}


	public static JSONObject getJSONObject(final JSONObject o, final String key)
		throws ParseException {
		return get(o, key, JSONObject.class, true, null);
	}


	public static JSONObject getJSONObject(final JSONObject o, final String key, final JSONObject def)
		throws ParseException {
		return get(o, key, JSONObject.class, false, def);
	}


	private JSONObjectUtils() {
	}
}
