/*
 * A map fragment that shows the from, to and via places of a journey search as markers, with info
 * windows whose buttons pick a place as from, via or to, or remove a via place. setPathInfo clears
 * the markers and redraws them for a FjPathInfo; while the map is not ready the call waits as a
 * pending task, and SavedState carries the path across recreation. A button tap either sends a
 * local broadcast through OnPlaceOnMapSelectedReceiver or, to add a via, opens a ViaDialog whose
 * result is then broadcast the same way. The last map info window is cached per marker id and
 * reused.
 */
package com.bellenor.tt.transit.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceDesc;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiCreator;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiParcelable;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataInput;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.cg.an.lib.base.BaseBroadcastReceivers;
import com.bellenor.tt.cg.an.lib.location.LocPoint;
import com.bellenor.tt.cg.an.lib.map.OnInfoWindowElemTouchListener;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.bellenor.tt.cg.an.lib.view.BoundedLinearLayout;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.FjCommonClasses.FjPathInfo;
import com.bellenor.tt.transit.android.dialog.ViaDialog;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

public class FjParamMapFragment extends PmFragment implements ViaDialog.OnViaDialogResultListener {
	public final static String FRAGMENT_TAG = FjParamMapFragment.class.getName();

	/**
	 * The path currently drawn, or null; setPathInfo compares against it to skip redundant
	 * redraws.
	 */
	private FjPathInfo pathInfo;
	/**
	 * The cached map info window, tagged with its marker id; it is set back to null when a button
	 * is confirmed, so the next open rebuilds it.
	 */
	private View infoWindow;
	
	/**
	 * Wraps the possibly null pathInfo so it can go into the saved-instance Bundle under
	 * FRAGMENT_TAG; the writeOpt and readOptObject pair carries the null case.
	 */
	public static class SavedState extends ApiParcelable {
		private final FjPathInfo pathInfo; 
		
		public SavedState(FjPathInfo pathInfo) {
			this.pathInfo = pathInfo;
		}
		
		public static final ApiCreator<SavedState> CREATOR = new ApiCreator<SavedState>() {
			@Override
			public SavedState create(ApiDataInput input) {
				return new SavedState(input);
			}
			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
		/**
		 * Reads back exactly what save writes, in the same order.
		 */
		public SavedState(ApiDataInput input) {
			this.pathInfo = (FjPathInfo)input.readOptObject(FjPathInfo.CREATOR);
		}

		@Override public void save(ApiDataOutput output, int flags) {
			output.writeOpt(pathInfo, flags);
		}
		public FjPathInfo getPathInfo() {
			return pathInfo;
		}
	}
	
	
	public static FjParamMapFragment newInstance(Context context, int fullScreenState, String optParentFragmentTag) {
		Bundle args = createArguments(LocationUtils.getCurrLocCameraPosition(context), true, true, false, fullScreenState, optParentFragmentTag);
		FjParamMapFragment ret = new FjParamMapFragment();
		ret.setArguments(args);
		return ret;
	}
	
	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// restoringState true forces a redraw even if the path is equal, and it keeps the camera
		// where it was.
		if (savedInstanceState != null) {
			SavedState ss = savedInstanceState.getParcelable(FRAGMENT_TAG);
			if (ss.getPathInfo() != null) {
				setPathInfo(ss.getPathInfo(), true);
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(FRAGMENT_TAG, new SavedState(pathInfo));
	}
	
	@Override
	public View getInfoWindowInherited(Context context, final IPlaceDesc place, int markerType, final String markerId, boolean forDialog) {
		View ret;
		// A new view is built for a dialog, when nothing is cached, or when the cached view
		// belongs to another marker; otherwise the cached view is returned unchanged.
		if (forDialog || infoWindow == null || !infoWindow.getTag().equals(markerId)) {
			final MarkerWithPlace optMp = getMarkerWithPlace(place.getPlaceId());
			final Marker optMarker = optMp != null ? optMp.getMarker() : null;
			
			// marker type 3 = via marker
			if (markerType == 3) {
				ret = LayoutInflater.from(context).inflate(R.layout.fj_param_map_info_window_remove_via, null);
				
				setupInfoWindowCore(ret, place);
				setupInfoViewBtn(optMarker, ret.findViewById(R.id.btn_remove_via), place, OnPlaceOnMapSelectedReceiver.PLACE_VIA, true, forDialog);
			} else {
				ret = LayoutInflater.from(context).inflate(R.layout.fj_param_map_info_window, null);

				setupInfoWindowCore(ret, place);
				setupInfoViewBtn(optMarker, ret.findViewById(R.id.btn_from), place, OnPlaceOnMapSelectedReceiver.PLACE_FROM, false, forDialog);
				setupInfoViewBtn(optMarker, ret.findViewById(R.id.btn_via), place, OnPlaceOnMapSelectedReceiver.PLACE_VIA, false, forDialog);
				setupInfoViewBtn(optMarker, ret.findViewById(R.id.btn_to), place, OnPlaceOnMapSelectedReceiver.PLACE_TO, false, forDialog);
			}
			
			// Only map windows are attached to the marker; the bottom offset comes from the pin's
			// colours, its size and the marker type, so the window sits above the pin.
			if (optMarker != null && !forDialog) {
				setMarkerWithInfoWindow(optMarker, ret, getGct().getMapPinCache().getInfoWindowBottomOffsetPixels(
								place.getPrimaryColor(getGct()), place.getSecondaryColor(getGct()), place.getShowSmallPin(), false, markerType));
			}
			ret.setTag(markerId);
			// Views built for a dialog are not cached, so the next map info window is built again.
			infoWindow = !forDialog ? ret : null;
			if (forDialog) {
				((BoundedLinearLayout)ret).setMaximumWidth(0);
			}
		} else {
			ret = infoWindow;
		}
		return ret;
	}
	
	@Override
	public void onViaDialogResult(IPlaceDesc place, boolean replace, boolean placeOfInterchange) {
		// replace maps to PLACE_ACTION_REPLACE, otherwise to PLACE_ACTION_ADD.
		OnPlaceOnMapSelectedReceiver.sendBroadcast(getActivity(), place, OnPlaceOnMapSelectedReceiver.PLACE_VIA,
				replace ? OnPlaceOnMapSelectedReceiver.PLACE_ACTION_REPLACE : OnPlaceOnMapSelectedReceiver.PLACE_ACTION_ADD, placeOfInterchange);
	}
	
	public void setPathInfo(final FjPathInfo pathInfo, final boolean restoringState) {
		// The call is queued only when fragments can't be committed and the map is also
		// unavailable. If fragments can be committed but the map is not available, neither branch
		// runs and the call does nothing.
		if (!isReadyToCommitFragments() && !isMapAvailable()) {
			addPendingTask(new Runnable() {
				@Override
				public void run() {
					setPathInfo(pathInfo, restoringState);
				}
			});
		} else if (isMapAvailable()) {
			// If the path is equal (null-aware) and this is not a restore, the markers stay as
			// they are.
			if (restoringState || !EqualsUtils.equalsCheckNull(this.pathInfo, pathInfo)) {
				this.pathInfo = pathInfo;

				// marker types: 1 = from, 2 = to, 3 = via
				switchMarkersType(1, 0);
				switchMarkersType(2, 0);
				switchMarkersType(3, 0);

				if (pathInfo != null) {

					LatLngBounds.Builder bounds = LatLngBounds.builder();
					int boundsCount = 0;
					for (IPlaceDesc p : pathInfo.getPlaceGroupFrom().getPlaces()) {
						// Places without a valid location get no marker and don't count toward the
						// camera bounds.
						if (p.getLocPoint(LocPoint.INVALID).isValid()) {
							bounds.include(addMarker(p, 1, true).getPosition());
							boundsCount++;
						}
					}
					for (IPlaceDesc p : pathInfo.getPlaceGroupTo().getPlaces()) {
						if (p.getLocPoint(LocPoint.INVALID).isValid()) {
							bounds.include(addMarker(p, 2, true).getPosition());
							boundsCount++;
						}
					}
					// Each via group contributes its places as type-3 markers.
					for (int i = 0; i < pathInfo.getPlaceGroupsVia().size(); i++) {
						for (IPlaceDesc p : pathInfo.getPlaceGroupsVia().get(i).getPlaces()) {
							if (p.getLocPoint(LocPoint.INVALID).isValid()) {
								bounds.include(addMarker(p, 3, true).getPosition());
								boundsCount++;
							}
						}
					}

					// The camera fits the markers only when at least two are included, because a
					// single point gives a zero-size box, and never on restore. Example: valid
					// from, invalid to, one valid via gives boundsCount 2, so the camera moves.
					if (!restoringState && boundsCount >= 2) {
						changeCamera(bounds.build(), true, true, null);
					}
				}
			}
		}
	}

	

	private void setupInfoViewBtn(final Marker optMarker, View btn, final IPlaceDesc place,
			final int placeType, final boolean remove, final boolean forDialog) {

		// Map info windows are rendered as images, so touches are routed through
		// OnInfoWindowElemTouchListener with normal and pressed drawables; dialog views are live
		// views and get plain click listeners.
		if (!forDialog) {
			OnInfoWindowElemTouchListener btnTouchListener = new OnInfoWindowElemTouchListener(btn,
					getResources().getDrawable(R.drawable.btn_white_normal),
					getResources().getDrawable(R.drawable.btn_white_pressed)) {
				@Override
				protected void onClickConfirmed(View v, Marker marker) {
					// Hides the window and drops the cache before acting, so a later tap builds a
					// fresh window.
					marker.hideInfoWindow();
					infoWindow = null;
					onInfoWindowBtnClick(v, place, placeType, remove);
				}
			};
			if (optMarker != null) {
				btnTouchListener.setMarker(optMarker);
			}
			btn.setOnTouchListener(btnTouchListener);
		} else {
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog is dismissed before the action runs.
					dismissPlaceDialog();
					onInfoWindowBtnClick(v, place, placeType, remove);
				}
			});
		}

		
	}

	private void onInfoWindowBtnClick(View v, IPlaceDesc place, int placeType, boolean remove) {
		// Adding a via opens ViaDialog, whose second argument is true when there is no path or the
		// path has at most two place groups. Every other button broadcasts REPLACE for from and
		// to, or REMOVE for a via.
		if (placeType == OnPlaceOnMapSelectedReceiver.PLACE_VIA && !remove) {
			ViaDialog d = ViaDialog.newInstance(place, pathInfo == null || pathInfo.getPlaceGroupCount() <= 2);
			// The target fragment routes the dialog's result back to onViaDialogResult.
			d.setTargetFragment(this, 0);
			d.show(getFragmentManager(), ViaDialog.FRAGMENT_TAG);
		} else {
			OnPlaceOnMapSelectedReceiver.sendBroadcast(v.getContext(), place, placeType,
					remove ? OnPlaceOnMapSelectedReceiver.PLACE_ACTION_REMOVE : OnPlaceOnMapSelectedReceiver.PLACE_ACTION_REPLACE, false);
		}
		
	}




	/**
	 * A local broadcast carrying a place, its type, its action and an interchange flag; subclasses
	 * receive it in onPlaceOnMapSelected.
	 */
	public static abstract class OnPlaceOnMapSelectedReceiver extends BaseBroadcastReceivers.BaseLocalReceiver {
		private final static String ACTION = OnPlaceOnMapSelectedReceiver.class.getName() + ".ACTION";
		private final static String BUNDLE_PLACE = "place";
		private final static String BUNDLE_PLACE_TYPE = "placeType";
		private final static String BUNDLE_PLACE_ACTION = "placeAction";
		private final static String BUNDLE_IS_PLACE_OF_INTERCHANGE = "isPlaceOfInterchange";
		
		/**
		 * These place types (0 to 2) differ from the marker types (1 to 3) used in this fragment.
		 */
		public static final int PLACE_FROM = 0;
		public static final int PLACE_TO = 1;
		public static final int PLACE_VIA = 2;
		
		public static final int PLACE_ACTION_REPLACE = 0;
		public static final int PLACE_ACTION_ADD = 1;
		public static final int PLACE_ACTION_REMOVE = 2;
		
		public OnPlaceOnMapSelectedReceiver() {
			super(ACTION);
		}
		
		
		public static void sendBroadcast(Context context, IPlaceDesc place, int placeType, int placeAction, boolean isPlaceOfInterchange) {
			Intent intent = new Intent(ACTION)
				.putExtra(BUNDLE_PLACE, place)
				.putExtra(BUNDLE_PLACE_TYPE, placeType)
				.putExtra(BUNDLE_PLACE_ACTION, placeAction)
				.putExtra(BUNDLE_IS_PLACE_OF_INTERCHANGE, isPlaceOfInterchange);
			sendBroadcast(context, intent);
		}

		@Override
		public void onReceiveRegistered(Context context, Intent intent) {
			// Missing extras arrive as type and action -1 and flag false.
			onPlaceOnMapSelected((IPlaceDesc)intent.getParcelableExtra(BUNDLE_PLACE), intent.getIntExtra(BUNDLE_PLACE_TYPE, -1), intent.getIntExtra(BUNDLE_PLACE_ACTION, -1), intent.getBooleanExtra(BUNDLE_IS_PLACE_OF_INTERCHANGE, false));
		}
		
		public abstract void onPlaceOnMapSelected(IPlaceDesc place, int placeType, int placeAction, boolean isPlaceOfInterchange);
	}
	
}
