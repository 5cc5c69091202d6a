/*
 * FjResultFragment shows the journeys found for one search as a list. It loads earlier and later
 * journeys when the list's start or end rows are reached, and in dual-pane layouts draws the
 * selected journey on a child map. Work is sent through the activity's shared TaskFragment under
 * the task ids below, keyed by fragmentTag. onTaskCompleted and onTaskProgress then route each
 * answer by its id. The first search sets resultGroupId, which every later section-details request
 * needs. pendingDelays is filled while rows are drawn and is emptied by the onRefreshDelays
 * runnable, so delay lookups for many rows go out as one batched task.
 */
package com.bellenor.tt.transit.android.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.bellenor.tt.cg.an.cmn.CmnClasses.IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjFindJourneysParam;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjFindJourneysResult;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjJourney;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.IFjJourneySection;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.ErrCode;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.IFuncClassesFactory;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.GetJourneySectionDetailsParam;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.GetJourneySectionDetailsResult;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo.DelayInfoCache;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo.GetDelayInfoParam;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo.GetDelayInfoResult;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo.IDelayInfo;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo.IDelaySpec;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.CustomPlace;
import com.bellenor.tt.cg.an.cmn.CmnTrips.IJourneySectionId;
import com.bellenor.tt.cg.an.lib.adapter.base.BaseAdapterInfiniteStartEnd;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiCreator;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiParcelable;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataInput;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.cg.an.lib.base.BaseBroadcastReceivers.OnMinuteChangeOrConnectedReceiver;
import com.bellenor.tt.cg.an.lib.task.TaskFragment;
import com.bellenor.tt.cg.an.lib.task.TaskFragment.ITaskFragmentActivity;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskParam;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskProgressListener;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskResult;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskResultListener;
import com.bellenor.tt.cg.an.lib.utils.FragmentUtils;
import com.bellenor.tt.cg.an.lib.utils.LogUtils;
import com.bellenor.tt.cg.an.lib.view.CustomListView;
import com.bellenor.tt.cg.an.lib.view.LoadingView;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.FjDetailActivity;
import com.bellenor.tt.transit.android.activity.FjOnMapResultActivity;
import com.bellenor.tt.transit.android.activity.FjResultActivity;
import com.bellenor.tt.transit.android.common.CommonClasses.LocWithZoom;
import com.bellenor.tt.transit.android.common.FjCommonClasses.FjParam;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.dialog.DialogsFragment;
import com.bellenor.tt.transit.android.dialog.DialogsFragment.IDialogsFragmentActivity;
import com.bellenor.tt.transit.android.fragment.BaseMapFragment.OnFullScreenChangedListener;
import com.bellenor.tt.transit.android.fragment.FjDetailFragment.FjDetailFragmentParam;
import com.bellenor.tt.transit.android.fragment.FjOnMapResultFragment.FjOnMapResultFragmentParam;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.bellenor.tt.transit.android.utils.ViewUtils;
import com.bellenor.tt.transit.android.view.FjResultJourney;
import com.bellenor.tt.transit.android.view.FjResultJourney.FjJourneySectionBase;
import com.bellenor.tt.transit.android.view.FjResultJourney.FjJourneySectionTrip;
import com.bellenor.tt.transit.android.view.FjResultJourney.FjResultJourneyData;
import com.bellenor.tt.transit.android.view.FjResultJourney.FjResultJourneyViewCache;
import com.bellenor.tt.transit.android.view.FjResultJourney.OnBtnDetailClickListener;
import com.bellenor.tt.transit.android.view.LoadingViewWithButton;
import com.bellenor.tt.transit.android.view.NotificationListView;
import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.HashSet;

public class FjResultFragment extends SherlockListFragment implements ITaskResultListener, ITaskProgressListener,
		OnFullScreenChangedListener {
	/**
	 * Log tag; FRAGMENT_TAG below is also the Bundle key for the SavedState written in
	 * onSaveInstanceState and read in onActivityCreated.
	 */
	private final static String TAG = FjResultFragment.class.getSimpleName();
	public final static String FRAGMENT_TAG = FjResultFragment.class.getName();
	
	/**
	 * Task ids, always paired with fragmentTag when calling taskFragment; onTaskCompleted throws
	 * for any id not in this set.
	 */
	private final static String TASK_FIND_JOURNEYS = "TASK_FIND_JOURNEYS";
	private final static String TASK_FIND_JOURNEYS_PREV = "TASK_FIND_JOURNEYS_PREV";
	private final static String TASK_FIND_JOURNEYS_NEXT = "TASK_FIND_JOURNEYS_NEXT";
	private final static String TASK_GET_JOURNEY_DETAIL = "TASK_GET_JOURNEY_DETAIL";
	private final static String TASK_GET_DELAY_INFO = "TASK_GET_DELAY_INFO";
	
	/**
	 * Stays null until a valid TASK_FIND_JOURNEYS result or a restored SavedState sets it; it is
	 * passed into every section-details param built for the map or the detail screen.
	 */
	private IGroupId resultGroupId;
	private TaskFragment taskFragment;

	private GlobalContext gct;
	private DialogsFragment dialogsFragment;

	private Adapter adapter;
	private LoadingViewWithButton loadingViewWithButton;
	
	private String fragmentTag;
	private FjResultFragmentParam param;
	
	private View leftColumn, mapShadowBar; // na dual view
	private FjDetailMapFragment mapFragment; // na dual view
	/**
	 * When the inflated layout has no map frame this stays null, and isSinglePane reports true.
	 */
	private View mapOuterFrame; // na dual view

	/**
	 * Created in onActivityCreated before the list can draw rows, because getViewItem posts
	 * onRefreshDelays on it.
	 */
	private Handler handler;
	/**
	 * Delay specs queued by getViewItem and waiting to be sent; the set drops duplicates, and an
	 * empty set means no refresh is scheduled yet.
	 */
	private final HashSet<IDelaySpec> pendingDelays = new HashSet<IDelaySpec>();
 
	/**
	 * The param is stored as a fragment argument and read back with
	 * FragmentUtils.getArgumentParcelable in onActivityCreated, so it outlives recreation.
	 */
	public static FjResultFragment newInstance(FjResultFragmentParam param) {
		FjResultFragment fragment = new FjResultFragment();
		return (FjResultFragment)FragmentUtils.setArgumentParcelable(fragment, param);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View ret = inflater.inflate(R.layout.fj_result_fragment, container, false);

		// ListFragment uses the view with id android.R.id.empty while the adapter is empty, so
		// this loading view shows until the first journeys arrive.
		loadingViewWithButton = (LoadingViewWithButton)ret.findViewById(android.R.id.empty);
		loadingViewWithButton.getLoadingView().setText(R.string.fj_result_loading); 
		
		// Whether this frame exists in the chosen layout decides between single-pane and dual-pane
		// behaviour.
		mapOuterFrame = ret.findViewById(R.id.map_outer_frame);
		leftColumn = ret.findViewById(R.id.left_column);
		mapShadowBar = ret.findViewById(R.id.map_shadow_bar);
		return ret;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setHasOptionsMenu(true);		
		
		// The host activity must implement both ITaskFragmentActivity and
		// IDialogsFragmentActivity, otherwise these casts throw ClassCastException.
		this.fragmentTag = FragmentUtils.getTagNotNull(this);
		this.gct = GlobalContext.get(getActivity());
		this.taskFragment = ((ITaskFragmentActivity)getActivity()).getTaskFragment();
		this.dialogsFragment = ((IDialogsFragmentActivity)getActivity()).getDialogsFragment();
		this.param = FragmentUtils.getArgumentParcelable(this);
		
		// The list view in the layout must be a CustomListView for the adapter; the adapter is set
		// after the handler is ready so drawing rows can schedule delay refreshes.
		adapter = new Adapter((CustomListView)getListView());
		handler = new Handler();
		setListAdapter(adapter);
		
		FragmentManager cfm = getChildFragmentManager();
		// After recreation the child FragmentManager may already hold the map fragment, so it is
		// looked up by tag before creating a new one.
		mapFragment = (FjDetailMapFragment)cfm.findFragmentByTag(FjDetailMapFragment.FRAGMENT_TAG);
		
		// In single-pane mode a restored map fragment has no frame to live in, so it is removed
		// and the field cleared; refreshMapContent then does nothing.
		if (isSinglePane()) {
			if (mapFragment != null) {
				cfm.beginTransaction().remove(mapFragment).commit();
				mapFragment = null;
			}
		} else {
			// A map fragment is only created when none was restored, starting at the camera
			// position of the param's default location.
			if (mapFragment == null) {
				mapFragment = FjDetailMapFragment.newInstance(false, false, param.getDefLocWithZoom().getCameraPosition(), 
						1, fragmentTag);
			
				cfm.beginTransaction()
            		.replace(R.id.map_outer_frame, mapFragment, FjDetailMapFragment.FRAGMENT_TAG)
            		.commit();
			}
			// The listener is set on both new and restored map fragments, since this fragment
			// instance is new after recreation.
			mapFragment.setOnFullScreenChangedListener(this);
		}
		
		// Restores the saved list and scroll position; because the adapter starts with
		// selectedJourney -1, restoring a saved index of 0 or more starts a new details task for
		// the map, while a saved -1 starts nothing.
		if (savedInstanceState != null) {
			SavedState ss = savedInstanceState.getParcelable(FRAGMENT_TAG);
			
			this.resultGroupId = ss.getResultGroupId(); 
			this.adapter.setItems(FjResultJourneyData.createItems(gct, getActivity(), ss.getJourneys()), 0);
			this.adapter.setSelectedJourney(ss.getSelectedJourney(), false);
			getListView().setSelectionFromTop(ss.getFirstVisiblePosition(), 0);
		}
		
		// A search is started only when there is nothing to show and the same search is not
		// already running in the TaskFragment, so recreation during a search does not start a
		// second one or count the use twice.
		if (this.adapter.getItemsCount() == 0 && !this.taskFragment.containsTask(TASK_FIND_JOURNEYS, fragmentTag)) {
			gct.getUsageDb().incFjUseCount();
			this.taskFragment.executeTask(TASK_FIND_JOURNEYS, this.param.getParam(), null, fragmentTag);
		}
	}
	
	/**
	 * Snapshot of the list for onSaveInstanceState; save writes fields in the same order the
	 * ApiDataInput constructor reads them, and that order must stay in step.
	 */
	public static class SavedState extends ApiParcelable {
		public static final ApiCreator<SavedState> CREATOR =
				new ApiCreator<SavedState>() {
					@Override
					public SavedState create(ApiDataInput input) { return new SavedState(input); }
					@Override
					public SavedState[] newArray(int size) { return new SavedState[size]; }
				};
		
		private final IGroupId resultGroupId;
		private final ImmutableList<FjJourney> journeys;
		private final int firstVisiblePosition, selectedJourney;
		public SavedState(IGroupId resultGroupId, ImmutableList<FjJourney> journeys, int firstVisiblePosition,
				int selectedJourney) {
			this.resultGroupId = resultGroupId;
			this.journeys = journeys;
			this.firstVisiblePosition = firstVisiblePosition;
			this.selectedJourney = selectedJourney;
		}
		public SavedState(ApiDataInput input) {
			// Written with writeOptWithName, so resultGroupId may be null here, as it is before
			// the first search succeeds.
			this.resultGroupId = input.readOptParcelableWithName();
			this.journeys = input.readImmutableList(FjJourney.CREATOR);
			this.firstVisiblePosition = input.readInt();
			this.selectedJourney = input.readInt();
		}
		@Override
		public void save(ApiDataOutput output, int flags) {
			output.writeOptWithName(resultGroupId, flags);
			output.write(journeys, flags);
			output.write(firstVisiblePosition);	
			output.write(selectedJourney);			
		}
		public IGroupId getResultGroupId() { return resultGroupId; }
		public ImmutableList<FjJourney> getJourneys() { return journeys; }
		public int getFirstVisiblePosition() { return firstVisiblePosition; }
		public int getSelectedJourney() { return selectedJourney; }
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Registered in onStart and unregistered in onStop; each minute tick or reconnect redraws
		// rows, which re-runs getViewItem and may queue fresh delay lookups.
		onMinuteChangeOrConnectedReceiver.register(getActivity(), true);
	}

	private final OnMinuteChangeOrConnectedReceiver onMinuteChangeOrConnectedReceiver = new OnMinuteChangeOrConnectedReceiver() {
		public void onMinuteChangeOrConnected(boolean minuteChange) {
			adapter.notifyDataSetChanged();
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
		((NotificationListView)getListView()).refreshNotification();
		
	}
	
	@Override
	public void onStop() {
		super.onStop();
		onMinuteChangeOrConnectedReceiver.unregister(getActivity());		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Collects the journey of every loaded item in adapter order, including ones added at
		// either end, so a restore rebuilds the whole list.
		ImmutableList.Builder<FjJourney> journeys = ImmutableList.builder();		
		for (int i = 0; i < adapter.getItemsCount(); i++) {
			journeys.add(adapter.getItemAt(i).getJourney());
		}
		outState.putParcelable(FRAGMENT_TAG, new SavedState(resultGroupId, journeys.build(),
				getListView().getFirstVisiblePosition(), adapter.getSelectedJourney()));
	}
	
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fj_result_fragment_menu, menu);

		// The map menu item is both disabled and hidden when the boolean resource turns the map
		// off.
		if (!getResources().getBoolean(R.bool.main_menu_map_enabled)) {
			MenuItem item = menu.findItem(R.id.map);
			item.setEnabled(false);
			item.setVisible(false);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean s = true;
		int itemId = item.getItemId();
		
		if (itemId == R.id.map) {
			// Opens the on-map result screen for the same search, using the current map camera
			// when a map exists, otherwise the param's default location.
			startActivity(FjOnMapResultActivity.createIntent(getActivity(), 
					new FjOnMapResultFragmentParam(param.getParam().
							createFindJourneysOnMapParam(gct.getFactory()), createDefLocWithZoom(), false)));
		} else if (itemId == R.id.switch_dir) {
			// When the stored last param describes the same search as the current one, it is
			// replaced by a copy with the opposite path direction, so the stored value follows the
			// switch.
			FjParam lastParam = gct.getFjParamsDb().getLastParam();
			if (lastParam != null && lastParam.createCommonParams(param.getParam().getCommonParams().getCurrentLocPoint())
					.equals(param.getParam().getCommonParams())) {
				lastParam = lastParam.clone(lastParam.getPathInfo().cloneOppositeDir());
				gct.getFjParamsDb().setLastParam(lastParam);
			}
			
			// Opens a new result screen for the reversed search; overridePendingTransition(0, 0)
			// turns off the transition animation.
			startActivity(FjResultActivity.createIntent(getActivity(), 
					new FjResultFragmentParam(param.getParam().cloneWithSwitchedDir(gct.getFactory()), 
							param.getDefLocWithZoom(), false)));
			getActivity().overridePendingTransition(0, 0);
			Toast.makeText(getActivity(), R.string.switched_dir, Toast.LENGTH_LONG).show();
		} else
			s = super.onOptionsItemSelected(item);
		
		return s;
	}

	/**
	 * Mode 2 hides the left column and shadow bar and any other mode shows them. A real mode
	 * change goes through ViewUtils with the map refresh run afterwards; an unchanged mode sets
	 * visibility directly. refreshMapContent(null) only recomputes paddings and the full-screen
	 * button.
	 */
	public void onFullScreenChanged(BaseMapFragment mf, int oldMode, int mode) {
		final int vis = mode != 2 ? View.VISIBLE : View.GONE;
		if (oldMode != mode) {
			ViewUtils.changeLeftColumnVisibility(mf, leftColumn, mapShadowBar, vis, new Runnable() {
				public void run() {
					refreshMapContent(null);
				}
			});
		} else {
			leftColumn.setVisibility(vis);
			mapShadowBar.setVisibility(vis);
			refreshMapContent(null);
		}
	}
	
	/**
	 * Handles answers for all five task ids; a valid TASK_FIND_JOURNEYS result replaces the list,
	 * while the PREV and NEXT results add to it.
	 */
	public void onTaskCompleted(String taskId, ITaskResult result, Bundle bundle) {
		if (taskId.equals(TASK_FIND_JOURNEYS)) {
			FjFindJourneysResult res = (FjFindJourneysResult)result;
			if (res.isValidResult()) {
				gct.getPlacesDb().addHistPlacesFromLastFjParam(res.getFjAlgId().getGroupId());
				// resultGroupId must be set before setSelectedJourney(0) below, because that call
				// builds the details param from it.
				resultGroupId = res.getFjAlgId().getGroupId();
				// The second setItems argument is 2 for a search by arrival, otherwise 0 when the
				// list notification is shown and 1 when it is not.
				this.adapter.setItems(FjResultJourneyData.createItems(gct, getActivity(), res.getJourneys()),
						res.getParam().getCommonParams().getByArrival() ? 2 :
							((NotificationListView)getListView()).isNotificationShown() ? 0 : 1);
				
				// An empty result selects nothing; otherwise the first journey is selected, which
				// starts its details task for the map.
				if (res.getJourneys().size() > 0) {
					gct.gaSendEvent("ui_action", "FjResultFragment", TASK_FIND_JOURNEYS, res.getJourneys().get(0).getSections().size());
					this.adapter.setSelectedJourney(0, false);	
				}
			} else {
				// A license error is first offered to gct; only if it is not handled there, or for
				// any other error, an error dialog is shown and the screen exits.
				if (res.getErrCode() != ErrCode.LICENSE_NOT_VALID || !gct.handleInvalidLicenseFjFjOnMap(getActivity()))
					dialogsFragment.showErrorMsgAndExit(getErrorMsg(res), res.generateErrLog(getActivity()));
			}
		} else if (taskId.equals(TASK_FIND_JOURNEYS_PREV)) {
			FjFindJourneysResult res = (FjFindJourneysResult)result;
			if (res.isValidResult()) {				
				// Prepending moves every existing item down, so a selected index is shifted by the
				// count added: selected 2 with 3 earlier journeys added becomes 5, and no new
				// details task is started because it is the same journey.
				this.adapter.addItemsStart(FjResultJourneyData.createItems(gct, getActivity(), res.getJourneys()));
				if (adapter.getSelectedJourney() >= 0)
					this.adapter.setSelectedJourney(this.adapter.getSelectedJourney() + res.getJourneys().size(), false);
			} else {
				Toast.makeText(getActivity(), getErrorMsg(res), Toast.LENGTH_LONG).show();
				// A failed earlier-journeys load shows its message and marks the start of the list
				// as having no more items.
				this.adapter.setNoMoreItemsStart();
			}
		} else if (taskId.equals(TASK_FIND_JOURNEYS_NEXT)) {
			FjFindJourneysResult res = (FjFindJourneysResult)result;
			if (res.isValidResult()) {				
				this.adapter.addItemsEnd(FjResultJourneyData.createItems(gct, getActivity(), res.getJourneys()));
			} else {
				Toast.makeText(getActivity(), getErrorMsg(res), Toast.LENGTH_LONG).show();
				this.adapter.setNoMoreItemsEnd();
			}
		} else if (taskId.equals(TASK_GET_JOURNEY_DETAIL)) {
			GetJourneySectionDetailsResult res = (GetJourneySectionDetailsResult)result;
			if (res.isValidResult()) {
				// Drawing only happens when a map fragment exists, so in single-pane mode a valid
				// result is ignored.
				refreshMapContent(res);
			} else {
				Toast.makeText(getActivity(), res.generateErrMsg(getActivity()), Toast.LENGTH_LONG).show();
			}
		} else if (taskId.equals(TASK_GET_DELAY_INFO)) {
			GetDelayInfoResult res = (GetDelayInfoResult)result;
			
			if (res.isValidResult()) {
				// Delay infos are mapped by spec, then every trip section of every loaded item
				// gets its matching info; the list is redrawn only when at least one setDelayInfo
				// call reports a change.
				HashMap<IDelaySpec, IDelayInfo> map = DelayInfoCache.createMap(res.getDelayInfos());
				
				boolean changed = false;
				for (int i = 0; i < adapter.getItemsCount(); i++) {
					FjResultJourneyData item = adapter.getItemAt(i);
					
					for (FjJourneySectionBase s : item.getSections()) {
						final IDelaySpec s2 = s instanceof FjJourneySectionTrip ? ((FjJourneySectionTrip)s).getDelaySpec() : null;
						IDelayInfo dinfo = s2 != null ? map.get(s2) : null;
						if (dinfo != null)
							changed |= ((FjJourneySectionTrip)s).setDelayInfo(dinfo);
					}
				}
				if (changed)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(getActivity(), res.generateErrMsg(getActivity()), Toast.LENGTH_LONG).show();
			}
		} else
			throw new RuntimeException("Not implemented");
	}

	public void onTaskProgress(String taskId, ITaskParam param, Bundle taskContext,
			int progressMsgId, String progressMsgAdd) {
		if (taskId.equals(TASK_FIND_JOURNEYS)) {
			// The start message has the form prefix, a pipe, then the place name; element 1 of the
			// split is put in place of the placeholder, and the Skip button adds one to the
			// running search's skip count.
			if (progressMsgAdd != null && progressMsgAdd.startsWith(CustomPlace.TASK_PROGRESS_START_DISTANCE_MATRIX_PREFIX)) {
				String placeName = progressMsgAdd.split("\\|")[1];
				loadingViewWithButton.getLoadingView().setText(getString(R.string.fj_result_getting_exact_distances).replace("^d^", placeName));
				loadingViewWithButton.setButtonText(gct.toUpperCase(getString(R.string.skip)));
				loadingViewWithButton.setButtonVisible(true);
				loadingViewWithButton.setOnButtonClickListener(new OnClickListener() {			
					public void onClick(View v) {
						taskFragment.addSkipCount(TASK_FIND_JOURNEYS, fragmentTag, 1);
					}
				});
			} else if (CustomPlace.TASK_PROGRESS_END_DISTANCE_MATRIX.equals(progressMsgAdd)) {
				loadingViewWithButton.getLoadingView().setText(R.string.fj_result_loading);
				loadingViewWithButton.setButtonVisible(false);
				loadingViewWithButton.setOnButtonClickListener(null);
			} else if (progressMsgAdd.startsWith("LOADING_TTS_PREFIX:")) {
				// The text after the prefix is put in place of the placeholder in the loading
				// message.
				String type = progressMsgAdd.substring("LOADING_TTS_PREFIX:".length());
				loadingViewWithButton.getLoadingView().setText(getString(R.string.fj_result_loading_in_tts).replace("^d^", type));
				loadingViewWithButton.setButtonVisible(false);
				loadingViewWithButton.setOnButtonClickListener(null);
			} else {
				throw new RuntimeException("Not implemented");
			}
		} else if (taskId.equals(TASK_FIND_JOURNEYS_PREV) || taskId.equals(TASK_FIND_JOURNEYS_NEXT)) {
			// zatial neimplementovane
		} else
			throw new RuntimeException("Not implemented");
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);		
		// The position from ListView includes header rows, so they are subtracted before the
		// adapter is asked about it.
		position -= l.getHeaderViewsCount();
		
		// Tapping the start row loads earlier journeys; any other row opens the detail screen in
		// single-pane mode, or in dual-pane mode selects the journey and redraws so the highlight
		// moves.
		if (adapter.isStartItem(position)) {			
			adapter.loadMoreItemsStart();
		} else {
			if (isSinglePane())
				showFjJourneyDetail(adapter.getItem(position).getJourney());
			else
				adapter.setSelectedJourney(adapter.getItemIndByPosition(position), true);
		}
	}	
	
	////////////////////////////////////////////////////
	//////////////////// HELPER ////////////////////////
	////////////////////////////////////////////////////
	
	private String getErrorMsg(FjFindJourneysResult res) {
		// When pathErrorInd is 0 or more, the point that failed is named and put in place of
		// ^value^: index 0 is the start place, the last index is the end place, and any other
		// index is an interchange or via place followed by its index, so in a 4-point path index 2
		// gives the via or interchange label with (2).
		String s = null;
		if (res.getPathErrorInd() >= 0) {
			String tmp = null;
			if (res.getPathErrorInd() == 0)
				tmp = "\"" + getString(R.string.start_place) + "\"";
			else if (res.getPathErrorInd() == res.getParam().getCommonParams().getPath().size() - 1)
				tmp = "\"" + getString(R.string.end_place) + "\"";
			else
				tmp = "\"" + getString(res.getParam().getCommonParams().getPath().get(res.getPathErrorInd())
						.getIsPlaceOfinterchange() ? R.string.interchange_place : R.string.via_place) + 
						"\" (" + res.getPathErrorInd() + ")";
			s = res.generateErrMsg(getActivity()).replace("^value^", tmp);
		} else {	
			s = res.generateErrMsg(getActivity());
		}
		return s;
	}
	
	/**
	 * The row's tag holds its item index, set in getViewItem, so the detail button opens the
	 * journey of that row.
	 */
	private final OnBtnDetailClickListener onBtnDetailClickListener = new OnBtnDetailClickListener() {		
		public void onBtnDetailClick(FjResultJourney v) {
			showFjJourneyDetail(adapter.getItemAt((Integer)v.getTag()).getJourney());
		}
	};
	
	/**
	 * List adapter with loading rows at both ends; selectedJourney is an item index, not a list
	 * position, and -1 means none.
	 */
	private class Adapter extends BaseAdapterInfiniteStartEnd<FjResultJourneyData> {
		private final FjResultJourneyViewCache cache;
		private int selectedJourney = -1;
		
		public Adapter(CustomListView listView) {
			super(listView, FjResultFragment.this.getString(R.string.fj_result_load_start),
					FjResultFragment.this.getString(R.string.fj_result_loading_start),
					FjResultFragment.this.getString(R.string.fj_result_loading_end),
					FjResultFragment.this.getString(R.string.fj_result_no_more_start),
					FjResultFragment.this.getString(R.string.fj_result_no_more_end));
			cache = new FjResultJourneyViewCache(gct, getContext());
		}
		
		public int getSelectedJourney() { return selectedJourney; }
		
		/**
		 * Selecting the same index does nothing; a new index cancels any running details task and
		 * starts one for the new journey, and the redraw is optional because callers that set
		 * items redraw anyway.
		 */
		public void setSelectedJourney(int selectedJourney, boolean notifyDataSetChanged) {
			if (this.selectedJourney != selectedJourney) {
				this.selectedJourney = selectedJourney;
				taskFragment.cancelTask(TASK_GET_JOURNEY_DETAIL, fragmentTag);
				taskFragment.executeTask(TASK_GET_JOURNEY_DETAIL, 
						createGetJourneySectionDetailsParam(getItemAt(selectedJourney).getJourney()), null, 
						fragmentTag);
				if (notifyDataSetChanged)
					notifyDataSetChanged();
			}
		}
		
		/**
		 * Row views are reused when given; new ones share the adapter's view cache and
		 * detail-button listener.
		 */
		@Override protected View getViewItem(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = new FjResultJourney(getContext());
				((FjResultJourney)convertView).init(cache);
				((FjResultJourney)convertView).setOnBtnDetailClickListener(onBtnDetailClickListener);
			}
			
			final int ind = getItemIndByPosition(position);
			final FjResultJourneyData data = getItemAt(ind);
			
			// Each trip section whose delay info gscale needs refreshing gets its spec queued and
			// its info swapped for a loading placeholder. Only the first spec added to an empty
			// set posts onRefreshDelays, 300 ms later, so all rows drawn in that window share one
			// request.
			for (int i = 0; i < data.getSections().size(); i++) {
				FjJourneySectionBase s = data.getSections().get(i);
				
				if (s instanceof FjJourneySectionTrip) {
					if (DelayInfoCache.shouldRetrieveNewDelayInfo(gct, ((FjJourneySectionTrip)s).getDelaySpec(), ((FjJourneySectionTrip)s).getDelayInfo())) {
						FjJourneySectionTrip t = (FjJourneySectionTrip)s;
						
						if (pendingDelays.size() == 0) {
							handler.postDelayed(onRefreshDelays, 300);
							LogUtils.d(TAG, "" + (t.getDelayInfo() != null ? t.getDelayInfo().getTimeStamp() : "null"));
						}
						pendingDelays.add(t.getDelaySpec());
						t.setDelayInfo(DelayInfoCache.getDelayInfoLoading(t.getDelaySpec(), t.getDelayInfo()));
					}
				}
			}
			
			
			FjResultJourney v = (FjResultJourney)convertView;
			// The selected row is highlighted only in dual-pane mode, where the map shows that
			// journey.
			v.setJourney(data, !isSinglePane() && ind == selectedJourney);
			v.setTag(ind);
			return convertView;
		}
		
		/**
		 * Both loading rows get a fixed minimum height; only the start row gets the card
		 * background, and the end row has its background cleared.
		 */
		@Override protected void setupLoadingView(LoadingView loadingView, boolean start) {
			loadingView.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.line_height_normal));
			if (start) {
				loadingView.setBackgroundResource(R.drawable.bg_card2);
			} else {
				loadingView.setBackgroundResource(0);
			}
			
		}
		
		/**
		 * Earlier journeys are searched from the arrival time of the first loaded journey, unless
		 * that search is already running; it always returns true.
		 */
		@Override protected boolean onLoadMoreItemsStart() {
			if (!taskFragment.containsTask(TASK_FIND_JOURNEYS_PREV, fragmentTag)) {
				FjFindJourneysParam prevParam = param.getParam().cloneForPrevJourneys(gct.getFactory(), 
						getItemAt(0).getJourney().getArrDateTime());
				taskFragment.executeTask(TASK_FIND_JOURNEYS_PREV, prevParam, null, FragmentUtils.getTagNotNull(FjResultFragment.this));
			}		
			return true;
		}
		
		/**
		 * Later journeys are searched from the departure time of the last loaded journey, unless
		 * that search is already running.
		 */
		@Override protected boolean onLoadMoreItemsEnd() {
			if (!taskFragment.containsTask(TASK_FIND_JOURNEYS_NEXT, fragmentTag)) {
				FjFindJourneysParam nextParam = param.getParam().cloneForNextJourneys(gct.getFactory(), 
						getItemAt(getItemsCount() - 1).getJourney().getDepDateTime());
				taskFragment.executeTask(TASK_FIND_JOURNEYS_NEXT, nextParam, null, FragmentUtils.getTagNotNull(FjResultFragment.this));
			}		
			return true;
		}
		
		/**
		 * Section ids are added in journey order and combined with resultGroupId and the search's
		 * current location point.
		 */
		private GetJourneySectionDetailsParam createGetJourneySectionDetailsParam(FjJourney journey) {	
			ImmutableList.Builder<IJourneySectionId> sectionIds = ImmutableList.builder();
			for (IFjJourneySection s : journey.getSections()) {
				sectionIds.add(s.getSectionId());
			}

			return gct.getFactory().createGetJourneySectionDetailsParam(
					resultGroupId, sectionIds.build(), param.getParam().getCommonParams().getCurrentLocPoint());
		}
	}
	
	/**
	 * Single-pane exactly when the inflated layout lacks the map frame.
	 */
	private boolean isSinglePane() { return mapOuterFrame == null; }
	
	private LocWithZoom createDefLocWithZoom() {
		// With a map on screen its current camera is used, so a new screen opens where the user is
		// looking; otherwise the param's default location is used.
		return mapFragment != null ? LocationUtils.getDefLocWithZoom(getActivity(), mapFragment) : param.getDefLocWithZoom();
	}
	
	/**
	 * Builds the same section-details param as the adapter's helper, along with the journey's
	 * places, times and distance, and opens the detail screen.
	 */
	private void showFjJourneyDetail(FjJourney journey) {
		ImmutableList.Builder<IJourneySectionId> sectionIds = ImmutableList.builder();
		for (IFjJourneySection s : journey.getSections()) {
			sectionIds.add(s.getSectionId());
		}

		FjDetailFragmentParam param2 = new FjDetailFragmentParam(journey.getDepPlace(), journey.getArrPlace(),
				journey.getDepDateTime(), journey.getTimeSpan(), journey.getDistance(),
				gct.getFactory().createGetJourneySectionDetailsParam(
						resultGroupId, sectionIds.build(), param.getParam().getCommonParams().getCurrentLocPoint()), 
						createDefLocWithZoom());
		startActivity(FjDetailActivity.createIntent(getActivity(), param2));
	}
	
	private void refreshMapContent(GetJourneySectionDetailsResult optJourney) {
		if (mapFragment != null) {
			// lw is the left column width when the column is visible and 0 when gone; it shifts
			// the full-screen button and is added to the left map padding so the drawn journey is
			// not hidden under the column.
			int lw = leftColumn.getVisibility() != View.GONE ? getResources().getDimensionPixelSize(R.dimen.dual_pane_left_width) : 0;
			mapFragment.setupBtnFullScreen(true, lw);
			mapFragment.setMapPaddings(
					lw + getResources().getDimensionPixelOffset(R.dimen.dp28), getResources().getDimensionPixelOffset(R.dimen.dp48),
					getResources().getDimensionPixelOffset(R.dimen.dp28), getResources().getDimensionPixelOffset(R.dimen.dp48));
			if (optJourney != null)
				mapFragment.setJourney(optJourney, false, true);
		}
	}

	
	////////////////////////////////////////////////////////////////
	//////////// automaticke obnovovanie cez delay UI //////////////
	////////////////////////////////////////////////////////////////
	
	private final Runnable onRefreshDelays = new Runnable() {
		// Removing any other queued post of this runnable keeps one batch per run; the set is
		// copied into the request and cleared so specs queued later start the next batch.
		public void run() {
			handler.removeCallbacks(this);
			if (pendingDelays.size() > 0) {
				GetDelayInfoParam param = new GetDelayInfoParam(
						ImmutableList.copyOf(pendingDelays));
				pendingDelays.clear();
				taskFragment.executeTask(TASK_GET_DELAY_INFO, param, null, fragmentTag);
			}
		}
	};
	
	
	/**
	 * Fragment argument holding the journey search param, the default map location and the
	 * directStart flag; save and the ApiDataInput constructor must keep the same field order.
	 */
	public static class FjResultFragmentParam extends ApiParcelable {
		public static final ApiCreator<FjResultFragmentParam> CREATOR =
				new ApiCreator<FjResultFragmentParam>() {
					@Override
					public FjResultFragmentParam create(ApiDataInput input) { return new FjResultFragmentParam(input); }
					@Override
					public FjResultFragmentParam[] newArray(int size) { return new FjResultFragmentParam[size]; }
				};
		private final FjFindJourneysParam param;
		private final LocWithZoom defLocWithZoom;
		private final boolean directStart;
		
		public FjResultFragmentParam(FjFindJourneysParam param, LocWithZoom defLocWithZoom, boolean directStart) {
			super();
			this.param = param;
			this.defLocWithZoom = defLocWithZoom;
			this.directStart = directStart;
		}
		public FjResultFragmentParam(ApiDataInput input) {
			this.param = input.readParcelableWithName();
			this.defLocWithZoom = input.readObject(LocWithZoom.CREATOR);
			this.directStart = input.readBoolean();
		}
		@Override
		public void save(ApiDataOutput output, int flags) {
			output.writeWithName(param, flags);
			output.write(defLocWithZoom, flags);
			output.write(directStart);
		}
		public FjFindJourneysParam getParam() { return param; }
		public LocWithZoom getDefLocWithZoom() { return defLocWithZoom; }
		public boolean getDirectStart() { return directStart; }
		
		/**
		 * Only the search param changes; the default location and directStart are carried over
		 * unchanged.
		 */
		public FjResultFragmentParam cloneWithIgnoreLicense(IFuncClassesFactory factory, boolean ignoreLicense) {
			return new FjResultFragmentParam(param.cloneWithIgnoreLicense(factory, ignoreLicense), defLocWithZoom, directStart);
		}
	}
}
