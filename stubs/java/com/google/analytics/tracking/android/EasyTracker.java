// Stand-in for the analytics SDK's EasyTracker: tracks nothing and sends nothing.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {
	private static final EasyTracker INSTANCE = new EasyTracker();
	private static final Tracker TRACKER = new Tracker();

	public static EasyTracker getInstance() { return INSTANCE; }
	public static Tracker getTracker() { return TRACKER; }

	public void setContext(Context c) {}
	public void activityStart(Activity a) {}
	public void activityStop(Activity a) {}
}
