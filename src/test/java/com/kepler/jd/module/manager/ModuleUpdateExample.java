package com.kepler.jd.module.manager;

import android.content.Context;

import com.kepler.jd.login.KeplerApiManager;
import com.kepler.jd.module.server.ModuleUpdateServer;
import com.kepler.jd.sdk.config.RuntimeFlags;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

/**
 * The library's example: the SDK starts, fetches a module from the update server (the stand-in in
 * stubs/) and serves its page from the offline cache. Run it with
 * {@code mvn -q test -Dtest=ModuleUpdateExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleUpdateExample {

	@Test
	public void run() throws Exception {
		String page = "<h1>Hello from the module cache</h1>";
		File zip = File.createTempFile("welcome", ".zip");
		zip.deleteOnExit();
		ModuleUpdateTest.moduleZip(zip, "welcome", "1.0", "index.html", page);

		ModuleUpdateServer server = new ModuleUpdateServer();
		// null means there is no incremental zip; true means the module uses the cache.
		server.offer("welcome", "1.0", zip, null, true);
		// The local server speaks plain http, so http is switched on and the update url points at
		// it.
		RuntimeFlags.httpEnabled = true;
		UpdateChecker.getInstance().httpUrl = server.updateUrl();

		Context context = RuntimeEnvironment.getApplication();
		KeplerApiManager.init(context);
		// init only starts the update on a worker thread, so wait for it before looking up the
		// page.
		ModuleUpdateTest.awaitUpdate();
		server.stop();

		String path = ModuleUpdateTest.found("welcome", "index.html");
		// A failed update prints the captured SDK log and ends without any assertion.
		if (path == null) {
			System.out.println("The update failed; the SDK logged:");
			for (LogItem item : ShadowLog.getLogs()) {
				System.out.println("  " + item.tag + ": " + item.msg);
			}
			return;
		}
		System.out.println("findFile(" + ModuleUpdateTest.url("welcome", "index.html") + ") -> " + path);
		System.out.println(ModuleUpdateTest.read(path));
	}
}
