/*
 * Shows places as markers on a Google map and keeps the marker set matched to the visible area.
 * Each camera change calls refreshPm, which runs TASK_GET_PLACES_ON_MAP for an area padded around
 * the view; onTaskCompleted then prunes stale markers and adds new ones, and MarkersDb indexes
 * every marker both by place id and by marker id. A long press adds an unnamed marker and starts
 * TASK_GOOGLE_GEOCODE, whose result replaces that marker with a named place. A marker click opens
 * its info window, or a PlaceDialog when other markers lie almost on the same spot; choosing an
 * entry opens the stop detail dialog. The selected marker survives recreation through SavedState.
 */
package com.bellenor.tt.transit.android.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.bellenor.tt.cg.an.cmn.CmnClasses.IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.ICustomPlace;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceDesc;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.PlaceType;
import com.bellenor.tt.cg.an.cmn.CmnPlacesOnMapAlg.PmAlgId;
import com.bellenor.tt.cg.an.cmn.CmnPlacesOnMapAlg.PmGetPlacesOnMapParam;
import com.bellenor.tt.cg.an.cmn.CmnPlacesOnMapAlg.PmGetPlacesOnMapResult;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiCreator;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiParcelable;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataInput;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.cg.an.lib.base.CommonClasses;
import com.bellenor.tt.cg.an.lib.base.CommonClasses.Couple;
import com.bellenor.tt.cg.an.lib.location.LocPoint;
import com.bellenor.tt.cg.an.lib.task.TaskFragment;
import com.bellenor.tt.cg.an.lib.task.TaskFragment.ITaskFragmentActivity;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskResult;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskResultListener;
import com.bellenor.tt.cg.an.lib.task.ws.WsGoogleApis.GoogleGeocodeParam;
import com.bellenor.tt.cg.an.lib.task.ws.WsGoogleApis.GoogleGeocodeResult;
import com.bellenor.tt.cg.an.lib.task.ws.WsGoogleApis.GoogleLocationOrAddress;
import com.bellenor.tt.cg.an.lib.task.ws.WsGoogleApis.GoogleUtils;
import com.bellenor.tt.cg.an.lib.utils.FragmentUtils;
import com.bellenor.tt.cg.an.lib.utils.LogUtils;
import com.bellenor.tt.cg.an.lib.view.BoundedLinearLayout;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.CustomPlaces.CurrentLoc;
import com.bellenor.tt.transit.android.common.CustomPlaces.NamedPlace;
import com.bellenor.tt.transit.android.common.CustomPlaces.UnnamedPlace;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.common.MapPinCache;
import com.bellenor.tt.transit.android.db.CommonDb;
import com.bellenor.tt.transit.android.db.PlacesDb;
import com.bellenor.tt.transit.android.dialog.StopDetailDialog;
import com.bellenor.tt.transit.android.dialog.StopDetailDialog.StopDetailDialogParam;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

import org.joda.time.DateTime;

import static com.bellenor.tt.cg.an.lib.location.LocPoint.getGpsByBaseGpsAndDistanceAndAzimuth;
import static com.bellenor.tt.cg.an.lib.location.LocPoint.normalizeLat;
import static com.bellenor.tt.cg.an.lib.location.LocPoint.normalizeLng;
import static com.bellenor.tt.transit.android.style.CustomHtml.fromHtmlWithCustomSpans;
import static com.bellenor.tt.transit.android.style.CustomHtml.getPrimTripNameStyleTag;

public class PmFragment extends BaseMapFragment implements ITaskResultListener {
    public static final String FRAGMENT_TAG = PmFragment.class.getName();
    private static final String TAG = "PmFragment";
    private static final String TASK_GET_PLACES_ON_MAP = "TASK_GET_PLACES_ON_MAP";
    private static final String TASK_GOOGLE_GEOCODE = "TASK_GOOGLE_GEOCODE";
    private static final String BUNDLE_PARENT_FRAGMENT_TAG = "BUNDLE_PARENT_FRAGMENT_TAG";
    /**
     * Used both as the starting value of the stored bounds and as the value they are reset to
     * whenever the next refreshPm must treat the view as moved.
     */
    private static final LatLng DEFAULT_LAT_LNG = new LatLng(0, 0);

    private GlobalContext gct;
    private MapPinCache mapPinCache;
    private TaskFragment taskFragment;
    private PlaceDialog placeDialog;
    /**
     * Created lazily by getPmAlgId and set back to null on pause, on a group change and on a user
     * places change, so the next request gets a new id from PlacesDb.
     */
    private PmAlgId pmAlgId;

    /**
     * Bounds and integer zoom of the last request that refreshPm actually sent; they are compared
     * with the current view to skip redundant requests.
     */
    private LatLng lastSwBound;
    private LatLng lastNeBound;
    private int lastZoom;
    /**
     * Scope key passed with every task call, so that task lookups, cancels and results are tied to
     * this fragment within a given parent.
     */
    private String nestedFragmentTag;

    /**
     * Owned by this fragment; a marker on the map that is missing from this index is invisible to
     * clicks, pruning and info window lookup.
     */
    private MarkersDb currentMarkers;
    /**
     * Last marker whose info window this fragment opened; it is only replaced, never cleared, so
     * it may point to a marker that has since been removed.
     */
    private Marker selectedMarker;
    /**
     * Cached info window view, tagged with its marker id, so that repeated getInfoWindow calls for
     * the same marker reuse one view.
     */
    private View infoWindow;


    /**
     * Builds the arguments from the current location camera position with moving and buttons
     * enabled and the overlay shown.
     */
    public static PmFragment newInstance(Context context, int fullScreenState, String optParentFragmentTag) {
        Bundle args = createArguments(LocationUtils.getCurrLocCameraPosition(context), true, true, false, fullScreenState, optParentFragmentTag);
        PmFragment ret = new PmFragment();
        ret.setArguments(args);
        return ret;
    }


    /**
     * Adds the optional parent tag to the base map arguments; onActivityCreated reads it back to
     * build nestedFragmentTag.
     */
    protected static Bundle createArguments(CameraPosition defPosition, boolean moveEnabled, boolean showButtons, boolean hideOverlay, int fullScreenState, String optParentFragmentTag) {
    	Bundle ret = createArguments(defPosition, moveEnabled, showButtons, hideOverlay, fullScreenState);
    	ret.putString(BUNDLE_PARENT_FRAGMENT_TAG, optParentFragmentTag);
    	return ret;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        nestedFragmentTag = getArguments().getString(BUNDLE_PARENT_FRAGMENT_TAG);
        // Joins the parent tag and this fragment's own tag with "|||"; with parent "A" and own tag
        // "B" the key is "A|||B", and with no parent it is just "B".
        nestedFragmentTag = (TextUtils.isEmpty(nestedFragmentTag) ? "" : nestedFragmentTag + "|||") + FragmentUtils.getTagNotNull(this);

        gct = GlobalContext.get(getActivity());
        mapPinCache = gct.getMapPinCache();
        // The activity must implement ITaskFragmentActivity, otherwise this cast throws.
        taskFragment = ((ITaskFragmentActivity)getActivity()).getTaskFragment();

        // Looks up a PlaceDialog left over from before recreation, so that dismissPlaceDialog can
        // still close it.
        placeDialog = (PlaceDialog)getFragmentManager().findFragmentByTag(PlaceDialog.FRAGMENT_TAG);

        lastSwBound = DEFAULT_LAT_LNG;
        lastNeBound = DEFAULT_LAT_LNG;
        lastZoom = 0;

        currentMarkers = new MarkersDb();


        // On recreation the map may not be ready yet, so the restore step is queued with
        // addPendingTask instead of running here.
        if (savedInstanceState != null) {
            final SavedState ss = savedInstanceState.getParcelable(FRAGMENT_TAG);

            addPendingTask(new Runnable() {
                @Override
                public void run() {
                    if (isMapAvailable()) {
                        // Clears the map first, so the restored selected marker is the only one
                        // until the first places result arrives.
                        clear();
                        if (ss.getSelectedPlace() != null) {
                            // The selected marker is restored only if its info window was open
                            // when the state was saved.
                            if (ss.getSelectedMarkerInfoWindow()) {
                                selectedMarker = addMarker(ss.getSelectedPlace(), ss.getSelectedMarkerType(), true);
                                if (ss.getSelectedMarkerInfoWindow()) {
                                    showInfoWindow(ss.getSelectedPlace(), false, false, false);
                                }
                            }
                        }
                    }
                }
            });
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // Receivers are registered only while the fragment is resumed and unregistered in onPause,
        // so changes made while paused are not delivered.
        onSelectedGroupChangedReceiver.register(getActivity());
        onUserPlacesChangedReceiver.register(getActivity());
    }


    @Override
    public void onPause() {
        super.onPause();

        onSelectedGroupChangedReceiver.unregister(getActivity());
        onUserPlacesChangedReceiver.unregister(getActivity());

        // Forces a fresh algorithm id on the next refresh after the fragment resumes.
        pmAlgId = null;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        MarkerWithPlace mp = null;
        if (selectedMarker != null) {
            mp = currentMarkers.get(selectedMarker);
        }

        // GROUP_POI places are saved as an empty state, which onActivityCreated treats as having
        // no selection.
        if (mp != null && keepSelectedMarker(mp.getPlace())) {
            outState.putParcelable(FRAGMENT_TAG, new SavedState(mp.getPlace(), mp.getMarkerType(), mp.getMarker().isInfoWindowShown()));
        } else {
            outState.putParcelable(FRAGMENT_TAG, new SavedState(null, 0, false));
        }
    }


    @Override
    public void onMapLongClick(LatLng l) {
        super.onMapLongClick(l);

        showInfoWindow(l);
    }


    @Override
    public void onCameraChange(CameraPosition p) {
        super.onCameraChange(p);

        // Every camera move goes through refreshPm, which decides by itself whether a new request
        // is needed.
        refreshPm();
    }


    @Override
    public boolean onMarkerClick(Marker m) {
        MarkerWithPlace mp = currentMarkers.get(m);
        if (mp != null) {
            // Finds markers nearby, so overlapping markers open a chooser dialog instead of a
            // single info window.
            showInfoWindow(mp.getPlace(), true, false, true);
        }

        // Returning true consumes the click, so the map does not run its own default marker
        // behavior; showInfoWindow does the showing and centering instead.
        return true;
    }


    @Override
    public final View getInfoWindow(Marker m) {
        View ret;

        // While a geocode task runs, every marker shows the loading layout; onTaskCompleted later
        // shows the real window again.
        if (taskFragment.containsTask(TASK_GOOGLE_GEOCODE, nestedFragmentTag)) {
            ret = LayoutInflater.from(getActivity()).inflate(R.layout.pm_info_window_loading, null);
        } else {
            MarkerWithPlace mp = currentMarkers.get(m);
            if (mp != null) {
                ret = getInfoWindowInherited(getActivity(), mp.getPlace(), mp.getMarkerType(), m.getId(), false);
            } else {
                // Markers that MarkersDb does not know fall back to the base class window.
                ret = super.getInfoWindow(m);
            }
        }

        return ret;
    }


    @Override
    public final void onInfoWindowClick(Marker m) {
        super.onInfoWindowClick(m);

        MarkerWithPlace mp = getMarkerWithPlace(m);
        if (mp != null) {
            // A click on an unnamed place is ignored while its geocode is still running; all other
            // places open the detail dialog at once.
            if (!(mp.getPlace() instanceof UnnamedPlace) || !taskFragment.containsTask(TASK_GOOGLE_GEOCODE, nestedFragmentTag)) {
                m.hideInfoWindow();
                onInfoWindowClick(mp.getPlace());
            }
        }
    }


    /**
     * Builds the two-line place view used both by map info windows and by PlaceDialog rows; map
     * windows are cached by marker id, dialog rows are always new views.
     */
    public View getInfoWindowInherited(Context context, IPlaceDesc place, int markerType, String markerId, boolean forDialog) {
        View ret;

        // The cache is reused only for map windows of the same marker id; a dialog row never takes
        // the cached view.
        if (!forDialog && (infoWindow != null) && infoWindow.getTag().equals(markerId)) {
            ret = infoWindow;
        } else {
            ret = LayoutInflater.from(context).inflate(R.layout.pm_info_window, null);
            setupInfoWindowCore(ret, place);
            ret.setTag(markerId);

            // Dialog rows are not cached, so a dialog cannot replace the view a map info window is
            // using.
            infoWindow = !forDialog ? ret : null;
            if (forDialog) {
                ((BoundedLinearLayout)ret).setMaximumWidth(0);
            }
        }

        return ret;
    }


    public void onInfoWindowClick(final IPlaceDesc place) {
        // Opens StopDetailDialog for the selected group and this place, with an invalid location
        // and the current time.
        StopDetailDialog dialog = StopDetailDialog.newInstance(new StopDetailDialogParam(gct.getCommonDb().getSelectedGroupId(), place.getPlaceId(), place.getName(gct), LocPoint.INVALID, new DateTime(), false));
        dialog.show(getFragmentManager(), StopDetailDialog.FRAGMENT_TAG);
    }


    @Override
    public void onTaskCompleted(String taskId, final ITaskResult anyResult, Bundle taskMessageBundle) {
        MarkerWithPlace mp;

        // Places result: markers that are no longer wanted are removed, then every returned place
        // is ensured to have a marker.
        if (taskId.equals(TASK_GET_PLACES_ON_MAP)) {
            PmGetPlacesOnMapResult res = (PmGetPlacesOnMapResult)anyResult;
            // An invalid result changes no markers, but refreshPm is still called below.
            if (res.isValidResult()) {
                if (isMapAvailable()) {
                    HashSet<IPlaceId> newMarkeIds = new HashSet<IPlaceId>();
                    for (IPlaceDesc p : res.getPlaces()) {
                        newMarkeIds.add(p.getPlaceId());
                    }

                    // Iterates the place-id map directly and removes through
                    // currentMarkers.remove(mp, it), so entries can be dropped while the loop is
                    // still walking the map.
                    Iterator<Entry<IPlaceId, MarkerWithPlace>> it = currentMarkers.getIterator();
                    while (it.hasNext()) {
                        mp = it.next().getValue();

                        // A marker is removed only if it is absent from the new result, its info
                        // window is closed, its type is 0, and it is not a selected marker that
                        // keepSelectedMarker would preserve.
                        if (!newMarkeIds.contains(mp.getPlace().getPlaceId())
                                && !mp.getMarker().isInfoWindowShown()
                                && (mp.getMarkerType() == 0)
                                && (selectedMarker == null || !selectedMarker.getId().equals(mp.getMarker().getId()) || !keepSelectedMarker(mp.getPlace()))
                                ) {
                            mp.getMarker().remove();
                            currentMarkers.remove(mp, it);
                        }
                    }

                    for (IPlaceDesc p : res.getPlaces()) {
                        // Passes false for removeOldIfDiffType, so places that already have a
                        // marker of another type keep that marker unchanged.
                        addMarker(p, 0, false);
                    }
                } else {
                    // The map went away during the request, so the stored bound is reset so that
                    // the next refresh sends the request again.
                    lastSwBound = DEFAULT_LAT_LNG;
                }
            }
            // A request made while this task was running was blocked by the containsTask check, so
            // refreshing here catches camera moves made during the request.
            refreshPm();
        } else if (taskId.equals(TASK_GOOGLE_GEOCODE)) {
            final GoogleGeocodeResult res = (GoogleGeocodeResult)anyResult;

            if (selectedMarker != null) {
                mp = getMarkerWithPlace(selectedMarker);
            } else {
                mp = null;
            }

            // The result is applied only if the selected marker is still the unnamed place at
            // exactly the geocoded point; a long press elsewhere in the meantime makes this result
            // stale.
            if (mp != null && (mp.getPlace() instanceof UnnamedPlace) && ((UnnamedPlace)mp.getPlace()).getLocPoint().equals(res.getParam().getPlace().getLatlng())) {
                if (res.isValidResult()) {
                    // The unnamed marker is replaced rather than updated, because a marker's place
                    // cannot be changed in place.
                    removeMarker(mp);

                    // Splits the formatted address into the name and the description of the new
                    // NamedPlace.
                    CommonClasses.Couple<String, String> c = GoogleUtils.generateNameDesc(res.getFormattedAddress());
                    NamedPlace newPlace = new NamedPlace(res.getParam().getPlace().getLatlng(), c.getFirst(), c.getSecond());
                    addMarker(newPlace, 0, false);

                    showInfoWindow(newPlace, false, false, false);
                } else {
                    // Re-shows the info window so that it redraws without the loading layout now
                    // that the task has finished.
                    mp.getMarker().showInfoWindow();
                    Toast.makeText(getActivity(), res.generateErrMsg(getActivity()), Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // Any other task id reaching this listener is treated as a programming error.
            throw new RuntimeException("Not implemented");
        }
    }


    /**
     * Picks one of three paths: a place with a marker, the current location entry, or a place with
     * no valid location; a place that has a valid location but no marker does nothing.
     */
    public void showInfoWindow(IPlaceDesc p, final boolean moveToCenter, boolean zoomToPrefferedLevel, boolean findMarkersOnSameSpot) {
        if (selectedMarker != null) {
            // Only one info window stays open; the previous selection is closed first.
            selectedMarker.hideInfoWindow();
        }

        MarkerWithPlace mp = currentMarkers.get(p.getPlaceId());
        if (mp != null) {
            Marker m = mp.getMarker();

            // With findMarkersOnSameSpot false, an empty list forces the single-marker path.
            List<MarkerWithPlace> list = !findMarkersOnSameSpot ? new ArrayList<MarkerWithPlace>() :  currentMarkers.getMarkersOnSameSpot(p);

            if (list.size() == 0) {
                selectedMarker = m;
                m.showInfoWindow();

                if (moveToCenter) {
                    // a minimal float zoom value means the zoom is kept
                    changeCamera(m.getPosition(), zoomToPrefferedLevel ? p.getPrefferedZoomLevel() : -2.1474836E9f, true, true, null);
                }
            } else {
                // The clicked place comes first in the chooser, followed by every marker found
                // within the same spot.
                ImmutableList.Builder<PlaceWtMarkerInfo> b = ImmutableList.builder();
                b.add(new PlaceWtMarkerInfo(p, mp.getMarkerType(), m.getId()));
                for (MarkerWithPlace tmp : list) {
                    b.add(new PlaceWtMarkerInfo(tmp.getPlace(), tmp.getMarkerType(), tmp.getMarker().getId()));
                }

                placeDialog = PlaceDialog.newInstance(new PlaceDialogParam(b.build()));
                // The target fragment lets the dialog build its rows through this fragment and
                // route clicks back here.
                placeDialog.setTargetFragment(this, 0);
                placeDialog.show(getFragmentManager(), PlaceDialog.FRAGMENT_TAG);
            }
        } else if (p.getPlaceId().equals(CurrentLoc.singleton())) {
        	// The current location has no marker, so only the camera is moved, and only when a
        	// valid location is known.
        	LocPoint currLocPoint = LocationUtils.getCurrLocPointOrInvalid(getActivity());

        	if (currLocPoint.isValid()) {
        	    if (moveToCenter) {
        		    changeCamera(currLocPoint.getLatLng(), zoomToPrefferedLevel ? p.getPrefferedZoomLevel() : -2.1474836E9f, true, true, null);
        	    }
        	}
        } else if (!p.getLocPoint(LocPoint.INVALID).isValid()) {
            // An empty marker id and type 0 mark the entry as having no map marker; PlaceDialog
            // adds a note that the place has no location.
            placeDialog = PlaceDialog.newInstance(new PlaceDialogParam(ImmutableList.of(new PlaceWtMarkerInfo(p, 0, ""))));
	        placeDialog.setTargetFragment(this, 0);
	        placeDialog.show(getFragmentManager(), PlaceDialog.FRAGMENT_TAG);
        }
    }


    /**
     * A group change invalidates both the algorithm id and the stored bounds, so the refresh
     * always sends a new request.
     */
    private final CommonDb.OnSelectedGroupChangedReceiver onSelectedGroupChangedReceiver = new CommonDb.OnSelectedGroupChangedReceiver() {
        @Override
        public void onSelectedGroupChanged(IGroupId selectedGroupId) {
            pmAlgId = null;
            lastSwBound = DEFAULT_LAT_LNG;

            refreshPm();
        }
    };


    private final PlacesDb.OnUserPlacesChangedReceiver onUserPlacesChangedReceiver = new PlacesDb.OnUserPlacesChangedReceiver() {
        @Override
        public void onUserPlacesChanged() {
            // Fixed places are collected first and added after the loop, because adding markers
            // while iterating would change the map under the iterator.
            ArrayList<Couple<ICustomPlace, Integer>> fixedList = new ArrayList<Couple<ICustomPlace, Integer>>();
            PlacesDb db = gct.getPlacesDb();

            Iterator<Entry<IPlaceId, MarkerWithPlace>> it = currentMarkers.getIterator();
            while (it.hasNext()) {
                MarkerWithPlace mp = it.next().getValue();

                // Markers whose places the DB can fix are swapped for the fixed place, keeping the
                // same marker type; a null result leaves the marker as it is.
                ICustomPlace fixed = db.tryFixUserPlace(mp.getPlace());
                if (fixed != null) {
                    fixedList.add(new Couple<ICustomPlace, Integer>(fixed, mp.getMarkerType()));
                    mp.getMarker().remove();
                    currentMarkers.remove(mp, it);
                }
            }

            for (Couple<ICustomPlace, Integer> couple : fixedList) {
                addMarker(couple.getFirst(), couple.getSecond(), true);
            }

            pmAlgId = null;
        }
    };


    public GlobalContext getGct() {
        return gct;
    }


    /**
     * Returns null before onActivityCreated has created the index, for example when PlaceDialog
     * calls in early.
     */
    public MarkerWithPlace getMarkerWithPlace(Marker m) {
        return currentMarkers != null ? currentMarkers.get(m) : null;
    }


    protected void removeMarker(MarkerWithPlace mp) {
        // Removing a place that is not indexed does nothing, so a second call for the same marker
        // is harmless.
        if (currentMarkers.contains(mp.getPlace().getPlaceId())) {
            currentMarkers.remove(mp);
            mp.getMarker().remove();
        }
    }


    /**
     * Candidates are collected first because addMarker with removeOldIfDiffType true removes and
     * re-adds entries, which would break a live iterator; an open info window is reopened on the
     * new marker.
     */
    protected void switchMarkersType(int oldMarkerType, int newMarkerType) {
        ArrayList<MarkerWithPlace> list = new ArrayList<MarkerWithPlace>();

        MarkerWithPlace mp;
        Iterator<Entry<IPlaceId, MarkerWithPlace>> it = currentMarkers.getIterator();
        while (it.hasNext()) {
            mp = it.next().getValue();
            if (mp.getMarkerType() == oldMarkerType) {
                list.add(mp);
            }
        }
        for (MarkerWithPlace p : list) {
            addMarker(p.getPlace(), newMarkerType, true);
        }
    }


    /**
     * Returns the marker for the place, creating one if needed; with removeOldIfDiffType true, a
     * marker of another type is rebuilt with the new type and its open info window reopened.
     */
    protected Marker addMarker(IPlaceDesc p, int markerType, boolean removeOldIfDiffType) {
        Marker ret;

        MarkerWithPlace mp = currentMarkers.get(p.getPlaceId());
        boolean showInfoWindow = false;
        if ((mp != null) && (mp.getMarkerType() != markerType) && removeOldIfDiffType) {
            showInfoWindow = mp.getMarker().isInfoWindowShown();
            removeMarker(mp);
            mp = null;
        }

        if (mp == null) {
            // The pin look comes from the place's colors and size flag plus the marker type,
            // through the shared MapPinCache.
            MarkerOptions m = mapPinCache.createMarkerOptions(p.getPrimaryColor(gct), p.getSecondaryColor(gct), p.getShowSmallPin(), false, markerType);

            // The place must have a location, because getLocPoint(null) is dereferenced for the
            // position.
            m
                    .position(p.getLocPoint(null).getLatLng())
                    .title(p.getName(gct))
                    .snippet(p.getDesc(gct))
                    ;

            // MarkersDb.add throws on a duplicate, which the lookup above prevents by creating a
            // marker only when none exists.
            ret = currentMarkers.add(addMarker(m), p, markerType).getMarker();
        } else {
            ret = mp.getMarker();
        }

        if (showInfoWindow) {
            ret.showInfoWindow();
        }

        return ret;
    }


    protected void setupInfoWindowCore(View ret, IPlaceDesc p) {
        TextView text1 = (TextView) ret.findViewById(R.id.text1);
        TextView text2 = (TextView) ret.findViewById(R.id.text2);
        text1.setText(p.getName(getGct()));

        // Places without POI vehicles show a styled prefix and their description; otherwise the
        // vehicle listing replaces the description.
        if (p.getPoiVehicles().size() == 0) {
            text2.setText(fromHtmlWithCustomSpans(ret.getContext(), getPrimTripNameStyleTag("", 0, false, "") + " " + p.getDesc(gct), null, p.getTns(gct)));
        } else {
            text2.setText(CustomHtml.fromPoiVehicles(ret.getContext(), p.getPoiVehicles()));
        }
    }


    /**
     * GROUP_POI places are not kept selected: they are not saved in SavedState and may be pruned
     * even while selected.
     */
    private static boolean keepSelectedMarker(IPlaceDesc p) {
        return p.getPlaceId().getPlaceType() != PlaceType.GROUP_POI;
    }


    /**
     * Handles a long press: starts a reverse geocode of the point, cancelling any earlier one, and
     * shows an unnamed marker there until the result arrives.
     */
    protected void showInfoWindow(LatLng l) {
        UnnamedPlace place = new UnnamedPlace(new LocPoint(l));

        GoogleGeocodeParam param = new GoogleGeocodeParam(new GoogleLocationOrAddress(place.getLocPoint(), null));
        // Only one geocode runs at a time; onTaskCompleted compares the result point with the
        // selected marker, so an outdated result is ignored anyway.
        taskFragment.cancelTask(TASK_GOOGLE_GEOCODE, nestedFragmentTag);
        taskFragment.executeTask(TASK_GOOGLE_GEOCODE, param, null, nestedFragmentTag);

        addMarker(place, 0, false);

        showInfoWindow(place, true, false, false);
    }


    protected MarkerWithPlace getMarkerWithPlace(IPlaceId placeId) {
        return currentMarkers.get(placeId);
    }


    protected void dismissPlaceDialog() {
        // The dialog may have come from before recreation, through the lookup in
        // onActivityCreated.
        if (placeDialog != null) {
            placeDialog.dismiss();
        }
    }


    /**
     * Two indexes over the same MarkerWithPlace objects; every add and remove must touch both, and
     * the exceptions below fire when they fall out of step.
     */
    private static class MarkersDb {
        private final HashMap<IPlaceId, MarkerWithPlace> markersByPlaceId = new HashMap<IPlaceId, MarkerWithPlace>();
        private final HashMap<String, MarkerWithPlace> markersByMarkerId = new HashMap<String, MarkerWithPlace>();


        public boolean contains(IPlaceId p) {
            return markersByPlaceId.containsKey(p);
        }


        public MarkerWithPlace get(IPlaceId p) {
            return markersByPlaceId.get(p);
        }


        public MarkerWithPlace get(Marker m) {
            return markersByMarkerId.get(m.getId());
        }


        public MarkerWithPlace add(Marker m, IPlaceDesc p, int markerType) {
            MarkerWithPlace mp = new MarkerWithPlace(m, p, markerType);

            // A duplicate place id or marker id is an error; callers must check with get first.
            if (markersByPlaceId.put(p.getPlaceId(), mp) != null) throw new RuntimeException("MarkerWithPlace already added! (by placeId)");
            if (markersByMarkerId.put(m.getId(), mp) != null) throw new RuntimeException("MarkerWithPlace already added! (by markerId)");

            return mp;
        }


        /**
         * For removal during iteration: the marker-id entry is removed directly and the place-id
         * entry through the caller's iterator.
         */
        public void remove(MarkerWithPlace mp, Iterator<Entry<IPlaceId, MarkerWithPlace>> it) {
            if (markersByMarkerId.remove(mp.getMarker().getId()) == null) throw new RuntimeException("MarkersDb: Inconsistent remove");
            it.remove();
        }


        public void remove(MarkerWithPlace mp) {
            // Both removes must return the same instance (or both null); any other pair means the
            // two maps disagreed.
            if (markersByPlaceId.remove(mp.getPlace().getPlaceId()) != markersByMarkerId.remove(mp.getMarker().getId())) throw new RuntimeException("MarkersDb: Inconsistent remove (2)");
        }


        public Iterator<Entry<IPlaceId, MarkerWithPlace>> getIterator() {
            return markersByPlaceId.entrySet().iterator();
        }


        /**
         * Returns the other markers whose places lie closer than 10 to the given place, as
         * measured by getDistanceFrom; the place's own marker is excluded.
         */
        public List<MarkerWithPlace> getMarkersOnSameSpot(IPlaceDesc place) {
            ArrayList<MarkerWithPlace> ret = new ArrayList<MarkerWithPlace>();
            LocPoint l = place.getLocPoint(null);

            // Corners at distance 15 along the four compass azimuths form a box larger than the 10
            // radius, used as a cheap prefilter before the exact distance check.
            LocPoint north = getGpsByBaseGpsAndDistanceAndAzimuth(l.getLatitude(), l.getLongitude(), 15, 0);
            LocPoint east = getGpsByBaseGpsAndDistanceAndAzimuth(l.getLatitude(), l.getLongitude(), 15, 90);
            LocPoint south = getGpsByBaseGpsAndDistanceAndAzimuth(l.getLatitude(), l.getLongitude(), 15, 180);
            LocPoint west = getGpsByBaseGpsAndDistanceAndAzimuth(l.getLatitude(), l.getLongitude(), 15, 270);

            for (MarkerWithPlace mp : markersByPlaceId.values()) {
                LocPoint c = mp.getPlace().getLocPoint(null);
                if (c.getLatitudeE6() <= north.getLatitudeE6() && c.getLatitudeE6() >= south.getLatitudeE6() && c.getLongitudeE6() <= east.getLongitudeE6() && c.getLongitudeE6() >= west.getLongitudeE6()) {
                    if (mp.getPlace().getLocPoint(null).getDistanceFrom(l) < 10) {
                        if (!mp.getPlace().getPlaceId().equals(place.getPlaceId())) {
                            ret.add(mp);
                        }
                    }
                }
            }

            return ret;
        }
    }


    /**
     * Holds the selected place, its marker type and whether its info window was open;
     * onActivityCreated restores it.
     */
    public static class SavedState extends ApiParcelable {
        public static final ApiCreator<SavedState> CREATOR = new ApiCreator<SavedState>() {
            @Override
            public SavedState create(ApiDataInput d) {
                return new SavedState(d);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        private final IPlaceDesc selectedPlace;
        private final int selectedMarkerType;
        private final boolean selectedMarkerInfoWindow;


        public SavedState(IPlaceDesc selectedPlace, int selectedMarkerType, boolean selectedMarkerInfoWindow) {
            this.selectedPlace = selectedPlace;
            this.selectedMarkerType = selectedMarkerType;
            this.selectedMarkerInfoWindow = selectedMarkerInfoWindow;
        }


        /**
         * Reads the fields in the same order that save writes them, so the two must change
         * together.
         */
        public SavedState(ApiDataInput d) {
            this.selectedPlace = d.readParcelableWithName();
            this.selectedMarkerType = d.readInt();
            this.selectedMarkerInfoWindow = d.readBoolean();
        }


        @Override
        public void save(ApiDataOutput d, int flags) {
            d.writeWithName(selectedPlace, flags);
            d.write(selectedMarkerType);
            d.write(selectedMarkerInfoWindow);
        }


        public IPlaceDesc getSelectedPlace() {
            return selectedPlace;
        }


        public int getSelectedMarkerType() {
            return selectedMarkerType;
        }


        public boolean getSelectedMarkerInfoWindow() {
            return selectedMarkerInfoWindow;
        }
    }


    /**
     * Argument for PlaceDialog: the entries to list, with the clicked place first.
     */
    public static class PlaceDialogParam extends ApiParcelable {
        public static final ApiCreator<PlaceDialogParam> CREATOR = new ApiCreator<PlaceDialogParam>() {
            @Override
            public PlaceDialogParam create(ApiDataInput d) {
                return new PlaceDialogParam(d);
            }

            @Override
            public PlaceDialogParam[] newArray(int size) {
                return new PlaceDialogParam[size];
            }
        };


        private final ImmutableList<PlaceWtMarkerInfo> places;


        public PlaceDialogParam(ImmutableList<PlaceWtMarkerInfo> places) {
            this.places = places;
        }


        public PlaceDialogParam(ApiDataInput d) {
            this.places = d.readImmutableList(PlaceWtMarkerInfo.CREATOR);
        }


        @Override
        public void save(ApiDataOutput d, int flags) {
            d.write(places, flags);
        }


        public ImmutableList<PlaceWtMarkerInfo> getPlaces() {
            return places;
        }
    }


    /**
     * One chooser entry: a place with its marker type and marker id, where an empty id means it
     * has no marker.
     */
    public static class PlaceWtMarkerInfo extends ApiParcelable {
        public static final ApiCreator<PlaceWtMarkerInfo> CREATOR = new ApiCreator<PlaceWtMarkerInfo>() {
            @Override
            public PlaceWtMarkerInfo create(ApiDataInput d) {
                return new PlaceWtMarkerInfo(d);
            }

            @Override
            public PlaceWtMarkerInfo[] newArray(int size) {
                return new PlaceWtMarkerInfo[size];
            }
        };


        private final IPlaceDesc place;
        private final int markerType;
        private final String markerId;


        public PlaceWtMarkerInfo(IPlaceDesc place, int markerType, String markerId) {
            this.place = place;
            this.markerType = markerType;
            this.markerId = markerId;
        }


        /**
         * Reads the fields in the same order as save: place, then type, then id.
         */
        public PlaceWtMarkerInfo(ApiDataInput d) {
            this.place = d.readParcelableWithName();
            this.markerType = d.readInt();
            this.markerId = d.readString();
        }


        @Override
        public void save(ApiDataOutput d, int flags) {
            d.writeWithName(place, flags);
            d.write(markerType);
            d.write(markerId);
        }


        public IPlaceDesc getPlace() {
            return place;
        }


        public int getMarkerType() {
            return markerType;
        }


        public String getMarkerId() {
            return markerId;
        }
    }


    /**
     * Lists several places in a scrollable dialog; it gets row views and click handling from the
     * PmFragment set as its target.
     */
    public static class PlaceDialog extends SherlockDialogFragment {
        public static final String FRAGMENT_TAG = PlaceDialog.class.getName();


        public static PlaceDialog newInstance(PlaceDialogParam param) {
            return FragmentUtils.setArgumentParcelable(new PlaceDialog(), param);
        }


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            PlaceDialogParam param = (PlaceDialogParam)FragmentUtils.getArgumentParcelable(this);
            PmFragment pmFragment = (PmFragment)getTargetFragment();

            AlertDialog dialog = new AlertDialog.Builder(getActivity()).setInverseBackgroundForced(true).create();

            LinearLayout root = new LinearLayout(dialog.getContext());
            root.setOrientation(LinearLayout.VERTICAL);

            int paddingHor = getResources().getDimensionPixelOffset(R.dimen.card_hor_inner_padding);
            int paddingVer = getResources().getDimensionPixelOffset(R.dimen.card_vert_inner_padding);

            for (final PlaceWtMarkerInfo p : param.getPlaces()) {
                // A thin divider goes before every row except the first.
                if (root.getChildCount() > 0) {
                    View divider = new View(dialog.getContext());
                    divider.setBackgroundResource(R.color.secondary_normal);
                    root.addView(divider, LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.dp0_5));
                }

                final IPlaceDesc place = p.getPlace();
                // forDialog true builds a fresh view each time, so the cached map info window is
                // left untouched.
                View v = pmFragment.getInfoWindowInherited(dialog.getContext(), p.getPlace(), p.getMarkerType(), p.getMarkerId(), true);

                v.setBackgroundResource(R.drawable.list_selector_holo_light);
                v.setPadding(paddingHor, paddingVer, paddingHor, paddingVer);
                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The target is fetched again at click time, because the fragment may have
                        // been recreated since the dialog was built.
                        PmFragment pmFragment = (PmFragment)getTargetFragment();
                        if (pmFragment != null) {
                            pmFragment.onInfoWindowClick(place);
                            dismiss();
                        }
                    }
                });
                root.addView(v, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            }

            // A single entry without a valid location is the case showInfoWindow creates for
            // places that cannot be shown on the map, so a note explains why.
            if ((param.getPlaces().size() == 1) && !param.getPlaces().get(0).getPlace().getLocPoint(LocPoint.INVALID).isValid()) {
                TextView txt = new TextView(dialog.getContext());
                txt.setTextAppearance(dialog.getContext(), R.style.TextAppearance_Small_Italic);
                txt.setText(R.string.map_place_doesnt_have_loc);
                txt.setPadding(paddingHor, 0, paddingHor, paddingVer);
                txt.setTextColor(getResources().getColor(R.color.text_secondary));

                root.addView(txt, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            }

            root.setLayoutParams(new ViewGroup.MarginLayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            // The ScrollView keeps long lists reachable within the dialog's height.
            ScrollView scrollView = new ScrollView(dialog.getContext());
            scrollView.addView(root);
            dialog.setView(scrollView);

            return dialog;
        }


        @Override
        public void onStart() {
            super.onStart();

            // The fixed width is applied in onStart because the dialog window exists only once the
            // dialog is shown.
            getDialog().getWindow().setLayout(getResources().getDimensionPixelSize(R.dimen.dialog_fix_width), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }


    /**
     * Ties a map marker to the place it shows and its pin type; type 0 is the type used for places
     * that arrive in a places result.
     */
    protected static class MarkerWithPlace {
        private final Marker marker;
        private final IPlaceDesc place;
        private final int markerType;


        public MarkerWithPlace(Marker marker, IPlaceDesc place, int markerType) {
            this.marker = marker;
            this.place = place;
            this.markerType = markerType;
        }


        public Marker getMarker() {
            return marker;
        }


        public IPlaceDesc getPlace() {
            return place;
        }


        public int getMarkerType() {
            return markerType;
        }
    }


    /**
     * Creates an id lazily from PlacesDb and reuses it until one of the reset points sets it back
     * to null.
     */
    private PmAlgId getPmAlgId() {
        if (pmAlgId == null) {
            pmAlgId = gct.getPlacesDb().createPmAlgId();
        }
        return pmAlgId;
    }


    private void refreshPm() {
        // refresh PM
        CameraPosition p = getCameraPosition();
        VisibleRegion r = getVisibleRegion();
        if (p != null && r != null) {
            // Adding 0.95 before truncating rounds the zoom up unless its fractional part is below
            // 0.05: 14.05 gives 15, 14.04 gives 14.
            refreshPm(r.latLngBounds.southwest, r.latLngBounds.northeast, (int) (p.zoom + 0.95));
        }
    }


    /**
     * Sends no request below zoom 1, when neither the bounds nor the zoom have changed, or while a
     * places request is still running.
     */
    private void refreshPm(LatLng swBound, LatLng neBound, int zoom) {
        // refresh PM
        if (zoom >= 1 && (!swBound.equals(lastSwBound) || !neBound.equals(lastNeBound) || lastZoom != zoom) && !taskFragment.containsTask(TASK_GET_PLACES_ON_MAP, nestedFragmentTag)) {
            double neLat = neBound.latitude;
            while (neLat < swBound.latitude) {
                neLat += 90;
            }

            // Across the antimeridian the north-east longitude is smaller; with SW 170 and NE -170
            // it becomes 190, giving a span of 20 degrees.
            double neLng = neBound.longitude;
            while (neLng < swBound.longitude) {
                neLng += 360;
            }

            // Spans and the south-west corner are kept in millionths of a degree; a latitude span
            // of 0.1 is 100000.
            int latSpanE6 = (int) ((neLat - swBound.latitude) * 1e6);
            int lngSpanE6 = (int) ((neLng - swBound.longitude) * 1e6);
            int swLatE6 = (int) (swBound.latitude * 1e6);
            int swLngE6 = (int) (swBound.longitude * 1e6);

            // At the same zoom the request is skipped when every corner has moved by less than
            // half the current span, the same margin that each request adds around the view.
            if (lastZoom == zoom
                    && (int) (Math.abs(lastSwBound.latitude - swBound.latitude) * 1e6) < latSpanE6 / 2
                    && (int) (Math.abs(lastSwBound.longitude - swBound.longitude) * 1e6) < lngSpanE6 / 2
                    && (int) (Math.abs(lastNeBound.latitude - neBound.latitude) * 1e6) < latSpanE6 / 2
                    && (int) (Math.abs(lastNeBound.longitude - neBound.longitude) * 1e6) < lngSpanE6 / 2
                    ) {
                LogUtils.d(TAG, "refreshPm: zahozeno");
            } else {
                LogUtils.d(TAG, "refreshPm: proslo");
                // The bounds are stored only when a request is actually sent, so skipped views are
                // always compared with the last request.
                lastSwBound = swBound;
                lastNeBound = neBound;
                lastZoom = zoom;

                // Asks for an area padded by half a span on each side: with SW latitude 50.0 and
                // span 0.1, it covers 49.95 to 50.15.
                PmGetPlacesOnMapParam param = gct.getFactory().createPmGetPlacesOnMapParam(getPmAlgId(), new LocPoint(normalizeLat(swLatE6 - latSpanE6 / 2), normalizeLng(swLngE6 - lngSpanE6 / 2)), new LocPoint(normalizeLat(swLatE6 + latSpanE6 + latSpanE6 / 2), normalizeLng(swLngE6 + lngSpanE6 + lngSpanE6 / 2)), zoom);
                taskFragment.executeTask(TASK_GET_PLACES_ON_MAP, param, null, nestedFragmentTag);
            }
        }
    }
}
