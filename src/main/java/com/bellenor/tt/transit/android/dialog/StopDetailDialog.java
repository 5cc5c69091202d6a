/*
 * Shows either the upcoming departures from a place or the stations around it in a dialog, loading
 * them through a background task. build inflates the view, chooses the place and the buttons, then
 * either restores a result saved by onSaveInstanceState or starts a task on the activity's
 * TaskFragment under a task id and this dialog's nested tag. The TaskFragment reports back through
 * onTaskCompleted, which passes the result to one of the two setResult overloads. Each overload
 * stores the result in the field that onSaveInstanceState writes and rebuilds the table below its
 * header row. The neutral and negative buttons open further dialogs, which call back into this one
 * as their target fragment.
 */
package com.bellenor.tt.transit.android.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.bellenor.tt.cg.an.cmn.CmnClasses.IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdFindDeparturesParam;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdFindStationsAroundParam;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdStation;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdTrip;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.Result;
import com.bellenor.tt.cg.an.cmn.CmnPlaces;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceId;
import com.bellenor.tt.cg.an.cmn.CmnUtils;
import com.bellenor.tt.cg.an.lib.base.ApiBase;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiCreator;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiParcelable;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataInput;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.cg.an.lib.dialog.PromptDialog;
import com.bellenor.tt.cg.an.lib.location.LocPoint;
import com.bellenor.tt.cg.an.lib.task.TaskFragment;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskResult;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.bellenor.tt.cg.an.lib.utils.FragmentUtils;
import com.bellenor.tt.cg.an.lib.view.LoadingView;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.MainActivity;
import com.bellenor.tt.transit.android.common.CustomPlaces;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.fragment.FdPreviewFragment;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.style.Html;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;

import java.util.ArrayList;

import org.joda.time.DateTime;

/**
 * Implements the three listener interfaces so the task fragment, the naming dialog and the prompt
 * dialog can report back to this dialog.
 */
public class StopDetailDialog extends BaseDialogFragment implements 
		TaskInterfaces.ITaskResultListener,
		NameUserPlaceCandidateDialog.OnNameUserPlaceCandidateDialogDone,
		PromptDialog.OnPromptDialogDone {
	public static final String FRAGMENT_TAG = StopDetailDialog.class.getName();

	/**
	 * Task ids passed together with fragmentTag to containsTask and executeTask, and matched in
	 * onTaskCompleted, which throws on any other id.
	 */
	private static final String TASK_FIND_DEPARTURES = "TASK_FIND_DEPARTURES";
	private static final String TASK_FIND_STATIONS = "TASK_FIND_STATIONS";
	
	/**
	 * Tag given to the switch warning prompt; onPromptDialogDone compares against it and throws
	 * for any other tag.
	 */
	private static final String DIALOG_WARN_SWITCH_TO_STATIONS = "DIALOG_WARN_SWITCH_TO_STATIONS";
	
	/**
	 * Nested tag of this dialog, used as the owner key when checking for and starting tasks on the
	 * TaskFragment.
	 */
	private String fragmentTag;
	private GlobalContext gct;
	
	private StopDetailDialogParam paramFragment;
	private TaskFragment taskFragment;

	private LoadingView loadingView;
	private ScrollView scrollView;
	private TableLayout table;
	private TextView subtitle;
	
	/**
	 * One holder per departure row, in table order; station rows add none, so the list stays empty
	 * while stations are shown.
	 */
	private final ArrayList<TripHolder> tripHolders = new ArrayList<TripHolder>();
	
	/**
	 * Last result drawn, or null until one arrives; onSaveInstanceState saves it and setResult
	 * compares against it to skip redrawing.
	 */
	private CmnFuncBase.Result result;
	
	/**
	 * Place after tryFixUserPlaceId; it drives the title, the neutral button, the task parameters
	 * and switchToStations.
	 */
	private IPlaceId place;

	public StopDetailDialog() {
	}

	/**
	 * The param is stored as the fragment's argument, so build can read it back after the fragment
	 * is recreated.
	 */
	public static StopDetailDialog newInstance(StopDetailDialogParam param) {
		return FragmentUtils.setArgumentParcelable(new StopDetailDialog(), param);
	}
	
	public static class StopDetailDialogParam extends ApiBase.ApiParcelable {
		
		private final IGroupId groupId;
		private final IPlaceId placeId;
		private final String name;
		private final LocPoint currentLocPoint;
		private final DateTime startDateTime;
		private final boolean showWarnWhenSwitchToStations;
		
		public StopDetailDialogParam(IGroupId groupId,
				IPlaceId placeId,
				String name,
				LocPoint currentLocPoint,
				DateTime startDateTime,
				boolean showWarnWhenSwitchToStations) {
			super();
			this.groupId = groupId;
			this.placeId = placeId;
			this.name = name;
			this.currentLocPoint = currentLocPoint;
			this.startDateTime = startDateTime;
			this.showWarnWhenSwitchToStations = showWarnWhenSwitchToStations;
		}
		
		/**
		 * Reads the fields in exactly the order save writes them, so a change to one method must
		 * be made in the other.
		 */
		public StopDetailDialogParam(ApiDataInput input) {
			this.groupId = (IGroupId)input.readParcelableWithName();
			this.placeId = (IPlaceId)input.readParcelableWithName();
			this.name = input.readString();
			this.currentLocPoint = input.readObject(LocPoint.CREATOR);
			this.startDateTime = input.readDateTime();
			this.showWarnWhenSwitchToStations = input.readBoolean();
		}
		
		@Override
		public void save(ApiDataOutput output, int flags) {
			// The two interface-typed ids are written with their name so reading can recreate
			// their concrete class; the other fields have fixed types and known readers.
			output.writeWithName(groupId, flags);
			output.writeWithName(placeId, flags);
			output.write(name);
			output.write(currentLocPoint, flags);
			output.write(startDateTime);
			output.write(showWarnWhenSwitchToStations);
		}
		
		public static final ApiCreator<StopDetailDialogParam> CREATOR = new ApiCreator<StopDetailDialogParam>() {
			@Override
			public StopDetailDialogParam create(ApiDataInput input) {
				return new StopDetailDialogParam(input);
			}
			@Override
			public StopDetailDialogParam[] newArray(int size) {
				return new StopDetailDialogParam[size];
			}
		};
		
		public IGroupId getGroupId() { return groupId; }
		public IPlaceId getPlaceId() { return placeId; }
		public String getName() { return name; }
		public LocPoint getCurrentLocPoint() { return currentLocPoint; }
		public DateTime getStartDateTime() { return startDateTime; }
		public boolean getShowWarnWhenSwitchToStations() { return showWarnWhenSwitchToStations; }
	}	

	@Override
	protected Builder build(Builder builder, Bundle savedInstanceState) {
		// These lookups come first because the button listeners and the task calls below use them;
		// the cast requires the host activity to implement ITaskFragmentActivity.
		fragmentTag = FragmentUtils.getNestedTagNotNull(this);
		gct = GlobalContext.get(getActivity());
		taskFragment = ((TaskFragment.ITaskFragmentActivity)getActivity()).getTaskFragment();
		paramFragment = (StopDetailDialogParam)FragmentUtils.getArgumentParcelable(this);

		LayoutInflater inflater = getActivity().getLayoutInflater();

		View view = inflater.inflate(R.layout.stop_detail_dialog, null);
		
		loadingView = (LoadingView)view.findViewById(R.id.loading_view);
		scrollView = (ScrollView)view.findViewById(R.id.scroll_view);
		table = (TableLayout)view.findViewById(R.id.table);
		subtitle = (TextView)view.findViewById(R.id.subtitle);

		// tryFixUserPlaceId may return null, in which case the place id from the arguments is used
		// unchanged.
		IPlaceId tmpPlaceId = gct.getPlacesDb().tryFixUserPlaceId(paramFragment.getPlaceId());
		
		place = (tmpPlaceId != null) ? tmpPlaceId : paramFragment.getPlaceId();
		int flags = place.getFlags();
		// flags 1 and 2 mark places that have their own departures
		final boolean isStationOrStop = ((flags & 1) != 0 || (flags & 2) != 0);
		
		// Custom places supply their own name; every other place uses the name passed in the
		// arguments.
		builder.setTitle(place instanceof CmnPlaces.ICustomPlace ?
				((CmnPlaces.ICustomPlace)place).getName(gct) : paramFragment.getName());
		builder.setView(view);
		
		builder.setPositiveButton(R.string.close, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gct.gaSendEvent("ui_action", "StopDetailDialog", "close", 0L);
				dismiss();
			}
		});
		
		// Save is offered only for a candidate not yet in the places db, and delete only for a
		// user place whose original place is stored; any other place gets no neutral button.
		if (place instanceof CustomPlaces.IUserPlaceCandidate &&
				!gct.getPlacesDb().containsUserPlace((CustomPlaces.IUserPlaceCandidate)place)) {
			final IPlaceId place2 = place;
			builder.setNeutralButton(R.string.fd_detail_user_place_save, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					gct.gaSendEvent("ui_action", "StopDetailDialog", "fd_detail_user_place_save", 0L);
					
					NameUserPlaceCandidateDialog dlg = NameUserPlaceCandidateDialog.newInstance(
							(CustomPlaces.IUserPlaceCandidate)place2);

					// The target fragment lets the naming dialog call
					// onNameUserPlaceCandidateDialogDone here, and removing this dialog in the
					// same back-stacked transaction brings it back when that transaction is
					// popped.
					dlg.setTargetFragment(StopDetailDialog.this, 0);
					FragmentManager fm = getFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					ft.remove(StopDetailDialog.this);
					ft.addToBackStack(null);
					dlg.show(ft, NameUserPlaceCandidateDialog.FRAGMENT_TAG);
				}
			});
		} else if (place instanceof CustomPlaces.IUserPlace &&
				gct.getPlacesDb().containsUserPlace(((CustomPlaces.IUserPlace)place).getOrigPlace())) {
			final CustomPlaces.IUserPlace userPlace = (CustomPlaces.IUserPlace)place;
			builder.setNeutralButton(R.string.fd_detail_user_place_delete, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					gct.gaSendEvent("ui_action", "StopDetailDialog", "fd_detail_user_place_delete", 0L);
					
					gct.getPlacesDb().removeUserPlace(userPlace.getOrigPlace());
					
					dismiss();
				}
			});
		}
		
		builder.setNegativeButton(R.string.stop_detail_switch_to_stations, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gct.gaSendEvent("ui_action", "StopDetailDialog", "stop_detail_switch_to_stations", 0L);
				
				// With the warning enabled, switching waits for onPromptDialogDone; a canceled
				// prompt leaves this dialog open.
				if (paramFragment.getShowWarnWhenSwitchToStations()) {
					PromptDialog.show(getFragmentManager(), null, null, DIALOG_WARN_SWITCH_TO_STATIONS,
							getString(R.string.warning), getString(R.string.stop_detail_switch_to_stations_warn), true, true, true)
						.setTargetFragment(StopDetailDialog.this, 0);
				} else {
					switchToStations();
				}
			}
		});
		
		// Cleared before restoring so the null check below shows whether a saved result was drawn.
		result = null;
		
		if (savedInstanceState != null) {
			SavedState savedState = (SavedState)savedInstanceState.getParcelable(FRAGMENT_TAG);
			// The saved result is null when state was saved before any task finished; a search
			// then starts again unless its task is still registered.
			if (savedState.getResult() != null) {
				if (savedState.getResult() instanceof CmnFindDeparturesAlg.FdFindDeparturesResult) {
					// Passing true bypasses the equality check in setResult, so the rows are
					// rebuilt into the freshly inflated view.
					setResult((CmnFindDeparturesAlg.FdFindDeparturesResult)savedState.getResult(), true);
				} else {
					setResult((CmnFindDeparturesAlg.FdFindStationsAroundResult)savedState.getResult(), true);
				}
			}
		} 
		
		// execute search or load result
		if (result == null) {
			loadingView.setVisibility(View.VISIBLE);
			loadingView.setProgresBarVisible(true);
			loadingView.setText(R.string.loading);
			scrollView.setVisibility(View.GONE);
			
			// removes all rows, except header
			while (table.getChildCount() > 1) {
				table.removeViewAt(table.getChildCount() - 1);
			}
			
			tripHolders.clear();
			
			if (isStationOrStop) {
				// Skips starting a task if one with this id and owner tag is already registered,
				// such as one still running from before recreation; its result arrives through
				// onTaskCompleted.
				if (!taskFragment.containsTask(TASK_FIND_DEPARTURES, fragmentTag)) {
					FdFindDeparturesParam param = gct.getFactory().createFdFindDeparturesParam(
							gct.getFactory().createFdAlgId(paramFragment.getGroupId()),
							place,
							null,
							paramFragment.getCurrentLocPoint(),
							paramFragment.getStartDateTime().equals(CmnUtils.CmnConstants.MIN_VALUE_DATE_TIME_UTC)
								? new DateTime()
								: paramFragment.getStartDateTime(),
							false,
							true,
							null,
							true);
					
					taskFragment.executeTask(TASK_FIND_DEPARTURES, param, null, fragmentTag);
				}
			} else {
				if (!taskFragment.containsTask(TASK_FIND_STATIONS, fragmentTag)) {
					FdFindStationsAroundParam param =
							gct.getFactory().createFdFindStationsAroundParam(
									paramFragment.getGroupId(),
									place,
									paramFragment.getCurrentLocPoint());
					
					taskFragment.executeTask(TASK_FIND_STATIONS, param, null, fragmentTag);
				}
			}
		}
		
		// The show event is sent only on first creation, not when the dialog is rebuilt from saved
		// state.
		if (savedInstanceState == null) {
			gct.gaSendEvent("ui_action", "StopDetailDialog", "show", 0L);
		}
		
		return builder;
	}
	
	/**
	 * Wraps the optional result; it is written with its name so either result type comes back as
	 * its concrete class, which build tells apart with instanceof.
	 */
	public static class SavedState extends ApiParcelable {
		private final Result result;
		
		public SavedState(Result result) {
			super();
			this.result = result;
		}
		
		public SavedState(ApiDataInput input) {
			this.result = (Result)input.readOptParcelableWithName();
		}
		
		@Override
		public void save(ApiDataOutput output, int flags) {
			output.writeOptWithName(result, flags);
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
		
		public Result getResult() { return result; }
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved even when result is null, so build can always read a SavedState from a non-null
		// bundle.
		outState.putParcelable(FRAGMENT_TAG, new SavedState(result));
	}
	
	@Override
	public void onTaskCompleted(String taskId, ITaskResult result, Bundle userData) {
		if (taskId.equals(TASK_FIND_DEPARTURES)) {
			setResult((CmnFindDeparturesAlg.FdFindDeparturesResult)result, false);
		} else if (taskId.equals(TASK_FIND_STATIONS)) {
			setResult((CmnFindDeparturesAlg.FdFindStationsAroundResult)result, false);
		} else {
			throw new RuntimeException("Not implemented");
		}
	}

	@Override
	public void onNameUserPlaceCandidateDialogDone(boolean canceled, CustomPlaces.IUserPlaceCandidate place, String name, String note) {
		if (!canceled) {
			gct.getPlacesDb().addUserPlace(place, name, note);
		}
	}

	@Override
	public void onPromptDialogDone(String tag, boolean canceled) {
		if (tag.equals(DIALOG_WARN_SWITCH_TO_STATIONS)) {
			if (!canceled) {
				switchToStations();
			}
		} else {
			throw new RuntimeException("Not implemented");
		}
	}
	
	/**
	 * Outside a restore, a result equal to the current one returns at once without touching the
	 * views; otherwise the table is emptied before drawing.
	 */
	private void setResult(CmnFindDeparturesAlg.FdFindDeparturesResult result, boolean restoringState) {
		if (!restoringState && EqualsUtils.equalsCheckNull(this.result, result)) {
			return;
		}
		
		this.result = result;
		
		Context context = getActivity();
    	
     	// removes all rows, except header
		while (table.getChildCount() > 1) {
			table.removeViewAt(table.getChildCount() - 1);
		}
		
		tripHolders.clear();
		
   		// An invalid result shows its error text in the loading view with the progress bar hidden,
   		// and the table stays hidden.
   		if (!result.isValidResult()) {
    		loadingView.setVisibility(View.VISIBLE);
    		scrollView.setVisibility(View.GONE);
        	loadingView.setProgresBarVisible(false);
        	String text = result.generateErrMsg(context);
    		loadingView.setText(text);
    	} else {
    		loadingView.setVisibility(View.GONE);
    		scrollView.setVisibility(View.VISIBLE);

    		// The "^d^" marker is replaced with the bold start time from the result's param, which
    		// is the time actually searched from, e.g. the current time when the arguments held
    		// the minimum date.
    		subtitle.setText(Html.fromHtml(getString(R.string.stop_detail_deps_after)
					.replace("^d^",
							CustomHtml.getBoldTag(TimeAndDistanceUtils.getTimeToString(
									getActivity(), result.getParam().getStartDateTime())))));
    		
			LayoutInflater inflater = getActivity().getLayoutInflater();

			for (int i = 0; i < result.getTrips().size(); i++) {
				FdTrip t = (FdTrip)result.getTrips().get(i);
				
				// Inflated against the table to get its layout params but not attached, because
				// addView below attaches it.
				View row = inflater.inflate(R.layout.fd_preview_stop_row, table, false);

				TripHolder tripHolder = new TripHolder(
						(TextView)row.findViewById(R.id.trip_name),
						(TextView)row.findViewById(R.id.stop_name),
						(TextView)row.findViewById(R.id.stop_time),
						(TextView)row.findViewById(R.id.delay));
				
				// The holder is kept as the row's tag and in tripHolders.
				row.setTag(tripHolder);
				
				tripHolder.getTripName().setText(CustomHtml.fromSimpleTns(context,
						t.getTripName(), false, t.getStyle(), t.getSymbolNotes(), true));
				tripHolder.getStopName().setText(t.getDirection());
				tripHolder.getStopTime().setText(TimeAndDistanceUtils.getTimeToString(context, t.getDateTime()));
				// Delay is always left empty here.
				tripHolder.getDelay().setText("");
				
				table.addView(row);
				tripHolders.add(tripHolder);
			}
    	}
	}
	
	/**
	 * Same skip and error handling as the departures overload, but each station gets an icon and
	 * name row and no holder.
	 */
	private void setResult(CmnFindDeparturesAlg.FdFindStationsAroundResult result, boolean restoringState) {
		if (!restoringState && EqualsUtils.equalsCheckNull(this.result, result)) {
			return;
		}
		
		this.result = result;
		
		Context context = getActivity();
    	
     	// removes all rows, except header
		while (table.getChildCount() > 1) {
			table.removeViewAt(table.getChildCount() - 1);
		}
		
		tripHolders.clear();
		
   		if (!result.isValidResult()) {
    		loadingView.setVisibility(View.VISIBLE);
    		scrollView.setVisibility(View.GONE);
        	loadingView.setProgresBarVisible(false);
        	String text = result.generateErrMsg(context);
    		loadingView.setText(text);
    	} else {
    		loadingView.setVisibility(View.GONE);
    		scrollView.setVisibility(View.VISIBLE);

    		subtitle.setText(getString(R.string.stop_detail_stations_around));
    		
			LayoutInflater inflater = getActivity().getLayoutInflater();

			int i = 0;
			boolean hasMoreStops = false;
			for (FdStation s : result.getStations()) {
				// Rows are made for i from 0 to 25, so 26 stations; on a 27th station i is 26, the
				// flag is set and the loop stops. Exactly 26 stations gives no extra row.
				if (i > 25) {
					hasMoreStops = true;
					break;
				}
				View row = inflater.inflate(R.layout.stop_detail_dialog_station_row, table, false);

				TextView tnsIcon = (TextView)row.findViewById(R.id.icon_tns);
				TextView name = (TextView)row.findViewById(R.id.name);
				
				tnsIcon.setText(CustomHtml.fromSimpleTns(getActivity(), "", false, s.getTns(), ""));
				name.setText(s.getName());
				
				table.addView(row);
				i++;
			}
			
			// Extra row with three dots in the icon column and an empty name, shown only when
			// stations were left out.
			if (hasMoreStops) {
				View row = inflater.inflate(R.layout.stop_detail_dialog_station_row, table, false);

				TextView tnsIcon = (TextView)row.findViewById(R.id.icon_tns);
				TextView name = (TextView)row.findViewById(R.id.name);
				
				tnsIcon.setText(R.string.three_dots);
				name.setText("");
				
				table.addView(row);
			}
    	}
	}
	
	/**
	 * Opens the stations section of MainActivity with the place, location and start time from the
	 * arguments as received, so a minimum start time is passed on unchanged rather than replaced
	 * by the current time.
	 */
	private void switchToStations() {
		startActivity(MainActivity.createIntent(getActivity(), R.id.stations,
				new FdPreviewFragment.FdPreviewFragmentParam(place, paramFragment.getCurrentLocPoint(),
						paramFragment.getStartDateTime())));
	}
	
	/**
	 * Keeps the four text views of one departure row.
	 */
	private static class TripHolder {
		private final TextView tripName;
		private final TextView stopName;
		private final TextView stopTime;
		private final TextView delay;

		public TripHolder(TextView tripName, TextView stopName, TextView stopTime, TextView delay) {
			super();
			this.tripName = tripName;
			this.stopName = stopName;
			this.stopTime = stopTime;
			this.delay = delay;
		}

		public TextView getTripName() { return tripName; }
		public TextView getStopName() { return stopName; }
		public TextView getStopTime() { return stopTime; }
		public TextView getDelay() { return delay; }
	}
}
