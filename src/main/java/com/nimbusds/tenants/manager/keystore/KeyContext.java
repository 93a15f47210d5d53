package com.nimbusds.tenants.manager.keystore;

/**
 * Entity key context.
 *
 * @param name Name.
 */
public record KeyContext(String name) {


	/**
	 * OpenID Provider key.
	 */
	public static final KeyContext OP = new KeyContext("OP");


	/**
	 * Federation key.
	 */
	public static final KeyContext FEDERATION = new KeyContext("FEDERATION");
}
