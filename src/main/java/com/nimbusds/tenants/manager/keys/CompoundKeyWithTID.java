package com.nimbusds.tenants.manager.keys;

import com.nimbusds.tenants.manager.TID;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONAware;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Compound key with {@link TID tenant IDs}, for OpenID Providers.
 */
public abstract class CompoundKeyWithTID implements JSONAware {


	/**
	 * The tenant ID, may be {@code null} for a single tenant setup.
	 */
	private final @Nullable TID tenantID;


	/**
	 * Creates a new compound key with tenant ID.
	 *
	 * @param tenantID The tenant ID, may be {@code null} for a single
	 *                 tenant setup.
	 */
	public CompoundKeyWithTID(final @Nullable TID tenantID) {

		// Null is allowed and means a single tenant setup; subclasses decide how it appears in the
		// JSON array.
		this.tenantID = tenantID;
	}


	/**
	 * Gets the tenant ID.
	 *
	 * @return The tenant ID, {@code null} for a single tenant setup.
	 */
	public @Nullable TID getTenantID() {

		return tenantID;
	}


	/**
	 * Converts this compound key to a JSON array.
	 *
	 * @return The JSON array.
	 */
	abstract public JSONArray toJSONArray();


	/**
	 * Returns a JSON string representation of this compound key.
	 *
	 * @return The JSON string.
	 */
	@Override
	public String toJSONString() {

		// The JSON array is rebuilt on every call, which also happens for toString and hashCode.
		return toJSONArray().toJSONString();
	}


	/**
	 * As {@link #toJSONString()}.
	 */
	@Override
	public String toString() {

		return toJSONString();
	}


	/**
	 * Returns a hash code of this compound key.
	 *
	 * @return The hash code.
	 */
	@Override
	public int hashCode() {

		// Subclasses' equals must agree with this: keys that are equal must produce the same JSON
		// string, or hash-based lookups will miss.
		return toJSONString().hashCode();
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	abstract public boolean equals(final Object object);
}
