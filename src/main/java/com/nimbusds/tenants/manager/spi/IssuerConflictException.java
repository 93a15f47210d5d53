package com.nimbusds.tenants.manager.spi;

import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.tenants.manager.CheckedTenantException;

/**
 * Issuer conflict exception.
 */
public class IssuerConflictException extends CheckedTenantException {


	/**
	 * Creates a new exception.
	 *
	 * @param issuer The issuer causing the exception.
	 */
	public IssuerConflictException(final Issuer issuer) {

		super("The issuer is already taken: " + issuer);
	}


	@Override
	public ErrorObject toErrorObject() {

		// HTTP 409 Conflict
		return super.toErrorObject().setHTTPStatusCode(409);
	}
}
