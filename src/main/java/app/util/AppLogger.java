package app.util;

import android.util.Log;

/**
 * Log helpers: builder starts a message, error logs a failure.
 */
public final class AppLogger {

	private static final String TAG = "VpnClient";

	/**
	 * @return a StringBuilder holding the text, for callers to append to
	 */
	public static StringBuilder builder (String text) { return new StringBuilder (text); }

	public static void error (String message, Throwable e) { Log.e (TAG, message, e); }

}
