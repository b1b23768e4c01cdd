/*
 * Reads and writes single string or int values in a private SharedPreferences file, whose name is
 * passed on each call.
 */
package com.obnebex.peweb.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtil {

	private static SharedPreferences getPreferences(Context context, String name) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public static String getValue(Context context, String name, String key, String defValue) {
		return getPreferences(context, name).getString(key, defValue);
	}

	public static int getValue(Context context, String name, String key, int defValue) {
		// A key stored as a string makes getInt throw ClassCastException.
		return getPreferences(context, name).getInt(key, defValue);
	}

	public static void saveValue(Context context, String name, String key, String value) {
		// commit writes synchronously, blocking until the value is stored; its boolean result is
		// not checked.
		getPreferences(context, name).edit().putString(key, value).commit();
	}

	public static void saveValue(Context context, String name, String key, int value) {
		getPreferences(context, name).edit().putInt(key, value).commit();
	}
}
