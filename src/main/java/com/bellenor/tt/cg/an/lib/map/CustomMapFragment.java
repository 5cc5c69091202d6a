/*
 * Wraps the map fragment to raise three events around the map's lifecycle: a created event right
 * after the view is built, a layout event after the view's first global layout, and a show event
 * on the first camera change after the view is created or the fragment stops. onCreateView fires
 * the created listener and registers a one-shot layout observer. onResume makes this fragment the
 * map's camera listener and nudges the camera so a change follows. onCameraChange then marks the
 * map shown, fires the show listener once and passes every change to an optional outer listener.
 * The two flags are cleared at attach, view creation, stop and destroy, so the events can fire
 * again.
 */
package com.bellenor.tt.cg.an.lib.map;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.bellenor.tt.cg.an.lib.utils.LogUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * Custom MapFragment derived from Google SupportMapFragment.
 *
 * There are two different events which are available:
 * <ul>
 *     <li>MapLayoutListener - which is called when map is actually layout - you can call here
 *          getCameraPosition of map to obtain projection</li>
 *     <li>MapShowListener - called on the first camera change after the view was created
 *          or after the fragment was stopped.</li>
 * </ul>
 */
public class CustomMapFragment extends SupportMapFragment implements GoogleMap.OnCameraChangeListener {
	private static final String TAG = CustomMapFragment.class.getSimpleName();

	public static CustomMapFragment newInstance() {
		return new CustomMapFragment();
	}

	/**
	 * Builds a throwaway SupportMapFragment only to borrow the argument bundle its factory fills
	 * from the options, then puts that bundle on a new instance of this class.
	 */
	public static CustomMapFragment newInstance(GoogleMapOptions options) {
		final SupportMapFragment tmp = SupportMapFragment.newInstance(options);
		final CustomMapFragment ret = new CustomMapFragment();
		ret.setArguments(tmp.getArguments()); // hack
		return ret;
	}

	/**
	 * Set by onCameraChange on the first change and cleared on attach, on each new view and on
	 * stop, so onMapShow fires once per showing.
	 */
	private boolean wasMapShown = false;

	/**
	 * Set by onMapLayout and cleared only on attach and destroy, so it stays true across stop and
	 * start.
	 */
	private boolean wasMapLayout = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		LogUtils.d(TAG, "onAttach, getMap " + (getMap() == null ? " == " : " != ") + "null");

		wasMapShown = false;

		wasMapLayout = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup parent, Bundle savedInstanceState) {
		LogUtils.d(TAG, "onCreateView, getMap " + (getMap() == null ? " == " : " != ") + "null");
		final View v = super.onCreateView(inflater, parent, savedInstanceState);

		// The created listener runs synchronously, before the layout observer is set, so the map
		// may not be laid out yet.
		onMapFragmentCreated(this);

		wasMapShown = false;

		// setOnMapLayoutListener
		// not nice, but have to do, when during first run cmf.getMap().getCameraPosition() returns null
		if (v.getViewTreeObserver().isAlive()) {
			v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					if (Build.VERSION.SDK_INT < 16) {
						// The observer removes itself on its first call, so onMapLayout runs at
						// most once per created view; below API 16 only the older removal method
						// exists.
						v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					} else {
						v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}

					// If the map is still null at that first layout, the event is dropped for this
					// view and wasMapLayout stays false.
					if (getMap() != null)
						onMapLayout(CustomMapFragment.this);
				}
			});
		}

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LogUtils.d(TAG, "onActivityCreated, getMap " + (getMap() == null ? " == " : " != ") + "null");
	}

	@Override
	public void onStart() {
		super.onStart();
		LogUtils.d(TAG, "onStart, getMap " + (getMap() == null ? " == " : " != ") + "null");
	}

	@Override
	public void onResume() {
		super.onResume();
		LogUtils.d(TAG, "onResume, getMap " + (getMap() == null ? " == " : " != ") + "null");
		if (getMap() != null) {
			// This replaces any camera listener set directly on the map; outer code should use
			// setOnCameraChangeListener to receive the forwarded changes.
			getMap().setOnCameraChangeListener(this);

			// force onCameraChange - move the camera by a tiny latitude offset and back,
			// since moving to the same position doesn't trigger a camera change
			final LatLng orig = getMap().getCameraPosition().target;
			// For example, a target at latitude 48.2 moves to 48.200001 and back, so the camera
			// ends where it was but has changed.
			final LatLng temp = new LatLng(orig.latitude + 0.000001, orig.longitude);
			getMap().moveCamera(CameraUpdateFactory.newLatLng(temp));
			getMap().moveCamera(CameraUpdateFactory.newLatLng(orig));
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		LogUtils.d(TAG, "onStop, getMap " + (getMap() == null ? " == " : " != ") + "null");
		wasMapShown = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		wasMapLayout = false;
		LogUtils.d(TAG, "onDestroy, getMap " + (getMap() == null ? " == " : " != ") + "null");
	}

	public boolean getWasMapShown() { return wasMapShown; }
	public boolean getWasMapLayout() { return wasMapLayout; }

	// ==========================================================================================
	// event stuff
	// ==========================================================================================

	public interface OnMapFragmentCreatedListener {
		public void onMapFragmentCreated(CustomMapFragment mapFragment);
	}
	private OnMapFragmentCreatedListener onMapFragmentCreatedListener;
	/**
	 * Holds a single listener; each call replaces the previous one and null clears it.
	 */
	public void setOnMapFragmentCreatedListener(OnMapFragmentCreatedListener l) { onMapFragmentCreatedListener = l; }
	protected void onMapFragmentCreated(CustomMapFragment mapFragment) {
		if (onMapFragmentCreatedListener != null)
			onMapFragmentCreatedListener.onMapFragmentCreated(mapFragment);
	}


	public interface OnMapShowListener {
		public void onMapShow(CustomMapFragment mapFragment);
	}
	private OnMapShowListener onMapShowListener;
	public void setOnMapShowListener(OnMapShowListener l) { onMapShowListener = l; }
	protected void onMapShow(CustomMapFragment mapFragment) {
		if (onMapShowListener != null)
			onMapShowListener.onMapShow(mapFragment);
	}


	private GoogleMap.OnCameraChangeListener onCameraChangeListener;
	public void setOnCameraChangeListener(GoogleMap.OnCameraChangeListener l) { onCameraChangeListener = l; }
	@Override
	public void onCameraChange(CameraPosition position) {
		// Only the first change after a reset raises onMapShow; later changes go only to the
		// forwarded listener.
		if (!wasMapShown) {
			wasMapShown = true;
			onMapShow(this);
		}

		if (onCameraChangeListener != null)
			onCameraChangeListener.onCameraChange(position);
	}


	public interface OnMapLayoutListener {
		public void onMapLayout(CustomMapFragment mapFragment);
	}
	private final ArrayList<OnMapLayoutListener> onMapLayoutListeners = new ArrayList<OnMapLayoutListener>();
	@SuppressWarnings("unchecked")
	protected void onMapLayout(CustomMapFragment mapFragment) {
		wasMapLayout = true;
		// Iterating over a copy lets a listener add or remove layout listeners from inside its
		// callback without a ConcurrentModificationException.
		for (OnMapLayoutListener l : (ArrayList<OnMapLayoutListener>) onMapLayoutListeners.clone()) {
			l.onMapLayout(mapFragment);
		}
	}
	public void addOnMapLayoutListener(OnMapLayoutListener l) {
		// Duplicates are found by equals, and adding one throws rather than registering it twice.
		if (onMapLayoutListeners.contains(l))
			throw new RuntimeException("Listener already added!");
		onMapLayoutListeners.add(l);
	}
	public void removeOnMapLayoutListener(OnMapLayoutListener l) {
		// Removing a listener that was never added throws instead of being ignored.
		if (!onMapLayoutListeners.remove(l))
			throw new RuntimeException("Listener not found!");
	}
}
