package com.nimbusds.tenants.manager;

import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.tenants.manager.utils.IssuerUtils;

import java.util.Collections;
import java.util.Properties;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Tenant issuer aliases configuration.
 */
@Immutable
public final class IssuerAliases {
	

	/**
	 * Allows any issuer alias.
	 */
	public static final IssuerAliases ANY = new IssuerAliases(true);
	
	
	/**
	 * Forbids issuer aliases.
	 */
	public static final IssuerAliases NONE = new IssuerAliases(false);
	
	
	/**
	 * The white-listed issuer aliases.
	 */
	private final Set<Issuer> whiteList;
	
	
	/**
	 * If {@code true} any issuer alias is allowed.
	 */
	private final boolean allowAny;
	
	
	/**
	 * Creates a new white-listed issuer aliases configuration.
	 *
	 * @param whitelist The white-listed issuer aliases.
	 */
	public IssuerAliases(final Set<Issuer> whitelist) {
		// Wraps the set without copying it, so later changes to the passed set show through. A
		// null set throws NullPointerException.
		this.whiteList = Collections.unmodifiableSet(whitelist);
		this.allowAny = false;
	}
	
	
	/**
	 * Creates a new 'allow any issuer' or 'no issuer alias allowed'
	 * configuration.
	 *
	 * @param allowAny If {@code true} any issuer alias is allowed,
	 *                 if {@code false} no issuer alias is allowed.
	 */
	public IssuerAliases(final boolean allowAny) {
		this.whiteList = Collections.emptySet();
		this.allowAny = allowAny;
	}
	
	
	/**
	 * Returns the white-listed issuer aliases.
	 *
	 * @return The white-listed issuer aliases.
	 */
	public Set<Issuer> getWhiteList() {
		return whiteList;
	}
	
	
	/**
	 * Returns {@code true} if any issuer alias is allowed.
	 *
	 * @return {@code true} if any issuer alias is allowed, else
	 * {@code false}.
	 */
	public boolean allowsAny() {
		return allowAny;
	}
	
	
	/**
	 * Checks if the specified issuer alias is allowed.
	 *
	 * @param alias The issuer alias to check.
	 *
	 * @return {@code true} if it is allowed, else {@code false}.
	 */
	public boolean isAllowed(final Issuer alias) {
		return allowAny || whiteList.contains(alias);
	}
	
	
	/**
	 * Returns {@code true} if configured (any or white-listed).
	 *
	 * @return {@code true} if configured, else {@code false}.
	 */
	public boolean areConfigured() {
		// An empty white list counts as not configured, so new IssuerAliases(new HashSet<>())
		// reports false here and behaves like NONE.
		return allowAny || ! whiteList.isEmpty();
	}
	
	
	@Override
	public String toString() {
		// Yields "any", the string form of the white list, or "none".
		if (areConfigured()) {
			if (allowsAny()) {
				return "any";
			} else {
				return whiteList.toString();
			}
		} else {
			return "none";
		}
	}
	
	
	/**
	 * Parses the issuer aliases configuration of the specified tenant
	 * properties entry.
	 *
	 * @param tenantProperties The tenant properties to parse. Must not
	 *                         be {@code null}.
	 *
	 * @return The issuer aliases configuration, {@link #NONE} if no
	 * aliases are allowed.
	 */
	public static IssuerAliases parse(final Properties tenantProperties) {
	
		// Allow-any takes precedence, so a tenant that also lists aliases still gets ANY.
		if (IssuerUtils.parseIssuerAliasesAllowAny(tenantProperties)) {
			return ANY;
		}
		
		Set<Issuer> issuers = IssuerUtils.parseIssuerAliases(tenantProperties);
		
		// No aliases maps to the shared NONE instance rather than to a new empty configuration.
		if (issuers.isEmpty()) {
			return IssuerAliases.NONE;
		}
		
		return new IssuerAliases(issuers);
	}
}
