/*
 * Wraps a Google map child fragment in a layout that adds an overlay hiding the map until it is
 * first shown, a current-location button, a full-screen toggle and a fallback button that reports
 * Google Play Services errors. Settings come from the bundle built by createArguments, or from the
 * saved state on recreation. onActivityCreated finds the views and adds the child map, and
 * onResume attaches this class as the map's marker, info-window and click listener. Public setters
 * check isReadyToCommitFragments and otherwise hand addPendingTask a runnable that repeats the
 * same call. Camera moves wait for the map's first layout, and optionally for setMapPaddings, then
 * widen the target area so it fits the part of the map not covered by the paddings.
 */
package com.bellenor.tt.transit.android.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.bellenor.tt.cg.an.lib.base.fragment.BaseFragment;
import com.bellenor.tt.cg.an.lib.location.LocPoint;
import com.bellenor.tt.cg.an.lib.map.CustomMapFragment;
import com.bellenor.tt.cg.an.lib.map.MapWrapperLayout;
import com.bellenor.tt.cg.an.lib.utils.AnimationUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;

/**
 * Implements the map callbacks itself: marker clicks center the camera, while onCameraChange,
 * onInfoWindowClick, onMapClick and onMapLongClick are empty here and are the points a subclass
 * can override.
 */
public class BaseMapFragment extends BaseFragment implements CustomMapFragment.OnMapShowListener, GoogleMap.OnCameraChangeListener, GoogleMap.InfoWindowAdapter, GoogleMap.OnMapLongClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {
	
	/**
	 * Old and new states are equal when the call only reports the current state, as from onResume
	 * or setOnFullScreenChangedListener.
	 */
	public interface OnFullScreenChangedListener {
		public void onFullScreenChanged(BaseMapFragment mapFragment, int oldFullScreenState, int newFullScreenState);
	}
	
	/**
	 * Dialog opened by the fallback map button; the Play Services status code travels in its
	 * arguments, so the fragment manager can rebuild it after recreation.
	 */
	public static class ShowMapDialog extends SherlockDialogFragment {

		public static final String FRAGMENT_TAG = ShowMapDialog.class.getName();

		private static final String BUNDLE_ERROR_CODE = "BUNDLE_ERROR_CODE";

		public static ShowMapDialog newInstance(int errorCode) {
			Bundle b = new Bundle();
			b.putInt(BUNDLE_ERROR_CODE, errorCode);
			ShowMapDialog ret = new ShowMapDialog();
			ret.setArguments(b);
			return ret;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Play Services builds the dialog for the stored status code; request code 0 is passed
			// for any resolution activity it starts.
			return GooglePlayServicesUtil.getErrorDialog(getArguments().getInt(BUNDLE_ERROR_CODE), getActivity(), 0);
		}
	}
	
	/**
	 * NONE hides the full-screen button entirely and blocks toggling when onlyIfNotNone is set;
	 * OFF and ON alternate on each button press.
	 */
	public static final int FULL_SCREEN_STATE_NONE = 0, FULL_SCREEN_STATE_OFF = 1, FULL_SCREEN_STATE_ON = 2;
	public static final int LAT_LNG_BOUNDS_PADDING = 40; 

	/**
	 * Tag of the child map fragment, so a recreated fragment finds the existing child instead of
	 * adding a second one.
	 */
	private static final String WRAPPED_MAP_FRAGMENT_TAG = BaseMapFragment.class.getName() + ".WRAPPED_MAP_FRAGMENT_TAG";
	
	private static final String BUNDLE_POSITION = "BUNDLE_LOC_WITH_ZOOM", BUNDLE_MOVE_ENABLED = "BUNDLE_MOVE_ENABLED";
	
	private static final String BUNDLE_SHOW_BUTTONS = "BUNDLE_SHOW_BUTTONS", BUNDLE_HIDE_OVERLAY = "BUNDLE_HIDE_OVERLAY"; 
	private static final String BUNDLE_FULL_SCREEN_STATE = "BUNDLE_FULL_SCREEN_STATE"; 
	
	private MapWrapperLayout mapWrapperLayout;
	private CustomMapFragment wrappedMapFragment;

	private View btnCurrLoc, mapOverlay, btnShowMapParent;
	private ImageButton btnFullScreen;
	/**
	 * Outer listener; it is told of the child map's first show before the overlay fade starts.
	 */
	private CustomMapFragment.OnMapShowListener onMapShowListener;
	private OnFullScreenChangedListener onFullScreenChangedListener;
	/**
	 * These three values are written in onSaveInstanceState and read back in onActivityCreated.
	 */
	private boolean showButtons, hideOverlay;
	private int fullScreenState;
	private View btnShowMap;

	/**
	 * Pixel insets of the map area covered by other views; each starts at 0 and changes only
	 * through setMapPaddings.
	 */
	private int mapPaddingLeft, mapPaddingTop, mapPaddingRight, mapPaddingBottom;
	/**
	 * False until setMapPaddings runs after the latest onActivityCreated; changeCamera with
	 * waitForMapPaddings queues its work while this is false.
	 */
	private boolean mapPaddingsSet = false;
	/**
	 * Camera changes waiting for setMapPaddings; they run once, in insertion order, and the list
	 * is then cleared.
	 */
	private ArrayList<Runnable> pendingTasksForMapPaddings = new ArrayList<Runnable>();
	
	/**
	 * defPosition and moveEnabled are used only when the child map is first created; the other
	 * three are also saved and restored with the fragment's state.
	 */
	protected static Bundle createArguments(CameraPosition defPosition, boolean moveEnabled, boolean showButtons, boolean hideOverlay, int fullScreenState) {
		Bundle ret = new Bundle();
		ret.putParcelable(BUNDLE_POSITION, defPosition);
		ret.putBoolean(BUNDLE_MOVE_ENABLED, moveEnabled);
		ret.putBoolean(BUNDLE_SHOW_BUTTONS, showButtons);
		ret.putBoolean(BUNDLE_HIDE_OVERLAY, hideOverlay);
        ret.putInt(BUNDLE_FULL_SCREEN_STATE, fullScreenState);
		return ret;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.base_map_fragment, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Reset so that camera moves waiting for paddings are held until setMapPaddings is called
		// for this view.
		mapPaddingsSet = false;
		mapWrapperLayout = (MapWrapperLayout) getView().findViewById(R.id.map_wrapper_layout);
		btnCurrLoc = getView().findViewById(R.id.btn_curr_loc);
		btnFullScreen = (ImageButton) getView().findViewById(R.id.btn_full_screen);
		btnShowMap = getView().findViewById(R.id.btn_show_map);
		btnShowMapParent = getView().findViewById(R.id.btn_show_map_parent);
		mapOverlay = getView().findViewById(R.id.map_overlay);
		
		mapWrapperLayout.requestTransparentRegion(mapWrapperLayout);
		// Saved state wins over the arguments. The saved bundle holds only showButtons,
		// hideOverlay and the full-screen state, so the map options below still read the
		// arguments.
		Bundle b = savedInstanceState != null ? savedInstanceState : getArguments();
		showButtons = b.getBoolean(BUNDLE_SHOW_BUTTONS);
		hideOverlay = b.getBoolean(BUNDLE_HIDE_OVERLAY);
		fullScreenState = b.getInt(BUNDLE_FULL_SCREEN_STATE);
		// Button state is refreshed on a later pass of the UI thread's message queue, not
		// immediately.
		btnFullScreen.post(new Runnable() {
			@Override
			public void run() {
				refreshButtonsState();
			}
		});
		mapOverlay.setVisibility(hideOverlay ? View.GONE : View.VISIBLE);
		
		btnCurrLoc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The location is ignored when the map is missing, has no fix, or reports exactly
				// 0,0. Otherwise the camera animates there with zoom -1, which keeps the current
				// zoom, and does not wait for paddings.
				if (BaseMapFragment.this.isMapAvailable() && BaseMapFragment.this.getMap().getMyLocation() != null) {
					LatLng latLng = new LatLng(BaseMapFragment.this.getMap().getMyLocation().getLatitude(), BaseMapFragment.this.getMap().getMyLocation().getLongitude());
					if (latLng.latitude != 0 || latLng.longitude != 0) {
						BaseMapFragment.this.changeCamera(latLng, -1, true, false, null);
					}
				}
			}
		});
		
		btnFullScreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles between OFF and ON. With onlyIfNotNone true, a NONE state stays NONE,
				// because setFullScreenState refuses to leave it.
				setFullScreenState(fullScreenState == FULL_SCREEN_STATE_OFF ? FULL_SCREEN_STATE_ON : FULL_SCREEN_STATE_OFF, true);
			}
		});
		
		btnShowMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isGooglePlayServicesAvailable returns 0 on success, so any other code has its
				// own Play Services dialog. On success the map is missing for another reason and
				// only a generic error is shown.
				int res = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
		        if (res != 0) {
		            ShowMapDialog.newInstance(res).show(getFragmentManager(), ShowMapDialog.FRAGMENT_TAG);
		        } else {
		        	Toast.makeText(getActivity(), R.string.err_unknown_error, Toast.LENGTH_LONG).show();
		        }
			}
		});
		
		// Inicializuje mapu
        FragmentManager nfm = getChildFragmentManager();
        // On recreation the child fragment manager already holds the map, so it is reused and its
        // start options are not built again.
        wrappedMapFragment = (CustomMapFragment)nfm.findFragmentByTag(WRAPPED_MAP_FRAGMENT_TAG);
        if (wrappedMapFragment == null) {
        	boolean moveEnabled = getArguments().getBoolean(BUNDLE_MOVE_ENABLED);
			// Rotation, tilt, compass and zoom controls are off. Scrolling and pinch zoom follow
			// moveEnabled, and the start camera comes from the arguments.
			GoogleMapOptions options = new GoogleMapOptions()
				.compassEnabled(false)
				.rotateGesturesEnabled(false)
				.zoomControlsEnabled(false)
				.tiltGesturesEnabled(false)
				.scrollGesturesEnabled(moveEnabled)
				.zoomGesturesEnabled(moveEnabled)
				.zoomControlsEnabled(false)
				.camera((CameraPosition)getArguments().getParcelable(BUNDLE_POSITION));
			wrappedMapFragment = CustomMapFragment.newInstance(options);
			nfm.beginTransaction().add(R.id.map_frame, wrappedMapFragment, WRAPPED_MAP_FRAGMENT_TAG).commit();
		}
		// Listeners are set on every call, including for a reused child, because this fragment
		// instance is new after recreation.
		wrappedMapFragment.setOnMapShowListener(this);
		wrappedMapFragment.setOnCameraChangeListener(this);
	}
	
	@Override
	public void onResume() {
		// Map callbacks are attached only when the map exists; without it the fallback button area
		// is shown. The built-in location button is off because btnCurrLoc takes its place, while
		// the location layer follows showButtons.
		if (wrappedMapFragment.getMap() != null) {
			mapWrapperLayout.init(wrappedMapFragment.getMap());
		    wrappedMapFragment.getMap().setOnMarkerClickListener(this);
		    wrappedMapFragment.getMap().setInfoWindowAdapter(this);
		    wrappedMapFragment.getMap().setOnInfoWindowClickListener(this);
		    wrappedMapFragment.getMap().setOnMapClickListener(this);
		    wrappedMapFragment.getMap().setOnMapLongClickListener(this);
		    wrappedMapFragment.getMap().setMyLocationEnabled(showButtons);
		    wrappedMapFragment.getMap().getUiSettings().setMyLocationButtonEnabled(false);
		} else {
			btnShowMapParent.setVisibility(View.VISIBLE);
		}
		
		// The overlay is put back at full opacity until the child map reports it was shown;
		// onMapShow then fades it out.
		if (!hideOverlay && !wrappedMapFragment.getWasMapShown()) {
			mapOverlay.setVisibility(View.VISIBLE);
			AnimationUtils.setAlpha(mapOverlay, 1);
		}
		super.onResume();

		// Passes the current state as both old and new, so a listener hears the restored state
		// after each resume.
		onFullScreenChanged(this, fullScreenState, fullScreenState);
	}
	
	/**
	 * Camera position and moveEnabled are not saved; only the three values that setters can change
	 * after creation are.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(BUNDLE_SHOW_BUTTONS, showButtons);
		outState.putBoolean(BUNDLE_HIDE_OVERLAY, hideOverlay);
        outState.putInt(BUNDLE_FULL_SCREEN_STATE, fullScreenState);
	}
	
	public void setOnMapShowListener(CustomMapFragment.OnMapShowListener listener) {
		this.onMapShowListener = listener;
	}
	
	@Override
	public void onMapShow(CustomMapFragment mapFragment) {
		// The outer listener is told first. Then, unless the overlay is disabled, it fades from
		// alpha 1 to 0 after 200 ms over the platform's short animation time, and is set to GONE
		// at the end so it no longer takes touches.
		if (onMapShowListener != null)
			onMapShowListener.onMapShow(mapFragment);
		
		if (!hideOverlay) {
			mapOverlay.postDelayed(new Runnable() {
				@Override
				public void run() {
		            int duration = AnimationUtils.getShortAnimTime(mapOverlay.getContext());
		            ObjectAnimator animator = ObjectAnimator.ofFloat(mapOverlay, "alpha", 1, 0).setDuration(duration);
		            animator.addListener(new AnimatorListenerAdapter() {
		                @Override
		                public void onAnimationEnd(Animator animator) {
		                    mapOverlay.setVisibility(View.GONE);
		                }
		            });
		            animator.start();
				}
	        }, 200);
		}
	}
	
	@Override
	public void onCameraChange(CameraPosition cameraPosition) {		
	}
	
	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning true tells the map the event is handled, so its default reaction does not run;
		// this method shows the info window itself and animates to the marker at the current zoom.
		marker.showInfoWindow();
		changeCamera(marker.getPosition(), -1, true, false, null);
		return true;
	}
	
	@Override
	public View getInfoWindow(Marker marker) {
	    // A new view is inflated for each request and titled with the marker title; the snippet
	    // line is hidden when the snippet is null or empty. Because a view is returned here, the
	    // map does not call getInfoContents, which is final and returns null.
	    View root = getActivity().getLayoutInflater().inflate(R.layout.pm_info_window, null);
	    ((TextView)root.findViewById(R.id.text1)).setText(marker.getTitle());
	    TextView text2 = (TextView)root.findViewById(R.id.text2);
	    if (!TextUtils.isEmpty(marker.getSnippet())) {
	    	text2.setText(marker.getSnippet());
	    } else {
	    	text2.setVisibility(View.GONE);
	    }
	    return root;
	}
	
	@Override
	public final View getInfoContents(Marker marker) {
		return null;
	}
	
	@Override
	public void onInfoWindowClick(Marker marker) {
	}
	
	@Override
	public void onMapClick(LatLng latLng) {
	}
	
	@Override
	public void onMapLongClick(LatLng latLng) {
	}
	
	public void addOnMapLayoutListener(final CustomMapFragment.OnMapLayoutListener listener) {
		// Before fragments can be committed, the call goes to addPendingTask as a runnable that
		// repeats it; once ready, the listener goes straight to the child map.
		if (!isReadyToCommitFragments()) {
			addPendingTask(new Runnable() {
				@Override
				public void run() {
					addOnMapLayoutListener(listener);
				}
			});
		} else {
			wrappedMapFragment.addOnMapLayoutListener(listener);
		}
	}
	
	public void removeOnMapLayoutListener(final CustomMapFragment.OnMapLayoutListener listener) {
		if (!isReadyToCommitFragments()) {
			addPendingTask(new Runnable() {
				@Override
				public void run() {
					removeOnMapLayoutListener(listener);
				}
			});
		} else {
			wrappedMapFragment.removeOnMapLayoutListener(listener);
		}
	}
	
	public void setOnFullScreenChangedListener(OnFullScreenChangedListener listener) {
		onFullScreenChangedListener = listener;
		// A listener set while ready hears the current state at once, as both old and new;
		// otherwise it first hears it from onResume.
		if (isReadyToCommitFragments()) {
			listener.onFullScreenChanged(this, fullScreenState, fullScreenState);
		}
	}
	
	/**
	 * Shared dispatch for onResume and setFullScreenState; an unset listener is skipped.
	 */
	protected void onFullScreenChanged(BaseMapFragment mapFragment, int oldFullScreenState, int newFullScreenState) {
		if (onFullScreenChangedListener != null) {
			onFullScreenChangedListener.onFullScreenChanged(mapFragment, oldFullScreenState, newFullScreenState);
		}
	}
	
	public boolean isMapAvailable() {
		return wrappedMapFragment != null && wrappedMapFragment.getMap() != null;
	}
	
	/**
	 * Vraci, zda jsou zobrazovany tlacitka pro rychlou navigaci na aktualni polohu a na 'fullscreen stav'.
	 * @return zda jsou zobrazovany tlacitka pro rychlou navigaci na aktualni polohu a na 'fullscreen stav'
	 */
	public boolean isShowButtons() {
		return showButtons;
	}
	
	/**
	 * Vraci aktualni 'fullscreen stav'. 
	 * {@link BaseMapFragment#FULL_SCREEN_STATE_NONE}
	 * {@link BaseMapFragment#FULL_SCREEN_STATE_OFF}
	 * {@link BaseMapFragment#FULL_SCREEN_STATE_ON}
	 */
	public int getFullScreenState() {
		return fullScreenState;
	}
	
	/**
	 * Vraci, zda alespon jednou byla mapa (resp. wrapped mapa) zobrazena (tj. vzniknula).
	 * @return zda alespon jednou byla mapa (resp. wrapped mapa) zobrazena (tj. vzniknula)
	 */
	public boolean getWasMapShown() {
		// Both this and getWasMapLayout report false until the child map fragment exists.
		return wrappedMapFragment != null ? wrappedMapFragment.getWasMapShown() : false;
	}

	/**
	 * Vraci, zda jiz doslo k layout mapy.
	 * @return zda jiz doslo k layout mapy
	 */
	public boolean getWasMapLayout() {
		return wrappedMapFragment != null ? wrappedMapFragment.getWasMapLayout() : false;
	}
	
	/**
	 * Vraci view wrapped mapy.
	 * @return view mapy
	 */
	public View getMapView() {
		return wrappedMapFragment != null ? wrappedMapFragment.getView() : null;
	}
	
	public View getBtnFullScreen() {
		return btnFullScreen;
	}
	
	/**
	 * Metoda pro navraceni aktualni pozice kamery
	 */
	public CameraPosition getCameraPosition() {
		// This and getVisibleRegion return null while the map is unavailable.
		return isMapAvailable() ? getMap().getCameraPosition() : null;
	}

	/**
	 * Metoda pro navraceni viewportu mapy
	 */
	public VisibleRegion getVisibleRegion() {
		return isMapAvailable() ? getMap().getProjection().getVisibleRegion() : null;
	}
	
	/**
	 * Vraci levy okraj mapy (nastaveny pres setMapPaddings, pouziva se v calculateBounds tj. changeCamera)
	 */
	public int getMapPaddingLeft() {
		return mapPaddingLeft;
	}
	
	/**
	 * Vraci horni okraj mapy (nastaveny pres setMapPaddings, pouziva se v calculateBounds tj. changeCamera)
	 */
	public int getMapPaddingTop() {
		return mapPaddingTop;
	}
	
	/**
	 * Vraci pravy okraj mapy (nastaveny pres setMapPaddings, pouziva se v calculateBounds tj. changeCamera)
	 */
	public int getMapPaddingRight() {
		return mapPaddingRight;
	}
	
	/**
	 * Vraci dolni okraj mapy (nastaveny pres setMapPaddings, pouziva se v calculateBounds tj. changeCamera)
	 */
	public int getMapPaddingBottom() {
		return mapPaddingBottom;
	}
	
	/**
	 * Pro nastaveni, zda mapa bude zobrazovat tlacitka pro rychlou navigaci na aktualni polohu a na 'fullscreen stav'.
	 * @param showButtons
	 */
	public void setShowButtons(final boolean showButtons) {
		if (!isReadyToCommitFragments()) {
			addPendingTask(new Runnable() {
				@Override
				public void run() {
					setShowButtons(showButtons);
				}
			});
		} else if (this.showButtons != showButtons) {
			this.showButtons = showButtons;
			refreshButtonsState();
			if (isMapAvailable()) {
				getMap().setMyLocationEnabled(showButtons);
			}
		}
	}
	
	/**
	 * Pro nastaveni, zda skryt overlay, ktery zakryva mapu, dokud nebyla zobrazena.
	 * @param hideOverlay
	 */
	public void setHideOverlay(final boolean hideOverlay) {
		if (!isReadyToCommitFragments()) {
			addPendingTask(new Runnable() {
				@Override
				public void run() {
					setHideOverlay(hideOverlay);
				}
			});
		} else {
			// The overlay is shown at full opacity only if it is enabled and the map has never
			// been shown, so enabling it after the map appeared keeps it GONE.
			this.hideOverlay = hideOverlay;
			mapOverlay.setVisibility(!hideOverlay && !getWasMapShown() ? View.VISIBLE : View.GONE);
			if (mapOverlay.getVisibility() == View.VISIBLE) {
				AnimationUtils.setAlpha(mapOverlay, 1);
			}
		}
	}
	
	/**
	 * Pro nastaveni, zda lze mapu posouvat.
	 * @param moveEnabled
	 */
	public void setMoveEnabled(final boolean moveEnabled) {
		if (!isReadyToCommitFragments()) {
			addPendingTask(new Runnable() {
				@Override
				public void run() {
					setMoveEnabled(moveEnabled);
				}
			});
		} else if (isMapAvailable()) {
			getMap().getUiSettings().setScrollGesturesEnabled(moveEnabled);
			getMap().getUiSettings().setZoomGesturesEnabled(moveEnabled);
		}
	}

	/**
	 * Metoda pro nastaveni 'fullscreen stavu'.
	 * {@link BaseMapFragment#FULL_SCREEN_STATE_NONE}
	 * {@link BaseMapFragment#FULL_SCREEN_STATE_OFF}
	 * {@link BaseMapFragment#FULL_SCREEN_STATE_ON}
	 * 
	 * @param fullScreenState
	 * @param onlyIfNotNone zda stav menit jen tehdy, pokud aktualni stav neni FULL_SCREEN_STATE_NONE
	 */
	public void setFullScreenState(final int fullScreenState, final boolean onlyIfNotNone) {
		if (!isReadyToCommitFragments()) {
			addPendingTask(new Runnable() {
				@Override
				public void run() {
					setFullScreenState(fullScreenState, onlyIfNotNone);
				}
			});
		} else if (this.fullScreenState != fullScreenState && !(this.fullScreenState == FULL_SCREEN_STATE_NONE && onlyIfNotNone)) {
			int oldState = this.fullScreenState;
			this.fullScreenState = fullScreenState;
			refreshButtonsState();
			onFullScreenChanged(this, oldState, fullScreenState);
		}
	}
	
	/**
	 * Metoda pro nastaveni umisteni tlacitka na 'fullscreen stav'. Pokud je up true, tlacitko je umisteno v levem hornim rohu,
	 * jinak v pravem dolnim rohu.
	 * 
	 * @param up
	 * @param margin posun tlacitka v pixelech navic k zakladnimu okraji (od leveho okraje pro up true, jinak od spodniho okraje)
	 */
	public void setupBtnFullScreen(final boolean up, final int margin) {
		if (!isReadyToCommitFragments()) {
			addPendingTask(new Runnable() {
				@Override
				public void run() {
					setupBtnFullScreen(up, margin);
				}
			});
		} else {
			RelativeLayout.LayoutParams lparams = (RelativeLayout.LayoutParams)btnFullScreen.getLayoutParams();
			boolean changed = false;
			// baseMargin is the standard gap, and margin is added on the left when up, or at the
			// bottom otherwise. With a base of 8 px and margin 20, the left margin becomes 28.
			int baseMargin = btnFullScreen.getResources().getDimensionPixelSize(R.dimen.map_btn_margin);
			
			if (up) {
				// Moving up clears the bottom and right alignment, which leaves the button at the
				// parent's top left, and resets the bottom margin to the base.
				if (lparams.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM] == RelativeLayout.TRUE) {
					changed = true;
					lparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
					lparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
					lparams.bottomMargin = baseMargin;
				}
				if (lparams.leftMargin != baseMargin + margin) {
					changed = true;
					lparams.leftMargin = baseMargin + margin;
				}
			} else {
				// Moving down aligns the button bottom right and resets the left margin to the
				// base.
				if (lparams.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM] == 0) {
					changed = true;
					lparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					lparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					lparams.leftMargin = baseMargin;
				}
				if (lparams.bottomMargin != baseMargin + margin) {
					changed = true;
					lparams.bottomMargin = baseMargin + margin;
				}
			}
			
			// Layout params are reapplied only on change; refreshButtonsState then picks the icon
			// pair for the new corner.
			if (changed) {
				btnFullScreen.setLayoutParams(lparams);
				refreshButtonsState();
			}
		}
	}
	
	public Marker addMarker(MarkerOptions markerOptions) {
		return isMapAvailable() ? getMap().addMarker(markerOptions) : null;
	}
	
	public Polyline addPolyline(PolylineOptions polylineOptions) {
		return isMapAvailable() ? getMap().addPolyline(polylineOptions) : null;
	}
	
	public void clear() {
		if (isMapAvailable()) getMap().clear();
	}
	
	/**
	 * Priradi markeru vlastni info window.
	 *
	 * @param marker zobrazeny marker
	 * @param infoWindow view, ktere bude zobrazeno jako info window markeru
	 * @param bottomPixelsOffset posun info window v pixelech
	 */
	public void setMarkerWithInfoWindow(final Marker marker, final View infoWindow, final int bottomPixelsOffset) {
		// Calls the wrapper layout directly, with no readiness check, so onActivityCreated must
		// already have run.
		mapWrapperLayout.setMarkerWithInfoWindow(marker, infoWindow, bottomPixelsOffset);
	}

	/**
	 * Nastavi okraje mapy; Integer.MIN_VALUE ponecha puvodni hodnotu daneho okraje.
	 */
	public void setMapPaddings(final int left, final int top, final int right, final int bottom) {
		if (!isReadyToCommitFragments()) {
			addPendingTask(new Runnable() {
				@Override
				public void run() {
					setMapPaddings(left, top, right, bottom);
				}
			});
		} else {
			// Integer.MIN_VALUE keeps a side unchanged. For example, with paddings 0,0,0,0, the
			// call MIN_VALUE, 100, MIN_VALUE, 50 sets top to 100 and bottom to 50 and keeps left
			// and right at 0. The fallback button's parent gets the same padding, so it stays in
			// the uncovered area.
			if ((left != Integer.MIN_VALUE && mapPaddingLeft != left)
					|| (top != Integer.MIN_VALUE && mapPaddingTop != top)
					|| (right != Integer.MIN_VALUE && mapPaddingRight != right)
					|| (bottom != Integer.MIN_VALUE && mapPaddingBottom != bottom)) {
				mapPaddingLeft = left == Integer.MIN_VALUE ? mapPaddingLeft : left;
				mapPaddingTop = top == Integer.MIN_VALUE ? mapPaddingTop : top;
				mapPaddingRight = right == Integer.MIN_VALUE ? mapPaddingRight : right;
				mapPaddingBottom = bottom == Integer.MIN_VALUE ? mapPaddingBottom : bottom;
				btnShowMapParent.setPadding(mapPaddingLeft, mapPaddingTop, mapPaddingRight, mapPaddingBottom);
			}
			// Even an unchanged call marks the paddings as set and releases every waiting camera
			// change; each now sees mapPaddingsSet true and runs instead of queueing again.
			mapPaddingsSet = true;
			for (Runnable runnable : pendingTasksForMapPaddings) {
				runnable.run();
			}
			pendingTasksForMapPaddings.clear();
		}
	}
	
	/**
	 * Metoda pro prizpusobeni mapy tak, aby obsahovala vyznacenou oblast (s ohledem na okraje nastavene pres setMapPaddings)
	 * @param bounds - oblast, ktera ma byt zobrazena
	 * @param animate - zda ma byt akce animovana
	 * @param waitForMapPaddings - pokud jeste nebyly nastaveny okraje mapy, zda se ma vyckat na jejich nastaveni
	 * @param callback - predan animaci kamery (pouze pri animate)
	 */
	public void changeCamera(final LatLngBounds bounds, final boolean animate, final boolean waitForMapPaddings, final GoogleMap.CancelableCallback callback) {
		// Before the map's first layout, the call is retried from a one-shot layout listener that
		// removes itself. Next, if paddings are awaited and not yet set, it is queued for
		// setMapPaddings. Finally, if a map exists, the padded bounds are applied with no extra
		// edge padding; without a map the call is dropped.
		if (!getWasMapLayout()) {
			addOnMapLayoutListener(new CustomMapFragment.OnMapLayoutListener() {
				@Override
				public void onMapLayout(CustomMapFragment mapFragment) {
					removeOnMapLayoutListener(this);
					changeCamera(bounds, animate, waitForMapPaddings, callback);
				}
			});
		} else if (waitForMapPaddings && !mapPaddingsSet) {
			pendingTasksForMapPaddings.add(new Runnable() {
				@Override
				public void run() {
					changeCamera(bounds, animate, waitForMapPaddings, callback);
				}
			});
		} else if (isMapAvailable()) {
			CameraUpdate update = CameraUpdateFactory.newLatLngBounds(calculateBounds(bounds), 0);
			if (animate) {
				getMap().animateCamera(update, callback);
			} else {
				getMap().moveCamera(update);
			}
		}
	}

	/**
	 * Metoda pro prizpusobeni mapy tak, aby pozice byla vzdy umistena ve stredu oblasti zobrazene na mape (pokud se nastavi okraje pres setMapPaddings)
	 * @param latLng - pozice na mape, ktera ma byt umistena do stredu
	 * @param zoom - pokud je zaporny, zoom zustane nezmenen
	 * @param animate - zda zmena ma byt provedena animovane
	 * @param waitForMapPaddings - pokud jeste nebyly nastaveny okraje mapy, zda se ma vyckat na jejich nastaveni
	 * @param callback - predan animaci kamery (pouze pri animate)
	 */
	public void changeCamera(final LatLng latLng, final float zoom, final boolean animate, final boolean waitForMapPaddings, final GoogleMap.CancelableCallback callback) {
		if (!getWasMapLayout()) {
			addOnMapLayoutListener(new CustomMapFragment.OnMapLayoutListener() {
				@Override
				public void onMapLayout(CustomMapFragment mapFragment) {
					removeOnMapLayoutListener(this);
					changeCamera(latLng, zoom, animate, waitForMapPaddings, callback);
				}
			});
		} else if (waitForMapPaddings && !mapPaddingsSet) {
			pendingTasksForMapPaddings.add(new Runnable() {
				@Override
				public void run() {
					changeCamera(latLng, zoom, animate, waitForMapPaddings, callback);
				}
			});
		} else if (isMapAvailable()) {
			CameraUpdate update;
			// With symmetric paddings the visible center matches the map center, so a plain move
			// is enough, and a zoom below 0 keeps the current zoom. Otherwise bounds are built
			// around latLng at the chosen zoom, at least 1, so the point lands in the middle of
			// the uncovered area.
			if (mapPaddingLeft == mapPaddingRight && mapPaddingTop == mapPaddingBottom) {
				if (zoom < 0) {
					update = CameraUpdateFactory.newLatLng(latLng);
				} else {
					update = CameraUpdateFactory.newLatLngZoom(latLng, zoom);
				}
			} else {
				float zoom2 = Math.max(1, zoom < 0 ? getMap().getCameraPosition().zoom : zoom);
				update = CameraUpdateFactory.newLatLngBounds(calculateBounds(latLng, zoom2), 0);
			}
			
			if (animate) {
				getMap().animateCamera(update, callback);
			} else {	
				getMap().moveCamera(update);
			}
		}
	}

    private GoogleMap getMap() {
        return wrappedMapFragment != null ? wrappedMapFragment.getMap() : null;
    }

	/**
	 * The location button follows showButtons alone; the full-screen button also needs a state
	 * other than NONE. The icon pair depends on whether setupBtnFullScreen aligned the button to
	 * the bottom, and the icon within a pair on whether the state is ON.
	 */
	private void refreshButtonsState() {
		btnCurrLoc.setVisibility(showButtons ? View.VISIBLE : View.GONE);
		if (!showButtons || fullScreenState == FULL_SCREEN_STATE_NONE) {
			btnFullScreen.setVisibility(View.GONE);
		} else {
			boolean up =  ((RelativeLayout.LayoutParams)btnFullScreen.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM] != RelativeLayout.TRUE;
			btnFullScreen.setVisibility(View.VISIBLE);
			if (up) {
				btnFullScreen.setImageResource(fullScreenState == FULL_SCREEN_STATE_ON ? R.drawable.ic_next_plight : R.drawable.ic_previous_plight);
			} else {
				btnFullScreen.setImageResource(fullScreenState == FULL_SCREEN_STATE_ON ? R.drawable.ic_collapse_plight : R.drawable.ic_expand_plight);
			}
		}
	}
	
	private LatLngBounds calculateBounds(LatLngBounds bounds) {
		// With all paddings 0, or a visible area of at most 1 px in either direction, the bounds
		// come back unchanged.
		if (mapPaddingLeft != 0 || mapPaddingRight != 0 || mapPaddingTop != 0 || mapPaddingBottom != 0) {
			float x = getMapView().getWidth() - mapPaddingLeft - mapPaddingRight;
			float y = getMapView().getHeight() - mapPaddingTop - mapPaddingBottom;

			if (x > 1 && y > 1) {
				LatLng ne = bounds.northeast, sw = bounds.southwest;
				// stred oblasti
				double msLat = (ne.latitude + sw.latitude) / 2.0, msLng = (ne.longitude + sw.longitude) / 2.0;
				// velikost oblasti
				double distX = Math.max(1, LocPoint.getDistance(msLat, sw.longitude, msLat, ne.longitude));
				// Width is measured along the middle latitude and height along the middle
				// longitude, each at least 1, so the ratio below never divides by zero.
				double distY = Math.max(1, LocPoint.getDistance(sw.latitude, msLng, ne.latitude, msLng));
				
				// zvetsi oblast tak, aby odpovidala pomeru w/h viditelne casti mapy
				double newDistX, newDistY;
				
				// The area grows along one axis to match the width-to-height ratio of the visible
				// part. For distances 1000 by 2000 in a 300 by 300 px area, the ratio 0.5 is below
				// 1, so the height stays 2000 and the width becomes 2000.
				if (distX / distY < x / y) {
					newDistY = distY;
					newDistX = newDistY * x / y;
				} else {
					newDistX = distX;
					newDistY = newDistX * y / x;
				}
				
				// vypocte 4 vzdalenosti vcetne okraju a pro kazdou najde koncovy bod
				LocPoint finN = LocPoint.getGpsByBaseGpsAndDistanceAndAzimuth(msLat, msLng, newDistY / 2.0 * ((mapPaddingTop + y / 2.0f) / (y / 2.0f)), 0);
				LocPoint finE = LocPoint.getGpsByBaseGpsAndDistanceAndAzimuth(msLat, msLng, newDistX / 2.0 * ((mapPaddingRight + x / 2.0f) / (x / 2.0f)), 90);
				LocPoint finS = LocPoint.getGpsByBaseGpsAndDistanceAndAzimuth(msLat, msLng, newDistY / 2.0 * ((mapPaddingBottom + y / 2.0f) / (y / 2.0f)), 180);
				LocPoint finW = LocPoint.getGpsByBaseGpsAndDistanceAndAzimuth(msLat, msLng, newDistX / 2.0 * ((mapPaddingLeft + x / 2.0f) / (x / 2.0f)), 270);
				
				// Southwest and northeast are the minimum and maximum of the four end points.
				bounds = new LatLngBounds(
						new LatLng(finS.getLatitude() < finN.getLatitude() ? finS.getLatitude() : finN.getLatitude(), finW.getLongitude() < finE.getLongitude() ? finW.getLongitude() : finE.getLongitude()),
						new LatLng(finS.getLatitude() < finN.getLatitude() ? finN.getLatitude() : finS.getLatitude(), finW.getLongitude() < finE.getLongitude() ? finE.getLongitude() : finW.getLongitude()));
			}
		}
		return bounds;
	}
	
	private LatLngBounds calculateBounds(LatLng latLng, float zoom) {
		// Visible pixel size without the paddings; LocationUtils turns it into ground distances at
		// the given zoom. Each side is then stretched by its padding as in the other
		// calculateBounds, so latLng sits in the middle of the uncovered area.
		int x = getMapView().getWidth() - mapPaddingLeft - mapPaddingRight;
		int y = getMapView().getHeight() - mapPaddingTop - mapPaddingBottom;
		
		double equatorPixels = LocationUtils.getEquatorPixels(getResources(), zoom);
		double distX = LocationUtils.getDistanceFrom(equatorPixels, x);
		double distY = LocationUtils.getDistanceFrom(equatorPixels, y);
		
		// vypocte 4 vzdalenosti vcetne okraju a pro kazdou najde koncovy bod
		LocPoint finN = LocPoint.getGpsByBaseGpsAndDistanceAndAzimuth(latLng.latitude, latLng.longitude, (distY / 2.0) * ((mapPaddingTop + y / 2.0) / (y / 2.0)), 0);
		LocPoint finE = LocPoint.getGpsByBaseGpsAndDistanceAndAzimuth(latLng.latitude, latLng.longitude, (distX / 2.0) * ((mapPaddingRight + x / 2.0) / (x / 2.0)), 90);
		LocPoint finS = LocPoint.getGpsByBaseGpsAndDistanceAndAzimuth(latLng.latitude, latLng.longitude, (distY / 2.0) * ((mapPaddingBottom + y / 2.0) / (y / 2.0)), 180);
		LocPoint finW = LocPoint.getGpsByBaseGpsAndDistanceAndAzimuth(latLng.latitude, latLng.longitude, (distX / 2.0) * ((mapPaddingLeft + x / 2.0) / (x / 2.0)), 270);
		
		return new LatLngBounds(
				new LatLng(finS.getLatitude() < finN.getLatitude() ? finS.getLatitude() : finN.getLatitude(), finW.getLongitude() < finE.getLongitude() ? finW.getLongitude() : finE.getLongitude()),
				new LatLng(finS.getLatitude() < finN.getLatitude() ? finN.getLatitude() : finS.getLatitude(), finW.getLongitude() < finE.getLongitude() ? finE.getLongitude() : finW.getLongitude()));
	}
}
