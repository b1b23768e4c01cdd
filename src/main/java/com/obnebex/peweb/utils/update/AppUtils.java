/*
 * Reads this app's own package info; if the lookup fails, the version code falls back to 0 and the
 * package name to an empty string.
 */
package com.obnebex.peweb.utils.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppUtils {

	private static PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	}

	public static int getVersionCode(Context context) {
		try {
			return getPackageInfo(context).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public static String getPackageName(Context context) {
		try {
			return getPackageInfo(context).packageName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
