package com.nimbusds.keystore.impl;

import java.time.Instant;

/**
 * Key of a historic JWK set in the cache.
 *
 * @param ts  The time stamp.
 * @param key The context key.
 */
public record TimeStampedContextKey(Instant ts, ContextKey key) {
}
