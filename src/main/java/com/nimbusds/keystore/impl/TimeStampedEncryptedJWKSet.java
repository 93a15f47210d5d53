package com.nimbusds.keystore.impl;

import java.time.Instant;

/**
 * Time-stamped encrypted JWK set, as stored in the cache.
 *
 * @param ts              The time stamp.
 * @param encryptedJWKSet The encrypted JWK set.
 */
public record TimeStampedEncryptedJWKSet(Instant ts, EncryptedJWKSet encryptedJWKSet) {
}
