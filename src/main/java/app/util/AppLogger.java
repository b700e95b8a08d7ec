/*
 * Sends an error message and its throwable to the Android log under one fixed tag.
 */
package app.util;

import android.util.Log;

/**
 * Logs the app's failures.
 */
public final class AppLogger {

	private static final String TAG = "VpnClient";

	public static void error (String message, Throwable e) { Log.e (TAG, message, e); }

}
