// Stand-in for the common library class of this name, which may not be fetched: a content type.
package com.nimbusds.common.contenttype;

/**
 * Content type.
 *
 * @param baseType The base type, such as {@code application}.
 * @param subType  The sub type, such as {@code json}.
 */
public record ContentType(String baseType, String subType) {


	public static final ContentType APPLICATION_JSON = new ContentType("application", "json");


	@Override
	public String toString() {
		return baseType + "/" + subType;
	}
}
