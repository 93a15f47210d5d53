package com.nimbusds.keystore.impl;

import com.nimbusds.common.infinispan.CacheWorkArounds;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.OctetSequenceKey;
import com.nimbusds.jose.jwk.loader.FileInputStreamSource;
import com.nimbusds.jose.jwk.loader.JWKMetaLogger;
import com.nimbusds.jose.jwk.loader.JWKSetLoader;
import com.nimbusds.jwt.util.DateUtils;
import com.nimbusds.keystore.ConcurrentJWKSetModificationException;
import com.nimbusds.keystore.Context;
import com.nimbusds.keystore.ECCurve;
import com.nimbusds.keystore.EdDSACurve;
import com.nimbusds.keystore.InvalidJWKSetException;
import com.nimbusds.keystore.JWKIDNotFoundException;
import com.nimbusds.keystore.JWKNotInRevokedStateException;
import com.nimbusds.keystore.JWKSetAlreadyPresentException;
import com.nimbusds.keystore.JWKSetLengthExceedsStoreLimitException;
import com.nimbusds.keystore.JWKSetNotPresentException;
import com.nimbusds.keystore.KeyStore;
import com.nimbusds.keystore.KeyStoreHistory;
import com.nimbusds.keystore.Loggers;
import com.nimbusds.keystore.Mode;
import com.nimbusds.keystore.NoECKeys;
import com.nimbusds.keystore.NoECSecp256k1Key;
import com.nimbusds.keystore.NoEdDSAKey;
import com.nimbusds.keystore.Option;
import com.nimbusds.keystore.RSAKeyBitSize;
import com.nimbusds.keystore.RevokeAllActiveKeysAsCompromised;
import com.nimbusds.keystore.StaticJWKSetException;
import com.nimbusds.keystore.TenantConfiguration;
import com.nimbusds.keystore.TimeStampedContext;
import com.nimbusds.keystore.util.JWKSetUtils;
import com.nimbusds.openid.connect.provider.jwkset.gen.JWKsGenerator;
import com.nimbusds.openid.connect.provider.jwkset.gen.OFKeyArgs;
import com.nimbusds.openid.connect.provider.jwkset.gen.OPKeyArgs;
import com.nimbusds.openid.connect.provider.jwkset.gen.X509CertArgs;
import com.nimbusds.openid.connect.provider.jwkset.validator.JWKsValidator;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.time.Instant;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.Cache;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Infinispan-backed key store.
 *
 * <p>Keeps the current JWK sets in a cache, and a history of them in a
 * cache keyed by timestamp.
 */
@ThreadSafe
public class InfinispanKeyStore
	implements KeyStore, KeyStoreHistory {
	
	    
	/**
	 * The Infinispan JWK set cache name.
	 */
	public static final String JWKS_MAP_NAME = "keyStore.jwkSetMap";
	
	
	/**
	 * The current JWK sets cache.
	 */
	private final Cache<ContextKey, TimeStampedEncryptedJWKSet> jwksMap;
	
	
	/**
	 * Cache work arounds.
	 */
	private final CacheWorkArounds<ContextKey, TimeStampedEncryptedJWKSet> jwksMapWorkArounds;
		
	
	/**
	 * The Infinispan historic JWK sets cache name.
	 */
	public static final String JWKS_HISTORY_MAP_NAME = "keyStore.jwkSetHistoryMap";
	
	
	/**
	 * The historic JWK sets cache.
	 */
	private final Cache<TimeStampedContextKey, EncryptedJWKSet> jwksHistoryMap;


	/**
	 * The JWK set encryption / decryption instance.
	 */
	private final JWKSetEncryption enc;
	
	
	/**
	 * The file input stream source.
	 */
	private final FileInputStreamSource fisSource;
	
	
	/**
	 * Provides the timestamp for JWK set history.
	 *
	 * @return The history timestamp.
	 */
	static Instant nowWithSecondPrecision() {
	
		// Because of the seconds precision, two history writes within the same second collide;
		// storeHistory retries for that case.
		return DateUtils.nowWithSecondsPrecision().toInstant();
	}
	
	
	/**
	 * Ensures the specified context is enabled.
	 *
	 * @param ctx The context. Must not be {@code null}.
	 *
	 * @throws IllegalArgumentException If the specified context is not
	 *                                  enabled.
	 */
	static void ensureContextIsEnabled(final Context ctx) {
		
		if (! Context.ENABLED_CONTEXTS.contains(ctx)) {
		
			throw new IllegalArgumentException("Context " + ctx + " is not enabled");
		}
	}
	
	
	/**
	 * Ensures the specified context allows modifications.
	 *
	 * @param ctx    The context. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @throws com.nimbusds.keystore.StaticJWKSetException If the context
	 *                                                     doesn't allow
	 *                                                     modifications.
	 */
	void ensureContextAllowsModifications(final Context ctx,
					      final TenantContext tenantCtx)
		throws StaticJWKSetException {
		
		if (Mode.infer(ctx, TenantConfiguration.from(tenantCtx)).preventsModifications()) {
			throw new StaticJWKSetException(ctx);
		}

		// Without an encryption key nothing can be written to the cache, so every modifying call
		// is refused with the same exception as for a static context.
		if (enc.isEnabled() == false) {
			throw new StaticJWKSetException(ctx);
		}
	}


	/**
	 * The PKCS#11 JWK sets. For the standalone or single tenant server.
	 */
	private final ConcurrentMap<Context, JWKSet> singleTenantPKCS11JWKSets = new ConcurrentHashMap<>();
	
	
	/**
	 * Temporary cache for the last loaded JWK sets.
	 */
	private final ConcurrentMap<ContextKey, TimeStampedJWKSet> shortCache = new ConcurrentHashMap<>();


	/**
	 * Creates a new Infinispan-backed key store.
	 *  @param encJWK       The symmetric encryption key to encrypt the
	 *                     JWK sets in the Infinispan cache, {@code null}
	 *                     if not specified. When not specified the key
	 *                     store is in {@link JWKSetEncryption#isEnabled()
	 *                     disabled mode}: Only static or PKCS#11 key sets
	 *                     are permitted, store / modify access is denied.
	 * @param cacheManager The Infinispan cache manager. Must not be
	 *                     {@code null}.
	 * @param fisSource   Provides input streams to read files. Must not be
	 *                     {@code null}.
	 */
	public InfinispanKeyStore(@Nullable final OctetSequenceKey encJWK,
				  final EmbeddedCacheManager cacheManager,
				  final FileInputStreamSource fisSource) {
		
		jwksMap = cacheManager.getCache(JWKS_MAP_NAME);
		jwksMapWorkArounds = new CacheWorkArounds<>(jwksMap, Loggers.MAIN);
		
		jwksHistoryMap = cacheManager.getCache(JWKS_HISTORY_MAP_NAME);
		
		// A null key puts the store in disabled mode, where ensureContextAllowsModifications
		// refuses all writes.
		enc = new JWKSetEncryption(encJWK);
		this.fisSource = Objects.requireNonNull(fisSource);

		// Print to main log
		Loggers.MAIN.info("[KS1000] Initialized key store");
	}
	
	
	/**
	 * Returns the JWK set encryption instance.
	 *
	 * @return The JWK set encryption instance.
	 */
	public JWKSetEncryption getJWKSetEncryption() {
	
		return enc;
	}


	/**
	 * Loads the PKCS#11 keys of the specified context and keeps them in
	 * memory.
	 *
	 * @param ctx       The context.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The PKCS#11 JWK set, {@code null} if the context is
	 *         configured to not use PKCS#11 keys, or if this is a
	 *         multi-tenant deployment.
	 *
	 * @throws StoreException If PKCS#11 keys loading failed.
	 */
	@Nullable JWKSet loadPKCS11Keys(final Context ctx,
					final TenantContext tenantCtx) {

		ensureContextIsEnabled(ctx);
		
		// PKCS#11 keys are only used in single-tenant deployments; multi-tenant callers always get
		// null.
		if (tenantCtx.isMultiTenantDeployment()) {
			return null;
		}

		JWKSet pkcs11JWKSet;
		try {
			pkcs11JWKSet = JWKSetLoader.loadFromPKCS11(TenantConfiguration.from(tenantCtx).pkcs11.get(ctx), fisSource);
		} catch (JOSEException e) {
			String msg = "Couldn't load PKCS#11 JWK set for " + ctx.name() + " context: " + e.getMessage();
			Loggers.KEY_STORE.error("[KS0165]{} {}", LogUtils.log(tenantCtx), msg);
			throw new StoreException(msg, e);
		}
		
		// A null result is not remembered, so loading is tried again on every later call.
		if (pkcs11JWKSet == null) {
			return null;
		}
		
		// Kept for the life of this instance; later calls reuse this set without reloading or
		// revalidating it.
		singleTenantPKCS11JWKSets.put(ctx, pkcs11JWKSet);
		
		Loggers.KEY_STORE.info("[KS0164]{} Key store loaded PKCS#11 {} JWK set:", LogUtils.log(tenantCtx), ctx);
		
		JWKMetaLogger.log(pkcs11JWKSet);
		
		return pkcs11JWKSet;
	}
	
	
	/**
	 * Ensures the specified static or PKCS#11 JWK set contains the minimum
	 * required keys for the specified context.
	 *
	 * @param ctx          The context. Must not be {@code null}.
	 * @param jwkSet       The static or PKCS#11 JWK set. May be
	 *                     {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @throws StoreException If the specified JWK set contains invalid
	 *                        {@code null} or unsupported keys.
	 */
	private static void validatePresenceOfMinimumRequiredKeys(final Context ctx, @Nullable final JWKSet jwkSet, final TenantContext tenantCtx) {

		// A null set passes, for example when no PKCS#11 keys were loaded.
		if (jwkSet == null) {
			return;
		}

		try {
			switch (ctx) {
				case OP:
					JWKsValidator.OP.validatePresenceOfMinimumRequiredKeys(jwkSet);
					break;
				case FEDERATION:
					JWKsValidator.Federation.validatePresenceOfMinimumRequiredKeys(jwkSet);
					break;
				default:
					assert false;
			}
		} catch (JOSEException e) {
			String msg = "Invalid JWK set for " + ctx.name() + " context: " + e.getMessage();
			Loggers.KEY_STORE.error("[KS20124]{} {}", LogUtils.log(tenantCtx), msg);
			throw new StoreException(e.getMessage(), e);
		}
	}


	/**
	 * Loads static or PKCS#11 keys (single-tenant deployments).
	 *
	 * @param ctx          The context. Must not be {@code null}.
	 * @param staticJWKSet The static keys. May be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The static or PKCS#11 JWK set, the static keys if
	 *         multi-tenant.
	 */
	private @Nullable JWKSet prependPKCS11Keys(final Context ctx,
						      @Nullable final JWKSet staticJWKSet,
						      final TenantContext tenantCtx) {

		if (tenantCtx.isMultiTenantDeployment()) {
			return staticJWKSet;
		}

		Mode mode = Mode.infer(ctx, TenantConfiguration.from(tenantCtx));
		
		switch (mode) {
			case STATIC:
				return staticJWKSet;
			case PKCS11:
				// Validation only runs on the load path below; a cached set was validated when it
				// was first loaded.
				JWKSet pkcs11JWKSet = singleTenantPKCS11JWKSets.get(ctx);
				if (pkcs11JWKSet != null) {
					// Use cached keys
					return pkcs11JWKSet;
				}
				// Load PKCS#11 keys
				pkcs11JWKSet = loadPKCS11Keys(ctx, tenantCtx);
				// No other keys are used, do validation
				validatePresenceOfMinimumRequiredKeys(ctx, pkcs11JWKSet, tenantCtx);
				return pkcs11JWKSet;
			case PKCS11_WITH_STATIC:
				pkcs11JWKSet = singleTenantPKCS11JWKSets.get(ctx);
				// In this mode the merge is redone on every call, from the cached PKCS#11 set and
				// the current static set.
				if (pkcs11JWKSet != null) {
					// Merge cached PKCS#11 keys with static keys
					return JWKSetUtils.merge(pkcs11JWKSet, staticJWKSet);
				}
				// Load PKCS#11 keys
				pkcs11JWKSet = loadPKCS11Keys(ctx, tenantCtx);
				// Merge PKCS#11 with static keys
				JWKSet merged = JWKSetUtils.merge(pkcs11JWKSet, staticJWKSet);
				// Validation runs on the merged set, so the minimum keys may come from either
				// source.
				validatePresenceOfMinimumRequiredKeys(ctx, merged, tenantCtx);
				return merged;
		}
		
		assert false;
		return null;
	}
	
	
	/**
	 * Tries to load a JWK set from the cache.
	 *
	 * @param ctx          The context. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The JWK set, {@code null} if none.
	 */
	private JWKSet loadFromCache(final Context ctx,
				     final TenantContext tenantCtx) {

		final TimeStampedJWKSet timeStamped = shortCache.get(new ContextKey(ctx, tenantCtx.getTenantID()));
		if (timeStamped == null) {
			return null;
		}
		
		// ts holds the expiry time set by cache(), not the load time. An expired entry counts as a
		// miss and stays in the map until the next cache() overwrites it.
		if (Instant.now().isAfter(timeStamped.ts())) {
			return null;
		}
		
		Loggers.KEY_STORE.debug("[KS2060]{} Cache hit: ctx={} exp={}", LogUtils.log(tenantCtx), ctx, timeStamped.ts().getEpochSecond());
		
		return timeStamped.jwkSet();
	}
	
	
	/**
	 * Caches the specified JWK set.
	 *
	 * @param ctx          The context. Must not be {@code null}.
	 * @param jwkSet       The JWK set. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	private void cache(final Context ctx,
			   final JWKSet jwkSet,
			   final TenantContext tenantCtx) {
		
		int cacheLifetime = TenantConfiguration.from(tenantCtx).jwkSetCacheLifetime;
		// A lifetime below one second disables the short cache. For example, a lifetime of 30
		// keeps an entry valid until 30 seconds after it was put.
		if (cacheLifetime < 1) {
			return;
		}
		
		// Calculate expiration time
		Instant exp = Instant.now().plusSeconds(cacheLifetime);
		
		Loggers.KEY_STORE.debug("[KS2061]{} Cache put: ctx={} exp={}", LogUtils.log(tenantCtx), ctx, exp.getEpochSecond());

		shortCache.put(new ContextKey(ctx, tenantCtx.getTenantID()), new TimeStampedJWKSet(exp, jwkSet));
	}
	
	
	/**
	 * Clears the cached JWK set, if present.
	 *
	 * @param ctx          The context. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	private void clearCache(final Context ctx,
				final TenantContext tenantCtx) {
		shortCache.remove(new ContextKey(ctx, tenantCtx.getTenantID()));
	}


	/**
	 * Tries to load a static or PKCS#11 JWK set, using the cache if the 
	 * config mode is not STATIC or PKCS11.
	 *
	 * @param ctx       The context. Must not be {@code null}.
	 * @param skipCache The skip cache flag.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The static, PKCS#11 or cached JWK set, {@code null} if none.
	 */
	private JWKSet loadStaticOrPKCS11OrCached(final Context ctx,
						  final boolean skipCache,
						  final TenantContext tenantCtx) {

		TenantConfiguration config = TenantConfiguration.from(tenantCtx);
		Mode mode = Mode.infer(ctx, config);
		
		// In STATIC mode the configured set is returned even when null, and callers then fall back
		// to the store.
		if (mode == Mode.STATIC) {
			return config.staticJWKSet.get(ctx);
		}
		
		if (mode.includesPKCS11()) {
			return prependPKCS11Keys(ctx, config.staticJWKSet.get(ctx), tenantCtx);
		}
		
		// skipCache only bypasses the short cache; static and PKCS#11 sets are returned regardless
		// of it.
		if (skipCache) {
			return null;
		}
		
		return loadFromCache(ctx, tenantCtx);
	}


	@Override
	public @Nullable JWKSet peek(final Context ctx,
				     final boolean skipCache,
				     final TenantContext tenantCtx) {
		
		ensureContextIsEnabled(ctx);
		
		JWKSet jwkSet = loadStaticOrPKCS11OrCached(ctx, skipCache, tenantCtx);
		if (jwkSet != null) {
			return jwkSet;
		}
		
		// Unlike get, peek never imports or generates; an empty store yields null.
		TimeStampedJWKSet loaded = loadFromStore(ctx, tenantCtx);
		
		if (loaded != null) {
			return loaded.jwkSet();
		}

		return null;
	}
	
	
	@Override
	public @Nullable JWKSet get(final Context ctx, final TenantContext tenantCtx) {
		
		ensureContextIsEnabled(ctx);

		JWKSet jwkSet = loadStaticOrPKCS11OrCached(ctx, false, tenantCtx);
		if (jwkSet != null) {
			return jwkSet;
		}

		TimeStampedJWKSet loaded = loadFromStore(ctx, tenantCtx);

		if (loaded != null) {
			return loaded.jwkSet();
		}

		TenantConfiguration config = TenantConfiguration.from(tenantCtx);
		
		// Import is only attempted while importExp lies in the future. After that, an empty store
		// falls through to generate-if-empty.
		if (config.importIfEmpty.get(ctx) != null && config.importExp.isAfter(Instant.now())) {
			
			JWKSet jwkSetToImport = TenantConfiguration.from(tenantCtx).importIfEmpty.get(ctx);
			
			try {
				validateAndImport(ctx, jwkSetToImport, tenantCtx);
				
				return jwkSetToImport;
				
			} catch (InvalidJWKSetException | JWKSetLengthExceedsStoreLimitException e) {
				// misconfig for context
				throw new StoreException("Couldn't import JWK set for " + ctx.name() + " context: " + e.getMessage(), e);
				
			} catch (JWKSetAlreadyPresentException e) {
				// try to load again
				
			} catch (StaticJWKSetException e) {
				assert false; // shouldn't happen
			}
			
			// Reached after another writer stored a set first; the winner's set is returned
			// instead of the import.
			loaded = loadFromStore(ctx, tenantCtx);
			
			return loaded != null ? loaded.jwkSet(): null;
		}

		// Generation on an empty store only happens when it is enabled for this context.
		if (config.generateIfEmpty.get(ctx) == false) {
			return null;
		}

		// A StaticJWKSetException here means modifications are refused, for example with no
		// encryption key; get then answers null rather than failing.
		try {
			return generate(ctx, config.generateIfEmptyParams.get(ctx), tenantCtx);
			
		} catch (JWKSetAlreadyPresentException e) {
			// try to load again
			
		} catch (StaticJWKSetException e) {
			// disabled
			return null;
		}
		
		// fall-through
		
		loaded = loadFromStore(ctx, tenantCtx);

		// Reached after losing the generation race to another writer.
		return loaded != null ? loaded.jwkSet() : null;
	}
	
	
	@Override
	public JWKSet generate(final Context ctx,
			       final Set<Option> options,
			       final TenantContext tenantCtx)
		throws StaticJWKSetException, JWKSetAlreadyPresentException {

		ensureContextIsEnabled(ctx);
		
		ensureContextAllowsModifications(ctx, tenantCtx);
		
		
		// Check revoke all flag
		if (options.contains(RevokeAllActiveKeysAsCompromised.INSTANCE)) {
		
			try {
				// Revocation must run before generation because it empties the current entry;
				// otherwise storeInitial below would find the existing entry and throw
				// JWKSetAlreadyPresentException.
				revokeAllAsCompromised(ctx, tenantCtx);
				
			} catch (JWKSetNotPresentException e) {
				
				// An empty store is not an error here; generation goes on as a first-time
				// generate.
				Loggers.KEY_STORE
					.info("[KS2004]{} Found no keys to revoke for {} context",
					      LogUtils.log(tenantCtx), ctx.name());
				
			} catch (ConcurrentJWKSetModificationException e) {
			
				// A concurrent change between load and remove aborts generation rather than
				// overwriting the other writer's set.
				throw new StoreException(e.getMessage(), e);
			}
		}
		
		Loggers.KEY_STORE.info("[KS2010]{} Generating JWK set for {} context", LogUtils.log(tenantCtx), ctx.name());
		JWKSet jwkSet;
		
		try {
			if (Context.OP.equals(ctx)) {

				jwkSet = JWKsGenerator.OP.generate(
					new OPKeyArgs(
						RSAKeyBitSize.resolveBitSize(
							options,
							TenantConfiguration.from(tenantCtx).defaultRSAKeySize
						),
						options.contains(NoECKeys.INSTANCE),
						options.contains(NoECSecp256k1Key.INSTANCE),
						options.contains(NoEdDSAKey.INSTANCE),
						false,
						X509CertArgs.NONE),
					msg -> Loggers.KEY_STORE.info("[KS2000]{} {}", LogUtils.log(tenantCtx), msg));
				
			} else if (Context.FEDERATION.equals(ctx)) {
				
				// Use elliptic curves for generation if they are
				// specified as options
				
				ECCurve ec = ECCurve.resolve(options);
				EdDSACurve edDSA = EdDSACurve.resolve(options);
				
				boolean includeEC = ec != null;
				boolean includeEdDSA = edDSA != null;
				// RSA is included when any RSAKeyBitSize option is given, or as the fallback when
				// neither an EC nor an EdDSA curve is chosen. For example, options holding only an
				// EC curve yield EC keys without RSA, and empty options yield RSA alone at the
				// default size.
				boolean includeRSA = options.stream().anyMatch(o -> (o instanceof RSAKeyBitSize)) || (! includeEC && ! includeEdDSA);
				
				int defaultRSAKeySize = TenantConfiguration.from(tenantCtx).defaultRSAKeySize;
				
				jwkSet = JWKsGenerator.Federation.generate(
					new OFKeyArgs(
						includeRSA, includeRSA ? RSAKeyBitSize.resolveBitSize(options, defaultRSAKeySize) : defaultRSAKeySize,
						includeEC, includeEC ? ec.curve() : null,
						includeEdDSA, includeEdDSA ? edDSA.curve() : null),
					msg -> Loggers.KEY_STORE.info("[KS2001]{} {}", LogUtils.log(tenantCtx), msg));
				
			} else {
				throw new UnknownContextException(ctx);
				
			}
			
		} catch (JOSEException e) {
			String msg = "Couldn't generate JWK set for " + ctx.name() + " context: " + e.getMessage();
			Loggers.KEY_STORE.error("[KS2013]{} {}", LogUtils.log(tenantCtx), msg);
			throw new StoreException(msg, e);
		}
		
		try {
			storeInitial(ctx, new TimeStampedJWKSet(nowWithSecondPrecision(), jwkSet), tenantCtx);
			return jwkSet;
			
		} catch (JWKSetLengthExceedsStoreLimitException e) {
			String msg = "Couldn't store generated JWK set for " + ctx.name() + " context: " + e.getMessage();
			Loggers.KEY_STORE.error("[KS2014]{} {}", LogUtils.log(tenantCtx), msg);
			throw new StoreException(msg, e);
		}
	}
	
	
	@Override
	public void validateAndImport(final Context ctx, final JWKSet jwkSet, final TenantContext tenantCtx)
		throws StaticJWKSetException, InvalidJWKSetException, JWKSetLengthExceedsStoreLimitException,
		       JWKSetAlreadyPresentException {
		
		ensureContextIsEnabled(ctx);
		
		ensureContextAllowsModifications(ctx, tenantCtx);
		
		Loggers.KEY_STORE.info("[KS2009]{} Importing JWK set for {} context", LogUtils.log(tenantCtx), ctx.name());
		
		try {
			if (Context.OP.equals(ctx)) {
				JWKsValidator.OP.validatePresenceOfMinimumRequiredKeys(jwkSet);
				
			} else if (Context.FEDERATION.equals(ctx)) {
				JWKsValidator.Federation.validatePresenceOfMinimumRequiredKeys(jwkSet);
				
			} else {
				throw new UnknownContextException(ctx);
			}
			
		} catch (JOSEException e) {
			String msg = "Couldn't import JWK set for " + ctx.name() + " context: " + e.getMessage();
			Loggers.KEY_STORE.error("[KS2012]{} {}", LogUtils.log(tenantCtx), msg);
			throw new InvalidJWKSetException(msg, e);
		}
		
		storeInitial(ctx, new TimeStampedJWKSet(nowWithSecondPrecision(), jwkSet), tenantCtx);
	}
	
	
	/**
	 * Attempts to load an encrypted JWK set.
	 *
	 * @param ctx       The context. Must not be {@code null}.
	 * @param tenantID  The tenant ID, {@code null} if not provided.
	 *
	 * @return The stored encrypted JWK set, {@code null} if not found.
	 */
	private @Nullable TimeStampedEncryptedJWKSet loadEncrypted(final Context ctx, final @Nullable TID tenantID) {
		
		jwksMapWorkArounds.clearCacheIfStateless();
		return jwksMap.get(new ContextKey(ctx, tenantID));
	}
	
	
	/**
	 * Atomically removes the timestamped encrypted JWK set from the current
	 * cache if the specified one currently matches.
	 *
	 * @param key    The context key. Must not be {@code null}.
	 * @param loaded The loaded timestamped encrypted JWK set. Must not be
	 *               {@code null}.
	 *
	 * @return {@code true} if removed.
	 */
	boolean removeIfUnchanged(final ContextKey key, final TimeStampedEncryptedJWKSet loaded) {
		
		// Succeeds only if the entry still equals loaded; after a concurrent change it returns
		// false and leaves the entry alone.
		return jwksMap.remove(key, loaded);
	}
	
	
	/**
	 * Attempts to load and decrypt a JWK set.
	 *
	 * @param ctx       The context. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The decrypted timestamped JWK set, {@code null} if not found.
	 */
	private @Nullable TimeStampedJWKSet loadFromStore(final Context ctx, final TenantContext tenantCtx) {
		
		// Every store read also refreshes the short cache with the decrypted set.
		TimeStampedEncryptedJWKSet loaded = loadEncrypted(ctx, tenantCtx.getTenantID());
		
		if (loaded == null) {
			return null;
		}
		
		JWKSet jwkSet = enc.decryptJWKSet(loaded.encryptedJWKSet());
		cache(ctx, jwkSet, tenantCtx);
		
		return new TimeStampedJWKSet(loaded.ts(), jwkSet);
	}


	/**
	 * Attempts to store an initial (supplied) JWK set.
	 *
	 * @param ctx             The context. Must not be {@code null}.
	 * @param timeStampedJWKSet The time-stamped JWK set. Must not be
	 *                        {@code null}.
	 * @param tenantCtx    The tenant context. Must not be {@code null}.
	 *
	 * @throws JWKSetLengthExceedsStoreLimitException If the length of the key
	 *                                                set exceeds the store
	 *                                                limit.
	 * @throws JWKSetAlreadyPresentException          If a JWK set for the
	 *                                                specified context
	 *                                                already exists.
	 */
	private void storeInitial(final Context ctx,
				  final TimeStampedJWKSet timeStampedJWKSet,
				  final TenantContext tenantCtx)
		throws JWKSetLengthExceedsStoreLimitException, JWKSetAlreadyPresentException {
	
		// Encrypt
		EncryptedJWKSet encryptedJWKSet = enc.encryptJWKSet(timeStampedJWKSet.jwkSet());
		
		TimeStampedEncryptedJWKSet encryptedJWKSetToStore = new TimeStampedEncryptedJWKSet(timeStampedJWKSet.ts(), encryptedJWKSet);
		// Same character limit as in replace, checked before putIfAbsent so an oversized
		// set is never stored.
		if (encryptedJWKSetToStore.toString().length() > JWK_SET_MAX_CHAR_LENGTH) {
			// Enforce the store length limit
			throw new JWKSetLengthExceedsStoreLimitException(JWK_SET_MAX_CHAR_LENGTH);
		}
		
		// Add if absent
		jwksMapWorkArounds.clearCacheIfStateless();
		// putIfAbsent lets exactly one writer win when several threads or nodes store an initial
		// set at once. The others get JWKSetAlreadyPresentException, which get() handles by
		// loading the winner's set.
		if (jwksMap.putIfAbsent(new ContextKey(ctx, tenantCtx.getTenantID()), encryptedJWKSetToStore) != null) {
			
			throw new JWKSetAlreadyPresentException(ctx);
		}
		
		cache(ctx, timeStampedJWKSet.jwkSet(), tenantCtx);
		
		// The history is written after the current entry. If the history write fails with
		// StoreException, the current set stays stored.
		Loggers.KEY_STORE.info("[KS2007]{} Stored JWK set for {} context", LogUtils.log(tenantCtx), ctx.name());
		
		// Save to history
		storeHistory(ctx, new TimeStampedEncryptedJWKSet(timeStampedJWKSet.ts(), encryptedJWKSet), tenantCtx.getTenantID());
	}


	/**
	 * Stores the specified encrypted JWK set to the history.
	 *
	 * @param ctx               The context. Must not be {@code null}.
	 * @param timeStampedEncryptedJWKSet The timestamped encrypted JWK set.
	 *                                   Must not be {@code null}.
	 * @param tenantID          The tenant ID, {@code null} if not
	 *                                   provided.
	 */
	private void storeHistory(final Context ctx,
				  final TimeStampedEncryptedJWKSet timeStampedEncryptedJWKSet,
				  final @Nullable TID tenantID) {

		int attempts = 0;

		// On the first attempt the history entry is keyed with the set's own timestamp, so it
		// matches the time of the current entry.
		Instant ts = timeStampedEncryptedJWKSet.ts();

		// At most five attempts in all, with a one-second wait after each failed one.
		while (attempts++ < 5) {

			// Retries use a fresh timestamp
			ts = attempts == 1 ? ts : nowWithSecondPrecision();

			// History keys are cut to whole seconds, so two writes for the same context and tenant
			// within one second produce the same key. putIfAbsent keeps the earlier entry, and
			// this write retries with a later second.
			if (jwksHistoryMap.putIfAbsent(new TimeStampedContextKey(ts, new ContextKey(ctx, tenantID)), timeStampedEncryptedJWKSet.encryptedJWKSet()) == null) {
				// ok
				return;
			}

			try {

				// The wait makes the fresh timestamp of the next attempt fall in a later second
				// than any timestamp taken before it.
				TimeUnit.SECONDS.sleep(1L);

			} catch (InterruptedException e) {

				// An interrupt during the wait ends the history write with a StoreException; the
				// current entry, already written by the caller, stays in place.
				throw new StoreException(e.getMessage(), e);
			}
		}

		String msg = "Couldn't store JWK set history for " + ctx.name() + " context: Concurrency conflict";
		Loggers.KEY_STORE.error("[KS2011]{} {}", LogUtils.log(tenantID), msg);
		throw new StoreException(msg);
	}
	
	
	@Override
	public JWKSet rotate(final Context ctx,
			     final Set<Option> options,
			     final TenantContext tenantCtx)
		throws StaticJWKSetException, JWKSetNotPresentException, JWKSetLengthExceedsStoreLimitException,
			   ConcurrentJWKSetModificationException {
		
		TenantConfiguration config = TenantConfiguration.from(tenantCtx);
		
		ensureContextIsEnabled(ctx);
		
		ensureContextAllowsModifications(ctx, tenantCtx);
		
		// Load
		TimeStampedEncryptedJWKSet loaded = loadEncrypted(ctx, tenantCtx.getTenantID());
		
		if (loaded == null) {
			throw new JWKSetNotPresentException();
		}
		
		// Decrypt
		JWKSet jwkSet = enc.decryptJWKSet(loaded.encryptedJWKSet());
				
		// Generate
		Loggers.KEY_STORE.info("[KS2008]{} Rotating JWK set for {} context", LogUtils.log(tenantCtx), ctx.name());
		JWKSet newJWKSet;
		
		try {
			if (Context.OP.equals(ctx)) {
				
				newJWKSet = JWKsGenerator.OP.generateAndPrefixNewRotatingKeys(
					jwkSet,
					new OPKeyArgs(
						RSAKeyBitSize.resolveBitSize(
							options,
							config.defaultRSAKeySize
						),
						options.contains(NoECKeys.INSTANCE),
						options.contains(NoECSecp256k1Key.INSTANCE),
						options.contains(NoEdDSAKey.INSTANCE),
						false,
						X509CertArgs.NONE),
					msg -> Loggers.KEY_STORE.info("[KS2002]{} {}", LogUtils.log(tenantCtx), msg));
				
			} else if (Context.FEDERATION.equals(ctx)) {
				
				// Use elliptic curves for generation if they are
				// specified as options
				
				ECCurve ec = ECCurve.resolve(options);
				EdDSACurve edDSA = EdDSACurve.resolve(options);
				
				boolean includeEC = ec != null;
				boolean includeEdDSA = edDSA != null;
				// Same inclusion rule as in generate.
				boolean includeRSA = options.stream().anyMatch(o -> (o instanceof RSAKeyBitSize)) || (! includeEC && ! includeEdDSA);
				
				newJWKSet = JWKsGenerator.Federation.generateAndPrefixNewRotatingKeys(
					jwkSet,
					new OFKeyArgs(
						includeRSA, includeRSA ? RSAKeyBitSize.resolveBitSize(options, config.defaultRSAKeySize) : config.defaultRSAKeySize,
						includeEC, includeEC ? ec.curve() : null,
						includeEdDSA, includeEdDSA ? edDSA.curve() : null),
					msg -> Loggers.KEY_STORE.info("[KS2003]{} {}", LogUtils.log(tenantCtx), msg));
				
			} else {
				throw new UnknownContextException(ctx);
			}
			
		} catch (JOSEException e) {
			throw new StoreException("Couldn't generate JWK set for " + ctx.name() + " context: " + e.getMessage(), e);
		}
		
		// The new set is stamped with the current second rather than the loaded timestamp, so its
		// history entry records the rotation time.
		try {
			// Put new and compare and swap
			replace(ctx, newJWKSet, new TimeStampedEncryptedJWKSet(nowWithSecondPrecision(), enc.encryptJWKSet(newJWKSet)), loaded, tenantCtx);
			
		} catch (JWKSetLengthExceedsStoreLimitException e) {
			
			// This may happen in the setting of many un-removed but already superseded keys
			
			throw e.withProposal(". Consider removing superseded keys (revoked with reason superseded) that are no longer required to verify JWTs and other secured objects");
		}
		
		return JWKSetUtils.difference(jwkSet, newJWKSet);
	}
	
	
	@Override
	public void revokeAllAsCompromised(final Context ctx, final TenantContext tenantCtx)
		throws StaticJWKSetException, JWKSetNotPresentException, ConcurrentJWKSetModificationException {
		
		ensureContextIsEnabled(ctx);

		ensureContextAllowsModifications(ctx, tenantCtx);

		// Load encrypted
		TimeStampedEncryptedJWKSet loaded = loadEncrypted(ctx, tenantCtx.getTenantID());
				
		if (loaded == null) {
			throw new JWKSetNotPresentException();
		}
		
		// Decrypt
		JWKSet jwkSet = enc.decryptJWKSet(loaded.encryptedJWKSet());
		
		// Revoke all active keys as compromised
		JWKSet allPreviouslyActiveRevoked = JWKSetUtils.revokeAllActiveAsCompromised(jwkSet, DateUtils.nowWithSecondsPrecision());
		
		// Encrypt new
		EncryptedJWKSet encryptedJWKSet = enc.encryptJWKSet(allPreviouslyActiveRevoked);
		
		// Do compare and remove
		jwksMapWorkArounds.clearCacheIfStateless();
		// The current entry is removed, not replaced: the revoked set goes only to the history, so
		// the context is left with no current set and a following storeInitial (as in generate)
		// can succeed with putIfAbsent.
		boolean removed = removeIfUnchanged(new ContextKey(ctx, tenantCtx.getTenantID()), loaded);
		
		if (! removed) {
			throw new ConcurrentJWKSetModificationException();
		}
		// Drops this instance's short-lived copy so get here does not keep serving the removed
		// set. Other instances keep their own copy until it expires.
		clearCache(ctx, tenantCtx);
		storeHistory(ctx, new TimeStampedEncryptedJWKSet(nowWithSecondPrecision(), encryptedJWKSet), tenantCtx.getTenantID());
		
		Loggers.KEY_STORE.info("[KS2005]{} Revoked all keys for {} context as compromised", LogUtils.log(tenantCtx), ctx.name());
	}
	
	
	@Override
	public void remove(final Context ctx,
			   final String keyID,
			   final TenantContext tenantCtx)
		throws StaticJWKSetException, JWKSetNotPresentException, JWKIDNotFoundException,
			   JWKNotInRevokedStateException, ConcurrentJWKSetModificationException {
		
		ensureContextIsEnabled(ctx);

		ensureContextAllowsModifications(ctx, tenantCtx);
		
		// Load encrypted
		TimeStampedEncryptedJWKSet loaded = loadEncrypted(ctx, tenantCtx.getTenantID());
		
		if (loaded == null) {
			throw new JWKSetNotPresentException();
		}
		
		// Decrypt
		JWKSet jwkSet = enc.decryptJWKSet(loaded.encryptedJWKSet());
		JWK jwk = jwkSet.getKeyByKeyId(keyID);
		
		if (jwk == null) {
			throw new JWKIDNotFoundException();
		}
		
		// Only keys already revoked may be removed; an active key is rejected.
		if (jwk.getKeyRevocation() == null) {
			throw new JWKNotInRevokedStateException();
		}
		
		JWKSet newJWKSet = JWKSetUtils.removeJWKWithID(jwkSet, keyID);
		
		try {
			// Put new and compare and swap
			replace(ctx, newJWKSet, new TimeStampedEncryptedJWKSet(nowWithSecondPrecision(), enc.encryptJWKSet(newJWKSet)), loaded, tenantCtx);
			
		} catch (JWKSetLengthExceedsStoreLimitException e) {
			// Will not happen here
			Loggers.KEY_STORE.error("[KS2015]{} Unexpected exception, key removal always results in smaller JWK set: {}", LogUtils.log(tenantCtx), e.getMessage());
			throw new StoreException(e.getMessage(), e);
		}
		
		// jwk comes from the set before removal, so its revocation reason is still available for
		// the log.
		Loggers.KEY_STORE.info("[KS2006]{} Removed {} key with id {} for {} context", LogUtils.log(tenantCtx), jwk.getKeyRevocation().getReason(), jwk.getKeyID(), ctx.name());
	}
	
	
	/**
	 * Replaces a current stored JWK set with a new JWK set.
	 *
	 * @param ctx                   The context. Must not be {@code null}.
	 * @param newJWKSet             The new JWK set. Must not be
	 *                              {@code null}.
	 * @param newEncryptedJWKSet    The new encrypted JWK set. Must not be
	 *                              {@code null}.
	 * @param currentEncryptedJWKSet The current encrypted JWK set. Must not
	 *                              be {@code null}.
	 * @param tenantCtx          The tenant context. Must not be {@code null}.
	 *
	 * @throws JWKSetLengthExceedsStoreLimitException If the new JWK set length
	 *                                                exceeds the store
	 *                                                limit.
	 * @throws ConcurrentJWKSetModificationException  If the current matching
	 *                                                encrypted JWK set
	 *                                                couldn't be found due to
	 *                                                a concurrent store
	 *                                                modification.
	 */
	private void replace(final Context ctx,
			     final JWKSet newJWKSet,
			     final TimeStampedEncryptedJWKSet newEncryptedJWKSet,
			     final TimeStampedEncryptedJWKSet currentEncryptedJWKSet,
			     final TenantContext tenantCtx)
		throws JWKSetLengthExceedsStoreLimitException, ConcurrentJWKSetModificationException {
		
		// The limit applies to the string form of the timestamped encrypted value and is checked
		// before the swap, so an oversized set never replaces the current one.
		if (newEncryptedJWKSet.toString().length() > JWK_SET_MAX_CHAR_LENGTH) {
			// Enforce the store length limit
			throw new JWKSetLengthExceedsStoreLimitException(JWK_SET_MAX_CHAR_LENGTH);
		}
		
		// Do compare and replace
		jwksMapWorkArounds.clearCacheIfStateless();
		// Compare-and-swap against the value read before decrypting. If another writer changed the
		// entry in between, nothing is written and the caller gets
		// ConcurrentJWKSetModificationException instead of silently losing the other change.
		boolean replaced = jwksMap.replace(new ContextKey(ctx, tenantCtx.getTenantID()), currentEncryptedJWKSet, newEncryptedJWKSet);
		if (! replaced) {
			throw new ConcurrentJWKSetModificationException();
		}
		
		// The short cache and the history are only touched after a successful swap, so a rejected
		// replace leaves both as they were.
		cache(ctx, newJWKSet, tenantCtx);
		
		storeHistory(ctx, newEncryptedJWKSet, tenantCtx.getTenantID());
	}
	
	
	/**
	 * {@inheritDoc}
	 *
	 * @param ctx       The context. Must not be {@code null}.
	 * @param biConsumer The bi-consumer to send the historical JWK sets to.
	 *                   Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	@Override
	public void getHistory(final Context ctx,
			       final BiConsumer<TimeStampedContext, JWKSet> biConsumer,
			       final TenantContext tenantCtx) {
		
		ensureContextIsEnabled(ctx);
		
		jwksMapWorkArounds.clearCacheIfStateless();
		
		jwksHistoryMap.forEach((key, encryptedJWKSet) -> {
			// Scans the whole history cache and keeps only entries of this context and tenant.
			// Objects.equals lets a null tenant ID match entries stored without one. Entries
			// arrive in cache iteration order, not in timestamp order.
			if (ctx != key.key().ctx() || ! Objects.equals(tenantCtx.getTenantID(), key.key().tenantID())) {
				return;
			}
			// Every matching entry is decrypted with the current key.
			biConsumer.accept(new TimeStampedContext(key.ts(), key.key().ctx()), enc.decryptJWKSet(encryptedJWKSet));
		});
	}
}
