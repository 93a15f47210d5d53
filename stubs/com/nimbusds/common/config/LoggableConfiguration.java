// Stand-in for the common library interface of this name, which may not be fetched: a
// configuration that logs itself.
package com.nimbusds.common.config;

/**
 * Loggable configuration.
 */
public interface LoggableConfiguration {


	/**
	 * Logs the configuration.
	 */
	void log();
}
