package com.kepler.jd.sdk.net.task;

import android.os.Handler;
import android.os.Looper;

import com.kepler.jd.sdk.net.BaseRequest;
import com.kepler.jd.sdk.net.Response;

public class AsyncRequest extends BaseRequest {

	/**
	 * Field initialisers run right after super(url), so task is set before prepare() uses it.
	 */
	RequestTask task = new RequestTask(this);
	
	public AsyncRequest(String url){
		super(url);
		prepare();
	}

	/**
	 * An AsyncTask can execute only once, so each AsyncRequest sends exactly one request.
	 */
	@Override
	protected void prepare() {
		super.prepare();
		// Start once the caller's code has returned, so that the cookie, method and body it sets are sent.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				task.execute();
			}
		});
	}

	@Override
	public void onResponse(Response response) {
		super.onResponse(response);
		if(listener != null){
			listener.onResponse(response);
		}
	}
	
}
