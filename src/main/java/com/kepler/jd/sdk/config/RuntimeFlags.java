package com.kepler.jd.sdk.config;

public class RuntimeFlags {

	/** Crash reports reach the crash service only while this is on. */
	public static boolean debugEnabled;

	/** Set by the SDK's caller: module updates go over plain http instead of https. */
	public static boolean httpEnabled;

	/**
	 * The flag is read on each call, so a change applies to the next update check.
	 */
	public static boolean useHttp() {
		return httpEnabled;
	}

}
