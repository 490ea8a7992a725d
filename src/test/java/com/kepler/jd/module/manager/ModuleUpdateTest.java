/*
 * Exercises the module update path end to end under Robolectric against a local
 * ModuleUpdateServer. KeplerApiManager.init loads modules from disk and starts a check that
 * downloads the offered zips, and ModuleRegistry.findFile then maps a page url to a path under
 * FileUtil's root. Helpers build metadata.xml and module zips from uri, text pairs, wait for the
 * update thread, and resolve and read pages. Each test starts with an empty registry and the
 * checker pointed at a fresh server over plain http, and the static flags a test changes are reset
 * afterwards.
 */
package com.kepler.jd.module.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.kepler.jd.login.KeplerApiManager;
import com.kepler.jd.module.server.ModuleUpdateServer;
import com.kepler.jd.module.util.FileUtil;
import com.kepler.jd.sdk.config.RuntimeFlags;
import com.kepler.jd.sdk.log.AuthPreferences;
import com.kepler.jd.sdk.timing.SdkSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

@RunWith(RobolectricTestRunner.class)
public class ModuleUpdateTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ModuleUpdateServer server;
	private Context context;

	/** The url under which a module's page is listed in its metadata.xml. */
	static String url(String module, String uri) {
		return "http://pages.example/" + module + "/" + uri;
	}

	/** metadata.xml of a module whose pages are given as uri, text pairs. */
	static String metadata(String module, String version, String... pages) {
		StringBuilder xml = new StringBuilder("<module name=\"" + module + "\" version=\"" + version + "\">");
		// Pages come in pairs, so i steps by two. Each md5 is the hash of the page's UTF-8 text,
		// and the registry test relies on that hash to reject a page whose text differs.
		for (int i = 0; i < pages.length; i += 2) {
			xml.append("<url value=\"").append(url(module, pages[i])).append("\" uri=\"").append(pages[i])
					.append("\" md5=\"").append(ModuleUpdateServer.md5(pages[i + 1].getBytes(StandardCharsets.UTF_8)))
					.append("\" mime=\"text/html\" encoding=\"utf-8\" module=\"").append(module)
					.append("\" updtime=\"1\"/>");
		}
		return xml.append("</module>").toString();
	}

	/** Writes a zip of name, text pairs. */
	static File zip(File file, String... entries) throws IOException {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		for (int i = 0; i < entries.length; i += 2) {
			out.putNextEntry(new ZipEntry(entries[i]));
			out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
		}
		out.close();
		return file;
	}

	/** A module's zip: its metadata.xml and its pages, given as uri, text pairs. */
	static File moduleZip(File file, String module, String version, String... pages) throws IOException {
		// Two slots more than the pages, so metadata.xml comes first and each page follows under
		// its uri; one page makes four entries: metadata.xml, its xml, index.html, its text.
		String[] entries = new String[pages.length + 2];
		entries[0] = "metadata.xml";
		entries[1] = metadata(module, version, pages);
		System.arraycopy(pages, 0, entries, 2, pages.length);
		return zip(file, entries);
	}

	/** Waits until the update that UpdateChecker started, if any, has ended. */
	static void awaitUpdate() throws InterruptedException {
		// The update runs on its own thread, found by its name prefix; if no such thread is alive
		// at this moment, this returns at once.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("Sdk getUpdate zip")) {
				thread.join();
			}
		}
	}

	/** The path that findFile gives for a module's page, or null when it finds none. */
	static String found(String module, String uri) {
		StringBuffer path = new StringBuffer();
		// findFile writes the relative path into the buffer and returns null when the page is not
		// found, e.g. shop/1.0/index.html for the shop module's index.html.
		return ModuleRegistry.findFile(url(module, uri), path) == null ? null : path.toString();
	}

	static String read(String path) throws IOException {
		// Paths are relative to FileUtil's root, so init must already have given the SDK its
		// Context.
		return new String(Files.readAllBytes(new File(FileUtil.getRootDir(), path).toPath()), StandardCharsets.UTF_8);
	}

	@Before
	public void pointTheUpdateAtTheServer() throws IOException {
		// The registry is static and outlives each test, so it is emptied to keep an earlier
		// test's modules out of the lookups.
		ModuleRegistry.modules.clear();
		server = new ModuleUpdateServer();
		RuntimeFlags.httpEnabled = true;
		// The checker is a shared singleton, so each test points its httpUrl at that test's own
		// server.
		UpdateChecker.getInstance().httpUrl = server.updateUrl();
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopTheServer() {
		server.stop();
		// Resets the static flags a test may set, so the next test starts with http off, crash
		// reports off and downloads deleted after unpacking.
		RuntimeFlags.httpEnabled = false;
		RuntimeFlags.debugEnabled = false;
		SdkSettings.keepDownloads = false;
	}

	private void offer(String module, String version, boolean useCache, String... pages) throws Exception {
		server.offer(module, version, moduleZip(tmp.newFile(), module, version, pages), null, useCache);
	}

	/** Checks again as if the interval had passed since the last success. */
	private void checkAgain() throws InterruptedException {
		// Sets the stored time of the last successful check to zero, so the next check runs at
		// once instead of waiting out the interval.
		AuthPreferences.getInstance().putLong(context, "timeforStaticRes", 0);
		UpdateChecker.getInstance().checkForUpdate();
		awaitUpdate();
	}

	@Test
	public void initInstallsTheOfferedModuleAndAsksOnceAnInterval() throws Exception {
		// Denies the phone-state permission and clears the checker's cached request parameters;
		// the module must still install.
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		UpdateChecker.getInstance().cachedParams = null;
		offer("shop", "1.0", true, "index.html", "<p>shop</p>");
		KeplerApiManager.init(context);
		awaitUpdate();
		assertEquals("shop/1.0/index.html", found("shop", "index.html"));
		assertEquals("<p>shop</p>", read("shop/1.0/index.html"));
		// With keepDownloads off, the downloaded zip must be gone after unpacking.
		assertFalse(new File(FileUtil.getRootDir(), "shop-1.0.zip").exists());
		assertTrue(AuthPreferences.getInstance().getLong2(context, "timeforStaticRes") > 0);

		// A second init within the interval must not reach the server, so the request count must
		// not change.
		int asked = server.requests.size();
		KeplerApiManager.init(context);
		awaitUpdate();
		assertEquals(asked, server.requests.size());
	}

	@Test
	public void newerVersionsUpdateFullyOrIncrementallyAndTheSameVersionIsLeft() throws Exception {
		offer("inc", "1.0", true, "a.html", "A", "b.html", "B");
		offer("full", "1.0", true, "f.html", "F");
		offer("same", "1.0", true, "s.html", "S");
		KeplerApiManager.init(context);
		awaitUpdate();

		// Holds only the changed b.html beside the new metadata and is offered with the full 1.1
		// zip; the checker must fetch only this one and still end up with both pages in inc/1.1.
		File incremental = zip(tmp.newFile(), "metadata.xml", metadata("inc", "1.1", "a.html", "A", "b.html", "B2"),
				"b.html", "B2");
		server.offer("inc", "1.1", moduleZip(tmp.newFile(), "inc", "1.1", "a.html", "A", "b.html", "B2"),
				incremental, true);
		offer("full", "2.0", true, "f.html", "F2");
		// Keeping downloads lets the test find full-2.0.zip in the root afterwards.
		SdkSettings.keepDownloads = true;
		checkAgain();

		File root = FileUtil.getRootDir();
		assertTrue(server.requests.contains("GET /zips/inc-1.1-incremental.zip"));
		assertFalse(server.requests.contains("GET /zips/inc-1.1.zip"));
		assertEquals("A", read("inc/1.1/a.html"));
		assertEquals("B2", read("inc/1.1/b.html"));
		assertFalse(new File(root, "inc/1.0").exists());
		assertEquals("inc/1.1/b.html", found("inc", "b.html"));

		assertEquals("F2", read("full/2.0/f.html"));
		assertFalse(new File(root, "full/1.0").exists());
		assertTrue(new File(root, "full-2.0.zip").exists());

		// same stays at 1.0 on the server, so its zip must be fetched only once, by the first
		// check.
		assertEquals(1, Collections.frequency(server.requests, "GET /zips/same-1.0.zip"));
		assertEquals("same/1.0/s.html", found("same", "s.html"));
	}

	@Test
	public void aModuleTheServerNoLongerCachesIsNotFound() throws Exception {
		offer("shop", "1.0", true, "index.html", "x");
		KeplerApiManager.init(context);
		awaitUpdate();
		// Offers the same version again with the cache flag off.
		offer("shop", "1.0", false, "index.html", "x");
		checkAgain();
		assertFalse(ModuleRegistry.findModule("shop").isUseCache());
		assertNull(found("shop", "index.html"));
	}

	@Test
	public void failuresInstallNothingAndAreReported() throws Exception {
		RuntimeFlags.debugEnabled = true;
		File zip = moduleZip(tmp.newFile(), "shop", "1.0", "index.html", "x");
		server.offer("shop", "1.0", zip, null, true);
		// Rewrites the zip after the server has listed it, so its content no longer matches the
		// listed md5 and the download must be rejected.
		moduleZip(zip, "shop", "1.0", "index.html", "changed after it was listed");
		KeplerApiManager.init(context);
		awaitUpdate();
		assertTrue(server.requests.contains("GET /zips/shop-1.0.zip"));
		assertNull(ModuleRegistry.findModule("shop"));
		File root = FileUtil.getRootDir();
		assertFalse(new File(root, "shop").exists());
		assertFalse(new File(root, "shop-1.0.zip").exists());

		// The server does not serve this path, so the check gets a 404; with debugEnabled on, the
		// report must appear under the JdCrashController tag with the status line.
		UpdateChecker.getInstance().httpUrl = server.updateUrl().replace("upgrade", "missing");
		checkAgain();
		boolean reported = false;
		for (LogItem item : ShadowLog.getLogsForTag("JdCrashController")) {
			reported |= item.msg.contains("2016_4_22_17_18__module服务器信息获取失败HTTP/1.1 404");
		}
		assertTrue(reported);

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the check must send nothing and must log under the zip no net
		// tag.
		shadowOf(cm).setActiveNetworkInfo(null);
		int asked = server.requests.size();
		checkAgain();
		assertEquals(asked, server.requests.size());
		assertFalse(ShadowLog.getLogsForTag("zip no net").isEmpty());
	}

	@Test
	public void registryReadsTheNewestVersionAndDropsFilesThatDoNotMatch() throws Exception {
		// init here only gives the SDK its Context, so the root can be resolved.
		KeplerApiManager.init(context);
		awaitUpdate();
		File root = FileUtil.getRootDir();
		// 1.10 must win over 1.2 although it sorts first as text, so the expected choice compares
		// versions number by number.
		write(root, "news/1.2/metadata.xml", metadata("news", "1.2", "old.html", "O"));
		write(root, "news/1.2/old.html", "O");
		write(root, "news/1.10/metadata.xml", metadata("news", "1.10", "a.html", "A", "b.html", "B", "c.html", "C"));
		write(root, "news/1.10/a.html", "A");
		// b.html no longer matches its metadata hash and c.html is missing, so only a.html may be
		// found.
		write(root, "news/1.10/b.html", "tampered");

		ModuleRegistry.loadAll();
		assertEquals("1.10", ModuleRegistry.findModule("news").getVersion());
		assertEquals("news/1.10/a.html", found("news", "a.html"));
		assertNull(found("news", "b.html"));
		assertNull(found("news", "c.html"));
		assertNull(found("news", "old.html"));
	}

	private static void write(File root, String path, String text) throws IOException {
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
