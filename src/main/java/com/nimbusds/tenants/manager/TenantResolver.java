package com.nimbusds.tenants.manager;

import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.tenants.manager.keystore.TenantKeyStore;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Tenant resolver.
 */
public interface TenantResolver {
	
	
	/**
	 * Sets the tenants JWK key store. Can be set once. Must be set before
	 * invoking {@link #resolveTenantContext}.
	 *
	 * @param keyStore The tenants JWK key store. Not {@code null}.
	 *
	 * @throws IllegalStateException If the method is called more than
	 *                               once.
	 */
	void setKeyStore(final TenantKeyStore keyStore);
	
	
	/**
	 * Returns the tenants JWK key store.
	 *
	 * @return The tenants JWK key store, {@code null} if not set.
	 */
	@Nullable
	TenantKeyStore getKeyStore();
	
	
	/**
	 * Returns {@code true} if this tenant resolver is for a single-tenant
	 * deployment
	 *
	 * @return {@code true} if resolver is for single-tenant.
	 */
	boolean isForSingleTenantDeployment();
	
	
	/**
	 * Returns {@code true} if this tenant resolver is for a multi-tenant
	 * deployment.
	 *
	 * @return {@code true} if resolver is for multi-tenant.
	 */
	boolean isForMultiTenantDeployment();
	
	
	/**
	 * Resolves the specified tenant.
	 *
	 * @param issuerString  The tenant OpenID Provider / Authorisation
	 *                      Server issuer. Can also be an issuer alias for
	 *                      single-tenant deployments. {@code null} if a
	 *                      tenant ID is specified.
	 * @param tenantIDString The tenant ID. Optional, {@code null} if not
	 *                       specified.
	 *
	 * @return The tenant, as a management context.
	 *
	 * @throws TenantUnavailableException If no tenant can be found for the
	 *                                    specified issuer or ID.
	 * @throws IllegalStateException      If no {@link TenantKeyStore} is
	 *                                    set.
	 */
	TenantContext resolveTenantContext(@Nullable final String issuerString,
					   @Nullable final String tenantIDString)
		throws TenantUnavailableException;
	
	
	/**
	 * Resolves the specified tenant.
	 *
	 * @param issuer   The tenant OpenID Provider / Authorisation Server
	 *                 issuer. Can also be an issuer alias for single-tenant
	 *                 deployments. {@code null} if a tenant ID is
	 *                 specified.
	 * @param tenantID The tenant ID. {@code null} if the issuer is
	 *                 specified.
	 *
	 * @return The tenant, as a management context.
	 *
	 * @throws TenantUnavailableException If no tenant can be found for the
	 *                                    specified issuer or ID.
	 * @throws IllegalStateException      If no {@link TenantKeyStore} is
	 *                                    set.
	 */
	default TenantContext resolveTenantContext(@Nullable final Issuer issuer, @Nullable final TID tenantID)
		throws TenantUnavailableException {
		
		// A null issuer or tenant ID is passed on as a null string. Otherwise its string value
		// goes to the string-based overload, so both overloads follow the same rules: blank
		// handling, the issuer URI check and the key store requirement.
		return resolveTenantContext(issuer != null ? issuer.getValue() : null, tenantID != null ? tenantID.getValue() : null);
	}
}
