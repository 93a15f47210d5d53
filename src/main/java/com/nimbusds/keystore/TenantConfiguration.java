package com.nimbusds.keystore;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.common.oauth2.SHA256BasedAccessTokenValidator;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.loader.JWKMetaLogger;
import com.nimbusds.jose.jwk.loader.JWKSetLoader;
import com.nimbusds.jose.jwk.loader.PKCS11Configuration;
import com.nimbusds.oauth2.sdk.util.StringUtils;
import com.nimbusds.openid.connect.provider.jwkset.CommonRSASpec;
import com.nimbusds.openid.connect.provider.jwkset.validator.JWKsValidator;
import com.nimbusds.tenants.manager.TenantContext;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.text.ParseException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Multi-tenant key store configuration.
 */
@Immutable
public final class TenantConfiguration implements LoggableConfiguration {


	/**
	 * The property prefix for the key store.
	 */
	public static final String PREFIX = "keyStore.";
	
	
	/**
	 * The property prefixes used within the configuration.
	 */
	public static final Set<String> PREFIXES = Set.of(PREFIX, "jose.", "pkcs11.");
	
	
	/**
	 * The default size for new (generated) RSA keys.
	 */
	public final int defaultRSAKeySize;
	
	
	/**
	 * The key store generate keys if empty setting per context. If
	 * {@code true} new keys will be generated for the respective context.
	 */
	public final Map<Context, Boolean> generateIfEmpty;
	
	
	/**
	 * The supported key store parameters for new generated JWKs per
	 * context.
	 */
	public static final Map<Context,Set<Class<? extends Option>>> SUPPORTED_GENERATE_IF_EMPTY_PARAMS =
		Map.of(
			Context.OP, Set.of(
				NoECKeys.class,
				NoECSecp256k1Key.class,
				NoEdDSAKey.class
			),
			Context.FEDERATION, Set.of(
				RSAKeyBitSize.class,
				ECCurve.class,
				EdDSACurve.class
			)
		);
	
	
	/**
	 * The default key store parameters for new generated JWKs per context.
	 */
	public static final Map<Context,String> DEFAULT_GENERATE_IF_EMPTY_PARAMS =
		Map.of(
			Context.OP, "",
			Context.FEDERATION, "rsa:2048"
		);
	
	
	/**
	 * The key store parameters for new generated JWKs per context.
	 */
	public final Map<Context,Set<Option>> generateIfEmptyParams;
	
	
	/**
	 * The key store JWKs to import if empty setting per context.
	 */
	public final Map<Context,JWKSet> importIfEmpty;
	
	
	/**
	 * The key store import if empty JWK set expiration time.
	 */
	public final Instant importExp;


	/**
	 * The key store PKCS#11 configuration per context.
	 */
	public final Map<Context,PKCS11Configuration> pkcs11;
	
	
	/**
	 * Key store static JWK sets per context.
	 */
	public final Map<Context,JWKSet> staticJWKSet;
	
	
	/**
	 * The file with the OP static JWK set.
	 */
	public static final String STATIC_OP_JWK_SET_FILENAME = "/WEB-INF/jwkSet.json";
	
	
	/**
	 * The file with the federation static JWK set.
	 */
	public static final String STATIC_FEDERATION_JWK_SET_FILENAME = "/WEB-INF/federationJWKSet.json";
	
	
	/**
	 * The JWK set fetch by an internal client cache lifetime (seconds).
	 * Zero or less time values disable caching.
	 */
	public final int jwkSetCacheLifetime;


	/**
	 * The default JWK set cache lifetime, in seconds.
	 */
	public static final int DEFAULT_JWK_SET_CACHE_LIFETIME = 60;


	/**
	 * The maximum JWK set cache lifetime, in seconds.
	 */
	public static final int MAX_JWK_SET_CACHE_LIFETIME = 600;
	
	
	/**
	 * The access token for calling the key store API (main token).
	 */
	public final SHA256BasedAccessTokenValidator apiAccessTokenSHA256;
	
	
	/**
	 * Creates a new key store configuration.
	 *
	 * @param properties The configuration properties. Must not be
	 *                   {@code null}.
	 *
	 * @throws ConfigurationException On a configuration error.
	 */
	public TenantConfiguration(final Properties properties)
		throws ConfigurationException {
		
		PropertyRetriever pr = new PropertyRetriever(properties, true);
		
		try {
			defaultRSAKeySize = pr.getOptInt(PREFIX + "defaultRSAKeySize", 2048);
			
			// System properties are added after the given ones so they override them in the JWK
			// set lookups through combinedProps, as they do in the pr retriever.
			final Properties combinedProps = new Properties();
			combinedProps.putAll(properties);

			// Add system properties last to allow override
			combinedProps.putAll(System.getProperties());

			var ctxGenerateEnable = new HashMap<Context, Boolean>();
			
			for (Context ctx: Context.values()) {
				// Key generation on an empty store defaults to enabled for every context.
				ctxGenerateEnable.put(ctx, pr.getOptBoolean(PREFIX + "generateIfEmpty." + ctx, true));
			}
			
			generateIfEmpty = Collections.unmodifiableMap(ctxGenerateEnable);
			
			Map<Context,Set<Option>> ctxGenerateParams = new HashMap<>();
			for (Context ctx: Context.values()) {
				try {
					// The OP default is the empty string, which parses to no options. The
					// FEDERATION default is "rsa:2048".
					ctxGenerateParams.put(ctx, parseGenerateIfEmpty(
							ctx,
							pr.getOptString(PREFIX + "generateIfEmptyParams." + ctx, DEFAULT_GENERATE_IF_EMPTY_PARAMS.get(ctx))));
				} catch (ParseException e) {
					// ParseException carries no property key, so it is rewrapped here to name the
					// property.
					throw new PropertyParseException(e.getMessage(), PREFIX + "generateIfEmptyParams." + ctx);
				}
			}
			generateIfEmptyParams = Collections.unmodifiableMap(ctxGenerateParams);
			
			// This check runs after the generate params are parsed, so a bad params value is
			// reported before a bad key size.
			if (! CommonRSASpec.RSA_KEY_BIT_SIZES.contains(defaultRSAKeySize)) {
				throw new PropertyParseException(CommonRSASpec.UNSUPPORTED_RSA_KEY_SIZE_MESSAGE, PREFIX + "defaultRSAKeySize");
			}
			
			// JWK sets to import if none found for OP and federation context
			Map<Context,JWKSet> ctxJWKsMap = new HashMap<>();
			for (Context ctx: Context.values()) {
				try {
					ctxJWKsMap.put(ctx, JWKSetLoader.loadFromProperty(combinedProps, PREFIX + "importIfEmpty." + ctx));
				} catch (JOSEException e) {
					throw new PropertyParseException(e.getMessage(), PREFIX + "importIfEmpty." + ctx);
				}
			}
			importIfEmpty = Collections.unmodifiableMap(ctxJWKsMap);
			// A lambda cannot assign a local boolean, hence the AtomicBoolean; once a non-null
			// import set is seen the flag stays true.
			AtomicBoolean jwksToImportPresent = new AtomicBoolean(false);
			importIfEmpty.values().forEach(jwkSet -> {
				if (! jwksToImportPresent.get())
					jwksToImportPresent.set(jwkSet != null);
			});
			
			if (jwksToImportPresent.get()) {
				// getLong has no default, so the expiration, in epoch seconds, becomes mandatory
				// as soon as any context has a JWK set to import.
				importExp = Instant.ofEpochSecond(pr.getLong(PREFIX + "importExp"));
				
				// The expiration may lie at most 1 day past the current time; a time in the past
				// passes this check.
				if (importExp.isAfter(Instant.now().plus(1, ChronoUnit.DAYS))) {
					throw new PropertyParseException("The import JWKs if absent expiration must not be more than 1 day ahead", PREFIX + "importExp");
				}
			} else {
				// With nothing to import, Instant.MAX stands in so that an expiration check never
				// triggers.
				importExp = Instant.MAX;
			}
			
			var pkcs11Map = new HashMap<Context, PKCS11Configuration>();
			for (Context ctx: Context.values()) {
				pkcs11Map.put(ctx, new PKCS11Configuration(PREFIX + "pkcs11." + ctx + ".", properties, true));
			}
			// The legacy unprefixed PKCS#11 properties apply to the OP context only, and only when
			// its prefixed configuration leaves PKCS#11 disabled.
			if (! pkcs11Map.get(Context.OP).isPKCS11Enabled()) {
				// Load legacy properties
				pkcs11Map.put(Context.OP, new PKCS11Configuration(properties, true));
			}
			pkcs11 = Collections.unmodifiableMap(pkcs11Map);
			
			ctxJWKsMap = new HashMap<>();
			
			for (Context ctx: Context.values()) {
				try {
					ctxJWKsMap.put(ctx, JWKSetLoader.loadFromProperty(combinedProps, PREFIX + "staticJWKSet." + ctx));
				} catch (JOSEException e) {
					throw new PropertyParseException(e.getMessage(), PREFIX + "staticJWKSet." + ctx);
				}
			}
			
			// Static JWK set lookup order per context: keyStore.staticJWKSet.<ctx>, then the
			// legacy jose property, then the WEB-INF file. Each later source is tried only while
			// the earlier ones yielded null.
			if (ctxJWKsMap.get(Context.OP) == null) {
				// Load legacy properties at jose.jwkSet
				try {
					ctxJWKsMap.put(Context.OP, JWKSetLoader.loadFromProperty(combinedProps, "jose.jwkSet"));
				} catch (JOSEException e) {
					throw new PropertyParseException(e.getMessage(), "jose.jwkSet");
				}
			}
			
			if (ctxJWKsMap.get(Context.FEDERATION) == null) {
				// Load legacy properties at jose.federation.jwkSet
				try {
					ctxJWKsMap.put(Context.FEDERATION, JWKSetLoader.loadFromProperty(combinedProps, "jose.federation.jwkSet"));
				} catch (JOSEException e) {
					throw new PropertyParseException(e.getMessage(), "jose.federation.jwkSet");
				}
			}
			
			if (ctxJWKsMap.get(Context.OP) == null) {
				// Load from file
				try {
					ctxJWKsMap.put(Context.OP, JWKSetLoader.loadFromProperty(combinedProps, "file:" + STATIC_OP_JWK_SET_FILENAME));
				} catch (JOSEException e) {
					throw new PropertyParseException(e.getMessage(), "file:" + STATIC_OP_JWK_SET_FILENAME);
				}
			}
			
			if (ctxJWKsMap.get(Context.FEDERATION) == null) {
				// Load from file
				try {
					ctxJWKsMap.put(Context.FEDERATION, JWKSetLoader.loadFromProperty(combinedProps, "file:" + STATIC_FEDERATION_JWK_SET_FILENAME));
				} catch (JOSEException e) {
					throw new PropertyParseException(e.getMessage(), "file:" + STATIC_FEDERATION_JWK_SET_FILENAME);
				}
			}
			
			staticJWKSet = Collections.unmodifiableMap(ctxJWKsMap);
			
			try {
				// The minimum-keys check is skipped when PKCS#11 is enabled for the context.
				if (staticJWKSet.get(Context.OP) != null && ! pkcs11.get(Context.OP).isPKCS11Enabled()) {
					JWKsValidator.OP.validatePresenceOfMinimumRequiredKeys(staticJWKSet.get(Context.OP));
				}
			} catch (JOSEException e) {
				throw new PropertyParseException(e.getMessage(), PREFIX + "staticJWKSet." + Context.OP);
			}
			
			try {
				if (staticJWKSet.get(Context.FEDERATION) != null && ! pkcs11.get(Context.FEDERATION).isPKCS11Enabled()) {
					JWKsValidator.Federation.validatePresenceOfMinimumRequiredKeys(staticJWKSet.get(Context.FEDERATION));
				}
			} catch (JOSEException e) {
				throw new PropertyParseException(e.getMessage(), PREFIX + "staticJWKSet." + Context.FEDERATION);
			}
			
			jwkSetCacheLifetime = pr.getOptInt(PREFIX + "jwkSetCacheLifetime", DEFAULT_JWK_SET_CACHE_LIFETIME);
			
			// Only an upper bound is enforced; zero or a negative value disables caching, as log()
			// reports.
			if (jwkSetCacheLifetime > MAX_JWK_SET_CACHE_LIFETIME) {
				throw new PropertyParseException("The JWK set cache lifetime must not exceed " + MAX_JWK_SET_CACHE_LIFETIME + " seconds", PREFIX + "jwkSetCacheLifetime");
			}

			apiAccessTokenSHA256 = SHA256BasedAccessTokenValidator.from(pr, PREFIX + "apiAccessTokenSHA256", false, PREFIX + "apiAccessTokenSHA256.");
			
		} catch (PropertyParseException e) {
			// Every parse error, including the ones converted from ParseException and
			// JOSEException above, is reported with the offending property key.
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}
	
	
	/**
	 * Parses the key store parameters for new generated JWKs.
	 *
	 * @param ctx       The context. Must not be {@code null}.
	 * @param propValue The property value. May be {@code null} or empty.
	 *
	 * @return The key store creation parameters for new generated JWK.
	 *
	 * @throws ParseException On a property parse exception.
	 */
	static Set<Option> parseGenerateIfEmpty(final Context ctx, final @Nullable String propValue)
		throws ParseException {
		
		if (StringUtils.isBlank(propValue)) {
			return Collections.emptySet();
		}

		Set<Option> options = new HashSet<>();

		// Pairs are separated by commas with optional surrounding whitespace, e.g. "rsa:2048".
		// String.split drops trailing empty strings, so a trailing comma is accepted, while a
		// leading or doubled comma yields a blank pair and fails.
		for (String pair: propValue.trim().split("\\s*,\\s*")) {
			if (StringUtils.isBlank(pair)) {
				throw new ParseException("Missing parameter name / value pair", 0);
			}
			// The limit of 2 splits on the first colon only, so a value may itself contain colons.
			String[] nv = pair.split("\\s*:\\s*", 2);
			if (2 != nv.length || StringUtils.isBlank(nv[0]) || StringUtils.isBlank(nv[1])) {
				throw new ParseException("Missing parameter name / value delimiter", 0);
			}

			final String paramName = nv[0].trim();
			final String paramValue = nv[1].trim();

			Option o = Option.parse(paramName, paramValue);

			if (o == null) {
				throw new ParseException("Invalid parameter: " + paramName, 0);
			}

			// This option is valid elsewhere but makes no sense when generating keys for an empty
			// store.
			if (RevokeAllActiveKeysAsCompromised.INSTANCE.equals(o)) {
				// Not allowed for generate if empty
				throw new ParseException("Invalid parameter: " + paramName, 0);
			}

			// Each context accepts its own option classes; for example, RSAKeyBitSize is accepted
			// for FEDERATION but rejected for OP.
			if (! SUPPORTED_GENERATE_IF_EMPTY_PARAMS.get(ctx).contains(o.getClass())) {
				throw new ParseException("Unsupported parameter for " + ctx + " context: " + paramName, 0);
			}

			// Equal options given twice collapse into one entry.
			options.add(o);
		}

		return Collections.unmodifiableSet(options);
	}


	@Override
	public void log() {

		Loggers.MAIN.info("[KS0140] Key store globally enabled contexts: {}", Context.ENABLED_CONTEXTS);

		Loggers.MAIN.info("[KS0156] Key store default size for new generated RSA JWKs: {} bits", defaultRSAKeySize);
		
		for (Context ctx: Context.values()) {
			Loggers.MAIN.info("[KS0154] Key store mode for {} JWK set context: {}", ctx.name(), Mode.infer(ctx, this));
		}
		
		for (Map.Entry<Context,Boolean> en: generateIfEmpty.entrySet()) {
			Context ctx = en.getKey();
			
			// A static JWK set makes generation irrelevant for the context, so its settings are
			// not logged.
			if (staticJWKSet.get(ctx) != null) {
				// Suppressed due to static JWK set
				continue;
			}
			
			Loggers.MAIN.info("[KS0150] Key store generate {} JWK set if empty: {}", ctx, en.getValue());
			Loggers.MAIN.info("[KS0166] Key store generate {} JWK set if empty params: {}", ctx, generateIfEmptyParams.get(ctx));
		}
		
		boolean jwksToImportPresent = false;
		
		for (Map.Entry<Context,JWKSet> en: importIfEmpty.entrySet()) {
			// Import settings are logged only for contexts without a static JWK set.
			if (en.getValue() != null && staticJWKSet.get(en.getKey()) == null) {
				Loggers.MAIN.info("[KS0151] Key store import {} JWK set if empty: ", en.getKey().name());
				jwksToImportPresent = true;
				JWKMetaLogger.log(en.getValue());
			}
		}
		
		if (jwksToImportPresent) {
			// importExp is logged only when log() finds an import set for a context without a
			// static JWK set. The constructor's test also counts contexts that have a static JWK
			// set.
			Loggers.MAIN.info("[KS0155] Key store import expiration: {}", importExp);
		}

		for (Map.Entry<Context,PKCS11Configuration> en: pkcs11.entrySet()) {

			Loggers.MAIN.info("[KS0160] Key store PKCS#11 enabled for {} JWK set: {}", en.getKey().name(), en.getValue().isPKCS11Enabled());
			
			if (en.getValue().isPKCS11Enabled()) {
				Loggers.MAIN.info("[KS0161] Key store PKCS#11 {} configuration file: {}", en.getKey().name(),  en.getValue().getPKCS11ConfigurationFile());
				Loggers.MAIN.info("[KS0162] Key store PKCS#11 {} password configured: {}", en.getKey().name(), en.getValue().hasPKCS11KeyStorePassword());
				Loggers.MAIN.info("[KS0163] Key store PKCS#11 {} key IDs to load: {}", en.getKey().name(), en.getValue().getPKCS11KeyIDs().isEmpty() ? "all" : en.getValue().getPKCS11KeyIDs());
			}
		}

		for (Map.Entry<Context,JWKSet> en: staticJWKSet.entrySet()) {
			if (en.getValue() != null) {
				Loggers.MAIN.info("[KS0157] Key store static {} JWK set:", en.getKey().name());
				JWKMetaLogger.log(en.getValue());
			}
		}

		// Values below 1 mean caching is disabled.
		Loggers.MAIN.info("[KS0154] Key store JWK set cache lifetime: {}", jwkSetCacheLifetime < 1 ? "disabled" : jwkSetCacheLifetime + "s");
		
		Loggers.MAIN.info("[KS0152] Key store API access token configured / API enabled: {}", ! apiAccessTokenSHA256.accessIsDisabled());

		if (! apiAccessTokenSHA256.accessIsDisabled()) {
			// The count minus one is the number of tokens besides the main one.
			Loggers.MAIN.info("[KS0153] Key store API additional access tokens: {}", apiAccessTokenSHA256.getNumberConfiguredTokens() - 1);
		}
	}


	/**
	 * Caches this configuration instance into the specified tenant
	 * context for retrieval via {@link #getCachedFrom}.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	public void cacheInto(final TenantContext tenantCtx) {
		// The class name serves as the attribute key, which getCachedFrom reads back.
		tenantCtx.setAttribute(TenantConfiguration.class.getName(), this);
	}


	/**
	 * Returns the key store configuration cached into the specified
	 * tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The key store configuration, {@code null} if not cached
	 *         in the tenant context.
	 */
	public static TenantConfiguration getCachedFrom(final TenantContext tenantCtx) {
		return tenantCtx.getAttribute(TenantConfiguration.class.getName(), TenantConfiguration.class);
	}


	/**
	 * Returns the key store configuration for the specified tenant
	 * context. If not already present it is created from the properties
	 * associated with the tenant and cached into the context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The key store configuration.
	 */
	public static TenantConfiguration from(final TenantContext tenantCtx) {

		// A cached configuration is returned as is; tenant properties changed after caching are
		// not picked up here.
		TenantConfiguration config = getCachedFrom(tenantCtx);

		if (config != null) {
			return config;
		}

		// Parse afresh and cache
		config = new TenantConfiguration(tenantCtx.getTenantProperties());
		config.cacheInto(tenantCtx);

		return config;
	}
}
