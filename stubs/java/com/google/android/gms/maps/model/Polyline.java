// Stand-in for the maps API's Polyline: a line kept by the stand-in GoogleMap.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Polyline {
	private final GoogleMap map;

	public Polyline(GoogleMap map) {
		this.map = map;
	}

	public void remove() {
		map.remove(this);
	}
}
