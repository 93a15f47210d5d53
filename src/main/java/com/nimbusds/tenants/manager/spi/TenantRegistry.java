package com.nimbusds.tenants.manager.spi;

import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.Tenant;
import com.nimbusds.tenants.manager.spi.events.TenantEventListenerRegistry;

import java.util.function.Consumer;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Configuration and key registry for multiple tenants.
 *
 * <p>Automatically notifies registered listeners of changes.
 */
public interface TenantRegistry extends TenantEventListenerRegistry {



	/**
	 * Initialises the tenant registry.
	 *
	 * @param initCtx The initialisation context. Must not be {@code null}.
	 */
	void init(final InitContext initCtx);


	/**
	 * Adds a configuration for the specified tenant.
	 *
	 * @param tenant The tenant configuration and keys. Must not be {@code null}.
	 *
	 * @throws TIDConflictException   On a tenant ID conflict.
	 * @throws IssuerConflictException On an issuer conflict.
	 */
	void put(final Tenant tenant)
		throws TIDConflictException, IssuerConflictException;


	/**
	 * Gets the registered configuration and keys (if any) for the
	 * specified tenant ID.
	 *
	 * @param tenantID The tenant ID. Must not be {@code null}.
	 *
	 * @return The tenant configuration and keys, {@code null} if not
	 *         found.
	 */
	@Nullable Tenant getTenant(final TID tenantID);


	/**
	 * Gets the registered configuration and keys (if any) for the
	 * specified tenant ID and / or OpenID Connect issuer.
	 *
	 * @param tenantID The tenant ID, {@code null} if not specified.
	 * @param issuer   The OpenID Connect issuer, {@code null} if not
	 *                 specified.
	 *
	 * @return The tenant configuration and keys, {@code null} if not
	 *         found.
	 */
	@Nullable Tenant getTenant(final @Nullable TID tenantID, final @Nullable Issuer issuer);


	/**
	 * Provides access to the tenants in the registry by calling the
	 * specified consumer for each tenant.
	 *
	 * @param tenantConsumer The tenant consumer. Must not be
	 *                       {@code null}.
	 */
	void getTenants(final Consumer<Tenant> tenantConsumer);


	/**
	 * Gets the number of tenants in the registry.
	 *
	 * @return The tenant count.
	 */
	int getTenantCount();


	/**
	 * Replaces the tenant configuration for the specified tenant ID.
	 *
	 * @param tenant The new tenant configuration and keys. Must not be
	 *               {@code null}.
	 *
	 * @return {@code true} if an existing tenant configuration was
	 *         replaced, {@code false} if no tenant configuration under
	 *         the specified tenant ID was found.
	 *
	 * @throws IssuerConflictException On an issuer conflict.
	 */
	boolean replace(final Tenant tenant)
		throws IssuerConflictException;


	/**
	 * Removes the tenant configuration and keys for the specified tenant
	 * ID.
	 *
	 * @param tenantID The tenant ID. Must not be {@code null}.
	 *
	 * @return The removed tenant configuration and keys, {@code null}
	 *         if not found.
	 */
	@Nullable Tenant remove(final TID tenantID);


	/**
	 * Shuts down the tenant registry.
	 */
	void shutdown();
}
