/*
 * Singleton holding fixed SDK settings; the update check interval is 2 × 60 × 60 = 7200 seconds.
 */
package com.kepler.jd.sdk.log;

public class SdkConfig {

	private static final SdkConfig INSTANCE = new SdkConfig();

	/** Seconds between two module update checks. */
	private static final long UPDATE_INTERVAL = 2 * 60 * 60;

	private SdkConfig() {
	}

	public static SdkConfig getInstance() {
		return INSTANCE;
	}

	public long getUpdateInterval() {
		return UPDATE_INTERVAL;
	}

}
