// Stand-in for the maps API's Marker: a marker kept by the stand-in GoogleMap.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
	private final GoogleMap map;
	private final String id;
	/**
	 * Position is fixed here; the real Marker can move it with setPosition.
	 */
	private final LatLng position;
	private final String title, snippet;
	private boolean visible = true;

	public Marker(GoogleMap map, String id, MarkerOptions o) {
		this.map = map;
		this.id = id;
		position = o.getPosition();
		title = o.getTitle();
		snippet = o.getSnippet();
	}

	public String getId() { return id; }
	public LatLng getPosition() { return position; }
	public String getTitle() { return title; }
	public String getSnippet() { return snippet; }
	public boolean isVisible() { return visible; }

	public void setVisible(boolean visible) {
		this.visible = visible;
		if (!visible)
			hideInfoWindow();
	}

	public void showInfoWindow() { map.setInfoWindowMarker(this); }
	public boolean isInfoWindowShown() { return map.getInfoWindowMarker() == this; }

	public void hideInfoWindow() {
		if (isInfoWindowShown())
			map.setInfoWindowMarker(null);
	}

	public void remove() {
		hideInfoWindow();
		map.remove(this);
	}
}
