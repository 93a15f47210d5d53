package com.nimbusds.tenants.manager;

import com.nimbusds.oauth2.sdk.id.Issuer;

import java.util.Properties;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Tenant (management context).
 */
public interface TenantContext {
	
	
	/**
	 * Returns {@code true} if this is a single-tenant deployment.
	 *
	 * @return {@code true} if single-tenant, else {@code false}.
	 */
	boolean isSingleTenantDeployment();
	
	
	/**
	 * Returns {@code true} if this is a multi-tenant deployment.
	 *
	 * @return {@code true} if multi-tenant, else {@code false}.
	 */
	boolean isMultiTenantDeployment();
	
	
	/**
	 * Returns {@code true} if the tenant is enabled to be used by the
	 * application.
	 *
	 * @return {@code true} if enabled, else {@code false} if not
	 * enabled.
	 */
	boolean isEnabled();
	
	
	/**
	 * Returns the tenant OpenID Provider / Authorisation Server issuer.
	 *
	 * @return The issuer.
	 */
	Issuer getIssuer();
	
	
	/**
	 * Returns the tenant issuer aliases.
	 *
	 * @return The issuer aliases.
	 */
	IssuerAliases getIssuerAliases();
	
	
	/**
	 * Returns the tenant ID. The tenant ID is {@code null} for
	 * single-tenant deployments.
	 *
	 * @return The tenant ID, {@code null} if not specified (single-tenant
	 * deployment).
	 */
	@Nullable
	TID getTenantID();
	
	
	/**
	 * Returns the tenant properties.
	 *
	 * @return The tenant properties.
	 */
	Properties getTenantProperties();
	
	
	/**
	 * Gets an OIDC tenant attribute. To be used for caching purposes,
	 * such as of the JWKSet corresponding to the tenant issuer.
	 * 
	 * @param name  The attribute name.
	 * @param clazz The expected attribute class.
	 *
	 * @return The attribute value, {@code null} if none.
	 *
	 * @throws ClassCastException If the attribute can't be cast to the
	 *                            specified class.
	 */
	<T> T getAttribute(String name, Class<T> clazz);
	
	
	/**
	 * Gets the names of the tenant attributes.
	 *
	 * @return The attribute names.
	 */
	Set<String> getAttributeNames();
	
	
	/**
	 * Sets an OIDC tenant attribute. To be used for caching purposes, such
	 * as of the JWKSet corresponding to the tenant issuer.
	 *
	 * @param name  The attribute name.
	 * @param value The attribute value, {@code null} removes the
	 *              attribute.
	 */
	void setAttribute(String name, Object value);
}
