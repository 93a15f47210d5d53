/*
 * Tests two tenant utilities: a loader that returns a tenant's OP and federation JWK sets,
 * preferring sets cached on the tenant over its key store attribute, and a codec that joins a
 * tenant ID and key with a colon.
 */
package com.nimbusds.tenants.manager;

import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.tenants.manager.keys.KeyWithTID;
import com.nimbusds.tenants.manager.keystore.KeyContext;
import com.nimbusds.tenants.manager.keystore.TenantKeyStore;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class UtilsTest {


	@Test
	public void cachingJWKSetLoader() {

		Tenant tenant = new Tenant(new TID("t1"), TenantManagerTest.props("op.issuer", "https://t1.example.com"));
		var e = assertThrows(RuntimeException.class, () -> CachingJWKSetLoader.loadForOP(tenant));
		assertEquals("Key store not found in tenant context: tid=t1", e.getMessage());

		JWKSet opSet = new JWKSet();
		JWKSet fedSet = new JWKSet();
		// The store yields a set for the OP context only, so the federation lookup below fails.
		tenant.setAttribute(CachingJWKSetLoader.TENANT_KEY_STORE_ATTRIBUTE_NAME, (TenantKeyStore) (keyCtx, ctx) -> KeyContext.OP.equals(keyCtx) ? opSet : null);
		assertSame(opSet, CachingJWKSetLoader.loadForOP(tenant));
		e = assertThrows(RuntimeException.class, () -> CachingJWKSetLoader.loadForFederation(tenant));
		assertEquals("FEDERATION JWK set not found in key store: tid=t1", e.getMessage());

		JWKSet cachedOPSet = new JWKSet();
		CachingJWKSetLoader.cacheForFederation(fedSet, tenant);
		CachingJWKSetLoader.cacheForOP(cachedOPSet, tenant);
		// Cached sets win over the store, which would still return opSet here.
		assertSame(cachedOPSet, CachingJWKSetLoader.loadForOP(tenant));
		assertSame(fedSet, CachingJWKSetLoader.loadForFederation(tenant));

		// A tenant with no key store still serves a cached OP set.
		Tenant other = new Tenant();
		CachingJWKSetLoader.cacheForOP(opSet, other);
		assertSame(opSet, CachingJWKSetLoader.loadForOP(other));
		assertThrows(RuntimeException.class, () -> CachingJWKSetLoader.loadForFederation(other));
	}


	@Test
	public void keyWithTID() {

		assertEquals("t1:a:b", KeyWithTID.encode(new TID("t1"), "a:b"));
		// With no TID a key holding a colon gets a leading colon, so decoding splits at the first
		// colon and returns a null TID with "a:b".
		assertEquals(":a:b", KeyWithTID.encode(null, "a:b"));
		assertEquals("ab", KeyWithTID.encode(null, "ab"));

		assertEquals(Pair.of(new TID("t1"), "a:b"), KeyWithTID.decode("t1:a:b"));
		assertEquals(Pair.of(null, "a:b"), KeyWithTID.decode(":a:b"));
		assertEquals(Pair.of(null, "ab"), KeyWithTID.decode("ab"));
		assertNull(KeyWithTID.decode(null));
		// A blank TID is rejected.
		assertThrows(IllegalArgumentException.class, () -> new TID(" "));
	}
}
