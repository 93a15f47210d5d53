/*
 * Starts the key store web app in Jetty, single- or multi-tenant, and drives its REST API over
 * HTTP. Every request goes through call, which builds the URL under /keystore/, sends it with the
 * shared client and fails the test if any response body shows an unmasked private key member,
 * before wrapping status and body in an Answer; assertError and auth build on call. Each test sets
 * system properties before start and clears them in finally, then checks that stopping the server
 * released what the web app held.
 */
package com.nimbusds.keystore.rest;

import com.nimbusds.JettyLauncher;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.keystore.impl.InfinispanKeyStoreTest;
import com.nimbusds.oauth2.sdk.util.JSONArrayUtils;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.jwkset.gen.JWKsGenerator;
import com.nimbusds.openid.connect.provider.jwkset.gen.OPKeyArgs;
import com.nimbusds.openid.connect.provider.jwkset.gen.X509CertArgs;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.Tenant;
import com.nimbusds.tenants.manager.TenantManager;
import com.nimbusds.tenants.manager.TenantResolver;
import com.nimbusds.tenants.manager.keystore.TenantKeyStore;
import com.nimbusds.tenants.manager.servlet.InfinispanLauncher;
import com.nimbusds.tenants.manager.servlet.TenantManagerLauncher;
import com.nimbusds.tenants.manager.servlet.TenantRegistryLoader;
import com.nimbusds.tenants.manager.spi.testing.InMemoryTenantRegistry;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.minidev.json.JSONObject;

import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.infinispan.lifecycle.ComponentStatus;
import org.infinispan.manager.DefaultCacheManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.nimbusds.tenants.manager.TenantManagerTest.props;
import static org.junit.jupiter.api.Assertions.*;

public class KeyStoreWebAPITest {


	/**
	 * The hex SHA-256 of the access token "secret".
	 */
	public static final String TOKEN_HASH = "2bb80d537b1da3e38bd30361aa855686bde0eacd7162fef6a25fe97bf527a25b";


	public static final Map<String, String> AUTH = Map.of("Authorization", "Bearer secret");


	/**
	 * Matches a private key member (d, p, q, dp, dq, qi or k) whose string value isn't exactly
	 * five asterisks: "d":"*****" passes, while "d":"abc" and "d":"******" match, since in the
	 * latter a sixth asterisk follows the fifth instead of the closing quote.
	 */
	static final Pattern UNMASKED = Pattern.compile("\"(d|p|q|dp|dq|qi|k)\":\"(?!\\*{5}\")");


	/**
	 * One client shared by all requests of all tests.
	 */
	static final HttpClient CLIENT = HttpClient.newHttpClient();


	public record Answer(int status, String body) {

		/**
		 * Parses the body as a JSON object, which is how error bodies are read.
		 */
		JSONObject json() throws Exception {
			return JSONObjectUtils.parse(body);
		}

		/**
		 * Parses the body as a JWK set, so it throws on error bodies and history arrays.
		 */
		public List<String> keyIDs() throws Exception {
			return JWKSet.parse(body).getKeys().stream().map(jwk -> jwk.getKeyID()).toList();
		}
	}


	/**
	 * A null form sends no body and no Content-Type; an empty string sends an empty form body with
	 * the form Content-Type.
	 */
	public static Answer call(final Server server, final String method, final String path, final Map<String, String> headers, final String form)
		throws Exception {

		// The path is relative to /keystore/, e.g. "op/generate" resolves to /keystore/op/generate
		// on the server's own address.
		var builder = HttpRequest.newBuilder(server.getURI().resolve("/keystore/" + path));
		headers.forEach(builder::header);
		if (form != null) {
			builder.header("Content-Type", "application/x-www-form-urlencoded");
		}
		builder.method(method, form != null ? HttpRequest.BodyPublishers.ofString(form) : HttpRequest.BodyPublishers.noBody());
		HttpResponse<String> response = CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofString());
		// The unmasked check runs on every response, error bodies included.
		assertFalse(UNMASKED.matcher(response.body()).find(), response.body());
		return new Answer(response.statusCode(), response.body());
	}


	static void assertError(final int status, final String description, final Answer answer) throws Exception {
		// The body is the failure message, so a wrong status shows the server's error.
		assertEquals(status, answer.status(), answer.body());
		assertEquals(description, answer.json().get("error_description"));
	}


	/**
	 * The bearer token plus one extra header; passing "Authorization" as the header makes Map.of
	 * throw on the duplicate key.
	 */
	static Map<String, String> auth(final String header, final String value) {
		return Map.of("Authorization", "Bearer secret", header, value);
	}


	@Test
	public void singleTenant(@TempDir final Path overlay) throws Exception {

		JWKSet staticSet = JWKsGenerator.OP.generate(new OPKeyArgs(2048, true, true, true, false, X509CertArgs.NONE), msg -> {});
		Files.createDirectories(overlay.resolve("WEB-INF"));
		// The static OP set goes into the overlay's WEB-INF/jwkSet.json with its private parts.
		Files.writeString(overlay.resolve("WEB-INF/jwkSet.json"), staticSet.toJSONObject(false).toJSONString());

		System.setProperty("keyStore.encryptionKey", InfinispanKeyStoreTest.newEncryptionKey().toJSONString());
		System.setProperty("keyStore.apiAccessTokenSHA256", TOKEN_HASH);
		System.setProperty("op.issuer", "https://op.example.com");
		System.setProperty("op.issuerAliases.1", "https://alias.example.com");
		WebAppContext webApp = JettyLauncher.webApp(overlay);
		Server server = JettyLauncher.start(0, webApp);
		try {
			// Requests without a token or with a wrong one are refused with 401.
			assertError(401, "Unauthorized: Missing Bearer access token", call(server, "GET", "op", Map.of(), null));
			assertError(401, "Unauthorized: Invalid Bearer access token", call(server, "GET", "op", Map.of("Authorization", "Bearer other"), null));

			Answer op = call(server, "GET", "op", AUTH, null);
			assertEquals(200, op.status());
			// The op context serves a single key, the first key of the static set.
			assertEquals(List.of(staticSet.getKeys().get(0).getKeyID()), op.keyIDs());
			// Private values come back as five asterisks, which is what UNMASKED expects.
			assertTrue(op.body().contains("\"d\":\"*****\""));
			assertError(400, "Bad request: The op JWK set is static or the key store is read-only", call(server, "POST", "op/generate", AUTH, ""));
			assertError(400, "Bad request: Unknown or disabled context: other", call(server, "GET", "other", AUTH, null));
			// The Issuer header may name the issuer or its alias and gets the same body; any other
			// issuer is a 400.
			assertEquals(op.body(), call(server, "GET", "op", auth("Issuer", "https://op.example.com"), null).body());
			assertEquals(op.body(), call(server, "GET", "op", auth("Issuer", "https://alias.example.com"), null).body());
			assertError(400, "Bad request: Invalid issuer or issuer alias: https://other.example.com", call(server, "GET", "op", auth("Issuer", "https://other.example.com"), null));

			// Get on the empty store generates, through the tenant key store handed to the tenant manager
			assertError(404, "Context has no JWK set", call(server, "GET", "federation", AUTH, null));
			var tenantResolver = (TenantResolver) webApp.getServletContext().getAttribute(TenantManagerLauncher.TENANT_RESOLVER_CTX_ATTRIBUTE_NAME);
			// The tenant key store seen by the tenant resolver is the very instance published
			// under TenantKeyStore's servlet context attribute.
			assertSame(tenantResolver.getKeyStore(), webApp.getServletContext().getAttribute(TenantKeyStore.SERVLET_CTX_ATTRIBUTE_NAME));
			// Loading through the resolved tenant generates the federation set that the web API
			// reported as missing just before.
			JWKSet generated = CachingJWKSetLoader.loadForFederation(tenantResolver.resolveTenantContext((String) null, null));
			String generatedKid = generated.getKeys().get(0).getKeyID();
			assertEquals(List.of(generatedKid), call(server, "GET", "federation?skip_cache=true", AUTH, null).keyIDs());
			// A set with no PKCS#11 keys filtered to PKCS#11 keys is empty.
			assertEquals("{\"keys\":[]}", call(server, "GET", "federation?pkcs11_only=true", AUTH, null).body());

			// Generating over a present set is refused unless
			// revoke_all_active_as_compromised=true; unknown parameters such as no_ec are named in
			// the error.
			assertError(400, "Bad request: A JWK set for the federation context is already present", call(server, "POST", "federation/generate", AUTH, "ec=P-256"));
			assertError(400, "Bad request: Unsupported parameter for federation context: no_ec", call(server, "POST", "federation/generate", AUTH, "no_ec=true"));
			// The regenerated set carries an EC P-256 key, as asked by ec=P-256.
			Answer regenerated = call(server, "POST", "federation/generate", AUTH, "ec=P-256&revoke_all_active_as_compromised=true");
			assertEquals(201, regenerated.status());
			assertTrue(regenerated.body().contains("\"crv\":\"P-256\""));

			// Rotation returns only the new key; a following GET lists the new key first and the
			// previous one after it, marked superseded.
			Answer rotated = call(server, "POST", "federation/rotate", AUTH, "rsa=3072");
			assertEquals(200, rotated.status());
			assertEquals(1, rotated.keyIDs().size());
			Answer current = call(server, "GET", "federation", AUTH, null);
			assertEquals(List.of(rotated.keyIDs().get(0), regenerated.keyIDs().get(0)), current.keyIDs());
			assertTrue(current.body().contains("\"reason\":\"superseded\""));

			// Only revoked keys can be deleted: the active key is refused, the superseded one goes
			// with 204, an unknown ID is 404 and an ID with a space is rejected.
			assertError(400, "Bad request: The JWK is not revoked", call(server, "DELETE", "federation/" + rotated.keyIDs().get(0), AUTH, null));
			assertEquals(204, call(server, "DELETE", "federation/" + regenerated.keyIDs().get(0), AUTH, null).status());
			assertError(404, "JWK not found in set", call(server, "DELETE", "federation/unknown", AUTH, null));
			assertError(400, "Bad request: Illegal JWK ID (kid)", call(server, "DELETE", "federation/a%20b", AUTH, null));

			Answer history = call(server, "GET", "federation/history", AUTH, null);
			assertEquals(200, history.status());
			var entries = JSONArrayUtils.parse(history.body());
			assertEquals(5, entries.size());
			// Each history entry carries a numeric ts.
			assertTrue(entries.stream().allMatch(entry -> ((JSONObject) entry).get("ts") instanceof Number));
			// History keeps the first generated key and the compromised revocation.
			assertTrue(history.body().contains(generatedKid) && history.body().contains("\"reason\":\"compromised\""));
		} finally {
			System.clearProperty("keyStore.apiAccessTokenSHA256");
			System.clearProperty("op.issuer");
			System.clearProperty("op.issuerAliases.1");
			System.clearProperty("keyStore.encryptionKey");
			server.stop();
		}
		// After stop the key store attribute is gone from the servlet context.
		assertNull(webApp.getServletContext().getAttribute(KeyStoreLauncher.KEY_STORE_CTX_ATTRIBUTE_NAME));
	}


	@Test
	public void multiTenant() throws Exception {

		// t1 has the API token hash, t2 has none, and t3 is disabled although it has the hash.
		var registry = new InMemoryTenantRegistry();
		registry.put(new Tenant(new TID("t1"), props("op.issuer", "https://t1.example.com", "keyStore.apiAccessTokenSHA256", TOKEN_HASH)));
		registry.put(new Tenant(new TID("t2"), props("op.issuer", "https://t2.example.com")));
		registry.put(new Tenant(false, new TID("t3"), props("op.issuer", "https://t3.example.com", "keyStore.apiAccessTokenSHA256", TOKEN_HASH), null));

		System.setProperty("keyStore.encryptionKey", InfinispanKeyStoreTest.newEncryptionKey().toJSONString());
		WebAppContext webApp = JettyLauncher.webApp();
		// The registry is handed to the web app before start, which puts the app in multi-tenant
		// mode.
		webApp.setAttribute(TenantRegistryLoader.TENANT_REGISTRY_CTX_ATTRIBUTE_NAME, registry);
		Server server = JettyLauncher.start(0, webApp);
		// Captured while running, so its status can be checked after stop.
		var cacheManager = (DefaultCacheManager) webApp.getServletContext().getAttribute(InfinispanLauncher.CACHE_MANAGER_CTX_ATTRIBUTE_NAME);
		try {
			assertTrue(TenantManager.isLoadedMultiTenant());
			// The tenant is picked by the Tenant-ID or Issuer header; either one reaches t1.
			assertEquals(404, call(server, "GET", "federation", auth("Tenant-ID", "t1"), null).status());
			Answer generated = call(server, "POST", "federation/generate", auth("Issuer", "https://t1.example.com"), "");
			assertEquals(201, generated.status());
			assertEquals(generated.keyIDs(), call(server, "GET", "federation", auth("Tenant-ID", "t1"), null).keyIDs());

			// Each failure has its own status: a tenant without the hash is 403, a disabled,
			// unknown or missing tenant is 400.
			assertError(403, "Access denied: Web API disabled", call(server, "GET", "op", auth("Tenant-ID", "t2"), null));
			assertError(400, "Bad request: Tenant disabled", call(server, "GET", "op", auth("Tenant-ID", "t3"), null));
			assertError(400, "Bad request: Invalid tenant: t9", call(server, "GET", "op", auth("Tenant-ID", "t9"), null));
			assertError(400, "Bad request: Missing tenant issuer / ID", call(server, "GET", "op", AUTH, null));
		} finally {
			System.clearProperty("keyStore.encryptionKey");
			server.stop();
		}
		// Stopping the server terminates its cache manager and clears the multi-tenant flag.
		assertEquals(ComponentStatus.TERMINATED, cacheManager.getStatus());
		assertFalse(TenantManager.isLoadedMultiTenant());
	}
}
