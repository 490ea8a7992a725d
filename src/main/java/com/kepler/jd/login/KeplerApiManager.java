package com.kepler.jd.login;

import android.content.Context;

public class KeplerApiManager {

	private static final KeplerApiManager INSTANCE = new KeplerApiManager();

	private Context applicationContext;

	private KeplerApiManager() {
	}

	public static KeplerApiManager getWebViewService() {
		return INSTANCE;
	}

	/** The SDK's start. */
	public static void init(Context context) {
		INSTANCE.applicationContext = context.getApplicationContext();
	}

	public Context getApplicatonContext() {
		return applicationContext;
	}

}
