package com.nimbusds.tenants.manager.utils;

import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.tenants.manager.Loggers;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.keystore.KeyContext;
import com.nimbusds.tenants.manager.keystore.TenantKeyStore;

/**
 * Servlet request JWK set cache.
 */
public class CachingJWKSetLoader {


	/**
	 * The tenant key store attribute name.
	 */
	public static final String TENANT_KEY_STORE_ATTRIBUTE_NAME = TenantKeyStore.class.getName();


	/**
	 * Defines a caching JWK set for the OpenID Provider.
	 *
	 * @param jwkSet    The JWK set. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	public static void cacheForOP(final JWKSet jwkSet,
				      final TenantContext tenantCtx) {

		// The current store must be read before it is replaced; reading it inside the lambda would
		// return the wrapper itself.
		var store = tenantCtx.getAttribute(TENANT_KEY_STORE_ATTRIBUTE_NAME, TenantKeyStore.class);

		// Each call adds a layer over the previous store. Federation lookups fall through to that
		// store, so calling cacheForFederation afterwards keeps both sets cached.
		tenantCtx.setAttribute(TENANT_KEY_STORE_ATTRIBUTE_NAME, (TenantKeyStore) (keyCtx, tenantContext) -> {
			if (KeyContext.OP.equals(keyCtx)) {
				return jwkSet;

			} else if (KeyContext.FEDERATION.equals(keyCtx)) {
				if (store != null) {
					return store.get(keyCtx, tenantContext);
				} else {
					return null;
				}

			} else {
				return null;
			}
		});
	}


	/**
	 * Defines a caching JWK set for the Federation.
	 *
	 * @param jwkSet    The JWK set. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	public static void cacheForFederation(final JWKSet jwkSet,
					      final TenantContext tenantCtx) {

		// Read before setAttribute so that the wrapper delegates to the previous store and not to
		// itself.
		var keyStore = tenantCtx.getAttribute(TENANT_KEY_STORE_ATTRIBUTE_NAME, TenantKeyStore.class);

		tenantCtx.setAttribute(TENANT_KEY_STORE_ATTRIBUTE_NAME, (TenantKeyStore) (keyCtx, tenantContext) -> {
			if (KeyContext.FEDERATION.equals(keyCtx)) {
				return jwkSet;

			} else if (KeyContext.OP.equals(keyCtx)) {
				if (keyStore != null) {
					return keyStore.get(keyCtx, tenantContext);
				} else {
					return null;
				}

			} else {
				return null;
			}
		});
	}


	/**
	 * Loads the JWK set for the OpenID Provider.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The JWK set.
	 */
	public static JWKSet loadForOP(final TenantContext tenantCtx) {

		return loadFromKeyStore(KeyContext.OP, tenantCtx);
	}


	/**
	 * Loads the JWK set for the Federation.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The JWK set.
	 */
	public static JWKSet loadForFederation(final TenantContext tenantCtx) {

		return loadFromKeyStore(KeyContext.FEDERATION, tenantCtx);
	}


	/**
	 * Loads a JWK set from the registered tenant key store.
	 *
	 * @param keyCtx    The key context. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The JWK set.
	 */
	private static JWKSet loadFromKeyStore(final KeyContext keyCtx, final TenantContext tenantCtx) {

		var keyStore = tenantCtx.getAttribute(TENANT_KEY_STORE_ATTRIBUTE_NAME, TenantKeyStore.class);

		// A missing store is treated as a fatal error for this request rather than returning null.
		if (keyStore == null) {
			String msg = "Key store not found in tenant context: tid=" + tenantCtx.getTenantID();
			Loggers.MAIN.error("[TR0201] {}", msg);
			throw new RuntimeException(msg);
		}

		final JWKSet jwkSet = keyStore.get(keyCtx, tenantCtx);

		// A store that returns null for this key context is also an error, so callers always get a
		// non-null set.
		if (jwkSet == null) {
			String msg = keyCtx.name() + " JWK set not found in key store: tid=" + tenantCtx.getTenantID();
			Loggers.MAIN.error("[TR0202] {}", msg);
			throw new RuntimeException(msg);
		}

		return jwkSet;
	}


	/**
	 * Prevents instantiation.
	 */
	private CachingJWKSetLoader() {

	}
}
