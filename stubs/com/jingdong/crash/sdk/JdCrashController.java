/*
 * Stand-in for the crash-report service's client library, which can't be had here: it writes each
 * exception it is given to the log instead of sending it.
 */
package com.jingdong.crash.sdk;

import android.util.Log;

public class JdCrashController {

	public static void postCatchedException(Throwable t) {
		Log.e("JdCrashController", String.valueOf(t), t);
	}

}
