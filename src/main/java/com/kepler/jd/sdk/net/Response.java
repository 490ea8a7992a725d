/*
 * Holds the result of one HttpTransport call: the decoded body, a MIME and ENCODING header map
 * that can be null, and the status code. Only the body has a getter.
 */
package com.kepler.jd.sdk.net;

import java.util.Map;

public class Response {

	public static enum HeaderKey{
		MIME,
		ENCODING;
	}
	
	private String body;
	private Map<HeaderKey, String> headers;
	private int statusCode;
	
	public Response(String bodyString, Map<HeaderKey, String> headers, int statusCode) {
		this.body = bodyString;
		this.headers = headers;
		this.statusCode = statusCode;
	}
	
	public String getBody() {
		return body;
	}
}
