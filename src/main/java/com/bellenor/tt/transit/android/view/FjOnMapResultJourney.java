/*
 * Shows one journey found on the map as a single row: departure and arrival times, a styled line
 * of section names and a summary of duration, distance and transfers. setJourney fills the text
 * views from the journey object, and the owner hooks up the detail button through the tag and
 * click-listener setters. The journey is kept in a field so that a repeated call with an equal
 * journey leaves the views untouched.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg;
import com.bellenor.tt.cg.an.cmn.CmnTrips;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.BitmapUtils;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;

public class FjOnMapResultJourney extends LinearLayout {
	
	private final TextView depTime;
	private final TextView tripNames;
	private final TextView arrTime;
	private final TextView desc;
	private final View btnDetail;
	/**
	 * Last journey shown; it is compared against the next setJourney argument to skip rebuilding
	 * the texts.
	 */
	private CmnFindJourneysAlg.FjJourneyOnMap journey;

	public FjOnMapResultJourney(Context context) {
		this(context, null);
	}
	
	public FjOnMapResultJourney(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// The layout is inflated into this view, so the findViewById lookups below only work after
		// this call.
		LayoutInflater.from(context).inflate(R.layout.fj_on_map_result_journey, this);
		
		setBaselineAligned(false);
		setGravity(Gravity.CENTER_VERTICAL);
		setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.line_height_large));
		
		depTime = (TextView)findViewById(R.id.dep_time);
		tripNames = (TextView)findViewById(R.id.trip_names);
		arrTime = (TextView)findViewById(R.id.arr_time);
		desc = (TextView)findViewById(R.id.desc);
		btnDetail = findViewById(R.id.btn_detail);
		
		depTime.setText("");
		tripNames.setText("");
		arrTime.setText("");
		desc.setText("");
		
		// The button is made non-focusable so that it does not take focus away from the row when
		// the row sits inside a focus-handling container such as a list.
		btnDetail.setFocusable(false);
	}
	
	
	public void setJourney(final GlobalContext gct, final CmnFindJourneysAlg.FjJourneyOnMap journey) {
		// Rebuilds the views only when EqualsUtils.equalsCheckNull reports the new journey as
		// different from the stored one.
		if(!EqualsUtils.equalsCheckNull(this.journey, journey)) {
			this.journey = journey;
			
			depTime.setText(TimeAndDistanceUtils.getTimeToString(getContext(), journey.getInDateTime()));
			arrTime.setText(TimeAndDistanceUtils.getTimeToString(getContext(), journey.getOutDateTime()));
			
			final StringBuilder names = new StringBuilder();
			// Each section gets exactly one style tag carrying its own index i. For sections trip,
			// transfer, trip this gives tags 0, 1 and 2, with two separators between them.
			for(int i = 0; i < journey.getSections().size(); i++) {
				final CmnFindJourneysAlg.IFjJourneySectionOnMap s = (CmnFindJourneysAlg.IFjJourneySectionOnMap)journey.getSections().get(i);
				if(names.length() > 0)
					names.append(CustomHtml.getHardSpaces2(3));
				if(s instanceof CmnFindJourneysAlg.FjTripSectionOnMap) {
					final CmnFindJourneysAlg.FjTripSectionOnMap t = (CmnFindJourneysAlg.FjTripSectionOnMap)s;
					names.append(CustomHtml.getPrimTripNameStyleTag(t.getName(), i, false, CustomHtml.getNotesSymbolTtFontSuffix(t.getSymbolNotes(), true)));
				} else {
					names.append(CustomHtml.getPrimTripNameStyleTag("", i, false, ""));
				}
			}
			tripNames.setText(
					CustomHtml.fromHtmlWithCustomSpans(getContext(), names.toString(), null, new CustomHtml.TripNameStyleGetter() {
						@Override
						public CmnTrips.TripNameStyle getTripNameStyle(int ind) {
							final CmnFindJourneysAlg.IFjJourneySectionOnMap s = (CmnFindJourneysAlg.IFjJourneySectionOnMap)journey.getSections().get(ind);
							return (s instanceof CmnFindJourneysAlg.FjTripSectionOnMap ? ((CmnFindJourneysAlg.FjTripSectionOnMap)s).getStyle() : BitmapUtils.getTnsTransfer(FjOnMapResultJourney.this.getContext()));
						}
					})
				);
			
			desc.setText(TimeAndDistanceUtils.getTotalDurationDistanceTransferString(gct, journey.getTimeSpan(), journey.getDistance(), journey.getTransfersTimeSpan()));
		}
	}
	
	public void setBtnDetailTag(Object tag) {
		btnDetail.setTag(tag);
	}
	
	public void setOnBtnDetailClickListener(View.OnClickListener l) {
		btnDetail.setOnClickListener(l);
	}
}
