/*
 * Shows the results of a journey search as a scrollable list next to a child map fragment that
 * draws the selected journey. onActivityCreated builds the list adapter and the map, restores any
 * saved state and, when no result exists yet, starts the search through the activity's shared
 * TaskFragment, keyed by the task tag plus this fragment's tag. Finished tasks come back through
 * onTaskCompleted. It fills the adapter, and each change of selection runs a detail task whose
 * result refreshMapContent hands to the map. When the map's full-screen state changes, the bottom
 * panel is shown or hidden and the map paddings are recomputed. SavedState carries the result, the
 * scroll position, the selection and the panel state across recreation.
 */
package com.bellenor.tt.transit.android.fragment;

import static com.bellenor.tt.cg.an.cmn.CmnPlaces.CustomPlace.TASK_PROGRESS_END_DISTANCE_MATRIX;
import static com.bellenor.tt.cg.an.cmn.CmnPlaces.CustomPlace.TASK_PROGRESS_START_DISTANCE_MATRIX_PREFIX;
import static com.bellenor.tt.cg.an.lib.utils.FragmentUtils.getArgumentParcelable;
import static com.bellenor.tt.cg.an.lib.utils.FragmentUtils.getTagNotNull;
import static com.bellenor.tt.cg.an.lib.utils.FragmentUtils.setArgumentParcelable;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.bellenor.tt.cg.an.cmn.CmnClasses.IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjFindJourneysOnMapParam;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjFindJourneysOnMapResult;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjJourneyOnMap;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjPlaceList;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.IFjJourneySectionOnMap;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.ErrCode;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.IFuncClassesFactory;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.GetJourneySectionDetailsParam;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.GetJourneySectionDetailsResult;
import com.bellenor.tt.cg.an.cmn.CmnTrips.IJourneySectionId;
import com.bellenor.tt.cg.an.lib.adapter.base.BaseAdapterInfiniteStartEnd;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiCreator;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiParcelable;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataInput;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.cg.an.lib.task.TaskFragment;
import com.bellenor.tt.cg.an.lib.task.TaskFragment.ITaskFragmentActivity;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskParam;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskProgressListener;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskResult;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskResultListener;
import com.bellenor.tt.cg.an.lib.utils.AnimationUtils;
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
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.bellenor.tt.transit.android.utils.ViewUtils;
import com.bellenor.tt.transit.android.view.FjOnMapResultJourney;
import com.bellenor.tt.transit.android.view.LoadingViewWithButton;
import com.bellenor.tt.transit.android.view.NotificationListView;
import com.google.common.collect.ImmutableList;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

public class FjOnMapResultFragment extends SherlockListFragment implements ITaskResultListener, ITaskProgressListener, BaseMapFragment.OnFullScreenChangedListener
{
	/**
	 * Used as the key under which SavedState is put into and read from the instance-state bundle.
	 */
	public static final String FRAGMENT_TAG = FjOnMapResultFragment.class.getName(); 
	
	/**
	 * Task tags dispatched in onTaskCompleted and onTaskProgress; each task is identified by one
	 * of these together with fragmentTag, so a recreated fragment with the same tag receives
	 * results of tasks started before.
	 */
	private static final String TASK_FIND_JOURNEYS = "TASK_FIND_JOURNEYS";
	private static final String TASK_FIND_JOURNEYS_PREV = "TASK_FIND_JOURNEYS_PREV";
	private static final String TASK_FIND_JOURNEYS_NEXT = "TASK_FIND_JOURNEYS_NEXT";
	private static final String TASK_GET_JOURNEY_DETAIL = "TASK_GET_JOURNEY_DETAIL";
	
	
	private FjOnMapResultFragmentParam paramFragment;
	//
	private String fragmentTag;
	private GlobalContext gct;
	private DialogsFragment dialogsFragment;
	private TaskFragment taskFragment;
	//
	private Adapter adapter;
	private LoadingViewWithButton loadingViewWithButton;
	private View bottomPanel;
	private View mapShadowBar;
	private FjDetailMapFragment mapFragment;
	//
	private IGroupId resultGroupId;
	/**
	 * Holds the target panel state rather than the on-screen one: onFullScreenChanged sets it
	 * before any animation runs, so refreshMapContent already pads the map for the final layout.
	 */
	private boolean bottomPanelVisible = false;
	
	
	/**
	 * The param is stored in the fragment arguments so it survives recreation; onActivityCreated
	 * reads it back.
	 */
	public static FjOnMapResultFragment newInstance(FjOnMapResultFragmentParam param)
	{
		return setArgumentParcelable(new FjOnMapResultFragment(), param);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fj_on_map_result_fragment, container, false);
		// The view with android.R.id.empty is what the list fragment shows while the list is
		// empty, so the progress texts set in onTaskProgress appear here during the initial
		// search.
		loadingViewWithButton = (LoadingViewWithButton)v.findViewById(android.R.id.empty);
		bottomPanel = v.findViewById(R.id.bottom_panel);
		mapShadowBar = v.findViewById(R.id.map_shadow_bar);
		
		ViewGroup mapOuterFrame = (ViewGroup)v.findViewById(R.id.map_outer_frame);
		// Request transparent regions for the views that overlap the map's SurfaceView
		mapOuterFrame.requestTransparentRegion(mapOuterFrame);
		
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		// Both values must be read before the map fragment is created and before any task is
		// started, because both use fragmentTag.
		paramFragment = getArgumentParcelable(this);
		fragmentTag = getTagNotNull(this);

		gct = GlobalContext.get(getActivity());
		
		// The host activity must implement ITaskFragmentActivity and IDialogsFragmentActivity; any
		// other activity fails with a ClassCastException here.
		taskFragment = ((ITaskFragmentActivity)getActivity()).getTaskFragment();
		dialogsFragment = ((IDialogsFragmentActivity)getActivity()).getDialogsFragment();
		
		// The layout's list must be a CustomListView, which the infinite adapter takes to manage
		// its loading rows.
		adapter = new Adapter((CustomListView)getListView());	
		setListAdapter(adapter);
		
		getListView().setVerticalFadingEdgeEnabled(true);
		
		FragmentManager childFm = getChildFragmentManager();
		// After recreation the child fragment manager restores the map itself, so the map is
		// looked up by tag and only created when missing; the listener is attached on every call
		// because this fragment object is new.
		mapFragment = (FjDetailMapFragment)childFm.findFragmentByTag(FjDetailMapFragment.FRAGMENT_TAG);
		if (mapFragment == null)
		{
			mapFragment = FjDetailMapFragment.newInstance(false, false, paramFragment.getDefLocWithZoom().getCameraPosition(), 1, fragmentTag);
			childFm.beginTransaction().replace(R.id.map_outer_frame, mapFragment, FjDetailMapFragment.FRAGMENT_TAG).commit();
		}
		mapFragment.setOnFullScreenChangedListener(this);
		
		// Reset before restoring so that a fresh start always begins with the panel flag off.
		bottomPanelVisible = false;
		
		if (savedInstanceState != null)
		{
			SavedState savedState = (SavedState)savedInstanceState.getParcelable(FRAGMENT_TAG);
			resultGroupId = savedState.getResultGroupId();
			adapter.setItems(savedState.getJourneys(), 0);
			// The adapter's selection starts at -1, so restoring a saved index of 0 or more counts
			// as a change and starts a new detail task, which redraws the journey on the map; a
			// saved -1 starts nothing.
			adapter.setSelectedJourney(savedState.getSelectedJourney(), false);
			// Only the first visible position is restored, with a top offset of 0, so a partly
			// scrolled row snaps to the top.
			getListView().setSelectionFromTop(savedState.getFirstVisiblePosition(), 0);
			bottomPanelVisible = savedState.getBottomPanelVisible();
			bottomPanel.setVisibility(bottomPanelVisible ? View.VISIBLE : View.GONE);
			mapShadowBar.setVisibility(!bottomPanelVisible ? View.GONE : View.VISIBLE);
		}
		
		// The search starts only when no result is held and no search with this tag is already
		// running; after a rotation during a search the running task keeps going, and the usage
		// counter is not incremented a second time.
		if (resultGroupId == null && !taskFragment.containsTask(TASK_FIND_JOURNEYS, fragmentTag))
		{
			gct.getUsageDb().incFjOnMapUseCount();
			taskFragment.executeTask(TASK_FIND_JOURNEYS, paramFragment.getParam(), null, fragmentTag);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Stores the adapter's current journeys, including any loaded at either end, together with
		// the raw list position and the selected journey index.
		outState.putParcelable(FRAGMENT_TAG,
			new SavedState(
				resultGroupId,
				adapter.generateItems(),
				//
				getListView().getFirstVisiblePosition(),
				adapter.getSelectedJourney(),
				//
				bottomPanelVisible));
	}

	@Override
	public void onListItemClick(final ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		// List positions include header views, so the header count is subtracted to get the
		// adapter index.
		int itemIndex = position - l.getHeaderViewsCount();
		
		// Index 0 can be the "load earlier" row; tapping it requests earlier journeys instead of
		// selecting one.
		if (adapter.isStartItem(itemIndex))
		{
			adapter.loadMoreItemsStart();
		}
		else
		{
			// Adapter indices include the start row, so getItemIndByPosition turns the index into
			// a journey index before it is stored as the selection.
			adapter.setSelectedJourney(adapter.getItemIndByPosition(itemIndex), true);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.fj_on_map_result_fragment_menu, menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
	{
		int itemId  = item.getItemId();
		if (itemId == R.id.list)
		{
			// Opens the plain result list for the same search, converted to a non-map
			// find-journeys param, centred where the map currently is.
			startActivity(FjResultActivity.createIntent(getActivity(), new FjResultFragment.FjResultFragmentParam(
				paramFragment.getParam().createFindJourneysParam(gct.getFactory()),
				LocationUtils.getDefLocWithZoom(getActivity(), mapFragment),
				false)));
			return true;
		}
		else if (itemId == R.id.switch_dir)
		{
			// The stored last search is flipped too, but only when it matches the current one; the
			// comparison rebuilds its common params with the current location point so that both
			// sides use the same location.
			FjParam pLast = gct.getFjParamsDb().getLastParam();
			if (pLast != null && pLast.createCommonParams(paramFragment.getParam().getCommonParams().getCurrentLocPoint()).equals(paramFragment.getParam().getCommonParams()))
			{
				pLast = pLast.clone(pLast.getPathInfo().cloneOppositeDir());
				gct.getFjParamsDb().setLastParam(pLast);
			}
			
			// A new result screen is started with the direction switched;
			// overridePendingTransition(0, 0) removes the activity animation so the switch looks
			// like it happens in place.
			startActivity(FjOnMapResultActivity.createIntent(getActivity(), new FjOnMapResultFragmentParam(
				paramFragment.getParam().cloneWithSwitchedDir(gct.getFactory()),
				paramFragment.getDefLocWithZoom(),
				false)));
			getActivity().overridePendingTransition(0, 0);
			Toast.makeText(getActivity(), R.string.switched_dir, Toast.LENGTH_LONG).show();
			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
    }
	
	@Override
	public void onFullScreenChanged(final BaseMapFragment mapFragment, int oldState, int newState) 
	{
		// A new state of 2 hides the panel; every other state shows it.
		boolean showBottomPanelNew = (newState != 2);
		final int setVisibility = showBottomPanelNew ? View.VISIBLE : View.GONE;
		
		boolean bottomPanelVisibleOld = bottomPanelVisible;
		bottomPanelVisible = showBottomPanelNew;

		// The panel is animated only when the map state changed and the panel visibility flips;
		// otherwise only the map paddings are refreshed.
		if (oldState != newState && bottomPanelVisibleOld != showBottomPanelNew)
		{
			// In the dual-pane layout the panel is a left column, so the column helper changes it
			// and the map is refreshed afterwards.
			if (bottomPanel.getResources().getBoolean(R.bool.show_dual_panes))
			{
				ViewUtils.changeLeftColumnVisibility(mapFragment, bottomPanel, mapShadowBar, setVisibility, new Runnable()
				{
					public void run() 
					{
						refreshMapContent(null, true);
					}
				});
			}
			else
			{
				Runnable afterLayoutSetup = new Runnable()
				{
					public void run()
					{
						// When showing, the panel is still INVISIBLE from the measuring step, so
						// it is made visible before it slides in.
						if (setVisibility == View.VISIBLE)
						{
							bottomPanel.setVisibility(View.VISIBLE);
							mapShadowBar.setVisibility(View.VISIBLE);
						}

						// Example with a 300 px panel: hiding slides panel and shadow 0→300 and
						// the full-screen button 0→300; showing slides the panel 300→0 and the
						// button 0→-300. At the end the button translation is reset to 0 and
						// refreshMapContent places the button for the new padding.
						int bottomPanelHeight = bottomPanel.getHeight();
						int startVal = (setVisibility == View.GONE ? 0 : bottomPanelHeight); 
						int endVal = (setVisibility == View.GONE ? bottomPanelHeight : 0);
						int btnFsStartVal = 0; 
						int btnFsEndVal = (setVisibility == View.GONE ? bottomPanelHeight : -bottomPanelHeight);

						AnimatorSet animSet = new AnimatorSet();
						animSet.playTogether(
							ObjectAnimator.ofFloat(bottomPanel, "translationY", startVal, endVal),
							ObjectAnimator.ofFloat(mapShadowBar, "translationY", startVal, endVal),
							ObjectAnimator.ofFloat(mapFragment.getBtnFullScreen(), "translationY", btnFsStartVal, btnFsEndVal));
						animSet.setDuration(AnimationUtils.getShortAnimTime(bottomPanel.getContext()));
						final Animator.AnimatorListener listener = new AnimatorListenerAdapter() 
						{
							@Override
							public void onAnimationEnd(Animator animation) 
							{
								AnimationUtils.setTranslationY(mapFragment.getBtnFullScreen(), 0);
								// The final visibility is applied only after the slide, so a
								// hidden panel stays on screen while it moves out.
								bottomPanel.setVisibility(setVisibility);
								mapShadowBar.setVisibility(setVisibility);
								bottomPanel.clearAnimation();
								refreshMapContent(null, true);
							}
						};
						animSet.addListener(listener);
						animSet.start();
					}
				};
				// When showing, let the panel be laid out first so that its height is known
				if (setVisibility == View.VISIBLE)
				{
					// INVISIBLE keeps the panel in the layout so that it is measured without being
					// drawn at its final place; the posted runnable runs after that layout pass,
					// when getHeight is valid.
					bottomPanel.setVisibility(View.INVISIBLE);
					mapShadowBar.setVisibility(View.INVISIBLE);
					bottomPanel.post(afterLayoutSetup);
				}
				else
				{
					// When hiding, the panel is already laid out and its height is known, so the
					// animation starts at once.
					afterLayoutSetup.run();
				}
			}
		}
		else
		{
			refreshMapContent(null, true);
		}
	}
	@Override
	public void onTaskCompleted(String taskTag, ITaskResult result, Bundle taskState)
	{
		if (taskTag.equals(TASK_FIND_JOURNEYS))
		{
			FjFindJourneysOnMapResult res = (FjFindJourneysOnMapResult)result;
			if (res.isValidResult())
			{
				// The group id must be set before setSelectedJourney below, because the detail
				// param built for the selection includes it; it also stops onActivityCreated from
				// searching again after recreation.
				resultGroupId = res.getFjAlgId().getGroupId();
				gct.getPlacesDb().addHistPlacesFromLastFjParam(resultGroupId);
				// The second argument is 2 for a search by arrival; otherwise it is 0 while the
				// list shows a notification and 1 when it does not.
				adapter.setItems(res.getJourneys(), res.getParam().getCommonParams().getByArrival() ? 2 : (((NotificationListView)getListView()).isNotificationShown() ? 0 : 1));
				adapter.setSelectedJourney(0, false);
			}
			else
			{
				// For a license error the global handler may take over, and then no error dialog
				// is shown; every other failure shows the message and leaves the screen.
				if (res.getErrCode() == ErrCode.LICENSE_NOT_VALID && gct.handleInvalidLicenseFjFjOnMap(getActivity()))
				{
					return;
				}
				else
				{
					dialogsFragment.showErrorMsgAndExit(getErrorMsg(res), res.generateErrLog(getActivity()));
				}
			}
		}
		else if (taskTag.equals(TASK_FIND_JOURNEYS_PREV))
		{
			FjFindJourneysOnMapResult res = (FjFindJourneysOnMapResult)result;
			if (res.isValidResult())
			{
				adapter.addItemsStart(res.getJourneys());
				// Earlier journeys are inserted in front, so a selected index is shifted by their
				// count to keep the same journey selected; for example, selection 2 with 5 new
				// journeys becomes 7.
				if (adapter.getSelectedJourney() >= 0)
					adapter.setSelectedJourney(adapter.getSelectedJourney() + res.getJourneys().size(), false);
			}
			else
			{
				Toast.makeText(getActivity(), getErrorMsg(res), Toast.LENGTH_LONG).show();
				// A failed load of earlier journeys marks the start as exhausted, so the adapter
				// stops offering to load more there.
				adapter.setNoMoreItemsStart();
			}
		}
		else if (taskTag.equals(TASK_FIND_JOURNEYS_NEXT))
		{
			FjFindJourneysOnMapResult res = (FjFindJourneysOnMapResult)result;
			if (res.isValidResult())
			{
				adapter.addItemsEnd(res.getJourneys());
			}
			else
			{
				Toast.makeText(getActivity(), getErrorMsg(res), Toast.LENGTH_LONG).show();
				// Same for the end of the list: after a failure no further later journeys are
				// requested.
				adapter.setNoMoreItemsEnd();
			}
		}
		else if (taskTag.equals(TASK_GET_JOURNEY_DETAIL))
		{
			GetJourneySectionDetailsResult res = (GetJourneySectionDetailsResult)result;
			if (res.isValidResult())
			{
				// The detail result is passed on, and the map paddings are recomputed before the
				// journey is drawn.
				refreshMapContent(res, true);
			}
			else
			{
				Toast.makeText(getActivity(), res.generateErrMsg(getActivity()), Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// A tag with no branch here fails at once.
			throw new RuntimeException("Not implemented");
		}
	}
	@Override
	public void onTaskProgress(String taskTag, ITaskParam param, Bundle taskState, int progress, String str)
	{
		if (taskTag.equals(TASK_FIND_JOURNEYS))
		{
			// Progress strings of this kind carry the address as the second field after a pipe; it
			// replaces the ^d^ placeholder, and the skip button adds 1 to the task's skip count.
			if (str != null && str.startsWith(TASK_PROGRESS_START_DISTANCE_MATRIX_PREFIX))
			{
				String placeAdress = str.split("\\|")[1];
				loadingViewWithButton.getLoadingView().setText(getString(R.string.fj_result_getting_exact_distances).replace("^d^", placeAdress));
				loadingViewWithButton.setButtonText(gct.toUpperCase(getString(R.string.skip)));
				loadingViewWithButton.setButtonVisible(true);
				loadingViewWithButton.setOnButtonClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						taskFragment.addSkipCount(TASK_FIND_JOURNEYS, fragmentTag, 1);						
					}
				});
			}
			else if (TASK_PROGRESS_END_DISTANCE_MATRIX.equals(str))
			{
				loadingViewWithButton.getLoadingView().setText(R.string.fj_result_loading);
				loadingViewWithButton.setButtonVisible(false);
				loadingViewWithButton.setOnButtonClickListener(null);
			}
			else if (str.startsWith("LOADING_TTS_PREFIX:"))
			{
				// The name after the prefix replaces ^d^ in the loading text; no button is offered
				// in this phase.
				String ttsName = str.substring("LOADING_TTS_PREFIX:".length());
				loadingViewWithButton.getLoadingView().setText(getString(R.string.fj_result_loading_in_tts).replace("^d^", ttsName));		
				loadingViewWithButton.setButtonVisible(false);
				loadingViewWithButton.setOnButtonClickListener(null);
			}
			else
			{
				throw new RuntimeException("Not implemented");
			}
		}
		else if (taskTag.equals(TASK_FIND_JOURNEYS_PREV) || taskTag.equals(TASK_FIND_JOURNEYS_NEXT))
		{
			// no progress shown for loading more journeys
		}
		else
		{
			throw new RuntimeException("Not implemented");
		}
	}
	
	/**
	 * A pathErrorInd of 0 or more points into the search path: 0 names the start place and the
	 * last index the end place. Any index in between names a via or interchange place with its
	 * index, e.g. in a path of size 4, index 3 gives the end place and index 2 gives "via place"
	 * (2). The name then replaces ^value^ in the message.
	 */
	private String getErrorMsg(FjFindJourneysOnMapResult res)
	{
		String errMsg;
		if (res.getPathErrorInd() >= 0)
		{
			String placeStons;
			if (res.getPathErrorInd() == 0)
				placeStons = "\"" + getString(R.string.start_place) + "\"";
			else if (res.getPathErrorInd() == res.getParam().getCommonParams().getPath().size() - 1)
				placeStons = "\"" + getString(R.string.end_place) + "\"";
			else
			{
				FjPlaceList place = res.getParam().getCommonParams().getPath().get(res.getPathErrorInd());
				placeStons = "\"" + (place.getIsPlaceOfinterchange() ? getString(R.string.interchange_place) : getString(R.string.via_place)) + "\" (" + res.getPathErrorInd() + ")";
			}
			errMsg = res.generateErrMsg(getActivity()).replace("^value^", placeStons);
		}
		else
		{
			errMsg = res.generateErrMsg(getActivity());
		}
		return errMsg;
	}
	
	private void refreshMapContent(final GetJourneySectionDetailsResult optJourney, boolean canWait)
	{
		// If the visible panel has not been laid out yet (width or height 0), the call is posted
		// once to run after layout with canWait false, so it cannot keep reposting itself.
		if (canWait && bottomPanelVisible && (bottomPanel.getWidth() <= 0 || bottomPanel.getHeight() <= 0))
		{
			bottomPanel.post(new Runnable()
			{
				public void run()
				{
					refreshMapContent(optJourney, false);
				}
			});
		}
		else
		{
			// A single-pane layout pads the map at the bottom by the panel height; a dual-pane
			// layout pads it on the left by the panel width. Example: single pane with a visible
			// 400 px panel gives a bottom padding of dp48 + 400 and a full-screen button offset of
			// 400.
			boolean isSinglePane = !bottomPanel.getResources().getBoolean(R.bool.show_dual_panes);
			int bottomPadding = 0;
			if (isSinglePane && bottomPanelVisible)
			{
				bottomPadding = bottomPanel.getHeight();
			}
			int leftPadding = 0;
			if (!isSinglePane && bottomPanelVisible)
			{
				leftPadding = bottomPanel.getWidth();
			}
			
			mapFragment.setupBtnFullScreen(!isSinglePane, isSinglePane ? bottomPadding : leftPadding);
			
			mapFragment.setMapPaddings(
				/* left */ getResources().getDimensionPixelOffset(R.dimen.dp28) + leftPadding,
				/* top */  getResources().getDimensionPixelOffset(R.dimen.dp48),
				/* right */ getResources().getDimensionPixelOffset(R.dimen.dp28),
				/* bottom */ getResources().getDimensionPixelOffset(R.dimen.dp48) + bottomPadding);
			
			// Calls with null only update the paddings and the button; the drawn journey is
			// replaced only when a detail result is passed in.
			if (optJourney != null)
				mapFragment.setJourney(optJourney, false, true);
		}
	}
	
	/**
	 * List adapter that can load more journeys at both ends; it keeps the index of the selected
	 * journey, which drives both the row highlight and the journey drawn on the map.
	 */
	private class Adapter extends BaseAdapterInfiniteStartEnd<FjJourneyOnMap>
	{
		/**
		 * Journey index of the selection, -1 while nothing is selected.
		 */
		private int selectedJourney = -1;
		
		public Adapter(CustomListView listView)
		{
			super(listView, getString(R.string.fj_result_load_start), getString(R.string.fj_result_loading_start), getString(R.string.fj_result_loading_end), getString(R.string.fj_result_no_more_start), getString(R.string.fj_result_no_more_end));
		}
		
		public int getSelectedJourney() 
		{
			return selectedJourney;
		}
		
		/**
		 * Runs only when the selection really changes. Any pending detail request is cancelled
		 * before the one for the new journey starts, so only the latest selection is fetched for
		 * the map.
		 */
		public void setSelectedJourney(int selectedJourney, boolean invalidateItems) 
		{
			if (this.selectedJourney != selectedJourney)
			{
				this.selectedJourney = selectedJourney;
				
				taskFragment.cancelTask(TASK_GET_JOURNEY_DETAIL, fragmentTag);
				taskFragment.executeTask(TASK_GET_JOURNEY_DETAIL, createGetJourneySectionDetailsParam((FjJourneyOnMap)getItemAt(selectedJourney)), null, fragmentTag);
			
				if (invalidateItems)
					notifyDataSetChanged();
			}
		}

		@Override
		protected View getViewItem(int currIndex, View v, ViewGroup parent) 
		{
			// Rows are reused: the detail-button listener is attached once when a row is created,
			// while the journey and the tag are set again on every bind.
			if (v == null)
			{
				v = new FjOnMapResultJourney(getContext());
				((FjOnMapResultJourney)v).setOnBtnDetailClickListener(onBtnDetailClickListener);
			}
			
			FjOnMapResultJourney journeyView = ((FjOnMapResultJourney)v);
			journeyView.setJourney(gct, getItem(currIndex));
			// The tag holds the adapter index that onBtnDetailClickListener uses to find the
			// journey.
			journeyView.setBtnDetailTag(currIndex);
			
			// The adapter index is turned into a journey index so that it can be compared with
			// selectedJourney for the highlight.
			int selectedItem = getItemIndByPosition(currIndex);
			com.bellenor.tt.cg.an.lib.utils.ViewUtils.setBackgroundResourceKeepPadding(journeyView, selectedItem == selectedJourney ? R.color.secondary_light : 0);
			return v;
		}

		@Override
		protected void setupLoadingView(LoadingView loadingView, boolean loading) 
		{
			loadingView.setMinimumHeight(FjOnMapResultFragment.this.getResources().getDimensionPixelSize(R.dimen.line_height_large));
		}

		@Override
		protected boolean onLoadMoreItemsStart()
		{
			// No new request is made while one is still running; the earliest loaded journey's
			// departure time is the point from which earlier journeys are searched.
			if (!taskFragment.containsTask(TASK_FIND_JOURNEYS_PREV, fragmentTag))
			{
				FjFindJourneysOnMapParam newParam = paramFragment.getParam().cloneForPrevJourneys(gct.getFactory(), getItemAt(0).getOutDateTime());
				taskFragment.executeTask(TASK_FIND_JOURNEYS_PREV, newParam, null, getTagNotNull(FjOnMapResultFragment.this));
			}
			// Returns true in every case, including when a request is already running.
			return true;
		}

		@Override
		protected boolean onLoadMoreItemsEnd() 
		{
			if (!taskFragment.containsTask(TASK_FIND_JOURNEYS_NEXT, fragmentTag))
			{
				// The last loaded journey's arrival time is the point from which later journeys
				// are searched.
				FjFindJourneysOnMapParam newParam = paramFragment.getParam().cloneForNextJourneys(gct.getFactory(), getItemAt(getItemsCount() - 1).getInDateTime());
				taskFragment.executeTask(TASK_FIND_JOURNEYS_NEXT, newParam, null, getTagNotNull(FjOnMapResultFragment.this));
			}
			return true;
		}
		
		private final View.OnClickListener onBtnDetailClickListener = new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				// Reads back the adapter index set in getViewItem to find which row's button was
				// pressed.
				int position = (Integer)v.getTag();
				FjJourneyOnMap journey = getItem(position);
				
				GetJourneySectionDetailsParam p = createGetJourneySectionDetailsParam(journey);
				
				// Opens the detail screen with the journey's summary, the same section request
				// used for the map and the map's current position.
				startActivity(FjDetailActivity.createIntent(getActivity(), new FjDetailFragment.FjDetailFragmentParam(
					journey.getInPlace(),
					journey.getOutPlace(),
					journey.getInDateTime(),
					journey.getTimeSpan(),
					journey.getDistance(),
					p,
					LocationUtils.getDefLocWithZoom(getActivity(), mapFragment))));
			}
		};
		
		/**
		 * Collects the section ids in the journey's order; resultGroupId must already be set from
		 * a finished search.
		 */
		private GetJourneySectionDetailsParam createGetJourneySectionDetailsParam(FjJourneyOnMap journey)
		{
			ImmutableList.Builder<IJourneySectionId> sectionIds = ImmutableList.<IJourneySectionId>builder();
			for (IFjJourneySectionOnMap section : journey.getSections())
				sectionIds.add(section.getSectionId());
			
			return gct.getFactory().createGetJourneySectionDetailsParam(
				resultGroupId,
				sectionIds.build(),
				paramFragment.getParam().getCommonParams().getCurrentLocPoint());
		}
	}
	
	/**
	 * Parcelable snapshot written in onSaveInstanceState; the order of fields in save must match
	 * the order in which the input constructor reads them.
	 */
	public static class SavedState extends ApiParcelable
	{	
		public static final ApiCreator<SavedState> CREATOR = new ApiCreator<SavedState>()
		{
			@Override
			public SavedState create(ApiDataInput input) { return new SavedState(input); }
			@Override
			public SavedState[] newArray(int size) { return new SavedState[size]; }
		};

		private final IGroupId resultGroupId;
		private final ImmutableList<FjJourneyOnMap> journeys;
		private final int firstVisiblePosition;
		private final int selectedJourney;
		private final boolean bottomPanelVisible;
		
		public SavedState(
			IGroupId resultGroupId,
			ImmutableList<FjJourneyOnMap> journeys,
			int firstVisiblePosition,
			int selectedJourney,
			boolean bottomPanelVisible)
		{
			this.resultGroupId = resultGroupId;
			this.journeys = journeys;
			this.firstVisiblePosition = firstVisiblePosition;
			this.selectedJourney = selectedJourney;
			this.bottomPanelVisible = bottomPanelVisible;
		}
		
		public SavedState(ApiDataInput input)
		{	
			// Read order: group id, journeys, first visible position, selected journey, panel
			// flag, the same order in which save writes them.
			resultGroupId = input.readParcelableWithName();
			journeys = input.readImmutableList(FjJourneyOnMap.CREATOR);
			firstVisiblePosition = input.readInt();
			selectedJourney = input.readInt();
			bottomPanelVisible = input.readBoolean();
		}
		
		@Override
		public void save(ApiDataOutput output, int parcelableFlags)
		{
			output.writeWithName(resultGroupId, parcelableFlags);
			output.write(journeys, parcelableFlags);
			output.write(firstVisiblePosition);
			output.write(selectedJourney);
			output.write(bottomPanelVisible);
		}

		public IGroupId getResultGroupId() {
			return resultGroupId;
		}

		public ImmutableList<FjJourneyOnMap> getJourneys() {
			return journeys;
		}

		public int getFirstVisiblePosition() {
			return firstVisiblePosition;
		}

		public int getSelectedJourney() {
			return selectedJourney;
		}

		public boolean getBottomPanelVisible() {
			return bottomPanelVisible;
		}
	}
	
	/**
	 * Fragment arguments: the map search to run, the default map camera position and a flag,
	 * written and read in the same field order.
	 */
	public static class FjOnMapResultFragmentParam extends ApiParcelable
	{	
		public static final ApiCreator<FjOnMapResultFragmentParam> CREATOR = new ApiCreator<FjOnMapResultFragmentParam>()
		{
			@Override
			public FjOnMapResultFragmentParam create(ApiDataInput input) { return new FjOnMapResultFragmentParam(input); }
			@Override
			public FjOnMapResultFragmentParam[] newArray(int size) { return new FjOnMapResultFragmentParam[size]; }
		};

		private final FjFindJourneysOnMapParam param;
		private final LocWithZoom defLocWithZoom;
		private final boolean directStart;
		
		public FjOnMapResultFragmentParam(FjFindJourneysOnMapParam param, LocWithZoom defLocWithZoom, boolean directStart)
		{
			this.param = param;
			this.defLocWithZoom = defLocWithZoom;
			this.directStart = directStart;
		}
		
		public FjOnMapResultFragmentParam(ApiDataInput input)
		{	
			param = input.readParcelableWithName();
			defLocWithZoom = input.readObject(LocWithZoom.CREATOR);
			directStart = input.readBoolean();
		}
		
		@Override
		public void save(ApiDataOutput output, int parcelableFlags)
		{
			output.writeWithName(param, parcelableFlags);
			output.write(defLocWithZoom, parcelableFlags);
			output.write(directStart);
		}

		public FjFindJourneysOnMapParam getParam() {
			return param;
		}

		public LocWithZoom getDefLocWithZoom() {
			return defLocWithZoom;
		}
		
		public boolean getDirectStart() {
			return directStart;
		}
		
		/**
		 * Returns a copy whose search has the license flag replaced; the camera position and the
		 * flag are kept.
		 */
		public FjOnMapResultFragmentParam cloneWithIgnoreLicense(IFuncClassesFactory factory, boolean ignoreValidatingLicense)
		{
			return new FjOnMapResultFragmentParam(param.cloneWithIgnoreLicense(factory, ignoreValidatingLicense), defLocWithZoom, directStart);
		}
	}
}
