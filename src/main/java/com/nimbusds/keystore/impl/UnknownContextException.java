package com.nimbusds.keystore.impl;

import com.nimbusds.keystore.Context;

/**
 * Unknown context exception.
 */
public class UnknownContextException extends RuntimeException {


	/**
	 * Creates a new exception.
	 *
	 * @param ctx The context.
	 */
	public UnknownContextException(final Context ctx) {

		super("Unknown context: " + ctx);
	}
}
