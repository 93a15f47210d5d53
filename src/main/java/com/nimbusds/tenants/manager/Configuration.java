package com.nimbusds.tenants.manager;

import com.nimbusds.common.store.StoreException;
import com.nimbusds.oauth2.sdk.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Static tenant manager configuration.
 */
public final class Configuration {
	
	
	/**
	 * The resource file name.
	 */
	static final String RESOURCE_FILE = "tenantManager.properties";
	
	
	/**
	 * The name of the tenant property holding the issuer.
	 */
	public static final String ISSUER_PROPERTY_NAME;
	
	
	/**
	 * The name of the tenant property holding the issuer aliases.
	 */
	public static final String ISSUER_ALIASES_PROPERTY_NAME;
	
	
	
	static {
		// Loaded once, at class initialisation. A missing file, a read failure or a blank property
		// fails initialisation, so the first use of this class throws ExceptionInInitializerError
		// and later uses throw NoClassDefFoundError.
		try (InputStream input = Configuration.class.getClassLoader().getResourceAsStream(RESOURCE_FILE)) {
			
			if (input == null) {
				throw new StoreException("Missing " + RESOURCE_FILE);
			}
			
			Properties props = new Properties();
			props.load(input);
			
			ISSUER_PROPERTY_NAME = props.getProperty("tm.issuerPropertyName");
			
			// Blank counts as missing, so empty or whitespace-only names are rejected.
			if (StringUtils.isBlank(ISSUER_PROPERTY_NAME)) {
				throw new StoreException("Missing tm.issuerPropertyName");
			}
			
			ISSUER_ALIASES_PROPERTY_NAME = props.getProperty("tm.issuerAliasesPropertyName");
			
			if (StringUtils.isBlank(ISSUER_ALIASES_PROPERTY_NAME)) {
				throw new StoreException("Missing tm.issuerAliasesPropertyName");
			}
			
		} catch (IOException e) {
			
			throw new StoreException("Failed to load " + RESOURCE_FILE, e);
		}
	}
}
