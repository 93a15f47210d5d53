/*
 * Tests TenantManager in single- and multi-tenant mode, SingleTenantResolver and loading of the
 * tenant registry through the service loader. The shared KEY_STORE always returns OP_SET, so
 * assertSame on a CachingJWKSetLoader result proves the loader reached the key store given to the
 * manager or resolver. A manager needs setKeyStore called exactly once before
 * resolveTenantContext, and shutdown clears the static multi-tenant flag that creation with a
 * registry sets. props is shared with the other test classes.
 */
package com.nimbusds.tenants.manager;

import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.tenants.manager.keystore.TenantKeyStore;
import com.nimbusds.tenants.manager.spi.TenantRegistry;
import com.nimbusds.tenants.manager.spi.events.TenantRemovedEventListener;
import com.nimbusds.tenants.manager.spi.testing.InMemoryTenantRegistry;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.infinispan.manager.DefaultCacheManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

public class TenantManagerTest {


	public static final JWKSet OP_SET = new JWKSet();


	/**
	 * Ignores both contexts and always returns OP_SET.
	 */
	static final TenantKeyStore KEY_STORE = (keyCtx, tenantCtx) -> OP_SET;


	/**
	 * Takes the arguments as name/value pairs, e.g. ("a", "1") gives a=1; an odd count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static Properties props(final String... nameValues) {
		Properties props = new Properties();
		for (int i = 0; i < nameValues.length; i += 2) {
			props.setProperty(nameValues[i], nameValues[i + 1]);
		}
		return props;
	}


	/**
	 * Expects TenantUnavailableException with exactly this message.
	 */
	static void assertUnavailable(final String message, final TenantResolver resolver, final String issuer, final String tid) {
		var e = assertThrows(TenantUnavailableException.class, () -> resolver.resolveTenantContext(issuer, tid));
		assertEquals(message, e.getMessage());
	}


	@Test
	public void singleTenantManager() throws Exception {

		// A null registry gives a single-tenant manager, and the static multi-tenant flag stays
		// false.
		TenantManager manager = TenantManager.createForSingleOrMultiTenantDeployment(new DefaultCacheManager(), null);
		assertTrue(manager.isForSingleTenantDeployment());
		assertFalse(TenantManager.isLoadedMultiTenant());
		// Resolving before a key store is set fails, and so does setting a key store twice.
		assertThrows(IllegalStateException.class, () -> manager.resolveTenantContext((String) null, null));

		manager.setKeyStore(KEY_STORE);
		assertThrows(IllegalStateException.class, () -> manager.setKeyStore(KEY_STORE));

		TenantContext ctx = manager.resolveTenantContext((String) null, null);
		assertTrue(ctx.isSingleTenantDeployment());
		assertSame(OP_SET, CachingJWKSetLoader.loadForOP(ctx));
		// The issuer is set on the live tenant properties after the context exists, and resolution
		// below follows them.
		ctx.getTenantProperties().putAll(props("op.issuer", "https://op.example.com", "op.issuerAliases.1", "https://alias.example.com"));

		assertSame(ctx, manager.resolveTenantContext("https://op.example.com", null));
		// A blank issuer counts as absent and the tenant ID is ignored, so the single context
		// comes back.
		assertSame(ctx, manager.resolveTenantContext("  ", "ignored"));

		// An alias yields a distinct context that carries the alias as its issuer but reaches the
		// same key store.
		TenantContext aliasCtx = manager.resolveTenantContext("https://alias.example.com", null);
		assertNotSame(ctx, aliasCtx);
		assertEquals("https://alias.example.com", aliasCtx.getIssuer().getValue());
		assertSame(OP_SET, CachingJWKSetLoader.loadForOP(aliasCtx));

		assertUnavailable("Invalid issuer or issuer alias: https://other.example.com", manager, "https://other.example.com", null);
		// A malformed issuer gets a message without the value.
		assertUnavailable("Invalid issuer or issuer alias", manager, "https://op example", null);

		// The listener fails the test if it is ever called; unregister returns false, so the
		// manager never held it.
		TenantRemovedEventListener listener = tenant -> fail();
		manager.register(listener);
		assertFalse(manager.unregister(listener));
		manager.shutdown();
	}


	@Test
	public void singleTenantResolver() throws Exception {

		// The issuer is trimmed, and the "*" alias value accepts any issuer.
		var tenant = new Tenant(props("op.issuer", " https://op.example.com ", "op.issuerAliases", "*"));
		var resolver = new SingleTenantResolver(KEY_STORE, tenant);
		assertSame(OP_SET, CachingJWKSetLoader.loadForOP(tenant));
		assertThrows(IllegalStateException.class, () -> resolver.setKeyStore(KEY_STORE));

		assertSame(tenant, resolver.resolveTenantContext((String) null, null));
		// When the issuer matches, the tenant ID is ignored; a tenant ID without an issuer is
		// refused below.
		assertSame(tenant, resolver.resolveTenantContext("https://op.example.com", "t1"));
		assertEquals("https://any.example.com", resolver.resolveTenantContext("https://any.example.com", null).getIssuer().getValue());
		assertUnavailable("Invalid tenant: Issuer: null Tenant-ID: t1", resolver, null, "t1");
		assertUnavailable("Invalid issuer or issuer alias", resolver, "https://op example", null);

		// Without aliases a foreign issuer is refused, and the message names both the issuer and
		// the tenant ID.
		var noAliases = new SingleTenantResolver(KEY_STORE, new Tenant(props("op.issuer", "https://op.example.com")));
		assertUnavailable("Invalid issuer or issuer alias for tenant: Issuer: https://any.example.com Tenant-ID: null", noAliases, "https://any.example.com", null);

		var multiTenant = new Tenant(new TID("t1"), props("op.issuer", "https://op.example.com"));
		// A tenant with an ID is refused, and a tenant without an issuer fails with
		// IllegalStateException.
		assertThrows(IllegalArgumentException.class, () -> new SingleTenantResolver(KEY_STORE, multiTenant));
		assertThrows(IllegalStateException.class, () -> new SingleTenantResolver(KEY_STORE, new Tenant()));
	}


	@Test
	public void multiTenantManager() throws Exception {

		var registry = new InMemoryTenantRegistry();
		// t1 lists t2's issuer as an alias, so t2.example.com belongs to two tenants.
		registry.put(new Tenant(new TID("t1"), props("op.issuer", "https://t1.example.com", "op.issuerAliases.1", "https://t2.example.com")));
		registry.put(new Tenant(new TID("t2"), props("op.issuer", "https://t2.example.com")));
		registry.put(new Tenant(false, new TID("t3"), props("op.issuer", "https://t3.example.com"), null));

		TenantManager manager = TenantManager.createForSingleOrMultiTenantDeployment(new DefaultCacheManager(), registry);
		assertTrue(manager.isForMultiTenantDeployment());
		assertTrue(TenantManager.isLoadedMultiTenant());
		manager.setKeyStore(KEY_STORE);

		TenantContext byTID = manager.resolveTenantContext((String) null, "t1");
		assertEquals("https://t1.example.com", byTID.getIssuer().getValue());
		assertSame(OP_SET, CachingJWKSetLoader.loadForOP(byTID));
		// The issuer alone resolves to t2, whose own issuer it is.
		assertEquals(new TID("t2"), manager.resolveTenantContext("https://t2.example.com", null).getTenantID());
		assertSame(byTID, manager.resolveTenantContext("https://t1.example.com", "t1"));

		// Adding tenant ID t1 picks t1 through its alias, in a context carrying the alias issuer.
		TenantContext alias = manager.resolveTenantContext("https://t2.example.com", "t1");
		assertEquals(new TID("t1"), alias.getTenantID());
		assertEquals("https://t2.example.com", alias.getIssuer().getValue());
		assertSame(OP_SET, CachingJWKSetLoader.loadForOP(alias));

		// An issuer of one tenant with the ID of another is refused, and both values are named.
		assertUnavailable("Invalid tenant: t2 https://t1.example.com", manager, "https://t1.example.com", "t2");
		assertUnavailable("Invalid tenant: t9", manager, null, "t9");
		assertUnavailable("Invalid tenant: https://t9.example.com", manager, "https://t9.example.com", null);
		assertUnavailable("Tenant disabled", manager, null, "t3");
		// A blank tenant ID with no issuer counts as missing.
		assertUnavailable("Missing tenant issuer / ID", manager, null, " ");

		List<Tenant> removed = new ArrayList<>();
		TenantRemovedEventListener listener = removed::add;
		manager.register(listener);
		// Removing from the registry reaches the listener registered on the manager; after
		// unregister, removing t1 isn't seen.
		Tenant t2 = registry.remove(new TID("t2"));
		assertEquals(List.of(t2), removed);
		assertTrue(manager.unregister(listener));
		registry.remove(new TID("t1"));
		assertEquals(1, removed.size());

		manager.shutdown();
		// Shutdown clears the static multi-tenant flag.
		assertFalse(TenantManager.isLoadedMultiTenant());
	}


	@Test
	public void loadTenantRegistry(@TempDir final Path dir) throws Exception {

		// With no provider visible, no registry is loaded.
		assertNull(TenantManager.loadTenantRegistry());

		Path services = Files.createDirectories(dir.resolve("META-INF/services"));
		// A service-loader provider file, named after the TenantRegistry interface and listing
		// InMemoryTenantRegistry.
		Files.writeString(services.resolve(TenantRegistry.class.getName()), InMemoryTenantRegistry.class.getName() + "\n");

		Thread thread = Thread.currentThread();
		ClassLoader original = thread.getContextClassLoader();
		// The provider folder is added only through the thread's context class loader, so loading
		// uses that loader.
		thread.setContextClassLoader(new URLClassLoader(new URL[]{dir.toUri().toURL()}, original));
		try {
			assertInstanceOf(InMemoryTenantRegistry.class, TenantManager.loadTenantRegistry());
			assertTrue(TenantManager.isLoadedMultiTenant());

			// The disable property makes loading return null even when a provider is found.
			System.setProperty(TenantManager.DISABLE_REGISTRY_SPI_SYSTEM_PROPERTY_NAME, "true");
			assertNull(TenantManager.loadTenantRegistry());
		} finally {
			// Restores the loader and clears both properties, so later tests start without a
			// provider and in single-tenant mode.
			thread.setContextClassLoader(original);
			System.clearProperty(TenantManager.DISABLE_REGISTRY_SPI_SYSTEM_PROPERTY_NAME);
			System.clearProperty(TenantManager.MULTI_TENANT_MODE_SYSTEM_PROPERTY_NAME);
		}
	}
}
