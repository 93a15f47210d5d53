package com.nimbusds.keystore.rest;

import com.nimbusds.keystore.Context;
import com.nimbusds.tenants.manager.TenantContext;

/**
 * The resolved context of a key store API request.
 *
 * @param ctx       The key store context.
 * @param tenantCtx The tenant context.
 */
public record RequestContext(Context ctx, TenantContext tenantCtx) {
}
