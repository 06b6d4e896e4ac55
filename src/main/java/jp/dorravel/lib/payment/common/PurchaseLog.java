/*
 * Static logging wrapper for the payment code, with its tag and on/off flag shared by every
 * caller. Calls do nothing unless logging is enabled. Each message is formatted if needed, gets a
 * suffix from getSourceTag appended, and goes to android.util.Log at debug, warn or error level.
 */
package jp.dorravel.lib.payment.common;

import android.content.Context;
import android.util.Log;

public class PurchaseLog {
	private static String TAG = "PurchaseLog";
	/**
	 * Off by default: until setEnableLog(true) is called, every log method returns -1 without
	 * formatting anything.
	 */
	private static boolean ENABLE_LOG = false;

	public static void setEnableLog(boolean enable) {
		ENABLE_LOG = enable;
	}
	
	public static boolean isEnableLog() {
		return ENABLE_LOG;
	}
	
	public static void setTag(Context context) {
		TAG = context.getPackageName();
	}

	public static  int logd(String format, Object... formatObject) {
		if(!ENABLE_LOG) return -1;
		
		// With no arguments the text is logged as is, so a message like "100%" is not passed to
		// String.format, which would throw on the lone '%'.
		if(formatObject == null || formatObject.length <= 0) {
			return _logd(format);
		}
		return _logd(String.format(format, formatObject));
	}
	
	public static  int logw(String format, Object... formatObject) {
		if(!ENABLE_LOG) return -1;
		
		if(formatObject == null || formatObject.length <= 0) {
			return _logw(format);
		}
		return _logw(String.format(format, formatObject));
	}
	
	public static  int loge(String format, Object... formatObject) {
		if(!ENABLE_LOG) return -1;
		
		if(formatObject == null || formatObject.length <= 0) {
			return _loge(format);
		}
		return _loge(String.format(format, formatObject));
	}

	private static int _logd(String s) {
		// The int from Log is passed back unchanged through the public log methods.
		return Log.d(TAG, s + getSourceTag(3));
	}
	
	private static int _logw(String s) {
		return Log.w(TAG, s + getSourceTag(3));
	}
	
	private static int _loge(String s) {
		return Log.e(TAG, s + getSourceTag(3));
	}
	
	private static int steplog(String s) {
		new SourceInfo(1);
		
		return 0;
	}
	
	public static String getSourceTag(int stackLevel) {
		SourceInfo s = new SourceInfo(stackLevel);
		return s.getConsoleLogFormat();
	}
	
}
