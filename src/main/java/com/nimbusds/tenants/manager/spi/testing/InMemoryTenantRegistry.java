package com.nimbusds.tenants.manager.spi.testing;

import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.Tenant;
import com.nimbusds.tenants.manager.spi.InitContext;
import com.nimbusds.tenants.manager.spi.IssuerConflictException;
import com.nimbusds.tenants.manager.spi.TIDConflictException;
import com.nimbusds.tenants.manager.spi.TenantRegistry;
import com.nimbusds.tenants.manager.spi.events.TenantRemovedEventListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * In-memory tenant registry, mostly for testing.
 */
@ThreadSafe
public class InMemoryTenantRegistry implements TenantRegistry {


	/**
	 * The registered tenants.
	 */
	private final Map<TID, Tenant> tenants = new HashMap<>();


	/**
	 * Cache for the issuer to tenant ID mapping.
	 */
	private final Map<Issuer, TID> issuerIndex = new HashMap<>();


	/**
	 * The registered tenant removed event listeners.
	 */
	private final CopyOnWriteArrayList<TenantRemovedEventListener> listeners = new CopyOnWriteArrayList<>();


	@Override
	public void init(final InitContext initCtx) {

		// Do nothing
	}


	@Override
	public synchronized void put(final Tenant tenant)
		throws TIDConflictException, IssuerConflictException {

		// *** This code block must be synchronized

		// First index on the issuer

		if (getTenant(tenant.getIssuer()) != null) {
			throw new IssuerConflictException(tenant.getIssuer());
		}

		// Then on the tenant ID
		if (tenants.putIfAbsent(tenant.getTenantID(), tenant) != null) {
			throw new TIDConflictException(tenant.getTenantID());
		}


	}


	@Override
	public synchronized @Nullable Tenant getTenant(final TID tenantID) {

		return tenants.get(tenantID);
	}


	/**
	 * Looks up the tenant by the specified issuer.
	 *
	 * @param issuer The issuer.
	 *
	 * @return The registered configuration and keys (if any).
	 */
	private synchronized @Nullable Tenant getTenant(final Issuer issuer) {

		// *** This code block must be synchronized

		TID tid = issuerIndex.get(issuer);

		if (tid != null) {
			Tenant tenant = tenants.get(tid);

			// Confirms that the indexed tenant still exists and still has this issuer before
			// trusting a stale entry.
			if (tenant != null && tenant.getIssuer().equals(issuer)) {
				return tenant;
			}
		}

		// On a miss, every tenant is scanned, and a match is cached in the index.
		for (Map.Entry<TID, Tenant> entry: tenants.entrySet()) {
			if (issuer.equals(entry.getValue().getIssuer())) {
				issuerIndex.put(issuer, entry.getKey());
				return entry.getValue();
			}
		}

		return null;
	}


	@Override
	public synchronized @Nullable Tenant getTenant(final @Nullable TID tenantID, final @Nullable Issuer issuer) {

		// One lookup per given parameter; with both given, the two results must agree.
		if (tenantID != null && issuer == null) {
			return getTenant(tenantID);

		} else if (tenantID == null && issuer != null) {
			return getTenant(issuer);

		} else if (tenantID != null && issuer != null) {
			// *** This code block must be synchronized

			Tenant tenantByID = getTenant(tenantID);
			Tenant tenantByIssuer = getTenant(issuer);

			if (tenantByID != null && tenantByIssuer == null) {
				return tenantByID;

			} else if (tenantByID == null && tenantByIssuer != null) {
				return tenantByIssuer;

			} else if (tenantByID != null && tenantByIssuer != null) {
				// Both lookups found a tenant with the same issuer, so the result is the same
				// tenant.
				if (tenantByID.getIssuer().equals(tenantByIssuer.getIssuer())) {
					// tenantByIssuer = duplicate, just return one
					return tenantByID;

				} else if (tenantByID.getIssuerAliases().isAllowed(issuer)) {
					return Tenant.switchToIssuerAlias(tenantByID, issuer);

				} else {
					// Ambiguous mapping
					return null;
				}
			} else {
				// No such tenant ID or issuer
				return null;
			}

		} else {
			// Both params missing, no such tenant
			return null;
		}
	}


	@Override
	public synchronized void getTenants(final Consumer<Tenant> tenantConsumer) {

		// *** This code block must be synchronized

		Set<TID> outputTIDs = new HashSet<>();

		tenants.forEach((tid, tenant) -> {
			// Each tenant ID is passed to the consumer at most once.
			if (! outputTIDs.contains(tid)) {
				tenantConsumer.accept(tenant);
				outputTIDs.add(tid);
			}
		});
	}


	@Override
	public synchronized int getTenantCount() {

		return tenants.size();
	}


	@Override
	public synchronized boolean replace(final Tenant tenant)
		throws IssuerConflictException {

		// *** This code block must be synchronized

		// Replacement with duplicate issuer will be rejected.

		Tenant existingTenantForIssuer = getTenant(tenant.getIssuer());
		// The tenant may keep its own issuer; only an issuer held by a different tenant ID is
		// rejected.
		if (existingTenantForIssuer != null && ! existingTenantForIssuer.getTenantID().equals(tenant.getTenantID())) {
			throw new IssuerConflictException(tenant.getIssuer());
		}

		// Map.replace stores nothing when the tenant ID is absent, and the method then returns
		// false.
		return tenants.replace(tenant.getTenantID(), tenant) != null;
	}


	@Override
	public synchronized @Nullable Tenant remove(final TID tenantID) {

		Tenant removed = tenants.remove(tenantID);

		if (removed != null) {
			listeners.forEach(listener -> listener.tenantRemoved(removed));
		}

		return removed;
	}


	@Override
	public void register(final TenantRemovedEventListener listener) {

		listeners.add(listener);
	}


	@Override
	public boolean unregister(final TenantRemovedEventListener listener) {

		return listeners.remove(listener);
	}


	/**
	 * Clears all registered tenant configurations. For testing only.
	 */
	public synchronized void clear() {
		tenants.clear();
	}


	@Override
	public void shutdown() {

		// Do nothing
	}
}
