/*
 * Draws a found journey on a map and reacts to taps on its markers. Trip sections become polylines
 * in each line's fill color, with a marker per located stop, and walking transfers become lines in
 * one transfer color. setJourney clears the map, rebuilds all markers and lines, keeps each
 * transfer with its polyline, and then starts a background task for transfers that have a custom
 * place at one end and no intermediate line. When that task finishes, onTaskCompleted replaces
 * each matching transfer's line with one built from the returned route. The journey is saved to
 * and restored from instance state, and tapping a marker shows an info window or opens a stop
 * detail dialog.
 */
package com.bellenor.tt.transit.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bellenor.tt.cg.an.cmn.CmnClasses.DurDistPolyline;
import com.bellenor.tt.cg.an.cmn.CmnClasses.IContext;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjTransfer;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.IFjTransferPlace;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.GetJourneySectionDetailsResult;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.IJourneySectionDetail;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.TripSectionDetail;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.TripStop;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.ICustomPlace;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.PlaceType;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiCreator;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiParcelable;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataInput;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.cg.an.lib.base.CommonClasses.Couple;
import com.bellenor.tt.cg.an.lib.location.LocPoint;
import com.bellenor.tt.cg.an.lib.task.TaskCommon.TaskParam;
import com.bellenor.tt.cg.an.lib.task.TaskFragment;
import com.bellenor.tt.cg.an.lib.task.TaskFragment.ITaskFragmentActivity;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITask;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskContext;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskResult;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskResultListener;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskResultParcelable;
import com.bellenor.tt.cg.an.lib.utils.FragmentUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.common.MapPinCache;
import com.bellenor.tt.transit.android.dialog.StopDetailDialog;
import com.bellenor.tt.transit.android.dialog.StopDetailDialog.StopDetailDialogParam;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.BitmapUtils;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableList.Builder;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.joda.time.DateTime;

import static com.bellenor.tt.cg.an.lib.utils.EqualsUtils.HASHCODE_INVALID;
import static com.bellenor.tt.cg.an.lib.utils.EqualsUtils.HASHCODE_INVALID_REPLACEMENT;
import static com.bellenor.tt.cg.an.lib.utils.EqualsUtils.equalsCheckNull;
import static com.bellenor.tt.cg.an.lib.utils.EqualsUtils.hashCodeCheckNull;
import static com.bellenor.tt.cg.an.lib.utils.EqualsUtils.itemsEqual;
import static com.bellenor.tt.cg.an.lib.utils.EqualsUtils.itemsHashCode;

public class FjDetailMapFragment extends BaseDetailMapFragment implements ITaskResultListener {
	/**
	 * Also serves as the bundle key under which SavedState is stored.
	 */
	public static final String FRAGMENT_TAG = FjDetailMapFragment.class.getName();
	private final static String BUNDLE_PARENT_FRAGMENT_TAG = "BUNDLE_PARENT_FRAGMENT_TAG";
	private static final String TASK_GET_TRANSFERS_DIRECTIONS_ONLINE = "TASK_GET_TRANSFERS_DIRECTIONS_ONLINE";

	private GlobalContext gct;
	private MapPinCache mapPinCache;
	/**
	 * Color of transfer lines and transfer-end markers, read once in onActivityCreated.
	 */
	private int transferColor;
	private GetJourneySectionDetailsResult journey;
	private TaskFragment taskFragment;
	/**
	 * Each FjTransfer of the current journey paired with the polyline drawn for it, in section
	 * order. onTaskCompleted relies on these indices to replace both parts together, so the list
	 * is cleared whenever the map is cleared.
	 */
	private final ArrayList<Couple<FjTransfer, Polyline>> transfers = new ArrayList<>();
	/**
	 * Owner tag passed to the task fragment, so this fragment can cancel and receive its own
	 * transfer-direction task.
	 */
	private String nestedFragmentTag;
	
	
	
	/**
	 * The optional parent tag is stored in the arguments so that onActivityCreated can prefix this
	 * fragment's own tag with it.
	 */
	public static FjDetailMapFragment newInstance(boolean hideOverlay, boolean previewMode, CameraPosition def,
			int fullScreenState, String optParentFragmentTag) {
		FjDetailMapFragment ret = new FjDetailMapFragment();
		Bundle bundle = createArguments(hideOverlay, previewMode, def, fullScreenState);
		bundle.putString(BUNDLE_PARENT_FRAGMENT_TAG, optParentFragmentTag);
		ret.setArguments(bundle);
		return ret;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		nestedFragmentTag = getArguments().getString(BUNDLE_PARENT_FRAGMENT_TAG);
		// Example: parent tag "A" and own tag "B" give "A|||B"; with no parent the result is just
		// "B".
		nestedFragmentTag = (TextUtils.isEmpty(nestedFragmentTag) ? "" : nestedFragmentTag + "|||") + FragmentUtils.getTagNotNull(this);

		gct = GlobalContext.get(getActivity());
		taskFragment = ((ITaskFragmentActivity) getActivity()).getTaskFragment();
		mapPinCache = gct.getMapPinCache();
		transferColor = getResources().getColor(R.color.secondary_normal);
		
		// restoringState true makes setJourney redraw even if the journey equals the current one,
		// and the camera is not animated.
		if (savedInstanceState != null) {
			SavedState ss = savedInstanceState.getParcelable(FRAGMENT_TAG);
			if (ss.getJourney() != null)
				setJourney(ss.getJourney(), true, false);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// journey may still be null here; SavedState writes it as an optional object.
		outState.putParcelable(FRAGMENT_TAG, new SavedState(journey));
	}
	
	@Override
	public void onTaskCompleted(String taskId, ITaskResult result, Bundle userData) {
		// Only the transfer-directions task is started by this fragment, so any other id throws.
		if (taskId.equals(TASK_GET_TRANSFERS_DIRECTIONS_ONLINE)) {
			GetTransferDirectionsOnlineResult res = (GetTransferDirectionsOnlineResult) result;
			if (res.isValidResult()) {
				if (journey != null) {
					// Maps each transfer currently drawn to its index in transfers, so returned
					// routes can be matched to their polylines.
					HashMap<FjTransfer, Integer> polylineInds = new HashMap<>();
					for (int i = 0; i < transfers.size(); i++) {
						Couple<FjTransfer, Polyline> c = transfers.get(i); 
						polylineInds.put((FjTransfer)c.getFirst(), i);
					}
					// Output i belongs to input i of the param. setJourney only sends transfers
					// that are accurate and have a custom place at one end, and
					// createResultUncached adds exactly one output for each such transfer. Inputs
					// that no longer match a transfer on the map are skipped.
					for (int i = 0; i < res.getTransfersOut().size(); i++) {
						Integer ind = polylineInds.get(res.getParam().getTransfers().get(i));
						if (ind != null) {
							FjTransfer newTransfer = res.getTransfersOut().get(i);
							// The old line is removed from the map before the new one is drawn, so
							// the same transfer never shows two lines.
							transfers.get(ind).getSecond().remove();
							Polyline newPolyline = addTransferLine(journey.getParam().getCurrentLocPoint(), newTransfer);
							transfers.set(ind, new Couple<>(newTransfer, newPolyline));
						}
					}
				}
			}
			else
				Toast.makeText(getActivity(), res.generateErrMsg(getActivity()), Toast.LENGTH_LONG).show();
		}
		else
			throw new RuntimeException("Not implemented");
	}
	
	
	@Override
	public View getInfoWindow(Marker m) {
		// The wrapper is looked up by marker id in the map handed to setMarkers; markers that
		// setJourney did not register give null.
		MarkerWrp mw = (MarkerWrp) getMarkerWrp(m.getId());
		
		if (getActivity() != null && mw != null && journey != null) {
			View view;
			ImmutableList<IJourneySectionDetail> sections = journey.getDetails();
			// Interchange case: the first stop of a trip section that directly follows another
			// trip section. setJourney leaves the previous trip's last stop unmarked in that case,
			// so this single marker stands for both stops. Example: for sections [trip, trip], a
			// tap on section 1, stop 0 shows both trips.
			if (mw.getSectionInd() > 0 && mw.getIndInSection() == 0
					&& sections.get(mw.getSectionInd() - 1) instanceof TripSectionDetail
					&& sections.get(mw.getSectionInd()) instanceof TripSectionDetail) {
				
				view = LayoutInflater.from(getActivity()).inflate(R.layout.fj_detail_interchange_info_window, null);
				
				TextView stopName = (TextView) view.findViewById(R.id.stop_name);
				TextView trip1Name = (TextView) view.findViewById(R.id.trip1_name);
				TextView trip1Time = (TextView) view.findViewById(R.id.trip1_time);
				TextView trip2Name = (TextView) view.findViewById(R.id.trip2_name);
				TextView trip2Time = (TextView) view.findViewById(R.id.trip2_time);
						
				TripSectionDetail t1 = (TripSectionDetail) sections.get(mw.getSectionInd() - 1);
				TripSectionDetail t2 = (TripSectionDetail) sections.get(mw.getSectionInd());
				// s1 is the previous trip's last stop, where the arrival is taken. s2 is where the
				// next trip departs, and each time is passed as both arguments.
				TripStop s1 = t1.getStops().get(t1.getStops().size() - 1);
				TripStop s2 = t2.getStops().get(mw.getIndInSection());
				
				stopName.setText(s2.getName());
				trip1Name.setText(CustomHtml.fromSimpleTns(getActivity(), t1.getNameMap(), false, t1.getStyleMap(), t1.getHeaderTripNotes(), true));
				trip1Time.setText(CustomHtml.fromHtmlWithCustomSpans(getActivity(), TimeAndDistanceUtils.getTripStopTimesHtml(getActivity(), s1.getInDateTime(), s1.getInDateTime(), false, false)));
				trip2Name.setText(CustomHtml.fromSimpleTns(getActivity(), t2.getNameMap(), false, t2.getStyleMap(), t2.getHeaderTripNotes(), true));
				trip2Time.setText(CustomHtml.fromHtmlWithCustomSpans(getActivity(), TimeAndDistanceUtils.getTripStopTimesHtml(getActivity(), s2.getOutDateTime(), s2.getOutDateTime(), false, false)));
			}
			else {			
				view = LayoutInflater.from(getActivity()).inflate(R.layout.trip_detail_info_window, null);
				
				TextView stopName = (TextView) view.findViewById(R.id.stop_name);
				TextView tripName = (TextView) view.findViewById(R.id.trip_name);
				TextView tripTime = (TextView) view.findViewById(R.id.trip_time);
				
				// Any other marker belongs to one trip stop or to one end of a transfer.
				if (sections.get(mw.getSectionInd()) instanceof TripSectionDetail) {
					TripSectionDetail t = (TripSectionDetail) sections.get(mw.getSectionInd());
					TripStop s = t.getStops().get(mw.getIndInSection());
					
					stopName.setText(s.getName());
					tripName.setText(CustomHtml.fromSimpleTns(getActivity(), t.getNameMap(), false, t.getStyleMap(), t.getHeaderTripNotes(), true));			
					// Marker type 1 flags the journey's first marker and type 2 its last, as set
					// in addTripSection and addTransfer.
					tripTime.setText(CustomHtml.fromHtmlWithCustomSpans(getActivity(), TimeAndDistanceUtils.getTripStopTimesHtml(getActivity(), s.getInDateTime(), s.getOutDateTime(), mw.getMarkerType() == 1, mw.getMarkerType() == 2)));
				}
				else {					
					// Every section that is not a trip is handled as a transfer, as in setJourney.
					FjTransfer t = (FjTransfer) sections.get(mw.getSectionInd());
					
					DateTime dt;
					// For transfers, index 0 is the in place and 1 is the out place, matching the
					// wrappers built in addTransfer.
					if (mw.getIndInSection() == 0)
						dt = t.getInDateTime();
					else
						dt = t.getOutDateTime();
					
					stopName.setText((mw.getIndInSection() == 0 ? t.getInPlace().getName(gct) : t.getOutPlace().getName(gct)));
					tripName.setText(CustomHtml.fromSimpleTns(getActivity(), "", false, BitmapUtils.getTnsTransfer(getActivity()), ""));
					tripTime.setText(CustomHtml.fromHtmlWithCustomSpans(getActivity(), TimeAndDistanceUtils.getTripStopTimesHtml(getActivity(), dt, dt, mw.getMarkerType() == 1, mw.getMarkerType() == 2)));
				}
			}
		    return view;
		}
		
		// Falls back to the base window when the activity is gone, the marker is unknown or no
		// journey is set.
		return super.getInfoWindow(m);
	}

	@Override
	public void onInfoWindowClick(Marker m) {
		// Base handling runs first, whether or not the marker belongs to this journey.
		super.onInfoWindowClick(m);
				
		MarkerWrp mw = (MarkerWrp) getMarkerWrp(m.getId());
		
		if (getActivity() != null && mw != null && journey != null) {
			IPlaceId placeId;
			String name;
			DateTime inDateTime;
			// Section and index come from the tapped marker's wrapper, as in getInfoWindow.
			IJourneySectionDetail s = (IJourneySectionDetail) journey.getDetails().get(mw.getSectionInd());
			
			if (s instanceof TripSectionDetail) {
				TripStop ts = ((TripSectionDetail) s).getStops().get(mw.getIndInSection());
				placeId = ts.getStationGroupPoiId();
				name = ts.getName();
				inDateTime = ts.getInDateTime();
			}
			else {
				FjTransfer t = (FjTransfer) s;
				if (mw.getIndInSection() == 0)
					placeId = t.getInPlace().getPlaceId();
				else
					placeId = t.getOutPlace().getPlaceId();
				if (mw.getIndInSection() == 0)
					name = t.getInPlace().getName(gct);
				else
					name = t.getOutPlace().getName(gct);
				
				if (mw.getIndInSection() == 0)
					inDateTime = t.getInDateTime();
				else
					inDateTime = t.getOutDateTime();
			}
			
			// The group id and current location come from the journey's request parameter, and the
			// time is the stop's or transfer end's in time.
			StopDetailDialog dialog = StopDetailDialog.newInstance(
					new StopDetailDialogParam(journey.getParam().getGroupId(), placeId, name, journey.getParam().getCurrentLocPoint(), inDateTime, true));
			dialog.show(getFragmentManager(), StopDetailDialog.FRAGMENT_TAG); 
		}
	}	
	
	/**
	 * Replaces the displayed journey: clears the map, checks that every section has valid
	 * locations, draws trips and transfers, passes markers and the median segment length to
	 * setMarkers, and requests online routes for eligible transfers. restoringState and
	 * animateCamera are passed on to setMarkers.
	 */
	public void setJourney(final GetJourneySectionDetailsResult journey, final boolean restoringState, final boolean animateCamera) {
		// While the fragment can neither commit fragments nor show the map, the call is queued as
		// a pending task with the same arguments.
		if (!isReadyToCommitFragments() && !isMapAvailable()) {
			addPendingTask(new Runnable() {
				@Override
				public void run() { setJourney(journey, restoringState, animateCamera); }
			});
		}
		else {
			// Also reached when fragments can be committed but the map is not available; then
			// nothing is drawn or stored. A journey equal to the shown one is skipped unless state
			// is being restored.
			if (!isMapAvailable() || (!restoringState && equalsCheckNull(this.journey, journey)))
				return;

			// Stored before the location check below, so a journey that cannot be drawn is still
			// the one saved in state and used by marker callbacks.
			this.journey = journey;

			transfers.clear();
			clear();
			
			// kontrola, ci su vsetky body dobre
			boolean canShowOnMap = true;
			// A single section end without a valid location aborts the whole drawing and shows a
			// toast, leaving the map cleared.
			for (IJourneySectionDetail d : journey.getDetails())
				if (!d.getInPlace().getLocPoint(journey.getParam().getCurrentLocPoint()).isValid() ||
						!d.getOutPlace().getLocPoint(journey.getParam().getCurrentLocPoint()).isValid()) {
					canShowOnMap = false;
					break;
				}
			if (!canShowOnMap) {
				Toast.makeText(gct.getAndroidContext(), R.string.map_path_doesnt_have_loc, Toast.LENGTH_LONG).show();
				return;
			}
			// vsetky body su spravne... start / end / (z)medzi
			
			
			
			HashMap<String, BaseMarkerWrp> markerIds = new HashMap<>();			
			ImmutableList<IJourneySectionDetail> sections = journey.getDetails();
			LocPoint currentLocPoint = journey.getParam().getCurrentLocPoint();
			int len = sections.size();
			
			// Collects positive straight-line lengths of stop-to-stop and transfer segments; the
			// median is passed to setMarkers.
			ArrayList<Integer> distances = new ArrayList<>();
			
			for (int i = 0; i < len; i++) {
				if (sections.get(i) instanceof TripSectionDetail) {
					TripSectionDetail t = (TripSectionDetail) sections.get(i);
					PolylineOptions polyline = createPolylineOptions(t.getStyleMap().getLineFillColor());
					int stopCnt = t.getStops().size();
					// Adds stops 0 to stopCnt-2. Each call also appends the way to the next stop
					// and returns that segment's length.
					for (int j = 0; j < stopCnt - 1; j++) {
						int d = addTripSection(markerIds, polyline, i, len, t, j);
						if (d > 0)
							distances.add(d);
					}
					
					// The last stop is marked only when no trip section follows. Otherwise the
					// next trip's first stop marks the same place, as used by the interchange info
					// window. Its return value is -1 because there is no next stop.
					if (i + 1 >= len || !(sections.get(i + 1) instanceof TripSectionDetail))
						addTripSection(markerIds, polyline, i, len, t, stopCnt - 1);
						
					addPolyline(polyline);							
				}
				else {
					FjTransfer t = (FjTransfer) sections.get(i);
					// Transfer markers are added only when the transfer is the first or last
					// section; inner transfers show only their line.
					Polyline polyline = addTransfer(markerIds, currentLocPoint, i, t, i == 0, i + 1 == len);
					transfers.add(new Couple<>(t, polyline));

					// Straight-line distance between the transfer ends, truncated to whole units.
					int d = (int) t.getInPlace().getLocPoint(currentLocPoint).getDistanceFrom(t.getOutPlace().getLocPoint(currentLocPoint));
					if (d > 0)
						distances.add(d);
				}
			}
			
			// Median example: [120, 400, 900, 50] sorts to [50, 120, 400, 900], and index 4/2 = 2
			// gives 400. With no distances, -1 is passed.
			Collections.sort(distances);
			
			setMarkers(
					ImmutableMap.copyOf(markerIds), 
					(distances.size() > 0 ? distances.get(distances.size() / 2) : -1),
					restoringState, animateCamera);
			
			
			// Only accurate transfers with no intermediate line and a custom place at either end
			// are sent for routing. createResultUncached relies on this filter to return one
			// output per input.
			ImmutableList.Builder<FjTransfer> bTransfersToGetOnline = ImmutableList.builder();
			for (Couple<FjTransfer, Polyline> c : transfers) {
				FjTransfer t = c.getFirst();
				if (t.getIntermLine().size() == 0 && t.getIsAccurate() &&
						(t.getInPlace().getPlaceId().getPlaceType() == PlaceType.CUSTOM_PLACE ||
						t.getOutPlace().getPlaceId().getPlaceType() == PlaceType.CUSTOM_PLACE))
					bTransfersToGetOnline.add(t);
			}
			ImmutableList<FjTransfer> transfersToGetOnline = bTransfersToGetOnline.build();
			
			if (transfersToGetOnline.size() > 0) {
				GetTransferDirectionsOnlineParam param = new GetTransferDirectionsOnlineParam(transfersToGetOnline, journey.getParam().getCurrentLocPoint());
				// A running request of the same id under this fragment's tag is cancelled before
				// the new one starts.
				taskFragment.cancelTask(TASK_GET_TRANSFERS_DIRECTIONS_ONLINE, nestedFragmentTag);
				taskFragment.executeTask(TASK_GET_TRANSFERS_DIRECTIONS_ONLINE, param, null, nestedFragmentTag);
			}
		}
	}
	
	/**
	 * Only markers in the first or last section are re-added, through addMarker, which styles them
	 * from isPreviewMode(); wrappers of other sections return null. The new wrapper keeps the old
	 * type, flag and indices.
	 */
	@Override
	protected MarkerWrp cloneWithDiffPreviewModeIfNeeded(BaseMarkerWrp markerWrp, boolean previewMode) {
		MarkerWrp MarkerWrp = (com.bellenor.tt.transit.android.fragment.FjDetailMapFragment.MarkerWrp) markerWrp;
		if (MarkerWrp.getSectionInd() == 0 || MarkerWrp.getSectionInd() + 1 == journey.getDetails().size()) {
			Marker marker;
			IJourneySectionDetail section = journey.getDetails().get(MarkerWrp.getSectionInd());
			if (section instanceof TripSectionDetail) {
				TripSectionDetail t = (TripSectionDetail) section;
				marker = addMarker(t, MarkerWrp.getMarkerType(), MarkerWrp.getIndInSection());
			}
			else {
				FjTransfer t = (FjTransfer) section;
				marker = addMarker((MarkerWrp.getIndInSection() == 0 ? t.getInPlace() : t.getOutPlace()),
						journey.getParam().getCurrentLocPoint(), MarkerWrp.getMarkerType());
			}
			MarkerWrp newMarkerWrp = new MarkerWrp(marker, MarkerWrp.getMarkerType(), MarkerWrp.getIsInterm(), MarkerWrp.getSectionInd(), MarkerWrp.getIndInSection());
			return newMarkerWrp;
		}
		return null;
	}
	
	/**
	 * Adds one stop to a trip polyline, and a marker if the stop has a location. Type 1 marks
	 * section 0, stop 0, type 2 the last stop of the last section, and 0 the rest. The return is
	 * the distance to the next stop, or -1 when there is no next stop or either location is
	 * invalid.
	 */
	private int addTripSection(HashMap<String, BaseMarkerWrp> markerIds, PolylineOptions polyline, int sectionInd, int sectionsLen, TripSectionDetail t, int stopInd) {
		TripStop s = t.getStops().get(stopInd);

		// 1 = first marker, 2 = last marker, 0 = standard
		int markerType;
		if (sectionInd == 0 && stopInd == 0)
			markerType = 1;
		else if (sectionInd + 1 == sectionsLen && (stopInd + 1) == t.getStops().size())
			markerType = 2;
		else
			markerType = 0;


		boolean isNotLast = stopInd + 1 < t.getStops().size();
		// True only for stops that are neither the first nor the last of their section.
		boolean isInterm = stopInd > 0 && isNotLast;

		// A stop without a location gets no marker and adds no point of its own, but its
		// intermediate line is still drawn.
		boolean locPointIsValid = LocPoint.INVALID.equals(s.getLocPoint()) == false;

		if (locPointIsValid) {
			Marker marker = addMarker(t, markerType, stopInd);
			markerIds.put(marker.getId(), new MarkerWrp(marker, markerType, isInterm, sectionInd, stopInd));
			polyline.add(s.getLocPoint().getLatLng());
		}

		for (LocPoint p : s.getNextIntermLine())
			polyline.add(p.getLatLng());

		// The next stop's point is appended here so the segment reaches it even though its own
		// call may come later or, for a last stop, not at all.
		if (isNotLast && LocPoint.INVALID.equals((t.getStops().get(stopInd + 1)).getLocPoint()) == false) {
			polyline.add(t.getStops().get(stopInd + 1).getLocPoint().getLatLng());
			if (locPointIsValid)
				return (int) s.getLocPoint().getDistanceFrom(t.getStops().get(stopInd + 1).getLocPoint());
		}
		return -1;
	}

	/**
	 * Trip stop markers take the trip line's fill color and are titled with the stop name.
	 */
	private Marker addMarker(TripSectionDetail t, int markerType, int stopInd) {
		TripStop s = t.getStops().get(stopInd);
		MarkerOptions m = mapPinCache.createMarkerOptions(t.getStyleMap().getLineFillColor(), -1, true, isPreviewMode(), markerType)
				.position(s.getLocPoint().getLatLng()).title(s.getName());
		return addMarker(m);
	}

		
	/**
	 * A transfer that is both first and last gets both markers: start type 1 at index 0 and end
	 * type 2 at index 1. The returned line is kept so it can be replaced later.
	 */
	private Polyline addTransfer(HashMap<String, BaseMarkerWrp> markerIds, LocPoint currentLocPoint, int sectionInd, FjTransfer t, boolean isFirst, boolean isLast) {
		if (isFirst) {
			Marker marker = addMarker(t.getInPlace(), currentLocPoint, 1);
			markerIds.put(marker.getId(), new MarkerWrp(marker, 1, false, sectionInd, 0));
		}
		if (isLast) {
			Marker marker = addMarker(t.getOutPlace(), currentLocPoint, 2);
			markerIds.put(marker.getId(), new MarkerWrp(marker, 2, false, sectionInd, 1));
		}
	
		return addTransferLine(currentLocPoint, t);
	}
	
	/**
	 * Runs from the in place through any intermediate points to the out place, in the transfer
	 * color. The Polyline is returned so that it can be removed when a better route arrives.
	 */
	private Polyline addTransferLine(LocPoint currentLocPoint, FjTransfer t) {
		PolylineOptions line = createPolylineOptions(transferColor);
		line.add(t.getInPlace().getLocPoint(currentLocPoint).getLatLng());
		for (LocPoint l : t.getIntermLine())
			line.add(l.getLatLng());
		line.add(t.getOutPlace().getLocPoint(currentLocPoint).getLatLng());
		Polyline polyline = addPolyline(line);
		
		return polyline;
	}
	
	private Marker addMarker(IFjTransferPlace p, LocPoint currentLocPoint, int markerType) {
		MarkerOptions m = mapPinCache.createMarkerOptions(transferColor, -1, true, isPreviewMode(), markerType)
				.position(p.getLocPoint(currentLocPoint).getLatLng()).title(p.getName(gct));
		return addMarker(m);
	}
		

	
	/**
	 * Task input listing the transfers to route and the location used to resolve place positions.
	 * save writes the fields in the same order as the ApiDataInput constructor reads them.
	 */
	public static class GetTransferDirectionsOnlineParam extends TaskParam {
		/**
		 * Returned by getTaskClassId to tell this task's parameters apart from those of other task
		 * classes.
		 */
		private final static int TASK_CLASS_UNIQUE_ID = 1;

		private final ImmutableList<FjTransfer> transfers;
		private final LocPoint currentLocPoint;
		
		
		public GetTransferDirectionsOnlineParam(ImmutableList<FjTransfer> transfers, LocPoint currentLocPoint) {
			this.transfers = transfers;
			this.currentLocPoint = currentLocPoint;
		}

		public GetTransferDirectionsOnlineParam(ApiDataInput in) {
			transfers = in.readImmutableList(FjTransfer.CREATOR);
			currentLocPoint = in.readObject(LocPoint.CREATOR);
		}

		
		public final static ApiCreator<GetTransferDirectionsOnlineParam> CREATOR = new ApiCreator<GetTransferDirectionsOnlineParam>() {
			@Override
			public GetTransferDirectionsOnlineParam create(ApiDataInput in) {
				return new GetTransferDirectionsOnlineParam(in);
			}
			@Override
			public GetTransferDirectionsOnlineParam[] newArray(int size) {
				return new GetTransferDirectionsOnlineParam[size];
			}
		};

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(transfers, flags);
			out.write(currentLocPoint, flags);
		}

		
		public ImmutableList<FjTransfer> getTransfers() {
			return transfers;
		}

		public LocPoint getCurrentLocPoint() {
			return currentLocPoint;
		}
		
		
		// *********************** HASHCODE **********************************
		
		private int _hash = HASHCODE_INVALID;
		/**
		 * Computed once and cached in _hash, where HASHCODE_INVALID means not yet computed. A
		 * result that happens to equal that marker is replaced, so it is not recomputed on every
		 * call.
		 */
		@Override
		public int hashCode() {
		  if (this._hash == HASHCODE_INVALID)  {
		    int hash = 17;
		    hash = hash * 29 + itemsHashCode(transfers);
		    hash = hash * 29 + hashCodeCheckNull(currentLocPoint);
		    if (hash == HASHCODE_INVALID)
		      hash = HASHCODE_INVALID_REPLACEMENT;
		    this._hash = hash;
		  }
		  return this._hash;
		}
		
		/**
		 * Equal when the transfer lists match item by item and the locations are equal, with nulls
		 * handled by equalsCheckNull.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
		    if ((o instanceof GetTransferDirectionsOnlineParam) == false)
		      return false;
		  
		    GetTransferDirectionsOnlineParam lhs = (GetTransferDirectionsOnlineParam) o;
		    
		    return lhs != null &&
		    	    itemsEqual(transfers, lhs.transfers) &&
		    	    equalsCheckNull(currentLocPoint, lhs.currentLocPoint);
		}
				
		@Override
		public int getTaskClassId() {
			return TASK_CLASS_UNIQUE_ID;
		}

		/**
		 * An error result has a null transfer list, which isValidResult reports as invalid.
		 */
		@Override
		public GetTransferDirectionsOnlineResult createErrorResult() {
			return new GetTransferDirectionsOnlineResult(this, null);
		}
		
		/**
		 * Tries the in place first and then the out place when either is a custom place. When the
		 * custom place is the out end, its route runs toward the in place and is reversed so it
		 * goes in to out. If no route is found, the transfer is kept unchanged. Transfers matching
		 * neither branch are omitted.
		 */
		@Override
		public GetTransferDirectionsOnlineResult createResultUncached(ITaskContext context, ITask task) {
			Builder<FjTransfer> transfersOut = ImmutableList.builder(); 
			for (FjTransfer t : transfers) {
				if (t.getIsAccurate() && t.getInPlace().getPlaceId().getPlaceType() == PlaceType.CUSTOM_PLACE) {
					DurDistPolyline d = ((ICustomPlace) t.getInPlace()).tryGetDurDistPolyline(
							(IContext) context, task, t.getOutPlace().getLocPoint(currentLocPoint), currentLocPoint);
					if (d != null)
						transfersOut.add(t.clone(d.getDuration(), d.getDistance(), d.getPolyLine()));
					else 
						transfersOut.add(t);
				}
				else if (t.getIsAccurate() && t.getOutPlace().getPlaceId().getPlaceType() == PlaceType.CUSTOM_PLACE) {
					DurDistPolyline d = ((ICustomPlace) t.getOutPlace()).tryGetDurDistPolyline(
							(IContext) context, task, t.getInPlace().getLocPoint(currentLocPoint), currentLocPoint);
					if (d != null) {
						d = d.cloneReversed();
						transfersOut.add(t.clone(d.getDuration(), d.getDistance(), d.getPolyLine()));
					}
					else 
						transfersOut.add(t);
				}
			}
			return new GetTransferDirectionsOnlineResult(this, transfersOut.build());
		}
	}
	
	
	/**
	 * Keeps the param so onTaskCompleted can match each output transfer to the input at the same
	 * index.
	 */
	public static class GetTransferDirectionsOnlineResult extends ApiParcelable implements ITaskResultParcelable {
		private final ImmutableList<FjTransfer> transfersOut;
		private final GetTransferDirectionsOnlineParam param;

		
		public GetTransferDirectionsOnlineResult(GetTransferDirectionsOnlineParam param, ImmutableList<FjTransfer> transfers) {
			this.param = param;
			this.transfersOut = transfers;
		}
		
		public GetTransferDirectionsOnlineResult(ApiDataInput in) {
			param = in.readObject(GetTransferDirectionsOnlineParam.CREATOR);
			transfersOut = in.readImmutableList(FjTransfer.CREATOR);
		}

		
		public final static ApiCreator<GetTransferDirectionsOnlineResult> CREATOR = new ApiCreator<GetTransferDirectionsOnlineResult>() {
			@Override
			public GetTransferDirectionsOnlineResult create(ApiDataInput in) {
				return new GetTransferDirectionsOnlineResult(in);
			}
			@Override
			public GetTransferDirectionsOnlineResult[] newArray(int size) {
				return new GetTransferDirectionsOnlineResult[size];
			}
		};

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(param, flags);
			out.write(transfersOut, flags);
		}

		@Override
		public GetTransferDirectionsOnlineParam getParam() {
			return param;
		}
		
		public ImmutableList<FjTransfer> getTransfersOut() {
			return transfersOut;
		}
		
		@Override
		public boolean isValidResult() {
			// A null list is what createErrorResult produces; an empty list still counts as valid.
			return transfersOut != null;
		}
		
		@Override
		public boolean isCacheableResult() {
			// Only successful results may be cached.
			return isValidResult();
		}

		@Override
		public String generateErrMsg(Context context) {
			// Only one generic error message is produced, whatever the cause of the failure.
			return context.getString(R.string.err_unknown_error);
		}
		
		@Override
		public String generateErrLog(Context context) {
			return null;
		}
	}
	


	/**
	 * Marker wrapper that records which journey section a marker belongs to. For trip sections
	 * indInSection is the stop index; for transfers it is 0 for the in place and 1 for the out
	 * place.
	 */
	protected static class MarkerWrp extends BaseMarkerWrp {
		private final int sectionInd;
		private final int indInSection;
		
		public MarkerWrp(Marker marker, int markerType, boolean isInterm, int sectionInd, int indInSection) {
			super(marker, markerType, isInterm);
			this.sectionInd = sectionInd;
			this.indInSection = indInSection;
		}

		public int getSectionInd() {
			return sectionInd;
		}

		public int getIndInSection() {
			return indInSection;
		}
		
	}
	

	/**
	 * Instance-state holder for the displayed journey, which may be null.
	 */
	public static class SavedState extends ApiParcelable {
		private final GetJourneySectionDetailsResult journey;

		public SavedState(GetJourneySectionDetailsResult journey) {
			this.journey = journey;
		}

		public SavedState(ApiDataInput in) {
			this.journey = in.readOptObject(GetJourneySectionDetailsResult.CREATOR);
		}

		public final static ApiCreator<SavedState> CREATOR = new ApiCreator<SavedState>() {
			@Override
			public SavedState create(ApiDataInput in) {
				return new SavedState(in);
			}
			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		@Override
		public void save(ApiDataOutput out, int flags) {
			// Written as optional, matching readOptObject in the ApiDataInput constructor, so a
			// null journey round-trips.
			out.writeOpt(journey, flags);
		}

		public GetJourneySectionDetailsResult getJourney() {
			return journey;
		}
	}
}
