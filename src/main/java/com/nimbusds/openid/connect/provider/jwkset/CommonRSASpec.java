package com.nimbusds.openid.connect.provider.jwkset;

import java.util.Set;

/**
 * Common RSA key specification.
 */
public final class CommonRSASpec {


	/**
	 * The supported RSA key bit sizes.
	 */
	public static final Set<Integer> RSA_KEY_BIT_SIZES = Set.of(2048, 3072, 4096);


	/**
	 * The message for an unsupported RSA key bit size.
	 */
	public static final String UNSUPPORTED_RSA_KEY_SIZE_MESSAGE = "The RSA key size must be 2048, 3072 or 4096 bits";


	/**
	 * Prevents instantiation.
	 */
	private CommonRSASpec() {

	}
}
