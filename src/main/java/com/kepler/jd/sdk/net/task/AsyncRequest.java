package com.kepler.jd.sdk.net.task;

import com.kepler.jd.sdk.net.BaseRequest;
import com.kepler.jd.sdk.net.Response;

public class AsyncRequest extends BaseRequest {

	RequestTask task = new RequestTask(this);
	
	public AsyncRequest(String url){
		super(url);
		prepare();
	}

	@Override
	protected void prepare() {
		super.prepare();
		task.execute();
	}

	@Override
	public void onResponse(Response response) {
		super.onResponse(response);
		if(listener != null){
			listener.onResponse(response);
		}
	}
	
}
