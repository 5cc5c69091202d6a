package com.bellenor.tt.transit.android.common;

import java.lang.reflect.Field;

/**
 * The app's Application for tests: Robolectric makes a new Application for every test in one
 * process, so the previous test's global context and in-process broadcast receivers are dropped first.
 */
public class TestEzrApplication extends EzrApplication {
	@Override
	public void onCreate() {
		try {
			Field f = GlobalContext.class.getDeclaredField("singleton");
			f.setAccessible(true);
			f.set(null, null);
			f = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
			f.setAccessible(true);
			f.set(null, null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		super.onCreate();
	}
}
