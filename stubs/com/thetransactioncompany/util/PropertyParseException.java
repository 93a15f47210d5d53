// Stand-in for the property utility class of this name, which may not be fetched: a property parse
// exception naming the property.
package com.thetransactioncompany.util;

/**
 * Property parse exception.
 */
public class PropertyParseException extends Exception {


	private final String propertyKey;


	public PropertyParseException(final String message, final String propertyKey) {
		super(message);
		this.propertyKey = propertyKey;
	}


	public String getPropertyKey() {
		return propertyKey;
	}
}
