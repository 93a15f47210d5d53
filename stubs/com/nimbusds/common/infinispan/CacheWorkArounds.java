// Stand-in for the common library class of this name, which may not be fetched: Infinispan cache
// work-arounds.
package com.nimbusds.common.infinispan;

import org.apache.logging.log4j.Logger;
import org.infinispan.Cache;
import org.infinispan.configuration.cache.StoreConfiguration;
import org.infinispan.context.Flag;

/**
 * Cache work-arounds.
 */
public class CacheWorkArounds<K, V> {


	private final Cache<K, V> cache;


	private final Logger log;


	/**
	 * {@code true} if the cache state lives in a shared persistence store.
	 */
	private final boolean stateless;


	public CacheWorkArounds(final Cache<K, V> cache, final Logger log) {
		this.cache = cache;
		this.log = log;
		stateless = cache.getCacheConfiguration().persistence().stores().stream().anyMatch(StoreConfiguration::shared);
	}


	/**
	 * Empties the in-memory entries, not the store, of a cache whose state
	 * lives in a shared persistence store, so that the next read loads the
	 * current state. Changes nothing for other caches.
	 */
	public void clearCacheIfStateless() {
		if (stateless) {
			log.debug("Clearing in-memory entries of stateless cache {}", cache.getName());
			cache.getAdvancedCache().withFlags(Flag.SKIP_CACHE_STORE).clear();
		}
	}
}
