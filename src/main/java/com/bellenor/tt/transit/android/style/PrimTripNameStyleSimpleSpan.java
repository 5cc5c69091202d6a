/*
 * Styles text with the TripNameStyle's primary text size, colour, typeface and style, passing
 * false as getTypeface's third flag.
 */
package com.bellenor.tt.transit.android.style;

import com.bellenor.tt.cg.an.cmn.CmnTrips;

public class PrimTripNameStyleSimpleSpan extends TextStyleSpan {

	public PrimTripNameStyleSimpleSpan(CmnTrips.TripNameStyle tripNameStyle) {
		super(tripNameStyle.getPrimTextSize(), tripNameStyle.getPrimTextColor(), getTypeface(tripNameStyle.getPrimTextTypeface(), tripNameStyle.getPrimTextStyle(), false));
	}
}
