/*
 * Displays the detail of one trip: a header with its name and duration, the stop list with the
 * boarding-to-alighting section highlighted, note rows and a live delay row. onActivityCreated
 * either restores a saved result or starts TASK_GET_TRIP_DETAIL on the activity's task fragment.
 * onTaskCompleted passes a valid result to setValidResult, which rebuilds every view and
 * invalidates the options menu. refreshDelay then reads the delay cache and may start
 * TASK_GET_DELAY_INFO; the receiver registered between onResume and onPause reruns it on every
 * minute change or reconnection. setupNotes must run before setupDelay, because it creates the
 * delay row that setupDelay fills.
 */
package com.bellenor.tt.transit.android.fragment;

import static com.bellenor.tt.cg.an.lib.utils.EqualsUtils.equalsCheckNull;
import static com.bellenor.tt.cg.an.lib.utils.FragmentUtils.getArgumentParcelable;
import static com.bellenor.tt.cg.an.lib.utils.FragmentUtils.getTagNotNull;
import static com.bellenor.tt.cg.an.lib.utils.FragmentUtils.setArgumentParcelable;
import static com.bellenor.tt.transit.android.style.CustomHtml.getBoldTag;
import static com.bellenor.tt.transit.android.style.CustomHtml.getFontColorTag;
import static com.bellenor.tt.transit.android.style.CustomHtml.getHardSpaces;
import static com.bellenor.tt.transit.android.style.CustomHtml.getHardSpaces2;
import static com.bellenor.tt.transit.android.style.CustomHtml.getSecTripNameStyleTag;
import static com.bellenor.tt.transit.android.style.CustomHtml.getTtFontHtmlTag;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.GetTripDetailParam;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.GetTripDetailResult;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.Note;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.TripDetail;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.TripStop;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo.DelayInfoCache;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo.GetDelayInfoParam;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo.GetDelayInfoResult;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo.IDelayInfo;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo.IDelaySpec;
import com.bellenor.tt.cg.an.cmn.CmnTrips.TripSectionId;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiCreator;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiParcelable;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataInput;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.cg.an.lib.base.BaseBroadcastReceivers.OnMinuteChangeOrConnectedReceiver;
import com.bellenor.tt.cg.an.lib.dialog.PromptDialog;
import com.bellenor.tt.cg.an.lib.dialog.PromptDialog.OnPromptDialogDone;
import com.bellenor.tt.cg.an.lib.location.LocPoint;
import com.bellenor.tt.cg.an.lib.task.TaskFragment;
import com.bellenor.tt.cg.an.lib.task.TaskFragment.ITaskFragmentActivity;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITask;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskResult;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskResultListener;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.CommonClasses.LocWithZoom;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.dialog.DialogsFragment;
import com.bellenor.tt.transit.android.dialog.DialogsFragment.IDialogsFragmentActivity;
import com.bellenor.tt.transit.android.dialog.StopDetailDialog;
import com.bellenor.tt.transit.android.dialog.StopDetailDialog.StopDetailDialogParam;
import com.bellenor.tt.transit.android.dialog.SymbolsDialog;
import com.bellenor.tt.transit.android.dialog.SymbolsDialog.SymbolsDialogParam;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.BitmapUtils;
import com.bellenor.tt.transit.android.utils.IntentUtils;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;
import com.bellenor.tt.transit.android.utils.ViewUtils;
import com.bellenor.tt.transit.android.view.PathSegment;
import com.bellenor.tt.transit.android.view.PathSegment.PathSegmentState;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;

import org.joda.time.Duration;

/**
 * Receives both background task results and the answer of the missing-SMS-ticket-app prompt
 * through the two interfaces.
 */
public class TripDetailFragment extends BaseDetailFragmentScrollView implements ITaskResultListener, OnPromptDialogDone {
	private static final String TASK_GET_TRIP_DETAIL = "TASK_GET_TRIP_DETAIL";
	private static final String TASK_GET_DELAY_INFO = "TASK_GET_DELAY_INFO";
	private static final String DIALOG_MISSING_SMS_TICKET_APP = "DIALOG_MISSING_SMS_TICKET_APP";
	/**
	 * Also used as the key of SavedState in the instance-state bundle.
	 */
	public static final String FRAGMENT_TAG = TripDetailFragment.class.getName();
	
	/**
	 * Tag of this fragment, used to scope tasks in the shared task fragment so they are routed
	 * back here.
	 */
	private String fragmentTag;
	/**
	 * Launch parameters read from the arguments; they hold the trip request and the default map
	 * camera.
	 */
	private TripDetailFragmentParam p;
	
	private DialogsFragment dialogsFragment;
	private TaskFragment taskFragment;
	private GlobalContext gct;
	
	private LinearLayout stopsParent;
	private LinearLayout infoParent;
	private View delayParent;
	
	/**
	 * Last valid trip detail shown, or null until the first result arrives; most menu actions and
	 * exports do nothing or are not reached while it is null.
	 */
	private GetTripDetailResult r;
	/**
	 * Delay info currently shown in the delay row; it may be a loading placeholder made by
	 * refreshDelay.
	 */
	private IDelayInfo delayInfo;

	
	/**
	 * Stores the parameter in the fragment arguments so it survives recreation; onActivityCreated
	 * reads it back.
	 */
	public static TripDetailFragment newInstance(TripDetailFragmentParam p) {
		return (TripDetailFragment)setArgumentParcelable(new TripDetailFragment(), p);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		// Inflates the trip content into the content frame supplied by the base class, so
		// stops_parent and info_parent are found through the root view.
		inflater.inflate(R.layout.trip_detail_content, getContentFrame());
		
		stopsParent = (LinearLayout)rootView.findViewById(R.id.stops_parent);
		infoParent = (LinearLayout)rootView.findViewById(R.id.info_parent);

		getScrollContentFrame().setMinimumWidth(LayoutParams.MATCH_PARENT);
		getScrollContentFrame().setMaximumWidth(LayoutParams.MATCH_PARENT);
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Arguments, tag and global context are read here rather than in onCreateView because the
		// task and dialog fragments come from the attached activity.
		p = getArgumentParcelable(this);
		fragmentTag = getTagNotNull(this);
		gct = GlobalContext.get(getActivity());
		
		taskFragment = ((ITaskFragmentActivity)getActivity()).getTaskFragment();
		dialogsFragment = ((IDialogsFragmentActivity)getActivity()).getDialogsFragment();
		
		// After recreation the previously loaded result and delay are redrawn at once with
		// restoringState true, which forces setValidResult to rebuild even though r may already
		// equal the result.
		if(savedInstanceState != null) {
			SavedState tripDetailState = savedInstanceState.getParcelable(FRAGMENT_TAG);			
			if(tripDetailState.getResult() != null)
				setValidResult(tripDetailState.getResult(), tripDetailState.getDelayInfo(), true);
		}
		
		// Requests the trip only when nothing was restored and no request with this tag is still
		// pending, so a rotation during loading does not start a second request.
		if(r == null && !taskFragment.containsTask(TASK_GET_TRIP_DETAIL, fragmentTag))
			taskFragment.executeTask(TASK_GET_TRIP_DETAIL, p.getParam(), null, fragmentTag);
		
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onResume() {
		super.onResume();
        // Registered only while resumed, which keeps delay refreshes from running while the
        // fragment is in the background; onPause undoes it.
        onMinuteChangeOrConnectedReceiver.register(getActivity(), true);
	}

	@Override
	public void onPause() {
		super.onPause();
		onMinuteChangeOrConnectedReceiver.unregister(getActivity());
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Both values may be null when no result has arrived yet; SavedState writes them as
		// optional fields.
		outState.putParcelable(FRAGMENT_TAG, new SavedState(r, delayInfo));
	}
	
	/**
	 * Instance state holding the loaded trip detail and the shown delay info, so a recreated
	 * fragment can redraw without asking the server again.
	 */
	public static class SavedState extends ApiParcelable {
		private final GetTripDetailResult result;
		private final IDelayInfo delayInfo;
		
		public SavedState(GetTripDetailResult result, IDelayInfo delayInfo) {
			this.result = result;
			this.delayInfo = delayInfo;
		}
		
		/**
		 * Reads fields in the same order save writes them: the optional result, then the optional
		 * delay info written with its name, since IDelayInfo is an interface and needs its
		 * concrete type.
		 */
		public SavedState(ApiDataInput input) {
			this.result = input.readOptObject(GetTripDetailResult.CREATOR);
			this.delayInfo = (IDelayInfo)input.readOptParcelableWithName();
		}
		
		public static final ApiCreator<SavedState> CREATOR = new ApiCreator<SavedState>() {
			public SavedState[] newArray(int size) { return new SavedState[size]; }
			public SavedState create(ApiDataInput input) { return new SavedState(input); }
		};
		
		@Override
		public void save(ApiDataOutput output, int flags) {
			output.writeOpt(result, flags);
			output.writeOptWithName(delayInfo, flags);
		}
		
		public GetTripDetailResult getResult() { return result; }
		public IDelayInfo getDelayInfo() { return delayInfo; }
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.trip_detail_fragment_menu, menu);
        
		final ShareActionProvider shareActionProvider = (ShareActionProvider)menu.findItem(R.id.share).getActionProvider();
		// The shared text includes the delay line, unlike the calendar export; with no result the
		// share intent is cleared.
		shareActionProvider.setShareIntent(r != null ? IntentUtils.createIntentShare(createExportedDesc(true)) : null);
		
		boolean showSymbolsItem;
		// The Symbols item is visible only when addSymbolNotes yields at least one note for the
		// loaded trip; onOptionsItemSelected repeats the same check before opening the dialog.
		if(r != null) {
			ArrayList<Note> notes = new ArrayList<Note>();
			r.getDetail().addSymbolNotes(notes);
			showSymbolsItem = notes.size() > 0;
		}
		else {
			showSymbolsItem = false;
		}

		MenuItem symbolsItem = menu.findItem(R.id.symbols);
		symbolsItem.setVisible(showSymbolsItem);
		symbolsItem.setEnabled(showSymbolsItem);

		
		// The SMS ticket item is offered only when the trip detail carries a non-empty ticket
		// area.
		boolean showSmsTicketItem = r != null ? !TextUtils.isEmpty(r.getDetail().getInmiteSmsTicketArea()) : false;

		MenuItem buySmsTicketItem = menu.findItem(R.id.sms_ticket);
		buySmsTicketItem.setVisible(showSmsTicketItem);
		buySmsTicketItem.setEnabled(showSmsTicketItem);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;

		int itemId = item.getItemId();
		// The calendar event runs from the departure time at the boarding stop to the arrival time
		// at the alighting stop, using the same clamped indices as the stop list; any failure,
		// such as no calendar app, ends in a toast.
		if (itemId == R.id.add_to_calendar) {
			if(r != null) {
				try {
					startActivity(IntentUtils.createIntentAddToCalendar(
							getResources(),
							createExportedTitle(),
							createExportedDesc(false),
							r.getDetail().getStops().get(getInTripStopInd(r)).getOutDateTime(),
							r.getDetail().getStops().get(getOutTripStopInd(r)).getInDateTime()
					));
				}
				catch(Exception ex) {
					Toast.makeText(getActivity(), R.string.err_unknown_error, Toast.LENGTH_LONG).show();
				}
			}

			ret = true;
		}
		else if(itemId == R.id.symbols) {
			if(r != null) {
				ArrayList<Note> notes = new ArrayList<Note>();
				r.getDetail().addSymbolNotes(notes);
				if(notes.size() > 0) {
					SymbolsDialog symbolsDialog = SymbolsDialog.newInstance(SymbolsDialogParam.create(notes));
					symbolsDialog.show(getFragmentManager(), SymbolsDialog.FRAGMENT_TAG);
				}
			}
			
			ret = true;
		}
		else if(itemId == R.id.sms_ticket) {
			if(r != null) {
				String area = r.getDetail().getInmiteSmsTicketArea();
				// Ticket validity spans boarding departure to alighting arrival; for example a
				// 10:05 departure and 10:47 arrival gives 42 minutes.
				Duration timeSpan = new Duration(r.getDetail().getStops().get(getInTripStopInd(r)).getOutDateTime(), r.getDetail().getStops().get(getOutTripStopInd(r)).getInDateTime());
				
				// Tries the current ticket-app intent first, then the older one; if neither app is
				// installed, a prompt offers to open the store listing.
				try {
					startActivity(IntentUtils.createIntentInmiteSmsTicket(getActivity(), area, timeSpan));
				}
				catch(ActivityNotFoundException ex) {
					try {
						startActivity(IntentUtils.createIntentInmiteSmsTicketOld(getActivity(), area, timeSpan));
					}
					catch(ActivityNotFoundException ex2) {
						// SMS Ticket app neni nainstalována ...
						PromptDialog dlg = PromptDialog.show(getFragmentManager(), null, null, DIALOG_MISSING_SMS_TICKET_APP, getString(R.string.notification),
								getString(R.string.must_install_inmite_sms_ticket_app), true, true, true);
						// Setting the target fragment is what routes the prompt's answer back to
						// onPromptDialogDone.
						dlg.setTargetFragment(this, 0);
					}
				}
			}

			ret = true;
		}
		else
			ret = super.onOptionsItemSelected(item);
		
		return ret;
	}

	@Override
	public void onTaskCompleted(String taskTag, ITaskResult result, Bundle taskState) {
		// Each task tag maps to one result type; any other tag is a programming error and throws.
		if(taskTag.equals(TASK_GET_TRIP_DETAIL)) {
			GetTripDetailResult r = (GetTripDetailResult)result;
			if(r.isValidResult()) {
				// Any cached delay for this trip is shown at once, and refreshDelay then decides
				// whether a fresh download is needed.
				IDelayInfo delayInfo = gct.getDelayInfoCache().get(r.getDetail().getDelaySpec());
				
				setValidResult(r, delayInfo, false);
				refreshDelay();
			}
			else {
				// An invalid trip detail cannot be shown, so the error is reported and the screen
				// is left.
				dialogsFragment.showErrorMsgAndExit(r);
			}
		}
		else if(taskTag.equals(TASK_GET_DELAY_INFO)) {
			GetDelayInfoResult r = (GetDelayInfoResult)result;
            if(r.isValidResult()) {
            	// refreshDelay always requests exactly one delay spec, so the first entry is the
            	// one for this trip.
            	delayInfo = r.getDelayInfos().get(0);
            	setupDelay(delayInfo);
            }
            else {
            	// A failed delay download only shows a toast; the previously shown delay info
            	// stays in place.
            	Toast.makeText(getActivity(), r.generateErrMsg(getActivity()), Toast.LENGTH_LONG).show();
            }
		}
		else
			throw new RuntimeException("Not implemented");
	}
	
	/**
	 * Rebuilds the whole screen from a result and delay info, skipping the work when both equal
	 * the current values by equalsCheckNull, unless restoring state, when the views are new and
	 * must be filled.
	 */
	private void setValidResult(GetTripDetailResult result, IDelayInfo delayInfo, boolean restoringState) {
		if(!equalsCheckNull(r, result) || !equalsCheckNull(this.delayInfo, delayInfo) || restoringState) {
			r = result;
			this.delayInfo = delayInfo;

			boolean canShowMap = canShowDetailOnMap(result);
			// A large header, which holds the map, is used only in single-pane mode when the map
			// can be shown and either the map-in-header preference is set or a map fragment
			// already exists.
			setupHeader(result, isSinglePaneMode() && canShowMap && (gct.getSharedPrefDb().getMapInHeader() || getMapFragment() != null), canShowMap);
			setupStops(result);
			setupNotes(result.getDetail());
			setupDelay(delayInfo);
			showContent(restoringState, canShowMap);
			
			// An existing map fragment is given the new trip directly; otherwise the map is
			// created later through onCreateEmptyMapFragment and onMapDelayedCreated.
			if(canShowMap && getMapFragment() != null)
				((TripDetailMapFragment)getMapFragment()).setTrip(result, false, false);
			
			// The menu items depend on r, so the menu is rebuilt after each new result.
			getSherlockActivity().invalidateOptionsMenu();
		}
	}

	/**
	 * Rebuilds the header frame from scratch in either the large or the small layout. The small
	 * layout also holds the show-map button.
	 */
	private void setupHeader(GetTripDetailResult result, boolean largeHeader, boolean canShowMap) {
		final Context context = getActivity();
		final TripDetail tripDetail = result.getDetail();

		getHeaderFrame().removeAllViews();
		final View header = LayoutInflater.from(context).inflate(largeHeader ? R.layout.trip_detail_header : R.layout.trip_detail_header_small, getHeaderFrame());
		final TextView iconTns = (TextView)header.findViewById(R.id.icon_tns);
		final TextView tripName = (TextView)header.findViewById(R.id.trip_name);
		final TextView tripNotes = (TextView)header.findViewById(R.id.trip_notes);
		final TextView durationDistance = (TextView)header.findViewById(R.id.duration_distance);
		
		// The abbreviation is drawn next to the icon only when the trip style asks for secondary
		// text with the primary text.
		iconTns.setText(CustomHtml.fromSimpleTns(context, tripDetail.getStyleDetail().isShowSecWithPrimText() ? tripDetail.getNameDetail().getAbbrev() : "", false, tripDetail.getStyleDetail(), ""));

		if(!largeHeader) {
			String[] nameLines = tripDetail.getNameDetail().getName().split("\\n", 2);
			
			String line1Text = getSecTripNameStyleTag(nameLines[0], 0, false);
			tripName.setText(CustomHtml.fromHtmlWithCustomSpans(context, line1Text, null, tripDetail.getStyleDetail()));

			String line2Text = nameLines.length > 1 ? getSecTripNameStyleTag(nameLines[1], 0, false) : "";
			String notes = CustomHtml.getNotesSymbols(tripDetail.getNotes());
			if(notes.length() > 0) {
				// Note symbols follow the second name line after three hard spaces, or stand alone
				// when the name had a single line; the notes row is hidden when both are empty.
				line2Text = line2Text + (line2Text.length() > 0 ? getHardSpaces2(3) : "") + getSecTripNameStyleTag(notes, 0, true);
			}
			
			if(line2Text.length() > 0) {
				tripNotes.setText(CustomHtml.fromHtmlWithCustomSpans(context, line2Text, null, tripDetail.getStyleDetail()));
				tripNotes.setVisibility(View.VISIBLE);
			}
			else
				tripNotes.setVisibility(View.GONE);
		}
		else {
			String line1Text = getSecTripNameStyleTag(tripDetail.getNameDetail().getName(), 0, false);
			if(!largeHeader) line1Text = line1Text.replace('\n', ' ');			
			tripName.setText(CustomHtml.fromHtmlWithCustomSpans(context, line1Text, null, tripDetail.getStyleDetail()));
			
			String line2Text = CustomHtml.getNotesSymbols(tripDetail.getNotes());
			if(line2Text.length() > 0) {
				tripNotes.setText(CustomHtml.fromHtmlWithCustomSpans(context, getSecTripNameStyleTag(line2Text, 0, true), null, tripDetail.getStyleDetail()));
				tripNotes.setVisibility(View.VISIBLE);
			}
			else
				tripNotes.setVisibility(View.GONE);
		}
		
		durationDistance.setText(TimeAndDistanceUtils.getDurationDistanceString(context, tripDetail.getTimeSpan(), tripDetail.getDistance(), true));
		
		if(!largeHeader) {
			final Button btnShowMap = (Button)header.findViewById(R.id.btn_show_map);

			// The button is hidden when the map cannot be shown or in two-pane mode; on click it
			// becomes INVISIBLE rather than GONE, so the header layout keeps its size while the
			// map is created.
			if(!canShowMap || !isSinglePaneMode())
				btnShowMap.setVisibility(View.GONE);
			else {
				btnShowMap.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						btnShowMap.setVisibility(View.INVISIBLE);
						createAndShowMap();
					}
				});
			}
		}
	}
		
	/**
	 * Fills stopsParent with one row per stop in trip order, separated by thin lines. Each row has
	 * a path segment coloured by whether it lies in the travelled section, bold text for the
	 * boarding and alighting stops, and a click that opens the stop dialog.
	 */
	private void setupStops(final GetTripDetailResult result) {
		Context context = getActivity();
		LayoutInflater inflater = LayoutInflater.from(context);
		final TripDetail tripDetail = result.getDetail();

		// Clamped indices are used so that an out-of-range or inverted request still gives a valid
		// section; see getInTripStopInd and getOutTripStopInd.
		int inTripStopInd = getInTripStopInd(result);
		int outTripStopInd = getOutTripStopInd(result);
		
		stopsParent.removeAllViews();
		
		int lineSeparatorColor = context.getResources().getColor(R.color.secondary_normal);
		int lineSeparatorMargins = ViewUtils.getPixelsFromDp(context, 12);
		int lineSeparatorHeight = ViewUtils.getPixelsFromDp(context, 0.5f);
		
		PathSegmentState pathSegmentStateTop = new PathSegmentState(1, ImmutableList.<Integer>of(), ImmutableList.of(0), ImmutableList.<Integer>of());
		PathSegmentState pathSegmentStateCenter = new PathSegmentState(1, ImmutableList.of(0), ImmutableList.of(0), ImmutableList.<Integer>of());
		PathSegmentState pathSegmentStateBottom = new PathSegmentState(1, ImmutableList.of(0), ImmutableList.<Integer>of(), ImmutableList.<Integer>of());
		int pathSegmentColorDefault = getResources().getColor(R.color.secondary_normal_light);
		
		for(int i=0; i<tripDetail.getStops().size(); i++) {
			final TripStop stop = tripDetail.getStops().get(i);
			
			if(i > 0) {
				View lineSeparator = new View(context);
				lineSeparator.setBackgroundColor(lineSeparatorColor);
				
				LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, lineSeparatorHeight);
				lp.leftMargin = lineSeparatorMargins;
				lp.rightMargin = lineSeparatorMargins;
				// A negative bottom margin equal to the line's height makes the separator take no
				// vertical space, drawing it over the top edge of the next row.
				lp.bottomMargin = -lineSeparatorHeight;
				stopsParent.addView(lineSeparator, lp);
			}
			
			View row;
			final TextView stopTime, stopTimeDep;
			// Stops where arrival equals departure use a one-time row; others get separate arrival
			// and departure fields, and stopTimeDep stays null for the one-time layout.
			if(stop.getInDateTime().equals(stop.getOutDateTime())) {
				row = inflater.inflate(R.layout.trip_detail_row_one_time, stopsParent, false);
				stopTime = (TextView)row.findViewById(R.id.stop_time);
				stopTimeDep = null;
			}
			else {
				row = inflater.inflate(R.layout.trip_detail_row_two_times, stopsParent, false);
				stopTime = (TextView)row.findViewById(R.id.stop_time_arr);
				stopTimeDep = (TextView)row.findViewById(R.id.stop_time_dep);
			}

			PathSegment pathSegment = (PathSegment)row.findViewById(R.id.path_segment);
			final TextView stopName = (TextView)row.findViewById(R.id.stop_name);
			final TextView stopNotes = (TextView)row.findViewById(R.id.stop_notes);

			// The first stop gets the top state and the last the bottom state; a trip with a
			// single stop gets only the top state because i == 0 is checked first.
			if(i == 0)
				pathSegment.setState(pathSegmentStateTop);
			else if(i+1 == tripDetail.getStops().size())
				pathSegment.setState(pathSegmentStateBottom);
			else
				pathSegment.setState(pathSegmentStateCenter);

			// Rows strictly inside the section use the trip's line colour throughout, while the
			// boarding and alighting rows mix it with the default colour at opposite ends; for
			// example with boarding 2 and alighting 5, rows 3 and 4 are fully coloured and rows 0,
			// 1 and 6 onward use the default.
			if(i >= inTripStopInd && i <= outTripStopInd) {
				if(i > inTripStopInd && i < outTripStopInd)
					pathSegment.setColor(tripDetail.getStyleDetail().getLineFillColor());
				else if(i == inTripStopInd)
					pathSegment.setColor(pathSegmentColorDefault, tripDetail.getStyleDetail().getLineFillColor(), tripDetail.getStyleDetail().getLineFillColor());
				else
					pathSegment.setColor(tripDetail.getStyleDetail().getLineFillColor(), tripDetail.getStyleDetail().getLineFillColor(), pathSegmentColorDefault);
			}
			else
				pathSegment.setColor(pathSegmentColorDefault);
			
			boolean isDepOrArr = i == inTripStopInd || i == outTripStopInd;
			String poiNotes = CustomHtml.getNotesSymbols(stop.getPoiNotes());
			String stopNameText = (isDepOrArr ? getBoldTag(stop.getName()) : stop.getName()) + (poiNotes.length() > 0 ? (getHardSpaces(2) + poiNotes) : "");
			stopName.setText(CustomHtml.fromHtmlWithCustomSpans(context, stopNameText));
			
			String tripStopNotes = CustomHtml.getNotesSymbols(stop.getTripStopNotes());
			if(tripStopNotes.length() > 0) {
				stopNotes.setText(CustomHtml.fromHtmlWithCustomSpans(context, tripStopNotes));
				stopNotes.setVisibility(View.VISIBLE);
			}
			else
				stopNotes.setVisibility(View.GONE);

			String timeText = TimeAndDistanceUtils.getTimeToString(context, stop.getInDateTime());
			// && binds tighter than ||, so the arrival time is bold at the alighting stop, and at
			// the boarding stop only when the row has a single time; a two-time boarding row bolds
			// the departure time below instead.
			if(i == outTripStopInd || i == inTripStopInd && stopTimeDep == null)
				stopTime.setText(CustomHtml.fromHtmlWithCustomSpans(context, getBoldTag(timeText)));
			else
				stopTime.setText(timeText);

			if(stopTimeDep != null) {
				String timeDepText = TimeAndDistanceUtils.getTimeToString(context, stop.getOutDateTime());
				if(i == inTripStopInd)
					stopTimeDep.setText(CustomHtml.fromHtmlWithCustomSpans(context, getBoldTag(timeDepText)));
				else
					stopTimeDep.setText(timeDepText);
			}
						
			// The listener captures this row's stop and the whole result, so each row opens the
			// dialog for its own stop with the request's group and current location.
			row.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					StopDetailDialog dlg = StopDetailDialog.newInstance(
							new StopDetailDialogParam(
									result.getParam().getGroupId(),
									stop.getStationGroupPoiId(),
									stop.getName(),
									result.getParam().getCurrentLocPoint(),
									stop.getInDateTime(),
									true
							));
					dlg.show(getFragmentManager(), StopDetailDialog.FRAGMENT_TAG);
				}
			});
			
			stopsParent.addView(row);
		}
	}
	
	/**
	 * Rebuilds the info area: first a hidden row kept in delayParent for the delay, then one row
	 * per qualifying note, coloured by its flags.
	 */
	private void setupNotes(TripDetail tripDetail) {
		Context context = getActivity();
		LayoutInflater inflater = LayoutInflater.from(context);

		infoParent.removeAllViews();
		int baseMargin = ViewUtils.getPixelsFromDp(context, 8);
		
		// The delay row is always the first child, so delay info appears above the notes once
		// setupDelay makes it visible.
		View row = inflater.inflate(R.layout.trip_detail_info_row, infoParent, false);
		row.setVisibility(View.GONE);
		infoParent.addView(row);
		delayParent = row;
		
		// Stays true until the first note row is added; the first row gets no top margin and every
		// later row gets 8 dp.
		boolean allDone = true;
		for(int i=0; i<tripDetail.getNotes().size(); i++) {
			Note note = tripDetail.getNotes().get(i);
			// only notes with flag 0x2 get their own info row
			if((note.getFlags() & 0x2) == 0) continue;

			row = inflater.inflate(R.layout.trip_detail_info_row, infoParent, false);
			
			ImageView icon = (ImageView)row.findViewById(R.id.icon);
			TextView text = (TextView)row.findViewById(R.id.text);
			
			int color;
			// Flags are tested in this order, so a note with both 0x100 and 0x400 takes the
			// trip_note_important colour.
			if((note.getFlags() & 0x100) != 0)
				color = R.color.trip_note_important;
			else if((note.getFlags() & 0x200) != 0)
				color = R.color.trip_note_owner;
			else if((note.getFlags() & 0x400) != 0)
				color = R.color.trip_note_line;
			else
				color = R.color.trip_note_normal;
			
			String noteText = note.getText();
			// Each brace placeholder is replaced by the markup that getTtFontHtmlTag returns for
			// that character before the text is parsed as HTML.
			noteText = noteText.replace("{1}", getTtFontHtmlTag('1'));
			noteText = noteText.replace("{2}", getTtFontHtmlTag('2'));
			noteText = noteText.replace("{3}", getTtFontHtmlTag('3'));
			noteText = noteText.replace("{4}", getTtFontHtmlTag('4'));
			noteText = noteText.replace("{5}", getTtFontHtmlTag('5'));
			noteText = noteText.replace("{6}", getTtFontHtmlTag('6'));
			noteText = noteText.replace("{7}", getTtFontHtmlTag('7'));
			noteText = noteText.replace("{+}", getTtFontHtmlTag('+'));
			noteText = noteText.replace("{X}", getTtFontHtmlTag('X'));			
			
			icon.setImageDrawable(BitmapUtils.getColoredDrawable(context, R.drawable.ic_info, context.getResources().getColor(color)));
			text.setText(CustomHtml.fromHtmlWithCustomSpans(context, noteText));
			
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)row.getLayoutParams();
			lp.topMargin = allDone ? 0 : baseMargin;
			
			infoParent.addView(row);
			allDone = false;
		}
		
		// When at least one note row was added, the delay row gets a bottom margin to keep it
		// apart from the notes below.
		if(!allDone) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)delayParent.getLayoutParams();
			lp.bottomMargin = (tripDetail.getNotes().size() > 0 ? baseMargin : 0);
		}
	}

	/**
	 * Shows or hides the delay row; it does nothing until setupNotes has created delayParent, for
	 * example when a delay result arrives before any trip detail was shown.
	 */
	private void setupDelay(IDelayInfo delayInfo) {
 		if(delayParent != null) {
			if(delayInfo == null) {
				delayParent.setVisibility(View.GONE);
			}
			else {
				delayParent.setVisibility(View.VISIBLE);
				
				ImageView icon = (ImageView)delayParent.findViewById(R.id.icon);
				TextView text = (TextView)delayParent.findViewById(R.id.text);
				text.setTextColor(getResources().getColor(R.color.delay_default));

				Context context = getActivity();
				int color = BitmapUtils.getDelayColor(context, delayInfo);
				
				icon.setImageDrawable(BitmapUtils.getColoredDrawable(context, R.drawable.ic_delay_big, color));
				
				// Only the long text is coloured with the delay colour; the suffix and, when a
				// value is present and non-empty, a detail line after a newline keep the default
				// delay text colour.
				if(delayInfo.hasValue()) {
					String detailText = delayInfo.getDetailText(gct);
					String textStr = getFontColorTag(delayInfo.getLongText(gct), color)
							+ delayInfo.getSuffixText(gct)
							+ (detailText.length() > 0 ? "\n" + detailText : "");
					text.setText(CustomHtml.fromHtmlWithCustomSpans(context, textStr));
				}
				else {
					String textStr = getFontColorTag(delayInfo.getLongText(gct), color)
							+ delayInfo.getSuffixText(gct);
					text.setText(CustomHtml.fromHtmlWithCustomSpans(context, textStr));
				}
			}
		}
	}
	
	@Override
	public BaseDetailMapFragment onCreateEmptyMapFragment(int fullScreenState) {
		// The new map starts at the camera position of the default location passed in the fragment
		// parameter.
		return TripDetailMapFragment.newInstance(isSinglePaneMode(), isPreviewMode(), p.getDefLocWithZoom().getCameraPosition(), fullScreenState);
	}
	
	@Override
	public void onMapDelayedCreated() {
		super.onMapDelayedCreated();
		// Once the map exists, the header is rebuilt in its large form and the map receives the
		// current trip.
		setupHeader(r, true, true);
		((TripDetailMapFragment)getMapFragment()).setTrip(r, false, false);
	}
	
	/**
	 * The map needs valid locations for the first and last stops and for the requested boarding
	 * and alighting stops. The last two use the raw request indices and are checked only when
	 * they fall within the stop list. Google Play services must also be available.
	 */
	private boolean canShowDetailOnMap(GetTripDetailResult r) {
		// No result means there is nothing to draw.
		if(r == null) return false;
		
		TripDetail tripDetail = r.getDetail();
		TripSectionId trg = r.getParam().getTripSectionId();
		
		if(
				LocPoint.INVALID.equals(tripDetail.getStops().get(0).getLocPoint()) ||
				LocPoint.INVALID.equals(tripDetail.getStops().get(tripDetail.getStops().size()-1).getLocPoint()) ||
				(trg.getInTripStopInd() >= 0 && trg.getInTripStopInd() < tripDetail.getStops().size() && LocPoint.INVALID.equals(tripDetail.getStops().get(trg.getInTripStopInd()).getLocPoint())) ||
				(trg.getOutTripStopInd() >= 0 && trg.getOutTripStopInd() < tripDetail.getStops().size() && LocPoint.INVALID.equals(tripDetail.getStops().get(trg.getOutTripStopInd()).getLocPoint())))
			return false;
		
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS;
	}
	
	/**
	 * Refreshes delay info on each minute tick or reconnection while the fragment is resumed.
	 */
	private final OnMinuteChangeOrConnectedReceiver onMinuteChangeOrConnectedReceiver = new OnMinuteChangeOrConnectedReceiver() {
        @Override
        public void onMinuteChangeOrConnected(boolean minuteChanged) {
            refreshDelay();
        }
    };

	/**
	 * Picks the delay info to show from the cache and, when DelayInfoCache says it is stale or
	 * missing, starts a download, replacing one already running for another trip. The row is
	 * redrawn only when the chosen value differs from the one shown.
	 */
	private void refreshDelay() {
		if(r != null) {
			IDelaySpec delaySpec = r.getDetail().getDelaySpec();

			IDelayInfo delayInfo = gct.getDelayInfoCache().get(delaySpec);
			boolean retrieveDelay = DelayInfoCache.shouldRetrieveNewDelayInfo(gct, delaySpec, delayInfo);
			
			if(retrieveDelay) {				
				ITask runningTask = taskFragment.getTask(TASK_GET_DELAY_INFO, fragmentTag);
				
				// A running download for a different delay spec is cancelled, so only one delay
				// task runs per fragment and its result always belongs to the current trip.
				if(runningTask != null && !((GetDelayInfoParam)runningTask.getParam()).getDelaySpecs().get(0).equals(delaySpec))
					taskFragment.cancelTask(TASK_GET_DELAY_INFO, fragmentTag);

				if(!taskFragment.containsTask(TASK_GET_DELAY_INFO, fragmentTag)) {
					GetDelayInfoParam param = new GetDelayInfoParam(ImmutableList.of(delaySpec));
					taskFragment.executeTask(TASK_GET_DELAY_INFO, param, null, fragmentTag);
					// While downloading, the shown value becomes a loading variant built from the
					// cached value, so the row can show a loading state.
					delayInfo = DelayInfoCache.getDelayInfoLoading(delaySpec, delayInfo);
				}
			}
			
			if(!equalsCheckNull(this.delayInfo, delayInfo)) {
				this.delayInfo = delayInfo;
				setupDelay(delayInfo);
			}
		}
	}

	@Override
	public void onPromptDialogDone(String tag, boolean cancelled) {
		// Only the missing-ticket-app prompt is expected here; confirming it opens the app's store
		// page, and failure to start it is only logged.
		if(tag.equals(DIALOG_MISSING_SMS_TICKET_APP)) {
			if(!cancelled) {
				try {
					startActivity(IntentUtils.createIntentInmiteSmsTicketAppOnGooglePlay(getActivity()));
				}
				catch(Exception ex) { // Google play neni nainstalován ...
					Log.e(TripDetailFragment.class.getSimpleName(), "Exception while starting Google Play...", ex);
				}
			}
		}
		else
			throw new RuntimeException("Not implemented");
	}
	
	/**
	 * Requires r to be non-null; the only caller checks it first.
	 */
	private String createExportedTitle() {
		return getString(R.string.trip) + ": " + r.getDetail().getNameDetail().getName();
	}
	
	/**
	 * Builds three lines: the trip name with newlines flattened, the boarding stop with its
	 * departure time, and the alighting stop with its arrival time. A fourth delay line is added
	 * only when requested and the delay info is neither loading nor an error.
	 */
	private String createExportedDesc(boolean includeDelay) {
		StringBuilder sb = new StringBuilder();
		Context context = gct.getAndroidContext();
		
		TripDetail tripDetail = r.getDetail();
		TripStop inTripStop = r.getDetail().getStops().get(getInTripStopInd(r));
		TripStop outTripStop = r.getDetail().getStops().get(getOutTripStopInd(r));

		sb.append(tripDetail.getNameDetail().getName().replace('\n', ' ') + "\n");
		sb.append(TimeAndDistanceUtils.getTimeToString(context, inTripStop.getOutDateTime()) + " " + inTripStop.getName() + "\n");
		sb.append(TimeAndDistanceUtils.getTimeToString(context, outTripStop.getInDateTime()) + " " + outTripStop.getName());
		
		if(includeDelay && delayInfo != null && !delayInfo.isLoading() && !delayInfo.isError())
			sb.append("\n" + delayInfo.getLongText(gct));

		return sb.toString();
	}
	
	/**
	 * Returns the requested boarding index, or 0 when it is negative or not below the requested
	 * alighting index; for example in 3 and out 2 give 0, and in 2 and out 7 give 2.
	 */
	private static int getInTripStopInd(final GetTripDetailResult r) {
		int inTripStopInd = r.getParam().getTripSectionId().getInTripStopInd();
		int outTripStopInd = r.getParam().getTripSectionId().getOutTripStopInd();
		
		if(inTripStopInd < 0 || inTripStopInd >= outTripStopInd)
			inTripStopInd = 0;
		
		return inTripStopInd;
	}

	/**
	 * Returns the requested alighting index, or the last stop when it is not after the clamped
	 * boarding index or is past the list end; for example with 10 stops, out 12 gives 9, and in 5
	 * with out 5 gives in 0 and out 5.
	 */
	private static int getOutTripStopInd(final GetTripDetailResult r) {
		int inTripStopInd = getInTripStopInd(r);
		int outTripStopInd = r.getParam().getTripSectionId().getOutTripStopInd();
		
		if(outTripStopInd <= inTripStopInd || outTripStopInd >= r.getDetail().getStops().size())
			outTripStopInd = r.getDetail().getStops().size()-1;
		
		return outTripStopInd;
	}
	
	/**
	 * Launch parameter holding the trip request and the default map camera; unlike SavedState it
	 * writes both fields as required.
	 */
	public static class TripDetailFragmentParam extends ApiParcelable {
		private final GetTripDetailParam param;
		private final LocWithZoom defLocWithZoom;
		
		public TripDetailFragmentParam(GetTripDetailParam param, LocWithZoom defLocWithZoom) {
			this.param = param;
			this.defLocWithZoom = defLocWithZoom;
		}
		
		public TripDetailFragmentParam(ApiDataInput input) {
			// The request is read with its name and cast back, matching writeWithName in save;
			// fields must stay in the same order as there.
			this.param = (GetTripDetailParam)input.readParcelableWithName();
			this.defLocWithZoom = input.readObject(LocWithZoom.CREATOR);
		}
		
		public static final ApiCreator<TripDetailFragmentParam> CREATOR = new ApiCreator<TripDetailFragmentParam>() {
			public TripDetailFragmentParam[] newArray(int size) { return new TripDetailFragmentParam[size]; }
			public TripDetailFragmentParam create(ApiDataInput input) { return new TripDetailFragmentParam(input); }
		};
		
		@Override
		public void save(ApiDataOutput output, int flags) {
			output.writeWithName(param, flags);
			output.write(defLocWithZoom, flags);
		}
		
		public GetTripDetailParam getParam() { return param; }
		public LocWithZoom getDefLocWithZoom() { return defLocWithZoom; }
	}
}
