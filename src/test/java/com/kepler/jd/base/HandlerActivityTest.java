/*
 * Checks under Robolectric that a HandlerActivity subclass exposes a Handler bound to the main
 * looper. It also checks that each get returns the same instance, that posted work runs on the
 * main thread, and that get returns whatever handler was set last.
 */
package com.kepler.jd.base;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HandlerActivityTest {

	/**
	 * An empty subclass, so Robolectric builds and starts an activity whose behaviour is
	 * HandlerActivity's alone.
	 */
	public static class PageActivity extends HandlerActivity {
	}

	@Test
	public void handlerRunsOnTheMainLooperAndIsKept() {
		PageActivity activity = Robolectric.buildActivity(PageActivity.class).setup().get();
		Handler handler = activity.getmHandler();
		assertSame(Looper.getMainLooper(), handler.getLooper());
		assertSame(handler, activity.getmHandler());

		final AtomicBoolean ranOnMain = new AtomicBoolean();
		handler.post(new Runnable() {
			@Override
			public void run() {
				ranOnMain.set(Looper.myLooper() == Looper.getMainLooper());
			}
		});
		// Runs the tasks queued on the main looper now, so the assertion below sees what the
		// runnable recorded.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ranOnMain.get());

		Handler other = new Handler(Looper.getMainLooper());
		activity.setmHandler(other);
		assertSame(other, activity.getmHandler());
		assertNotSame(handler, activity.getmHandler());
	}
}
