package com.nimbusds.tenants.manager.utils;

import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantContext;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Log utilities.
 */
public final class LogUtils {


	/**
	 * Returns the tenant part of a log line.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return Empty for no tenant ID, else a space and the tenant ID.
	 */
	public static String log(final TenantContext tenantCtx) {

		return log(tenantCtx.getTenantID());
	}


	/**
	 * Returns the tenant part of a log line.
	 *
	 * @param tenantID The tenant ID, {@code null} if none.
	 *
	 * @return Empty for no tenant ID, else a space and the tenant ID.
	 */
	public static String log(final @Nullable TID tenantID) {

		return tenantID == null ? "" : " " + tenantID.getValue();
	}


	/**
	 * Prevents instantiation.
	 */
	private LogUtils() {

	}
}
