package com.nimbusds.keystore.impl;

import com.nimbusds.keystore.Context;
import com.nimbusds.tenants.manager.TID;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Key of a context's JWK set in the cache.
 *
 * @param ctx      The context.
 * @param tenantID The tenant ID, {@code null} for a single-tenant
 *                 deployment.
 */
public record ContextKey(Context ctx, @Nullable TID tenantID) {
}
