package com.nimbusds.tenants.manager.servlet;

import com.nimbusds.tenants.manager.TenantManager;
import com.nimbusds.tenants.manager.spi.TenantRegistry;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import org.checkerframework.checker.nullness.qual.MonotonicNonNull;

/**
 * Initial tenant registry loader, registers it as a servlet context attribute.
 *
 * <p>Example usage in an application's {@code web.xml} file:
 *
 * {@code
 * <web-app ...>
 *     <listener>
 *         <description>Registry handler</description>
 *         <listener-class>com.nimbusds.tenants.manager.servlet.TenantRegistryLoader</listener-class>
 *     </listener>
 * </web-app>
 * }
 */
public class TenantRegistryLoader implements ServletContextListener {


	/**
	 * Name for registering the tenant reg as a servlet context attribute.
	 */
	public static final String TENANT_REGISTRY_CTX_ATTRIBUTE_NAME = TenantRegistry.class.getCanonicalName();


	/**
	 * The tenant reg reference.
	 */
	private @MonotonicNonNull TenantRegistry tenantRegistry;


	@Override
	public void contextInitialized(final ServletContextEvent servletContextEvent) {

		// The registry may be null, and then no servlet context attribute is set.
		this.tenantRegistry = TenantManager.loadTenantRegistry();

		// Listeners reading TENANT_REGISTRY_CTX_ATTRIBUTE_NAME get null in this case.
		if (tenantRegistry == null) {
			return;
		}

		ServletContext servletContext = servletContextEvent.getServletContext();

		// Register
		servletContext.setAttribute(TENANT_REGISTRY_CTX_ATTRIBUTE_NAME, tenantRegistry);
	}


	@Override
	public void contextDestroyed(final ServletContextEvent servletContextEvent) {

		// Guards against the case where no registry was loaded.
		if (tenantRegistry != null) {
			tenantRegistry.shutdown();
		}
	}
}
