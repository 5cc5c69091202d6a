/*
 * Replaces a run of text with the primary trip name drawn in its own paint, followed by an
 * optional suffix in a separate typeface and accompanied by an optional tinted icon placed left of
 * the text or above it. The constructor fixes the paints and icon metrics from a TripNameStyle.
 * getSize reports the width and line metrics, and draw paints at the positions those metrics
 * imply. Both start with resolveFontSize, which resets the shared paint sizes and the suffix
 * width, so the width and ellipsis math that follows sees the size for the current call.
 */
package com.bellenor.tt.transit.android.style;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;

import com.bellenor.tt.cg.an.cmn.CmnTrips;
import com.bellenor.tt.transit.android.utils.BitmapUtils;
import com.bellenor.tt.transit.android.utils.ViewUtils;

public class PrimTripNameStyleSpan extends ReplacementSpan implements IHtmlTagSpan {

	private static final String TAG = "PrimTripNameStyleSpan";
	/**
	 * Sizes below this count as unset, and the span then uses the size of the paint it is laid out
	 * with.
	 */
	private static final int MIN_TEXT_SIZE = 3;
	
	private final CmnTrips.TripNameStyle style;
	/**
	 * When true and an icon exists, the icon sits above the text and the width is the larger of
	 * the two. Otherwise the icon sits left of the text and the widths add up.
	 */
	private final boolean textBelowForegIcon;
	private final String ttFontSuffix;
		
	private final TextPaint paint;  
	/**
	 * Not final because resolveFontSize remeasures it whenever the text size changes.
	 */
	private float ttFontSuffixWidth;
 	private final TextPaint paintTtFontSuffix;

 	private final BitmapDrawable foregIconDrawable;
 	private final int foregIconDescent;
    private final int foregIconAscent;
 	private final int foregIconTop;  
    private final int foregIconBottom; 
    
	public PrimTripNameStyleSpan(CmnTrips.TripNameStyle style, boolean textBelowForegIcon, String ttFontSuffix, Context context) {
		this.style = style;
		this.textBelowForegIcon = textBelowForegIcon;
		this.ttFontSuffix = ttFontSuffix;
				
		this.paint = new TextPaint();		
		// A smaller size leaves the default size here, and resolveFontSize later substitutes the
		// layout paint's size.
		if (style.getPrimTextSize() >= MIN_TEXT_SIZE) {			
			paint.setTextSize(style.getPrimTextSize());
		}
    	paint.setColor(style.getPrimTextColor());
    	paint.setStyle(Paint.Style.FILL);
    	paint.setAntiAlias(true);

        Typeface typeface;
		// Codes 0 to 3 pick default, sans-serif, serif or monospace. Any other code makes
		// construction fail with a RuntimeException.
		switch (style.getPrimTextTypeface()) {
			case 0:
	            typeface = Typeface.create(Typeface.DEFAULT, style.getPrimTextStyle());
				break;
			case 1:
	            typeface = Typeface.create(Typeface.SANS_SERIF, style.getPrimTextStyle());
				break;
			case 2:
	            typeface = Typeface.create(Typeface.SERIF, style.getPrimTextStyle());
				break;
			case 3:
	            typeface = Typeface.create(Typeface.MONOSPACE, style.getPrimTextStyle());
				break;
			default: 
				throw new RuntimeException(TAG+"|1");
		}
        paint.setTypeface(typeface);        
             
        // Without a suffix there is no second paint and zero width is reserved. draw and
        // resolveFontSize check paintTtFontSuffix for null before using it.
        if (TextUtils.isEmpty(ttFontSuffix)) {
        	this.paintTtFontSuffix = null;
        	this.ttFontSuffixWidth = 0;
        } else {
        	this.paintTtFontSuffix = new TextPaint(paint);
        	paintTtFontSuffix.setTypeface(CustomHtml.getTtFontTypeface(context));
        	this.ttFontSuffixWidth = paintTtFontSuffix.measureText(ttFontSuffix);
        }
        
		if (style.getForegIcon() != null) {
			foregIconDrawable = BitmapUtils.getColoredDrawable(context, style.getForegIcon(), style.getForegIconColorFilter());
			foregIconDescent = ViewUtils.getPixelsFromDp(context, 2);
    		// Icon metrics are relative to the baseline. The icon hangs 2 dp below it and its
    		// ascent sits 2 dp under its top. For a 48 px icon where 2 dp is 4 px, this gives
    		// descent 4, top -44, ascent -40 and bottom 4.
    		foregIconAscent = -(foregIconDrawable.getIntrinsicHeight() - foregIconDescent - ViewUtils.getPixelsFromDp(context, 2));
    		foregIconTop = -(foregIconDrawable.getIntrinsicHeight() - foregIconDescent);
    		foregIconBottom = foregIconDescent;
		} else {
			foregIconDrawable = null;
			foregIconDescent = 0;
    		foregIconAscent = 0;
    		foregIconTop = 0;
    		foregIconBottom = 0;
		}
	}

	@Override
	public int getSize(Paint p, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // Must run first: it sets the paint and suffix sizes for this run, and
        // getPrimaryTextToDraw reads the suffix width it recomputes.
        final FontMetricsInt actFm = resolveFontSize(p, end - start); 
		
		String sText = getPrimaryTextToDraw(text, start, end);
		float ret = paint.measureText(sText);
		ret += getTtFontSuffixWidthToReserve(end - start);
                   
        // fm is null when only the width is wanted. Style padding pushes top up and bottom down,
        // while ascent and descent stay those of the text.
        if (fm != null) {
        	fm.top = actFm.top;
            fm.top -= style.getPaddingTop();
            fm.ascent = actFm.ascent;
            fm.descent = actFm.descent;
            fm.bottom = actFm.bottom;
            fm.bottom += style.getPaddingBottom(); 
        }
        
        if (foregIconDrawable != null) {
        	if (textBelowForegIcon) {
        		// With the icon above, top and ascent grow by the icon height plus the gap between
        		// icon and text.
        		ret = Math.max(ret, foregIconDrawable.getIntrinsicWidth());
        		if (fm != null) {
        			fm.top += foregIconTop - style.getForegIconPrimTextPaddingTop();
        			fm.ascent += foregIconAscent - style.getForegIconPrimTextPaddingTop();
        		}
        	} else {
        		ret += foregIconDrawable.getIntrinsicWidth();
        		// The gap is added only when there is visible text, which matches how draw
        		// computes textX.
        		if (!TextUtils.isEmpty(sText)) ret += style.getForegIconPrimTextPaddingLeft();
        		if (fm != null) {
        			// This offset centers the icon's ascent on the text's ascent. For example, a
        			// text ascent of -30 and an icon ascent of -40 give 5, so fm.ascent becomes
        			// min(-30, -35) = -35.
        			int foregIconY = (actFm.ascent - foregIconAscent) / 2; // na stred
	        		
        			fm.top = Math.min(fm.top, foregIconTop + foregIconY - style.getPaddingTop());
					fm.ascent = Math.min(fm.ascent, foregIconAscent + foregIconY);
		        	fm.descent = Math.max(fm.descent, foregIconDescent + foregIconY);
		        	fm.bottom = Math.max(fm.bottom, foregIconBottom + foregIconY + style.getPaddingBottom());
        		}
        	}
        }
        
        ret += primTripNameStylePaddingWidth();
        
    	// Adding 0.5 before the cast rounds a non-negative width to the nearest pixel, so 41.6
    	// becomes 42.
    	return (int)(ret+0.5f);
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint originalPaint) {
		final FontMetricsInt actFm = resolveFontSize(originalPaint, end - start);
			
		String sText = getPrimaryTextToDraw(text, start, end);
			
    	float width = paint.measureText(sText);

    	if (foregIconDrawable != null) {
			float textX = 0;
			float imageX = 0;
			float imageY = 0;
			
    		if (textBelowForegIcon) {
    			// Centering uses the reserved suffix width, so it agrees with the width getSize
    			// reported.
    			float textWidth = width + getTtFontSuffixWidthToReserve(end - start);
    			float imageWidth = foregIconDrawable.getBounds().width();
    			// The narrower of text and icon is centered in the wider one. Text 60 wide under a
    			// 40 wide icon puts the icon at x 10.
    			if (textWidth > imageWidth) {
        			textX = 0;
        			imageX = (textWidth - imageWidth) / 2;
    			} else {
        			textX = (imageWidth - textWidth) / 2;
        			imageX = 0;
    			}
    			
    			imageY = actFm.top - style.getForegIconPrimTextPaddingTop();
    		} else {    			
    	    	// The text starts after the icon, plus the gap only when the text is non-empty.
    	    	textX = foregIconDrawable.getBounds().width() + (TextUtils.isEmpty(sText) ? 0 : style.getForegIconPrimTextPaddingLeft());
        		
    	    	imageY = (actFm.ascent - foregIconAscent) / 2;
    		}
    		
    		// restore undoes the translates below, so later drawing on this canvas is not shifted.
    		canvas.save();
    		{
    			// Moves the origin to the left padding and to the baseline lifted by the bottom
    			// padding, so the text is drawn at y 0.
    			canvas.translate(style.getPaddingLeft() + x, (float)y - style.getPaddingBottom());
		   		canvas.drawText(sText, 
		   				textX, 
    					0,
    					paint);	
        		
		   		if (paintTtFontSuffix != null) {
			   		canvas.drawText(ttFontSuffix, 
			   				textX + width, 
	    					0,
	    					paintTtFontSuffix);
		   		}
	   	    	
    			// Translates add up: the icon's top-left ends at the text origin plus imageX,
    			// imageY and foregIconTop, which lifts the icon by its height less its descent.
    			canvas.translate(imageX, imageY + foregIconTop);
	   	    	foregIconDrawable.draw(canvas);
    		}
    		canvas.restore();
    	} else {
			int actFmDescentOrigX = style.getPaddingLeft();				
			int actFmDescentOrigY = (int)style.getPaddingBottom(); 
    		canvas.drawText(sText,
    				x + actFmDescentOrigX, 
    				(float)y - actFmDescentOrigY, 
    				paint);
    		
    		if (paintTtFontSuffix != null) {
    			canvas.drawText(ttFontSuffix, 
		   				x + actFmDescentOrigX + width, 
    					(float)y - actFmDescentOrigY, 
    					paintTtFontSuffix);
    		}
    	}		
	}	
	
	private FontMetricsInt resolveFontSize(Paint originalPaint, int textLength) {  		
        // The style size is used only when it is at least MIN_TEXT_SIZE and the run is non-empty.
        // Otherwise the caller's paint size is kept.
        float textSize = style.getPrimTextSize() < MIN_TEXT_SIZE || textLength <= 0 ? originalPaint.getTextSize() : style.getPrimTextSize();
		paint.setTextSize(textSize);
		if (paintTtFontSuffix != null) {
			paintTtFontSuffix.setTextSize(textSize);
			// The suffix width changes with the text size, so it is remeasured here and later read
			// by getSize, draw and getPrimaryTextToDraw.
			ttFontSuffixWidth = paintTtFontSuffix.measureText(ttFontSuffix);
		}
		FontMetricsInt ret = paint.getFontMetricsInt();		
		return ret;
    }
	
	private float getTtFontSuffixWidthToReserve(int primTextLen) {
		// Below an icon, runs of up to 2 characters reserve nothing, runs of 3 reserve half and
		// longer runs reserve the full suffix width; with a 20 px suffix, a 3-character name
		// reserves 10. In every other layout the full width is reserved.
		return textBelowForegIcon && foregIconDrawable != null ? (primTextLen <= 2 ? 0 : primTextLen <= 3 ? ttFontSuffixWidth/2 : ttFontSuffixWidth) : ttFontSuffixWidth;
	}
	
	private int primTripNameStylePaddingWidth() {
		return style.getPaddingLeft() + style.getPaddingRight();
	}
	
	private String getPrimaryTextToDraw(CharSequence text, int start, int end) {
		final String ret;
		if (style.getPrimTextMaxWidth() > 0) {			
			// The limit is the style maximum (doubled plus the icon gap when the icon is beside
			// the text) minus the paddings and suffix. With maximum 40, paddings 2 and 2 and
			// suffix 10, this gives 26 below the icon, or 70 beside it with a 4 px gap.
			int maxWidth = (int)((textBelowForegIcon ? style.getPrimTextMaxWidth() : style.getPrimTextMaxWidth()*2+style.getForegIconPrimTextPaddingLeft()) 
					- (style.getPaddingLeft()+ttFontSuffixWidth + style.getPaddingRight()));  
			ret = TextUtils.ellipsize(
				text.subSequence(start, end).toString(), 
				paint, 
				maxWidth, 
				style.getPrimTextEllipsize()).toString();
		} else {
			ret = text.subSequence(start, end).toString();
		}
		// A run holding only a no-break space (char 160) counts as empty, which also drops the gap
		// next to the icon.
		return ret.equals(String.valueOf((char)160)) ? "" : ret;
	}
}
