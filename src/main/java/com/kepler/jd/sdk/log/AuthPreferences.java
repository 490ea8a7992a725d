/*
 * Wraps the private SharedPreferences file "auth_shared" behind a singleton. Each call opens that
 * file through the given Context, writes go through apply(), and reads return 0 or "" for missing
 * keys.
 */
package com.kepler.jd.sdk.log;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

@SuppressLint("NewApi") 
public class AuthPreferences {

	private AuthPreferences() {
	}

	public static final AuthPreferences getInstance() {
		return SingletonHolder.instance;
	}

	/**
	 * The holder class is loaded only on the first getInstance call, which creates the single
	 * instance lazily and thread-safely.
	 */
	private static final class SingletonHolder {
		private static AuthPreferences instance = new AuthPreferences();
	}

	public void putString(Context context, String key, String value) {
		SharedPreferences.Editor editor = context.getSharedPreferences("auth_shared",
				Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		// apply() updates the in-memory values at once and writes to disk in the background, so a
		// later read in the same process sees the new value.
		editor.apply();
	}

	public void putLong(Context context, String key, long value) {
		SharedPreferences.Editor editor = context.getSharedPreferences("auth_shared",
				Context.MODE_PRIVATE).edit();
		editor.putLong(key, value);
		editor.apply();
	}

	public long getLong2(Context context, String key) {
		SharedPreferences settings = context.getSharedPreferences(
				"auth_shared", Context.MODE_PRIVATE);
		// A missing key and a stored 0 both return 0; a key holding another type throws
		// ClassCastException.
		return settings.getLong(key, 0);
	}

	public void putInt(Context context, String key, int value) {
		SharedPreferences.Editor editor = context.getSharedPreferences("auth_shared",
				Context.MODE_PRIVATE).edit();
		editor.putInt(key, value);
		editor.apply();
	}

	public String getString2(Context context, String key) {
		SharedPreferences settings = context.getSharedPreferences(
				"auth_shared", Context.MODE_PRIVATE);
		// A missing key returns "", not null.
		return settings.getString(key, "");
	}

}
