package com.nimbusds.tenants.manager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Tenant manager loggers.
 */
public final class Loggers {


	/**
	 * The main logger.
	 */
	public static final Logger MAIN = LogManager.getLogger("MAIN");


	/**
	 * Prevents instantiation.
	 */
	private Loggers() {

	}
}
