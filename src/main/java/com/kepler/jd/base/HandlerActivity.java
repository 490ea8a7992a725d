/*
 * Activity base that hands out one Handler on the main looper, created on the first getmHandler
 * call unless setmHandler supplied another; subclasses reach it through the field.
 */
package com.kepler.jd.base;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

public class HandlerActivity extends Activity {
	protected volatile Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public Handler getmHandler() {
		if (handler == null)
			handler = new Handler(getMainLooper());

		return handler;
	}

	public void setmHandler(Handler handler) {
		this.handler = handler;
	}

}
