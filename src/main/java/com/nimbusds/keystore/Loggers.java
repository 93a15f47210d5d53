package com.nimbusds.keystore;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Key store loggers.
 */
public final class Loggers {


	/**
	 * The main logger.
	 */
	public static final Logger MAIN = LogManager.getLogger("MAIN");


	/**
	 * The key store logger.
	 */
	public static final Logger KEY_STORE = LogManager.getLogger("KEY_STORE");


	/**
	 * Prevents instantiation.
	 */
	private Loggers() {

	}
}
