package com.nimbusds.tenants.manager.servlet;

import com.nimbusds.tenants.manager.Loggers;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import java.io.IOException;
import java.io.InputStream;

import org.checkerframework.checker.nullness.qual.MonotonicNonNull;
import org.infinispan.manager.DefaultCacheManager;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Infinispan cache manager launcher, registers it as a servlet context
 * attribute for the launchers that follow.
 */
public class InfinispanLauncher implements ServletContextListener {


	/**
	 * Name for registering the cache manager as a servlet context
	 * attribute.
	 */
	public static final String CACHE_MANAGER_CTX_ATTRIBUTE_NAME = EmbeddedCacheManager.class.getName();


	/**
	 * The Infinispan configuration file in the web application.
	 */
	public static final String CONFIG_FILE = "/WEB-INF/infinispan.xml";


	/**
	 * The cache manager.
	 */
	private @MonotonicNonNull DefaultCacheManager cacheManager;


	@Override
	public void contextInitialized(final ServletContextEvent servletContextEvent) {

		ServletContext servletContext = servletContextEvent.getServletContext();

		try (InputStream config = servletContext.getResourceAsStream(CONFIG_FILE)) {
			if (config == null) {
				throw new IOException("Missing " + CONFIG_FILE);
			}
			cacheManager = new DefaultCacheManager(config);
		} catch (IOException e) {
			String msg = "Couldn't start Infinispan: " + e.getMessage();
			Loggers.MAIN.fatal("[TR0110] {}", msg);
			throw new RuntimeException(msg, e);
		}

		servletContext.setAttribute(CACHE_MANAGER_CTX_ATTRIBUTE_NAME, cacheManager);
	}


	@Override
	public void contextDestroyed(final ServletContextEvent servletContextEvent) {

		if (cacheManager != null) {
			cacheManager.stop();
		}
	}
}
