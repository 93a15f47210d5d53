package com.nimbusds.tenants.manager.servlet;

import com.nimbusds.tenants.manager.Loggers;
import com.nimbusds.tenants.manager.TenantManager;
import com.nimbusds.tenants.manager.TenantResolver;
import com.nimbusds.tenants.manager.spi.TenantRegistry;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import org.checkerframework.checker.nullness.qual.MonotonicNonNull;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Initial tenant manager launcher, registers it as a servlet context attribute.
 *
 * <p>Example usage in an application's {@code web.xml} file:
 *
 * {@code
 * <web-app ...>
 *     <listener>
 *         <description>Multi-tenancy handler</description>
 *         <listener-class>com.nimbusds.tenants.manager.servlet.TenantManagerLauncher</listener-class>
 *     </listener>
 * </web-app>
 * }
 */
public class TenantManagerLauncher implements ServletContextListener {


	/**
	 * Name for registering the tenant manager as a servlet context attribute.
	 */
	public static final String TENANT_RESOLVER_CTX_ATTRIBUTE_NAME = TenantResolver.class.getCanonicalName();


	/**
	 * The tenant resolver reference.
	 */
	private @MonotonicNonNull TenantManager tenantManager;


	@Override
	public void contextInitialized(final ServletContextEvent servletContextEvent) {

		ServletContext servletContext = servletContextEvent.getServletContext();

		// The cache manager must already be in the servlet context, put there by a listener that
		// runs before this one.
		var cacheManager = (EmbeddedCacheManager) servletContext.getAttribute("org.infinispan.manager.EmbeddedCacheManager");

		// Startup fails here rather than leaving the tenant resolver attribute unset.
		if (cacheManager == null) {
			String msg = "Infinispan cache manager not found in servlet context";
			Loggers.MAIN.fatal("[TR0100] {}", msg);
			throw new RuntimeException(msg);
		}

		// Load
		var tenantRegistry = (TenantRegistry) servletContext.getAttribute(TenantRegistryLoader.TENANT_REGISTRY_CTX_ATTRIBUTE_NAME);
		tenantManager = TenantManager.createForSingleOrMultiTenantDeployment(cacheManager, tenantRegistry);

		// Register
		servletContext.setAttribute(TENANT_RESOLVER_CTX_ATTRIBUTE_NAME, tenantManager);
	}


	@Override
	public void contextDestroyed(final ServletContextEvent servletContextEvent) {

		// Null if contextInitialized threw before the manager was created.
		if (tenantManager != null) {
			tenantManager.shutdown();
		}
	}
}
