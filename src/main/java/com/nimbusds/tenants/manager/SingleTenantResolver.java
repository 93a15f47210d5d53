package com.nimbusds.tenants.manager;

import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.tenants.manager.keystore.TenantKeyStore;
import com.nimbusds.tenants.manager.spi.events.TenantEventListenerRegistry;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Single-tenant resolver.
 */
@ThreadSafe
public class SingleTenantResolver implements TenantResolver, TenantEventListenerRegistry {

	
	/**
	 * The tenant context.
	 */
	private final TenantContext ctx;
	
	
	/**
	 * The tenants JWK key store.
	 */
	private final TenantKeyStore keyStore;
	
	
	/**
	 * Creates a new single-tenant resolver.
	 *
	 * @param keyStore  The tenants JWK key store. Not {@code null}.
	 * @param tenantCtx The tenant context. Must be for a single-tenant
	 *                  deployment and not {@code null}.
	 */
	public SingleTenantResolver(final TenantKeyStore keyStore, final TenantContext tenantCtx) {
	
		this.keyStore = Objects.requireNonNull(keyStore);
		
		// Checked before the issuer is parsed, so a multi-tenant context fails with
		// IllegalArgumentException.
		if (! tenantCtx.isSingleTenantDeployment()) {
			throw new IllegalArgumentException("Not a single-tenant context");
		}
		
		// Ensures the issuer is parsed, throws IllegalStateException if parse error
		tenantCtx.getIssuer();
		
		this.ctx = tenantCtx;
		
		// The key store is attached once, here, because setKeyStore always throws for this
		// resolver.
		ctx.setAttribute(CachingJWKSetLoader.TENANT_KEY_STORE_ATTRIBUTE_NAME, keyStore);
	}
	
	
	@Override
	public void setKeyStore(final TenantKeyStore keyStore) {
		// The key store is fixed at construction and can never be replaced.
		throw new IllegalStateException();
	}
	
	
	@Override
	public TenantKeyStore getKeyStore() {
		return keyStore;
	}
	
	
	@Override
	public boolean isForSingleTenantDeployment() {
		return true;
	}
	
	
	@Override
	public boolean isForMultiTenantDeployment() {
		return false;
	}
	
	
	@Override
	public TenantContext resolveTenantContext(@Nullable final String issuerString,
						  @Nullable final String tenantIDString)
		throws TenantUnavailableException {
		
		// No issuer and no tenant ID resolves to the sole tenant. A tenant ID without an issuer is
		// rejected. A tenant ID given with an issuer is ignored apart from error messages.
		if (issuerString == null && tenantIDString == null) {
			return ctx;
		}
		
		if (issuerString == null) {
			throw new TenantUnavailableException("Invalid tenant: Issuer: " + issuerString + " Tenant-ID: " + tenantIDString);
		}
		
		try {
			new URI(issuerString);
		} catch (URISyntaxException e) {
			throw new TenantUnavailableException("Invalid issuer or issuer alias");
		}
		
		Issuer issuer = new Issuer(issuerString.trim());
		
		// The primary issuer returns the shared context itself. Only an allowed alias produces a
		// new context object.
		if (ctx.getIssuer().equals(issuer)) {
			
			return ctx;
		}
		
		if (! ctx.getIssuerAliases().isAllowed(issuer)) {
			throw new TenantUnavailableException("Invalid issuer or issuer alias for tenant: Issuer: " + issuerString + " Tenant-ID: " + tenantIDString);
		}
		
		// Switch to tenant issuer alias and return in new context object
		return Tenant.switchToIssuerAlias(ctx, issuer);
	}
}
