/*
 * Logs at info level, tagged with the simple name of the given class.
 */
package com.obnebex.peweb.utils;

import android.util.Log;

public class LogUtil {

	public static void info(Class<?> clazz, String msg) {
		Log.i(clazz.getSimpleName(), msg);
	}
}
