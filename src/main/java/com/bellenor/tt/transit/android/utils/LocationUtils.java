/*
 * Supplies the starting map position and zoom, and converts between map zoom and on-screen
 * distance. init must run first, because it loads the fallback point and both zoom levels from
 * integer resources, and the fallback methods read them. The location getters take the last known
 * point from CustomLocationListener. When that is null they substitute either LocPoint.INVALID or
 * the default point. The distance helpers treat the map as 256 * density * 1.5 pixels wide at zoom
 * 0, doubling per zoom level.
 */
package com.bellenor.tt.transit.android.utils;

import android.content.Context;
import android.content.res.Resources;

import com.bellenor.tt.cg.an.lib.location.CustomLocationListener;
import com.bellenor.tt.cg.an.lib.location.LocPoint;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.CommonClasses;
import com.bellenor.tt.transit.android.fragment.BaseMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class LocationUtils {
	/**
	 * Null until init runs, so init must precede any call that falls back to it.
	 */
	private static LocPoint DEFAULT_LOC_POINT;
	/**
	 * This initial value is used only until init replaces it from resources.
	 */
	public static int DEFAULT_LOC_POINT_ZOOM = 9;
	public static int DEFAULT_CURR_LOC_ZOOM = 15;

	public static void init(Context c) {
		DEFAULT_LOC_POINT = new LocPoint(
				c.getResources().getInteger(R.integer.def_lat_e6),
				c.getResources().getInteger(R.integer.def_lng_e6));
		DEFAULT_LOC_POINT_ZOOM = c.getResources().getInteger(R.integer.def_zoom);
		DEFAULT_CURR_LOC_ZOOM = c.getResources().getInteger(R.integer.def_curr_loc_zoom);
	}
	
	/**
	 * Returns the LocPoint.INVALID sentinel instead of null when no location is known, so callers
	 * test for that sentinel.
	 */
	public static LocPoint getCurrLocPointOrInvalid(Context context) {
		LocPoint ret = CustomLocationListener.getLastKnownLocPoint(context);
		if (ret == null)
			ret = LocPoint.INVALID;
		
		return ret;
	}

	public static LocPoint getCurrLocPointOrDefault(Context context) {
		LocPoint ret = CustomLocationListener.getLastKnownLocPoint(context);
		if (ret == null)
			ret = DEFAULT_LOC_POINT;
		
		return ret;
	}

	public static CameraPosition getCurrLocCameraPosition(Context context) {
		LocPoint ret = CustomLocationListener.getLastKnownLocPoint(context);
		
		// With no known location the camera targets the default point at DEFAULT_LOC_POINT_ZOOM;
		// otherwise it centres on the last known point at DEFAULT_CURR_LOC_ZOOM.
		if (ret == null)
			return CameraPosition.builder().target(DEFAULT_LOC_POINT.getLatLng()).zoom(DEFAULT_LOC_POINT_ZOOM).build();
		else
			return CameraPosition.builder().target(ret.getLatLng()).zoom(DEFAULT_CURR_LOC_ZOOM).build();
	}

	public static CommonClasses.LocWithZoom getDefLocWithZoom(Context context, BaseMapFragment optMapFragment) {
		// An existing map camera wins, so the map keeps its current view. Otherwise it falls back
		// to the current or default point, always at DEFAULT_LOC_POINT_ZOOM.
		return optMapFragment != null && optMapFragment.getCameraPosition() != null ?
				CommonClasses.LocWithZoom.fromCameraPosition(optMapFragment.getCameraPosition()) :
					new CommonClasses.LocWithZoom(getCurrLocPointOrDefault(context), DEFAULT_LOC_POINT_ZOOM);
	}
	
	/**
	 * Equator length in metres; the distances returned below use the same unit.
	 */
	public final static double EQUATOR_LENGTH = 40075160;
	
	public static double getDistanceFrom(Resources res, LatLng latLng, float zoom, int pxLength) {
		double equatorPixels = getEquatorPixels(res, zoom);
		double ret = getDistanceFrom(equatorPixels, pxLength);
		
		return ret;
	}
	
	public static double getDistanceFrom(double equatorPixels, int pxLength) {
		// Example: at zoom 0 and density 1, equatorPixels is 384, so 384 pixels map to the whole
		// 40075160.
		return EQUATOR_LENGTH * pxLength / equatorPixels;
	}
	
	public static float getZoomFrom(Resources res, double distance, int pxLength) {
		// Inverts getEquatorPixels and getDistanceFrom by solving for 2^zoom and taking log base
		// 2. The result is fractional and grows as distance shrinks.
		double twoPowN = pxLength * EQUATOR_LENGTH / (256 * distance * res.getDisplayMetrics().density * 1.5);
		float ret = (float)(Math.log(twoPowN) / Math.log(2));
		
		return ret;
	}
	
	public static double getEquatorPixels(Resources res, float zoom) {
		// Example: zoom 10 at density 2 gives 256 * 2 * 1024 * 1.5 = 786432 pixels around the
		// equator.
		return 256 * res.getDisplayMetrics().density * Math.pow(2, zoom) * 1.5;
	}
}
