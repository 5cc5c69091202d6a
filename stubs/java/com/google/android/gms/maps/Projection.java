// Stand-in for the maps API's Projection: Web Mercator over the camera and the map view's size.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
	private final double cx, cy, world;
	private final int w, h;

	Projection(CameraPosition camera, int w, int h, float density) {
		cx = x(camera.target.longitude);
		cy = y(camera.target.latitude);
		world = worldPixels(camera.zoom, density);
		this.w = w;
		this.h = h;
	}

	public Point toScreenLocation(LatLng p) {
		return new Point((int)Math.round((x(p.longitude) - cx) * world + w / 2.0), (int)Math.round((y(p.latitude) - cy) * world + h / 2.0));
	}

	public LatLng fromScreenLocation(Point p) {
		return new LatLng(lat(cy + (p.y - h / 2.0) / world), lng(cx + (p.x - w / 2.0) / world));
	}

	public VisibleRegion getVisibleRegion() {
		// Only the bounds are built; the real region also carries the four corner points.
		return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, h)), fromScreenLocation(new Point(w, 0))));
	}

	// World coordinates in 0..1, x eastwards from -180, y southwards from the top.
	static double x(double lng) { return (lng + 180) / 360; }
	static double lng(double x) { return x * 360 - 180; }
	static double lat(double y) { return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))); }

	static double y(double lat) {
		double s = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat))));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}

	static double worldPixels(float zoom, float density) {
		return 256 * density * Math.pow(2, zoom);
	}
}
