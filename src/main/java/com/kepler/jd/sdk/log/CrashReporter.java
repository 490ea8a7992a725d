/*
 * Sends caught exceptions to the crash controller only while RuntimeFlags.debugEnabled is true;
 * otherwise both methods do nothing.
 */
package com.kepler.jd.sdk.log;

import com.jingdong.crash.sdk.JdCrashController;
import com.kepler.jd.sdk.config.RuntimeFlags;

public class CrashReporter {
	public static void reportException(Throwable t,String key){
		if(RuntimeFlags.debugEnabled)	
			JdCrashController.postCatchedException(t);
	}
	public static void reportException(String message,String key){
		
		// Key and message are joined into one exception, e.g. key "login" and message "timeout"
		// give "login__timeout"; the Throwable overload ignores its key.
		if(RuntimeFlags.debugEnabled)	
			JdCrashController.postCatchedException(new Exception(key+"__"+message));
	}

}
