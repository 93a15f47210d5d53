// Stand-in for the JOSE loader class of this name, which may not be fetched: loads JWK sets from
// properties.
package com.nimbusds.jose.jwk.loader;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWKSet;

import java.text.ParseException;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * JWK set loader.
 */
public final class JWKSetLoader {


	/**
	 * Loads a JWK set from the JSON in the specified property.
	 *
	 * @param props The properties.
	 * @param name  The property name.
	 *
	 * @return The JWK set, {@code null} if the property is absent or
	 *         blank.
	 *
	 * @throws JOSEException If the JSON is not a valid JWK set.
	 */
	public static JWKSet loadFromProperty(final Properties props, final String name)
		throws JOSEException {
		String json = props.getProperty(name);
		if (StringUtils.isBlank(json)) {
			return null;
		}
		try {
			return JWKSet.parse(json);
		} catch (ParseException e) {
			throw new JOSEException("Invalid JWK set: " + e.getMessage(), e);
		}
	}


	/**
	 * Loads the keys of a PKCS#11 device.
	 *
	 * @param config    The PKCS#11 configuration.
	 * @param fisSource Opens the PKCS#11 configuration file.
	 *
	 * @return The JWK set, {@code null} if PKCS#11 is not enabled.
	 *
	 * @throws JOSEException If loading failed.
	 */
	public static JWKSet loadFromPKCS11(final PKCS11Configuration config, final FileInputStreamSource fisSource)
		throws JOSEException {
		if (config == null || ! config.isPKCS11Enabled()) {
			return null;
		}
		throw new JOSEException("PKCS#11 key loading not available");
	}


	private JWKSetLoader() {
	}
}
