/*
 * Passes one Parcelable back as an activity result and reads it again. Both helpers use the same
 * private extra key, so the sender and the receiver must both go through this class.
 */
package com.bellenor.tt.cg.an.lib.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

public class ActivityUtils {
	private static final String EXTRA_RESULT = ActivityUtils.class.getName() + ".EXTRA_RESULT";

	public static void setResultParcelable(Activity activity, int resultCode, Parcelable result) {
		activity.setResult(resultCode, new Intent().putExtra(EXTRA_RESULT, result));
	}

	/**
	 * Null when there is no result data (e.g. the activity was cancelled).
	 */
	public static <T extends Parcelable> T getResultParcelable(Intent data) {
		return data == null ? null : data.<T>getParcelableExtra(EXTRA_RESULT);
	}
}
