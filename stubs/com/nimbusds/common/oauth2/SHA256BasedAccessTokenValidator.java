// Stand-in for the common library class of this name, which may not be fetched: checks bearer
// access tokens against configured hex SHA-256 hashes.
package com.nimbusds.common.oauth2;

import com.nimbusds.oauth2.sdk.ErrorObject;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/**
 * SHA-256 based access token validator.
 */
public class SHA256BasedAccessTokenValidator {


	/**
	 * The accepted token hashes, empty if access is disabled.
	 */
	private final List<String> hashes;


	private SHA256BasedAccessTokenValidator(final List<String> hashes) {
		this.hashes = hashes;
	}


	/**
	 * Creates a validator from the specified properties.
	 *
	 * @param pr                   The property retriever.
	 * @param propName             The name of the main token hash.
	 * @param required             {@code true} if the main token hash is
	 *                             required.
	 * @param additionalPropPrefix The prefix of additional token hashes.
	 *
	 * @throws PropertyParseException If a hash is missing or not hex
	 *                                SHA-256.
	 */
	public static SHA256BasedAccessTokenValidator from(final PropertyRetriever pr,
							   final String propName,
							   final boolean required,
							   final String additionalPropPrefix)
		throws PropertyParseException {
		List<String> hashes = new ArrayList<>();
		String main = pr.getOptString(propName, null);
		if (main != null) {
			hashes.add(main.trim());
		} else if (required) {
			throw new PropertyParseException("Missing access token SHA-256 hash", propName);
		}
		pr.getOptStringListMulti(additionalPropPrefix, List.of()).forEach(hash -> hashes.add(hash.trim()));
		for (String hash: hashes) {
			if (! hash.matches("[0-9a-fA-F]{64}")) {
				throw new PropertyParseException("The access token hash must be a hex SHA-256", propName);
			}
		}
		return new SHA256BasedAccessTokenValidator(hashes.stream().map(String::toLowerCase).toList());
	}


	public boolean accessIsDisabled() {
		return hashes.isEmpty();
	}


	public int getNumberConfiguredTokens() {
		return hashes.size();
	}


	private static WebApplicationException error(final ErrorObject error, final String authenticate) {
		Response.ResponseBuilder builder = Response.status(error.getHTTPStatusCode())
			.type("application/json")
			.entity(error.toJSONObject().toJSONString());
		if (authenticate != null) {
			builder.header("WWW-Authenticate", authenticate);
		}
		return new WebApplicationException(builder.build());
	}


	/**
	 * Validates the bearer access token in the specified Authorization
	 * header.
	 *
	 * @throws WebApplicationException With HTTP 403 if access is
	 *                                 disabled, 401 if the token is
	 *                                 missing or invalid.
	 */
	public void validateBearerAccessToken(final String authzHeader) {
		if (accessIsDisabled()) {
			throw error(new ErrorObject("access_denied", "Access denied: Web API disabled", 403), null);
		}
		if (authzHeader == null || ! authzHeader.regionMatches(true, 0, "Bearer ", 0, 7)) {
			throw error(new ErrorObject("missing_token", "Unauthorized: Missing Bearer access token", 401), "Bearer");
		}
		String hash;
		try {
			hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(authzHeader.substring(7).trim().getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		if (! hashes.contains(hash)) {
			throw error(new ErrorObject("invalid_token", "Unauthorized: Invalid Bearer access token", 401), "Bearer error=\"invalid_token\"");
		}
	}
}
