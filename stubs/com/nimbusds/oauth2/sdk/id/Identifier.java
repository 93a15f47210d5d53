// Stand-in for the OAuth 2.0 SDK class of this name, which may not be fetched: a non-blank string
// identifier, equal to another of the same class and value.
package com.nimbusds.oauth2.sdk.id;

import org.apache.commons.lang3.StringUtils;

/**
 * Identifier.
 */
public abstract class Identifier {


	private final String value;


	/**
	 * @throws IllegalArgumentException If the value is {@code null} or blank.
	 */
	protected Identifier(final String value) {
		if (StringUtils.isBlank(value)) {
			throw new IllegalArgumentException("The value must not be null or blank");
		}
		this.value = value;
	}


	public String getValue() {
		return value;
	}


	@Override
	public boolean equals(final Object object) {
		return object != null && object.getClass() == getClass() && value.equals(((Identifier) object).value);
	}


	@Override
	public int hashCode() {
		return value.hashCode();
	}


	@Override
	public String toString() {
		return value;
	}
}
