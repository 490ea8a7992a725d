/*
 * Carries what HttpTransport reads to send a request: URL, method, body and cookie. It also holds
 * a listener, and prepare and onResponse are empty hooks for subclasses.
 */
package com.kepler.jd.sdk.net;

public class BaseRequest {

	protected String url;
	protected ResponseCallback listener;
	
	/**
	 * HttpTransport sends a POST only when this is exactly "post"; null or any other value gives a
	 * GET.
	 */
	protected String method;
	protected byte[] body;
	protected String cookie;
	
	public void setListener(ResponseCallback listener) {
		this.listener = listener;
	}
	
	public BaseRequest(String url) {
		this.url = url;
	}
	
	public void onResponse(Response response){
		
	}
	
	protected void prepare(){
		
	}

	public String getUrl() {
		return url;
	}

	public String getMethod() {
		return method;
	}

	public byte[] getBody() {
		return body;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public String getCookie() {
		return cookie;
	}
	
}
