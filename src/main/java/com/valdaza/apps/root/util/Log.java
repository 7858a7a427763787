package com.valdaza.apps.root.util;

/**
 * Logging for the root layer; hands on to android.util.Log.
 */
public final class Log {

	private Log() {
	}

	public static int e(String tag, String msg, Throwable tr) {
		// Returns what android.util.Log.e returns, the number of bytes written.
		return android.util.Log.e(tag, msg, tr);
	}
}
