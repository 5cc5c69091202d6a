/*
 * Reads the app's own version code and version name from its package info.
 */
package com.bellenor.tt.cg.an.lib.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppUtils {
	public static int getAppVersionCode(Context context) {
		return getPackageInfo(context).versionCode;
	}

	public static String getAppVersionName(Context context) {
		return getPackageInfo(context).versionName;
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// The checked exception is rethrown unchecked, so the public getters declare no
			// exception and fail loudly instead of returning a default.
			throw new RuntimeException(e);
		}
	}
}
