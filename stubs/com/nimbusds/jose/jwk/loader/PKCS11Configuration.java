// Stand-in for the JOSE loader class of this name, which may not be fetched: the PKCS#11 settings
// <prefix>enable, configFile, password and keyIDs.
package com.nimbusds.jose.jwk.loader;

import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.util.Properties;
import java.util.Set;

/**
 * PKCS#11 configuration.
 */
public class PKCS11Configuration {


	/**
	 * The prefix of the legacy properties.
	 */
	public static final String LEGACY_PREFIX = "pkcs11.";


	private final boolean enable;


	private final String configFile;


	private final String password;


	private final Set<String> keyIDs;


	/**
	 * Creates a new PKCS#11 configuration from the legacy properties.
	 */
	public PKCS11Configuration(final Properties props, final boolean sysPropOverride)
		throws PropertyParseException {
		this(LEGACY_PREFIX, props, sysPropOverride);
	}


	/**
	 * Creates a new PKCS#11 configuration.
	 *
	 * @param prefix          The property prefix.
	 * @param props           The properties.
	 * @param sysPropOverride {@code true} to let system properties
	 *                        override.
	 *
	 * @throws PropertyParseException On an invalid or missing property.
	 */
	public PKCS11Configuration(final String prefix, final Properties props, final boolean sysPropOverride)
		throws PropertyParseException {
		var pr = new PropertyRetriever(props, sysPropOverride);
		enable = pr.getOptBoolean(prefix + "enable", false);
		configFile = pr.getOptString(prefix + "configFile", null);
		if (enable && configFile == null) {
			throw new PropertyParseException("Missing PKCS#11 configuration file", prefix + "configFile");
		}
		password = pr.getOptString(prefix + "password", null);
		String ids = pr.getOptString(prefix + "keyIDs", "");
		keyIDs = ids.isBlank() ? Set.of() : Set.of(ids.trim().split("\\s*[,\\s]\\s*"));
	}


	public boolean isPKCS11Enabled() {
		return enable;
	}


	public String getPKCS11ConfigurationFile() {
		return configFile;
	}


	public boolean hasPKCS11KeyStorePassword() {
		return password != null;
	}


	public char[] getPKCS11KeyStorePassword() {
		return password != null ? password.toCharArray() : null;
	}


	/**
	 * Returns the IDs of the keys to load, empty for all.
	 */
	public Set<String> getPKCS11KeyIDs() {
		return keyIDs;
	}
}
