/*
 * Map fragment that shows a single place. setPlace clears the map, builds one pin from the map pin
 * cache using the place's colors and the current preview mode, and hands it to setMarker with the
 * place's preferred zoom. The place and current location are stored in a SavedState parcelable,
 * and on recreation setPlace is replayed with the camera position preserved. Because
 * cloneWithDiffPreviewModeIfNeeded returns null, the same pin stays on the map through preview
 * mode changes.
 */
package com.bellenor.tt.transit.android.fragment;

import android.os.Bundle;

import com.bellenor.tt.cg.an.cmn.CmnPlaces;
import com.bellenor.tt.cg.an.lib.base.ApiBase;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO;
import com.bellenor.tt.cg.an.lib.location.LocPoint;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.common.MapPinCache;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;

public class FdDetailMapFragment extends BaseDetailMapFragment {

    public static final String FRAGMENT_TAG = FdDetailMapFragment.class.getName();


    /**
     * Arguments are built by the base class, including the initial preview mode taken from
     * hideBottomRightButtons.
     */
    public static FdDetailMapFragment newInstance(boolean hideTopRightTextView,
            boolean hideBottomRightButtons, CameraPosition defCameraPosition,
            int fullScreenState /* FULL_SCREEN_STATE_* */)
    {
        FdDetailMapFragment ret = new FdDetailMapFragment();
        Bundle args = createArguments(hideTopRightTextView, hideBottomRightButtons, defCameraPosition, fullScreenState);
        ret.setArguments(args);
        return ret;
    }

    // Private data members
    private GlobalContext gct;
    private MapPinCache mapPinCache;

    private CmnPlaces.IPlaceDesc place;
    private LocPoint currentLocPoint;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        gct = GlobalContext.get(getActivity());
        mapPinCache = gct.getMapPinCache();

        if (savedInstanceState != null) {
            SavedState ss = savedInstanceState.getParcelable(FdDetailMapFragment.FRAGMENT_TAG);
            // A null place means nothing was shown before. Otherwise the place is set again,
            // preserving the camera position and without animation.
            if (ss.getPlace() != null) {
                setPlace(ss.getPlace(), ss.getCurrentLocPoint(), true, false);
            }
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(FdDetailMapFragment.FRAGMENT_TAG, new SavedState(place, currentLocPoint));
    }

    // Public

    @Override
    protected BaseMarkerWrp cloneWithDiffPreviewModeIfNeeded(BaseMarkerWrp in, boolean isPreviewMode) {
        // Keeps the existing pin on every preview change; the base class only hides its info
        // window.
        return null;
    }

    public void setPlace(final CmnPlaces.IPlaceDesc place, final LocPoint currentLocPoint,
            final boolean preserveCameraPosition, final boolean animateMove)
    {
        // Queued until the fragment or map is ready, then retried with the same arguments.
        if (!isReadyToCommitFragments() && !isMapAvailable()) {
            addPendingTask(new Runnable() {
                @Override public void run() {
                    setPlace(place, currentLocPoint, preserveCameraPosition, animateMove);
                }
            });
        } else if (isMapAvailable() && (preserveCameraPosition || !EqualsUtils.equalsCheckNull(this.place, place))) {
            this.place = place;
            // Removes the previous place's pin before the new one is added.
            clear();

            MarkerOptions m = mapPinCache
                    .createMarkerOptions(place.getPrimaryColor(gct),
                            place.getSecondaryColor(gct), true, isPreviewMode(), 0)
                    .position(place.getLocPoint(currentLocPoint).getLatLng())
                    .title(place.getName(gct))
                    .snippet(place.getDesc(gct));


            // Type 0 and not intermediate, so zoom-based visibility never hides this pin.
            BaseMarkerWrp markerWrp = new BaseMarkerWrp(addMarker(m), 0, false);
            setMarker(markerWrp, place.getPrefferedZoomLevel(), preserveCameraPosition, animateMove);
        }
    }

    /**
     * Parcelable snapshot of the shown place and current location, both optional. The place is
     * written with its name so the concrete IPlaceDesc type can be recreated, and reads must
     * follow the same order as writes in save.
     */
    public static class SavedState extends ApiBase.ApiParcelable {

        public static final ApiBase.ApiCreator<SavedState> CREATOR = new ApiBase.ApiCreator<SavedState>() {
            @Override
            public SavedState create(ApiDataIO.ApiDataInput d) { return new SavedState(d); }
            @Override
            public SavedState[] newArray(int size) { return new SavedState[size]; }
        };

        private final CmnPlaces.IPlaceDesc place;
        private final LocPoint currentLocPoint;

        public SavedState(CmnPlaces.IPlaceDesc place, LocPoint currentLocPoint) {
            this.place = place;
            this.currentLocPoint = currentLocPoint;
        }

        public SavedState(ApiDataIO.ApiDataInput d) {
            this.place = (CmnPlaces.IPlaceDesc) d.readOptParcelableWithName();
            this.currentLocPoint = d.readOptObject(LocPoint.CREATOR);
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput d, int flags) {
            d.writeOptWithName(place, flags);
            d.writeOpt(currentLocPoint, flags);
        }

        public CmnPlaces.IPlaceDesc getPlace() { return place; }
        public LocPoint getCurrentLocPoint() { return currentLocPoint; }
    }
}
