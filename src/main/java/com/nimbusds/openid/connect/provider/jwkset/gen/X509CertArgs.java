package com.nimbusds.openid.connect.provider.jwkset.gen;

/**
 * X.509 certificate arguments for generated keys.
 */
public final class X509CertArgs {


	/**
	 * No X.509 certificates.
	 */
	public static final X509CertArgs NONE = new X509CertArgs();


	/**
	 * Prevents other instances.
	 */
	private X509CertArgs() {

	}
}
