// Stand-in for the JOSE library class of this name, which may not be fetched: the revocation of a
// JWK, its "revoked" member with "revoked_at" in epoch seconds and a reason.
package com.nimbusds.jose.jwk;

import java.util.Date;
import java.util.Map;

import net.minidev.json.JSONObject;

/**
 * Key revocation.
 */
public final class KeyRevocation {


	/**
	 * The revocation reason.
	 */
	public enum Reason {

		COMPROMISED,

		SUPERSEDED;


		@Override
		public String toString() {
			return name().toLowerCase();
		}
	}


	private final Date revocationTime;


	private final Reason reason;


	public KeyRevocation(final Date revocationTime, final Reason reason) {
		this.revocationTime = revocationTime;
		this.reason = reason;
	}


	public Date getRevocationTime() {
		return revocationTime;
	}


	public Reason getReason() {
		return reason;
	}


	public JSONObject toJSONObject() {
		JSONObject o = new JSONObject();
		o.put("revoked_at", revocationTime.getTime() / 1000);
		o.put("reason", reason.toString());
		return o;
	}


	/**
	 * Parses a {@code revoked} member.
	 */
	static KeyRevocation parse(final Map<String, Object> o) {
		long revokedAt = ((Number) o.get("revoked_at")).longValue();
		return new KeyRevocation(new Date(revokedAt * 1000), Reason.valueOf(o.get("reason").toString().toUpperCase()));
	}
}
