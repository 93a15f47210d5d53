/*
 * Builds a fresh SoftHSM2 token once for the class, fills it with two RSA key pairs through
 * keytool, then checks InfinispanKeyStore and the web app when tenant properties switch on PKCS#11
 * mode. makeToken must finish before any test, since it sets the shared dir and cacheManager that
 * newStore relies on, and stop ends the cache manager after the last test. The method-name order
 * runs pkcs11Modes before pkcs11OnlyOverHTTP, so the bad-password case reaches the token before
 * any good login.
 */
package com.nimbusds.keystore.impl;

import com.nimbusds.JettyLauncher;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.keystore.Context;
import com.nimbusds.keystore.StaticJWKSetException;
import com.nimbusds.keystore.rest.KeyStoreWebAPITest;
import com.nimbusds.keystore.util.JWKSetUtils;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.TenantManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jetty.server.Server;
import org.infinispan.manager.DefaultCacheManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.nimbusds.keystore.impl.InfinispanKeyStoreTest.keyIDs;
import static org.junit.jupiter.api.Assertions.*;

/**
 * PKCS#11 modes with a SoftHSM2 token of the test's own, in the folder of
 * SOFTHSM2_CONF (set by surefire), holding the RSA keys k1 and k2.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
public class PKCS11KeyStoreTest {


	/**
	 * SoftHSM2 folder, the parent of the SOFTHSM2_CONF file; it holds the tokens, pkcs11.cfg and
	 * later the webapp overlay, and newStore resolves config file names against it.
	 */
	static Path dir;


	/**
	 * Built from the webapp's Infinispan XML in makeToken and shared by every store newStore
	 * returns.
	 */
	static DefaultCacheManager cacheManager;


	/**
	 * Runs an external command and fails the test on a non-zero exit, with the merged stdout and
	 * stderr as the assertion message.
	 */
	static void run(final String... command) throws Exception {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Output is drained before waitFor, so the child can't stall writing into a full pipe.
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.waitFor(), output);
	}


	@BeforeAll
	public static void makeToken() throws Exception {
		// If SOFTHSM2_CONF is unset, getenv yields null and Path.of throws before anything is
		// touched.
		Path conf = Path.of(System.getenv("SOFTHSM2_CONF"));
		dir = conf.getParent();
		if (Files.exists(dir)) {
			try (var paths = Files.walk(dir)) {
				// Descending order puts each path ahead of its parent (dir/tokens/x, then
				// dir/tokens, then dir), so files go before their folders; File.delete doesn't
				// remove a non-empty folder.
				paths.sorted((a, b) -> b.compareTo(a)).forEach(path -> path.toFile().delete());
			}
		}
		Files.createDirectories(dir.resolve("tokens"));
		// Points SoftHSM2 at the fresh tokens folder, so only the token made below is visible.
		Files.writeString(conf, "directories.tokendir = " + dir.resolve("tokens") + "\nobjectstore.backend = file\n");
		Files.writeString(dir.resolve("pkcs11.cfg"), "name = SoftHSM\nlibrary = /usr/lib/softhsm/libsofthsm2.so\nslotListIndex = 0\n");
		// User PIN 1234 is the value the tenant properties pass as the password; 0000 is the wrong
		// one.
		run("softhsm2-util", "--init-token", "--free", "--label", "test", "--pin", "1234", "--so-pin", "5678");
		for (String alias: List.of("k1", "k2")) {
			// Each key pair is generated inside the token through SunPKCS11; the aliases k1 and k2
			// are the key IDs the tests expect.
			run("keytool", "-genkeypair", "-keystore", "NONE", "-storetype", "PKCS11", "-providerClass", "sun.security.pkcs11.SunPKCS11",
				"-providerArg", dir.resolve("pkcs11.cfg").toString(), "-storepass", "1234", "-alias", alias,
				"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + alias);
		}
		cacheManager = new DefaultCacheManager("src/main/webapp/WEB-INF/infinispan.xml");
	}


	@AfterAll
	public static void stop() {
		cacheManager.stop();
	}


	static InfinispanKeyStore newStore() {
		// The loader drops the first character of the name, so a configFile of "/pkcs11.cfg" opens
		// dir/pkcs11.cfg; a missing file makes newInputStream throw.
		return new InfinispanKeyStore(InfinispanKeyStoreTest.newEncryptionKey(), cacheManager, name -> Files.newInputStream(dir.resolve(name.substring(1))));
	}


	/**
	 * Resolves the single tenant of a new single-tenant manager, with the
	 * specified properties.
	 */
	static TenantContext singleTenant(final String... nameValues) throws Exception {
		var manager = new TenantManager();
		// A key store must be set before resolveTenantContext works; this one returns null because
		// only the tenant properties are used here.
		manager.setKeyStore((keyCtx, tenantCtx) -> null);
		TenantContext tenantCtx = manager.resolveTenantContext((String) null, null);
		// Takes the arguments as name/value pairs, e.g. ("a", "1", "b", "2") sets a=1 and b=2; an
		// odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < nameValues.length; i += 2) {
			tenantCtx.getTenantProperties().setProperty(nameValues[i], nameValues[i + 1]);
		}
		return tenantCtx;
	}


	@Test
	public void pkcs11Modes() throws Exception {

		// First, as a login to the token lasts for the process
		TenantContext badPassword = singleTenant("pkcs11.enable", "true", "pkcs11.configFile", "/pkcs11.cfg", "pkcs11.password", "0000");
		assertThrows(StoreException.class, () -> newStore().get(Context.OP, badPassword));

		InfinispanKeyStore store = newStore();
		TenantContext tenantCtx = singleTenant("pkcs11.enable", "true", "pkcs11.configFile", "/pkcs11.cfg", "pkcs11.password", "1234");
		// The set loaded from the token must hold exactly k1 and k2.
		JWKSet device = store.get(Context.OP, tenantCtx);
		assertEquals(Set.of("k1", "k2"), Set.copyOf(keyIDs(device)));
		for (JWK jwk: device.getKeys()) {
			assertTrue(jwk.isPrivate());
			assertEquals("RSA", jwk.getKeyType());
			// The keys count as private, yet their JSON has no "d": the private part stays in the
			// token.
			assertFalse(jwk.toJSONObject().containsKey("d"));
		}
		// A second read returns the same instance, so the loaded set is held by the store.
		assertSame(device, store.peek(Context.OP, tenantCtx));
		assertEquals(keyIDs(device), keyIDs(JWKSetUtils.pkcs11Only(device)));
		// A token-backed set is static, so generate, rotate and remove are all refused.
		assertThrows(StaticJWKSetException.class, () -> store.generate(Context.OP, Set.of(), tenantCtx));
		assertThrows(StaticJWKSetException.class, () -> store.rotate(Context.OP, Set.of(), tenantCtx));
		assertThrows(StaticJWKSetException.class, () -> store.remove(Context.OP, "k1", tenantCtx));

		// A plain generated federation set, serialised with its private parts, becomes the static
		// JWK set property below.
		JWKSet staticSet = store.generate(Context.FEDERATION, Set.of(), singleTenant());
		// Context-specific keyStore.pkcs11.federation.* properties, with keyIDs narrowing the
		// token keys to k2.
		TenantContext withStatic = singleTenant("keyStore.pkcs11.federation.enable", "true", "keyStore.pkcs11.federation.configFile", "/pkcs11.cfg",
			"keyStore.pkcs11.federation.password", "1234", "keyStore.pkcs11.federation.keyIDs", "k2",
			"keyStore.staticJWKSet.federation", staticSet.toJSONObject(false).toJSONString());
		JWKSet merged = newStore().get(Context.FEDERATION, withStatic);
		// Token keys come first, then the static keys.
		assertEquals(List.of("k2", keyIDs(staticSet).get(0)), keyIDs(merged));
		assertEquals(List.of("k2"), keyIDs(JWKSetUtils.pkcs11Only(merged)));
		// A static set blocks generation too.
		assertThrows(StaticJWKSetException.class, () -> store.generate(Context.FEDERATION, Set.of(), withStatic));

		// Filtering to k9, which the token lacks, leaves no signing key, so loading fails.
		TenantContext noRequiredKey = singleTenant("pkcs11.enable", "true", "pkcs11.configFile", "/pkcs11.cfg", "pkcs11.password", "1234", "pkcs11.keyIDs", "k9");
		assertEquals("The JWK set must contain at least one active RSA signing key with private material",
			assertThrows(StoreException.class, () -> newStore().get(Context.OP, noRequiredKey)).getMessage());
		TenantContext noConfigFile = singleTenant("keyStore.pkcs11.op.enable", "true", "keyStore.pkcs11.op.configFile", "/missing.cfg");
		var e = assertThrows(StoreException.class, () -> newStore().peek(Context.OP, noConfigFile));
		// Both peek and get surface a missing config file as a StoreException that names the file.
		assertTrue(e.getMessage().startsWith("Couldn't load PKCS#11 JWK set for OP context") && e.getMessage().contains("missing.cfg"), e.getMessage());
	}


	@Test
	public void pkcs11OnlyOverHTTP() throws Exception {

		Path overlay = dir.resolve("webapp");
		Files.createDirectories(overlay.resolve("WEB-INF"));
		// The config is copied into the overlay's WEB-INF so "/WEB-INF/pkcs11.cfg" in the settings
		// matches it.
		Files.copy(dir.resolve("pkcs11.cfg"), overlay.resolve("WEB-INF/pkcs11.cfg"));
		Map<String, String> settings = Map.of("keyStore.apiAccessTokenSHA256", KeyStoreWebAPITest.TOKEN_HASH, "keyStore.pkcs11.op.enable", "true",
			"keyStore.pkcs11.op.configFile", "/WEB-INF/pkcs11.cfg", "keyStore.pkcs11.op.password", "1234");
		// The web app reads these as system properties at start; the finally block clears them so
		// other tests don't see them.
		settings.forEach(System::setProperty);
		Server server = JettyLauncher.start(0, JettyLauncher.webApp(overlay));
		try {
			// pkcs11_only=true must still return both token keys, with no private "d" member in
			// the body.
			var answer = KeyStoreWebAPITest.call(server, "GET", "op?pkcs11_only=true", KeyStoreWebAPITest.AUTH, null);
			assertEquals(200, answer.status());
			assertEquals(Set.of("k1", "k2"), Set.copyOf(answer.keyIDs()));
			assertFalse(answer.body().contains("\"d\""));
		} finally {
			settings.keySet().forEach(System::clearProperty);
			server.stop();
		}
	}
}
