package com.kepler.jd.login;

import android.content.Context;

import com.kepler.jd.module.manager.ModuleRegistry;
import com.kepler.jd.module.manager.UpdateChecker;

public class KeplerApiManager {

	private static final KeplerApiManager INSTANCE = new KeplerApiManager();

	private Context applicationContext;

	private KeplerApiManager() {
	}

	public static KeplerApiManager getWebViewService() {
		return INSTANCE;
	}

	/** The SDK's start: loads the modules on disk, then checks the server for newer ones. */
	public static void init(Context context) {
		// This must come before loadAll, because FileUtil.getRootDir reads this Context and
		// returns null while it is unset.
		INSTANCE.applicationContext = context.getApplicationContext();
		ModuleRegistry.loadAll();
		UpdateChecker.getInstance().checkForUpdate();
	}

	public Context getApplicatonContext() {
		return applicationContext;
	}

}
