/*
 * MAPS_RECEIVE permission name, kept as a compile-time string constant.
 */
package com.bellenor.tt.ezride;

public final class Manifest {
	  public static final class permission {
	    public static final String MAPS_RECEIVE = "com.bellenor.tt.transit.android.permission.MAPS_RECEIVE";
	  }
}
