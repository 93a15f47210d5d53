package com.nimbusds.tenants.manager.utils;

import java.util.Properties;

import net.minidev.json.JSONObject;

/**
 * JSON utilities for tenant properties.
 */
public final class JSONUtils {


	/**
	 * Returns the specified properties as a JSON object with string
	 * members.
	 *
	 * @param properties The properties. Must not be {@code null}.
	 *
	 * @return The JSON object.
	 */
	public static JSONObject toJSONObject(final Properties properties) {

		JSONObject o = new JSONObject();
		for (String name: properties.stringPropertyNames()) {
			o.put(name, properties.getProperty(name));
		}
		return o;
	}


	/**
	 * Parses properties from the specified JSON object. Each member value
	 * becomes a property string, {@code null} members are left out.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @return The properties.
	 */
	public static Properties parseProperties(final JSONObject jsonObject) {

		Properties props = new Properties();
		jsonObject.forEach((name, value) -> {
			if (value != null) {
				props.setProperty(name, value.toString());
			}
		});
		return props;
	}


	/**
	 * Prevents instantiation.
	 */
	private JSONUtils() {

	}
}
