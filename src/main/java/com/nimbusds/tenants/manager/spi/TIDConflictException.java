package com.nimbusds.tenants.manager.spi;

import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.tenants.manager.CheckedTenantException;
import com.nimbusds.tenants.manager.TID;

/**
 * Tenant ID conflict exception.
 */
public class TIDConflictException extends CheckedTenantException {


	/**
	 * Creates a new exception.
	 *
	 * @param tenantID The tenant ID causing the exception.
	 */
	public TIDConflictException(final TID tenantID) {

		super("The tenant ID is already taken: " + tenantID);
	}


	@Override
	public ErrorObject toErrorObject() {

		// HTTP 409 Conflict
		return super.toErrorObject().setHTTPStatusCode(409);
	}
}
