/*
 * A JAX-RS resource that gives HTTP access to each tenant's JWK sets: read the current set, stream
 * its version history, generate a set, rotate keys and delete a key by ID. Every endpoint first
 * calls checkAccessAndContext, which resolves the tenant from the Issuer or Tenant-ID header,
 * checks the bearer token against that tenant's configuration and parses the context path segment.
 * Only then does it delegate to the shared InfinispanKeyStore. JWK sets returned in response
 * bodies are masked with JWKSetMask before serialisation, and store exceptions are turned into
 * JSON error objects with status 400 invalid_request or 404 not_found. The class is also the
 * JAX-RS Application that registers itself with the container.
 */
package com.nimbusds.keystore.rest;

import com.nimbusds.common.json.JSONArrayWriter;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.util.JSONObjectUtils;
import com.nimbusds.keystore.ConcurrentJWKSetModificationException;
import com.nimbusds.keystore.ECCurve;
import com.nimbusds.keystore.EdDSACurve;
import com.nimbusds.keystore.JWKIDNotFoundException;
import com.nimbusds.keystore.JWKNotInRevokedStateException;
import com.nimbusds.keystore.JWKSetAlreadyPresentException;
import com.nimbusds.keystore.JWKSetLengthExceedsStoreLimitException;
import com.nimbusds.keystore.JWKSetNotPresentException;
import com.nimbusds.keystore.Loggers;
import com.nimbusds.keystore.NoECKeys;
import com.nimbusds.keystore.NoECSecp256k1Key;
import com.nimbusds.keystore.NoEdDSAKey;
import com.nimbusds.keystore.Option;
import com.nimbusds.keystore.RSAKeyBitSize;
import com.nimbusds.keystore.RevokeAllActiveKeysAsCompromised;
import com.nimbusds.keystore.StaticJWKSetException;
import com.nimbusds.keystore.TenantConfiguration;
import com.nimbusds.keystore.impl.InfinispanKeyStore;
import com.nimbusds.keystore.util.JWKSetMask;
import com.nimbusds.keystore.util.JWKSetUtils;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.util.StringUtils;
import com.nimbusds.openid.connect.provider.jwkset.validator.JWKIDValidator;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.TenantResolver;
import com.nimbusds.tenants.manager.TenantUnavailableException;
import com.nimbusds.tenants.manager.servlet.TenantManagerLauncher;

import jakarta.servlet.ServletContext;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Application;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Key store web application programming interface (API) based on JAX-RS.
 */
@ThreadSafe
@Path("/")
public class KeyStoreWebAPI extends Application {

	
	/**
	 * The tenant resolver.
	 */
	private final TenantResolver tenantResolver;


	/**
	 * The secure key store.
	 */
	private final InfinispanKeyStore keyStore;
	
	
	/**
	 * Creates a new key store web API.
	 *
	 * @param servletCtx The servlet context.
	 */
	public KeyStoreWebAPI(@Context final ServletContext servletCtx) {

		// Both attributes must already be on the servlet context when the container creates this
		// resource. A missing attribute makes requireNonNull throw, so construction fails rather
		// than every request failing later, and an attribute of another type fails the cast.
		tenantResolver = (TenantResolver) servletCtx.getAttribute(TenantManagerLauncher.TENANT_RESOLVER_CTX_ATTRIBUTE_NAME);
		keyStore = (InfinispanKeyStore) servletCtx.getAttribute(KeyStoreLauncher.KEY_STORE_CTX_ATTRIBUTE_NAME);

		Objects.requireNonNull(tenantResolver);
		Objects.requireNonNull(keyStore);
	}


	/**
	 * A new set is built on each call; it lists the resource class and the
	 * IllegalStateExceptionMapper provider for the container to load.
	 */
	@Override
	public Set<Class<?>> getClasses() {

		Set<Class<?>> classes = new HashSet<>();

		classes.add(KeyStoreWebAPI.class);
		classes.add(IllegalStateExceptionMapper.class);

		Loggers.MAIN.debug("[KS2100] Registered the key store endpoint with the JAX-RS container");
		return classes;
	}


	/**
	 * Every 400 reply in this class comes from here, except the kid check in delete, and all share
	 * the invalid_request code. The description is "Bad request: " followed by the exception
	 * message, so a ParseException with message "x" yields the description "Bad request: x".
	 */
	private static Response toResponse(final Exception e) {

		return Response
			.status(Response.Status.BAD_REQUEST)
			.type("application/json")
			.entity(OAuth2Error.INVALID_REQUEST
				.setDescription("Bad request: " + e.getMessage())
				.toJSONObject()
				.toJSONString())
			.build();
	}


	/**
	 * Used by get when the store holds no set for the context; the other endpoints report a
	 * missing set through toResponse as a 400 instead.
	 */
	private static Response noJWKSetResponse() {

		return Response.status(Response.Status.NOT_FOUND)
			.type("application/json")
			.entity(new ErrorObject("not_found", "Context has no JWK set", 404).toJSONObject().toJSONString())
			.build();
	}


	/**
	 * Used only by delete, when the store throws JWKIDNotFoundException.
	 */
	private static Response noJWKResponse() {

		return Response.status(Response.Status.NOT_FOUND)
			.type("application/json")
			.entity(new ErrorObject("not_found", "JWK not found in set", 404).toJSONObject().toJSONString())
			.build();
	}


	/**
	 * Resolves the key store tenant context, checks the API access rights and
	 * parses the specified key store context.
	 *
	 * @param authHeaderValue The authorisation header value.
	 * @param issuerHeader    The optional issuer HTTP header.
	 * @param tidHeader       The optional tenant ID HTTP header.
	 * @param ctxStr          The key store context.
	 *
	 * @return The resolved {@link RequestContext}.
	 */
	private RequestContext checkAccessAndContext(@Nullable final String authHeaderValue,
						    @Nullable final String issuerHeader,
						    @Nullable final String tidHeader,
						    @Nullable final String ctxStr) {

		// Resolve tenant context from issuer or tenant ID passed in headers
		final TenantContext tenantCtx;
		// A tenant that cannot be resolved is logged and answered with 400, not 401; the token
		// check below only runs once a tenant has been found.
		try {
			tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);
		} catch (TenantUnavailableException e) {
			Loggers.KEY_STORE.error("[KS0400] Invalid request: {}", e.getMessage());
			throw new WebApplicationException(toResponse(e));
		}

		// Check API access authorisation against the hashed API access token
		TenantConfiguration.from(tenantCtx).apiAccessTokenSHA256.validateBearerAccessToken(authHeaderValue);
		// The assertion records that the token validation above has accepted a non-null header; it
		// is checked only when the JVM runs with assertions enabled.
		assert authHeaderValue != null;

		com.nimbusds.keystore.Context ctx;

		try {
			// A context string that cannot be parsed becomes a 400. Checking access before parsing
			// means an unauthorised caller never learns whether a context name is valid.
			ctx = com.nimbusds.keystore.Context.parseAndEnsureEnabled(ctxStr);
		} catch (ParseException e) {
			throw new WebApplicationException(toResponse(e));
		}

		return new RequestContext(ctx, tenantCtx);
	}


	/**
	 * Validates the key generation parameters against the context and then collects them into
	 * options. The op context rejects ec and eddsa, the federation context rejects no_ec,
	 * no_ec_secp256k1 and no_eddsa, and any other context is refused with "Unknown context". Blank
	 * strings and false flags add nothing. For example, the op context with no_ec=true and
	 * revoke=true yields exactly {NoECKeys.INSTANCE, RevokeAllActiveKeysAsCompromised.INSTANCE}.
	 */
	private Set<Option> parseOptions(final com.nimbusds.keystore.Context ctx, @Nullable final String rsaSize, @Nullable final String ecCurve,
					 final boolean noECKeys, final boolean noECSecp256k1Key,
					 @Nullable final String edDSACurve,
					 final boolean noEdDSA,
					 final boolean revoke) {

		Set<Option> options = new HashSet<>();

		// The context rules run before any value is parsed, so a parameter that is not allowed is
		// refused even when its value would parse.
		if (com.nimbusds.keystore.Context.OP.equals(ctx)) {
			if (StringUtils.isNotBlank(ecCurve)) {
				throw new WebApplicationException(toResponse(new IllegalArgumentException("Unsupported parameter for op context: ec")));
			}
			if (StringUtils.isNotBlank(edDSACurve)) {
				throw new WebApplicationException(toResponse(new IllegalArgumentException("Unsupported parameter for op context: eddsa")));
			}
		} else if (com.nimbusds.keystore.Context.FEDERATION.equals(ctx)) {
			if (noECKeys) {
				throw new WebApplicationException(toResponse(new IllegalArgumentException("Unsupported parameter for federation context: no_ec")));
			}
			if (noECSecp256k1Key) {
				throw new WebApplicationException(toResponse(new IllegalArgumentException("Unsupported parameter for federation context: no_ec_secp256k1")));
			}
			if (noEdDSA) {
				throw new WebApplicationException(toResponse(new IllegalArgumentException("Unsupported parameter for federation context: no_eddsa")));
			}
		} else {
			throw new WebApplicationException(toResponse(new IllegalArgumentException("Unknown context")));
		}

		// A value that does not parse becomes a 400 carrying the ParseException message. The
		// remaining parameters are then not looked at.
		if (StringUtils.isNotBlank(rsaSize)) {
			try {
				options.add(RSAKeyBitSize.parse(rsaSize));
			} catch (ParseException e) {
				throw new WebApplicationException(toResponse(e));
			}
		}

		if (StringUtils.isNotBlank(ecCurve)) {
			try {
				options.add(ECCurve.parse(ecCurve));
			} catch (ParseException e) {
				throw new WebApplicationException(toResponse(e));
			}
		}

		if (noECKeys) {
			options.add(NoECKeys.INSTANCE);
		}

		if (noECSecp256k1Key) {
			options.add(NoECSecp256k1Key.INSTANCE);
		}

		if (StringUtils.isNotBlank(edDSACurve)) {
			try {
				options.add(EdDSACurve.parse(edDSACurve));
			} catch (ParseException e) {
				throw new WebApplicationException(toResponse(e));
			}
		}

		if (noEdDSA) {
			options.add(NoEdDSAKey.INSTANCE);
		}

		// Only generate can pass true here; rotate always passes false.
		if (revoke) {
			options.add(RevokeAllActiveKeysAsCompromised.INSTANCE);
		}

		return options;
	}


	/**
	 * Absent skip_cache and pkcs11_only query parameters arrive as false, because they are
	 * primitive booleans. skip_cache is passed to peek unchanged. A null set from the store gives
	 * a 404, while a set that is present gives 200 with the masked JSON.
	 */
	@Path("/{ctx}")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response get(@HeaderParam("Authorization") final String authHeaderValue,
			    @HeaderParam("Issuer") final String issuerHeader,
			    @HeaderParam("Tenant-ID") final String tidHeader,
			    @PathParam("ctx") final String ctxStr,
			    @QueryParam("skip_cache") final boolean skipCache,
			    @QueryParam("pkcs11_only") final boolean pkcs11Only) {

		RequestContext requestCtx = checkAccessAndContext(authHeaderValue, issuerHeader, tidHeader, ctxStr);
		JWKSet jwkSet = keyStore.peek(requestCtx.ctx(), skipCache, requestCtx.tenantCtx());

		if (jwkSet == null) {
			return noJWKSetResponse();
		}

		// The PKCS#11 filter runs before masking, so the response shows only the filtered keys.
		if (pkcs11Only) {
			jwkSet = JWKSetUtils.pkcs11Only(jwkSet);
		}

		final Map<String, Object> maskedJWKSet = JWKSetMask.maskSensitiveMaterial(jwkSet);
		return Response.status(Response.Status.OK)
			.type(MediaType.APPLICATION_JSON)
			.entity(JSONObjectUtils.toJSONString(maskedJWKSet))
			.build();
	}


	/**
	 * Retrieves the history of versions of the key store.
	 *
	 * @param authHeaderValue The authorisation header value.
	 * @param issuerHeader    The optional issuer HTTP header.
	 * @param tidHeader       The optional tenant ID HTTP header.
	 * @param ctxStr          The key store context.
	 *
	 * @return The key store history.
	 */
	@Path("/{ctx}/history")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getHistory(@HeaderParam("Authorization") final String authHeaderValue,
				   @HeaderParam("Issuer") final String issuerHeader,
				   @HeaderParam("Tenant-ID") final String tidHeader,
				   @PathParam("ctx") final String ctxStr) {

		// Access and context are checked here, before the streamer is built, so auth and context
		// errors become normal error responses before any body bytes are written. The lambda below
		// runs later, when the container writes the entity.
		final RequestContext requestCtx = checkAccessAndContext(authHeaderValue, issuerHeader, tidHeader, ctxStr);

		// Export the history to the response iteratively
		StreamingOutput streamer = os -> {

			// History entries are written to the array one at a time as getHistory passes them to
			// the callback, so they are not collected in memory first. Each entry is paired with
			// the timestamp of its version.
			JSONArrayWriter<JSONAwareMaskedJWKSet> writer = new JSONArrayWriter<>(new BufferedWriter(new OutputStreamWriter(os)));
			writer.writeStart();

			keyStore.getHistory(requestCtx.ctx(),
				(timeStampedContext, jwkSet) -> writer.accept(new JSONAwareMaskedJWKSet(jwkSet, timeStampedContext.ts())),
				requestCtx.tenantCtx()
			);

			writer.writeEnd();
		};
		// No media type is set on the builder, so the container falls back to the JSON type
		// declared by @Produces.
		return Response.ok(streamer).build();
	}


	@Path("/{ctx}/generate")
	@POST
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces(MediaType.APPLICATION_JSON)
	public Response generate(@HeaderParam("Authorization") final String authHeaderValue,
			         @HeaderParam("Issuer") final String issuerHeader,
			         @HeaderParam("Tenant-ID") final String tidHeader,
				 @PathParam("ctx") final String ctxStr,
				 @FormParam("rsa") final String rsaSize,
				 @FormParam("ec") final String ecCurve,
				 @FormParam("no_ec") final boolean noECKeys,
				 @FormParam("no_ec_secp256k1") final boolean noECSecp256k1Key,
				 @FormParam("eddsa") final String edDSACurve,
				 @FormParam("no_eddsa") final boolean noEdDSA,
				 @FormParam("revoke_all_active_as_compromised") final boolean revoke) {

		RequestContext requestCtx = checkAccessAndContext(authHeaderValue, issuerHeader, tidHeader, ctxStr);

		// Parameter errors stop the request with a 400 before the store is touched.
		Set<Option> options = parseOptions(requestCtx.ctx(), rsaSize, ecCurve, noECKeys, noECSecp256k1Key, edDSACurve, noEdDSA, revoke);


		JWKSet generatedJWKSet;

		try {
			// A static set, or a set already present for the context, makes generation fail with a
			// 400. A successful generation answers 201 Created with the masked new set.
			generatedJWKSet = keyStore.generate(requestCtx.ctx(), options, requestCtx.tenantCtx());
		} catch (final StaticJWKSetException | JWKSetAlreadyPresentException e) {
			return toResponse(e);
		}

		final Map<String, Object> maskedJWKSet = JWKSetMask.maskSensitiveMaterial(generatedJWKSet);
		return Response.status(Response.Status.CREATED)
			.type(MediaType.APPLICATION_JSON)
			.entity(JSONObjectUtils.toJSONString(maskedJWKSet))
			.build();
	}


	@Path("/{ctx}/rotate")
	@POST
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces(MediaType.APPLICATION_JSON)
	public Response rotate(@HeaderParam("Authorization") final String authHeaderValue,
			       @HeaderParam("Issuer") final String issuerHeader,
			       @HeaderParam("Tenant-ID") final String tidHeader,
			       @PathParam("ctx") final String ctxStr,
			       @FormParam("rsa") final String rsaSize,
			       @FormParam("ec") final String ecCurve,
			       @FormParam("no_ec") final boolean noECKeys,
			       @FormParam("no_ec_secp256k1") final boolean noECSecp256k1Key,
			       @FormParam("eddsa") final String edDSACurve,
			       @FormParam("no_eddsa") final boolean noEdDSA) {

		RequestContext requestCtx = checkAccessAndContext(authHeaderValue, issuerHeader, tidHeader, ctxStr);
		// Revocation of active keys is never requested during rotation, whatever the caller sends.
		Set<Option> options = parseOptions(requestCtx.ctx(), rsaSize, ecCurve, noECKeys, noECSecp256k1Key, edDSACurve, noEdDSA, false);

		JWKSet rotatedInJWKSet;

		try {
			// All four store failures, including a concurrent modification of the set, map to the
			// same 400. The caller can tell them apart only by the description text.
			rotatedInJWKSet = keyStore.rotate(requestCtx.ctx(), options, requestCtx.tenantCtx());
		} catch (final StaticJWKSetException | JWKSetNotPresentException | JWKSetLengthExceedsStoreLimitException | ConcurrentJWKSetModificationException e) {
			return toResponse(e);
		}

		// The set the store returns after rotation is masked and returned with 200.
		final Map<String, Object> responseJWKSet = JWKSetMask.maskSensitiveMaterial(rotatedInJWKSet);
		return Response.status(Response.Status.OK)
			.type(MediaType.APPLICATION_JSON)
			.entity(JSONObjectUtils.toJSONString(responseJWKSet))
			.build();
	}


	@Path("/{ctx}/{kid}")
	@DELETE
	public Response delete(@HeaderParam("Authorization") final String authHeaderValue,
			       @HeaderParam("Issuer") final String issuerHeader,
			       @HeaderParam("Tenant-ID") final String tidHeader,
			       @PathParam("ctx") final String ctxStr,
			       @PathParam("kid") final String kidStr) {

		// The kid syntax is checked only after access has been granted, so an unauthorised caller
		// gets the auth failure and not the kid error.
		RequestContext requestCtx = checkAccessAndContext(authHeaderValue, issuerHeader, tidHeader, ctxStr);

		if (! JWKIDValidator.isValid(kidStr)) {
			return Response
				.status(Response.Status.BAD_REQUEST)
				.type("application/json")
				.entity(OAuth2Error.INVALID_REQUEST
					.setDescription("Bad request: Illegal JWK ID (kid)")
					.toJSONObject()
					.toJSONString())
				.build();
		}

		try {
			// Removal can be refused for a static set, a missing set, a key that is not in the
			// revoked state or a concurrent change, and each of these gives a 400. Only an unknown
			// kid gives a 404.
			keyStore.remove(requestCtx.ctx(), kidStr, requestCtx.tenantCtx());
		} catch (final StaticJWKSetException | JWKSetNotPresentException | JWKNotInRevokedStateException | ConcurrentJWKSetModificationException e) {
			return toResponse(e);
		} catch (final JWKIDNotFoundException e) {
			return noJWKResponse();
		}

		// A successful removal returns 204 with no body.
		return Response.status(Response.Status.NO_CONTENT).build();
	}
}
