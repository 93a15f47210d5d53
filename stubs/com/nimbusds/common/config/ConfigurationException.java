// Stand-in for the common library class of this name, which may not be fetched: an unchecked
// configuration exception.
package com.nimbusds.common.config;

/**
 * Configuration exception.
 */
public class ConfigurationException extends RuntimeException {


	public ConfigurationException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
