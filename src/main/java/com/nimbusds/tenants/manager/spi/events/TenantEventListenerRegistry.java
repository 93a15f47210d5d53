package com.nimbusds.tenants.manager.spi.events;

/**
 * Tenant event listener registry. The defaults are for deployments without
 * tenant events: registering is a no-op and unregistering reports
 * {@code false}.
 */
public interface TenantEventListenerRegistry {


	/**
	 * Registers a tenant removed event listener.
	 *
	 * @param listener The listener. Must not be {@code null}.
	 */
	default void register(final TenantRemovedEventListener listener) {
		// No events
	}


	/**
	 * Unregisters a tenant removed event listener.
	 *
	 * @param listener The listener. Must not be {@code null}.
	 *
	 * @return {@code true} if the listener was registered and is now
	 *         removed, else {@code false}.
	 */
	default boolean unregister(final TenantRemovedEventListener listener) {
		return false;
	}
}
