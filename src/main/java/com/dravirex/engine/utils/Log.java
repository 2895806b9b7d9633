/*
 * Thin wrapper over android.util.Log that runs each message through String.format with the extra
 * arguments before logging. The enabled flag gates every call; when it is false, each method
 * returns 0 without logging.
 */
package com.dravirex.engine.utils;

public class Log {

	public static final int VERBOSE = android.util.Log.VERBOSE;
	public static final int DEBUG = android.util.Log.DEBUG;
	
	private static final Boolean enabled = true;

	private static final String EMPTY = "";

	public static int v(String tag, String message, Object... obj) {
		return enabled ? android.util.Log.v(tag, format(message, obj)) : 0;
	}

	public static int w(String tag, String message, Object... obj) {
		return enabled ? android.util.Log.w(tag, format(message, obj)) : 0;
	}

	public static int i(String tag, String message, Object... obj) {
		return enabled ? android.util.Log.i(tag, format(message, obj)) : 0;
	}

	public static int e(String tag, String message, Object... obj) {
		return enabled ? android.util.Log.e(tag, format(message, obj)) : 0;
	}

	public static int d(String tag, String message, Object... obj) {
		return enabled ? android.util.Log.d(tag, format(message, obj)) : 0;
	}

	private static String format(String message, Object... obj) {
		// A null message becomes the empty format. If formatting throws, for example on "done
		// 100%" with its lone percent sign, the empty format is used instead, so an empty line is
		// logged in place of the text.
		try {
			message = String.format(message == null ? EMPTY : message, obj);
			return message;
		} catch (RuntimeException e) {
			message = String.format(EMPTY, message);
			return message;
		}
	}
	
	public static int w(String tag, Throwable tr) {
		return enabled ? android.util.Log.w(tag, tr) : 0;
	}
	
	public static boolean isLoggable(String tag, int level) {
		return android.util.Log.isLoggable(tag, level);
	}
}
