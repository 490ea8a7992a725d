/*
 * Receives the single Response of a request; AsyncRequest calls it from its onResponse.
 */
package com.kepler.jd.sdk.net;

public interface ResponseCallback {

	public void onResponse(Response response);

}
