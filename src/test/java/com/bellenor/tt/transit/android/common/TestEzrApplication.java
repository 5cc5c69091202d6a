package com.bellenor.tt.transit.android.common;

import java.lang.reflect.Field;

/**
 * The app's Application for tests: Robolectric makes a new Application for every test in one
 * process, so the previous test's global context, in-process broadcast receivers and running animations
 * (whose next frame went with the previous test's looper messages) are dropped first.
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
			com.nineoldandroids.animation.ValueAnimator.clearAllAnimations();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		super.onCreate();
	}
}
