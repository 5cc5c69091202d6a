// Stand-in for the maps API's PolylineOptions.
package com.google.android.gms.maps.model;

import java.util.ArrayList;

public final class PolylineOptions {
	/**
	 * Nothing reads these; GoogleMap.addPolyline ignores the options.
	 */
	private final ArrayList<LatLng> points = new ArrayList<LatLng>();
	private float width = 10;
	private int color = 0xff000000;

	public PolylineOptions add(LatLng p) { points.add(p); return this; }
	public PolylineOptions width(float w) { width = w; return this; }
	public PolylineOptions color(int c) { color = c; return this; }
}
