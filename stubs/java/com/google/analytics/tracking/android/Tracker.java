// Stand-in for the analytics SDK's Tracker: events go nowhere.
package com.google.analytics.tracking.android;

public class Tracker {
	public void sendEvent(String category, String action, String label, Long value) {}
}
