/*
 * Checks that CrashReporter logs nothing under JdCrashController while debugEnabled is off. With
 * it on, each report must log one entry: an exception is passed through as the same throwable, and
 * a text report becomes a throwable whose message is the key, two underscores, then the text.
 */
package com.kepler.jd.sdk.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.kepler.jd.sdk.config.RuntimeFlags;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

	@After
	public void debugOff() {
		// debugEnabled is static, so it is switched off after each test.
		RuntimeFlags.debugEnabled = false;
	}

	@Test
	public void reportsReachTheCrashServiceOnlyWhileDebugIsOn() {
		IllegalStateException failure = new IllegalStateException("boom");
		CrashReporter.reportException(failure, "k1");
		CrashReporter.reportException("lost", "k2");
		assertTrue(ShadowLog.getLogsForTag("JdCrashController").isEmpty());

		RuntimeFlags.debugEnabled = true;
		CrashReporter.reportException(failure, "k1");
		CrashReporter.reportException("lost", "k2");
		List<LogItem> logs = ShadowLog.getLogsForTag("JdCrashController");
		assertEquals(2, logs.size());
		assertSame(failure, logs.get(0).throwable);
		assertEquals("k2__lost", logs.get(1).throwable.getMessage());
	}
}
