// Stand-in for the JOSE loader class of this name, which may not be fetched: logs the metadata,
// never the key material, of each key in a JWK set.
package com.nimbusds.jose.jwk.loader;

import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * JWK metadata logger.
 */
public final class JWKMetaLogger {


	private static final Logger LOG = LogManager.getLogger("MAIN");


	/**
	 * Logs the type, ID, use and revocation of each key.
	 */
	public static void log(final JWKSet jwkSet) {
		for (JWK jwk: jwkSet.getKeys()) {
			var revocation = jwk.getKeyRevocation();
			LOG.info("JWK: type={} kid={} use={} revoked={}", jwk.getKeyType(), jwk.getKeyID(), jwk.getKeyUse(),
				revocation == null ? "no" : revocation.getReason() + " at " + revocation.getRevocationTime().toInstant());
		}
	}


	private JWKMetaLogger() {
	}
}
