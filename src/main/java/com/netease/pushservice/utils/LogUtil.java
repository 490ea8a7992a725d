/*
 * Logging helpers: a class's simple name serves as its log tag, and errors are logged at error
 * level with their throwable.
 */
package com.netease.pushservice.utils;

import android.util.Log;

public class LogUtil {

	public static String makeLogTag(Class<?> cls) {
		return cls.getSimpleName();
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}

}
