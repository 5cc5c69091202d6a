/*
 * Renders one trip section as a card: a styled trip name, a table with the departure row,
 * intermediate stops and the arrival row, an optional final stop name, and a footer with duration,
 * distance and delay. setTrip rebuilds everything only when the trip changes, and it always hands
 * the delay to setDelayInfo. setDelayInfo redraws the footer when the delay differs or the footer
 * was cleared. The expand button switches between showing all intermediate stops and a collapsed
 * form. In either case setupIntermStops rebuilds the rows between the departure and arrival rows.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.bellenor.tt.cg.an.cmn.CmnGroupFunc;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.TripSectionDetail;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.TripStop;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo.IDelayInfo;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.BitmapUtils;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;

public class FjDetailTrip extends LinearLayout {

	/**
	 * More intermediate stops than this enables the expand button and makes the collapsed view use
	 * a dots row.
	 */
	private final static int MAX_INTERM_STOPS_COLLAPSED = 3;


	private CmnGroupFunc.TripSectionDetail trip;
	private IDelayInfo delayInfo;
	/**
	 * Expansion state survives trip changes; only the button's clickability is reset by setTrip.
	 */
	private boolean expanded = false;


	private final TextView tripName;
	private final TableLayout table;
	
	private final View stopDepParent;
	private final TextView stopNameDep;
	private final TextView stopTimeDep;

	private final View stopArrParent;
	private final TextView stopNameArr;
	private final TextView stopTimeArr;
	
	private final TextView stopNameFinal;
	private final TextView footer;
	private final View btnExpand;
	private final ImageView iconExpand;

	public FjDetailTrip(Context context) {
		this(context, null);
	}

	public FjDetailTrip(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.fj_detail_trip, this);
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundResource(R.drawable.bg_card_wt_header_big);

		tripName = (TextView) findViewById(R.id.trip_name);
		table = (TableLayout) findViewById(R.id.table);

		stopDepParent = findViewById(R.id.stop_dep_parent);
		stopNameDep = (TextView) findViewById(R.id.stop_name_dep);
		stopTimeDep = (TextView) findViewById(R.id.stop_time_dep);

		stopArrParent = findViewById(R.id.stop_arr_parent);
		stopNameArr = (TextView) findViewById(R.id.stop_name_arr);
		stopTimeArr = (TextView) findViewById(R.id.stop_time_arr);
		
		stopNameFinal = (TextView) findViewById(R.id.stop_name_final);
		footer = (TextView) findViewById(R.id.footer);
		btnExpand = findViewById(R.id.btn_expand);
		iconExpand = (ImageView) findViewById(R.id.icon_expand);

		tripName.setText("");
		stopNameDep.setText("");
		stopTimeDep.setText("");
		stopNameArr.setText("");
		stopTimeArr.setText("");
		stopNameFinal.setText("");
		footer.setText("");


		btnExpand.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setExpanded(!expanded);
			}
		});
	}
	

	public CmnGroupFunc.TripSectionDetail getTrip() {
		return trip;
	}

	public boolean isExpanded() {
		return expanded;
	}


	/**
	 * Assumes the trip has at least two stops, the first being departure and the last being
	 * arrival.
	 */
	public void setTrip(TripSectionDetail trip, IDelayInfo delayInfo) {
		if (!EqualsUtils.equalsCheckNull(this.trip, trip)) {
			this.trip = trip;
			// Clearing the footer forces setDelayInfo, called below, to redraw it even when the
			// delay object equals the previous one.
			footer.setText("");

			{  // setting up trip names
				String name = CustomHtml.getTripLongNameHtml(trip.getNameDetail(), 0, trip.getStyleDetail().isShowSecWithPrimText());
				String notes = CustomHtml.getNotesSymbols(trip.getHeaderTripNotes());
				if (notes.length() > 0) {
					name += CustomHtml.getSecTripNameStyleTag(CustomHtml.getHardSpaces(3) + notes, 0, true);
				}
				tripName.setText(CustomHtml.fromHtmlWithCustomSpans(getContext(), name, null, trip.getStyleDetail()));	
				// The secondary text size is applied in pixels only when positive; otherwise the
				// view keeps whatever size it already had.
				if (trip.getStyleDetail().getSecTextSize() > .0f) {
					tripName.setTextSize(TypedValue.COMPLEX_UNIT_PX, trip.getStyleDetail().getSecTextSize());
				}
			}
			
			{  // setting up stops
				// Departure shows the stop's out time and arrival its in time; both are bold.
				setupTripStop(getContext(), trip.getStops().get(0), true, false, stopNameDep, stopTimeDep);
				setupIntermStops();
				setupTripStop(getContext(), trip.getStops().get(trip.getStops().size() - 1), true, true, stopNameArr, stopTimeArr);
				
				if (TextUtils.isEmpty(trip.getFinalStopName())) {
					stopNameFinal.setVisibility(View.GONE);
				} else {
					stopNameFinal.setVisibility(View.VISIBLE);
					stopNameFinal.setText(trip.getFinalStopName());
				}
				
				// Stops minus departure and arrival gives the intermediate count, e.g. 5 stops
				// gives 3, which does not exceed the limit, so the button is disabled and its icon
				// hidden.
				if (trip.getStops().size() - 2 <= MAX_INTERM_STOPS_COLLAPSED) {
					btnExpand.setClickable(false);
					btnExpand.setFocusable(false);
					iconExpand.setVisibility(View.GONE);
				} else {
					btnExpand.setClickable(true);
					btnExpand.setFocusable(true);
					iconExpand.setVisibility(View.VISIBLE);
				}
			}
		}

		setDelayInfo(delayInfo);
	}

	public void setDelayInfo(IDelayInfo delayInfo) {
		// An empty footer is treated as needing a redraw, since setTrip clears it.
		if (!EqualsUtils.equalsCheckNull(this.delayInfo, delayInfo) || footer.getText().length() == 0) {
			this.delayInfo = delayInfo;

			final String footerText = TimeAndDistanceUtils.getDurationDistanceString(getContext(), trip.getTimeSpan(), trip.getDistance(), true);
			if (delayInfo != null) {
				final GlobalContext gct = GlobalContext.get(getContext());
				final String delayText = delayInfo.getLongText(gct);
				final String suffix = delayInfo.getSuffixText(gct);
				// Without a delay value the delay text is plain. With one, the delay text is
				// coloured and the suffix goes on a new line when present. The suffix is appended
				// after upper-casing, so it keeps its own case.
				if (!delayInfo.hasValue()) {
					footer.setText((footerText + ", " + delayText + suffix).toUpperCase());
				} else {
					footer.setText(CustomHtml.fromHtmlWithCustomSpans(getContext(), 
							(footerText + (suffix.length() > 0 ? "\n" : ", ") + CustomHtml.getFontColorTag(delayText, BitmapUtils.getDelayColor(getContext(), delayInfo))).toUpperCase()
							+ suffix));
				}
			} else {
				footer.setText(footerText.toUpperCase());
			}
		}
	}

	/**
	 * Rebuilds the intermediate rows only on an actual state change.
	 */
	public void setExpanded(boolean expanded) {
		if (this.expanded != expanded) {
			this.expanded = expanded;
			iconExpand.setImageResource(expanded ? R.drawable.ic_collapse_plight : R.drawable.ic_expand_plight);
			setupIntermStops();
		}
	}

	public void setOnTripClickListener(OnClickListener l) {
		table.setOnClickListener(l);
	}
	
	
	/**
	 * Works between the fixed departure and arrival rows, so it must run after the table has been
	 * inflated and a trip set.
	 */
	private void setupIntermStops() {
		final int indexDepParent = table.indexOfChild(stopDepParent);
		final int indexArrParent = table.indexOfChild(stopArrParent);
		// Removes whatever intermediate rows the previous build added, i.e. everything strictly
		// between the two fixed rows.
		table.removeViews(indexDepParent + 1, indexArrParent - (indexDepParent + 1));
		
		final LayoutInflater inflater = LayoutInflater.from(getContext());
		final int intermStopsCount = trip.getStops().size() - 2;
		int insertIndex = table.indexOfChild(stopArrParent);
		for (int i = 1; i < trip.getStops().size() - 1; i++) {
			// when collapsed, only the first and last intermediate stops are shown, with dots in between
			if (expanded || i <= 2 || i >= trip.getStops().size() - 2) {
				final View row;
				// With 3 or fewer intermediate stops, index 2 stays a normal row, so all of them
				// are shown even when collapsed.
				if (!expanded && i == 2 && intermStopsCount > MAX_INTERM_STOPS_COLLAPSED) {
					row = inflater.inflate(R.layout.fj_detail_trip_row_dots, table, false);
				} else {
					row = inflater.inflate(R.layout.fj_detail_trip_row, table, false);
					final TextView txtName = (TextView) row.findViewById(R.id.stop_name);
					final TextView txtTime = (TextView) row.findViewById(R.id.stop_time);
					setupTripStop(getContext(), trip.getStops().get(i), false, true, txtName, txtTime);
				}
				table.addView(row, insertIndex++);
			}
		}
	}
	
	/**
	 * The name is the optionally bold stop name followed by two hard spaces and the POI note
	 * symbols. The time is the trip-stop note symbols and two hard spaces before the optionally
	 * bold time. useInTime picks the arrival time over the departure time.
	 */
	private static void setupTripStop(Context context, TripStop s, boolean bold, boolean useInTime, TextView txtName, TextView txtTime) {
		{
			String name = CustomHtml.getNotesSymbols(s.getPoiNotes());
			name = (bold ? CustomHtml.getBoldTag(s.getName()) : s.getName()) + (name.length() > 0 ? CustomHtml.getHardSpaces(2) + name : "");
			txtName.setText(CustomHtml.fromHtmlWithCustomSpans(context, name));
		}
		{
			String notes = CustomHtml.getNotesSymbols(s.getTripStopNotes());
			String time = TimeAndDistanceUtils.getTimeToString(context, (useInTime ? s.getInDateTime() : s.getOutDateTime()));
			time = (notes.length() > 0 ? notes + CustomHtml.getHardSpaces(2) : "") + (bold ? CustomHtml.getBoldTag(time) : time);
			txtTime.setText(CustomHtml.fromHtmlWithCustomSpans(context, time));
		}
	}
}
