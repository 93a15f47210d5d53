package com.nimbusds.keystore;

import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.tenants.manager.TenantContext;

import java.util.function.BiConsumer;

/**
 * Key store history.
 */
public interface KeyStoreHistory {


	/**
	 * Sends the historic JWK sets of the specified context to the
	 * specified consumer.
	 *
	 * @param context       The context.
	 * @param biConsumer    The consumer of the time-stamped historic JWK
	 *                      sets.
	 * @param tenantContext The tenant context.
	 */
	void getHistory(final Context context,
			final BiConsumer<TimeStampedContext, JWKSet> biConsumer,
			final TenantContext tenantContext);
}
