package com.nimbusds.keystore;

import java.time.Instant;

/**
 * Time-stamped context.
 *
 * @param ts  The time stamp.
 * @param ctx The context.
 */
public record TimeStampedContext(Instant ts, Context ctx) {
}
