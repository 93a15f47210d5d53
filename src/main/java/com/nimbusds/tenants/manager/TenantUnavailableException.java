package com.nimbusds.tenants.manager;

/**
 * Tenant unavailable exception, for a tenant that can't be resolved or is
 * disabled.
 */
public class TenantUnavailableException extends CheckedTenantException {


	/**
	 * Creates a new tenant unavailable exception.
	 *
	 * @param message The exception message.
	 */
	public TenantUnavailableException(final String message) {

		super(message);
	}
}
