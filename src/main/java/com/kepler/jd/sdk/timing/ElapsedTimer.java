/*
 * Logs how many milliseconds have passed since construction when SdkSettings.timingEnabled is on.
 */
package com.kepler.jd.sdk.timing;

import com.kepler.jd.module.util.Logger;

import java.util.Date;

public class ElapsedTimer {

	String name;
	long startMillis;

	public ElapsedTimer(String name) {
		// Name and start time are set only if the flag is on at construction.
		if (SdkSettings.timingEnabled) {
			this.name = name;
			this.startMillis = new Date().getTime();
		}
	}

	public void log(String l) {
		if (SdkSettings.timingEnabled) {
			Logger.log("suwg", name + "消耗" + (new Date().getTime() - startMillis)
					+ "  " + l);
		}
	}
}
