/*
 * Runs a journey-search form laid over a map: a list of place rows (start, via, end), a date/time
 * line, a "more" popup menu and a find button. The form's state is held in pathInfo, departure and
 * startDateTime. Every change to the path goes through the private setPathInfo(FjPathInfo,
 * boolean), which rebuilds the rows, passes TT idents to the base class and calls onPathChanged to
 * update the map child fragment. Full-screen changes reported by the map fragment slide the bottom
 * panel in or out and reset the map paddings. onActivityCreated must run before any of this,
 * because it sets fragmentTag, gct, taskFragment and the map fragment.
 */
package com.bellenor.tt.transit.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.bellenor.tt.cg.an.cmn.CmnClasses.IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjAlgId;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjCommonParams;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjFindJourneysOnMapParam;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.CheckPoisExistParam;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.CheckPoisExistResult;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceDesc;
import com.bellenor.tt.cg.an.cmn.CmnUtils.CmnConstants;
import com.bellenor.tt.cg.an.lib.backport.PopupMenu;
import com.bellenor.tt.cg.an.lib.base.ApiBase;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiCreator;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiParcelable;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataInput;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.cg.an.lib.location.LocPoint;
import com.bellenor.tt.cg.an.lib.task.TaskFragment;
import com.bellenor.tt.cg.an.lib.task.TaskFragment.ITaskFragmentActivity;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskResult;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskResultListener;
import com.bellenor.tt.cg.an.lib.utils.AnimationUtils;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.bellenor.tt.cg.an.lib.utils.FragmentUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.FjOnMapResultActivity;
import com.bellenor.tt.transit.android.activity.MainActivity;
import com.bellenor.tt.transit.android.common.CommonClasses.IActivityDisablingMenu;
import com.bellenor.tt.transit.android.common.CustomPlaces.CurrentLoc;
import com.bellenor.tt.transit.android.common.FjCommonClasses.FjParam;
import com.bellenor.tt.transit.android.common.FjCommonClasses.FjPathInfo;
import com.bellenor.tt.transit.android.common.FjCommonClasses.PlaceGroup;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.CommonDb.FjExtParams;
import com.bellenor.tt.transit.android.dialog.DateTimePickerDialog;
import com.bellenor.tt.transit.android.dialog.ViaDialog;
import com.bellenor.tt.transit.android.fragment.AcFragment.AcFragmentParam;
import com.bellenor.tt.transit.android.fragment.FjOnMapResultFragment.FjOnMapResultFragmentParam;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.style.Html;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;
import com.google.common.collect.ImmutableList;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class FjOnMapParamFragment extends FjParamBaseFragment implements ITaskResultListener, MainActivity.IFragmentWithMap, BaseMapFragment.OnFullScreenChangedListener, ViaDialog.OnViaDialogResultListener, AcFragment.OnAcFragmentItemSelectedListener
{
	/**
	 * This id is used to cancel and start the POI check and to route its result in
	 * onTaskCompleted, which throws for any other id.
	 */
	private static final String TASK_CHECK_POIS_EXIST = "TASK_CHECK_POIS_EXIST";
	
	/**
	 * The tag also serves as the Bundle key under which SavedState is stored and read back.
	 */
	public static final String FRAGMENT_TAG = FjOnMapParamFragment.class.getName();
		
	/**
	 * The default path has a start group holding only the current location, not marked as a place
	 * of interchange, PlaceGroup.DEFAULT as the end group, and no vias. onPathChanged compares
	 * against it to decide whether to switch the map's full-screen state.
	 */
	private static final FjPathInfo DEFAULT_PATH_INFO = new FjPathInfo(new PlaceGroup(ImmutableList.<IPlaceDesc>of(CurrentLoc.singleton()), false), PlaceGroup.DEFAULT, ImmutableList.<PlaceGroup>of());

	/**
	 * Holds the views of one place row; parent is the view added to and removed from pathParent.
	 */
	private static class PlaceHolder
	{
		private final View parent;
		private final ImageView icon;
		private final TextView text;
		public PlaceHolder(View parent, ImageView icon, TextView text)
		{
			this.parent = parent;
			this.icon = icon;
			this.text = text;
		}
		
		public View getParent() { return parent; }
		public ImageView getIcon() { return icon; }
		public TextView getText() { return text; }
	}
	
	/**
	 * Carries the form state across recreation. save writes pathInfo, departure, startDateTime,
	 * popupShown and bottomPanelVisible in that order.
	 */
	public static class SavedState extends ApiParcelable
	{
		public static final ApiCreator<SavedState> CREATOR = new ApiCreator<SavedState>()
		{
			@Override
			public SavedState create(ApiDataInput input)
			{
				return new SavedState(input);
			}
			
			@Override
			public SavedState[] newArray(int size)
			{
				return new SavedState[size];
			}
		};
		
		private final FjPathInfo pathInfo;
		private final boolean departure;
		private final DateTime startDateTime;
		private final boolean popupShown;
		private final boolean bottomPanelVisible;
		
		public SavedState(FjPathInfo pathInfo, boolean departure, DateTime startDateTime, boolean popupShown, boolean bottomPanelVisible)
		{
			this.pathInfo = pathInfo;
			this.departure = departure;
			this.startDateTime = startDateTime;
			this.popupShown = popupShown;
			this.bottomPanelVisible = bottomPanelVisible;
		}
		
		/**
		 * Fields must be read in exactly the order save writes them; reordering one side without
		 * the other misreads every later field.
		 */
		public SavedState(ApiDataInput input)
		{
			this.pathInfo = input.readObject(FjPathInfo.CREATOR);
			this.departure = input.readBoolean();
			this.startDateTime = input.readDateTime();
			this.popupShown = input.readBoolean();
			this.bottomPanelVisible = input.readBoolean();
		}

		@Override
		public void save(ApiDataOutput output, int flags)
		{
			output.write(pathInfo, flags);
			output.write(departure);
			output.write(startDateTime);
			output.write(popupShown);
			output.write(bottomPanelVisible);
		}

		public FjPathInfo getPathInfo() { return pathInfo; }
		public boolean getDeparture() { return departure; }
		public DateTime getStartDateTime() { return startDateTime; }
		public boolean getPopupShown() { return popupShown; }
		public boolean getBottomPanelVisible() { return bottomPanelVisible; }
	}
	

	
	private String fragmentTag;
	private GlobalContext gct;
	private TaskFragment taskFragment;


	
	/**
	 * Holds one entry per displayed row, in the same order as those rows sit in pathParent ahead
	 * of dateTimeParent.
	 */
	private final ArrayList<PlaceHolder> places = new ArrayList<PlaceHolder>();
		
	private FjPathInfo pathInfo = DEFAULT_PATH_INFO;
	private boolean departure = true;
	/**
	 * MIN_VALUE_DATE_TIME_UTC stands for "now". refreshDateTimeText, onRefreshCurrDateTime, the
	 * popup and the date dialog all test for it.
	 */
	private DateTime startDateTime = CmnConstants.MIN_VALUE_DATE_TIME_UTC;
	private boolean popupShown = false;
	
	/**
	 * Whether the bottom panel should show. onFullScreenChanged sets it from the map state, and
	 * refreshMapPaddings reads it to size the bottom padding.
	 */
	private boolean bottomPanelVisible = false;
	
	private View bottomPanel;
	private View mapShadowBar;
	private ViewGroup pathParent;
	private View dateTimeParent;
	private TextView dateTimeText;
	private View btnMore;
	private View btnFindJourneys;



	public static FjOnMapParamFragment newInstance(FjParamBaseFragmentParam optParam)
	{
		return FragmentUtils.setArgumentParcelable(new FjOnMapParamFragment(), optParam);
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View ret = inflater.inflate(R.layout.fj_on_map_param_fragment, container, false);
		// A new view hierarchy makes the old holders point at detached views, so they are dropped;
		// setPathInfo inflates fresh rows later.
		places.clear();
		
		bottomPanel = ret.findViewById(R.id.bottom_panel);
		mapShadowBar = ret.findViewById(R.id.map_shadow_bar);
		
		pathParent = (ViewGroup)ret.findViewById(R.id.path_parent);
		dateTimeParent = ret.findViewById(R.id.date_time_parent);
		dateTimeText = (TextView)ret.findViewById(R.id.date_time_text);

		btnMore = ret.findViewById(R.id.btn_more);
		btnFindJourneys = ret.findViewById(R.id.btn_find_journeys);
				
		return ret;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		setHasOptionsMenu(true);

		fragmentTag = FragmentUtils.getTagNotNull(this);
		gct = GlobalContext.get(getActivity());
		taskFragment = ((ITaskFragmentActivity)getActivity()).getTaskFragment();

		// A map child restored by the child manager is looked up by tag first, so a second one is
		// not added after recreation.
		if (this.getMapFragment() == null)
		{
			FragmentManager childFm = getChildFragmentManager();
			FjParamMapFragment mapFragment = (FjParamMapFragment)childFm.findFragmentByTag(FjParamMapFragment.FRAGMENT_TAG);
			if (mapFragment == null)
			{
				mapFragment = FjParamMapFragment.newInstance(getActivity(), 2, fragmentTag);
				
				// The base class learns of the map fragment before its add is committed, so
				// getMapFragment is non-null at once even though the transaction runs later as a
				// delayed task.
				this.setMapFragment(mapFragment);
				final FjParamMapFragment mapFragmentFinal = mapFragment;
				
				// the child fragment is added later, as a delayed task
				addDelayedTask(new Runnable()
				{
					@Override
					public void run()
					{
						getChildFragmentManager().beginTransaction().add(R.id.map_outer_frame, mapFragmentFinal, FjParamMapFragment.FRAGMENT_TAG).commit();						
					}
				});
			}
			setMapFragment(mapFragment);
			// The listener is attached to both a newly created and a found fragment, because a
			// restored child loses it.
			mapFragment.setOnFullScreenChangedListener(this);
		}

		
		btnMore.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				FjOnMapParamFragment.this.showBtnMorePopupMenu();
			}
		});
		
		btnFindJourneys.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				FjOnMapParamFragment.this.onPreFindJourneys();
			}
		});
		

		// Cleared here; only a restored state sets the panel's visibility explicitly below.
		bottomPanelVisible = false;
		
		if (savedInstanceState != null)
		{
			SavedState state = savedInstanceState.getParcelable(FRAGMENT_TAG);
			// restoringState true forces the rows to be rebuilt for the new view even if the path
			// is unchanged, and keeps onPathChanged from touching the map.
			setPathInfo(state.getPathInfo(), true);
			setDeparture(state.getDeparture());
			setStartDateTime(state.getStartDateTime());
			if (state.getPopupShown())
			{
				// The popup is reopened after layout. The window-token check skips it if the
				// button has left the window by then.
				btnMore.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (btnMore.getWindowToken() != null) // if is still shown in window
							showBtnMorePopupMenu();
					}
				});
			}
			
			bottomPanelVisible = state.getBottomPanelVisible();
			bottomPanel.setVisibility(bottomPanelVisible ? ViewGroup.VISIBLE : ViewGroup.GONE);
			mapShadowBar.setVisibility(bottomPanelVisible ? ViewGroup.VISIBLE : ViewGroup.GONE);
		}
		else
		{
			// The pathInfo field already equals DEFAULT_PATH_INFO, so without true the equality
			// check in setPathInfo would skip the work and no rows would be created.
			setPathInfo(DEFAULT_PATH_INFO, true);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putParcelable(FRAGMENT_TAG, new SavedState(pathInfo, departure, startDateTime, popupShown, bottomPanelVisible));
	}
	
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Menus are inflated unless the activity implements IActivityDisablingMenu and refuses.
		if (!(getActivity() instanceof IActivityDisablingMenu) || ((IActivityDisablingMenu)getActivity()).canShowMenuItems())
		{
			inflater.inflate(R.menu.pm_fragment_menu, menu);
			inflater.inflate(R.menu.fj_on_map_param_fragment_menu, menu);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		
		int id = item.getItemId();
		if (id == R.id.form)
        {
			onStartFjParamBaseFragment(false);
        }
        else if (id == R.id.search)
        {
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			
			// Any existing AcFragment is removed before the new one is added, so only one exists
			// under that tag. The target fragment routes the chosen place back to
			// onAcFragmentItemSelected.
			AcFragment f = (AcFragment)fm.findFragmentByTag(AcFragment.FRAGMENT_TAG);
			if (f != null)
				ft.remove(f);
			f = AcFragment.newInstance(new AcFragmentParam(null, getString(R.string.place), true, null));
			f.setTargetFragment(this, 0);
			ft.add(f, AcFragment.FRAGMENT_TAG);
			ft.commit();
        }
		else
		{
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	
	@Override
	public boolean willShowMap(Context context) { return true; }


	@Override
	public void onFullScreenChanged(final BaseMapFragment mapFragment, int oldFullScreenState, int newFullScreenState)
	{
		// State 2 hides the bottom panel; every other state shows it.
		final boolean normal = newFullScreenState != 2;
		final int finalVisibility = normal ? ViewGroup.VISIBLE : ViewGroup.GONE;
		
		boolean wasBottomPanelVisible = bottomPanelVisible;
		// Updated before the animation runs, so refreshMapPaddings at the end of the animation
		// reads the new value.
		bottomPanelVisible = normal;

		// Animates only when the state really changed and the panel's visibility flips. For
		// example, old 1 and new 2 with the panel visible slides it out.
		if (oldFullScreenState != newFullScreenState && wasBottomPanelVisible != normal)
		{
			Runnable runnable = new Runnable()
			{
				@Override
				public void run()
				{
					if (finalVisibility == ViewGroup.VISIBLE)
					{
						bottomPanel.setVisibility(ViewGroup.VISIBLE);
						mapShadowBar.setVisibility(ViewGroup.VISIBLE);
					}
					
					// w is the panel height. Hiding slides the panel and shadow from 0 down to w;
					// showing slides them from w up to 0. The full-screen button moves by w, down
					// on hide and up on show, and is reset to 0 when the animation ends.
					final int w = bottomPanel.getHeight();
					final int start = (finalVisibility == ViewGroup.GONE) ? 0 : w;
					final int end = (finalVisibility == ViewGroup.GONE) ? w : 0;
					AnimatorSet set = new AnimatorSet();
					set.playTogether(
						ObjectAnimator.ofFloat(bottomPanel, "translationY", start, end),
						ObjectAnimator.ofFloat(mapShadowBar, "translationY", start, end),
						
						ObjectAnimator.ofFloat(mapFragment.getBtnFullScreen(), "translationY", 0, (finalVisibility == ViewGroup.GONE) ? w : -w)
					);
					
					set.setDuration(AnimationUtils.getShortAnimTime(bottomPanel.getContext()));
					set.addListener(new AnimatorListenerAdapter()
					{
						@Override
						public void onAnimationEnd(Animator animation)
						{
			        		AnimationUtils.setTranslationY(mapFragment.getBtnFullScreen(), 0);
				        	bottomPanel.setVisibility(finalVisibility);
				        	mapShadowBar.setVisibility(finalVisibility);
				        	bottomPanel.clearAnimation();
							
				        	refreshMapPaddings();
						}
					});
					set.start();
				}
			};
			
						
			// When showing, the panel is first made INVISIBLE so it is laid out and has a real
			// height. The animation is posted to run after that layout. When hiding, the height is
			// already known, so it runs at once.
			if (finalVisibility == ViewGroup.VISIBLE)
			{
				bottomPanel.setVisibility(ViewGroup.INVISIBLE);
				mapShadowBar.setVisibility(ViewGroup.INVISIBLE);
				bottomPanel.post(runnable);
			}
			else
			{
				runnable.run();
			}
		}
		else if (!wasBottomPanelVisible)
		{
        	refreshMapPaddings();
        }
		else
		{
			// The panel stays visible; the paddings are refreshed after layout, and only while the
			// fragment can still commit.
			bottomPanel.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (isReadyToCommitFragments())
						refreshMapPaddings();
				}
			});
		}
	}
	
	/**
	 * While restoring state the map is left alone, and only the form rows are rebuilt.
	 */
	protected void onPathChanged(boolean restoringState)
	{
		if (!restoringState)
		{
			onCurrentLocSelectedChange(pathInfo.containsCurrentLoc());

			boolean wasBottomPanelVisible = bottomPanelVisible;
			// Any non-empty path other than the default switches the map to state 1 with
			// animation. Through onFullScreenChanged, that shows the bottom panel.
			if (!pathInfo.isEmpty() && !pathInfo.equals(DEFAULT_PATH_INFO))
				getMapFragment().setFullScreenState(1, true);
			getMapFragment().setPathInfo(pathInfo, false);
				
			// The panel's height can change with the number of rows, so the paddings are
			// recomputed after the next layout.
			if (wasBottomPanelVisible)
			{
				bottomPanel.post(new Runnable()
				{
					@Override
					public void run()
					{
						refreshMapPaddings();
					}
				});
			}
		}
	}

	@Override
	public void onViaDialogResult(IPlaceDesc place, boolean replace, boolean placeOfInterchange)
	{
		// With vias present, replace overwrites the last via group, at index count-2 just before
		// the end. For example, groups start, via1, via2, end give count 4, so via2 at index 2 is
		// replaced. Otherwise the place is appended as a new via.
		if (replace && pathInfo.getPlaceGroupCount() > 2)
		{
			setPlaceGroup(new PlaceGroup(ImmutableList.of(place), placeOfInterchange), pathInfo.getPlaceGroupCount() - 2, true);
		}
		else
		{
			addVia(place, placeOfInterchange, true);
		}
	}
	
	@Override
	public void onAcFragmentItemSelected(IPlaceDesc place, ApiBase.IApiParcelable data)
	{
		if (this.getMapFragment() != null && this.getMapFragment().isMapAvailable())
		{
			// A marker is added only for a valid location, but the info window is requested either
			// way.
			LocPoint locPoint = place.getLocPoint(LocPoint.INVALID);
			if (locPoint.isValid())
				getMapFragment().addMarker(place, 0, false);
			getMapFragment().showInfoWindow(place, true, true, false);
		}
	}
	
	@Override
	public void onTaskCompleted(String id, ITaskResult result, Bundle bundle)
	{
		if (id.equals(TASK_CHECK_POIS_EXIST))
		{
			setCheckPoisExistResult((CheckPoisExistResult)result);
		}
		else throw new RuntimeException("Not implemented");
		
	}
	
	


	/**
	 * These overrides serve the base class's template methods straight from pathInfo.
	 */
	@Override
	protected FjPathInfo createPathInfo() { return pathInfo; }
	
	@Override
	protected int getPlaceGroupCount() { return pathInfo.getPlaceGroupCount(); }

	@Override
	protected int getPlaceCountAt(int placeGroupInd) { return pathInfo.getPlaceGroupAt(placeGroupInd).getPlaces().size(); }

	@Override
	protected IPlaceDesc getPlaceAt(int placeGroupInd, int placeInd) { return pathInfo.getPlaceGroupAt(placeGroupInd).getPlaces().get(placeInd); }

	@Override
	protected boolean isPlaceOfInterchangeAt(int placeGroupInd) { return pathInfo.isPlaceOfInterchangeAt(placeGroupInd); }

	@Override
	protected boolean isCurrentLocSelected() { return pathInfo.containsCurrentLoc(); }

	@Override
	protected boolean isDeparture() { return departure; }

	@Override
	protected DateTime getStartDateTime() { return startDateTime; }

	
	@Override
	protected FjFindJourneysOnMapParam createFjFindJourneysBaseParam(FjAlgId fjAlgId, FjCommonParams commonParams)
	{
		// Relies on gct, which is set only in onActivityCreated.
		return gct.getFactory().createFjFindJourneysOnMapParam(fjAlgId, commonParams);
	}
	

	@Override
	protected void setPathInfo(FjPathInfo pathInfo)
	{
		setPathInfo(pathInfo, false);
	}
	
	@Override
	protected void setPlace(IPlaceDesc place, int placeGroupInd, int placeInd, boolean placeOfInterchange, boolean fireOnPlaceChangedCallback)
	{
		// Replaces one place inside the group, then goes through setPlaceGroup so the start/end
		// swap rules below still apply.
		setPlaceGroup(pathInfo.getPlaceGroupAt(placeGroupInd).cloneWithDiffPlaceAt(placeInd, place, placeOfInterchange), placeGroupInd, fireOnPlaceChangedCallback);
	}
	
	@Override
	protected void setPlaceGroup(PlaceGroup placeGroup, int placeGroupInd, boolean fireOnPlaceChangedCallback)
	{
		// check if new from equals to too
		if (placeGroup.getPlaces().size() > 0 && (placeGroupInd == 0 || (placeGroupInd + 1) == pathInfo.getPlaceGroupCount()))
		{
			IPlaceDesc place = placeGroup.getPlaces().get(0);
			int oppositePlaceInd = (placeGroupInd == 0)
				? pathInfo.getPlaceGroupCount() - 1
				: 0;
			IPlaceDesc oppositePlace = pathInfo.getPlaceGroupAt(oppositePlaceInd).getPlaces().size() > 0
				? pathInfo.getPlaceAt(oppositePlaceInd, 0)
				: null;
			
			// If the new place equals the first place of the opposite end and the edited slot was
			// not empty, the ends swap. For example, start A and end B, with start set to B, gives
			// start B and end A.
			if (EqualsUtils.equalsCheckNull(place, oppositePlace) && pathInfo.getPlaceGroupAt(placeGroupInd).getPlaces().size() > 0)
			{
				pathInfo = pathInfo.cloneWithPlace(oppositePlaceInd, 0, pathInfo.getPlaceAt(placeGroupInd, 0), false);
			}
			else if (oppositePlace == null && !CurrentLoc.singleton().equals(place))
			{
				pathInfo = pathInfo.cloneWithPlace(oppositePlaceInd, 0, CurrentLoc.singleton(), false);
			}
		}
		
		setPathInfo(pathInfo.cloneWithPlaceGroup(placeGroupInd, placeGroup), false);
	}
	
	@Override
	protected void addVia(IPlaceDesc place, boolean placeOfInterchange, boolean fireOnPlaceChangedCallback)
	{
		setPathInfo(pathInfo.cloneWithPlaceVia(place, false, placeOfInterchange), false);
	}
	
	@Override
	protected void removeVia(IPlaceDesc place)
	{
		// Calls the one-argument override, which forwards with restoringState false.
		setPathInfo(pathInfo.cloneWithoutVia(place));
	}
	

	@Override
	protected void setDeparture(boolean departure)
	{
		// The text is redrawn only on a real change.
		if (this.departure != departure)
		{
			this.departure = departure;
			refreshDateTimeText();
		}
	}

	@Override
	protected void setStartDateTime(DateTime startDateTime)
	{
		if (!this.startDateTime.equals(startDateTime))
		{
			this.startDateTime = startDateTime;
			refreshDateTimeText();
		}
	}


	/**
	 * Resets to defaults with restoringState true, which rebuilds the rows without touching the
	 * map. It then hides the panel directly and puts the map into state 2 without animation.
	 */
	@Override
	protected void onClearState()
	{
		// set defaults
		setPathInfo(DEFAULT_PATH_INFO, true);
		setDeparture(true);
		setStartDateTime(CmnConstants.MIN_VALUE_DATE_TIME_UTC);
		bottomPanelVisible = false;
		bottomPanel.setVisibility(ViewGroup.GONE);
		mapShadowBar.setVisibility(ViewGroup.GONE);
		if (getMapFragment() != null)
			getMapFragment().setFullScreenState(2, false);
	}

	@Override
	protected void onCheckPoisExist()
	{
		// A null param means no check is needed. Otherwise any earlier check under the same id is
		// cancelled first, so only the latest result reaches onTaskCompleted.
		CheckPoisExistParam param = createCheckPoisExistParamIfNeeded();
		if (param != null)
		{
			taskFragment.cancelTask(TASK_CHECK_POIS_EXIST, fragmentTag);
			taskFragment.executeTask(TASK_CHECK_POIS_EXIST, param, null, fragmentTag);
		}
	}

	@Override
	protected void onUserPlaceChanged()
	{
		// The clone returns null when no user place needed fixing, and then nothing is set.
		FjPathInfo pathInfo = this.pathInfo.cloneWithFixedUserPlacesIfNeeded(gct.getPlacesDb());
		if (pathInfo != null)
			setPathInfo(pathInfo, false);
	}

	@Override
	protected void onRefreshCurrDateTime()
	{
		// Only the "now" display shows the clock, so only that case needs a periodic refresh.
		if (CmnConstants.MIN_VALUE_DATE_TIME_UTC.equals(startDateTime))
			refreshDateTimeText();
	}

	
	@Override
	protected void onFindJourneys(FjParam param, IGroupId groupId, LocPoint currentLocPoint)
	{
		startActivity(FjOnMapResultActivity.createIntent(
				getActivity(),
				new FjOnMapResultFragmentParam(
						param.createFjFindJourneysOnMapParam(gct, groupId, currentLocPoint),
						LocationUtils.getDefLocWithZoom(getActivity(), getMapFragment()),
						true
				)
		));
	}
	
	
	
	
	/**
	 * The bottom padding grows by the panel's height when the panel is visible. For example, a 120
	 * px panel adds 120 to the dp48 bottom offset. The same height positions the full-screen
	 * button.
	 */
	private void refreshMapPaddings()
	{
		final int height = bottomPanelVisible ? bottomPanel.getHeight() : 0;
		
		getMapFragment().setupBtnFullScreen(false, height);
		getMapFragment().setMapPaddings(
				getResources().getDimensionPixelOffset(R.dimen.dp28), getResources().getDimensionPixelOffset(R.dimen.dp48),
				getResources().getDimensionPixelOffset(R.dimen.dp28), getResources().getDimensionPixelOffset(R.dimen.dp48) + height
		);
	}
	
	
	/**
	 * Skips all work when the path is unchanged, unless restoringState forces a rebuild.
	 */
	private void setPathInfo(FjPathInfo pathInfo, boolean restoringState)
	{
		// add/remove textviews if needed
		if (!EqualsUtils.equalsCheckNull(this.pathInfo, pathInfo) || restoringState)
		{
			this.pathInfo = pathInfo;
			
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			// Each place gets one row, and an empty start or end group adds one placeholder row.
			// For example, an empty start, a via with 2 places and an end with 1 place give 3+1 =
			// 4 rows.
			int placesTotal = pathInfo.getPlacesTotalCount();
			if (pathInfo.getPlaceGroupFrom().getPlaces().size() == 0) placesTotal++;
			if (pathInfo.getPlaceGroupTo().getPlaces().size() == 0) placesTotal++;
			while (places.size() < placesTotal)
			{
				View v = inflater.inflate(R.layout.fj_on_map_param_place, pathParent, false);
				places.add(new PlaceHolder(v, (ImageView)v.findViewById(R.id.icon), (TextView)v.findViewById(R.id.text)));
				// Rows are inserted just before dateTimeParent, so the date line stays last.
				pathParent.addView(v, pathParent.indexOfChild(dateTimeParent));
			}
			// Surplus rows are removed from the end, matching the order in which they are reused.
			while (places.size() > placesTotal)
			{
				PlaceHolder h = places.get(places.size() - 1);
				places.remove(places.size() - 1);
				pathParent.removeView(h.getParent());
			}
			
			int index = 0;
			for (int i = 0; i < pathInfo.getPlaceGroupCount(); i++)
			{
				PlaceGroup placeGroup = pathInfo.getPlaceGroupAt(i);
				boolean isFrom = i == 0;
				boolean isTo = i == pathInfo.getPlaceGroupCount() - 1;
				
				for (int j = 0; j < placeGroup.getPlaces().size(); j++)
				{
					IPlaceDesc place = placeGroup.getPlaces().get(j);
					PlaceHolder h = places.get(index);
					// Only the first row of a group shows the start, end or via triangle. The
					// other rows keep an invisible icon so the text stays aligned.
					if (j == 0)
					{
						h.getIcon().setImageResource(isFrom
							? R.drawable.ic_triangle_start
								: (isTo ? R.drawable.ic_triangle_end
										: R.drawable.ic_triangle_via));
						h.getIcon().setVisibility(View.VISIBLE);						
					}
					else
					{
						h.getIcon().setVisibility(View.INVISIBLE);
					}
					// The current location is drawn in the alternate text color.
					h.getText().setTextColor(getResources().getColor(CurrentLoc.singleton().equals(place) ? R.color.param_alt_text : R.color.text_primary));
					h.getText().setText(place.getName(gct));
					index++;
				}
				
				// Empty via groups get no row, which matches the count computed above; empty start
				// and end groups get a hint row.
				if (placeGroup.getPlaces().size() == 0)
				{
					if (isFrom)
					{
						PlaceHolder h = places.get(index);
						h.getIcon().setImageResource(R.drawable.ic_triangle_start);
						h.getIcon().setVisibility(View.VISIBLE);
						h.getText().setHint(R.string.start_place);
						h.getText().setText("");
						index++;
					}
					else if (isTo)
					{
						PlaceHolder h = places.get(index);
						h.getIcon().setImageResource(R.drawable.ic_triangle_end);
						h.getIcon().setVisibility(View.VISIBLE);
						h.getText().setHint(R.string.end_place);
						h.getText().setText("");
						index++;
					}
				}
			}

			// The start group's idents are passed with true and the end group's with false.
			setTtIdentsWithPriority(true, pathInfo.getPlaceGroupFrom().generateTtIdents(gct));
			setTtIdentsWithPriority(false, pathInfo.getPlaceGroupTo().generateTtIdents(gct));

			onPathChanged(restoringState);
		}
	}
	
	private void showBtnMorePopupMenu()
	{
	    PopupMenu popup = new PopupMenu(getActivity(), btnMore);
	    popup.inflate(R.menu.fj_on_map_param_btn_more_popup);

	    // Items that would do nothing are disabled and hidden: a location already set to the
	    // current location, no via to remove, or the time already "now".
	    if (pathInfo.getPlaceGroupFrom().containtCurrentLoc())
	    	disableMenuItem(popup.getMenu().findItem(R.id.from_my_loc));
	    if (pathInfo.getPlaceGroupsVia().size() > 0 && pathInfo.getPlaceGroupsVia().get(pathInfo.getPlaceGroupsVia().size() - 1).containtCurrentLoc())
	    	disableMenuItem(popup.getMenu().findItem(R.id.via_my_loc));
	    if (pathInfo.getPlaceGroupTo().containtCurrentLoc())
	    	disableMenuItem(popup.getMenu().findItem(R.id.to_my_loc));
	    if (pathInfo.getPlaceGroupsVia().size() == 0)
	    	disableMenuItem(popup.getMenu().findItem(R.id.remove_via));
	    if (startDateTime.equals(CmnConstants.MIN_VALUE_DATE_TIME_UTC))
	    	disableMenuItem(popup.getMenu().findItem(R.id.time_now));
	    // The check mark reflects arrival mode; choosing the item toggles departure.
	    if (!departure)
	    	popup.getMenu().findItem(R.id.by_arrival).setChecked(true);
	    
	    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
	    {
	        @Override
	        public boolean onMenuItemClick(android.view.MenuItem item)
	        {
	        	int id = item.getItemId();
	        	if (id == R.id.switch_dir)
	            {
	        		// Reversing the direction sets the path directly, bypassing the start/end
	        		// rules in setPlaceGroup.
	        		FjOnMapParamFragment.this.setPathInfo(pathInfo.cloneOppositeDir(), false);
	            }
	        	else if (id == R.id.from_my_loc)
	            {
		    		// This goes through setPlaceGroup, so if the end is already the current
		    		// location, the two ends swap.
		    		setPlaceGroup(new PlaceGroup(ImmutableList.<IPlaceDesc>of(CurrentLoc.singleton()), false), 0, true);
	            }
	        	else if (id == R.id.via_my_loc)
	            {
	        		addViaCurrLoc();
	            }
	        	else if (id == R.id.to_my_loc)
	            {
	        		setPlaceGroup(new PlaceGroup(ImmutableList.<IPlaceDesc>of(CurrentLoc.singleton()), false), pathInfo.getPlaceGroupCount() - 1, true);
	            }
	        	else if (id == R.id.remove_via)
	            {
	        		removeLastVia();
	            }
	        	else if (id == R.id.time_now)
	            {
	        		FjOnMapParamFragment.this.setStartDateTime(CmnConstants.MIN_VALUE_DATE_TIME_UTC);
	            }
	        	else if (id == R.id.change_time)
	            {
	        		showDateTimeDialog();
	            }
	        	else if (id == R.id.by_arrival)
	            {
	        		setDeparture(!departure);
	            }
	        	else if (id == R.id.adv_settings)
	            {
	        		onShowExtParamActivity();
	            }
	        	else if (id == R.id.clear_params)
	            {
	        		clearParams();
	            }
	        	else throw new RuntimeException("Not implemented");

	            return true;
	        }
	    });

	    popup.setOnDismissListener(new PopupMenu.OnDismissListener()
	    {
	        @Override
	        public void onDismiss(PopupMenu menu)
	        {
	        	popupShown = false;
	        }
	    });
	    
	    popup.show();
	    // Set after show and cleared on dismiss; it is saved so that recreation reopens the popup.
	    popupShown = true;
	}
	
	private void disableMenuItem(android.view.MenuItem item)
	{
		item.setEnabled(false);
		item.setVisible(false);
	}
	
	private void addViaCurrLoc()
	{
		// The second argument is true when there are no vias yet, meaning at most 2 groups. The
		// dialog's result returns through onViaDialogResult.
		ViaDialog dialog = ViaDialog.newInstance(CurrentLoc.singleton(), pathInfo == null || pathInfo.getPlaceGroupCount() <= 2);
		dialog.setTargetFragment(this, 0);
		dialog.show(getFragmentManager(), ViaDialog.FRAGMENT_TAG);
	}
	
	private void removeLastVia()
	{
		if (pathInfo.getPlaceGroupsVia().size() > 0)
		{
			// Removes the last via by index.
			setPathInfo(pathInfo.cloneWithoutViaAt(pathInfo.getPlaceGroupsVia().size() - 1), false);
		}
	}
	
    private void refreshDateTimeText()
    {
    	// Builds HTML such as a bold "Dep: Now", two hard spaces and the current time in
    	// parentheses, or a bold label followed by the chosen date and time.
    	String s = getString(departure ? R.string.departure_abbrev : R.string.arrival_abbrev) + ": ";
    	if (CmnConstants.MIN_VALUE_DATE_TIME_UTC.equals(startDateTime))
			s = CustomHtml.getBoldTag(s + getString(R.string.now)) + CustomHtml.getHardSpaces2(2) + "(" + TimeAndDistanceUtils.getTimeToString(getActivity(), new DateTime()) + ")";
		else s = CustomHtml.getBoldTag(s + TimeAndDistanceUtils.getDateTimeToString(getActivity(), startDateTime));
    	dateTimeText.setText(Html.fromHtml(s));
    }
    
    private void showDateTimeDialog()
    {
		// A "now" setting opens the dialog at the current time rather than at the marker value.
		DateTimePickerDialog dialog = DateTimePickerDialog.newInstance(
			getString(R.string.prompt_date_time),
			CmnConstants.MIN_VALUE_DATE_TIME_UTC.equals(startDateTime) ? new DateTime() : startDateTime,
			departure,
			false
		);
		dialog.setTargetFragment(this, 0);
		dialog.show(getFragmentManager(), DateTimePickerDialog.FRAGMENT_TAG);
    }
    
    private void clearParams()
    {
    	// Unlike onClearState, this uses restoringState false, so the map is synced; it does
    	// nothing if the path already equals the default. The map is then put into state 2 with
    	// animation.
    	setPathInfo(DEFAULT_PATH_INFO, false);        		
    	setStartDateTime(CmnConstants.MIN_VALUE_DATE_TIME_UTC);
    	setFjExtParams(FjExtParams.DEFAULT);
    	getMapFragment().setFullScreenState(2, true);
    }
}
