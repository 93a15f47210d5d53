// Stand-in for the OAuth 2.0 SDK class of this name, which may not be fetched: an HTTP response
// status, content type and body.
package com.nimbusds.oauth2.sdk.http;

import com.nimbusds.common.contenttype.ContentType;

/**
 * HTTP response.
 */
public class HTTPResponse {


	private final int statusCode;


	private ContentType contentType;


	private String body;


	public HTTPResponse(final int statusCode) {
		this.statusCode = statusCode;
	}


	public int getStatusCode() {
		return statusCode;
	}


	public ContentType getEntityContentType() {
		return contentType;
	}


	public void setEntityContentType(final ContentType contentType) {
		this.contentType = contentType;
	}


	public String getBody() {
		return body;
	}


	public void setBody(final String body) {
		this.body = body;
	}
}
