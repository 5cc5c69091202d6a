/*
 * Holds the parameters for a journey search and starts the search. The base class owns the extra
 * search options, the per-side timetable-ident priorities and a session timestamp. Subclasses own
 * the places, the date/time and the departure flag, which they expose through abstract accessors.
 * onStart restores or resets this state and registers the broadcast receivers and the location
 * listener, and onStop removes them. A search goes onPreFindJourneys → checkFjParam →
 * findJourneys, with an optional detour through the current-location task whose onGetLocation
 * callback resumes it. findJourneys records history and ident priorities in the database before
 * calling the subclass's onFindJourneys.
 */
package com.bellenor.tt.transit.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.bellenor.tt.cg.an.cmn.CmnClasses;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc;
import com.bellenor.tt.cg.an.cmn.CmnPlaces;
import com.bellenor.tt.cg.an.cmn.CmnUtils;
import com.bellenor.tt.cg.an.lib.base.ApiBase;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO;
import com.bellenor.tt.cg.an.lib.base.BaseBroadcastReceivers;
import com.bellenor.tt.cg.an.lib.base.fragment.BaseFragment;
import com.bellenor.tt.cg.an.lib.dialog.ProgressDialog;
import com.bellenor.tt.cg.an.lib.dialog.PromptDialog;
import com.bellenor.tt.cg.an.lib.location.CustomLocationListener;
import com.bellenor.tt.cg.an.lib.location.GetLocationFragment;
import com.bellenor.tt.cg.an.lib.location.LocPoint;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces;
import com.bellenor.tt.cg.an.lib.utils.ActivityUtils;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.bellenor.tt.cg.an.lib.utils.FragmentUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.FjExtParamActivity;
import com.bellenor.tt.transit.android.common.FjCommonClasses;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.CommonDb;
import com.bellenor.tt.transit.android.db.PlacesDb;
import com.bellenor.tt.transit.android.dialog.DateTimePickerDialog;
import com.bellenor.tt.transit.android.dialog.DialogsFragment;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashSet;

import org.joda.time.DateTime;

/**
 * Place groups are indexed from 0 (the start) to getPlaceGroupCount()-1 (the destination), and via
 * groups lie between them. getPlaceFrom, getPlaceTo and the map receiver all rely on this layout.
 */
public abstract class FjParamBaseFragment extends BaseFragment implements TaskInterfaces.ITaskResultListener,
																		  DateTimePickerDialog.OnDateTimePickerDialogDoneListener, GetLocationFragment.OnGetLocationListener,
																		  PromptDialog.OnPromptDialogDone, ProgressDialog.OnProgressDialogCancel
{
	/**
	 * Bundle key under which onSaveInstanceState writes the SavedState parcel and
	 * onActivityCreated reads it back.
	 */
	private final static String FRAGMENT_TAG = FjParamBaseFragment.class.getName();

	/**
	 * Task id for the current-location request. Together with fragmentTag it names this fragment's
	 * task in GetLocationFragment, so starting, cancelling and toggling callbacks all reach the
	 * same task.
	 */
	private static final String LOC_TASK_GET_CURR_LOCATION = "LOC_TASK_GET_CURR_LOCATION";

	/**
	 * These tags double as dialog ids. onProgressDialogCancel and onPromptDialogDone compare
	 * against them and throw on any other id.
	 */
	private static final String DIALOG_GET_CURR_LOC_PROGRESS = "DIALOG_GET_CURR_LOC_PROGRESS";
	private static final String DIALOG_LOC_PROVIDER_DISABLED = "DIALOG_LOC_PROVIDER_DISABLED";

	
	
	private GlobalContext gct;

	private DialogsFragment dialogsFragment;
	private GetLocationFragment getLocationFragment;
	/**
	 * Non-null only while the location progress dialog is shown. onGetLocation and
	 * onProgressDialogCancel reset it to null, and onStart uses its presence to show the dialog
	 * again.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Runs continuously between onStart and onStop.
	 */
	private CustomLocationListener networkLocListener;
	
	
	/**
	 * SystemClock.elapsedRealtime() milliseconds of the last activity on this screen. It is
	 * refreshed on stop, on save and on return from the extra-params activity, and onStart
	 * compares it with the clock to decide on a reset.
	 */
	private long sessionTimeStamp;
	/**
	 * Current extra search options. A fresh creation or an expired session resets them to the
	 * database default.
	 */
	private CommonDb.FjExtParams fjExtParams;
	/**
	 * Timetable idents last chosen for the start and destination sides. setTtIdentsWithPriority
	 * uses them to merge one side's new list with the other side's list, and findJourneys clears
	 * them after each search.
	 */
	private CurrTtIdentsWithPriority ttIdentsWithPriority;
	private String fragmentTag;





	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Must be set before anything uses fragmentTag, including startGetCurrLocTask called from
		// onStart.
		fragmentTag = FragmentUtils.getTagNotNull(this);
		gct = GlobalContext.get(getActivity());
		// The host activity must implement both provider interfaces, or these casts throw
		// ClassCastException.
		dialogsFragment = ((DialogsFragment.IDialogsFragmentActivity)getActivity()).getDialogsFragment();
		getLocationFragment = ((GetLocationFragment.IGetLocationFragmentActivity)getActivity()).getGetLocationFragment();
		networkLocListener = CustomLocationListener.createNetworkContinuous(getActivity(), 30);
		
		// After recreation the progress dialog may still be attached. Keeping the reference lets
		// onGetLocation dismiss it and lets onStart show it again.
		progressDialog = (ProgressDialog)getFragmentManager().findFragmentByTag(ProgressDialog.DEFAULT_FRAGMENT_TAG);
		
		
		
		if (savedInstanceState != null)
		{
			// Assumes a non-null bundle always holds SavedState, which onSaveInstanceState writes
			// on every save.
			SavedState savedState = savedInstanceState.getParcelable(FRAGMENT_TAG);
	
			ttIdentsWithPriority = savedState.getTtIdentsWithPriority();
			fjExtParams = savedState.getFjExtParams();
			sessionTimeStamp = savedState.getSessionTimeStamp();
		}
		else
		{
			ttIdentsWithPriority = new CurrTtIdentsWithPriority(ImmutableList.<String>of(), ImmutableList.<String> of());
			// Clearing the field first makes setFjExtParams compare the default against null
			// rather than against a leftover value.
			fjExtParams = null;
			setFjExtParams(gct.getCommonDb().getDefaultFjExtParams());
			sessionTimeStamp = SystemClock.elapsedRealtime();
		}
	}
	
	
	
	@Override 
	public void onViewStateRestored(Bundle savedInstanceState)
	{
		super.onViewStateRestored(savedInstanceState);
		
		// Only a first creation with arguments loads stored parameters. A restored fragment keeps
		// its own saved state.
		if (savedInstanceState == null && getArguments() != null)
		{
			// Vytvoreni noveho fragmentu
			FjParamBaseFragmentParam param = (FjParamBaseFragmentParam)FragmentUtils.getArgumentParcelable(this);
			FjCommonClasses.FjParam lastParam = gct.getFjParamsDb().getLastParam();
			// The last parameters apply only when the argument asks for them, as
			// onStartFjParamBaseFragment does right after storing them with setLastParam.
			if (param != null && param.getLoadLastParam() && lastParam != null)
			{
				setPathInfo(lastParam.getPathInfo());
				setDeparture(lastParam.getDeparture());
				setStartDateTime(lastParam.getStartDateTime());
				setFjExtParams(lastParam.getExtParams());
			}
		}
	}



	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{ 
		switch (requestCode) 
		{ 
			case GlobalContext.RQC_FJ_EXT_PARAMS: 
			{
				// Returning from the extra-params activity counts as activity, so the
				// session-expiry check in onStart measures from here.
				sessionTimeStamp = SystemClock.elapsedRealtime();
				
				CommonDb.FjExtParams res = (CommonDb.FjExtParams)ActivityUtils.getResultParcelable(data); 
				// A null result leaves the current options unchanged.
				if (res != null)
					setFjExtParams(res);
			}
			break;
			default:
				super.onActivityResult(requestCode, resultCode, data); 
		}
	}





	@Override
	public void onStart()
	{
		super.onStart();

		
		
		// kdyz je posledni session URCITOU dobu neaktivni, tak se proveduj vycisteni objektu (tzn onClearState())
		long timeDiff = SystemClock.elapsedRealtime() - sessionTimeStamp;
		if (Math.abs(timeDiff) > 1800000L)
		{
			sessionTimeStamp = SystemClock.elapsedRealtime();
			
			// Resets the same three items as a fresh creation in onActivityCreated, then lets the
			// subclass clear its own fields through onClearState.
			ttIdentsWithPriority = new CurrTtIdentsWithPriority(ImmutableList.<String>of(), ImmutableList.<String> of());
			fjExtParams = null;
			setFjExtParams(gct.getCommonDb().getDefaultFjExtParams());

			onClearState();
		}
		
		
		
		networkLocListener.startListening();
		
		onSelectedGroupChangedReceiver.register(getActivity());
		onUserPlacesChangedReceiver.register(getActivity());
		onMinuteChangeReceiver.register(getActivity(), true);
		
		// When the route uses the current location, fetching resumes. The progress dialog comes
		// back only if one was showing before the stop.
		if (isCurrentLocSelected())
			startGetCurrLocTask(progressDialog != null);
		
		// Map selections are received only while a map fragment is attached through
		// setMapFragment.
		if (mapFragment != null)
			onPlaceOnMapSelectedReceiver.register(getActivity());
	}



	@Override
	public void onStop()
	{
		super.onStop();
		
		// Marks when the screen left the foreground, so onStart measures inactivity from here.
		sessionTimeStamp = SystemClock.elapsedRealtime();
		
		networkLocListener.stopListening();
		
		onSelectedGroupChangedReceiver.unregister(getActivity());
		onUserPlacesChangedReceiver.unregister(getActivity());
		onMinuteChangeReceiver.unregister(getActivity());
		onPlaceOnMapSelectedReceiver.unregister(getActivity());
		
		// Cancelled so that no location callback arrives while stopped. onStart starts the task
		// again when needed.
		getLocationFragment.cancelGetLocationTask(LOC_TASK_GET_CURR_LOCATION, fragmentTag);
	}
	
	
	
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Refreshed so the restored fragment measures inactivity from the moment of saving.
		sessionTimeStamp = SystemClock.elapsedRealtime();
		
		outState.putParcelable(FRAGMENT_TAG, new SavedState(ttIdentsWithPriority, fjExtParams, sessionTimeStamp));
	}








	/**
	 * Attached by the subclass when a map is used; null otherwise.
	 */
	private FjParamMapFragment mapFragment;
	
	protected FjParamMapFragment getMapFragment()
	{
		return mapFragment;
	}
	
	
	protected void setMapFragment(FjParamMapFragment mapFragment)
	{
		// Only one map fragment may be attached. Passing null detaches it, and passing the same
		// instance again is allowed.
		if (this.mapFragment != null && mapFragment != null && this.mapFragment != mapFragment)
			throw new RuntimeException("Map fragment already set!");

		this.mapFragment = mapFragment;
	}
	
	
	/**
	 * Turns a place picked on the map into an edit. Type 0 replaces the start group and type 1 the
	 * destination group; type 2 handles a via place according to placeAction.
	 */
	private final FjParamMapFragment.OnPlaceOnMapSelectedReceiver onPlaceOnMapSelectedReceiver =
		new FjParamMapFragment.OnPlaceOnMapSelectedReceiver()
	{
		@Override
		public void onPlaceOnMapSelected(CmnPlaces.IPlaceDesc place, int placeType, int placeAction, boolean isPlaceOfInterchange)
		{
			switch (placeType)
			{
				// odkud
				case 0:
					setPlaceGroup(new FjCommonClasses.PlaceGroup(ImmutableList.of(place), isPlaceOfInterchange), 0, true);
					break;
				// kam
				case 1:
					setPlaceGroup(new FjCommonClasses.PlaceGroup(ImmutableList.of(place), isPlaceOfInterchange), getPlaceGroupCount() - 1, true);
					break;
				// pres
				case 2:
					// Action 2 removes the via place. Any other action goes on to the insertion
					// rules below.
					if (placeAction == 2)
					{
						removeVia(place);
						break;
					}
					// With exactly two groups there is no via group yet, and action 1 always asks
					// for a new one, so both cases append through addVia. Otherwise the group just
					// before the destination is replaced; for example, with 3 groups and action 0,
					// group 1 is replaced.
					if (getPlaceGroupCount() != 2 && placeAction != 1)
					{
						setPlaceGroup(new FjCommonClasses.PlaceGroup(ImmutableList.of(place), isPlaceOfInterchange), getPlaceGroupCount() - 2, true);
						break;
					}
					addVia(place, isPlaceOfInterchange, true);
					break;
				default:
					throw new RuntimeException("Not implemented");
			}
		}
	};




	/**
	 * Called by the user-places and minute-tick receivers registered in onStart.
	 */
	protected abstract void onUserPlaceChanged();
	protected abstract void onRefreshCurrDateTime();
	
	
	
	
	
	

	protected abstract void setPathInfo(FjCommonClasses.FjPathInfo param);
	
	protected abstract FjCommonClasses.FjPathInfo createPathInfo();
	

	protected abstract int getPlaceGroupCount();
	protected abstract int getPlaceCountAt(int groupInd);
	protected abstract CmnPlaces.IPlaceDesc getPlaceAt(int groupInd, int placeInd);
	protected abstract boolean isPlaceOfInterchangeAt(int groupInd);
	
	protected CmnPlaces.IPlaceDesc getPlaceFrom(int placeInd)
	{
		return getPlaceAt(0, placeInd);
	}
	
	protected CmnPlaces.IPlaceDesc getPlaceTo(int placeInd)
	{
		return getPlaceAt(getPlaceGroupCount() - 1, placeInd);
	}
	
	protected abstract void setPlaceGroup(FjCommonClasses.PlaceGroup placeGroup, int groupInd, boolean fireOnPlaceChangedCallback);
	/**
	 * A null place is allowed; setCheckPoisExistResult passes null to clear a place.
	 */
	protected abstract void setPlace(CmnPlaces.IPlaceDesc placeId, int groupInd, int placeInd, boolean isPlaceOfInterchange, boolean fireOnPlaceChangedCallback);
	
	/**
	 * This helper and setPlaceTo always pass false for isPlaceOfInterchange.
	 * setCheckPoisExistResult instead keeps the group's current flag.
	 */
	protected void setPlaceFrom(CmnPlaces.IPlaceDesc placeId, int placeInd, boolean fireOnPlaceChangedCallback)
	{
		setPlace(placeId, 0, placeInd, false, fireOnPlaceChangedCallback);
	}
	
	protected void setPlaceTo(CmnPlaces.IPlaceDesc placeId, int placeInd, boolean fireOnPlaceChangedCallback)
	{
		setPlace(placeId, getPlaceGroupCount() - 1, placeInd, false, fireOnPlaceChangedCallback);
	}
	
	protected abstract void addVia(CmnPlaces.IPlaceDesc placeDesc, boolean isPlaceOfInterchange, boolean fireOnPlaceChangedCallback);
	protected abstract void removeVia(CmnPlaces.IPlaceDesc placeDesc);



	protected abstract void setStartDateTime(DateTime startDateTime);
	protected abstract DateTime getStartDateTime();

	protected abstract void setDeparture(boolean isDeparture);
	protected abstract boolean isDeparture();



	/**
	 * onStart checks this to decide whether to resume fetching the current location.
	 */
	protected abstract boolean isCurrentLocSelected();


	/**
	 * Called when the selected group changes.
	 */
	protected abstract void onCheckPoisExist();
	
	
	/**
	 * Called from onStart after an expired session, once the base class has reset its own state.
	 */
	protected abstract void onClearState();
	

	private final CommonDb.OnSelectedGroupChangedReceiver onSelectedGroupChangedReceiver =
		new CommonDb.OnSelectedGroupChangedReceiver()
	{
		@Override
		public void onSelectedGroupChanged(CmnClasses.IGroupId groupId)
		{
			onCheckPoisExist(); 
		} 
	};
	
	private final PlacesDb.OnUserPlacesChangedReceiver onUserPlacesChangedReceiver =
		new PlacesDb.OnUserPlacesChangedReceiver()
	{
		@Override
		public void onUserPlacesChanged()
		{
			onUserPlaceChanged(); 
		} 
	}; 
	
	private final BaseBroadcastReceivers.OnMinuteChangeReceiver onMinuteChangeReceiver =
		new BaseBroadcastReceivers.OnMinuteChangeReceiver()
	{
		@Override
		public void onMinuteChange()
		{
			onRefreshCurrDateTime();
		}
	};
	
	/**
	 * Collects, in group-then-place order, the id of every non-null place whose id is a group POI,
	 * and pairs them with the selected group id. Returns null when there are none, so the caller
	 * can skip the check.
	 */
	protected CmnGroupFunc.CheckPoisExistParam createCheckPoisExistParamIfNeeded()
	{
		ImmutableList.Builder<CmnPlaces.IGroupPoiId> groupPoiIds = ImmutableList.builder(); 
			
		for (int groupInd = 0; groupInd < getPlaceGroupCount(); groupInd++)
		{
			for (int placeInd = 0; placeInd < getPlaceCountAt(groupInd); placeInd++)
			{
				CmnPlaces.IPlaceDesc place = getPlaceAt(groupInd, placeInd); 
				if (place != null && place.getPlaceId() instanceof CmnPlaces.IGroupPoiId)
					groupPoiIds.add((CmnPlaces.IGroupPoiId)place.getPlaceId()); 
			}
		}
	
		ImmutableList<CmnPlaces.IGroupPoiId> groupPoiIdsList = groupPoiIds.build(); 
		return (groupPoiIdsList.size() > 0) ? 
			gct.getFactory().createCheckPoisExistParam(gct.getCommonDb().getSelectedGroupId(), groupPoiIds.build()) :
			null;
	}
	
	/**
	 * The i-th flag of res.getPoisExist() belongs to the i-th id in res.getParam(), so both lists
	 * must come from the same check.
	 */
	protected void setCheckPoisExistResult(CmnGroupFunc.CheckPoisExistResult res)
	{
		// A set, so a POI used in several places is cleared in each of them.
		HashSet<CmnPlaces.IGroupPoiId> placeIdsNotExist = new HashSet<CmnPlaces.IGroupPoiId>();
		
		// kazde misto se musi sparovat s tim jestli je nebo neni spravne
		// zapamatuju si pouze nespravna
		for (int groupPoiInd = 0; groupPoiInd < res.getParam().getGroupPoiIds().size(); groupPoiInd++)
		{
			if (!res.getPoisExist().get(groupPoiInd))
				placeIdsNotExist.add(res.getParam().getGroupPoiIds().get(groupPoiInd));
		}
		
		// a ted se ty kterych se to tyka projdu a nastavim misto na null
		for (int groupInd = 0; groupInd < getPlaceGroupCount(); groupInd++)
		{
			for (int placeInd = 0; placeInd < getPlaceCountAt(groupInd); placeInd++)
			{
				CmnPlaces.IPlaceDesc place = getPlaceAt(groupInd, placeInd); 
				if (place != null && place.getPlaceId() instanceof CmnPlaces.IGroupPoiId &&
					placeIdsNotExist.contains(place.getPlaceId()))
				{
					// Clears the place but keeps the group's interchange flag, and fires no
					// place-changed callback.
					setPlace(null, groupInd, placeInd, isPlaceOfInterchangeAt(groupInd), false); 
				}
			}
		}
	}

	
	/**
	 * Replaces the idents for one side and, if they changed, merges both sides in priority order:
	 * the new side first, then the opposite side, with duplicates dropped. Example: new from=[A,B]
	 * and existing to=[B,C] give [A,B,C]. Returns whether the merged list was written to the
	 * database.
	 */
	protected boolean setTtIdentsWithPriority(boolean from, ImmutableList<String> ttIdents)
	{
		ImmutableList<String> orig = from ? ttIdentsWithPriority.getFromTtIdent() : ttIdentsWithPriority.getToTtIdent();
		ImmutableList<String> opposite = from ? ttIdentsWithPriority.getToTtIdent() : ttIdentsWithPriority.getFromTtIdent();
		
		// An unchanged list returns false without touching the stored lists or the database.
		if (!EqualsUtils.itemsEqual(orig, ttIdents))
		{
			ttIdentsWithPriority = new CurrTtIdentsWithPriority(
				from ? ttIdents : opposite,
				from ? opposite : ttIdents);
			
			// slouceni + zachovani poradi dle priority
			HashSet<String> addedTtIdents = new HashSet<String>();
			ArrayList<String> mergedTtIdents = new ArrayList<String>();
			for (String ttIdent : ttIdents)
			{
				if (!addedTtIdents.contains(ttIdent))
				{
					addedTtIdents.add(ttIdent);
					mergedTtIdents.add(ttIdent);
				}
			}
			for (String ttIdent : opposite)
			{
				if (!addedTtIdents.contains(ttIdent))
				{
					addedTtIdents.add(ttIdent);
					mergedTtIdents.add(ttIdent);
				}
			}
			
			// pokud nektery ttIdent jeste neni mezi ulozenymi, ulozime sloucene poradi
			boolean modif = false;
			// One missing ident is enough; the loop stops after the first write.
			for (String ttIdent : mergedTtIdents)
			{
				if (!gct.getCommonDb().getTtIdentsWithPriority().contains(ttIdent))
				{
					gct.getCommonDb().setTtIdentsWithPriority(ImmutableList.copyOf(mergedTtIdents));
					modif = true;
					break;
				}
			}
			
			return modif;
		}
		
		return false;
	}







	//
	// date/time dialog
	//
	

	protected void onShowDateTimeDialog(DateTime dateTime, boolean isDeparture)
	{
		// The minimum date/time constant marks an unset value, so the picker opens at the current
		// time instead.
		DateTimePickerDialog dateTimePickerDialog = DateTimePickerDialog.newInstance(getString(R.string.prompt_date_time),
			CmnUtils.CmnConstants.MIN_VALUE_DATE_TIME_UTC.equals(dateTime) ? new DateTime() : dateTime, isDeparture, false);
		// The result comes back through onDateTimePickerDialogDone on this fragment.
		dateTimePickerDialog.setTargetFragment(this, 0);
		dateTimePickerDialog.show(getFragmentManager(), DateTimePickerDialog.FRAGMENT_TAG);
	}
	

	@Override
	public void onDateTimePickerDialogDone(DateTime dateTime, boolean isDeparture, boolean canceled)
	{
		// A cancelled picker leaves both the date/time and the direction unchanged.
		if (!canceled)
		{
			setStartDateTime(dateTime);
			setDeparture(isDeparture);
		}
	}





	//
	// ExtParams
	//

	
	protected CommonDb.FjExtParams checkAndGetFjExtParams()
	{
		// Returns the stored options as they are. Every search and the extra-params activity read
		// them through this method.
		return fjExtParams;
	}
	
	
	protected void onShowExtParamActivity()
	{
		// The edited options come back in onActivityResult under RQC_FJ_EXT_PARAMS.
		startActivityForResult(FjExtParamActivity.createIntent(getActivity(), checkAndGetFjExtParams()), GlobalContext.RQC_FJ_EXT_PARAMS);
	}


	/**
	 * Returns true only when equalsCheckNull finds the new value different from the current one.
	 * The callers shown here ignore the result.
	 */
	protected boolean setFjExtParams(CommonDb.FjExtParams newFjExtParams)
	{
		boolean isCompleted = false;
		
		if (!EqualsUtils.equalsCheckNull(fjExtParams, newFjExtParams))
		{
			isCompleted = true;
			fjExtParams = newFjExtParams;
		}
		return isCompleted;
	}






	//
	// aktualni poloha
	//
	
	
	protected void onCurrentLocSelectedChange(boolean isVisible)
	{
		// Showing the current location starts a fetch without a dialog; hiding it cancels this
		// fragment's task.
		if (isVisible)
			startGetCurrLocTask(false);
		else
			getLocationFragment.cancelGetLocationTask(LOC_TASK_GET_CURR_LOCATION, fragmentTag);
	}
		
	
	private void startGetCurrLocTask(boolean showProgressDialog)
	{
		if (showProgressDialog)
		{
			progressDialog = ProgressDialog.show(
				getFragmentManager(), progressDialog, null, DIALOG_GET_CURR_LOC_PROGRESS, getString(R.string.getting_loc_progress), true, true, null);
			// Targeting this fragment routes a cancel to onProgressDialogCancel.
			progressDialog.setTargetFragment(this, 0);
		}
		
		// A task that is already running is not restarted. If a dialog is now wanted, its
		// callbacks are turned back on, since onProgressDialogCancel turns them off.
		if (!getLocationFragment.containsGetLocationTask(LOC_TASK_GET_CURR_LOCATION, fragmentTag))
		{
			getLocationFragment.runGetLocation(gct.getAndroidContext(), LOC_TASK_GET_CURR_LOCATION, null, fragmentTag,
				90000L, 3, 30000L,
				true, 60.0F, showProgressDialog);
		}
		else if (showProgressDialog)
		{
			getLocationFragment.setGetLocationTaskCallbacksEnabled(LOC_TASK_GET_CURR_LOCATION, fragmentTag, true);
		}
	}
	
	
	// Getting location callback
	@Override
	public int onGetLocation(String id, Bundle param, int state, LocPoint locPoint, String fragmentTag)
	{
		// Every result closes the progress dialog first.
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		switch (state)
		{
			// For state 0 the parameters are rebuilt from the current screen and validated again,
			// then the search runs with the received location.
			case 0:
			{
				FjCommonClasses.FjParam fjParam = createFjParam();
				if (checkFjParam(fjParam))
					findJourneys(fjParam, locPoint);
			}
			break;
			case 1:
			{
				// Looked up by tag so that a prompt already showing is not opened twice.
				PromptDialog dialog = (PromptDialog)getFragmentManager().findFragmentByTag(DIALOG_LOC_PROVIDER_DISABLED);
				if (dialog == null)
				{
					dialog = PromptDialog.show(getFragmentManager(), dialog, DIALOG_LOC_PROVIDER_DISABLED, DIALOG_LOC_PROVIDER_DISABLED,
						"", getString(R.string.getting_loc_provider_disabled_open_settings), true, true, true);
					dialog.setTargetFragment(this, 0);
				}
			}
			break;
			case 2:
			{
				dialogsFragment.showWarningMsg(getString(R.string.getting_loc_provider_out_of_service));
			}
			break;
			// Any state other than 0, 1, 2 and 4 throws.
			case 4:
			{
				dialogsFragment.showWarningMsg(getString(R.string.getting_loc_timeout));
			}
			break;
			default:
				throw new RuntimeException("Not implemented");
		}

		return 1;
	}
	

	@Override
	public void onPromptDialogDone(String id, boolean canceled)
	{
		if (id.equals(DIALOG_LOC_PROVIDER_DISABLED))
		{
			// Confirming opens the system location-source settings screen.
			if (!canceled)
				startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
		}
		else
			throw new RuntimeException("Not implemented");
	}
	
	
	@Override
	public void onProgressDialogCancel(String id, Bundle userParam)
	{
		if (id.equals(DIALOG_GET_CURR_LOC_PROGRESS))
		{
			// The task is not cancelled here; only its callbacks are turned off, and
			// startGetCurrLocTask can turn them on again.
			progressDialog = null;
			getLocationFragment.setGetLocationTaskCallbacksEnabled(LOC_TASK_GET_CURR_LOCATION, fragmentTag, false);
		}
		else
			throw new RuntimeException("Not implemented");
	}
	









	//
	// pregenerovani parametru a spusteni vyhledani spoju
	//

	
	protected abstract void onFindJourneys(FjCommonClasses.FjParam fjParam, CmnClasses.IGroupId groupId, LocPoint currentLocPoint);
	
	protected abstract CmnFindJourneysAlg.FjFindJourneysBaseParam createFjFindJourneysBaseParam(CmnFindJourneysAlg.FjAlgId algId, CmnFindJourneysAlg.FjCommonParams commonParams);

	
	
	protected void onPreFindJourneys()
	{
		FjCommonClasses.FjParam fjParam = createFjParam();
		// A failed check has already shown a warning, so nothing else happens.
		if (checkFjParam(fjParam))
		{
			// Pokud je v trase vybrana aktualni poloha tak pred vyhledanim je nutno ziskat aktualni polohu
			if (fjParam.getPathInfo().containsCurrentLoc())
				startGetCurrLocTask(true);
			else
				findJourneys(fjParam, LocPoint.INVALID);
		}
	}
	

	private FjCommonClasses.FjParam createFjParam()
	{
		// Built fresh on each call from whatever the screen currently holds.
		return new FjCommonClasses.FjParam(createPathInfo(), 
			isDeparture(), getStartDateTime(), checkAndGetFjExtParams());
	}
	
	
	
	
	private boolean checkFjParam(FjCommonClasses.FjParam fjParam)
	{
		int validationMsg = 0;
			
		// zadane vse potrebne
		FjCommonClasses.FjPathInfo pathInfo = fjParam.getPathInfo();
		// Only the start and destination groups must have places. The start is checked first, so
		// when both are empty only the start message is shown.
		if (pathInfo.getPlaceGroupFrom().getPlaces().size() == 0)
			validationMsg = R.string.fj_params_start_place_empty;
		else if (pathInfo.getPlaceGroupTo().getPlaces().size() == 0)
			validationMsg = R.string.fj_params_end_place_empty;

		// neco chybi?
		if (validationMsg != 0)
		{
			dialogsFragment.showWarningMsg(getString(validationMsg));
			return false;
		}
		return true;
	}
	
	
	private void findJourneys(FjCommonClasses.FjParam fjParam, LocPoint currentLocPoint)
	{
		FjCommonClasses.FjPathInfo pathInfo = fjParam.getPathInfo();
		// The idents come from the path info, not from ttIdentsWithPriority, and they overwrite
		// the stored priorities below.
		ImmutableList<String> ttIdents = pathInfo.generateTtIdents(gct);

		CmnClasses.IGroupId selectedGroupId = gct.getCommonDb().getSelectedGroupId(); 
			
		// ulozim do historie parametru + poznamenam si preference dopravnich prostredku
		gct.getFjParamsDb().add(fjParam, selectedGroupId);
		gct.getCommonDb().setTtIdentsWithPriority(ttIdents);
		
		
		// vymazu zapamatovane priority ttIdentu
		ttIdentsWithPriority = new CurrTtIdentsWithPriority(ImmutableList.<String>of(), ImmutableList.<String> of());

		// a spustim vyhledani spoju
		onFindJourneys(fjParam, selectedGroupId, currentLocPoint);
	}






	/**
	 * Fragment argument telling onViewStateRestored whether to load the last stored parameters.
	 */
	public static class FjParamBaseFragmentParam extends ApiBase.ApiParcelable
	{
		public static final ApiBase.ApiCreator<FjParamBaseFragmentParam> CREATOR = new ApiBase.ApiCreator<FjParamBaseFragmentParam>()
		{
			@Override
			public FjParamBaseFragmentParam create(ApiDataIO.ApiDataInput data)
			{
				return new FjParamBaseFragmentParam(data);
			}

			@Override
			public FjParamBaseFragmentParam[] newArray(int size)
			{
				return new FjParamBaseFragmentParam[size];
			}
		};



		
		private final boolean loadLastParam;
		
		public FjParamBaseFragmentParam(boolean loadLastParam)
		{
			this.loadLastParam = loadLastParam;
		}
		
		public FjParamBaseFragmentParam(ApiDataIO.ApiDataInput data)
		{
			// Reads the single boolean in the same order save writes it.
			this.loadLastParam = data.readBoolean();
		}
		
		
		@Override
    	public void save(ApiDataIO.ApiDataOutput data, int flags)
    	{
			data.write(loadLastParam);
		}
		

		public boolean getLoadLastParam()
		{
			return loadLastParam;
		}
	}

	
	
	public interface OnStartFjParamBaseFragmentListener
	{
		void onStartFjParamBaseFragment(FjParamBaseFragmentParam param, boolean onMap);
	}
	
	/**
	 * Stores the current parameters as the last ones, then asks the host to open another parameter
	 * fragment that loads them, on the map or not. Does nothing when the activity does not
	 * implement the listener.
	 */
	protected void onStartFjParamBaseFragment(boolean onMap)
	{
		if (getActivity() instanceof OnStartFjParamBaseFragmentListener)
		{
			FjCommonClasses.FjParam fjParam = createFjParam();
			gct.getFjParamsDb().setLastParam(fjParam);
			
			((OnStartFjParamBaseFragmentListener)getActivity()).onStartFjParamBaseFragment(new FjParamBaseFragmentParam(true), onMap);
		}
	}








	/**
	 * Parcel of the base-class state. save must write the fields in the order the reading
	 * constructor reads them: idents, options, timestamp.
	 */
	private static class SavedState extends ApiBase.ApiParcelable
	{
		public static final ApiBase.ApiCreator<SavedState> CREATOR = new ApiBase.ApiCreator<SavedState>()
		{
			@Override
			public SavedState create(ApiDataIO.ApiDataInput data)
			{
				return new SavedState(data);
			}

			@Override
			public SavedState[] newArray(int size)
			{
				return new SavedState[size];
			}
		};

		
		
		private final CurrTtIdentsWithPriority ttIdentsWithPriority;
		private final CommonDb.FjExtParams fjExtParams;
		private final long sessionTimeStamp;
		
		
		public SavedState(CurrTtIdentsWithPriority ttIdentsWithPriority, CommonDb.FjExtParams extParams, 
			long sessionTimeStamp)
		{
			this.ttIdentsWithPriority = ttIdentsWithPriority;
			this.fjExtParams = extParams;
			this.sessionTimeStamp = sessionTimeStamp;
		}
		
		public SavedState(ApiDataIO.ApiDataInput data)
		{
			this.ttIdentsWithPriority = data.readObject(CurrTtIdentsWithPriority.CREATOR);
			this.fjExtParams = data.readObject(CommonDb.FjExtParams.CREATOR);
			this.sessionTimeStamp = data.readLong();
		}
		
		
		
		
		@Override
    	public void save(ApiDataIO.ApiDataOutput data, int flags)
    	{
			data.write(ttIdentsWithPriority, flags);
			data.write(fjExtParams, flags);
			data.write(sessionTimeStamp);
		}
		
		public CurrTtIdentsWithPriority getTtIdentsWithPriority()
		{
			return ttIdentsWithPriority;
		}

		public CommonDb.FjExtParams getFjExtParams()
		{
			return fjExtParams;
		}
		
		public long getSessionTimeStamp()
		{
			return sessionTimeStamp;
		}
	}
	
	
	/**
	 * Ident lists for the start and destination sides, written and read as two string lists in
	 * that order.
	 */
	private static class CurrTtIdentsWithPriority extends ApiBase.ApiParcelable
	{
		public static final ApiBase.ApiCreator<CurrTtIdentsWithPriority> CREATOR = new ApiBase.ApiCreator<CurrTtIdentsWithPriority>()
		{
			@Override
			public CurrTtIdentsWithPriority create(ApiDataIO.ApiDataInput data)
			{
				return new CurrTtIdentsWithPriority(data);
			}

			@Override
			public CurrTtIdentsWithPriority[] newArray(int size)
			{
				return new CurrTtIdentsWithPriority[size];
			}
		};



		
		private final ImmutableList<String> fromTtIdent;
		private final ImmutableList<String> toTtIdent;
		
		
		public CurrTtIdentsWithPriority(ImmutableList<String> fromTtIdent, ImmutableList<String> toTtIdent)
		{
			this.fromTtIdent = fromTtIdent;
			this.toTtIdent = toTtIdent;
		}
		
		public CurrTtIdentsWithPriority(ApiDataIO.ApiDataInput data)
		{
			this.fromTtIdent = data.readStrings();
			this.toTtIdent = data.readStrings();
		}

		
		
		@Override
    	public void save(ApiDataIO.ApiDataOutput data, int flags)
    	{
			data.writeStrings(fromTtIdent);
			data.writeStrings(toTtIdent);
		}

		public ImmutableList<String> getFromTtIdent()
		{
			return fromTtIdent;
		}

		public ImmutableList<String> getToTtIdent()
		{
			return toTtIdent;
		}
	}
}
