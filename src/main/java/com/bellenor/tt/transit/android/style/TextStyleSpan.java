/*
 * Applies a fixed size, color and optional typeface to the paint for both measuring and drawing,
 * so layout and rendering agree. getTypeface maps a style code to a Typeface for subclasses.
 */
package com.bellenor.tt.transit.android.style;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class TextStyleSpan extends MetricAffectingSpan implements IHtmlTagSpan {
	
	private static final int MIN_TEXT_SIZE = 3;
	
	private final float textSize;
	private final int textColor;
	private final Typeface typeface;
	
	public TextStyleSpan(float textSize, int textColor, Typeface typeface) {
		this.textSize = textSize;
		this.textColor = textColor;
		this.typeface = typeface;
	}

	@Override
	public void updateMeasureState(TextPaint p) {
		applySecTripNameStyle(p);
	}
	
	@Override
	public void updateDrawState(TextPaint tp) {
		applySecTripNameStyle(tp);
	}
	
	void applySecTripNameStyle(TextPaint p) {
		// Sizes below 3 keep the paint's size and a null typeface keeps its typeface, so those
		// values come from the surrounding text.
		if (textSize >= MIN_TEXT_SIZE) p.setTextSize(textSize);
		p.setColor(textColor);
		if (typeface != null) p.setTypeface(typeface);
	}							

	protected static Typeface getTypeface(int tnsTextTypeface, int tnsTextStyle, boolean ignoreTypeface) { 
     	final Typeface ret;
     	// Null means keep the existing typeface. Codes 0 to 3 map to default, sans-serif, serif
     	// and monospace, and any other code throws.
     	if (ignoreTypeface) {
     		ret = null;
     	} else {     		
	        switch (tnsTextTypeface) {
				case 0:
		            ret = Typeface.create(Typeface.DEFAULT, tnsTextStyle);
					break;
				case 1:
		            ret = Typeface.create(Typeface.SANS_SERIF, tnsTextStyle);
					break;
				case 2:
		            ret = Typeface.create(Typeface.SERIF, tnsTextStyle);
					break;
				case 3:
		            ret = Typeface.create(Typeface.MONOSPACE, tnsTextStyle);
					break;
				default: 
					throw new RuntimeException("SecTripNameStyleSpan|1");
			 }
     	}
     	return ret;
	}
}
