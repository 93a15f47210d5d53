package com.nimbusds;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceFactory;

/**
 * Starts the web application in embedded Jetty 12 (ee10), from
 * src/main/webapp with the class path, on the port of the system property
 * {@code port}, 8080 by default.
 */
public class JettyLauncher {


	/**
	 * Creates the web application.
	 *
	 * @param overlays Folders laid over src/main/webapp, if any.
	 *
	 * @return The web application context.
	 */
	public static WebAppContext webApp(final Path... overlays) {

		List<Resource> resources = new ArrayList<>();
		for (Path overlay: overlays) {
			resources.add(ResourceFactory.root().newResource(overlay));
		}
		resources.add(ResourceFactory.root().newResource(Path.of("src/main/webapp")));

		WebAppContext webApp = new WebAppContext();
		webApp.setContextPath("/");
		webApp.setBaseResource(ResourceFactory.combine(resources));
		webApp.setParentLoaderPriority(true);
		webApp.setThrowUnavailableOnStartupException(true);
		return webApp;
	}


	/**
	 * Starts a server with the specified web application.
	 *
	 * @param port   The port, 0 for any free one.
	 * @param webApp The web application context.
	 *
	 * @return The started server.
	 */
	public static Server start(final int port, final WebAppContext webApp)
		throws Exception {

		Server server = new Server(port);
		server.setHandler(webApp);
		server.start();
		return server;
	}


	public static void main(final String[] args)
		throws Exception {

		start(Integer.getInteger("port", 8080), webApp()).join();
	}
}
