// Stand-in for the maps API's CameraUpdate: a new target, zoom or bounds to fit.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
	private final LatLng target;
	private final float zoom;
	private final LatLngBounds bounds;
	private final int padding;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
	}

	CameraPosition apply(CameraPosition current, int w, int h, float density) {
		// The real update also keeps the current tilt and bearing; this one has none.
		if (bounds == null)
			return new CameraPosition(target, Float.isNaN(zoom) ? current.zoom : zoom);
		if (w <= 0 || h <= 0)
			throw new IllegalStateException("Map size can't be 0");
		double x1 = Projection.x(bounds.southwest.longitude), x2 = Projection.x(bounds.northeast.longitude);
		if (x2 < x1)
			x2 += 1;
		double y1 = Projection.y(bounds.northeast.latitude), y2 = Projection.y(bounds.southwest.latitude);
		double pixels = Math.min((w - 2 * padding) / (x2 - x1), (h - 2 * padding) / (y2 - y1));
		LatLng center = new LatLng(Projection.lat((y1 + y2) / 2), Projection.lng((x1 + x2) / 2));
		return new CameraPosition(center, (float)(Math.log(pixels / Projection.worldPixels(0, density)) / Math.log(2)));
	}
}
