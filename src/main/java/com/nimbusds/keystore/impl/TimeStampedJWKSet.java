package com.nimbusds.keystore.impl;

import com.nimbusds.jose.jwk.JWKSet;

import java.time.Instant;

/**
 * Time-stamped JWK set.
 *
 * @param ts     The time stamp.
 * @param jwkSet The JWK set.
 */
public record TimeStampedJWKSet(Instant ts, JWKSet jwkSet) {
}
