// Stand-in for the maps API's GoogleMap: keeps markers, lines, camera and listeners over a plain view; taps hit markers.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

public class GoogleMap {
	public interface CancelableCallback {
		void onFinish();
		void onCancel();
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);
		View getInfoContents(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final View view;
	private CameraPosition camera;
	/**
	 * Markers and lines are only kept in these lists; nothing here draws them on the view.
	 */
	private final ArrayList<Marker> markers = new ArrayList<Marker>();
	private final ArrayList<Polyline> polylines = new ArrayList<Polyline>();
	private int markerCount;
	private Marker infoWindowMarker;
	private boolean myLocationEnabled;
	private final UiSettings uiSettings = new UiSettings();
	private InfoWindowAdapter infoWindowAdapter;
	private OnCameraChangeListener onCameraChangeListener;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private OnMapClickListener onMapClickListener;
	private OnMapLongClickListener onMapLongClickListener;
	private OnMarkerClickListener onMarkerClickListener;

	GoogleMap(View view, CameraPosition camera) {
		this.view = view;
		this.camera = camera;
		// Only taps and long presses are detected; drags and pinches never move the camera, unlike
		// on the real map.
		final GestureDetector gd = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override public boolean onDown(MotionEvent e) { return true; }
			@Override public boolean onSingleTapUp(MotionEvent e) { onTap(e.getX(), e.getY()); return true; }
			@Override public void onLongPress(MotionEvent e) {
				if (onMapLongClickListener != null)
					onMapLongClickListener.onMapLongClick(getProjection().fromScreenLocation(new Point((int)e.getX(), (int)e.getY())));
			}
		});
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override public boolean onTouch(View v, MotionEvent e) { return gd.onTouchEvent(e); }
		});
	}

	// A tap within 24dp of a marker hits it; with no drawn info window, a hit on the marker whose window is open counts as a window click.
	private void onTap(float x, float y) {
		Projection p = getProjection();
		float r = 24 * density();
		Marker hit = null;
		for (Marker m : markers) {
			Point s = p.toScreenLocation(m.getPosition());
			if (m.isVisible() && Math.abs(s.x - x) <= r && Math.abs(s.y - y) <= r)
				hit = m;
		}
		if (hit == null) {
			setInfoWindowMarker(null);
			if (onMapClickListener != null)
				onMapClickListener.onMapClick(p.fromScreenLocation(new Point((int)x, (int)y)));
		} else if (hit == infoWindowMarker && onInfoWindowClickListener != null) {
			onInfoWindowClickListener.onInfoWindowClick(hit);
		} else if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(hit)) {
			hit.showInfoWindow();
			animateCamera(CameraUpdateFactory.newLatLng(hit.getPosition()), null);
		}
	}

	private float density() {
		return view.getResources().getDisplayMetrics().density;
	}

	public final CameraPosition getCameraPosition() {
		return camera;
	}

	public final void moveCamera(CameraUpdate update) {
		CameraPosition c = update.apply(camera, view.getWidth(), view.getHeight(), density());
		final CameraPosition n = new CameraPosition(c.target, Math.max(2, Math.min(21, c.zoom)));
		if (n.target.latitude == camera.target.latitude && n.target.longitude == camera.target.longitude && n.zoom == camera.zoom)
			return;
		camera = n;
		view.post(new Runnable() {
			@Override public void run() {
				if (onCameraChangeListener != null)
					onCameraChangeListener.onCameraChange(n);
			}
		});
	}

	// The camera jumps at once; the callback hears the end after the change is reported.
	public final void animateCamera(CameraUpdate update, final CancelableCallback callback) {
		moveCamera(update);
		if (callback != null)
			view.post(new Runnable() {
				@Override public void run() { callback.onFinish(); }
			});
	}

	public final Projection getProjection() {
		return new Projection(camera, view.getWidth(), view.getHeight(), density());
	}

	public final UiSettings getUiSettings() {
		return uiSettings;
	}

	public final Marker addMarker(MarkerOptions options) {
		Marker m = new Marker(this, "m" + markerCount++, options);
		markers.add(m);
		return m;
	}

	public final Polyline addPolyline(PolylineOptions options) {
		// The options are not kept, so nothing about the line is stored or drawn.
		Polyline p = new Polyline(this);
		polylines.add(p);
		return p;
	}

	public final void clear() {
		markers.clear();
		polylines.clear();
		infoWindowMarker = null;
	}

	// For Marker and Polyline of the stand-in.
	public final void remove(Object markerOrPolyline) {
		markers.remove(markerOrPolyline);
		polylines.remove(markerOrPolyline);
	}

	public final Marker getInfoWindowMarker() {
		return infoWindowMarker;
	}

	// The window's view is laid out at its own size, as the map does before drawing it.
	public final void setInfoWindowMarker(Marker m) {
		infoWindowMarker = m;
		View w = m != null && infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(m) : null;
		if (m != null && infoWindowAdapter != null && w == null)
			w = infoWindowAdapter.getInfoContents(m);
		// The view is measured and laid out but never shown on screen.
		if (w != null) {
			w.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			w.layout(0, 0, w.getMeasuredWidth(), w.getMeasuredHeight());
		}
	}

	/**
	 * Only sets a flag; no location dot or button appears, unlike the real layer.
	 */
	public final void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public final Location getMyLocation() {
		if (!myLocationEnabled)
			return null;
		try {
			// Reads the last known GPS location, else the network one, instead of a live
			// my-location layer; any runtime failure gives null.
			LocationManager lm = (LocationManager)view.getContext().getSystemService(Context.LOCATION_SERVICE);
			Location l = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			return l != null ? l : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (RuntimeException e) {
			return null;
		}
	}

	public final void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }
	public final void setOnCameraChangeListener(OnCameraChangeListener l) { onCameraChangeListener = l; }
	public final void setOnInfoWindowClickListener(OnInfoWindowClickListener l) { onInfoWindowClickListener = l; }
	public final void setOnMapClickListener(OnMapClickListener l) { onMapClickListener = l; }
	public final void setOnMapLongClickListener(OnMapLongClickListener l) { onMapLongClickListener = l; }
	public final void setOnMarkerClickListener(OnMarkerClickListener l) { onMarkerClickListener = l; }
}
