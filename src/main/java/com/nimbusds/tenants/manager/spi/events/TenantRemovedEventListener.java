package com.nimbusds.tenants.manager.spi.events;

import com.nimbusds.tenants.manager.Tenant;

/**
 * Tenant removed event listener.
 */
@FunctionalInterface
public interface TenantRemovedEventListener {


	/**
	 * Called when a tenant is removed.
	 *
	 * @param tenant The removed tenant.
	 */
	void tenantRemoved(final Tenant tenant);
}
