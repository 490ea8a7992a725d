/*
 * Robolectric tests of ElapsedTimer and RequestTimer that read their output from ShadowLog under
 * the tag "suwg". ElapsedTimer logs only while the static SdkSettings.timingEnabled is true. That
 * flag is reset after every test so it cannot leak into the next one.
 */
package com.kepler.jd.sdk.timing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

@RunWith(RobolectricTestRunner.class)
public class TimingTest {

	@After
	public void timingOff() {
		SdkSettings.timingEnabled = false;
	}

	/**
	 * Messages come back in the order they were logged, which the index checks below depend on.
	 */
	private static List<String> logged() {
		List<String> lines = new ArrayList<String>();
		for (LogItem item : ShadowLog.getLogsForTag("suwg")) {
			lines.add(item.msg);
		}
		return lines;
	}

	@Test
	public void elapsedTimerLogsOnlyWhileTimingIsOn() {
		new ElapsedTimer("load").log("page");
		assertTrue(logged().isEmpty());

		SdkSettings.timingEnabled = true;
		new ElapsedTimer("load").log("page");
		List<String> lines = logged();
		assertEquals(1, lines.size());
		assertTrue(lines.get(0), lines.get(0).matches("load消耗\\d+  page"));
	}

	@Test
	public void requestTimerLogsStartRedirectAndTotal() {
		// This test never turns timingEnabled on, yet RequestTimer still logs.
		RequestTimer timer = new RequestTimer();
		timer.start("http://a/");
		timer.end("http://a/");
		timer.recordShouldOverride("http://b/");
		timer.end("http://b/");
		// Trace: the first end of a gives "should E:", recordShouldOverride gives "shouldov:--",
		// the end of b gives a "302完成" line, and the final end of a gives a second "302完成" line
		// plus the total, six lines in all.
		timer.end("http://a/");
		List<String> lines = logged();
		assertEquals("start:--http://a/", lines.get(0));
		assertTrue(lines.get(1), lines.get(1).startsWith("should E:"));
		assertTrue(lines.get(2), lines.get(2).startsWith("shouldov:--"));
		assertTrue(lines.get(3), lines.get(3).matches("302完成:--\\d+  http://b/"));
		assertTrue(lines.get(4), lines.get(4).startsWith("302完成:--"));
		assertTrue(lines.get(5), lines.get(5).matches("总共结束\\d+"));
		assertEquals(6, lines.size());
	}
}
