/*
 * Tests the Infinispan-backed key store against a real cache manager started from the web
 * application's Infinispan configuration. A tenant manager on an in-memory registry routes key
 * lookups to the shared store. Each test registers fresh tenants through tenant(), whose counter
 * keeps the tenant IDs unique across tests that share the static state. The tests cover
 * generation, encrypted storage, caching, import, static sets, disabled encryption, rotation,
 * revocation, removal and per-context history.
 */
package com.nimbusds.keystore.impl;

import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyRevocation;
import com.nimbusds.jose.jwk.OctetSequenceKey;
import com.nimbusds.keystore.*;
import com.nimbusds.openid.connect.provider.jwkset.gen.OFKeyArgs;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.Tenant;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.TenantManager;
import com.nimbusds.tenants.manager.spi.testing.InMemoryTenantRegistry;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.infinispan.manager.DefaultCacheManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.nimbusds.tenants.manager.TenantManagerTest.props;
import static org.junit.jupiter.api.Assertions.*;

public class InfinispanKeyStoreTest {


	/**
	 * Suppresses EC and EdDSA keys so that generation yields a single RSA key, as the RSA-only
	 * assertions below show.
	 */
	static final Set<Option> RSA_ONLY = Set.of(NoECKeys.INSTANCE, NoEdDSAKey.INSTANCE);


	static DefaultCacheManager cacheManager;


	static InfinispanKeyStore store;


	static InMemoryTenantRegistry registry = new InMemoryTenantRegistry();


	static TenantManager manager = new TenantManager(registry);


	/**
	 * Only ever incremented, so the tenant IDs t1, t2 and so on are never reused within a run.
	 */
	static int tenantCount;


	public static OctetSequenceKey newEncryptionKey() {
		// 32 random bytes give a 256-bit symmetric key, encoded as base64url without padding in
		// the "k" member of an oct JWK.
		byte[] key = new byte[32];
		new SecureRandom().nextBytes(key);
		return new OctetSequenceKey(Map.of("kty", "oct", "k", Base64.getUrlEncoder().withoutPadding().encodeToString(key)));
	}


	@BeforeAll
	public static void start() throws Exception {
		cacheManager = new DefaultCacheManager("src/main/webapp/WEB-INF/infinispan.xml");
		store = new InfinispanKeyStore(newEncryptionKey(), cacheManager, name -> null);
		// The key context is converted to Context by its enum constant name, so the two enums must
		// share their constant names.
		manager.setKeyStore((keyCtx, tenantCtx) -> store.get(Context.valueOf(keyCtx.name()), tenantCtx));
	}


	@AfterAll
	public static void stop() {
		cacheManager.stop();
	}


	/**
	 * Registers a new tenant with the specified key store properties and
	 * resolves its context.
	 */
	static TenantContext tenant(final String... nameValues) throws Exception {
		// The pre-increment makes the first tenant "t1".
		String tid = "t" + ++tenantCount;
		var props = props(nameValues);
		// Each tenant gets its own issuer built from its ID.
		props.setProperty("op.issuer", "https://" + tid + ".example.com");
		registry.put(new Tenant(new TID(tid), props));
		return manager.resolveTenantContext((String) null, tid);
	}


	static List<String> keyIDs(final JWKSet jwkSet) {
		return jwkSet.getKeys().stream().map(JWK::getKeyID).toList();
	}


	static List<String> keyTypes(final JWKSet jwkSet) {
		// Appends the crv member when present, giving for example "EC P-256" or "OKP Ed25519", and
		// just "RSA" for RSA keys.
		return jwkSet.getKeys().stream().map(jwk -> jwk.getKeyType() + (jwk.toJSONObject().containsKey("crv") ? " " + jwk.toJSONObject().get("crv") : "")).toList();
	}


	static List<JWKSet> history(final Context ctx, final TenantContext tenantCtx) {
		List<JWKSet> history = new ArrayList<>();
		// Every entry passed back must belong to the requested context; the sets are collected in
		// the order the store supplies them.
		store.getHistory(ctx, (tsCtx, jwkSet) -> {
			assertEquals(ctx, tsCtx.ctx());
			history.add(jwkSet);
		}, tenantCtx);
		return history;
	}


	@Test
	public void getGeneratesStoresEncryptedAndCaches() throws Exception {

		TenantContext tenantCtx = tenant();
		// Before the first load nothing has been generated, so peek returns null.
		assertNull(store.peek(Context.OP, false, tenantCtx));

		// Loading through the manager calls store.get, which generates the default OP set of six
		// private signing keys with distinct IDs.
		JWKSet op = CachingJWKSetLoader.loadForOP(tenantCtx);
		assertEquals(List.of("RSA", "EC P-256", "EC P-384", "EC P-521", "EC secp256k1", "OKP Ed25519"), keyTypes(op));
		assertTrue(op.getKeys().stream().allMatch(jwk -> jwk.isPrivate() && "sig".equals(jwk.getKeyUse())));
		assertEquals(6, Set.copyOf(keyIDs(op)).size());
		assertEquals(keyIDs(op), keyIDs(store.get(Context.OP, tenantCtx)));
		// The federation default yields only an RSA key.
		assertEquals(List.of("RSA"), keyTypes(CachingJWKSetLoader.loadForFederation(tenantCtx)));

		var key = new ContextKey(Context.OP, tenantCtx.getTenantID());
		TimeStampedEncryptedJWKSet stored = cacheManager.<ContextKey, TimeStampedEncryptedJWKSet>getCache(InfinispanKeyStore.JWKS_MAP_NAME).get(key);
		// The raw cache entry's string form doesn't contain the key ID, yet decrypting it restores
		// the same IDs, which shows the set is stored encrypted.
		assertFalse(stored.toString().contains(op.getKeys().get(0).getKeyID()));
		assertEquals(keyIDs(op), keyIDs(store.getJWKSetEncryption().decryptJWKSet(stored.encryptedJWKSet())));
		assertEquals(1, history(Context.OP, tenantCtx).size());

		// Short cache serves the set until skipped
		assertTrue(store.removeIfUnchanged(key, stored));
		assertEquals(keyIDs(op), keyIDs(store.peek(Context.OP, false, tenantCtx)));
		// With the default 60-second lifetime, the peek with false still returns the set from the
		// short cache after the stored entry is removed, while the two-argument peek finds
		// nothing.
		assertNull(store.peek(Context.OP, tenantCtx));

		// A zero lifetime disables that cache, so once the stored entry is removed the peek with
		// false also returns null.
		TenantContext noCache = tenant("keyStore.jwkSetCacheLifetime", "0");
		store.generate(Context.OP, RSA_ONLY, noCache);
		cacheManager.getCache(InfinispanKeyStore.JWKS_MAP_NAME).remove(new ContextKey(Context.OP, noCache.getTenantID()));
		assertNull(store.peek(Context.OP, false, noCache));

		// With generation disabled, get returns null instead of generating.
		assertNull(store.get(Context.OP, tenant("keyStore.generateIfEmpty.op", "false")));
	}


	@Test
	public void importIfEmptyAndStaticSet() throws Exception {

		JWKSet toImport = store.generate(Context.OP, RSA_ONLY, tenant());
		// Passing false keeps the private members, which importing needs.
		String json = toImport.toJSONObject(false).toJSONString();

		// An expiry 60 seconds ahead is within the one-day limit, so get imports the given set.
		TenantContext importing = tenant("keyStore.importIfEmpty.op", json, "keyStore.importExp", "" + Instant.now().plusSeconds(60).getEpochSecond());
		assertEquals(keyIDs(toImport), keyIDs(store.get(Context.OP, importing)));
		assertEquals(keyIDs(toImport), keyIDs(store.peek(Context.OP, importing)));

		// An expiry already past skips the import and falls back to RSA-only generation, which
		// produces new key IDs.
		TenantContext expired = tenant("keyStore.importIfEmpty.op", json, "keyStore.importExp", "" + Instant.now().minusSeconds(1).getEpochSecond(),
			"keyStore.generateIfEmptyParams.op", "no_ec:true, no_eddsa:true");
		JWKSet generated = store.get(Context.OP, expired);
		assertEquals(List.of("RSA"), keyTypes(generated));
		assertNotEquals(keyIDs(toImport), keyIDs(generated));

		TenantContext staticCtx = tenant("keyStore.staticJWKSet.op", json);
		assertEquals(keyIDs(toImport), keyIDs(store.get(Context.OP, staticCtx)));
		// A static set is served by get, but every method that changes it throws
		// StaticJWKSetException.
		assertThrows(StaticJWKSetException.class, () -> store.generate(Context.OP, RSA_ONLY, staticCtx));
		assertThrows(StaticJWKSetException.class, () -> store.validateAndImport(Context.OP, toImport, staticCtx));
		assertThrows(StaticJWKSetException.class, () -> store.rotate(Context.OP, Set.of(), staticCtx));
		assertThrows(StaticJWKSetException.class, () -> store.revokeAllAsCompromised(Context.OP, staticCtx));
		assertThrows(StaticJWKSetException.class, () -> store.remove(Context.OP, "x", staticCtx));
		// The federation context has no static set, and peek doesn't generate one.
		assertNull(store.peek(Context.FEDERATION, staticCtx));
	}


	@Test
	public void disabledModeWithoutEncryptionKey() throws Exception {

		// Without an encryption key, encryption is off: get returns null and generate throws
		// StaticJWKSetException.
		var disabled = new InfinispanKeyStore(null, cacheManager, name -> null);
		assertFalse(disabled.getJWKSetEncryption().isEnabled());
		TenantContext tenantCtx = tenant();
		assertNull(disabled.get(Context.OP, tenantCtx));
		assertThrows(StaticJWKSetException.class, () -> disabled.generate(Context.FEDERATION, Set.of(), tenantCtx));
	}


	@Test
	public void generateWithOptions() throws Exception {

		TenantContext tenantCtx = tenant();
		// Excluding secp256k1 and EdDSA leaves the RSA key and three EC curves, with RSA at 3072
		// bits.
		JWKSet op = store.generate(Context.OP, Set.of(new RSAKeyBitSize(3072), NoECSecp256k1Key.INSTANCE, NoEdDSAKey.INSTANCE), tenantCtx);
		assertEquals(List.of("RSA", "EC P-256", "EC P-384", "EC P-521"), keyTypes(op));
		// The decoded modulus is 3072 / 8 = 384 bytes.
		assertEquals(3072 / 8, Base64.getUrlDecoder().decode((String) op.getKeys().get(0).toJSONObject().get("n")).length);
		assertThrows(JWKSetAlreadyPresentException.class, () -> store.generate(Context.OP, RSA_ONLY, tenantCtx));

		// With the revoke option, generation over an existing set succeeds instead of throwing;
		// the old keys appear in history revoked as compromised.
		JWKSet regenerated = store.generate(Context.OP, Set.of(NoECKeys.INSTANCE, RevokeAllActiveKeysAsCompromised.INSTANCE), tenantCtx);
		assertEquals(List.of("RSA", "OKP Ed25519"), keyTypes(regenerated));
		List<JWKSet> history = history(Context.OP, tenantCtx);
		assertEquals(3, history.size());
		assertTrue(history.stream().anyMatch(set -> set.getKeys().stream().allMatch(jwk ->
			jwk.getKeyRevocation() != null && jwk.getKeyRevocation().getReason() == KeyRevocation.Reason.COMPROMISED)));

		// When explicit options are given for the federation, RSA appears only if an RSAKeyBitSize
		// is among them.
		assertEquals(List.of("EC P-256", "OKP Ed25519"), keyTypes(store.generate(Context.FEDERATION,
			Set.of(new ECCurve(OFKeyArgs.SUPPORTED_EC_CURVE), EdDSACurve.parse("Ed25519")), tenantCtx)));
		assertEquals(List.of("RSA", "EC P-256"), keyTypes(store.generate(Context.FEDERATION,
			Set.of(new RSAKeyBitSize(2048), ECCurve.parse("P-256"), RevokeAllActiveKeysAsCompromised.INSTANCE), tenantCtx)));
		// Empty options on a fresh tenant fall back to the federation default of one RSA key.
		assertEquals(List.of("RSA"), keyTypes(store.generate(Context.FEDERATION, Set.of(), tenant())));
	}


	@Test
	public void importValidAndInvalid() throws Exception {

		JWKSet valid = store.generate(Context.OP, RSA_ONLY, tenant());
		TenantContext tenantCtx = tenant();
		// Importing into an empty context succeeds; a second import into the same context throws
		// JWKSetAlreadyPresentException.
		store.validateAndImport(Context.OP, valid, tenantCtx);
		assertEquals(keyIDs(valid), keyIDs(store.peek(Context.OP, tenantCtx)));
		assertThrows(JWKSetAlreadyPresentException.class, () -> store.validateAndImport(Context.OP, valid, tenantCtx));

		JWKSet ecOnly = store.generate(Context.FEDERATION, Set.of(new ECCurve(OFKeyArgs.SUPPORTED_EC_CURVE)), tenantCtx);
		var e = assertThrows(InvalidJWKSetException.class, () -> store.validateAndImport(Context.OP, ecOnly, tenant()));
		// The OP check fails for an EC-only set, and its message is prefixed with the context.
		assertEquals("Couldn't import JWK set for OP context: The JWK set must contain at least one active RSA signing key with private material", e.getMessage());
		// A public-only set fails the federation check because it has no private material.
		assertThrows(InvalidJWKSetException.class, () -> store.validateAndImport(Context.FEDERATION, valid.toPublicJWKSet(), tenant()));
	}


	@Test
	public void rotateRevokeAndRemove() throws Exception {

		TenantContext tenantCtx = tenant();
		// Rotate, revoke and remove all require an existing set.
		assertThrows(JWKSetNotPresentException.class, () -> store.rotate(Context.OP, RSA_ONLY, tenantCtx));
		assertThrows(JWKSetNotPresentException.class, () -> store.revokeAllAsCompromised(Context.OP, tenantCtx));
		assertThrows(JWKSetNotPresentException.class, () -> store.remove(Context.OP, "x", tenantCtx));

		JWKSet first = store.generate(Context.OP, RSA_ONLY, tenantCtx);
		JWKSet rotatedIn = store.rotate(Context.OP, RSA_ONLY, tenantCtx);
		JWKSet current = store.peek(Context.OP, tenantCtx);
		// Rotation puts the new key first and marks the old one SUPERSEDED.
		assertEquals(List.of(keyIDs(rotatedIn).get(0), keyIDs(first).get(0)), keyIDs(current));
		assertNull(current.getKeys().get(0).getKeyRevocation());
		assertEquals(KeyRevocation.Reason.SUPERSEDED, current.getKeys().get(1).getKeyRevocation().getReason());

		// Only revoked keys can be removed, and unknown key IDs are reported separately.
		assertThrows(JWKNotInRevokedStateException.class, () -> store.remove(Context.OP, keyIDs(rotatedIn).get(0), tenantCtx));
		assertThrows(JWKIDNotFoundException.class, () -> store.remove(Context.OP, "unknown", tenantCtx));
		store.remove(Context.OP, keyIDs(first).get(0), tenantCtx);
		assertEquals(keyIDs(rotatedIn), keyIDs(store.peek(Context.OP, false, tenantCtx)));

		store.revokeAllAsCompromised(Context.OP, tenantCtx);
		// After all keys are revoked as compromised, peek returns null.
		assertNull(store.peek(Context.OP, false, tenantCtx));
		List<JWKSet> history = history(Context.OP, tenantCtx);
		// The history holds four entries after the generate, rotate, remove and revoke calls,
		// while a fresh tenant has none.
		assertEquals(4, history.size());
		assertEquals(0, history(Context.OP, tenant()).size());
	}
}
