/*
 * Runs a BaseRequest through a new HttpTransport inside doInBackground, off the main thread.
 * onPostExecute then passes the Response to the request's onResponse on the main thread. If the
 * task is cancelled, AsyncTask calls onCancelled instead, which goes to an empty hook.
 */
package com.kepler.jd.sdk.net.task;

import android.os.AsyncTask;

import com.kepler.jd.sdk.net.BaseRequest;
import com.kepler.jd.sdk.net.HttpTransport;
import com.kepler.jd.sdk.net.Response;

public class RequestTask extends AsyncTask<Void, Void, Response> {
	
	private BaseRequest request;
	private HttpTransport transport;
	
	public RequestTask(BaseRequest request) {
		this.request = request;
	}

	@Override
	protected Response doInBackground(Void... params) {
		return sendRequest(params);
	}
	
	@Override
	protected void onCancelled(Response result) {
		onCancelledResult(result);
	}
	
	@Override
	protected void onPostExecute(Response result) {
		deliverResult(result);
	}

	protected Response sendRequest(Void... params) {
		if (null == request) {
			return null;
		} else {
			// A new transport per run; an AsyncTask can execute only once anyway.
			transport = new HttpTransport(request);
			return transport.execute();
		}
	}

	protected void deliverResult(Response response) {
		request.onResponse(response);
	}

	protected void onCancelledResult(Response result) {

	}

}
