/*
 * Tests Tenant JSON parsing and output, issuer and alias parsing, and InMemoryTenantRegistry: ID
 * and issuer conflicts, replace, removal events, and concurrent puts with one issuer. Tenants come
 * from props pairs or JSON; registries are filled with put and checked by lookup, count and
 * listener callbacks.
 */
package com.nimbusds.tenants.manager;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.tenants.manager.spi.IssuerConflictException;
import com.nimbusds.tenants.manager.spi.TIDConflictException;
import com.nimbusds.tenants.manager.spi.testing.InMemoryTenantRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

import static com.nimbusds.tenants.manager.TenantManagerTest.props;
import static org.junit.jupiter.api.Assertions.*;

public class TenantTest {


	@Test
	public void jsonParseAndOutput() throws Exception {

		// The numeric property n comes back as the string "5", and metadata is kept.
		String json = "{\"enabled\":false,\"tid\":\"t1\",\"props\":{\"op.issuer\":\"https://t1.example.com\",\"n\":5},\"metadata\":{\"name\":\"One\"}}";
		Tenant tenant = Tenant.parseForMultiTenantDeployment(json);
		assertFalse(tenant.isEnabled());
		assertEquals(new TID("t1"), tenant.getTenantID());
		assertEquals(new Issuer("https://t1.example.com"), tenant.getIssuer());
		assertEquals("5", tenant.getTenantProperties().getProperty("n"));
		assertEquals("One", tenant.getMetadata().get("name"));
		// Output and re-parse round-trip to equal JSON; toJSONObject(false) leaves out tid.
		assertEquals(Tenant.parseForMultiTenantDeployment(tenant.toJSONString()).toJSONObject(true), tenant.toJSONObject(true));
		assertFalse(tenant.toJSONObject(false).containsKey("tid"));

		List<Tenant> list = Tenant.parseListForMultiTenantDeployment("[{\"tid\":\"a\",\"props\":{\"op.issuer\":\"https://a.example.com\"}},"
			+ "{\"tid\":\"b\",\"props\":{\"op.issuer\":\"http://b.example.com\"}}]");
		assertEquals(List.of(new TID("a"), new TID("b")), list.stream().map(Tenant::getTenantID).toList());
		assertTrue(list.get(0).isEnabled());
		// enabled defaults to true and comes first in the output; replace undoes the JSON writer's
		// escaped slashes.
		assertEquals("{\"enabled\":true,\"tid\":\"a\",\"props\":{\"op.issuer\":\"https://a.example.com\"}}", list.get(0).toJSONString().replace("\\/", "/"));

		// Refused: no props, blank tid, no tid, an array for a single tenant, and an ftp issuer.
		for (String bad: List.of("{\"tid\":\"t1\"}", "{\"tid\":\" \",\"props\":{}}", "{\"props\":{}}", "[]",
					 "{\"tid\":\"t1\",\"props\":{\"op.issuer\":\"ftp://t1.example.com\"}}")) {
			assertThrows(ParseException.class, () -> Tenant.parseForMultiTenantDeployment(bad), bad);
		}
		// A list element that isn't an object is refused.
		assertThrows(ParseException.class, () -> Tenant.parseListForMultiTenantDeployment("[1]"));
	}


	@Test
	public void issuerAndAliasParsing() {

		// Aliases come from op.issuerAliases.* keys, trimmed, and form a whitelist; issuers
		// outside it are refused.
		Tenant tenant = new Tenant(props("op.issuer", "https://op.example.com", "op.issuerAliases.a", " https://a.example.com", "op.issuerAliases.b", "http://b.example.com"));
		assertEquals(Set.of(new Issuer("https://a.example.com"), new Issuer("http://b.example.com")), tenant.getIssuerAliases().getWhiteList());
		assertFalse(tenant.getIssuerAliases().isAllowed(new Issuer("https://c.example.com")));

		// "*" takes precedence over listed aliases, and no alias properties give NONE.
		assertSame(IssuerAliases.ANY, IssuerAliases.parse(props("op.issuerAliases", "*", "op.issuerAliases.1", "https://a.example.com")));
		assertSame(IssuerAliases.NONE, IssuerAliases.parse(props()));
		assertEquals("none", IssuerAliases.NONE.toString());

		// An alias without a scheme is rejected, with the property pattern and the reason in the
		// message.
		RuntimeException e = assertThrows(IllegalArgumentException.class, () -> IssuerAliases.parse(props("op.issuerAliases.1", "a.example.com")));
		assertEquals("Invalid op.issuerAliases.* configuration property: Not a valid URI: Scheme must be https or http", e.getMessage());
		e = assertThrows(IllegalArgumentException.class, () -> new Tenant(props("op.issuer", " ")));
		assertEquals("Missing or empty op.issuer configuration property", e.getMessage());
		assertThrows(IllegalStateException.class, () -> new Tenant().getIssuer());
		// The constructor accepts a malformed alias; the failure comes only when the aliases are
		// read.
		assertThrows(IllegalStateException.class, () -> new Tenant(props("op.issuerAliases.1", "https://a b")).getIssuerAliases());
		assertEquals(new Issuer("https://op.example.com"), new Tenant(new Issuer("https://op.example.com")).getIssuer());
	}


	@Test
	public void registryConcurrentPutsOfOneIssuer() throws Exception {

		// Other tenants make each put scan for its issuer a while before it inserts
		List<Tenant> others = new ArrayList<>();
		// 200 other tenants make each put scan a while before it inserts.
		for (int i = 0; i < 200; i++) {
			others.add(new Tenant(new TID("o" + i), props("op.issuer", "https://o" + i + ".example.com")));
		}
		ExecutorService executor = Executors.newFixedThreadPool(2);
		try {
			// Each round uses a fresh registry and two tenants with different IDs but one issuer.
			for (int i = 0; i < 5000; i++) {
				var registry = new InMemoryTenantRegistry();
				for (Tenant other: others) {
					registry.put(other);
				}
				var barrier = new CyclicBarrier(2);
				List<Future<Boolean>> puts = new ArrayList<>();
				for (String tid: List.of("a", "b")) {
					Tenant tenant = new Tenant(new TID(tid), props("op.issuer", "https://op.example.com"));
					// The barrier releases both puts together, so they race.
					puts.add(executor.submit(() -> {
						barrier.await();
						try {
							registry.put(tenant);
							return true;
						} catch (IssuerConflictException e) {
							return false;
						}
					}));
				}
				// Exactly one put wins: true and false differ, and the count is 200 others plus
				// one.
				assertNotEquals(puts.get(0).get(), puts.get(1).get(), "round " + i);
				assertEquals(201, registry.getTenantCount());
			}
		} finally {
			// shutdownNow interrupts a worker still waiting at the barrier if a round failed.
			executor.shutdownNow();
		}
	}


	@Test
	public void registryChangesAndConflicts() throws Exception {

		var registry = new InMemoryTenantRegistry();
		Tenant t1 = new Tenant(new TID("t1"), props("op.issuer", "https://t1.example.com"));
		Tenant t2 = new Tenant(new TID("t2"), props("op.issuer", "https://t2.example.com"));
		registry.put(t1);
		registry.put(t2);

		// A taken tenant ID maps to 409 with an invalid_request body; a taken issuer is 409 too,
		// while an unavailable tenant is 400.
		var tidConflict = assertThrows(TIDConflictException.class, () -> registry.put(new Tenant(new TID("t1"), props("op.issuer", "https://t9.example.com"))));
		assertEquals(409, tidConflict.toHTTPResponse().getStatusCode());
		assertEquals("{\"error_description\":\"The tenant ID is already taken: t1\",\"error\":\"invalid_request\"}", tidConflict.toHTTPResponse().getBody());
		var issuerConflict = assertThrows(IssuerConflictException.class, () -> registry.put(new Tenant(new TID("t9"), props("op.issuer", "https://t1.example.com"))));
		assertEquals(409, issuerConflict.toErrorObject().getHTTPStatusCode());
		assertEquals(400, new TenantUnavailableException("x").toHTTPResponse().getStatusCode());

		// replace refuses an issuer held by another tenant and returns false for an unknown ID.
		assertThrows(IssuerConflictException.class, () -> registry.replace(new Tenant(new TID("t2"), props("op.issuer", "https://t1.example.com"))));
		assertFalse(registry.replace(new Tenant(new TID("t9"), props("op.issuer", "https://t9.example.com"))));
		Tenant t1New = new Tenant(new TID("t1"), props("op.issuer", "https://t1-new.example.com"));
		// After replace, the old issuer no longer finds t1 and the new one does.
		assertTrue(registry.replace(t1New));
		assertSame(t1New, registry.getTenant(new TID("t1")));
		assertNull(registry.getTenant(null, new Issuer("https://t1.example.com")));
		assertSame(t1New, registry.getTenant(null, new Issuer("https://t1-new.example.com")));

		List<Tenant> all = new ArrayList<>();
		// getTenants hands every tenant to the consumer.
		registry.getTenants(all::add);
		assertEquals(Set.of(t1New, t2), Set.copyOf(all));
		assertEquals(2, registry.getTenantCount());

		List<Tenant> removed = new ArrayList<>();
		// The listener hears each actual removal only: a second remove returns null and adds no
		// event.
		registry.register(removed::add);
		assertSame(t2, registry.remove(new TID("t2")));
		assertNull(registry.remove(new TID("t2")));
		assertEquals(List.of(t2), removed);
		assertNull(registry.getTenant(new TID("t2")));
	}
}
