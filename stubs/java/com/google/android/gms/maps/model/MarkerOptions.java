// Stand-in for the maps API's MarkerOptions.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	private LatLng position;
	private String title, snippet;
	private BitmapDescriptor icon;
	private float anchorU = 0.5f, anchorV = 1f;

	public MarkerOptions position(LatLng p) { position = p; return this; }
	public MarkerOptions title(String t) { title = t; return this; }
	public MarkerOptions snippet(String s) { snippet = s; return this; }
	/**
	 * Icon and anchor are stored but nothing here reads them.
	 */
	public MarkerOptions icon(BitmapDescriptor d) { icon = d; return this; }
	public MarkerOptions anchor(float u, float v) { anchorU = u; anchorV = v; return this; }

	public LatLng getPosition() { return position; }
	public String getTitle() { return title; }
	public String getSnippet() { return snippet; }
}
