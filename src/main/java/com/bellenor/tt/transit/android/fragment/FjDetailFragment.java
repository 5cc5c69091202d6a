/*
 * Shows the sections of a found journey, rides and transfers, as cards in a scrolling detail view,
 * with a header, an optional map and menu actions for sharing, calendar export, a symbol legend
 * and buying an SMS ticket. A background task keyed by this fragment's tag loads the section
 * details. When it completes, setValidResult stores the result together with a list of delay
 * wrappers that runs parallel to the sections, then rebuilds the header, the cards and the map. A
 * receiver registered between onStart and onStop refreshes the time-to-departure label and
 * requests fresh delay info, which is merged back by delay spec. The result, the delays and each
 * card's expansion are saved in SavedState and restored in onActivityCreated.
 */
package com.bellenor.tt.transit.android.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.os.Bundle;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjTransfer;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.GetJourneySectionDetailsParam;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.GetJourneySectionDetailsResult;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.IJourneySectionDetail;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.Note;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.TripSectionDetail;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo.DelayInfoCache;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo.GetDelayInfoParam;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo.GetDelayInfoResult;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo.IDelayInfo;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo.IDelaySpec;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlace;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiCreator;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiParcelable;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataInput;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.cg.an.lib.base.BaseBroadcastReceivers.OnMinuteChangeOrConnectedReceiver;
import com.bellenor.tt.cg.an.lib.dialog.PromptDialog;
import com.bellenor.tt.cg.an.lib.location.LocPoint;
import com.bellenor.tt.cg.an.lib.task.TaskFragment;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskResult;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.bellenor.tt.cg.an.lib.utils.FragmentUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.TripDetailActivity;
import com.bellenor.tt.transit.android.common.CommonClasses.LocWithZoom;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.dialog.DialogsFragment;
import com.bellenor.tt.transit.android.dialog.SymbolsDialog;
import com.bellenor.tt.transit.android.dialog.SymbolsDialog.SymbolsDialogParam;
import com.bellenor.tt.transit.android.fragment.TripDetailFragment.TripDetailFragmentParam;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.IntentUtils;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;
import com.bellenor.tt.transit.android.view.FjDetailTrip;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableList.Builder;

import java.util.ArrayList;
import java.util.HashMap;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class FjDetailFragment extends BaseDetailFragmentScrollView implements TaskInterfaces.ITaskResultListener, PromptDialog.OnPromptDialogDone {
	/**
	 * Also serves as the Bundle key under which SavedState is stored and read back.
	 */
	public static final String FRAGMENT_TAG = FjDetailFragment.class.getName();
	
	/**
	 * Task ids that onTaskCompleted dispatches on; tasks are also registered under fragmentTag, so
	 * containsTask checks apply only to this fragment instance.
	 */
	private static final String TASK_GET_TRIP_SECTION_DETAILS = "TASK_GET_TRIP_SECTION_DETAILS";
	private static final String TASK_GET_DELAY_INFOS = "TASK_GET_DELAY_INFOS";
	
	/**
	 * Dialog id matched in onPromptDialogDone to tell this prompt apart from others.
	 */
	private static final String DIALOG_MISSING_SMS_TICKET_APP = "DIALOG_MISSING_SMS_TICKET_APP"; 

	
	private GlobalContext gct;
	private TaskFragment taskFragment;
	private DialogsFragment dialogsFragment;
	/**
	 * Owner key for tasks started here; it is also passed to the map fragment.
	 */
	private String fragmentTag;

	private FjDetailFragmentParam paramFragment;
	/**
	 * Null until the details task returns a valid result or state is restored; the menu actions
	 * guard on it.
	 */
	private GetJourneySectionDetailsResult result;
	/**
	 * Holds one wrapper per entry of result.getDetails(), in the same order, so index i addresses
	 * section i; transfer entries carry a wrapper with null info.
	 */
	private ImmutableList<DelayInfoWrp> delayInfos;
	/**
	 * Points at the label inside the current header; setupHeader reassigns it and it stays null
	 * until the first header exists.
	 */
	private TextView timeTo;
	
	
	
		
	/**
	 * The param is stored as the fragment's argument, so it survives recreation and is read back
	 * in onActivityCreated.
	 */
	public static FjDetailFragment newInstance(FjDetailFragmentParam param) {
		return FragmentUtils.setArgumentParcelable(new FjDetailFragment(), param);
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View ret = super.onCreateView(inflater, parent, savedInstanceState);
		int paddingHor = getResources().getDimensionPixelSize(R.dimen.card_hor_padding);
		int paddingVer = getResources().getDimensionPixelSize(R.dimen.dp2);
		// Horizontal card padding with a small vertical inset around the list of cards.
		getContentFrame().setPadding(paddingHor, paddingVer, paddingHor, paddingVer);
		return ret;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		paramFragment = FragmentUtils.getArgumentParcelable(this);
		fragmentTag = FragmentUtils.getTagNotNull(this);
		gct = GlobalContext.get(getActivity());
		taskFragment = ((TaskFragment.ITaskFragmentActivity)getActivity()).getTaskFragment();
		dialogsFragment = ((DialogsFragment.IDialogsFragmentActivity)getActivity()).getDialogsFragment();

		// Does something only if a header was already inflated; otherwise timeTo is still null and
		// the call does nothing.
		refreshTimeTo();
		if (savedInstanceState != null) {
			SavedState ss = (SavedState)savedInstanceState.getParcelable(FRAGMENT_TAG);
			if (ss.getResult() != null) {
				// Clearing result makes setValidResult's equality check see a change, so the views
				// are rebuilt from the restored data.
				result = null;
				setValidResult(ss.getResult(), ss.getDelayInfos(), true);
				int index = 0;
				// Expansion flags were saved in the order of the FjDetailTrip children, so the
				// running index matches only because setupContent rebuilds the same cards in the
				// same order.
				for (int i = 0; i < getContentFrame().getChildCount(); i++) {
					View v = getContentFrame().getChildAt(i);
					if (v instanceof FjDetailTrip) {
						FjDetailTrip trip = (FjDetailTrip)v;
						trip.setExpanded(ss.getTripsExpanded().get(index++));
					}
				}
			}
		}
		
		// Loads only when nothing was restored and no details task for this tag is already
		// pending, such as one started before a configuration change; this avoids a duplicate
		// request.
		if (result == null && !taskFragment.containsTask(TASK_GET_TRIP_SECTION_DETAILS, fragmentTag)) {
			taskFragment.executeTask(TASK_GET_TRIP_SECTION_DETAILS, paramFragment.getParam(), null, fragmentTag);
		}
		setHasOptionsMenu(true);
	}
	
	
	
	@Override
	public void onStart() {
		super.onStart();
		// Registered in onStart and unregistered in onStop, so time and delay refreshes happen
		// only while the fragment is started.
		onMinuteChangeOrConnectedReceiver.register(getActivity(), true);
	}	
	
	@Override
	public void onStop() {
		super.onStop();
		onMinuteChangeOrConnectedReceiver.unregister(getActivity());
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Flags are collected in child order, the same order the restore loop consumes them.
		ImmutableList.Builder<Boolean> tripsExpanded = ImmutableList.builder();
		for (int i = 0; i < getContentFrame().getChildCount(); i++) {
			View v = getContentFrame().getChildAt(i);
			if (v instanceof FjDetailTrip) {
				tripsExpanded.add(((FjDetailTrip)v).isExpanded());
			}
		}
		// result and delayInfos may still be null here; SavedState writes both as optional values.
		outState.putParcelable(FRAGMENT_TAG, new SavedState(result, delayInfos, tripsExpanded.build()));
	}
	

	@Override
	public void onCreateOptionsMenu(Menu menu1, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu1, inflater);
		inflater.inflate(R.menu.fj_detail_fragment_menu, menu1);
		
		ShareActionProvider shareActionProvider = (ShareActionProvider) menu1.findItem(R.id.share).getActionProvider();
		// Without a result there is nothing to share, so the intent is null; the shared text
		// includes delay info.
		shareActionProvider.setShareIntent(result != null ? IntentUtils.createIntentShare(createExportedDesc(true)) : null);
		boolean showSymbolsItem = false;
		if (result != null) {
			ArrayList<Note> symbolNotes = new ArrayList<Note>();
			// The symbols item is shown only when the result yields at least one symbol note.
			result.addSymbolNotes(symbolNotes);
			showSymbolsItem = symbolNotes.size() > 0;
		}
		MenuItem itemSymbols = menu1.findItem(R.id.symbols);
		itemSymbols.setVisible(showSymbolsItem);
		itemSymbols.setEnabled(showSymbolsItem);
		boolean showSmsTicketItem = false;
		if (result != null) {
			// The SMS ticket item appears as soon as any ride section has a non-empty ticket area.
			for (IJourneySectionDetail d : result.getDetails()) {
				if (d instanceof TripSectionDetail) {
					TripSectionDetail t = (TripSectionDetail)d;
					if (!TextUtils.isEmpty(t.getInmiteSmsTicketArea())) {
						showSmsTicketItem = true;
						break;
					}
				}
			}
		}
		MenuItem itemBuySmsTicket = menu1.findItem(R.id.sms_ticket);
		itemBuySmsTicket.setVisible(showSmsTicketItem);
		itemBuySmsTicket.setEnabled(showSmsTicketItem);
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The event runs from the first section's departure to the last section's arrival; any
        // failure, including no calendar handler, ends in a toast instead of a crash.
        case R.id.add_to_calendar:
			if (result != null) {
	        	try {
	        		startActivity(IntentUtils.createIntentAddToCalendar(getResources(), 
	        				createExportedTitle(), createExportedDesc(false), 
	        				result.getDetails().get(0).getInDateTime(), result.getDetails().get(result.getDetails().size() - 1).getOutDateTime()));
	        	} 
	        	catch (Exception ex) {
					Toast.makeText(getActivity(), R.string.err_unknown_error, Toast.LENGTH_LONG).show();
	        	}
			}
        		
        	return true;
        case R.id.symbols:
			if (result != null) {
				ArrayList<Note> symbolNotes = new ArrayList<Note>();
				result.addSymbolNotes(symbolNotes);
				if (symbolNotes.size() > 0) {
					SymbolsDialog dialog = SymbolsDialog.newInstance(SymbolsDialogParam.create(symbolNotes));
					dialog.show(getFragmentManager(), SymbolsDialog.FRAGMENT_TAG);
				}
			}
        		
        	return true;
        case R.id.sms_ticket:
        	if (result != null) {
		    	// Takes the first ride with a ticket area and extends the end time across later
		    	// rides with the same area, stopping at the first different area. Sections without
		    	// an area are skipped, not treated as breaks. Example: areas A, none, A, B give
		    	// the first ride's start and the third ride's end. With no area found, area and
		    	// timeSpan stay null.
		    	String area = null;
				DateTime startTime = null, endTime = null;
				for (IJourneySectionDetail d : result.getDetails()) {
					if (d instanceof TripSectionDetail) {
						TripSectionDetail t = (TripSectionDetail)d;
						if (!TextUtils.isEmpty(t.getInmiteSmsTicketArea())) {
							if (area == null) {
								area = t.getInmiteSmsTicketArea();
								startTime = t.getInDateTime();
								endTime = t.getOutDateTime();
							}
							else {
								if (area.equals(t.getInmiteSmsTicketArea())) {
									endTime = t.getOutDateTime();
								}
								else
									break;
							}
						}
					}
				}
				Duration timeSpan = area != null ? new Duration(startTime, endTime) : null;
				// Pokud nema Intent ani staru ani novou verzi aplikace zobrazit dialog k nastaveni aplikace
				try {
					startActivity(IntentUtils.createIntentInmiteSmsTicket(getActivity(), area, timeSpan));
				}
				catch (ActivityNotFoundException ex1) {
					// Falls back to the intent for the older app variant before prompting.
					try {
						startActivity(IntentUtils.createIntentInmiteSmsTicketOld(getActivity(), area, timeSpan));
					}
					catch (ActivityNotFoundException ex2) {
						PromptDialog dialog = PromptDialog.show(getFragmentManager(), null, null, 
								DIALOG_MISSING_SMS_TICKET_APP, 
								getString(R.string.notification), getString(R.string.must_install_inmite_sms_ticket_app), true, true, true);
						// The target fragment routes the dialog's result to onPromptDialogDone
						// here.
						dialog.setTargetFragment(this, 0);
					}
				}
			}
          	return true;
      	default:
            return super.onOptionsItemSelected(item);
        }
	}



	// Task Listener
	@Override
	public void onTaskCompleted(String id, ITaskResult result, Bundle extras) {
		// The task result is cast according to its id, so each id must produce the matching result
		// type.
		if (id.equals(TASK_GET_TRIP_SECTION_DETAILS)) {
			GetJourneySectionDetailsResult res = (GetJourneySectionDetailsResult)result;
			if (res.isValidResult()) {
				ImmutableList.Builder<DelayInfoWrp> delayInfos = ImmutableList.builder();
				// Rides are seeded from the global delay cache and transfers get null info,
				// keeping the list the same size as the sections.
				for (IJourneySectionDetail s : res.getDetails()) {
					delayInfos.add(new DelayInfoWrp(s instanceof TripSectionDetail ? gct.getDelayInfoCache().get(((TripSectionDetail)s).getDelaySpec()) : null));
				}
				setValidResult(res, delayInfos.build(), false);
				// After showing cached delays, fetch any that are stale or missing.
				refreshDelays();
			}
			else {
				// An invalid details result leaves nothing to show, so the error path exits the
				// screen.
				dialogsFragment.showErrorMsgAndExit(res);
			}
		}
		else if (id.equals(TASK_GET_DELAY_INFOS)) {
			GetDelayInfoResult res = (GetDelayInfoResult)result;
			if (res.isValidResult()) {
				// Response infos are looked up by spec; a wrapper whose spec is absent from the
				// response is kept as is. Loading placeholders from refreshDelays carry non-null
				// info with a spec, so they get replaced here.
				HashMap<IDelaySpec, IDelayInfo> map = DelayInfoCache.createMap(res.getDelayInfos());
				ImmutableList.Builder<DelayInfoWrp> delayInfos = ImmutableList.builder();
				for (int i = 0; i < this.delayInfos.size(); i++) {
					DelayInfoWrp d = this.delayInfos.get(i);
					if (d.getInfo() != null && map.containsKey(d.getInfo().getDelaySpec())) {
						delayInfos.add(new DelayInfoWrp(map.get(d.getInfo().getDelaySpec())));
					}
					else {
						delayInfos.add(d);
					}
				}
				this.delayInfos = delayInfos.build();
				// Only updates delay info on the existing cards; the views are not rebuilt.
				setupDelays();
			}
			else {
				Toast.makeText(getActivity(), res.generateErrMsg(getActivity()), Toast.LENGTH_LONG).show();
			}
		}
		else {
			// Reaching this means a task id without a handler.
			throw new RuntimeException("Not implemented");
		}
	}

	
	@Override
	public BaseDetailMapFragment onCreateEmptyMapFragment(int fullScreenState) {
		// The map opens at the default camera position from the param and receives this fragment's
		// tag.
		return FjDetailMapFragment.newInstance(isSinglePaneMode(), isPreviewMode(), 
				paramFragment.getDefLocWithZoom().getCameraPosition(), fullScreenState, fragmentTag);
	}

	
	@Override
	public void onPromptDialogDone(String id, boolean canceled) {
		// On confirmation, try to open the store page for the ticket app; a failure is only
		// logged.
		if (id.equals(DIALOG_MISSING_SMS_TICKET_APP)) {
			if (!canceled) {
				try {
					startActivity(IntentUtils.createIntentInmiteSmsTicketAppOnGooglePlay(getActivity()));
				} 
				catch (Exception ex) {
					Log.e(FjDetailFragment.class.getSimpleName(), "Exception while starting Google Play...", ex);
				}
			}
		}
		else {
			throw new RuntimeException("Not implemented");
		}
	}

	
	@Override
	public void onMapDelayedCreated() {
		super.onMapDelayedCreated();
		
		// Once the map is created later, the header switches to the large layout and the map is
		// given the journey.
		setupHeader(true, true);
		((FjDetailMapFragment)getMapFragment()).setJourney(result, false, false);
	}	
	
	
	
	/**
	 * Rebuilds only when the result or any delay wrapper differs from what is shown;
	 * restoringState is passed on to showContent and the map.
	 */
	private void setValidResult(GetJourneySectionDetailsResult result, ImmutableList<DelayInfoWrp> delayInfos, boolean restoringState) {
		if (!EqualsUtils.equalsCheckNull(this.result, result) || !EqualsUtils.itemsEqual(this.delayInfos, delayInfos)) {
			this.result = result;
			this.delayInfos = delayInfos;
			
			boolean hasMap = canShowDetailOnMap(result);
			// The large header appears only in single-pane mode with a usable map, and only if the
			// preference asks for the map in the header or a map fragment already exists.
			// Otherwise the small header with its show-map button is used.
			setupHeader(isSinglePaneMode() && hasMap && (gct.getSharedPrefDb().getMapInHeader() || getMapFragment() != null), hasMap);
			setupContent();
			showContent(restoringState, hasMap);
			if (hasMap && getMapFragment() != null)
				((FjDetailMapFragment)getMapFragment()).setJourney(result, restoringState, true);
			// Recomputes share, symbols and SMS ticket items now that a result is present.
			getSherlockActivity().invalidateOptionsMenu();
		}
	}	
	
	private void setupHeader(boolean large, boolean hasMap) {
		// Each call replaces the header, so timeTo is re-pointed to the new label below.
		getHeaderFrame().removeAllViews();
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View ret = inflater.inflate(large ? R.layout.fj_detail_header : R.layout.fj_detail_header_small, getHeaderFrame());
		final TextView placeFrom = (TextView)ret.findViewById(R.id.place_from);
		TextView placeTo = (TextView)ret.findViewById(R.id.place_to);
		timeTo = (TextView)ret.findViewById(R.id.time_to);
		final TextView durationDistance = (TextView)ret.findViewById(R.id.duration_distance);
		placeFrom.setText(paramFragment.getPlaceFrom().getName(gct));
		placeTo.setText(paramFragment.getPlaceTo().getName(gct));
		durationDistance.setText(TimeAndDistanceUtils.getDurationDistanceString(getActivity(), paramFragment.getTimeSpan(), paramFragment.getDistance(), true));

		// The small header's button lazily creates the map in single-pane mode. A click hides the
		// button and the duration text; without a map the button is removed from the layout.
		if (!large) {
			final Button btnShowMap = (Button)ret.findViewById(R.id.btn_show_map);
			if (hasMap && isSinglePaneMode()) {
				btnShowMap.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						btnShowMap.setVisibility(View.INVISIBLE);
						durationDistance.setVisibility(View.INVISIBLE);
						createAndShowMap();
					}
				});
			}
			else {
				btnShowMap.setVisibility(View.GONE);
			}
		}
		refreshTimeTo();
	}
	
	/**
	 * Rebuilds all cards from result and delayInfos, which must have equal sizes since they are
	 * read with the same index.
	 */
	private void setupContent() {
		LinearLayout tripsParent = getContentFrame();
		tripsParent.removeAllViews();
		final Context context = getActivity();
		LayoutInflater inflater = LayoutInflater.from(context);
		int marginTopBottom = getResources().getDimensionPixelSize(R.dimen.card_vert_padding);
		int marginBetween = getResources().getDimensionPixelSize(R.dimen.card_vert_padding);
		
		// Top margin for the next card: the first card gets marginTopBottom and later cards
		// marginBetween. After a visible transfer it drops to 0, so a card right below a transfer
		// text sits flush.
		int tripMargin = marginTopBottom;
		for (int i = 0; i < result.getDetails().size(); i++) {
			IJourneySectionDetail detail = result.getDetails().get(i);
			final DelayInfoWrp delayInfo = delayInfos.get(i);
			if (detail instanceof TripSectionDetail) {
				final TripSectionDetail t = (TripSectionDetail)detail;
				FjDetailTrip trip = new FjDetailTrip(context);
				trip.setTrip(t, delayInfo.getInfo());
				// Opens the trip detail screen for this section, using the result's group id and
				// current location and the current map view as the default position.
				trip.setOnTripClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						TripDetailFragmentParam param = new TripDetailFragmentParam(
								gct.getFactory().createGetTripDetailParam(result.getParam().getGroupId(), t.getTripSectionId(), result.getParam().getCurrentLocPoint()),
								LocationUtils.getDefLocWithZoom(context, getMapFragment()));
						startActivity(TripDetailActivity.createIntent(context, param));
					}
				});
				LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				lparams.topMargin = tripMargin;
				tripMargin = marginBetween;
				tripsParent.addView(trip, lparams);
			}
			else {
				FjTransfer t = (FjTransfer)detail;
				// Transfers with zero duration and zero distance get no view; i marks whether the
				// transfer is the first or last section, which the text builder receives.
				if (t.getTimeSpan().isLongerThan(Duration.ZERO) || t.getDistance() > 0) {
					TextView txt = (TextView)inflater.inflate(R.layout.fj_detail_transfer, tripsParent, false);
					txt.setText(CustomHtml.fromHtmlWithCustomSpans(context, gct.toUpperCase(TimeAndDistanceUtils.getTransferStringHtml(
							context, t, i == 0, i == result.getDetails().size() - 1))));
					tripsParent.addView(txt);
					tripMargin = 0;
				}
			}
		}
		// tripMargin is 0 only when a transfer text was the last view added; otherwise the last
		// child is a card and gets the outer bottom margin.
		if (tripMargin == marginBetween) {
			LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams)tripsParent.getChildAt(tripsParent.getChildCount() - 1).getLayoutParams();
			lparams.bottomMargin = marginTopBottom;
		}
	}

	
	/**
	 * Builds a spec-to-info map from delayInfos and pushes the matching info to each card by its
	 * trip's spec; cards with no match get null. With duplicate specs, the later info wins.
	 */
	private void setupDelays() {		
		LinearLayout tripsParent = getContentFrame();
		
		HashMap<IDelaySpec, IDelayInfo> map = new HashMap<IDelaySpec, IDelayInfo>();
		for (DelayInfoWrp d : delayInfos) {
			if (d.getInfo() != null)
				map.put(d.getInfo().getDelaySpec(), d.getInfo());
		}
		for (int i = 0; i < tripsParent.getChildCount(); i++) {
			if (tripsParent.getChildAt(i) instanceof FjDetailTrip) {
				FjDetailTrip view = (FjDetailTrip)tripsParent.getChildAt(i);
				view.setDelayInfo(map.get(view.getTrip().getDelaySpec()));
			}
		}
	}
	
	/**
	 * Does nothing until a header has set timeTo.
	 */
	private void refreshTimeTo() {
		if (timeTo != null)
			timeTo.setText(TimeAndDistanceUtils.getTimeToDepartureString(gct.getAndroidContext(), paramFragment.getDepDateTime()));
	}
	
	
	/**
	 * Skipped with no result or while a delay task for this fragment is pending. Each ride whose
	 * spec the cache marks for refresh joins one batched request. Rides with no info yet get a
	 * loading placeholder and the cards redraw at once, while rides with older info keep it until
	 * the response. Example: rides at 0 and 2 both stale, 0 without info, give one request with
	 * two specs and a loading entry at 0.
	 */
	private void refreshDelays() {
		if (result != null && !taskFragment.containsTask(TASK_GET_DELAY_INFOS, fragmentTag)) {
			Builder<IDelaySpec> specs = ImmutableList.builder();
			Builder<DelayInfoWrp> newDelayInfos = ImmutableList.builder();
			boolean fire = false, setupDelays = false;
			for (int i = 0; i < result.getDetails().size(); i++) {
				if (result.getDetails().get(i) instanceof TripSectionDetail) {
					TripSectionDetail t = (TripSectionDetail)result.getDetails().get(i);
					IDelayInfo d = delayInfos.get(i).getInfo();
					if (DelayInfoCache.shouldRetrieveNewDelayInfo(gct, t.getDelaySpec(), d)) {
						fire = true;
						specs.add(t.getDelaySpec());
						if (d == null) {
							setupDelays = true;
							newDelayInfos.add(new DelayInfoWrp(DelayInfoCache.getDelayInfoLoading(t.getDelaySpec(), d)));
						}
						else {
							newDelayInfos.add(delayInfos.get(i));
						}
					}
					else {
						newDelayInfos.add(delayInfos.get(i));
					}
				}
				else {
					newDelayInfos.add(delayInfos.get(i));
				}
			}
			if (setupDelays) {
				delayInfos = newDelayInfos.build();
				setupDelays();
			}
			if (fire) {
				GetDelayInfoParam p = new GetDelayInfoParam(specs.build());
				taskFragment.executeTask(TASK_GET_DELAY_INFOS, p, null, fragmentTag);
			}

		}
		
	}

	/**
	 * A map is offered only if every section's start and end resolve to a valid point relative to
	 * the current location, and Google Play services report success.
	 */
	private boolean canShowDetailOnMap(GetJourneySectionDetailsResult result) {
		if (result != null) {
			for (IJourneySectionDetail j: result.getDetails()) {
				if (LocPoint.INVALID.equals(j.getInPlace().getLocPoint(paramFragment.getParam().getCurrentLocPoint())) ||
						LocPoint.INVALID.equals(j.getOutPlace().getLocPoint(paramFragment.getParam().getCurrentLocPoint()))) {
					return false;
				}
			}
			return GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS;
		}
		else {
			return false;
		}
	}

	
	/**
	 * Relies on at least one section: the title goes from the first section's start place to the
	 * last section's end place.
	 */
	private String createExportedTitle() {
		return getString(R.string.journey) + ": " + result.getDetails().get(0).getInPlace().getName(gct) + " → " +
				result.getDetails().get(result.getDetails().size() - 1).getOutPlace().getName(gct);		
	}


	/**
	 * Sections are separated by a blank line. A ride gives its name, then the departure time with
	 * place and the arrival time with place; a transfer gives its HTML text as plain text. Unlike
	 * setupContent, zero-length transfers are included. Delay text is added only when requested
	 * and the info has loaded without error.
	 */
	private String createExportedDesc(boolean includeDelays) {
		StringBuilder b = new StringBuilder();
		Context c = gct.getAndroidContext();
		for (int i = 0; i < result.getDetails().size(); i++) {
			IJourneySectionDetail section = result.getDetails().get(i);
			if (b.length() > 0)
				b.append("\n\n");
			if (section instanceof TripSectionDetail) {
				TripSectionDetail t = (TripSectionDetail)section;
				b.append(t.getNameDetail().getName() + "\n");
				b.append(TimeAndDistanceUtils.getTimeToString(c, t.getInDateTime()) + " " + t.getInPlace().getName(gct) + "\n");
				b.append(TimeAndDistanceUtils.getTimeToString(c, t.getOutDateTime()) + " " + t.getOutPlace().getName(gct));
				if (includeDelays && delayInfos.get(i) != null && delayInfos.get(i).getInfo() != null  &&
						!delayInfos.get(i).getInfo().isLoading() && !delayInfos.get(i).getInfo().isError()) {
					b.append("\n" + delayInfos.get(i).getInfo().getLongText(gct));
				}
			}
			else {
				FjTransfer t = (FjTransfer)section;
				Spanned spanned = CustomHtml.fromHtmlWithCustomSpans(c, TimeAndDistanceUtils.getTransferStringHtml(c, t, i == 0, (i + 1) == result.getDetails().size())); 
				b.append(spanned.toString());
			}
		}
		return b.toString();
	}
	







	/**
	 * Both refreshes run on every callback; refreshDelays itself skips when a delay task is
	 * pending or nothing is stale.
	 */
	private final OnMinuteChangeOrConnectedReceiver onMinuteChangeOrConnectedReceiver = new OnMinuteChangeOrConnectedReceiver() {
		@Override
		public void onMinuteChangeOrConnected(boolean isMinuteChange) {
    		refreshTimeTo();
    		refreshDelays();
			}
	};
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	/**
	 * Wraps a possibly null delay info so it can sit in an ImmutableList, which rejects null
	 * elements, and be parceled with the info as an optional value.
	 */
	private static class DelayInfoWrp extends ApiParcelable {
		public static final ApiCreator<DelayInfoWrp> CREATOR = new ApiCreator<DelayInfoWrp>() {
			public DelayInfoWrp create(ApiDataInput d) { return new DelayInfoWrp(d); }
	        public DelayInfoWrp[] newArray(int size) { return new DelayInfoWrp[size]; }	
		};

		private final IDelayInfo info;
		
		public DelayInfoWrp(IDelayInfo info) {
			this.info = info;
		}	

		public DelayInfoWrp(ApiDataInput d) {
			// Reads the optional info written by save; the two must stay symmetric.
			info = d.readOptParcelableWithName(); 
		}	
		
		@Override
		public void save(ApiDataOutput d, int flags) {
			d.writeOptWithName(info, flags);
		}

		public IDelayInfo getInfo() { return info; }
	}
	
	/**
	 * Arguments of the fragment: endpoints, departure time, duration and distance feed the header,
	 * param drives the details task and defLocWithZoom positions the map.
	 */
	public static class FjDetailFragmentParam extends ApiParcelable {
		public static final ApiCreator<FjDetailFragmentParam> CREATOR = new ApiCreator<FjDetailFragmentParam>() {
			public FjDetailFragmentParam create(ApiDataInput d) { return new FjDetailFragmentParam(d); }
	        public FjDetailFragmentParam[] newArray(int size) { return new FjDetailFragmentParam[size]; }	
		};

		private final IPlace placeFrom, placeTo;
		private final DateTime depDateTime;
		private final Duration timeSpan;
		private final int distance;
		private final GetJourneySectionDetailsParam param;
		private final LocWithZoom defLocWithZoom;
		
		public FjDetailFragmentParam(IPlace placeFrom, IPlace placeTo, DateTime depDateTime, Duration timeSpan, int distance,
				GetJourneySectionDetailsParam param, LocWithZoom defLocWithZoom) {
			this.placeFrom = placeFrom;
			this.placeTo = placeTo;
			this.depDateTime = depDateTime;
			this.timeSpan = timeSpan;
			this.distance = distance;
			this.param = param;
			this.defLocWithZoom = defLocWithZoom;
		}	

		/**
		 * Fields are read in exactly the order save writes them; changing either side alone breaks
		 * restoring.
		 */
		public FjDetailFragmentParam(ApiDataInput d) {
			placeFrom = d.readParcelableWithName();
			placeTo = d.readParcelableWithName();
			depDateTime = d.readDateTime();
			timeSpan = d.readDuration();
			distance = d.readInt();
			param = d.readParcelableWithName();
			defLocWithZoom = d.readObject(LocWithZoom.CREATOR);
		}	
		
		@Override
		public void save(ApiDataOutput d, int flags) {
			d.writeWithName(placeFrom, flags); d.writeWithName(placeTo, flags); d.write(depDateTime); d.write(timeSpan); d.write(distance);
			d.writeWithName(param, flags); d.write(defLocWithZoom, flags);
		}

		public IPlace getPlaceFrom() { return placeFrom; }
		public IPlace getPlaceTo() { return placeTo; }
		public DateTime getDepDateTime() { return depDateTime; }
		public Duration getTimeSpan() { return timeSpan; }
		public int getDistance() { return distance; }
		public GetJourneySectionDetailsParam getParam() { return param; }
		public LocWithZoom getDefLocWithZoom() { return defLocWithZoom; }
	}	
	
	/**
	 * Parceled snapshot of the loaded result, its parallel delay list and the expansion flags of
	 * the trip cards in view order.
	 */
	public static class SavedState extends ApiParcelable {
        public static final ApiCreator<SavedState> CREATOR = new ApiCreator<SavedState>() {
	        public SavedState create(ApiDataInput d) { return new SavedState(d); }
	        public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        
        private final GetJourneySectionDetailsResult result;
        private final ImmutableList<DelayInfoWrp> delayInfos;
        private final ImmutableList<Boolean> tripsExpanded;
        
        public SavedState(GetJourneySectionDetailsResult result, ImmutableList<DelayInfoWrp> delayInfos, ImmutableList<Boolean> tripsExpanded) {
       		this.result = result;
       		this.delayInfos = delayInfos;
			this.tripsExpanded = tripsExpanded;
		}

        /**
         * Result and delay list are optional, matching writeOpt in save; the read order must
         * follow the write order.
         */
        public SavedState(ApiDataInput d) {
       		result = d.readOptObject(GetJourneySectionDetailsResult.CREATOR);
       		delayInfos = d.readOptImmutableList(DelayInfoWrp.CREATOR);
       		tripsExpanded = d.readBooleans();
       	}

        @Override
        public void save(ApiDataOutput d, int flags) {
        	d.writeOpt(result, flags);
        	d.writeOpt(delayInfos, flags);
        	d.writeBooleans(tripsExpanded);
        }

		public GetJourneySectionDetailsResult getResult() { return result; }
		public ImmutableList<DelayInfoWrp> getDelayInfos() { return delayInfos; }
		public ImmutableList<Boolean> getTripsExpanded() { return tripsExpanded; }
	}
}
