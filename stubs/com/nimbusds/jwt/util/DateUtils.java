// Stand-in for the JWT library class of this name, which may not be fetched: date helpers.
package com.nimbusds.jwt.util;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/**
 * Date utilities.
 */
public final class DateUtils {


	/**
	 * Returns the current time, cut to whole seconds.
	 */
	public static Date nowWithSecondsPrecision() {
		return Date.from(Instant.now().truncatedTo(ChronoUnit.SECONDS));
	}


	private DateUtils() {
	}
}
