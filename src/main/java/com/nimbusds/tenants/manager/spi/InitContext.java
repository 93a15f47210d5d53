package com.nimbusds.tenants.manager.spi;

import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Tenant registry initialisation context.
 */
@FunctionalInterface
public interface InitContext {


	/**
	 * Returns the Infinispan cache manager.
	 *
	 * @return The Infinispan cache manager.
	 */
	EmbeddedCacheManager getInfinispanCacheManager();
}
