/*
 * Builds the key store when the web application starts and publishes it, along with a tenant key
 * store view of it, as servlet context attributes. It reads the cache manager and tenant resolver,
 * which earlier listeners must already have stored, and takes the encryption key from a system
 * property. For a single-tenant deployment it also copies the issuer properties and the static JWK
 * set files into the tenant properties, then logs the resulting configuration. On shutdown both
 * attributes are removed again.
 */
package com.nimbusds.keystore.rest;

import com.nimbusds.jose.jwk.OctetSequenceKey;
import com.nimbusds.jose.jwk.loader.FileInputStreamSource;
import com.nimbusds.keystore.Context;
import com.nimbusds.keystore.Loggers;
import com.nimbusds.keystore.TenantConfiguration;
import com.nimbusds.keystore.impl.InfinispanKeyStore;
import com.nimbusds.tenants.manager.Configuration;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.TenantResolver;
import com.nimbusds.tenants.manager.TenantUnavailableException;
import com.nimbusds.tenants.manager.keystore.KeyContext;
import com.nimbusds.tenants.manager.keystore.TenantKeyStore;
import com.nimbusds.tenants.manager.servlet.InfinispanLauncher;
import com.nimbusds.tenants.manager.servlet.TenantManagerLauncher;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.List;

import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Key store launcher, registers the key store as a servlet context attribute
 * and hands the tenant resolver its tenant key store.
 */
public class KeyStoreLauncher implements ServletContextListener {


	/**
	 * Name for registering the key store as a servlet context attribute.
	 */
	public static final String KEY_STORE_CTX_ATTRIBUTE_NAME = InfinispanKeyStore.class.getName();


	/**
	 * The name of the system property with the key store encryption key,
	 * an {@code oct} JWK.
	 */
	public static final String ENCRYPTION_KEY_PROPERTY_NAME = "keyStore.encryptionKey";


	@Override
	public void contextInitialized(final ServletContextEvent servletContextEvent) {

		ServletContext servletContext = servletContextEvent.getServletContext();

		var cacheManager = (EmbeddedCacheManager) servletContext.getAttribute(InfinispanLauncher.CACHE_MANAGER_CTX_ATTRIBUTE_NAME);
		// Both casts assume the attributes exist, and a missing tenant resolver fails with a
		// NullPointerException at setKeyStore below.
		var tenantResolver = (TenantResolver) servletContext.getAttribute(TenantManagerLauncher.TENANT_RESOLVER_CTX_ATTRIBUTE_NAME);

		OctetSequenceKey encKey = null;
		String encKeyJSON = System.getProperty(ENCRYPTION_KEY_PROPERTY_NAME);
		try {
			// An absent property only logs a warning and leaves the key null, while a malformed
			// one is fatal and stops startup.
			if (encKeyJSON != null) {
				encKey = OctetSequenceKey.parse(encKeyJSON);
			} else {
				Loggers.MAIN.warn("[KS1001] Key store encryption key not set, the key store is in disabled mode");
			}
		} catch (ParseException e) {
			String msg = "Invalid " + ENCRYPTION_KEY_PROPERTY_NAME + ": " + e.getMessage();
			Loggers.MAIN.fatal("[KS1002] {}", msg);
			throw new RuntimeException(msg, e);
		}

		// Resolves file names against the web application's resources, and getResourceAsStream
		// returns null for a missing file, which the loop below checks.
		FileInputStreamSource fisSource = servletContext::getResourceAsStream;
		var keyStore = new InfinispanKeyStore(encKey, cacheManager, fisSource);
		servletContext.setAttribute(KEY_STORE_CTX_ATTRIBUTE_NAME, keyStore);

		TenantKeyStore tenantKeyStore = (keyCtx, tenantCtx) -> {
			// Maps the tenant manager's key contexts onto this store's contexts, and any other key
			// context gets null.
			if (KeyContext.OP.equals(keyCtx)) {
				return keyStore.get(Context.OP, tenantCtx);
			} else if (KeyContext.FEDERATION.equals(keyCtx)) {
				return keyStore.get(Context.FEDERATION, tenantCtx);
			} else {
				return null;
			}
		};
		tenantResolver.setKeyStore(tenantKeyStore);
		servletContext.setAttribute(TenantKeyStore.SERVLET_CTX_ATTRIBUTE_NAME, tenantKeyStore);

		if (tenantResolver.isForSingleTenantDeployment()) {
			TenantContext tenantCtx;
			try {
				// The String cast selects the overload for the null argument.
				tenantCtx = tenantResolver.resolveTenantContext((String) null, null);
				// Hand on the issuer and issuer aliases, set as system properties
				for (String name: System.getProperties().stringPropertyNames()) {
					// The prefix match also copies properties whose names extend the aliases
					// property name.
					if (name.equals(Configuration.ISSUER_PROPERTY_NAME) || name.startsWith(Configuration.ISSUER_ALIASES_PROPERTY_NAME)) {
						tenantCtx.getTenantProperties().setProperty(name, System.getProperty(name));
					}
				}
				// Hand on the static JWK set files of the web application
				for (String fileName: List.of(TenantConfiguration.STATIC_OP_JWK_SET_FILENAME, TenantConfiguration.STATIC_FEDERATION_JWK_SET_FILENAME)) {
					try (InputStream is = fisSource.getInputStream(fileName)) {
						if (is != null) {
							// Stored under the file name prefixed with "file:", holding the whole
							// file read as UTF-8.
							tenantCtx.getTenantProperties().setProperty("file:" + fileName, new String(is.readAllBytes(), StandardCharsets.UTF_8));
						}
					}
				}
			} catch (TenantUnavailableException | IOException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
			// Built after the copying above, so the tenant properties it is built from already
			// include the issuer and file entries.
			TenantConfiguration.from(tenantCtx).log();
		}
	}


	@Override
	public void contextDestroyed(final ServletContextEvent servletContextEvent) {

		ServletContext servletContext = servletContextEvent.getServletContext();
		// Removes only the two attributes that were set at startup.
		servletContext.removeAttribute(KEY_STORE_CTX_ATTRIBUTE_NAME);
		servletContext.removeAttribute(TenantKeyStore.SERVLET_CTX_ATTRIBUTE_NAME);
	}
}
