package com.bellenor.tt.ezride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {
	@Test
	public void appResourcesLoad() {
		assertEquals("com.bellenor.tt.ezride", RuntimeEnvironment.getApplication().getPackageName());
		assertFalse(BuildConfig.DEBUG);
		assertEquals("EzRide", RuntimeEnvironment.getApplication().getString(R.string.app_name));
	}
}
