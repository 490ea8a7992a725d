package com.kepler.jd.sdk.timing;

/**
 * Both flags start off. The tests turn keepDownloads on and reset it afterwards.
 */
public class SdkSettings {

	/** Keep a module's downloaded zip after it is unpacked. */
	public static boolean keepDownloads = false;

	/** ElapsedTimer logs only while this is on. */
	public static boolean timingEnabled = false;

}
