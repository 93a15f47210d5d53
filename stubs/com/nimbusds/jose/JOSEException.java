// Stand-in for the JOSE library class of this name, which may not be fetched: a checked JOSE
// exception.
package com.nimbusds.jose;

/**
 * JOSE exception.
 */
public class JOSEException extends Exception {


	public JOSEException(final String message) {
		super(message);
	}


	public JOSEException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
