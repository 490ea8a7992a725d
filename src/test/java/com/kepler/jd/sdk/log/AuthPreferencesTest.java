/*
 * Checks that AuthPreferences reads back a written string and long, keeps them in the private
 * SharedPreferences file auth_shared, and returns an empty string and 0 for keys never written.
 */
package com.kepler.jd.sdk.log;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthPreferencesTest {

	@Test
	public void keepsWhatIsWrittenAndDefaultsWhatIsNot() {
		Context context = RuntimeEnvironment.getApplication();
		AuthPreferences prefs = AuthPreferences.getInstance();
		prefs.putString(context, "pin", "abc");
		prefs.putLong(context, "time", 42L);
		assertEquals("abc", prefs.getString2(context, "pin"));
		assertEquals(42L, prefs.getLong2(context, "time"));
		// Reads the file directly to pin down the preferences name and mode the class uses.
		assertEquals(42L, context.getSharedPreferences("auth_shared", Context.MODE_PRIVATE).getLong("time", 0));
		assertEquals("", prefs.getString2(context, "never"));
		assertEquals(0L, prefs.getLong2(context, "never"));
	}
}
