package com.nimbusds.tenants.manager;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.util.JSONArrayUtils;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.tenants.manager.utils.IssuerUtils;
import com.nimbusds.tenants.manager.utils.JSONUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONArray;
import net.minidev.json.JSONAware;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.MonotonicNonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Tenant data object.
 */
@Immutable
public class Tenant implements TenantContext, JSONAware {
	
	
	/**
	 * Flag indicating if the tenant is enabled.
	 */
	private final boolean enabled;
	
	
	/**
	 * Tenant ID. {@code null} for single tenant deployments.
	 */
	private final @Nullable TID tenantID;
	
	
	/**
	 * Tenant properties.
	 */
	private final Properties props;
	
	
	/**
	 * The OpenID Provider / Authorisation Server issuer parsed from the
	 * tenant {@link Configuration#ISSUER_PROPERTY_NAME} property.
	 */
	private @MonotonicNonNull Issuer issuer;
	
	
	/**
	 * The OpenID Provider / Authorisation Server issuer aliases parsed
	 * from the tenant {@link Configuration#ISSUER_ALIASES_PROPERTY_NAME}
	 * property.
	 */
	private @MonotonicNonNull IssuerAliases issuerAliases;
	
	
	/**
	 * OIDC tenant attributes.
	 */
	private final Map<String, Object> attrs = new ConcurrentHashMap<>();
	
	
	/**
	 * Tenant metadata (optional).
	 */
	private final @Nullable JSONObject metadata;
	
	
	/**
	 * Creates a new empty tenant configuration.
	 */
	public Tenant() {
		// With no issuer property, the issuer is left unparsed until the first getIssuer call.
		this(new Properties());
	}
	
	
	/**
	 * Creates a new tenant with the {@link Configuration#ISSUER_PROPERTY_NAME}
	 * property set with the specified issuer.
	 *
	 * @param issuer The issuer. Must not be {@code null}.
	 */
	public Tenant(final Issuer issuer) {
	
		this();
		// The property is set after construction, so the issuer field stays unset and getIssuer
		// parses it from this property on first call.
		getTenantProperties().setProperty(Configuration.ISSUER_PROPERTY_NAME, issuer.getValue());
	}
	
	
	/**
	 * Creates a new single-tenant configuration for a single-tenant
	 * deployment.
	 *
	 * @param properties The tenant properties. Must not be {@code null}.
	 */
	public Tenant(final Properties properties) {
		
		this.enabled = true;
		this.tenantID = null;
		
		if (properties == null) {
			throw new IllegalArgumentException("The properties must not be null");
		}
		this.props = properties;
		
		// The issuer is parsed eagerly only when the property is present, so an empty tenant can
		// be built and filled in later. Aliases of single-tenant objects are always parsed lazily.
		if (props.containsKey(Configuration.ISSUER_PROPERTY_NAME)) {
			this.issuer = IssuerUtils.parseIssuer(props);
		}
		
		this.metadata = null;
	}
	
	
	/**
	 * Creates a new multi-tenant configuration for a multi-tenant
	 * deployment.
	 *
	 * @param tenantID         The tenant ID. Must not be {@code null}.
	 * @param properties       The tenant properties. Must not be
	 *                         {@code null}.
	 */
	public Tenant(final TID tenantID, final Properties properties) {
		this(true, tenantID, properties, null);
	}
	
	
	/**
	 * Creates a new multi-tenant configuration for a multi-tenant
	 * deployment.
	 *
	 * @param enabled          Enabled flag, to be considered by
	 *                         implementations.
	 * @param tenantID         The tenant ID. Must not be {@code null}.
	 * @param properties       The tenant properties. Must not be
	 *                         {@code null}.
	 * @param metadata         Tenant metadata, {@code null} if not
	 *                         specified.
	 */
	public Tenant(final boolean enabled, final TID tenantID, final Properties properties,
		      final @Nullable JSONObject metadata) {
		this.enabled = enabled;
		this.tenantID = Objects.requireNonNull(tenantID);
		this.props = Objects.requireNonNull(properties);
		// Issuer and aliases are parsed eagerly, so parse errors of a multi-tenant object surface
		// at construction rather than on first use.
		this.issuer = IssuerUtils.parseIssuer(props);
		this.issuerAliases = IssuerAliases.parse(props);
		this.metadata = metadata;
	}
	
	
	@Override
	public boolean isSingleTenantDeployment() {
		
		// The deployment type derives solely from the tenant ID: null means single-tenant.
		return getTenantID() == null;
	}
	
	
	@Override
	public boolean isMultiTenantDeployment() {
		
		return getTenantID() != null;
	}
	
	
	@Override
	public boolean isEnabled() {
		return enabled;
	}
	
	
	@Override
	public Issuer getIssuer() {
		
		// Lazy parse for tenants built without the issuer property. Parse errors become
		// IllegalStateException because the stored properties are at fault, not an argument of
		// this call.
		if (issuer == null) {
			try {
				issuer = IssuerUtils.parseIssuer(getTenantProperties());
			} catch (IllegalArgumentException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
		
		return issuer;
	}
	
	
	@Override
	public IssuerAliases getIssuerAliases() {
		
		// Lazy for single-tenant objects, whose constructor does not parse aliases. Errors map to
		// IllegalStateException, as in getIssuer.
		if (issuerAliases == null) {
			try {
				issuerAliases = IssuerAliases.parse(getTenantProperties());
			} catch (IllegalArgumentException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
		
		return issuerAliases;
	}
	
	
	/**
	 * Switches the tenant issuer to the specified alias.
	 *
	 * @param tenant      The tenant to switch. Must not be {@code null}.
	 * @param issuerAlias The issuer alias. Must not be {@code null} and
	 *                    must be in the accepted issuer aliases for the
	 *                    tenant.
	 *
	 * @return A new tenant object with the issuer updated to the
	 * specified alias.
	 */
	public static Tenant switchToIssuerAlias(final TenantContext tenant, final Issuer issuerAlias) {
		
		// Ensure the alias is allowed for the tenant
		if (! tenant.getIssuerAliases().isAllowed(issuerAlias)) {
			// Checked again here, so this method never builds a context for an unlisted alias,
			// whatever the caller verified.
			throw new IllegalArgumentException("Issuer alias not configured: " + issuerAlias);
		}
		
		// Switch property on a copy, leaving the original tenant intact
		Properties updatedProps = new Properties();
		// putAll copies only the entries held directly, not any defaults of the source Properties.
		updatedProps.putAll(tenant.getTenantProperties());
		// The alias replaces the issuer property, so getIssuer on the new tenant returns the
		// alias.
		updatedProps.setProperty(Configuration.ISSUER_PROPERTY_NAME, issuerAlias.getValue());
		
		// Create new tenant object
		
		Tenant updatedTenant;
		
		if (tenant.isSingleTenantDeployment()) {
			updatedTenant = new Tenant(updatedProps);
		} else {
			// The enabled flag and the tenant ID carry over. The metadata is not carried over.
			updatedTenant = new Tenant(tenant.isEnabled(), tenant.getTenantID(), updatedProps, null);
		}
		
		// Copy OIDC attributes over
		for (String attrName: tenant.getAttributeNames()) {
			// Attribute values are shared, not copied, so cached objects such as the key store
			// attribute reach the new context.
			updatedTenant.setAttribute(attrName, tenant.getAttribute(attrName, Object.class));
		}
		
		return updatedTenant;
	}
	
	
	@Override
	public Properties getTenantProperties() {
		return props;
	}
	
	
	@Override
	public <T> T getAttribute(final String name, final Class<T> clazz) {
		Object value = attrs.get(name);
		// An absent attribute yields null, whatever class is requested.
		if (value == null) {
			return null;
		}
		// Fails with a message that names the attribute instead of a bare cast error at the
		// caller. After this check the unchecked cast below cannot fail.
		if (! clazz.isAssignableFrom(value.getClass())) {
			throw new ClassCastException("Attribute \"" + name + "\" "  + value.getClass() + " cannot be cast to " + clazz);
		}
		return (T) value;
	}
	
	
	@Override
	public Set<String> getAttributeNames() {
		// A live view of the map keys: later changes show through, and iteration tolerates
		// concurrent updates.
		return attrs.keySet();
	}
	
	
	@Override
	public void setAttribute(final String name, final Object value) {
		// ConcurrentHashMap rejects null values, so null is mapped to removal.
		if (value == null) {
			attrs.remove(name);
			return;
		}
		attrs.put(name, value);
	}
	
	
	@Override
	public @Nullable TID getTenantID() {
		return tenantID;
	}
	
	
	/**
	 * Gets the tenant metadata.
	 *
	 * @return The tenant metadata as a JSON object, {@code null} if not
	 * specified.
	 */
	public @Nullable JSONObject getMetadata() {
		return metadata;
	}
	
	
	/**
	 * Returns a JSON object representation of this tenant.
	 *
	 * @return The JSON object representation.
	 */
	public JSONObject toJSONObject(final boolean includeTID) {
		
		JSONObject o = new JSONObject();
		o.put("enabled", isEnabled());
		
		// The tenant ID is written only for multi-tenant objects and only when requested.
		// toJSONString always requests it.
		if (getTenantID() != null && includeTID) {
			o.put("tid", getTenantID().getValue());
		}
		o.put("props", JSONUtils.toJSONObject(getTenantProperties()));
		// Null metadata and empty metadata are both omitted from the output.
		if (getMetadata() != null && ! getMetadata().isEmpty()) {
			o.put("metadata", metadata);
		}
		return o;
	}
	
	
	/**
	 * Returns a JSON string representation of the tenant.
	 *
	 * @return The JSON string representation.
	 */
	public String toJSONString() {
		return toJSONObject(true).toJSONString();
	}
	
	
	@Override
	public String toString() {
		return toJSONString();
	}
	
	
	/**
	 * Parses a multi-tenant tenant from the specified JSON object.
	 *
	 * @param jsonObject The JSON object to parse. Must not be
	 *                   {@code null}.
	 *
	 * @return The tenant.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static Tenant parseForMultiTenantDeployment(final JSONObject jsonObject)
		throws ParseException {
		
		// enabled defaults to true when absent. props is required and metadata is optional.
		boolean enabled = JSONObjectUtils.getBoolean(jsonObject, "enabled", true);
		JSONObject propsObj = JSONObjectUtils.getJSONObject(jsonObject, "props");
		JSONObject metadata = JSONObjectUtils.getJSONObject(jsonObject, "metadata", null);
		
		try {
			// An IllegalArgumentException from the tenant ID or the Tenant constructor is reported
			// as ParseException.
			TID tenantID = new TID(JSONObjectUtils.getString(jsonObject, "tid"));
			
			return new Tenant(enabled, tenantID, JSONUtils.parseProperties(propsObj), metadata);
			
		} catch (IllegalArgumentException e) {
			throw new ParseException(e.getMessage());
		}
	}
	
	
	/**
	 * Parses a multi-tenant tenant from the specified JSON string.
	 *
	 * @param jsonString The JSON string to parse. Must not be
	 *                   {@code null}.
	 *
	 * @return The tenant.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static Tenant parseForMultiTenantDeployment(final String jsonString)
		throws ParseException {
		
		return parseForMultiTenantDeployment(JSONObjectUtils.parse(jsonString));
	}
	
	
	/**
	 * Parses a list of multi-tenant tenants from the specified JSON array.
	 *
	 * @param jsonArray The JSON array to parse. Must not be
	 *                   {@code null}.
	 *
	 * @return The list of tenants.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static List<Tenant> parseListForMultiTenantDeployment(final JSONArray jsonArray)
		throws ParseException {
		
		List<Tenant> list = new LinkedList<>();
		
		try {
			for (Object item: jsonArray) {
				// A non-object element fails the cast and so fails the whole list with
				// ParseException. Parsed tenants keep the array order.
				list.add(parseForMultiTenantDeployment((JSONObject)item));
			}
		} catch (ClassCastException e) {
			throw new ParseException(e.getMessage(), e);
		}
		
		return list;
	}
	
	
	/**
	 * Parses a list of multi-tenant tenants from the specified JSON string.
	 *
	 * @param jsonString The JSON string to parse. Must not be
	 *                   {@code null}.
	 *
	 * @return The list of tenants.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static List<Tenant> parseListForMultiTenantDeployment(final String jsonString)
		throws ParseException {
		
		return parseListForMultiTenantDeployment(JSONArrayUtils.parse(jsonString));
	}
}
