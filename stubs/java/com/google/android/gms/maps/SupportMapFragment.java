// Stand-in for the maps API's SupportMapFragment: shows a plain view and keeps a GoogleMap for it.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class SupportMapFragment extends Fragment {
	private static final String ARG_OPTIONS = "MapOptions", STATE_CAMERA = "camera";
	private GoogleMap map;

	public static SupportMapFragment newInstance(GoogleMapOptions options) {
		Bundle b = new Bundle();
		b.putParcelable(ARG_OPTIONS, options);
		SupportMapFragment ret = new SupportMapFragment();
		ret.setArguments(b);
		return ret;
	}

	public GoogleMap getMap() {
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		CameraPosition camera = map != null ? map.getCameraPosition()
				: savedInstanceState != null ? (CameraPosition)savedInstanceState.getParcelable(STATE_CAMERA) : null;
		GoogleMapOptions options = getArguments() != null ? (GoogleMapOptions)getArguments().getParcelable(ARG_OPTIONS) : null;
		if (camera == null && options != null)
			camera = options.getCamera();
		// A blank coloured view takes the place of the real map's tiles, which are never drawn.
		FrameLayout v = new FrameLayout(getActivity());
		v.setBackgroundColor(0xffe5e3df);
		map = new GoogleMap(v, camera != null ? camera : new CameraPosition(new LatLng(0, 0), 2));
		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (map != null)
			outState.putParcelable(STATE_CAMERA, map.getCameraPosition());
	}
}
