// Stand-in for the OAuth 2.0 SDK class of this name, which may not be fetched: the issuer
// identifier.
package com.nimbusds.oauth2.sdk.id;

/**
 * Issuer identifier.
 */
public final class Issuer extends Identifier {


	public Issuer(final String value) {
		super(value);
	}


	public Issuer(final Identifier value) {
		super(value.getValue());
	}
}
