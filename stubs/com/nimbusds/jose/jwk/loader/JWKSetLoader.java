// Stand-in for the JOSE loader class of this name, which may not be fetched: loads JWK sets from
// properties and from a PKCS#11 device.
package com.nimbusds.jose.jwk.loader;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.security.cert.Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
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
	 * Loads the private key entries of a PKCS#11 device, through the JDK's
	 * SunPKCS11 provider, as signing JWKs: the key ID is the entry alias,
	 * the public members come from the entry's certificate, and the
	 * private key stays on the device as a handle.
	 *
	 * @param config    The PKCS#11 configuration.
	 * @param fisSource Opens the SunPKCS11 configuration file.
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
		try (InputStream is = fisSource.getInputStream(config.getPKCS11ConfigurationFile())) {
			if (is == null) {
				throw new IOException("PKCS#11 configuration file not found: " + config.getPKCS11ConfigurationFile());
			}
			Provider provider = Security.getProvider("SunPKCS11").configure("--" + new String(is.readAllBytes(), StandardCharsets.UTF_8));
			KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
			keyStore.load(null, config.getPKCS11KeyStorePassword());
			List<JWK> keys = new ArrayList<>();
			for (String alias: Collections.list(keyStore.aliases())) {
				Certificate cert = keyStore.getCertificate(alias);
				if ((! config.getPKCS11KeyIDs().isEmpty() && ! config.getPKCS11KeyIDs().contains(alias))
					|| cert == null
					|| ! (keyStore.getKey(alias, config.getPKCS11KeyStorePassword()) instanceof PrivateKey privateKey)) {
					continue;
				}
				var members = JWK.members(cert.getPublicKey(), null);
				members.put("kid", alias);
				members.put("use", "sig");
				keys.add(new JWK(members, privateKey));
			}
			return new JWKSet(keys);
		} catch (IOException | GeneralSecurityException | ProviderException | IllegalArgumentException e) {
			throw new JOSEException("Couldn't load PKCS#11 keys: " + e.getMessage(), e);
		}
	}


	private JWKSetLoader() {
	}
}
