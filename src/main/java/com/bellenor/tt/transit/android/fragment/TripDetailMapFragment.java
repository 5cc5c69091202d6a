/*
 * Draws one trip on the map: setTrip clears the map, adds a marker for each stop that has a valid
 * location, draws one polyline through the stops and their intermediate points, and passes the
 * markers and the median distance between stops to setMarkers. Each marker wrapper keeps its stop
 * index, so the info window and click handlers can look the stop up again in the current trip. The
 * trip is kept in a field, written into a SavedState parcelable on save and redrawn from it in
 * onActivityCreated, without camera animation.
 */
package com.bellenor.tt.transit.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.GetTripDetailResult;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.TripDetail;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.TripStop;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiCreator;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiParcelable;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataInput;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.cg.an.lib.location.LocPoint;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.common.MapPinCache;
import com.bellenor.tt.transit.android.dialog.StopDetailDialog;
import com.bellenor.tt.transit.android.dialog.StopDetailDialog.StopDetailDialogParam;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class TripDetailMapFragment extends BaseDetailMapFragment {
	
	public static final String FRAGMENT_TAG = TripDetailMapFragment.class.getName();

	/**
	 * Set in onActivityCreated, so setTrip and addMarker depend on that callback having run.
	 */
	private GlobalContext gct;
	private MapPinCache mapPinCache;
	/**
	 * Trip currently drawn; null until setTrip succeeds, and the info-window handlers fall back to
	 * the base behaviour while it is null.
	 */
	private GetTripDetailResult trip;
	
	public static TripDetailMapFragment newInstance(boolean hideOverlayIfNoLocation, boolean previewModeIfNoLocation,
			CameraPosition defaultCameraPosition, int initFullScreenState) {
		TripDetailMapFragment ret = new TripDetailMapFragment();
		Bundle args = BaseDetailMapFragment.createArguments(hideOverlayIfNoLocation, previewModeIfNoLocation,
													defaultCameraPosition, initFullScreenState);
		ret.setArguments(args);
		return ret;
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	
		gct = GlobalContext.get(getActivity());
		mapPinCache = gct.getMapPinCache();
		
		// The saved trip is optional, so a null trip restores nothing and leaves the map empty.
		if (savedInstanceState != null) {
			SavedState ss = savedInstanceState.getParcelable(FRAGMENT_TAG);
			if (ss.getTrip() != null)
				setTrip(ss.getTrip(), true, false);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putParcelable(FRAGMENT_TAG, new SavedState(trip));
	}
	
	@Override
	public View getInfoWindow(final Marker marker) {
		MarkerWrp mw = (MarkerWrp)getMarkerWrp(marker.getId());
		
		View v;
		// The base info window is used when the fragment is detached, the marker was not created
		// by setTrip, or no trip is set.
		if (getActivity() != null && mw != null && trip != null) {
			// The stop is found by the index stored in the wrapper, so it is only valid for the
			// trip the markers were built from.
			TripStop s = trip.getDetail().getStops().get(mw.getTripStopInd());
			
			v = LayoutInflater.from(getActivity()).inflate(R.layout.trip_detail_info_window, null);
			TextView stopName = (TextView)v.findViewById(R.id.stop_name);
			TextView tripName = (TextView)v.findViewById(R.id.trip_name);
			TextView tripTime = (TextView)v.findViewById(R.id.trip_time);
			
			stopName.setText(s.getName());
			tripName.setText(CustomHtml.fromSimpleTns(getActivity(), trip.getDetail().getNameMap(), false,
													trip.getDetail().getStyleMap(), trip.getDetail().getNotes(), true));
			// Marker type 1 is the start stop and 2 the end stop; the two flags tell the time
			// formatter which of these the stop is.
			tripTime.setText(CustomHtml.fromHtmlWithCustomSpans(getActivity(),
										TimeAndDistanceUtils.getTripStopTimesHtml(getActivity(), s.getInDateTime(), s.getOutDateTime(),
												mw.getMarkerType() == 1,
												mw.getMarkerType() == 2)));
		}
		else {
			v = super.getInfoWindow(marker);
		}
		
		return v;
    }

	@Override
	public void onInfoWindowClick(final Marker marker) {
		super.onInfoWindowClick(marker);
		
		MarkerWrp mw = (MarkerWrp)getMarkerWrp(marker.getId());

		if (getActivity() != null && mw != null && trip != null) {
			TripStop s = trip.getDetail().getStops().get(mw.getTripStopInd());

			// Opens the stop dialog for the tapped stop, using the trip's group, the stop's
			// station POI id and name, the request's current location and the stop's arrival time.
			StopDetailDialog dialog = StopDetailDialog.newInstance(
							new StopDetailDialogParam(trip.getParam().getGroupId(), s.getStationGroupPoiId(),
											s.getName(), trip.getParam().getCurrentLocPoint(),
											s.getInDateTime(), true));
			dialog.show(getFragmentManager(), StopDetailDialog.FRAGMENT_TAG);
		}
	}
	
	
	public void setTrip(final GetTripDetailResult trip, final boolean restoringState, final boolean animateCamera) {
		// The call is queued only while fragments can't be committed and the map is also missing;
		// if commits are allowed but there is no map, the next check returns and nothing is drawn.
		if (!isReadyToCommitFragments() && !isMapAvailable()) {
			addPendingTask(new Runnable() {
				@Override
				public void run() {
					setTrip(trip, restoringState, animateCamera);
		        }
			});
			return;
		}
		if (!isMapAvailable())
			return;

		// An equal trip is skipped to avoid a redraw, but on restore the same trip is drawn again.
		if (!restoringState) {
			if (EqualsUtils.equalsCheckNull(this.trip, trip)) {
				return;
			}
		}
		
		this.trip = trip;

		clear();
		
		HashMap<String, BaseMarkerWrp> markerIds = new HashMap<String, BaseMarkerWrp>();

		TripDetail t = trip.getDetail();
		int len = t.getStops().size();
		// Start and end come from the requested trip section, so markers may highlight a sub-range
		// of the stops.
		int startTripStopInd = getStartInd(trip);
		int endTripStopInd = getEndInd(trip);
		
		PolylineOptions polyline = createPolylineOptions(t.getStyleMap().getLineFillColor());
		ArrayList<Integer> distances = new ArrayList<Integer>();
		
		for (int i = 0; i < len; i++) {
			TripStop s = t.getStops().get(i);
			
			// If the start and end indexes are equal, the stop gets type 1, because the start
			// check comes first.
			int markerType = 0;
			if (i == startTripStopInd)
				markerType = 1;
			else if (i == endTripStopInd)
				markerType = 2;
			
			boolean nextIsNotLast = i + 1 < len;
			// Intermediate means neither the first stop nor the last one, and not the section's
			// start or end.
			boolean isIntermediate = i > 0 && nextIsNotLast && markerType == 0;
			
			boolean hasValidLocPoint = !LocPoint.INVALID.equals(s.getLocPoint());
			
			// Stops without a location get no marker, but their intermediate points are still
			// added to the line.
			if (hasValidLocPoint) {
				Marker m = addMarker(t, markerType, i);
				markerIds.put(m.getId(), new MarkerWrp(m, markerType, isIntermediate, i));
			
		        polyline.add(s.getLocPoint().getLatLng());
			}
			
			for (LocPoint locPoint : s.getNextIntermLine())
	            polyline.add(locPoint.getLatLng());
	        
	        // The next stop's point is added only when it is valid; a distance is recorded only
	        // when both stops are valid and the result is positive.
	        if (nextIsNotLast && !LocPoint.INVALID.equals(t.getStops().get(i + 1).getLocPoint())) {
		        polyline.add(t.getStops().get(i + 1).getLocPoint().getLatLng());
		        
                // vzdalenosti
                int d = hasValidLocPoint ? (int)s.getLocPoint().getDistanceFrom(t.getStops().get(i + 1).getLocPoint()) : 0;
                if (d > 0)
                	distances.add(d);
	        }
		}

		addPolyline(polyline);
		
        // median vzdalenosti mezi zastavkami pro zoom
		Collections.sort(distances);
		// Takes the upper median: for [100, 300, 800] index 1 gives 300, for [100, 200, 300, 400]
		// index 2 gives 300. It stays at -1 when no distance was recorded.
		int maxStepDistance = -1;
        if (distances.size() > 0)
        	maxStepDistance = distances.get(distances.size() / 2);

		setMarkers(ImmutableMap.copyOf(markerIds), maxStepDistance, restoringState, animateCamera);
	}

	
	@Override
	protected BaseMarkerWrp cloneWithDiffPreviewModeIfNeeded(BaseMarkerWrp baseMarkerWrp, boolean newPreviewMode) {
		MarkerWrp markerWrp = (MarkerWrp)baseMarkerWrp;
		MarkerWrp newMarkerWrp = null;
		if (markerWrp.getTripStopInd() == getStartInd(trip) || markerWrp.getTripStopInd() == getEndInd(trip)) {
			Marker newMarker = addMarker(trip.getDetail(), markerWrp.getMarkerType(), markerWrp.getTripStopInd());
			newMarkerWrp = new MarkerWrp(newMarker, markerWrp.getMarkerType(), markerWrp.getIsInterm(), markerWrp.getTripStopInd());
		}
		return newMarkerWrp;
	}
	
	private Marker addMarker(TripDetail t, int markerType, int tripStopInd) {
		TripStop s = t.getStops().get(tripStopInd);

		// The marker colour comes from the trip line's fill colour and its pin style from the
		// marker type; the stop name is the title.
		MarkerOptions m = mapPinCache.createMarkerOptions(t.getStyleMap().getLineFillColor(),
														-1, true,
														isPreviewMode(), markerType)
		        .position(s.getLocPoint().getLatLng())
		        .title(s.getName());
		return addMarker(m);
	}

	/**
	 * A negative in-index means no boarding stop was given, so the first stop (0) is used.
	 */
	private static int getStartInd(GetTripDetailResult trip) {
		return trip.getParam().getTripSectionId().getInTripStopInd() >= 0
				? trip.getParam().getTripSectionId().getInTripStopInd() : 0;
	}
	
	/**
	 * A negative out-index falls back to the last stop, e.g. 5 stops give index 4.
	 */
	private static int getEndInd(GetTripDetailResult trip) {
		return trip.getParam().getTripSectionId().getOutTripStopInd() >= 0
				? trip.getParam().getTripSectionId().getOutTripStopInd() : trip.getDetail().getStops().size() - 1;
	}
	
	
	/**
	 * Adds the stop's index within the trip's stop list to the base marker wrapper.
	 */
	protected static class MarkerWrp extends BaseDetailMapFragment.BaseMarkerWrp {
		private final int tripStopInd;
		
		public MarkerWrp(Marker marker, int markerType, boolean isInterm, int tripStopInd) {
			super(marker, markerType, isInterm);
			this.tripStopInd = tripStopInd;
		}

		public int getTripStopInd() {
			return tripStopInd;
		}
	}
	
	/**
	 * Parcels the current trip across instance-state saves; the trip is written as an optional
	 * value, so null is allowed.
	 */
	public static class SavedState extends ApiParcelable {
		private final GetTripDetailResult trip;
		
		public SavedState(GetTripDetailResult trip) {
			this.trip = trip;
		}
		
		public GetTripDetailResult getTrip() {
			return trip;
		}
		
		@Override
		public void save(ApiDataOutput dataOutput, int flags) {
			dataOutput.writeOpt(trip, flags);
		}

		public static final ApiCreator<SavedState> CREATOR = new ApiCreator<SavedState>() {
			@Override
			public SavedState create(ApiDataInput dataInput) {
				return new SavedState(dataInput);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
		
		public SavedState(ApiDataInput dataInput) {
			// Reads the optional trip back in the same form that save writes it.
			trip = dataInput.readOptObject(GetTripDetailResult.CREATOR);
		}
	}
	
}
