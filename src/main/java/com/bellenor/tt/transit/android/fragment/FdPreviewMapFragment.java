/*
 * Shows one chosen place as a marker on a map preview and keeps it across recreation. newInstance
 * starts the camera at the current location. setPlace replaces the marker and, unless it is
 * restoring, moves the camera to the place. onSaveInstanceState stores the place in a SavedState
 * under FRAGMENT_TAG, and onActivityCreated reads it back and passes it to setPlace with
 * restoringState true.
 */
package com.bellenor.tt.transit.android.fragment;

import android.content.Context;
import android.os.Bundle;

import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceDesc;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiCreator;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiParcelable;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataInput;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.google.android.gms.maps.model.Marker;

public class FdPreviewMapFragment extends PmFragment
{
	/**
	 * Key under which the instance state bundle holds this fragment's SavedState.
	 */
	public final static String FRAGMENT_TAG = FdPreviewMapFragment.class.getName();

	/**
	 * Place the marker currently shows; null until setPlace applies one, or when a null place is
	 * applied.
	 */
	private IPlaceDesc place;


	public static FdPreviewMapFragment newInstance(Context context, int fullscreenState, String optParentFragmentTag)
	{
		// The camera starts at the current location from LocationUtils, before any place is known.
		Bundle args = createArguments(LocationUtils.getCurrLocCameraPosition(context), true, true, false, fullscreenState, optParentFragmentTag);

		FdPreviewMapFragment ret = new FdPreviewMapFragment();
		ret.setArguments(args);
		return ret;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// A saved bundle always holds a SavedState under FRAGMENT_TAG, because onSaveInstanceState
		// writes one each time, even when the place is null.
		if (savedInstanceState != null)
		{
			SavedState ss = (SavedState)savedInstanceState.getParcelable(FRAGMENT_TAG);

			// Passing restoringState true forces the redraw even though this new instance has no
			// place yet, and it keeps the camera from being moved.
			if (ss.getPlace() != null)
				setPlace(ss.getPlace(), true);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putParcelable(FRAGMENT_TAG, new SavedState(place));
	}

	public void setPlace(final IPlaceDesc place, final boolean restoringState)
	{
		// The call is queued to run again only when the fragment cannot commit and the map is not
		// available. If it can commit but the map is still missing, neither branch runs and the
		// call has no effect.
		if (!isReadyToCommitFragments() && !isMapAvailable())
		{
			addPendingTask(new Runnable()
			{
				@Override
				public void run()
				{
					setPlace(place, restoringState);
				}
			});
		}
		else if(isMapAvailable() && (restoringState || !EqualsUtils.equalsCheckNull(this.place, place)))
		{
			// A restore always redraws. Otherwise an unchanged place, compared null-safely, leaves
			// the marker and camera as they are.
			this.place = place;

			// Marker types 1, 2 and 3 are each switched to 0 before the new place is added as a
			// type-1 marker.
			switchMarkersType(1, 0);
			switchMarkersType(2, 0);
			switchMarkersType(3, 0);

			if (place != null)
			{
				Marker marker = addMarker(place, 1, true);

				// While restoring, the camera is not animated to the place's preferred zoom.
				if (!restoringState)
					changeCamera(marker.getPosition(), place.getPrefferedZoomLevel(), true, true, null);
			}
		}
	}


	/**
	 * Parcelable wrapper for the optional place. It is written and read with the optional
	 * variants, so a null place survives the round trip.
	 */
	public static class SavedState extends ApiParcelable
	{
		public static final ApiCreator<SavedState> CREATOR = new ApiCreator<SavedState>()
		{
			@Override public SavedState create(ApiDataInput input) { return new SavedState(input); }
			@Override public SavedState[] newArray(int size) { return new SavedState[size]; }
		};

		private final IPlaceDesc place;

		public SavedState(IPlaceDesc place)
		{
			this.place = place;
		}

		public SavedState(ApiDataInput input)
		{
			place = (IPlaceDesc)input.readOptParcelableWithName();
		}

		@Override
		public void save(ApiDataOutput output, int flags)
		{
			output.writeOptWithName(place, flags);
		}

		public IPlaceDesc getPlace() { return place; }
	}
}
