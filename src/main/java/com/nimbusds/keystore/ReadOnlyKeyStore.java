package com.nimbusds.keystore;

import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.tenants.manager.TenantContext;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Read-only key store.
 */
public interface ReadOnlyKeyStore {


	/**
	 * Returns the JWK set for the specified context, importing or
	 * generating it if the store is empty and the configuration says so.
	 *
	 * @param context       The context.
	 * @param tenantContext The tenant context.
	 *
	 * @return The JWK set, {@code null} if none.
	 */
	@Nullable JWKSet get(final Context context, final TenantContext tenantContext);
}
