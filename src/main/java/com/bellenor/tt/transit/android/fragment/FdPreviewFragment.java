/*
 * Hosts a find-departures screen. It is a list whose header holds a parameter view (place,
 * direction, start time, departures or arrivals, grouping) and a loading view, and dual-pane
 * layouts add a child map fragment. Parameter changes go through onFdParamChange to
 * preFindStopPreviews. That method either waits for a location fix when the current-location place
 * is involved, or calls findStopPreviews, which starts a background stop-previews task or hands a
 * departures param to a departures core fragment. Results return through onTaskCompleted and
 * onGetLocation, and the single child core fragment under CORE_FRAGMENT_TAG fills the list through
 * the owner callbacks near the end. A session timestamp, kept across saved state, clears the
 * parameters after a long absence.
 */
package com.bellenor.tt.transit.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.bellenor.tt.cg.an.cmn.CmnAutocomplete;
import com.bellenor.tt.cg.an.cmn.CmnClasses;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc;
import com.bellenor.tt.cg.an.cmn.CmnPlaces;
import com.bellenor.tt.cg.an.cmn.CmnUtils;
import com.bellenor.tt.cg.an.lib.base.ApiBase;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO;
import com.bellenor.tt.cg.an.lib.base.fragment.BaseFragment;
import com.bellenor.tt.cg.an.lib.location.GetLocationFragment;
import com.bellenor.tt.cg.an.lib.location.LocPoint;
import com.bellenor.tt.cg.an.lib.task.TaskCommon;
import com.bellenor.tt.cg.an.lib.task.TaskFragment;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces;
import com.bellenor.tt.cg.an.lib.utils.ActivityUtils;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.bellenor.tt.cg.an.lib.utils.FragmentUtils;
import com.bellenor.tt.cg.an.lib.view.CustomListView;
import com.bellenor.tt.cg.an.lib.view.LoadingView;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.MainActivity;
import com.bellenor.tt.transit.android.activity.SelectPlaceOnMapActivity;
import com.bellenor.tt.transit.android.activity.base.BaseSlidingActivity;
import com.bellenor.tt.transit.android.common.CommonClasses;
import com.bellenor.tt.transit.android.common.CustomPlaces;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.CommonDb;
import com.bellenor.tt.transit.android.db.PlacesDb;
import com.bellenor.tt.transit.android.dialog.DateTimePickerDialog;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.bellenor.tt.transit.android.utils.ToastUtils;
import com.bellenor.tt.transit.android.utils.ViewUtils;
import com.bellenor.tt.transit.android.view.FdPreviewParam;
import com.bellenor.tt.transit.android.view.NotificationListView;
import com.bellenor.tt.transit.android.view.ParamPlaceBase;
import com.google.common.collect.ImmutableList;

import java.util.HashSet;

import org.joda.time.DateTime;

/**
 * Besides owning the screen, it receives callbacks from the date-time picker, the autocomplete
 * fragment, the map's full-screen toggle, the location fragment and the task fragment. Every task
 * and location request it starts is registered under fragmentTag.
 */
public class FdPreviewFragment extends BaseFragment
		implements TaskInterfaces.ITaskResultListener, GetLocationFragment.OnGetLocationListener, DateTimePickerDialog.OnDateTimePickerDialogDoneListener,
		FdPreviewParam.OnFdParamChangeListener, AcFragment.OnAcFragmentItemSelectedListener, MainActivity.IFragmentWithMap, BaseMapFragment.OnFullScreenChangedListener,
		FdPreviewsCoreFragment.FdPreviewsCoreFragmentOwner, FdDeparturesCoreFragment.FdDeparturesCoreFragmentOwner
{
    // locals
	private static final String TASK_GET_PLACE = "TASK_GET_PLACE";
	/**
	 * Runs a points-of-interest existence check and an autocomplete request as one batch. Its
	 * results sit at the two index constants below.
	 */
	private static final String TASK_BATCH = "TASK_BATCH";
	/**
	 * Plain autocomplete request. It is also the id under which the second result of a batch is
	 * passed back into onTaskCompleted.
	 */
	private static final String TASK_AC_PLACE = "TASK_AC_PLACE";
	/**
	 * Cancelled before each new run in findStopPreviews, so an older pending search does not keep
	 * running beside a newer one.
	 */
	private static final String TASK_GET_STOP_PREVIEWS = "TASK_GET_STOP_PREVIEWS";
	
	/**
	 * Started by startGetLocation only when no request with this id is pending. It is cancelled in
	 * onStop and when the current-location toggle is switched off.
	 */
	private static final String LOC_TASK_GET_CURR_LOCATION = "LOC_TASK_GET_CURR_LOCATION";
	
	/**
	 * Positions inside the batch lists. refreshPlace builds the list as (existence check,
	 * autocomplete), and onTaskCompleted reads results at the same positions, so both places must
	 * keep this order.
	 */
	private static final int TASK_BATCH_CHECK_POI_EXISTS_IND = 0;
	private static final int TASK_BATCH_AC_PLACE_IND = 1;
     
    /**
     * Bundle key for the param view's own hierarchy state, stored apart from SavedState, which
     * goes under FRAGMENT_TAG.
     */
    private static final String BUNDLE_FD_PREVIEW_PARAM_VIEW = "BUNDLE_FD_PREVIEW_PARAM_VIEW";
	
	public static final String FRAGMENT_TAG = FdPreviewFragment.class.getName();
	/**
	 * One tag is shared by both kinds of core fragment. Adding one kind therefore first removes a
	 * core of the other kind and cancels its tasks, as onTaskCompleted and findDepartures do.
	 */
	private static final String CORE_FRAGMENT_TAG = FRAGMENT_TAG + ".CORE";
	
	/**
	 * Null when the fragment was created without arguments. When set, it supplies the place to
	 * look up and the initial start time, and it stops onStart from filling in the
	 * current-location place.
	 */
	private FdPreviewFragmentParam optFragmentParam;
	private String fragmentTag;
	/**
	 * Holds an FdPreviewsCoreFragment, an FdDeparturesCoreFragment or null. While it is null, the
	 * list uses an empty placeholder adapter.
	 */
	private Fragment coreFragment;
	
	/**
	 * elapsedRealtime value from the last stop, save or first creation. onStart measures the gap
	 * from it to decide whether to clear the parameters.
	 */
	private long sessionTimeStamp;

	// views	      
	private View mapShadowBar;
	private NotificationListView list;
	private View header;
	private View leftColumn;

	private FdPreviewParam paramView;
	private LoadingView loadingView;
	/**
	 * Null in single-pane layouts, so preFindStopPreviews and findStopPreviews check it before
	 * use.
	 */
	private FdPreviewMapFragment mapFragment;


	// globals
	private GlobalContext gct;
	private TaskFragment taskFragment;
	private GetLocationFragment getLocationFragment;
	

	
	
	/// ACTIVITY LIFECYCLE /////////////////////////////////////////////////////////////////////////////


	public static FdPreviewFragment newInstance(FdPreviewFragmentParam optFragmentParam)
    {
		// Stores the optional param as a parcelable argument. onActivityCreated reads it back, and
		// it may be null.
		return FragmentUtils.setArgumentParcelable(new FdPreviewFragment(), optFragmentParam);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		final View ret = inflater.inflate(R.layout.fd_preview_fragment, container, false);

		// The left column and the shadow bar are absent from the single-pane layout. isSinglePane
		// relies on mapShadowBar being null there.
		leftColumn = ret.findViewById(R.id.left_column);
		mapShadowBar = ret.findViewById(R.id.map_shadow_bar);
		list = (NotificationListView)ret.findViewById(android.R.id.list);
        
        // Inflated without a parent so it can be added as a list header. The param and loading
        // views live inside it and scroll with the list.
        header = inflater.inflate(R.layout.fd_preview_list_header, null);        
        paramView = (FdPreviewParam)header.findViewById(R.id.param);
        loadingView = (LoadingView)header.findViewById(R.id.loading_view);

        // Not selectable, so taps on the parameter area never arrive as list item clicks.
        list.addHeaderView(header, null, false);
        
        // Empty spacer footer with a height of card_vert_padding_top_bottom. It gives space below
        // the last card and is also not selectable.
        View dumpFooter = new View(getActivity());
        dumpFooter.setLayoutParams(new AbsListView.LayoutParams(
        		ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(R.dimen.card_vert_padding_top_bottom)));
        list.addFooterView(dumpFooter, null, false);
		
		
		return ret;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);


		// args
		optFragmentParam = (FdPreviewFragmentParam)FragmentUtils.getArgumentParcelable(this);
		// Used as the owner key for every task and location request, so results come back to
		// whichever instance holds the same tag.
		fragmentTag = FragmentUtils.getTagNotNull(this);
		
		// init globals
		gct = GlobalContext.get(getActivity());
		// The host activity must implement both provider interfaces, or these casts throw
		// ClassCastException.
		taskFragment = ((TaskFragment.ITaskFragmentActivity)getActivity()).getTaskFragment();
		getLocationFragment = ((GetLocationFragment.IGetLocationFragmentActivity)getActivity()).getGetLocationFragment();

		// init maps
		final FragmentManager cfm = getChildFragmentManager();
		// A map fragment may survive recreation as a child fragment, so it is looked up before any
		// new one is made.
		mapFragment = (FdPreviewMapFragment)cfm.findFragmentByTag(FdPreviewMapFragment.FRAGMENT_TAG);


		// When the current layout is single pane, a map restored from a dual-pane configuration is
		// removed so nothing is left without a container.
		if(isSinglePane()) {
			if(mapFragment != null) {				
				cfm.beginTransaction().remove(mapFragment).commit();
				mapFragment = null;
			}
		} else {
			if(mapFragment == null) {
				// Created now so the listener below can be set at once. Attaching it to
				// map_outer_frame is deferred through addDelayedTask.
				mapFragment = FdPreviewMapFragment.newInstance(getActivity(), 1, fragmentTag);
				addDelayedTask(new Runnable() {
					@Override public void run() {
						getChildFragmentManager().beginTransaction().replace(R.id.map_outer_frame, mapFragment, FdPreviewMapFragment.FRAGMENT_TAG).commit();
					}
				});
			}

			mapFragment.setOnFullScreenChangedListener(this);
		}

		// init views
		paramView.setOnBtnPlaceClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
			// All four place actions need a selected group. With an empty group id, a toast asks
			// the user to select one first, and nothing opens.
			if(gct.getCommonDb().getSelectedGroupId().isEmpty()) {
				ToastUtils.showToastFirstSelectTts(getSherlockActivity());
			} else {
				showSearchView(false);
			}
		}});
		
		paramView.setOnBtnDirClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
			if(gct.getCommonDb().getSelectedGroupId().isEmpty()) {
				ToastUtils.showToastFirstSelectTts(getSherlockActivity());
			} else {
				showSearchView(true);
			}
		}});
		
		paramView.setOnSelectOnMapClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
			if(gct.getCommonDb().getSelectedGroupId().isEmpty()) {
				ToastUtils.showToastFirstSelectTts(getSherlockActivity());
			} else {
				// Request code 1000 is handled in onActivityResult. AcFragmentData(false) marks
				// the result as the place, and the true variant below marks it as the direction.
				startActivityForResult(SelectPlaceOnMapActivity.createIntent(getActivity(), new SelectPlaceOnMapFragment.SelectPlaceOnMapFragmentParam(new AcFragmentData(false))), 1000);
			}
		}});
		
		paramView.setOnSelectDirOnMapClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
			if(gct.getCommonDb().getSelectedGroupId().isEmpty()) {
				ToastUtils.showToastFirstSelectTts(getSherlockActivity());
			} else {
				startActivityForResult(SelectPlaceOnMapActivity.createIntent(getActivity(), new SelectPlaceOnMapFragment.SelectPlaceOnMapFragmentParam(new AcFragmentData(true))), 1000);
			}
		}});
		
		paramView.setOnCurrentLocSelectedChangeListener(new ParamPlaceBase.OnCurrentLocSelectedChangeListener() {
			@Override public void onCurrentLocSelectedChange(View view, boolean selected) {
				if(selected) {
					// Switching current location on starts a location request with callbacks
					// enabled; switching it off cancels any pending one.
					startGetLocation(true);
				} else {
					getLocationFragment.cancelGetLocationTask(LOC_TASK_GET_CURR_LOCATION, fragmentTag);
				}
			}
		});
		
		paramView.setOnBtnDateTimeClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
			final DateTime startDateTime = paramView.getStartDateTime();
			// The min-value constant means no time has been chosen, so the picker opens at the
			// present moment instead.
			final DateTimePickerDialog dialog = DateTimePickerDialog.newInstance(
					getString(R.string.prompt_date_time),
					CmnUtils.CmnConstants.MIN_VALUE_DATE_TIME_UTC.equals(startDateTime) ? new DateTime() : startDateTime,
					paramView.isDepartures(),
					true);
			// Setting the target fragment lets the dialog report back through
			// onDateTimePickerDialogDone.
			dialog.setTargetFragment(FdPreviewFragment.this, 0);
			dialog.show(getFragmentManager(), DateTimePickerDialog.FRAGMENT_TAG);
		}});
        
		// Registered after all the button handlers are wired. From here on, any parameter change
		// starts a search.
		paramView.setOnFdParamChangeListener(this);
        

		// restore data
		if(savedInstanceState != null) {
        	// The param view restores from its own SparseArray, while the scroll position and
        	// session timestamp come from SavedState.
        	paramView.restoreHierarchyState(savedInstanceState.getSparseParcelableArray(BUNDLE_FD_PREVIEW_PARAM_VIEW));
        	final SavedState ss = (SavedState)savedInstanceState.getParcelable(FRAGMENT_TAG);
        	sessionTimeStamp = ss.getSessionTimeStamp();

        	// Restore the saved scroll position
			list.post(new Runnable() {
				@Override public void run() {
					list.setSelectionFromTop(ss.getScrollPosition(), 0);
				}
			});

		} else {

			// A fresh start takes the present moment, so the first onStart never treats the
			// session as stale.
			sessionTimeStamp = android.os.SystemClock.elapsedRealtime();
			// These flags are read from usage storage here and written back in onStop.
			paramView.setAdvSettingsShown(gct.getUsageDb().getFdAdvSettingsOpen());
			paramView.setGroupByStops(gct.getUsageDb().getFdGroupByStops());
			
			if(optFragmentParam != null) {
				paramView.setStartDateTime(optFragmentParam.getStartDateTime());
			}
		}

		// set data or request how to show data
		if(optFragmentParam != null && paramView.getPlace() == null && !taskFragment.containsTask(TASK_GET_PLACE, fragmentTag)) {
			final CmnGroupFunc.GetPlaceDescParam param = gct.getFactory().createGetPlaceDescParam(gct.getCommonDb().getSelectedGroupId(), optFragmentParam.getPlaceId(),
					optFragmentParam.getCurrentLocPoint());
			taskFragment.executeTask(TASK_GET_PLACE, param, null, fragmentTag);
		}

		// init state
		coreFragment = cfm.findFragmentByTag(CORE_FRAGMENT_TAG);
		if(coreFragment == null) {
			list.setAdapter(new ArrayAdapter<String>(getActivity(), 0));
		}
		

		// Alternatives are offered only after at least one find-departures search has been
		// counted.
		paramView.setCanShowAlts(gct.getUsageDb().getFdUseCount() > 0);

		showToastFdTipMyLocationIfCan();
		
		
		setHasOptionsMenu(true);
	}

	
	@Override
    public void onActivityResult(int req, int resultCode, Intent data)
    {
        switch(req) {
        	// Both select-on-map buttons use this code. A null result leaves the place and
        	// direction unchanged.
        	case 1000: {
	            final SelectPlaceOnMapFragment.SelectPlaceOnMapFragmentResult res = (SelectPlaceOnMapFragment.SelectPlaceOnMapFragmentResult)
	            	ActivityUtils.getResultParcelable(data);
	            if(res != null) {
	            	// The isDir flag chosen when launching decides whether the picked place fills
	            	// the direction or the place.
	            	if(((AcFragmentData)res.getParam().getData()).getIsDir()) {
	            		paramView.setDir(res.getPlace());
	            	} else {
	            		paramView.setPlace(res.getPlace());
	            	}
	            }
                break;
        	}
            
        	default:
            	// Any other request code is passed to the base class.
            	super.onActivityResult(req, resultCode, data);
                break;
        }
    }
		

	@Override
	public void onStart()
	{
		super.onStart();
		

		// clear state if the session is too old
		final long sessionTime = android.os.SystemClock.elapsedRealtime() - sessionTimeStamp; 
		// For example, a gap of 40 minutes is 2,400,000 ms, which exceeds 1,800,000, so the
		// parameters are cleared and the timestamp restarts. Math.abs also makes a negative gap
		// count by its size.
		if(Math.abs(sessionTime) > 1800000L) { // 30min
			sessionTimeStamp = android.os.SystemClock.elapsedRealtime();
        	paramView.clearState();
		}
		
		// Current location is filled in automatically only when it was selected at the last stop,
		// no argument param was given, and no place is set yet.
		if(gct.getUsageDb().getFdCurrLocSelected() && optFragmentParam == null && paramView.getPlace() == null) {
			paramView.setPlace(CustomPlaces.CurrentLoc.singleton());
		}
		
		// Restarts the location request that onStop cancelled whenever current location is still
		// the chosen place.
		if(paramView.isCurrentLocSelected()) {
			startGetLocation(true);
		}
	}

	
	@Override
	public void onResume()
	{
		super.onResume();
		
		list.refreshNotification();
		
		// Both receivers are registered only between onResume and onPause, so changes made while
		// paused are not delivered to this fragment.
		onSelectedGroupChangedReceiver.register(getActivity(), true);
		onUserPlacesChangedReceiver.register(getActivity());
	}


	@Override
	public void onPause()
	{
		super.onPause();

		onSelectedGroupChangedReceiver.unregister(getActivity());
		onUserPlacesChangedReceiver.unregister(getActivity());
	}
	
	
	@Override
	public void onStop()
	{
		super.onStop();		
		
		// Marks the moment of leaving, which the next onStart uses for its staleness check.
		sessionTimeStamp = android.os.SystemClock.elapsedRealtime();
		// No location fix is sought while stopped; onStart starts it again if current location is
		// chosen.
		getLocationFragment.cancelGetLocationTask(LOC_TASK_GET_CURR_LOCATION, fragmentTag);
		
		// The third flag records whether the place is the current-location singleton.
		gct.getUsageDb().setFdAdvSettings(paramView.isAdvSettingsShown(), paramView.isGroupByStops(),
				CustomPlaces.CurrentLoc.singleton().equals(paramView.getPlace()));
	}
	
	
	
	/// BROADCAST RECEIVERS /////////////////////////////////////////////////////////////////////////////


	private final CommonDb.OnSelectedGroupChangedReceiver onSelectedGroupChangedReceiver = new CommonDb.OnSelectedGroupChangedReceiver() {
		// A group change re-runs the search with force, so equal parameters still reload. It also
		// refreshes suggestions, including an existence check for a point-of-interest place.
		@Override public void onSelectedGroupChanged(CmnClasses.IGroupId selectedCgId) {
			showToastFdTipMyLocationIfCan();
			
			preFindStopPreviews(paramView.getPlace(), paramView.getDir(), paramView.isGroupByStops(), paramView.isDepartures(), paramView.getStartDateTime(), true);
			refreshPlace(true);
		}
	};
	
	private final PlacesDb.OnUserPlacesChangedReceiver onUserPlacesChangedReceiver = new PlacesDb.OnUserPlacesChangedReceiver() {
		@Override public void onUserPlacesChanged() {
			// The param view reconciles its places with the places database after user places
			// change.
			paramView.fixUserPlaces(gct.getPlacesDb());
		}
	};




	/// INSTANCE STATE /////////////////////////////////////////////////////////////////////////////

	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);		
		
		// The timestamp is refreshed before being saved, so a quick restore does not count as a
		// stale session.
		sessionTimeStamp = android.os.SystemClock.elapsedRealtime();
		
		// getFirstVisiblePosition counts the header as position 0, and the restore posts the same
		// index back to setSelectionFromTop.
		outState.putParcelable(FRAGMENT_TAG, new SavedState(list.getFirstVisiblePosition(), sessionTimeStamp));
		
		SparseArray<Parcelable> sparseArray = new SparseArray<Parcelable>();
        paramView.saveHierarchyState(sparseArray);
        outState.putSparseParcelableArray(BUNDLE_FD_PREVIEW_PARAM_VIEW, sparseArray);
	}
	

	
	/// MENU /////////////////////////////////////////////////////////////////////////////
	

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Menu items are shown unless the activity implements IActivityDisablingMenu and says they
		// must be hidden.
		if(!(getActivity() instanceof CommonClasses.IActivityDisablingMenu) || ((CommonClasses.IActivityDisablingMenu)getActivity()).canShowMenuItems()) {
			inflater.inflate(R.menu.fd_preview_fragment_menu, menu);
		}
	}
    
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
        
        if(item.getItemId() == R.id.refresh) {
        	// Refresh forces a new search even when the parameters match those the core already
        	// holds.
        	preFindStopPreviews(paramView.getPlace(), paramView.getDir(), paramView.isGroupByStops(), paramView.isDepartures(), paramView.getStartDateTime(), true);
        } else {
        	handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
	
	
	
	/// MAP /////////////////////////////////////////////////////////////////////////////
	
	
	@Override
	public void onFullScreenChanged(BaseMapFragment mapFragment, int oldState, int newState)
	{
		final boolean normal = newState != 2;	// 2 = full screen
		
		final int visibility = normal ? View.VISIBLE : View.GONE;
		// In normal mode, the map's left padding is dp28 plus dual_pane_left_width so content
		// clears the left column. In full screen, only dp28 remains.
		final int leftPadding = normal ? getResources().getDimensionPixelSize(R.dimen.dual_pane_left_width) : 0;
		mapFragment.setMapPaddings(
				getResources().getDimensionPixelOffset(R.dimen.dp28) + leftPadding,
				getResources().getDimensionPixelOffset(R.dimen.dp48),
				getResources().getDimensionPixelOffset(R.dimen.dp28),
				getResources().getDimensionPixelOffset(R.dimen.dp48));
		
		// The column change is animated only when the state really changed. An unchanged state
		// sets the visibility directly.
		if(oldState != newState) {
			ViewUtils.changeLeftColumnVisibility(mapFragment, leftColumn, mapShadowBar, visibility, new Runnable() {
				@Override public void run() {
					mapFragment.setupBtnFullScreen(true, leftPadding);
				}
			});
		} else {
			leftColumn.setVisibility(visibility);
			mapShadowBar.setVisibility(visibility);
			mapFragment.setupBtnFullScreen(true, leftPadding);
		}
		
		
	}
	
	
	@Override
	public boolean willShowMap(Context context)
	{
		// Decided by the show_dual_panes boolean resource, the same layout choice that decides
		// whether the shadow bar exists.
		return context.getResources().getBoolean(R.bool.show_dual_panes);
	}
	
	
	
	/// TASK RESULTS /////////////////////////////////////////////////////////////////////////////
	
	
	@Override
	public int onGetLocation(String id, Bundle userData, int state, LocPoint locPoint, String fragmentTag)
	{		
		// Only the current-location request is expected here; any other id throws.
		if(id.equals(LOC_TASK_GET_CURR_LOCATION)) {
			switch(state) {
				// States 0 and 4 are silent, states 1 and 2 show a toast, and any other state
				// throws. After the switch, the search below is attempted for every handled state.
				case 0:
				case 4:
					break;
					
				case 1:
					Toast.makeText(getActivity(), getString(R.string.getting_loc_provider_disabled), Toast.LENGTH_LONG).show();
					break;
					
				case 2:
					Toast.makeText(getActivity(), getString(R.string.getting_loc_provider_out_of_service), Toast.LENGTH_LONG).show();
					break;
					
				default:
					throw new RuntimeException("Not implemented");
			}

			CmnPlaces.IPlaceDesc place = paramView.getPlace();
			CmnPlaces.IPlaceDesc dir = paramView.getDir();
			// The search is forced and uses whatever point LocationUtils returns. If that point is
			// invalid, findStopPreviews ignores the call, and the loading view keeps its last
			// content.
			if(place != null && (CustomPlaces.CurrentLoc.singleton().equals(place) || CustomPlaces.CurrentLoc.singleton().equals(dir))) {
				findStopPreviews(place, dir, paramView.isGroupByStops(), paramView.isDepartures(), paramView.getStartDateTime(),
						LocationUtils.getCurrLocPointOrInvalid(getActivity()), true);
			}

			return 1;
			
		} else {
			throw new RuntimeException("Not implemented");
		}
	}
	
	
	@Override
	public void onTaskCompleted(String id, TaskInterfaces.ITaskResult result, Bundle userData)
	{
		if(id.equals(TASK_GET_PLACE)) {			
			final CmnGroupFunc.GetPlaceDescResult res = (CmnGroupFunc.GetPlaceDescResult)result;
			
			// An invalid lookup result only shows a toast and leaves the param view's place as it
			// was.
			if(res.isValidResult()) {
				paramView.setPlace(res.getPlaceDesc());
			} else {
				Toast.makeText(getActivity(), res.generateErrMsg(getActivity()), Toast.LENGTH_SHORT).show();
			}
			
		} else if(id.equals(TASK_BATCH)) {

			// The batch result list follows the order refreshPlace gave the params, so index 0
			// holds the existence check.
			final TaskCommon.BatchTaskResult resBatch = (TaskCommon.BatchTaskResult)result;
			
			final CmnGroupFunc.CheckPoisExistResult res = (CmnGroupFunc.CheckPoisExistResult)resBatch.getResults().get(TASK_BATCH_CHECK_POI_EXISTS_IND);
			HashSet<CmnPlaces.IGroupPoiId> poiIdsNotExist = new HashSet<CmnPlaces.IGroupPoiId>();
			// Index i pairs each requested id with its existence flag. For example, ids [a, b]
			// with flags [true, false] put only b in the set.
			for(int i=0; i < res.getParam().getGroupPoiIds().size(); i++) {
				if(!res.getPoisExist().get(i)) {
					poiIdsNotExist.add(res.getParam().getGroupPoiIds().get(i));
				}
			}
					
			CmnPlaces.IPlaceDesc p = paramView.getPlace();
			// A selected point of interest that no longer exists in the group is cleared from the
			// param view.
			if(p != null && p.getPlaceId() instanceof CmnPlaces.IGroupPoiId && poiIdsNotExist.contains(p.getPlaceId())) {
				paramView.setPlace(null);
			}
			
			// The autocomplete half of the batch is handled by re-entering this method with the
			// plain autocomplete id.
			onTaskCompleted(TASK_AC_PLACE, resBatch.getResults().get(TASK_BATCH_AC_PLACE_IND), userData);
			
		} else if(id.equals(TASK_AC_PLACE)) {
			CmnAutocomplete.AcGetSuggestionsResult res = (CmnAutocomplete.AcGetSuggestionsResult)result;

            if(res.isValidResult()) {
                // Suggestions keep their order, mapped to their place descriptions only.
                final ImmutableList.Builder<CmnPlaces.IPlaceDesc> suggestions = ImmutableList.builder();
                for(CmnAutocomplete.AcSuggestion suggestion : res.getSuggestions()) {
                    suggestions.add(suggestion.getPlaceDesc());
                }

                paramView.setCanShowAlts(gct.getUsageDb().getFdUseCount() > 0);
                paramView.setSuggestions(suggestions.build());
                	
            } else {
                Toast.makeText(getActivity(), res.generateErrMsg(getActivity()), Toast.LENGTH_SHORT).show();
            }
			
		} else if(id.equals(TASK_GET_STOP_PREVIEWS)) {			
			final CmnFindDeparturesAlg.FdGetStopPreviewsResult res = (CmnFindDeparturesAlg.FdGetStopPreviewsResult)result;
			final CmnFindDeparturesAlg.FdGetStopPreviewsParam param = res.getParam();
			
			if(res.isValidResult()) {
				final CmnPlaces.IPlaceDesc place = paramView.getPlace();
				final CommonDb.AvailTtInfos availTtInfos = gct.getCommonDb().getAvailTtInfos();
				// History is written only when tt infos are available, the result still matches
				// the selected place (a stale result for another place is skipped), and the place
				// is not current location.
				if(availTtInfos != null && place != null && place.getPlaceId().equals(res.getParam().getPlaceId()) && !CustomPlaces.CurrentLoc.singleton().equals(place)) {
					gct.getPlacesDb().addHistPlace(new PlacesDb.HistPlace(place.getPlaceId(), place.getTtIdents(availTtInfos.getSortedTtIdents()), 0));
				}

				final FragmentManager cfm = getChildFragmentManager();
				FragmentTransaction ft = cfm.beginTransaction();

				// An existing previews core is reused. A departures core is removed and its tasks
				// cancelled before a previews core is added under the shared tag.
				if(coreFragment == null || coreFragment instanceof FdPreviewsCoreFragment) {
				} else {
					// core fragment of another kind
					taskFragment.cancelTasksByFragmentId(CORE_FRAGMENT_TAG);
					ft.remove(coreFragment); coreFragment = null;						
				}
				
				if(coreFragment == null) {
					coreFragment = FdPreviewsCoreFragment.newInstance(false);
					ft.add(coreFragment, CORE_FRAGMENT_TAG);
					
					// The previews core gets zero bottom padding on the header, while
					// findDepartures sets card_vert_padding for the departures core.
					header.setPadding(header.getPaddingLeft(), header.getPaddingTop(), header.getPaddingRight(), 0);
				}
				
				((FdPreviewsCoreFragment)coreFragment).setParam(param, true);
							
				// Committed only when a remove or add was queued; otherwise the transaction is
				// left unused.
				if(!ft.isEmpty()) {
					ft.commit();
				}
				
			} else {
				// A failed search shows its error in the loading view with the progress bar
				// hidden.
				loadingView.setVisibility(View.VISIBLE);
				loadingView.setProgresBarVisible(false);
				loadingView.setText(res.generateErrMsg(getActivity()));
			}
			
		} else {
			// Any unrecognised task id throws.
			throw new RuntimeException("Not implemented");
		}
	}
	

	
	/// CALLBACKS /////////////////////////////////////////////////////////////////////////////


	@Override
	public void onFdParamChange(CmnPlaces.IPlaceDesc oldPlace, CmnPlaces.IPlaceDesc newPlace, CmnPlaces.IPlaceDesc dir, boolean groupByStops, boolean departures, DateTime startDateTime)
	{
		// Every change searches without force, so findStopPreviews can skip a search whose
		// parameters equal the current ones. Suggestions refresh only when the place itself
		// changed, and never with the existence check.
		preFindStopPreviews(newPlace, dir, groupByStops, departures, startDateTime, false);
		
		if(!EqualsUtils.equalsCheckNull(oldPlace, newPlace)) {
			refreshPlace(false);
		}
	}
	
    
    @Override
	public void onAcFragmentItemSelected(final CmnPlaces.IPlaceDesc place, final ApiBase.IApiParcelable data)
	{
		// The data is the AcFragmentData that showSearchView attached, so its flag picks direction
		// or place.
		if(((AcFragmentData)data).getIsDir()) {
			paramView.setDir(place);
		} else {
			paramView.setPlace(place);
		}
	}
	
	
	@Override
	public void onDateTimePickerDialogDone(DateTime dateTime, boolean departures, boolean canceled)
	{
		// A cancelled dialog leaves both the time and the departures flag unchanged.
		if(!canceled) {
			paramView.setStartDateTime(dateTime);
			paramView.setDepartures(departures);
		}
	}
	
	
	
	/// OTHERS /////////////////////////////////////////////////////////////////////////////
	
	
	private void showToastFdTipMyLocationIfCan()
	{
		// The conditions are checked now and again 600 ms after the delayed task runs. By then the
		// tip may have been shown, the activity detached, the group cleared, the list scrolled, or
		// the sliding menu opened.
		if(getResources().getBoolean(R.bool.show_toast_fd_tip_my_location_if_can) &&
				!gct.getUsageDb().getDidShowToastFdTipMyLocation() && !gct.getCommonDb().getSelectedGroupId().isEmpty()) {			
			addDelayedTask(new Runnable() {
				@Override public void run() {
					paramView.postDelayed(new Runnable() {
						@Override public void run() {
							if(!gct.getUsageDb().getDidShowToastFdTipMyLocation() && getSherlockActivity() != null &&
									!gct.getCommonDb().getSelectedGroupId().isEmpty() && list.isScrolledToTop() &&
									!(getActivity() instanceof BaseSlidingActivity && ((BaseSlidingActivity)getActivity()).getSlidingMenu().isMenuShowing())) {
								
								// The flag is set before showing, so the tip appears at most once
								// across runs.
								gct.getUsageDb().setDidShowToastFdTipMyLocation(true);
								ToastUtils.showToastFdTipMyLocation(getSherlockActivity());
							}
						}
					}, 600);
				}
			});
		}
	}
	
	
	private boolean isSinglePane()
	{
		// The shadow bar exists only in the dual-pane layout, so its absence marks single pane.
		return mapShadowBar == null;
	}
	
	
	private void refreshPlace(boolean pois)
	{
		// Nothing is requested until at least one find-departures search has been counted.
		if(gct.getUsageDb().getFdUseCount() > 0) {
			
			CmnGroupFunc.CheckPoisExistParam checkPoisExistParam = null;   
		    
			// Starts as a plain autocomplete request and becomes a batch only when a
			// point-of-interest place needs an existence check.
			String taskId = TASK_AC_PLACE;
			
			if(pois) {
				CmnPlaces.IPlaceDesc p = paramView.getPlace();
				
				if(p != null && p.getPlaceId() instanceof CmnPlaces.IGroupPoiId) {
					taskId = TASK_BATCH;
					checkPoisExistParam = gct.getFactory().createCheckPoisExistParam(gct.getCommonDb().getSelectedGroupId(),
							ImmutableList.of((CmnPlaces.IGroupPoiId)p.getPlaceId()));
					
					// A pending batch for different ids is cancelled so a new one can start. A
					// pending batch for the same ids keeps running, and the check below then
					// starts nothing.
					if(taskFragment.containsTask(TASK_BATCH, fragmentTag)) {
						CmnGroupFunc.CheckPoisExistParam oldParam = (CmnGroupFunc.CheckPoisExistParam)((TaskCommon.BatchTaskParam)taskFragment.getTask(TASK_BATCH, fragmentTag).getParam())
								.getParams().get(TASK_BATCH_CHECK_POI_EXISTS_IND);
						if(!EqualsUtils.itemsEqual(oldParam.getGroupPoiIds(), checkPoisExistParam.getGroupPoiIds())) {
							taskFragment.cancelTask(TASK_BATCH, fragmentTag);
						}
					}
					
				} else {
					checkPoisExistParam = null;
				}
			}
			
			if(!taskFragment.containsTask(taskId, fragmentTag)) {			
				final CmnAutocomplete.AcGetSuggestionsParam param = gct.getFactory().createAcGetSuggestionsParam(
	                gct.getPlacesDb().createAcAlgId(null), "",
	                LocationUtils.getCurrLocPointOrInvalid(gct.getAndroidContext()), true, true,
	                gct.getCommonDb().getTtIdentsWithPriority(), 0);
				
				// Batch order is (existence check, autocomplete), matching the two index
				// constants.
				if(checkPoisExistParam != null) {
					taskFragment.executeTask(TASK_BATCH, new TaskCommon.BatchTaskParam(ImmutableList.of(checkPoisExistParam, param)),
							null, fragmentTag);
				} else {
					taskFragment.executeTask(TASK_AC_PLACE, param, null, fragmentTag);
				}
			}
		}
	}
		
		
	private void showSearchView(boolean dir)
    {
		final FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		
		// Any existing autocomplete fragment is removed in the same transaction before the new one
		// is added, so only one is left under that tag.
		AcFragment acFragment = (AcFragment)fm.findFragmentByTag(AcFragment.FRAGMENT_TAG);
		if(acFragment != null) {
			ft.remove(acFragment);
		}
		acFragment = AcFragment.newInstance(new AcFragment.AcFragmentParam(null, getString(R.string.place), true,
				new AcFragmentData(dir)));
		// The target fragment lets the autocomplete fragment call onAcFragmentItemSelected here.
		acFragment.setTargetFragment(this, 0);
		ft.add(acFragment, AcFragment.FRAGMENT_TAG);
		
		ft.commit();
	}
	
	
	private void clearAdapter()
	{
		// Does nothing while there is no core fragment.
		if(coreFragment instanceof FdPreviewsCoreFragment) {
			((FdPreviewsCoreFragment)coreFragment).clearAdapter();
			
		} else if(coreFragment instanceof FdDeparturesCoreFragment) {
			((FdDeparturesCoreFragment)coreFragment).clearAdapter();
		}
	}
	
	
	private void startGetLocation(boolean cbEnabled)
	{
		// A pending request is left alone rather than started twice, so its callback setting stays
		// as it was.
		if(!getLocationFragment.containsGetLocationTask(LOC_TASK_GET_CURR_LOCATION, fragmentTag)) {
			getLocationFragment.runGetLocation(getActivity(), LOC_TASK_GET_CURR_LOCATION, null, fragmentTag,
					5000L, 3, 120000L,
					true, 120.0F, cbEnabled);
		}
	}
	
	
	private void preFindStopPreviews(CmnPlaces.IPlaceDesc place, CmnPlaces.IPlaceDesc dir, boolean groupByStops, boolean departures,
									 DateTime startDateTime, boolean force)
	{		
		// Reports only the shape of the request (current location, direction present, mode,
		// grouping) and no place values.
		gct.gaSendEvent("ui_action", "FdPreviewFragment", "preFindStopPreviews: currentLoc = " +
				(CustomPlaces.CurrentLoc.singleton().equals(place) ? "true" : "false") + ", dir " + (dir != null ? "!=" : "==") + "null, " +
				(departures ? "departures" : "arrivals") + ", groupByStops = " + groupByStops,
				0);
		
		// Choosing current location counts as having seen the my-location tip, so it is not shown
		// later.
		if(CustomPlaces.CurrentLoc.singleton().equals(place)) {
			gct.getUsageDb().setDidShowToastFdTipMyLocation(true);
		}
		
		// When neither side is current location, the search runs at once with an invalid point.
		// Otherwise the map centres on the last known point, the list is cleared, a loading
		// message shows, and callbacks are enabled so onGetLocation runs the search.
		if(!CustomPlaces.CurrentLoc.singleton().equals(place) && !CustomPlaces.CurrentLoc.singleton().equals(dir)) {
			findStopPreviews(place, dir, groupByStops, departures, startDateTime, LocPoint.INVALID, force);
			
		} else {
			if(mapFragment != null) {
				mapFragment.setPlace(null, false);
				final LocPoint currLocPoint = LocationUtils.getCurrLocPointOrInvalid(getActivity());
				if(currLocPoint.isValid()) {
					mapFragment.changeCamera(currLocPoint.getLatLng(), LocationUtils.DEFAULT_CURR_LOC_ZOOM, true, true, null);
				}
			}
			
			clearAdapter();
			
			loadingView.setProgresBarVisible(true);
			loadingView.setText(R.string.getting_loc_progress);
			loadingView.setVisibility(View.VISIBLE);
			
			getLocationFragment.setGetLocationTaskCallbacksEnabled(LOC_TASK_GET_CURR_LOCATION, fragmentTag, true);
		}
	}
	
	
	private void findStopPreviews(CmnPlaces.IPlaceDesc place, CmnPlaces.IPlaceDesc dir, boolean groupByStops, boolean departures, DateTime startDateTime,
			LocPoint currLocPoint, boolean force)
	{		
		// The place must be set, and any side that is current location needs a valid point. For
		// example, place = current location with LocPoint.INVALID does nothing, while a stop place
		// with no direction passes.
		if(place != null &&
				(!CustomPlaces.CurrentLoc.singleton().equals(place) || !currLocPoint.equals(LocPoint.INVALID)) &&
				(dir == null || !CustomPlaces.CurrentLoc.singleton().equals(dir) || !currLocPoint.equals(LocPoint.INVALID))) {

			// Records the place's tt idents as the priority list, which refreshPlace later passes
			// to autocomplete.
			gct.getCommonDb().setTtIdentsWithPriority(place.getTtIdents(gct));

			if(mapFragment != null) {
				if(!CustomPlaces.CurrentLoc.singleton().equals(place)) {
					mapFragment.setPlace(place, false);
				} else {
					mapFragment.setPlace(null, false);
					if(currLocPoint.isValid()) {
						mapFragment.changeCamera(currLocPoint.getLatLng(), LocationUtils.DEFAULT_CURR_LOC_ZOOM, true, true, null);
					}
				}
			}

			
			// For example, flags 2 gives 2 & 3 = 2, which is non-zero, so departures are shown
			// directly unless grouping is on. Flags 4 gives 0, so stop previews are searched.
			int placeFlags = place.getPlaceId().getFlags();
			// places with flag 1 or 2 show departures directly unless grouped by stops
			if(groupByStops || ((placeFlags & (1 | 2)) == 0)) {
				// A start time equal to the midnight min-value constant is replaced by the present
				// moment, and the param receives the negation of departures.
				final CmnFindDeparturesAlg.FdGetStopPreviewsParam param = gct.getFactory().createFdGetStopPreviewsParam(
						gct.getFactory().createFdAlgId(gct.getCommonDb().getSelectedGroupId()),
						place.getPlaceId(),
						dir != null ? dir.getPlaceId() : null, currLocPoint,
						startDateTime.equals(CmnUtils.CmnConstants.MIN_VALUE_DATE_MIDNIGHT_UTC) ? new DateTime() : startDateTime, !departures,
						groupByStops, 0);
				
				boolean go;
				// An unforced search is skipped when the previews core already holds an equal
				// param. Forced searches, or a core of another kind, always run.
				if(!force && coreFragment instanceof FdPreviewsCoreFragment) {
					go = !EqualsUtils.equalsCheckNull(((FdPreviewsCoreFragment)coreFragment).getParam(), param);
				} else {
					go = true;
				}

				// Old results are cleared and the previous search cancelled before the new one
				// starts. Only searches that actually start are counted as uses.
				if(go) {
					clearAdapter();
					
					taskFragment.cancelTask(TASK_GET_STOP_PREVIEWS, fragmentTag);
					taskFragment.executeTask(TASK_GET_STOP_PREVIEWS, param, null, fragmentTag);

					loadingView.setProgresBarVisible(true);
					loadingView.setText(R.string.fd_preview_loading);
					loadingView.setVisibility(View.VISIBLE);
					
					gct.getUsageDb().incFdUseCount();
				}
				
			} else {
				// Places with either low flag bit set, and grouping off, go straight to the
				// departures core.
				findDepartures(place, dir, departures, startDateTime, currLocPoint, force);
			}
		}
	}


	private void findDepartures(CmnPlaces.IPlaceDesc place, CmnPlaces.IPlaceDesc dir, boolean departures, DateTime startDateTime,
			LocPoint currLocPoint, boolean force)
	{		
		// Applies the same validity guard as findStopPreviews, so it is safe to call on its own.
		if(place != null &&
				(!CustomPlaces.CurrentLoc.singleton().equals(place) || !currLocPoint.equals(LocPoint.INVALID)) &&
				(dir == null || !CustomPlaces.CurrentLoc.singleton().equals(dir) || !currLocPoint.equals(LocPoint.INVALID))) {

			final FragmentManager cfm = getChildFragmentManager();
			final FragmentTransaction ft = cfm.beginTransaction();
			
			// An existing departures core is reused. A previews core is removed and its tasks
			// cancelled, because both kinds share one tag.
			if(coreFragment == null || coreFragment instanceof FdDeparturesCoreFragment) {
			} else {
				// core fragment of another kind
				taskFragment.cancelTasksByFragmentId(CORE_FRAGMENT_TAG);
				ft.remove(coreFragment); coreFragment = null;						
			}

			if(coreFragment == null) {
				coreFragment = FdDeparturesCoreFragment.newInstance();
				ft.add(coreFragment, CORE_FRAGMENT_TAG);
				
				// The departures core adds card_vert_padding below the header, unlike the previews
				// core.
				header.setPadding(header.getPaddingLeft(), header.getPaddingTop(), header.getPaddingRight(),
						getResources().getDimensionPixelOffset(R.dimen.card_vert_padding));
			}
			final FdDeparturesCoreFragment departuresFragment = (FdDeparturesCoreFragment)coreFragment;
			
			{				
				// The start time is replaced as in findStopPreviews, and the negation of
				// departures is passed as well.
				final CmnFindDeparturesAlg.FdFindDeparturesParam param = gct.getFactory().createFdFindDeparturesParam(
						gct.getFactory().createFdAlgId(gct.getCommonDb().getSelectedGroupId()),
						place.getPlaceId(), dir != null ? dir.getPlaceId() : null,
						currLocPoint, startDateTime.equals(CmnUtils.CmnConstants.MIN_VALUE_DATE_MIDNIGHT_UTC) ? new DateTime() : startDateTime,
						!departures, true, null, false);
				
				// A departures search runs when forced or when its param differs from the one the
				// core already holds. Otherwise an equal param does nothing and is not counted as
				// a use.
				if(force || !EqualsUtils.equalsCheckNull(departuresFragment.getParam(), param)) {
					gct.getUsageDb().incFdUseCount();
					clearAdapter();

					departuresFragment.setParam(param, force);
				}
				
			}

			// Committed only when a remove or add was queued.
			if(!ft.isEmpty()) {
				ft.commit();
			}
		}
	}
	
	
	
	/// OTHERS /////////////////////////////////////////////////////////////////////////////


	@Override
	public CustomListView getListView()
	{
		// Owner callbacks like this one let the core fragments reach the list, the map, the
		// loading view and the adapter.
		return list;
	}


	@Override
	public BaseMapFragment getOptMapFragment()
	{
		// Null in single-pane layouts.
		return mapFragment;
	}

	
	@Override
	public void setLoadingViewVisible(boolean progressVisible, CharSequence text)
	{
		// The loading view is made visible before its contents are set, in the same order
		// findStopPreviews uses.
		loadingView.setVisibility(View.VISIBLE);
		loadingView.setProgresBarVisible(progressVisible);
		loadingView.setText(text);
	}


	@Override
	public void setLoadingViewGone()
	{
		loadingView.setVisibility(View.GONE);
	}
	

	@Override
	public void setAdapter(BaseAdapter adapter)
	{
		// The core fragment's adapter replaces the placeholder ArrayAdapter from
		// onActivityCreated.
		list.setAdapter(adapter);
	}
	
	

	/// INNER CLASSES /////////////////////////////////////////////////////////////////////////

    
    
    public static class SavedState extends ApiBase.ApiParcelable
	{
		public static final ApiBase.ApiCreator<SavedState> CREATOR = new ApiBase.ApiCreator<SavedState>() {
			@Override public SavedState create(ApiDataIO.ApiDataInput input) { return new SavedState(input); }
			@Override public SavedState[] newArray(int size) { return new SavedState[size]; }
		};
    	
    	/**
    	 * Index of the first visible list row, with the header counting as row 0.
    	 */
    	private final int scrollPosition;
    	private final long sessionTimeStamp;
    	
    	
    	public SavedState(int scrollPosition, long sessionTimeStamp) {
    		this.scrollPosition = scrollPosition;
			this.sessionTimeStamp = sessionTimeStamp;
		}
    	
    	
    	public SavedState(ApiDataIO.ApiDataInput input)
		{
    		// Read order must match save: the int first, then the long.
    		scrollPosition = input.readInt();
			sessionTimeStamp = input.readLong();
		}
		
	    @Override
		public void save(ApiDataIO.ApiDataOutput output, int flags)
		{
	    	output.write(scrollPosition);
	    	output.write(sessionTimeStamp);
		}

		
		public int getScrollPosition() {
			return scrollPosition;
		}
		
		
		public long getSessionTimeStamp() {
			return sessionTimeStamp;
		}
    }
    
    
    public static class FdPreviewFragmentParam extends ApiBase.ApiParcelable
	{
		public static final ApiBase.ApiCreator<FdPreviewFragmentParam> CREATOR = new ApiBase.ApiCreator<FdPreviewFragmentParam>() {
			@Override public FdPreviewFragmentParam create(ApiDataIO.ApiDataInput input) { return new FdPreviewFragmentParam(input); }
			@Override public FdPreviewFragmentParam[] newArray(int size) { return new FdPreviewFragmentParam[size]; }
		};
    	
    	private final CmnPlaces.IPlaceId placeId;
		private final LocPoint currentLocPoint;
		private final DateTime startDateTime;
    	
    	
		public FdPreviewFragmentParam(CmnPlaces.IPlaceId placeId, LocPoint currentLocPoint, DateTime startDateTime)
		{
			this.placeId = placeId;
			this.currentLocPoint = currentLocPoint;
			this.startDateTime = startDateTime;
		}


		public FdPreviewFragmentParam(ApiDataIO.ApiDataInput input)
		{
			// Fields are read in the same order save writes them: the named parcelable id, then
			// the LocPoint, then the DateTime.
			placeId = (CmnPlaces.IPlaceId)input.readParcelableWithName();
			currentLocPoint = input.readObject(LocPoint.CREATOR);
			startDateTime = input.readDateTime();
		}


		@Override public void save(ApiDataIO.ApiDataOutput output, int flags)
		{
			// The place id is written with its name, and the constructor reads it back by name
			// through readParcelableWithName.
			output.writeWithName(placeId, flags);
			output.write(currentLocPoint, flags);
			output.write(startDateTime);
		}


		public CmnPlaces.IPlaceId getPlaceId() {
			return placeId;
		}


		public LocPoint getCurrentLocPoint() {
			return currentLocPoint;
		}


		public DateTime getStartDateTime() {
			return startDateTime;
		}
    }
    
    
    public static class AcFragmentData extends ApiBase.ApiParcelable
    {
    	public static final ApiBase.ApiCreator<AcFragmentData> CREATOR = new ApiBase.ApiCreator<AcFragmentData>() {
			@Override public AcFragmentData create(ApiDataIO.ApiDataInput input) { return new AcFragmentData(input); }
			@Override public AcFragmentData[] newArray(int size) { return new AcFragmentData[size]; }
		};
    	
    	/**
    	 * True when the picked place fills the direction, false when it fills the place.
    	 */
    	private final boolean isDir;

		public AcFragmentData(boolean isDir) {
			this.isDir = isDir;
		}
		
		public AcFragmentData(ApiDataIO.ApiDataInput input) {
			// Reads the single boolean that save writes.
			isDir = input.readBoolean();
		}

		@Override public void save(ApiDataIO.ApiDataOutput output, int flags) {
			output.write(isDir);
		}

		public boolean getIsDir() {
			return isDir;
		}
    }
}
