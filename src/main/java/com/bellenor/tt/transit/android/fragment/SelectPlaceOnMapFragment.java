/*
 * Lets the user pick a place on the map that PmFragment provides, and returns it to the calling
 * activity. The search menu item opens an AcFragment targeted at this fragment. Its selection
 * comes back through onAcFragmentItemSelected, which adds a marker and shows the place's info
 * window. The info window's select button finishes the activity with RESULT_OK and a
 * SelectPlaceOnMapFragmentResult. That result holds the caller's SelectPlaceOnMapFragmentParam,
 * read from the arguments, plus the chosen place. Both nested classes serialize through
 * ApiDataOutput and rebuild through ApiDataInput via their CREATORs.
 */
package com.bellenor.tt.transit.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceDesc;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiCreator;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiParcelable;
import com.bellenor.tt.cg.an.lib.base.ApiBase.IApiParcelable;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataInput;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.cg.an.lib.location.LocPoint;
import com.bellenor.tt.cg.an.lib.map.OnInfoWindowElemTouchListener;
import com.bellenor.tt.cg.an.lib.utils.ActivityUtils;
import com.bellenor.tt.cg.an.lib.view.BoundedLinearLayout;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.fragment.AcFragment.AcFragmentParam;
import com.bellenor.tt.transit.android.fragment.AcFragment.OnAcFragmentItemSelectedListener;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.google.android.gms.maps.model.Marker;

public class SelectPlaceOnMapFragment extends PmFragment implements OnAcFragmentItemSelectedListener {
	public static final String FRAGMENT_TAG = SelectPlaceOnMapFragment.class.getName();	

	private SelectPlaceOnMapFragmentParam param;
	private View infoWindow;	
	
	public static SelectPlaceOnMapFragment newInstance(Context context, SelectPlaceOnMapFragmentParam param) {
		SelectPlaceOnMapFragment ret = new SelectPlaceOnMapFragment();
		// The camera starts at the position LocationUtils gives for the current location.
		Bundle args = createArguments(LocationUtils.getCurrLocCameraPosition(context), true, true, false, 0);		
		// The caller's param is stored in the arguments under FRAGMENT_TAG and read back in
		// onActivityCreated.
		args.putParcelable(FRAGMENT_TAG, param);	
		ret.setArguments(args);		
		return ret;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		
		param = getArguments().getParcelable(FRAGMENT_TAG);
		// onSaveInstanceState always writes into the saved state, so savedInstanceState is
		// non-null after a restore and the hint toast appears only on first creation.
		if (savedInstanceState == null) {
			Toast.makeText(getActivity(), R.string.select_place_on_map_toast, Toast.LENGTH_LONG).show();
		}
		setMapPaddings(0, 0, 0, 0);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(FRAGMENT_TAG, true);		
	}
	

	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.pm_fragment_menu, menu);
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
        if (item.getItemId() == R.id.search) {
        	FragmentManager fm = getFragmentManager();
        	FragmentTransaction ft = fm.beginTransaction();
        	
        	// Any earlier search fragment is removed in the same transaction that adds the new
        	// one, so only one exists under the tag.
        	AcFragment f = (AcFragment)fm.findFragmentByTag(AcFragment.FRAGMENT_TAG);
        	if (f != null) {
        		ft.remove(f);
        	}         
        	f = AcFragment.newInstance(new AcFragmentParam(null, getString(R.string.place), true, null));
        	// Setting this fragment as target lets the picked place come back through
        	// onAcFragmentItemSelected.
        	f.setTargetFragment(this, 0);
        	ft.add(f, AcFragment.FRAGMENT_TAG);
        	
        	ft.commit();
        } else {
        	handled = super.onOptionsItemSelected(item);
        }			        
        return handled;
    }
	
	@Override
	public View getInfoWindowInherited(Context context, final IPlaceDesc place, int markerType, String markerId, boolean forDialog) {
		View ret;
		
		// Builds a new view for a dialog, when none is cached, or when the cached one was built
		// for another marker; the view's tag holds its marker id.
		if (forDialog || infoWindow == null || !infoWindow.getTag().equals(markerId)) {
		   ret = LayoutInflater.from(context).inflate(R.layout.select_place_on_map_info_window, null);

			setupInfoWindowCore(ret, place);
	
			final View btnSelect = ret.findViewById(R.id.btn_select);
		
			if (!forDialog) {
				// The select button gets this marker-bound touch listener, while the dialog view
				// uses a plain click listener.
				OnInfoWindowElemTouchListener btnSelectTouchListener = new OnInfoWindowElemTouchListener(btnSelect, 
					getResources().getDrawable(R.drawable.btn_white_normal), 
					getResources().getDrawable(R.drawable.btn_white_pressed)) {
					@Override
					protected void onClickConfirmed(View v, Marker marker) {
						onSelectBtnClick(place);					
					}
				};
			
				// If no marker exists for the place id, the button gets no listener and no info
				// window is bound to a marker.
				MarkerWithPlace optMp = getMarkerWithPlace(place.getPlaceId()); 
				Marker marker = optMp != null ? optMp.getMarker() : null;					
				if (marker != null) {
					btnSelectTouchListener.setMarker(marker);
					btnSelect.setOnTouchListener(btnSelectTouchListener);

					setMarkerWithInfoWindow(marker, ret, getGct().getMapPinCache().getInfoWindowBottomOffsetPixels(
						place.getPrimaryColor(getGct()), place.getSecondaryColor(getGct()), place.getShowSmallPin(), false, markerType));
				}
			} else {
				btnSelect.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onSelectBtnClick(place);						
					}
				});
			}	
			
			ret.setTag(markerId);
			
			// Only map views are cached; a dialog gets a freshly built view on every call.
			infoWindow = forDialog ? null : ret;
		
			if (forDialog) {
				((BoundedLinearLayout)ret).setMaximumWidth(0);
			}
		
		} else {
			ret = infoWindow;
		}
		
		return ret;
	}
	
	@Override
	public void onAcFragmentItemSelected(IPlaceDesc place, IApiParcelable data) {
		// Does nothing without a map. A marker is added only for a valid location, but the info
		// window is requested either way.
		if (isMapAvailable()) {		
			LocPoint locPoint = place.getLocPoint(LocPoint.INVALID);
			if (locPoint.isValid()) {
				addMarker(place, 0, false);
			}
			showInfoWindow(place, true, true, false);
		}
	}		
	
	private void onSelectBtnClick(IPlaceDesc place) {
		Activity activity = getActivity();
		// The activity is null once the fragment is detached; the click is then ignored.
		if (activity != null) {
			ActivityUtils.setResultParcelable(activity, Activity.RESULT_OK, new SelectPlaceOnMapFragmentResult(param, place));
			activity.finish();           	
		}	
	}
	
	/**
	 * Carries optional caller data through the pick and back unchanged in the result.
	 */
	public static class SelectPlaceOnMapFragmentParam extends ApiParcelable {
		private final IApiParcelable data;
		
		public SelectPlaceOnMapFragmentParam(IApiParcelable data) {
			this.data = data;
		}
		
		@Override
		public void save(ApiDataOutput d, int flags) {
			// The optional write allows data to be null; the reading constructor must read the
			// same single field.
			d.writeOptWithName(data, flags);
		}
		
		public SelectPlaceOnMapFragmentParam(ApiDataInput d) {			
			data = d.readOptParcelableWithName();
		}
		
		public static final ApiCreator<SelectPlaceOnMapFragmentParam> CREATOR = new ApiCreator<SelectPlaceOnMapFragmentParam>() {
			@Override
			public SelectPlaceOnMapFragmentParam create(ApiDataInput d) {
				return new SelectPlaceOnMapFragmentParam(d);				
			}

			@Override
			public SelectPlaceOnMapFragmentParam[] newArray(int size) {
				return new SelectPlaceOnMapFragmentParam[size];
			}
		};

		public IApiParcelable getData() {
			return data;
		}
	}
	
	public static class SelectPlaceOnMapFragmentResult extends ApiParcelable {
		private final SelectPlaceOnMapFragmentParam param;
		private final IPlaceDesc place;		
		
		public SelectPlaceOnMapFragmentResult(SelectPlaceOnMapFragmentParam param, IPlaceDesc place) {
			this.param = param;
			this.place = place;
		}
		
		@Override
		public void save(ApiDataOutput d, int flags) {
			// The read constructor reads param then place in this order; the place is read by name
			// and cast to IPlaceDesc.
			d.write(param, flags);
			d.writeWithName(place, flags);
		}
		
		public SelectPlaceOnMapFragmentResult(ApiDataInput d) {
			param = d.readObject(SelectPlaceOnMapFragmentParam.CREATOR);
			place = (IPlaceDesc)d.readParcelableWithName();
		}
		
		public static final ApiCreator<SelectPlaceOnMapFragmentResult> CREATOR = new ApiCreator<SelectPlaceOnMapFragmentResult>() {
			@Override
			public SelectPlaceOnMapFragmentResult create(ApiDataInput d) {
				return new SelectPlaceOnMapFragmentResult(d);				
			}

			@Override
			public SelectPlaceOnMapFragmentResult[] newArray(int size) {
				return new SelectPlaceOnMapFragmentResult[size];
			}
		};
		
		public SelectPlaceOnMapFragmentParam getParam() {
			return param;
		}

		public IPlaceDesc getPlace() {
			return place;
		}		
	}
}
