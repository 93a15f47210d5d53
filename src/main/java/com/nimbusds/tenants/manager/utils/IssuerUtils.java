package com.nimbusds.tenants.manager.utils;

import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.tenants.manager.Configuration;
import com.thetransactioncompany.util.PropertyRetriever;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Utilities for retrieving and parsing an issuer and its aliases from
 * system configuration properties.
 */
public class IssuerUtils {


	/**
	 * Parses the issuer configuration property.
	 *
	 * @param properties The properties. Must not be {@code null}.
	 *
	 * @return The issuer.
	 *
	 * @throws IllegalArgumentException On an invalid configuration
	 * 	                                property or missing
	 *                                  issuer.
	 */
	public static Issuer parseIssuer(final Properties properties) {

		var issuerString = properties.getProperty(Configuration.ISSUER_PROPERTY_NAME);
		// The property name is passed in so that error messages can name the property.
		return new Issuer(parseIssuer(Configuration.ISSUER_PROPERTY_NAME, issuerString));
	}


	/**
	 * Parses the issuer alias configuration properties.
	 *
	 * @param properties The properties. Must not be {@code null}.
	 *
	 * @return The issuer aliases, empty set if none were specified.
	 *
	 * @throws IllegalArgumentException On an invalid issuer alias
	 *                                  configuration property.
	 */
	public static Set<Issuer> parseIssuerAliases(final Properties properties) {

		var pr = new PropertyRetriever(properties);

		String propNamePrefix = Configuration.ISSUER_ALIASES_PROPERTY_NAME;
		// Each alias is read from a property whose name is the alias property name followed by a
		// dot and a suffix.
		List<String> propList = pr.getOptStringListMulti(propNamePrefix + ".", Collections.emptyList());

		Set<Issuer> issuerAliases = new HashSet<>();

		for (var issuerString: propList) {
			// Error messages show ".*" in place of the actual suffix.
			issuerAliases.add(parseIssuer(propNamePrefix + ".*", issuerString));
		}

		return issuerAliases;
	}


	/**
	 * Parses the specified issuer property.
	 *
	 * @param propertyKey   The property key. Must not be {@code null}.
	 * @param propertyValue The property value, may be {@code null} or
	 *                      empty.
	 *
	 * @return The issuer.
	 *
	 * @throws IllegalArgumentException On an invalid configuration
	 *                                  property.
	 */
	private static Issuer parseIssuer(final String propertyKey, final String propertyValue) {

		// This catches null as well as empty and whitespace-only values.
		if (StringUtils.isBlank(propertyValue)) {
			throw new IllegalArgumentException("Missing or empty " + propertyKey + " configuration property");
		}

		// Surrounding whitespace is removed before parsing and is not kept in the issuer.
		String trimmedPropertyValue = propertyValue.trim();

		String uriScheme;

		try {
			// A relative value such as "example.com" parses but has a null scheme, and the check
			// below rejects it.
			uriScheme = new URI(trimmedPropertyValue).getScheme();
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("Invalid " + propertyKey + " configuration property: Not a valid URI: " + e.getMessage());
		}

		if (!"https".equalsIgnoreCase(uriScheme) && !"http".equalsIgnoreCase(uriScheme)) {
			throw new IllegalArgumentException("Invalid " + propertyKey + " configuration property: Not a valid URI: Scheme must be https or http");
		}

		return new Issuer(trimmedPropertyValue);
	}


	/**
	 * Indicates whether any issuer alias is allowed.
	 *
	 * @param properties The properties. Must not be {@code null}.
	 *
	 * @return {@code true} if allowed, else {@code false}.
	 */
	public static boolean parseIssuerAliasesAllowAny(final Properties properties) {

		// Only the exact value "*" on the base alias property counts; the value is not trimmed.
		return "*".equals(properties.getProperty(Configuration.ISSUER_ALIASES_PROPERTY_NAME));
	}


	/**
	 * Prevents instantiation.
	 */
	private IssuerUtils() {
		// empty
	}
}
