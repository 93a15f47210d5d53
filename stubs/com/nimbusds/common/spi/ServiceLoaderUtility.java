// Stand-in for the common library class of this name, which may not be fetched: loads a single
// service provider through java.util.ServiceLoader.
package com.nimbusds.common.spi;

import java.util.List;
import java.util.ServiceLoader;

/**
 * Service loader utility.
 */
public final class ServiceLoaderUtility {


	/**
	 * Loads a single service provider of the specified type, with the
	 * thread's context class loader.
	 *
	 * @param type         The service type.
	 * @param defaultValue The default to return if no provider is found.
	 *
	 * @return The provider, or the default if none is found.
	 *
	 * @throws RuntimeException If more than one provider is found.
	 */
	public static <T> T loadSingle(final Class<T> type, final T defaultValue) {
		List<T> found = ServiceLoader.load(type).stream().map(ServiceLoader.Provider::get).toList();
		if (found.size() > 1) {
			throw new RuntimeException("More than one " + type.getName() + " service provider found: " + found);
		}
		return found.isEmpty() ? defaultValue : found.get(0);
	}


	private ServiceLoaderUtility() {
	}
}
