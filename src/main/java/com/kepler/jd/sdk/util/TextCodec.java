package com.kepler.jd.sdk.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class TextCodec {

	/** The SDK version as the update request carries it: Base64 of its UTF-8 bytes. */
	public static String encodeVersion(String version) {
		// NO_WRAP keeps the result on one line, so "1.0" becomes "MS4w". A null version throws.
		return Base64.encodeToString(version.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

}
