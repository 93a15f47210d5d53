package com.nimbusds.tenants.manager;

import com.nimbusds.common.spi.ServiceLoaderUtility;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.tenants.manager.keystore.TenantKeyStore;
import com.nimbusds.tenants.manager.spi.TenantRegistry;
import com.nimbusds.tenants.manager.spi.events.TenantEventListenerRegistry;
import com.nimbusds.tenants.manager.spi.events.TenantRemovedEventListener;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;
import java.util.Properties;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Tenant manager. Thread-safe.
 */
@ThreadSafe
public final class TenantManager implements TenantResolver, TenantEventListenerRegistry {
	
	
	/**
	 * The name of the system property indicating multi-tenant mode.
	 */
	public static final String MULTI_TENANT_MODE_SYSTEM_PROPERTY_NAME = "multiTenant";
	
	
	/**
	 * Name of the system property to explicitly disable the multi-tenant
	 * registry SPI client.
	 */
	public static final String DISABLE_REGISTRY_SPI_SYSTEM_PROPERTY_NAME = "disableMultiTenantSPI";
	
	
	/**
	 * The tenant context for single-tenant deployments.
	 */
	private final @Nullable TenantContext singleTenantContext;
	
	
	/**
	 * The tenant registry for multi-tenant deployments.
	 */
	private final @Nullable TenantRegistry tenantRegistry;
	
	
	/**
	 * The tenants JWK key store.
	 */
	private @Nullable TenantKeyStore keyStore;
	
	
	/**
	 * Loads the multi-tenant registry SPI client.
	 *
	 * @return The tenant registry, {@code null} if the SPI client is not
	 * available or disabled.
	 */
	public static @Nullable TenantRegistry loadTenantRegistry() {
		
		// Only the exact lowercase "true" disables the SPI, while isLoadedMultiTenant reads its
		// own flag in any case.
		if ("true".equals(System.getProperty(DISABLE_REGISTRY_SPI_SYSTEM_PROPERTY_NAME))) {
			// Disabled explicitly via system property
			return null;
		}
		
		// A null result means no registry implementation is available, which gives a single-tenant
		// deployment.
		TenantRegistry tenantRegistry = ServiceLoaderUtility.loadSingle(TenantRegistry.class, null);
		
		if (tenantRegistry != null) {
			Loggers.MAIN.info("[TR0000] Loaded multi-tenant registry");
			
			// Publish multi-tenant mode as system property
			System.setProperty(MULTI_TENANT_MODE_SYSTEM_PROPERTY_NAME, "true");
			
		} else {
			return null;
		}
		
		return tenantRegistry;
	}
	
	
	/**
	 * Creates a tenant manager for a single-tenant or multi-tenant
	 * deployment.
	 *
	 * @param cacheManager   The cache manager. Must not be {@code null}.
	 * @param tenantRegistry The tenant registry, {@code null} if for a
	 *                       single-tenant deployment.
	 *
	 * @return The tenant manager, for a multi-tenant deployment if a
	 * tenant registry is available.
	 */
	public static TenantManager createForSingleOrMultiTenantDeployment(final EmbeddedCacheManager cacheManager,
									   final @Nullable TenantRegistry tenantRegistry) {
		// Active only when assertions are enabled.
		assert cacheManager != null;
		
		// The registry is initialised before the manager wraps it. The mode flag is a JVM-wide
		// system property, so it is set here even if loadTenantRegistry already set it.
		if (tenantRegistry != null) {
			// Init with the Infinispan cache manager
			tenantRegistry.init(() -> cacheManager);
			
			Loggers.MAIN.info("[TR0001] Created multi-tenant manager");
			
			// Publish multi-tenant mode as system property
			System.setProperty(MULTI_TENANT_MODE_SYSTEM_PROPERTY_NAME, "true");
			
			return new TenantManager(tenantRegistry);
		}
		
		// Single-tenant
		Loggers.MAIN.info("[TR0002] Created single-tenant manager");
		// Cleared so that a flag left by an earlier loadTenantRegistry call or manager in the same
		// JVM cannot report multi-tenant mode.
		System.clearProperty(MULTI_TENANT_MODE_SYSTEM_PROPERTY_NAME);
		return new TenantManager();
	}
	
	
	/**
	 * Returns {@code true} if the multi-tenant registry SPI client was
	 * loaded and enabled.
	 *
	 * @return {@code true} if the multi-tenant registry SPI client was
	 * loaded, {@code false} if single-tenant.
	 */
	public static boolean isLoadedMultiTenant() {
		
		// Reads the JVM-wide flag set by loadTenantRegistry and by the multi-tenant factory path.
		// The single-tenant path and shutdown clear it.
		return "true".equalsIgnoreCase(System.getProperty(MULTI_TENANT_MODE_SYSTEM_PROPERTY_NAME));
	}
	
	
	/**
	 * Creates a multi-tenant manager for multi-tenant deployments.
	 *
	 * @param tenantRegistry The tenant registry. Must not be
	 *                       {@code null}.
	 */
	public TenantManager(final TenantRegistry tenantRegistry) {
		
		// Each constructor leaves exactly one of singleTenantContext and tenantRegistry non-null.
		// The deployment checks and resolveTenantContext rely on this.
		this.tenantRegistry = Objects.requireNonNull(tenantRegistry);
		this.singleTenantContext = null;
	}
	
	
	/**
	 * Creates a single-tenant manager for single-tenant deployments.
	 */
	public TenantManager() {
		
		this.singleTenantContext = new Tenant(new Properties());
		this.tenantRegistry = null;
	}
	
	
	/**
	 * Gets the tenant registry.
	 *
	 * @return The tenant registry, {@code null} for a single-tenant
	 * deployment.
	 */
	public @Nullable TenantRegistry getTenantRegistry() {
		return tenantRegistry;
	}
	
	
	@Override
	public void setKeyStore(final TenantKeyStore keyStore) {
		// Set-once: a second call throws, even with the same store. The null check comes after
		// this one, so a rejected null leaves the slot free for a later call.
		if (this.keyStore != null) {
			throw new IllegalStateException();
		}
		this.keyStore = Objects.requireNonNull(keyStore);
		
		// The single tenant gets the key store attribute once, here. Multi-tenant contexts get it
		// on every resolve.
		if (singleTenantContext != null) {
			// Single-tenant
			singleTenantContext.setAttribute(CachingJWKSetLoader.TENANT_KEY_STORE_ATTRIBUTE_NAME, keyStore);
		}
	}
	
	
	@Override
	public @Nullable TenantKeyStore getKeyStore() {
		return keyStore;
	}
	
	
	@Override
	public boolean isForSingleTenantDeployment() {
		
		return singleTenantContext != null && tenantRegistry == null;
	}
	
	
	@Override
	public boolean isForMultiTenantDeployment() {
		
		return singleTenantContext == null && tenantRegistry != null;
	}
	
	
	/**
	 * Resolves the tenant context.
	 *
	 * @param issuerString  The tenant OpenID Provider / Authorisation
	 *                      Server issuer. Can also be an issuer alias for
	 *                      single-tenant deployments. {@code null} if a
	 *                      tenant ID is specified.
	 * @param tenantIDString The tenant ID. Optional, {@code null} if not
	 *                       specified.
	 *
	 * @return The tenant, as a management context.
	 *
	 * @throws TenantUnavailableException If no tenant can be found for the
	 *                                    specified issuer or ID.
	 * @throws IllegalStateException      If no {@link TenantKeyStore} is
	 *                                    set.
	 */
	@Override
	public TenantContext resolveTenantContext(@Nullable final String issuerString,
						  @Nullable final String tenantIDString)
		throws TenantUnavailableException {
		
		// Checked first, so resolution never returns a context without its key store attribute.
		if (keyStore == null) {
			throw new IllegalStateException("Key store must be set");
		}
		
		// A blank issuer or tenant ID string counts as absent.
		Issuer issuer = StringUtils.isNotBlank(issuerString) ? new Issuer(issuerString) : null;
		
		// Check issuer is a proper URI
		if (issuer != null) {
			try {
				// A syntax check only. Relative and scheme-less values still pass.
				new URI(issuer.getValue());
			} catch (URISyntaxException e) {
				throw new TenantUnavailableException("Invalid issuer or issuer alias");
			}
		}
		
		TID tenantID = StringUtils.isNotBlank(tenantIDString) ? new TID(tenantIDString) : null;
		
		// Single-tenant resolution ignores the tenant ID. Without an issuer it returns the sole
		// context.
		if (singleTenantContext != null) {
			
			// Single-tenant
			
			if (issuer == null) {
				return singleTenantContext;
			}
			
			// The primary issuer returns the shared context. An allowed alias yields a new object,
			// so attributes set on it later do not reach the shared context.
			if (singleTenantContext.getIssuer().equals(issuer)) {
				
				return singleTenantContext;
			}
			
			if (singleTenantContext.getIssuerAliases().isAllowed(issuer)) {
				return Tenant.switchToIssuerAlias(singleTenantContext, issuer); // new object
			}
			
			throw new TenantUnavailableException("Invalid issuer or issuer alias: " + issuerString);
		}
		
		// Multi-tenant
		
		if (tenantID == null && issuer == null) {
			throw new TenantUnavailableException("Missing tenant issuer / ID");
		}
		
		// tenantRegistry is non-null here because no single-tenant context was set. One of
		// tenantID and issuer may be null.
		Tenant tenant = tenantRegistry.getTenant(tenantID, issuer);
		
		if (tenant == null) {
			// With tenant ID "t1" and issuer "iss" the details read "t1 iss". With the issuer
			// alone they read "iss", and with the ID alone "t1".
			String details = tenantID != null ? tenantID.getValue() : "";
			details += (issuer != null ? ((details.isEmpty() ? "" : " ") + issuer) : "");
			throw new TenantUnavailableException("Invalid tenant: " + details);
		}
		
		// A registered but disabled tenant is reported with the same exception type as an unknown
		// one.
		if (! tenant.isEnabled()) {
			throw new TenantUnavailableException("Tenant disabled");
		}
		
		// Set on each resolved tenant, because tenants from the registry do not receive it from
		// setKeyStore.
		tenant.setAttribute(CachingJWKSetLoader.TENANT_KEY_STORE_ATTRIBUTE_NAME, keyStore);
		
		return tenant;
	}
	
	
	@Override
	public void register(final TenantRemovedEventListener listener) {
		
		// Single-tenant managers have no removal events. Registering is a no-op, and unregister
		// reports false.
		if (tenantRegistry != null) {
			tenantRegistry.register(listener);
		}
	}
	
	
	@Override
	public boolean unregister(final TenantRemovedEventListener listener) {
		
		if (tenantRegistry != null) {
			return tenantRegistry.unregister(listener);
		}
		
		return false;
	}
	
	
	/**
	 * Shuts down the tenant manager.
	 */
	public void shutdown() {
		
		// Clears the JVM-wide mode flag before the registry shuts down. This also happens for
		// single-tenant managers.
		System.clearProperty(MULTI_TENANT_MODE_SYSTEM_PROPERTY_NAME);
		
		if (tenantRegistry != null) {
			tenantRegistry.shutdown();
		}
	}
}
