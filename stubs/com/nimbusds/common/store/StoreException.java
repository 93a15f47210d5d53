// Stand-in for the common library class of this name, which may not be fetched: an unchecked store
// exception.
package com.nimbusds.common.store;

/**
 * Store exception.
 */
public class StoreException extends RuntimeException {


	public StoreException(final String message) {
		super(message);
	}


	public StoreException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
