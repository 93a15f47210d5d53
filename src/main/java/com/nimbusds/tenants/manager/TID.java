package com.nimbusds.tenants.manager;

import com.nimbusds.oauth2.sdk.id.Identifier;

import net.jcip.annotations.Immutable;

/**
 * Tenant identifier (ID).
 */
@Immutable
public final class TID extends Identifier {


	/**
	 * Creates a new tenant ID.
	 *
	 * @param value The tenant ID value. Must not be {@code null} or
	 *              blank.
	 *
	 * @throws IllegalArgumentException If the value is {@code null} or
	 *                                  blank.
	 */
	public TID(final String value) {
		super(value);
	}
}
