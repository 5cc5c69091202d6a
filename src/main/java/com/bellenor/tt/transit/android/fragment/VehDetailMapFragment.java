/*
 * Draws one direction of a vehicle's route on the map: a pin for each stop, polylines along each
 * stop-to-stop path, and an info window for each pin that opens a departures screen when tapped.
 * setVehPath is the entry point. It classifies each stop as start, end or both, places pins, and
 * chains path segments into polylines. It then hands the pins to the base class with the median
 * segment length. The shown path and direction live in vehPath and fw; the info window, click and
 * preview-mode handlers read them back through the indices stored in each MarkerWrp.
 */
package com.bellenor.tt.transit.android.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc;
import com.bellenor.tt.cg.an.cmn.CmnPlaces;
import com.bellenor.tt.cg.an.lib.base.ApiBase;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO;
import com.bellenor.tt.cg.an.lib.base.CommonClasses;
import com.bellenor.tt.cg.an.lib.location.LocPoint;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.FdDetailStopActivity;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.common.MapPinCache;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.joda.time.DateTime;

/**
 * Map fragment for a single vehicle route; the pins and polylines always describe the direction
 * selected by fw.
 */
public class VehDetailMapFragment extends BaseDetailMapFragment {
	public static final String FRAGMENT_TAG = VehDetailMapFragment.class.getName();

	public static VehDetailMapFragment newInstance(boolean hideOverlay, boolean previewMode, CameraPosition defPosition, int fullScreenState) {
		VehDetailMapFragment ret = new VehDetailMapFragment();
		Bundle args = createArguments(hideOverlay, previewMode, defPosition, fullScreenState);
		ret.setArguments(args);
		return ret;
	}
	
	/**
	 * Set in onActivityCreated, so it is null before that callback.
	 */
	private GlobalContext gct;

	private MapPinCache mapPinCache;
	/**
	 * Route currently drawn; null until setVehPath has drawn once, which makes the info window and
	 * click handlers fall back or do nothing.
	 */
	private CmnGroupFunc.GetVehPathResult vehPath;
	/**
	 * True selects the forward direction (getVehPathFw), false the backward one.
	 */
	private boolean fw;

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		gct = GlobalContext.get(getActivity());

		mapPinCache = gct.getMapPinCache();
		

		// restoringState=true forces a redraw even though the fields would compare equal, and
		// animateCamera=false keeps the camera still.
		if (savedInstanceState != null) {
			SavedState ss = savedInstanceState.getParcelable(FRAGMENT_TAG);
			if (ss.getVehPath() != null)
				setVehPath(ss.getVehPath(), ss.getFw(), true, false);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Always stored, even when vehPath is null, so onActivityCreated can read it back without
		// a missing-key case.
		outState.putParcelable(FRAGMENT_TAG, new SavedState(vehPath, fw));
	}
	
	@Override
	public View getInfoWindow(Marker m) {
		// Null when the marker was not registered through setMarkers by this fragment; the base
		// window is used then.
		MarkerWrp mw = (MarkerWrp) getMarkerWrp(m.getId());
		View view;
		if (getActivity() != null && mw != null && vehPath != null) {
			CmnGroupFunc.VehPathDir vdir;
			if (fw)
				vdir = vehPath.getVehPath().getVehPathFw();
			else
				vdir = vehPath.getVehPath().getVehPathBw();

			// The wrapper's two indices address the same lists that setVehPath iterated, so they
			// stay valid only while vehPath and fw are unchanged.
			CmnGroupFunc.VehStopDir s = vdir.getVehStopDirs().get(mw.getVehStopDirInd());
			CmnGroupFunc.VehStopPath p = s.getVehStopPaths().get(mw.getVehPathInd());

			view = LayoutInflater.from(getActivity()).inflate(R.layout.veh_detail_info_window, null);
			TextView text1 = (TextView) view.findViewById(R.id.text1);
			TextView vehName = (TextView) view.findViewById(R.id.veh_name);
			TextView vehDirName = (TextView) view.findViewById(R.id.veh_dir_name);
			// Start pins show the path's From stop and end pins its To stop, matching the choice
			// made in addMarker.
			text1.setText(mw.getStart() ? p.getGroupPoiFrom().getName() : p.getGroupPoiTo().getName());
			vehName.setText(CustomHtml.fromSimpleTns(getActivity(), vehPath.getVehPath().getNameMap(), false, vehPath.getVehPath().getStyleMap(), ""));
			// The last stop of the direction serves as the heading shown under the line name.
			vehDirName.setText(vdir.getVehStopDirs().get(vdir.getVehStopDirs().size() - 1).getGroupPoi().getName());
		} else {
			view = super.getInfoWindow(m);
		}
		return view;
	}
	
	@Override
	public void onInfoWindowClick(Marker m) {
		super.onInfoWindowClick(m);

		MarkerWrp mw = (MarkerWrp) getMarkerWrp(m.getId());
		if (getActivity() != null && mw != null && vehPath != null) {
			CmnGroupFunc.VehPath v = vehPath.getVehPath();
			// Uses the stop of the VehStopDir, not the path's To stop, even when an end pin was
			// tapped.
			CmnGroupFunc.VehStopDir s = (fw ? v.getVehPathFw() : v.getVehPathBw()).getVehStopDirs().get(mw.getVehStopDirInd());

			// Departures are searched from the current time for this vehicle, stop index and
			// direction, so the screen opens on that trip's stop.
			CmnFindDeparturesAlg.FdFindDeparturesParam param = gct.getFactory().createFdFindDeparturesParam(
					gct.getFactory().createFdAlgId(vehPath.getParam().getGroupId()), s.getGroupPoi().getPlaceId(), null, LocPoint.INVALID, new DateTime(),
					false, true, new CmnFindDeparturesAlg.FdVehStopDirId(vehPath.getVehPath().getVehId(), s.getVehStopInd(), fw ? CmnFindDeparturesAlg.FdTripDir.FORWARDS : CmnFindDeparturesAlg.FdTripDir.BACKWARDS), false);
			FdDetailStopFragment.VehInfo vehInfo = FdDetailStopFragment.createVehInfo(vehPath, fw, mw.getVehStopDirInd());
			startActivity(FdDetailStopActivity.createIntent(getActivity(), new FdDetailStopFragment.FdDetailStopFragmentParam(param, LocationUtils.getDefLocWithZoom(getActivity(), this), vehInfo)));
		}
	}
	
	/**
	 * Redraws only when the map exists and the route or direction differs, unless restoringState
	 * forces it. If neither the fragment nor the map is ready, the call is queued and retried
	 * later with the same arguments. If the fragment is ready but the map is not, the call does
	 * nothing.
	 */
	public void setVehPath(final CmnGroupFunc.GetVehPathResult vehPath_, final boolean fw_, final boolean restoringState, final boolean animateCamera) {
		if (isReadyToCommitFragments() || isMapAvailable()) {
			if (isMapAvailable() && (restoringState || !EqualsUtils.equalsCheckNull(vehPath, vehPath_) || fw != fw_)) {
				this.vehPath = vehPath_;
				this.fw = fw_;
			
				clear();
				
				HashMap<String, BaseMarkerWrp> markerIds = new HashMap<String, BaseMarkerWrp>();
				// Every pin and polyline uses the line's fill colour.
				int color = vehPath_.getVehPath().getStyleMap().getLineFillColor();
				CmnGroupFunc.VehPathDir vdir;
				if (fw_)
					vdir = vehPath_.getVehPath().getVehPathFw();
				else
					vdir = vehPath_.getVehPath().getVehPathBw();
	
				int len = vdir.getVehStopDirs().size();
	
				ArrayList<Integer> distances = new ArrayList<Integer>();
	
				// markerTypes: 1 - start, 2 - end, 0 - both
				// the flag stays true while the stop has been seen only once
				HashMap<CmnPlaces.GroupPoiId, CommonClasses.Couple<Integer, Boolean>> markerTypes = new HashMap<CmnPlaces.GroupPoiId, CommonClasses.Couple<Integer, Boolean>>(); 
				// First pass: classify every stop before any pin is placed. In route A→B→C, A
				// becomes 1, C becomes 2, and B becomes 0 because it ends one path and starts the
				// next.
				for (CmnGroupFunc.VehStopDir s : vdir.getVehStopDirs()) {
					for (CmnGroupFunc.VehStopPath p : s.getVehStopPaths()) {
						checkMarkerType(markerTypes, p.getGroupPoiFrom().getGroupPoiId(), 1);
						checkMarkerType(markerTypes, p.getGroupPoiTo().getGroupPoiId(), 2);
					}
				}
				
				HashMap<CmnPlaces.GroupPoiId, ArrayList<PolylineOptions>> openPolylines = new HashMap<CmnPlaces.GroupPoiId, ArrayList<PolylineOptions>>();
				
				for (int i = 0; i < len; i++) {
					CmnGroupFunc.VehStopDir s = vdir.getVehStopDirs().get(i);
					for (int j = 0; j < s.getVehStopPaths().size(); j++) {
						CmnGroupFunc.VehStopPath p = s.getVehStopPaths().get(j);
	
						CmnGroupFunc.VehStopGroupPoi start = p.getGroupPoiFrom();
						CmnGroupFunc.VehStopGroupPoi end = p.getGroupPoiTo();
						
						boolean isValidLocStart = !LocPoint.INVALID.equals(start.getLocPoint());
						boolean isValidLocEnd = !LocPoint.INVALID.equals(end.getLocPoint());
	
						// Every path start with a location gets a pin, so intermediate stops (type
						// 0) get theirs here.
						if (isValidLocStart) {
							CommonClasses.Couple<Integer, Boolean> markerType = markerTypes.get(start.getGroupPoiId());
							Marker marker = addMarker(vdir, markerType.getFirst(), i, j, true, color);
							markerIds.put(marker.getId(), new MarkerWrp(marker, markerType.getFirst(), markerType.getSecond() && markerType.getFirst() == 0, i, j, true));
						}
						CommonClasses.Couple<Integer, Boolean> markerTypeEnd = markerTypes.get(end.getGroupPoiId());
						// End pins are added only for pure ends; stops that also start a path
						// already got one above.
						if (isValidLocEnd && markerTypeEnd.getFirst() == 2) {
							Marker marker = addMarker(vdir, markerTypeEnd.getFirst(), i, j, false, color);
							markerIds.put(marker.getId(), new MarkerWrp(marker, markerTypeEnd.getFirst(), markerTypeEnd.getSecond() && markerTypeEnd.getFirst() == 0, i, j, false));
						}

						// openPolylines maps a stop to the polylines that end there and still
						// await continuation. Taking the last one lets consecutive paths merge
						// into one line. At a branch, only one continuation extends the existing
						// line; the others start new ones.
						ArrayList<PolylineOptions> polylines = openPolylines.get(start.getGroupPoiId());
						PolylineOptions polyline;
						if (polylines == null) {
							// A new line gets its first point only if the start location is valid;
							// otherwise it begins with the intermediate points.
							polyline = createPolylineOptions(color);
							if (isValidLocStart)
								polyline.add(start.getLocPoint().getLatLng());
						} else {
							polyline = polylines.get(polylines.size() - 1); // removing last
							polylines.remove(polylines.size() - 1);
							if (polylines.size() == 0)
								openPolylines.remove(start.getGroupPoiId());
						}
						for (LocPoint lp : p.getIntermLine())
							polyline.add(lp.getLatLng());
						if (isValidLocEnd) {
							polyline.add(end.getLocPoint().getLatLng());
	
							if (isValidLocStart) {
								// Only segments with both ends located and a positive
								// straight-line length count toward the median.
								int d = (int) start.getLocPoint().getDistanceFrom(end.getLocPoint());
								if (d > 0)
									distances.add(d);
							}
						}
						
						if (!openPolylines.containsKey(end.getGroupPoiId()))
							openPolylines.put(end.getGroupPoiId(), new ArrayList<PolylineOptions>());
						// Each polyline is filed under its end stop, so after the loop every
						// polyline is in the map exactly once.
						openPolylines.get(end.getGroupPoiId()).add(polyline); // adding to list
					}
				}
	
				for (ArrayList<PolylineOptions> list : openPolylines.values())
					for (PolylineOptions p : list)
						addPolyline(p);
	
				// Upper median after sorting: for lengths 300, 500, 800 and 1200 the index is 4/2
				// = 2, giving 800. When no segment qualifies, -1 is passed.
				Collections.sort(distances);
				setMarkers(ImmutableMap.copyOf(markerIds), distances.size() > 0 ? distances.get(distances.size() / 2) : -1, restoringState, animateCamera);
			}
		} else {
			addPendingTask(new Runnable() {
				@Override
				public void run() {
					setVehPath(vehPath_, fw_, restoringState, animateCamera);
				}
			});
		}
	}

	@Override
	protected BaseMarkerWrp cloneWithDiffPreviewModeIfNeeded(BaseMarkerWrp baseMarkerWrp, boolean previewMode) {
		MarkerWrp m = (MarkerWrp) baseMarkerWrp;
		// Recreates a pin so that addMarker picks up the current preview mode and keeps its
		// indices and flags. Pins of type 0, and any pin when no route is set, return null.
		if (vehPath != null && m.getMarkerType() != 0) {
			Marker marker = addMarker(fw ? vehPath.getVehPath().getVehPathFw() : vehPath.getVehPath().getVehPathBw(), m.getMarkerType(), m.getVehStopDirInd(),
					m.getVehPathInd(), m.getStart(), vehPath.getVehPath().getStyleMap().getLineFillColor());
			return new MarkerWrp(marker, m.getMarkerType(), m.getIsInterm(), m.getVehStopDirInd(), m.getVehPathInd(), m.getStart());
		}
		return null;

	}

	/**
	 * Merges one sighting of stop g as a start (1) or end (2). A sighting in the other role turns
	 * it into 0 and keeps the flag. A repeated sighting in the same role, or any later sighting
	 * once it is 0, clears the flag.
	 */
	private void checkMarkerType(HashMap<CmnPlaces.GroupPoiId, CommonClasses.Couple<Integer, Boolean>> markerTypes, CmnPlaces.GroupPoiId g, int defMarkerType) {
		CommonClasses.Couple<Integer, Boolean> typeStart = markerTypes.get(g);
		if (typeStart == null) {
			markerTypes.put(g, new CommonClasses.Couple<Integer, Boolean>(defMarkerType, true));
		} else if (typeStart.getFirst() != defMarkerType && typeStart.getFirst() != 0) {
			markerTypes.put(g, new CommonClasses.Couple<Integer, Boolean>(0, typeStart.getSecond()));
		} else if (typeStart.getSecond()) {
			markerTypes.put(g, new CommonClasses.Couple<Integer, Boolean>(typeStart.getFirst(), false));
		}
	}
	

	/**
	 * Links a map pin back to its path: vehStopDirInd picks the VehStopDir, vehPathInd the path
	 * within it, and start says whether the pin sits at the path's From or To stop.
	 */
	protected static class MarkerWrp extends BaseMarkerWrp {
		private final int vehStopDirInd;
		private final int vehPathInd;
		private final boolean start;
		public MarkerWrp(Marker marker, int markerType, boolean isInterm, int vehStopDirInd, int vehPathInd, boolean start) {
			super(marker, markerType, isInterm);
			this.vehStopDirInd = vehStopDirInd;
			this.vehPathInd = vehPathInd;
			this.start = start;
		}
		public int getVehStopDirInd() {
			return vehStopDirInd;
		}
		public int getVehPathInd() {
			return vehPathInd;
		}
		public boolean getStart() {
			return start;
		}
	}

	
	
	/**
	 * Despite its name, groupPoiFrom holds the To stop when start is false. setVehPath only calls
	 * this for stops whose location is valid.
	 */
	private Marker addMarker(CmnGroupFunc.VehPathDir vdir, int markerType, int vehStopDirInd, int vehPathInd, boolean start, int color) {
		CmnGroupFunc.VehStopPath p = vdir.getVehStopDirs().get(vehStopDirInd).getVehStopPaths().get(vehPathInd);
		CmnGroupFunc.VehStopGroupPoi groupPoiFrom;
		if (start)
			groupPoiFrom = p.getGroupPoiFrom();
		else
			groupPoiFrom = p.getGroupPoiTo();

		// The pin icon depends on colour, preview mode and marker type, which is why preview
		// changes need cloneWithDiffPreviewModeIfNeeded.
		MarkerOptions m = mapPinCache.createMarkerOptions(color, Color.WHITE, true, isPreviewMode(), markerType)
				.position(groupPoiFrom.getLocPoint().getLatLng()).title(groupPoiFrom.getName());
		return addMarker(m);
	}

	/**
	 * Parcelable snapshot of the drawn route and direction used across recreation.
	 */
	public static class SavedState extends ApiBase.ApiParcelable {
		private final CmnGroupFunc.GetVehPathResult vehPath;
		private final boolean fw;
		
		public SavedState(CmnGroupFunc.GetVehPathResult vehPath, boolean fw) {
			this.vehPath = vehPath;
			this.fw = fw;
		}
		
		@Override
		public void save(ApiDataIO.ApiDataOutput d, int flags) {
			// The route is written as optional so a null vehPath survives. The reading constructor
			// must consume the fields in this same order.
			d.writeOpt(vehPath, flags);
			d.write(fw);
		}
		public static final ApiBase.ApiCreator<SavedState> CREATOR = new ApiBase.ApiCreator<SavedState>() {
			@Override
			public SavedState create(ApiDataIO.ApiDataInput d) {
				return new SavedState(d);
			}
			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		public SavedState(ApiDataIO.ApiDataInput d) {
			vehPath = d.readOptObject(CmnGroupFunc.GetVehPathResult.CREATOR);
			fw = d.readBoolean();
		}
	
		public CmnGroupFunc.GetVehPathResult getVehPath() {
			return vehPath;
		}
		public boolean getFw() {
			return fw;
		}
	}
}
