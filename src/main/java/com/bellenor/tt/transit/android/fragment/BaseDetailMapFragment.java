/*
 * Map side of a detail screen. It keeps a preview-mode flag, taken from the arguments or from
 * saved state, a map of markers keyed by marker id, and a callback that frames the camera either
 * on one marker or on the bounds of all markers. Intermediate markers are shown only outside
 * preview and at a rounded zoom of at least minZoomIntermMarkers, and this is checked again on
 * every camera change. When preview mode changes, the subclass may replace markers and the camera
 * is reframed; with animation, the order depends on the direction of the change. Calls made before
 * the fragment or map is ready are queued with addPendingTask.
 */
package com.bellenor.tt.transit.android.fragment;

import android.os.Bundle;

import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.bellenor.tt.transit.android.utils.ViewUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;

public abstract class BaseDetailMapFragment extends BaseMapFragment {

    /**
     * Holds the camera-framing closure built by setMarker or setMarkers, so moveCamera can reframe
     * later without knowing which one built it.
     */
    private interface OnChangeCameraCallback {
        public void changeCamera(boolean animateMove, GoogleMap.CancelableCallback mc);
    }

    /**
     * Pairs a map marker with a subclass-defined type and an intermediate flag; only markers
     * flagged as intermediate are shown or hidden by zoom.
     */
    protected static class BaseMarkerWrp {

        private final Marker marker;
        private final int markerType;
        private final boolean isInterm;

        public BaseMarkerWrp(Marker marker, int markerType, boolean isInterm) {
            this.marker = marker;
            this.markerType = markerType;
            this.isInterm = isInterm;
        }

        public Marker getMarker() { return marker; }

        public int getMarkerType() { return markerType; }

        public boolean getIsInterm() { return isInterm; }
    }

    private static final String BUNDLE_PREVIEW_MODE = BaseDetailMapFragment.class.getName() + ".BUNDLE_PREVIEW_MODE";

    private int polylineWidth;

    private boolean previewMode;
    /**
     * Set when preview mode changed before any markers existed, so the next moveCamera reframes
     * even when asked to preserve the camera position.
     */
    private boolean wasPreviewModeChaged;

    private ImmutableMap<String, BaseMarkerWrp> markers;
    /**
     * A value of 0 lets intermediate markers show at any zoom that rounds above 0, as long as
     * preview is off.
     */
    private int minZoomIntermMarkers;

    private OnChangeCameraCallback onChangeCameraCallback;
    /**
     * Last visibility applied to intermediate markers, used to skip updates that would change
     * nothing.
     */
    private boolean intermMarkersVisible;

    protected static Bundle createArguments(
            boolean hideTopRightTextView, boolean hideBottomRightButtons, CameraPosition defCameraPosition,
            int fullScreenState /* FULL_SCREEN_STATE_* */)
    {
        // The bottom-right flag is passed negated for two base arguments and is also stored as the
        // initial preview mode, so hiding those buttons means starting in preview.
        Bundle ret = createArguments(defCameraPosition,
                !hideBottomRightButtons, !hideBottomRightButtons, hideTopRightTextView, fullScreenState);
        ret.putBoolean(BUNDLE_PREVIEW_MODE, hideBottomRightButtons);
        return ret;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        polylineWidth = ViewUtils.getPixelsFromDp(getActivity(), 5);

        // Saved state takes priority over the arguments, so a recreated fragment keeps the mode it
        // last had.
        previewMode = (savedInstanceState == null ? getArguments() : savedInstanceState).getBoolean(BUNDLE_PREVIEW_MODE);
        wasPreviewModeChaged = false;

        // Markers and the framing callback start empty; a subclass must call setMarker or
        // setMarkers to show anything.
        markers = null;
        onChangeCameraCallback = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(BUNDLE_PREVIEW_MODE, previewMode);
    }

    @Override
    public void onCameraChange(CameraPosition position) {

        // Not forced, so markers are touched only when the computed visibility actually flips.
        refreshMarkersVisibility(false);
    }

    // Public

    public boolean isPreviewMode() { return previewMode; }

    // Returns null to keep the existing marker instead of creating a new one
    protected abstract BaseMarkerWrp cloneWithDiffPreviewModeIfNeeded(BaseMarkerWrp in, boolean isPreviewMode);

    /**
     * Requires markers to be non-null; setPreviewMode calls this only once markers exist. A
     * re-created marker gets a new id, so the map is rebuilt keyed by the ids of the markers that
     * now exist, and replaced markers are removed from the map.
     */
    protected void onPreviewModeChanged(boolean isPreviewMode) {
        HashMap<String, BaseMarkerWrp> markers = new HashMap<>();

        for (BaseMarkerWrp m: this.markers.values()) {
            BaseMarkerWrp newM = cloneWithDiffPreviewModeIfNeeded(m, isPreviewMode);
            if (newM == null) {
                // Keep the existing marker, just hide its info window
                m.getMarker().hideInfoWindow();
                markers.put(m.getMarker().getId(), m);
            } else {
                m.getMarker().remove();
                markers.put(newM.getMarker().getId(), newM);
            }
        }

        this.markers = ImmutableMap.copyOf(markers);
        refreshMarkersVisibility(true);
    }

    public BaseMarkerWrp getMarkerWrp(String markerId) {
        return markers.get(markerId);
    }

    public void setPreviewMode(final boolean previewMode, final boolean animate) {
        // Queued and replayed with the same arguments when the fragment cannot commit yet and the
        // map is unavailable. When the map is unavailable but fragments can commit, the call does
        // nothing.
        if (!isReadyToCommitFragments() && !isMapAvailable()) {
            addPendingTask(new Runnable() {
                @Override public void run() { setPreviewMode(previewMode, animate); }
            });
        } else if (isMapAvailable() && this.previewMode != previewMode) {
            this.previewMode = previewMode;
            if (markers != null) {
                wasPreviewModeChaged = false;
                if (animate) {
                    // Entering preview swaps markers before the camera animation and afterwards
                    // only refreshes visibility. Leaving preview animates first and swaps markers
                    // at the end. onFinish routes to onCancel, so both outcomes run the same
                    // completion step.
                    if (previewMode) {
                        onPreviewModeChanged(previewMode);
                    }
                    moveCamera(
                            false,
                            true,
                            new GoogleMap.CancelableCallback() {
                                @Override
                                public void onFinish() {
                                    onCancel();
                                }

                                @Override
                                public void onCancel() {
                                    if (!previewMode) {
                                        BaseDetailMapFragment.this.onPreviewModeChanged(previewMode);
                                    } else {
                                        refreshMarkersVisibility(true);
                                    }
                                }
                            });
                } else {
                    // Without animation, the camera jumps first and the markers are swapped right
                    // after.
                    moveCamera(false, false, null);
                    onPreviewModeChanged(previewMode);
                }
            } else {
                // With no markers yet, the change is remembered so the first reframe after markers
                // arrive is not skipped.
                wasPreviewModeChaged = true;
            }
        }
    }

    // Protected

    protected void setMarker(
            final BaseMarkerWrp marker, final int defaultZoom,
            boolean preserveCameraPosition, boolean animateMove)
    {
        // A single-marker map with threshold 0, so no zoom limit applies.
        markers = ImmutableMap.of(marker.getMarker().getId(), marker);

        minZoomIntermMarkers = 0;
        onChangeCameraCallback = new OnChangeCameraCallback() {
            @Override
            public void changeCamera(boolean animateMove, GoogleMap.CancelableCallback mc) {
                // Zoom is one step lower in preview (a default of 16 becomes 15). isPreviewMode is
                // read on each camera move, so the zoom follows the current mode.
                BaseDetailMapFragment.this.changeCamera(marker.getMarker().getPosition(),
                        defaultZoom - (isPreviewMode() ? 1 : 0), animateMove, true, mc);
            }
        };

        moveCamera(preserveCameraPosition, animateMove, null);
    }

    protected void setMarkers(
            ImmutableMap<String, BaseMarkerWrp> markers,
            int distanceForMinZoomIntermMarkers,
            boolean preserveCameraPosition,
            boolean animateMove)
    {
        this.markers = markers;

        if (distanceForMinZoomIntermMarkers > 0) {
            // The distance is converted to a zoom level using LocationUtils with dp24 as the size
            // argument, then rounded to the nearest level: 14.6 plus 0.5 gives 15.1, which
            // truncates to 15.
            minZoomIntermMarkers = (int)(LocationUtils.getZoomFrom(getResources(),
                    distanceForMinZoomIntermMarkers,
                    getResources().getDimensionPixelSize(R.dimen.dp24)) + 0.5f);
        } else {
            minZoomIntermMarkers = 0;
        }
        // Forced so the new markers get the correct visibility whatever the cached flag says.
        refreshMarkersVisibility(true);

        LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
        for (BaseMarkerWrp m: markers.values()) {
            boundsBuilder.include(m.getMarker().getPosition());
        }
        // LatLngBounds.Builder.build throws when no point was included, so the markers map must
        // not be empty.
        final LatLngBounds bounds = boundsBuilder.build();

        onChangeCameraCallback = new OnChangeCameraCallback() {
            @Override
            public void changeCamera(boolean animateMove, GoogleMap.CancelableCallback mc) {
                // The bounds are computed once here and captured, so later reframes reuse the same
                // markers' extent.
                BaseDetailMapFragment.this.changeCamera(bounds, animateMove, true, mc);
            }
        };

        moveCamera(preserveCameraPosition, animateMove, null);
    }

    protected PolylineOptions createPolylineOptions(int color) {
        return new PolylineOptions()
                .width(polylineWidth)
                .color(color);
    }

    private void refreshMarkersVisibility(boolean force) {
        CameraPosition pos = getCameraPosition();
        if (pos != null) {
            // Zoom is rounded to the nearest whole level (11.5 becomes 12). A result of 0 skips
            // the update.
            int zoom = (int) (getCameraPosition().zoom + 0.5f);
            boolean isIntermVisible = zoom >= minZoomIntermMarkers && !isPreviewMode();
            if (zoom > 0 && this.markers != null && (force || isIntermVisible != this.intermMarkersVisible)) {
                this.intermMarkersVisible = isIntermVisible;
                for (BaseMarkerWrp m: this.markers.values()) {
                    if (m.getIsInterm()) {
                        m.getMarker().setVisible(isIntermVisible);
                    }
                }
            }
        }
    }

    private void moveCamera(boolean preserveCameraPosition, boolean animate, GoogleMap.CancelableCallback mc) {
        // The camera moves unless the caller asks to preserve it, but preview mode or a pending
        // preview change overrides that request. The pending flag is cleared on use.
        if (!preserveCameraPosition || isPreviewMode() || wasPreviewModeChaged) {
            wasPreviewModeChaged = false;
            if (onChangeCameraCallback != null) {
                // Any exception from the camera change is discarded; a given callback is cancelled so
                // the caller's completion work still runs.
                try {
                    onChangeCameraCallback.changeCamera(animate, mc);
                } catch (Exception e) {
                    if (mc != null) {
                        mc.onCancel();
                    }
                }
            }
        }
    }
}
