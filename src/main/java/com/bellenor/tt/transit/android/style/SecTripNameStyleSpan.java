/*
 * Styles the secondary trip name with the style's secondary size, color and typeface, or keeps the
 * surrounding typeface when asked to.
 */
package com.bellenor.tt.transit.android.style;

import com.bellenor.tt.cg.an.cmn.CmnTrips;

public class SecTripNameStyleSpan extends TextStyleSpan {
			
	public SecTripNameStyleSpan(CmnTrips.TripNameStyle style, boolean ignoreTypeface) {
		super(style.getSecTextSize(), 
			style.getSecTextColor(), 
			getTypeface(style.getSecTextTypeface(), style.getSecTextStyle(), ignoreTypeface));
	}
}
