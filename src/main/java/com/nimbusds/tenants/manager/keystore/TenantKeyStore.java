package com.nimbusds.tenants.manager.keystore;

import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.tenants.manager.TenantContext;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Tenant key store.
 */
public interface TenantKeyStore {


	/**
	 * Special attribute name for registering an optional tenant key store as a servlet context attribute.
	 */
	String SERVLET_CTX_ATTRIBUTE_NAME = TenantKeyStore.class.getCanonicalName();


	/**
	 * Returns the JWK set for the specified entity key context.
	 *
	 * @param keyCtx    The key context. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The JWK set, {@code null} if not found.
	 */
	@Nullable JWKSet get(final KeyContext keyCtx, final TenantContext tenantCtx);
}
