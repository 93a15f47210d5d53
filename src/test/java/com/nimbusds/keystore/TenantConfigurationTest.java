/*
 * Tests how tenant key store settings are parsed, checked and logged. Properties are built with
 * the shared props helper and passed to TenantConfiguration. The tests assert the defaults,
 * per-context overrides, the inferred key store mode, single-tenant settings from system
 * properties, the exact error messages for bad values, and parsing of the generation options. The
 * logged helper captures log output so that the configuration's log lines can be matched.
 */
package com.nimbusds.keystore;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.TenantManager;

import java.text.ParseException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.Test;

import static com.nimbusds.tenants.manager.TenantManagerTest.props;
import static org.junit.jupiter.api.Assertions.*;

public class TenantConfigurationTest {


	/**
	 * Holds one RSA key with ID r1, use sig and a private member d, so it passes both the OP and
	 * the federation key checks; the error cases below remove d or swap sig for enc to make it
	 * fail them.
	 */
	static final String RSA_SET = "{\"keys\":[{\"kty\":\"RSA\",\"kid\":\"r1\",\"use\":\"sig\",\"n\":\"AQAB\",\"e\":\"AQAB\",\"d\":\"AQAB\"}]}";


	/**
	 * Returns the messages that the specified action logs.
	 */
	static List<String> logged(final Runnable action) {
		// Runs the action with a temporary appender on the root logger and returns the formatted
		// messages it received, in the order they were logged.
		List<String> lines = new ArrayList<>();
		// The name "test" must match the name passed to removeAppender below, or the appender
		// would stay attached after the call.
		var appender = new AbstractAppender("test", null, null, true, Property.EMPTY_ARRAY) {
			@Override
			public void append(final LogEvent event) {
				lines.add(event.getMessage().getFormattedMessage());
			}
		};
		appender.start();
		var config = ((LoggerContext) LogManager.getContext(false)).getConfiguration();
		// Loggers that already exist only see the new appender after updateLoggers is called.
		config.getRootLogger().addAppender(appender, null, null);
		((LoggerContext) LogManager.getContext(false)).updateLoggers();
		try {
			action.run();
		} finally {
			config.getRootLogger().removeAppender("test");
		}
		return lines;
	}


	@Test
	public void defaultsAndSettings() throws Exception {

		// With no name/value pairs every setting takes its default: federation generation defaults
		// to a 2048-bit RSA option, while the OP has no options, and with no static set or PKCS#11
		// the OP mode is DYNAMIC.
		var config = new TenantConfiguration(props());
		assertEquals(2048, config.defaultRSAKeySize);
		assertEquals(Map.of(Context.OP, true, Context.FEDERATION, true), config.generateIfEmpty);
		assertEquals(Map.of(Context.OP, Set.of(), Context.FEDERATION, Set.of(new RSAKeyBitSize(2048))), config.generateIfEmptyParams);
		assertEquals(Instant.MAX, config.importExp);
		assertEquals(60, config.jwkSetCacheLifetime);
		assertTrue(config.apiAccessTokenSHA256.accessIsDisabled());
		assertEquals(Mode.DYNAMIC, Mode.infer(Context.OP, config));

		// Spaces around names and values and a trailing comma in the OP options are accepted. The
		// two access token hashes differ only in letter case and are counted as two tokens. The
		// PKCS#11 key IDs "a, b" are split on the comma and trimmed.
		config = new TenantConfiguration(props("keyStore.defaultRSAKeySize", "4096", "keyStore.generateIfEmpty.federation", "false",
			"keyStore.generateIfEmptyParams.op", " no_ec : true ,no_eddsa:true,",
			"keyStore.generateIfEmptyParams.federation", "ec:P-256, eddsa:Ed25519",
			"jose.jwkSet", RSA_SET, "keyStore.staticJWKSet.federation", RSA_SET,
			"keyStore.jwkSetCacheLifetime", "0",
			"keyStore.apiAccessTokenSHA256", "2bb1b87d13acad6621975845e70f331de99e587ba9d7a8235e210fccde5a0411",
			"keyStore.apiAccessTokenSHA256.1", "2BB55716C50F5EA36B72593E691495A358154FF7F9628F40D2967FAF59F99F55",
			"keyStore.pkcs11.federation.enable", "true", "keyStore.pkcs11.federation.configFile", "/pkcs11.cfg",
			"keyStore.pkcs11.federation.keyIDs", "a, b"));
		assertEquals(4096, config.defaultRSAKeySize);
		assertFalse(config.generateIfEmpty.get(Context.FEDERATION));
		assertEquals(Set.of(NoECKeys.INSTANCE, NoEdDSAKey.INSTANCE), config.generateIfEmptyParams.get(Context.OP));
		assertEquals(Set.of(EdDSACurve.parse("Ed25519"), ECCurve.parse("P-256")), config.generateIfEmptyParams.get(Context.FEDERATION));
		// A static set under jose.jwkSet makes the OP STATIC, while the federation, which has both
		// a static set and PKCS#11 enabled, becomes PKCS11_WITH_STATIC.
		assertEquals(Mode.STATIC, Mode.infer(Context.OP, config));
		assertEquals(Mode.PKCS11_WITH_STATIC, Mode.infer(Context.FEDERATION, config));
		assertEquals(Set.of("a", "b"), config.pkcs11.get(Context.FEDERATION).getPKCS11KeyIDs());
		assertEquals(2, config.apiAccessTokenSHA256.getNumberConfiguredTokens());

		// The unprefixed pkcs11 settings and the set under the file:/WEB-INF/jwkSet.json name
		// apply to the OP context, which therefore also resolves to PKCS11_WITH_STATIC.
		config = new TenantConfiguration(props("pkcs11.enable", "true", "pkcs11.configFile", "/pkcs11.cfg", "file:/WEB-INF/jwkSet.json", RSA_SET));
		assertEquals(Mode.PKCS11_WITH_STATIC, Mode.infer(Context.OP, config));

		var finalConfig = config;
		// The checks require exact line matches, so the message text and codes must stay as
		// written; the static set's key ID r1 must also appear in some line.
		List<String> lines = logged(finalConfig::log);
		assertTrue(lines.contains("[KS0154] Key store mode for OP JWK set context: PKCS11_WITH_STATIC"), lines.toString());
		assertTrue(lines.contains("[KS0161] Key store PKCS#11 OP configuration file: /pkcs11.cfg"));
		assertTrue(lines.contains("[KS0150] Key store generate federation JWK set if empty: true"));
		assertTrue(lines.contains("[KS0154] Key store JWK set cache lifetime: 60s"));
		assertTrue(lines.contains("[KS0152] Key store API access token configured / API enabled: false"));
		assertTrue(lines.stream().anyMatch(line -> line.contains("kid=r1")));
	}


	@Test
	public void singleTenantSettingsFromSystemProperties() throws Exception {

		// A manager with no registry resolves the null tenant ID to a single tenant. Its key store
		// stub returns null, so no keys are needed for this test.
		var manager = new TenantManager();
		manager.setKeyStore((keyCtx, tenantCtx) -> null);
		System.setProperty("keyStore.defaultRSAKeySize", "3072");
		System.setProperty("keyStore.staticJWKSet.op", RSA_SET);
		try {
			TenantContext tenantCtx = manager.resolveTenantContext((String) null, null);
			var config = TenantConfiguration.from(tenantCtx);
			// Resolving the configuration twice from one context yields the same instance.
			assertSame(config, TenantConfiguration.from(tenantCtx));
			assertEquals(3072, config.defaultRSAKeySize);
			assertEquals("r1", config.staticJWKSet.get(Context.OP).getKeys().get(0).getKeyID());
		} finally {
			System.clearProperty("keyStore.defaultRSAKeySize");
			System.clearProperty("keyStore.staticJWKSet.op");
		}
	}


	@Test
	public void configurationErrors() {

		// Two days ahead in epoch seconds, past the one-day limit that the importExp check
		// enforces.
		String later = "" + Instant.now().plusSeconds(2 * 86400).getEpochSecond();
		// Maps each expected message to the property pairs that cause it. Every message ends with
		// ": Property: " and the name of the offending property. Map.ofEntries rejects duplicate
		// keys, so each message may appear only once. Note that no_ec:false and
		// revoke_all_as_compromised are rejected as configuration options, and rsa is rejected for
		// the OP context.
		Map<String, String[]> cases = Map.ofEntries(
			Map.entry("The RSA key size must be 2048, 3072 or 4096 bits: Property: keyStore.defaultRSAKeySize", new String[]{"keyStore.defaultRSAKeySize", "1024"}),
			Map.entry("Invalid int property: Property: keyStore.defaultRSAKeySize", new String[]{"keyStore.defaultRSAKeySize", "x"}),
			Map.entry("Invalid boolean property: Property: keyStore.generateIfEmpty.op", new String[]{"keyStore.generateIfEmpty.op", "yes"}),
			Map.entry("Unsupported parameter for op context: rsa: Property: keyStore.generateIfEmptyParams.op", new String[]{"keyStore.generateIfEmptyParams.op", "rsa:2048"}),
			Map.entry("Invalid parameter: revoke_all_as_compromised: Property: keyStore.generateIfEmptyParams.op", new String[]{"keyStore.generateIfEmptyParams.op", "revoke_all_as_compromised:true"}),
			Map.entry("Invalid parameter: no_ec: Property: keyStore.generateIfEmptyParams.op", new String[]{"keyStore.generateIfEmptyParams.op", "no_ec:false"}),
			Map.entry("Missing parameter name / value pair: Property: keyStore.generateIfEmptyParams.federation", new String[]{"keyStore.generateIfEmptyParams.federation", ",rsa:2048"}),
			Map.entry("Missing parameter name / value delimiter: Property: keyStore.generateIfEmptyParams.federation", new String[]{"keyStore.generateIfEmptyParams.federation", "rsa"}),
			Map.entry("EC curve must be P-256: Property: keyStore.generateIfEmptyParams.federation", new String[]{"keyStore.generateIfEmptyParams.federation", "ec:P-384"}),
			Map.entry("Missing property: Property: keyStore.importExp", new String[]{"keyStore.importIfEmpty.op", RSA_SET}),
			Map.entry("The import JWKs if absent expiration must not be more than 1 day ahead: Property: keyStore.importExp", new String[]{"keyStore.importIfEmpty.federation", RSA_SET, "keyStore.importExp", later}),
			Map.entry("Invalid JWK set: Missing JWK set keys array: Property: keyStore.staticJWKSet.op", new String[]{"keyStore.staticJWKSet.op", "{}"}),
			Map.entry("Invalid JWK set: The JSON entity is not a JSONObject: Property: jose.jwkSet", new String[]{"jose.jwkSet", "[]"}),
			Map.entry("The JWK set must contain at least one active RSA signing key with private material: Property: keyStore.staticJWKSet.op", new String[]{"keyStore.staticJWKSet.op", RSA_SET.replace(",\"d\":\"AQAB\"", "")}),
			Map.entry("The JWK set must contain at least one active signing key with private material: Property: keyStore.staticJWKSet.federation", new String[]{"keyStore.staticJWKSet.federation", RSA_SET.replace("sig", "enc")}),
			Map.entry("The JWK set cache lifetime must not exceed 600 seconds: Property: keyStore.jwkSetCacheLifetime", new String[]{"keyStore.jwkSetCacheLifetime", "601"}),
			Map.entry("The access token hash must be a hex SHA-256: Property: keyStore.apiAccessTokenSHA256", new String[]{"keyStore.apiAccessTokenSHA256", "abc"}),
			Map.entry("Missing PKCS#11 configuration file: Property: keyStore.pkcs11.op.configFile", new String[]{"keyStore.pkcs11.op.enable", "true"}));

		// Each case builds a fresh configuration and compares the full exception message, not just
		// the exception type.
		cases.forEach((message, nameValues) -> assertEquals(message,
			assertThrows(ConfigurationException.class, () -> new TenantConfiguration(props(nameValues))).getMessage()));
	}


	@Test
	public void optionParsing() throws Exception {

		// Option.parse maps a name/value pair to an option. A false flag or an unknown name yields
		// null instead of an error, while a bad value, including a null value for rsa, throws
		// ParseException.
		assertEquals(new RSAKeyBitSize(3072), Option.parse("rsa", "3072"));
		assertEquals(ECCurve.parse("P-256"), Option.parse("ec", "P-256"));
		assertEquals(new EdDSACurve(com.nimbusds.jose.jwk.Curve.Ed25519), Option.parse("eddsa", "Ed25519"));
		assertSame(NoECKeys.INSTANCE, Option.parse("no_ec", "true"));
		assertSame(NoECSecp256k1Key.INSTANCE, Option.parse("no_ec_secp256k1", "true"));
		assertSame(NoEdDSAKey.INSTANCE, Option.parse("no_eddsa", "true"));
		assertSame(RevokeAllActiveKeysAsCompromised.INSTANCE, Option.parse("revoke_all_as_compromised", "true"));
		assertNull(Option.parse("no_ec", "false"));
		assertNull(Option.parse("other", "true"));
		for (String[] bad: new String[][]{{"rsa", "1024"}, {"rsa", null}, {"ec", "P-521"}, {"eddsa", "X25519"}}) {
			assertThrows(ParseException.class, () -> Option.parse(bad[0], bad[1]));
		}
		// The ECCurve constructor rejects curves other than P-256 with IllegalArgumentException,
		// which differs from the ParseException thrown by parse.
		assertThrows(IllegalArgumentException.class, () -> new ECCurve(com.nimbusds.jose.jwk.Curve.P_384));
		// resolveBitSize uses the RSAKeyBitSize in the set when there is one (4096 here) and
		// otherwise falls back to the given default (2048).
		assertEquals(4096, RSAKeyBitSize.resolveBitSize(Set.of(NoECKeys.INSTANCE, new RSAKeyBitSize(4096)), 2048));
		assertEquals(2048, RSAKeyBitSize.resolveBitSize(Set.of(NoECKeys.INSTANCE), 2048));
		assertEquals(Context.FEDERATION, Context.parseAndEnsureEnabled("federation"));
		// The upper-case name "OP" is rejected.
		assertThrows(ParseException.class, () -> Context.parseAndEnsureEnabled("OP"));
		// Each option renders as name:value, for example rsa:2048.
		assertEquals("[rsa:2048, ec:P-256]", List.of(new RSAKeyBitSize(2048), ECCurve.parse("P-256")).toString());
	}
}
