package com.bellenor.tt.cg.an.lib.map;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Wraps the map view. The map draws an info window as a picture, so touches that fall on the
 * shown info window of the marker set here are handed to its view, at the place where the
 * picture sits: centered above the marker, bottomOffsetPixels above its anchor.
 */
public class MapWrapperLayout extends FrameLayout {
	private GoogleMap map;
	private Marker marker;
	private View infoWindow;
	private int bottomOffsetPixels;

	public MapWrapperLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(GoogleMap map) {
		this.map = map;
	}

	public void setMarkerWithInfoWindow(Marker marker, View infoWindow, int bottomOffsetPixels) {
		this.marker = marker;
		this.infoWindow = infoWindow;
		this.bottomOffsetPixels = bottomOffsetPixels;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean ret = false;
		if (map != null && marker != null && infoWindow != null && marker.isInfoWindowShown()) {
			final Point p = map.getProjection().toScreenLocation(marker.getPosition());
			final MotionEvent copy = MotionEvent.obtain(ev);
			copy.offsetLocation(-p.x + infoWindow.getWidth() / 2, -p.y + infoWindow.getHeight() + bottomOffsetPixels);
			ret = infoWindow.dispatchTouchEvent(copy);
			copy.recycle();
		}
		return ret || super.dispatchTouchEvent(ev);
	}
}
