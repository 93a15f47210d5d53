// Stand-in for the property utility class of this name, which may not be fetched: typed property
// getters over java.util.Properties, with optional override by Java system properties.
package com.thetransactioncompany.util;

import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

/**
 * Property retriever.
 */
public class PropertyRetriever {


	private final Properties props;


	private final boolean enableSysPropOverride;


	public PropertyRetriever(final Properties props) {
		this(props, false);
	}


	/**
	 * @param props                 The properties.
	 * @param enableSysPropOverride If {@code true} Java system properties
	 *                              override the given ones.
	 */
	public PropertyRetriever(final Properties props, final boolean enableSysPropOverride) {
		this.props = props;
		this.enableSysPropOverride = enableSysPropOverride;
	}


	private String get(final String key) {
		String sysValue = enableSysPropOverride ? System.getProperty(key) : null;
		return sysValue != null ? sysValue : props.getProperty(key);
	}


	public String getOptString(final String key, final String def) {
		String value = get(key);
		return StringUtils.isBlank(value) ? def : value;
	}


	public boolean getOptBoolean(final String key, final boolean def)
		throws PropertyParseException {
		String value = getOptString(key, null);
		if (value == null) {
			return def;
		}
		if (! "true".equalsIgnoreCase(value.trim()) && ! "false".equalsIgnoreCase(value.trim())) {
			throw new PropertyParseException("Invalid boolean property", key);
		}
		return Boolean.parseBoolean(value.trim());
	}


	public int getOptInt(final String key, final int def)
		throws PropertyParseException {
		String value = getOptString(key, null);
		if (value == null) {
			return def;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new PropertyParseException("Invalid int property", key);
		}
	}


	public long getLong(final String key)
		throws PropertyParseException {
		String value = getOptString(key, null);
		if (value == null) {
			throw new PropertyParseException("Missing property", key);
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			throw new PropertyParseException("Invalid long property", key);
		}
	}


	/**
	 * Returns the non-blank values of the properties whose names start
	 * with the specified prefix, in name order.
	 */
	public List<String> getOptStringListMulti(final String prefix, final List<String> def) {
		Set<String> keys = new TreeSet<>(props.stringPropertyNames());
		if (enableSysPropOverride) {
			keys.addAll(System.getProperties().stringPropertyNames());
		}
		List<String> values = keys.stream().filter(key -> key.startsWith(prefix)).map(this::get).filter(StringUtils::isNotBlank).toList();
		return values.isEmpty() ? def : values;
	}
}
