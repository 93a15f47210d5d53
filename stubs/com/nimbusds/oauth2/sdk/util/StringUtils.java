// Stand-in for the OAuth 2.0 SDK class of this name, which may not be fetched: blank checks, handed
// on to commons-lang3.
package com.nimbusds.oauth2.sdk.util;

/**
 * String utilities.
 */
public final class StringUtils {


	public static boolean isBlank(final String s) {
		return org.apache.commons.lang3.StringUtils.isBlank(s);
	}


	public static boolean isNotBlank(final String s) {
		return ! isBlank(s);
	}


	private StringUtils() {
	}
}
