/*
 * Renders timetable text as styled Spanned text in two stages. Static helpers build HTML strings
 * with span tags whose class attribute (ttfont, ptns, ptns2, stns) names a custom style, and
 * fromHtmlWithCustomSpans parses that markup through Html.fromHtml with a CustomTagHandler. At
 * each recognized start tag the handler drops a zero-length marker span, and at the end tag it
 * stretches the newest open marker of that kind over the text in between, using a stack so each
 * end tag knows which kind it closes. Style indexes written into the id attribute are turned back
 * into TripNameStyle objects by a TripNameStyleGetter, so the numbering used when building must
 * match the getter used when parsing.
 */
package com.bellenor.tt.transit.android.style;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;

import com.bellenor.tt.cg.an.cmn.CmnGroupFunc;
import com.bellenor.tt.cg.an.cmn.CmnTrips;
import com.bellenor.tt.cg.an.lib.utils.ColorUtils;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.XMLReader;

@SuppressWarnings("unused")
public class CustomHtml {

	public static final String TAG_LINE_BREAK = "<BR />";
	/**
	 * Code point 160 is the no-break space, so text joined with it does not wrap at that point.
	 */
	public static final char HARD_SPACE = (char)160;
	
	private static final String SPAN_TAG = "span";
	/**
	 * The class attribute selects which custom span the tag handler builds; the type values below
	 * are matched case-insensitively.
	 */
	private static final String SPAN_ATTR_TYPE_NAME = "class";
	private static final String SPAN_ATTR_TYPE_TT_FONT = "ttfont";
	private static final String SPAN_ATTR_TYPE_PRIM_TNS = "ptns";
	private static final String SPAN_ATTR_TYPE_SEC_TNS = "stns";
	private static final String SPAN_ATTR_TYPE_PRIM_SIMPLE_TNS = "ptns2";
	private static final String SPAN_ATTR_TNS_IND = "id";
	private static final String SPAN_ATTR_IGNORE_TYPEFACE = "igtf";
	private static final String SPAN_ATTR_PRIM_TEXT_NAME = "dir";
	private static final String SPAN_ATTR_PRIM_TEXT_TO_RIGHT = "1";
	/**
	 * Loaded from the bundled asset on the first request and reused for every later call, whatever
	 * Context is passed then.
	 */
	private static Typeface ttFontTypeface;
	
    public static Typeface getTtFontTypeface(Context context) {
    	if (ttFontTypeface == null)
    		ttFontTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Timetable.ttf");
    	return ttFontTypeface;
    }

    public static String getHardSpaces(int count) {
		StringBuilder ret = new StringBuilder();
		for (int i = 0; i < count; i++) {
			ret.append(HARD_SPACE);
		}
		return ret.toString();
    }

    // hard spaces, with the last one being a normal (breakable) space
    public static String getHardSpaces2(int count) {
		StringBuilder ret = new StringBuilder();
		for (int i = 0; i < count; i++) {
			// For count 3 this yields two no-break spaces and then one ordinary space, so a line
			// may break only after the run; count 1 gives a single ordinary space, and count 0 or
			// less gives an empty string.
			ret.append(i == count-1 ? " " : HARD_SPACE);
		}
		return ret.toString();
    }

    // timetable font glyphs live in the private use area starting at U+F000
    public static char getTtFontChar(int code) {
    	// For example code 0x21 gives U+F021; codes of 0x1000 or more overflow the char cast and
    	// wrap around.
    	return (char)(0xF000 + code);
    }
    
    public static String getTtFontHtmlTag(int code) {
    	return getTtFontHtmlTag(Character.toString(getTtFontChar(code)));
    }

    public static String getTtFontHtmlTag(String text) {
    	return "<span class=\"ttfont\">" + text + "</span>";
    }
    
    public static String getFontColorTag(String text, int color) {
    	return "<font color=\"" + ColorUtils.getHtmlColor(color) + "\">" + text + "</font>";
    }

    public static String getBoldTag(String text) {
    	return "<b>" + text + "</b>";
    }
    
    public static String getImgTag(String srcAttr) {
    	return "<img src=\"" + srcAttr + "\" />";
    }

    /**
     * Takes only notes with flag bit 1, separated by spaces; a note with a timetable-font
     * character adds that glyph, plus its symbol when flag bit 4 is also set, otherwise just its
     * symbol. The whole run goes into one ttfont span, and no qualifying note gives an empty
     * string.
     */
    public static String getNotesSymbols(List<? extends CmnGroupFunc.Note> notes) {
    	StringBuilder ret = new StringBuilder();
    	for(CmnGroupFunc.Note n : notes) {
    		if ((n.getFlags() & 1) != 0) {
    			if (ret.length() > 0)
    				ret.append(' ');
    			if (n.getTtFontChar() != 0) {
    				ret.append(getTtFontChar(n.getTtFontChar()));
    				if ((n.getFlags() & 4) != 0)
    					ret.append(n.getSymbol());
    			}
    			else
    				ret.append(n.getSymbol());
    		}
    	}
    	return ret.length() > 0 ? getTtFontHtmlTag(ret.toString()) : "";
    }

    /**
     * Builds the bare suffix that getPrimTripNameStyleTag stores in its ttfont attribute. With
     * onlySymbolsShownEverywhere false every note is taken, otherwise only notes with both flag
     * bits 1 and 0x10; one space goes before the first symbol only, so later symbols are joined
     * directly.
     */
    public static String getNotesSymbolTtFontSuffix(List<? extends CmnGroupFunc.Note> notes, boolean onlySymbolsShownEverywhere) {
		StringBuilder ret = new StringBuilder();
		for(CmnGroupFunc.Note n : notes) {
			if (((n.getFlags() & 1) != 0 && (n.getFlags() & 0x10) != 0)
					|| !onlySymbolsShownEverywhere )
			{
				if (ret.length() == 0)
					ret.append(' ');
				if (n.getTtFontChar() != 0) {
					ret.append(getTtFontChar(n.getTtFontChar()));
					if ((n.getFlags() & 4) != 0)
						ret.append(n.getSymbol());
				}
				else
					ret.append(n.getSymbol());
			}
		}
		return ret.toString();
    }

    /**
     * dir="1" is written only when the text is not below the foreground icon, and the ttfont
     * attribute only for a non-empty suffix. Empty text becomes one no-break space so the span
     * still covers a character, since the end handler drops spans that cover nothing.
     */
    public static String getPrimTripNameStyleTag(String text, int styleInd, boolean textBelowForegIcon, String ttFontSuffix) {
    	return "<span class=\"" + SPAN_ATTR_TYPE_PRIM_TNS + "\" " +
    			SPAN_ATTR_TNS_IND + "=\"" + styleInd + "\" " +
    			(textBelowForegIcon ? "" : SPAN_ATTR_PRIM_TEXT_NAME + "=\"" + SPAN_ATTR_PRIM_TEXT_TO_RIGHT + "\" ") +
    			(TextUtils.isEmpty(ttFontSuffix) ? "" : SPAN_ATTR_TYPE_TT_FONT + "=\"" + ttFontSuffix + "\" ") + ">" +
    			("".equals(text) ? HARD_SPACE : text) + "</" + SPAN_TAG + ">";
    }

    public static String getPrimTripNameStyleSimpleTag(String text, int styleInd) {
    	return "<span class=\"" + SPAN_ATTR_TYPE_PRIM_SIMPLE_TNS + "\" " +
    			SPAN_ATTR_TNS_IND + "=\"" + styleInd + "\" >" +
    			text + "</span>";
    }

    public static String getSecTripNameStyleTag(String text, int styleInd, boolean ignoreTypeface) {
    	return "<span class=\"" + SPAN_ATTR_TYPE_SEC_TNS + "\" " +
    			SPAN_ATTR_TNS_IND + "=\"" + styleInd + "\" " + (ignoreTypeface ? SPAN_ATTR_IGNORE_TYPEFACE + "=\"1\"" : "") + ">" +
    			text + "</" + SPAN_TAG + ">";
    }

    /**
     * Both halves share styleInd; with showSecWithPrimText false the primary span holds only a
     * no-break space, and the space pair between them lets the line break before the name.
     */
    public static String getTripLongNameHtml(CmnTrips.TripName name, int styleInd, boolean showSecWithPrimText) {
    	return 	getPrimTripNameStyleTag(showSecWithPrimText ? name.getAbbrev() : "", styleInd, false, "") +
    			getHardSpaces2(2) +
    			getSecTripNameStyleTag(name.getName(), styleInd, false);
    }

    /**
     * Vehicles with an icon each get their own ptns span whose id is their list index, while
     * consecutive icon-less vehicles with equal styles merge into one ptns2 span whose id is the
     * first vehicle's index. Example: icon-less A and B of one style, then icon vehicle C, give a
     * ptns2 span with id 0 holding A and B, then a ptns span with id 2 for C.
     */
    public static String getPoiVehiclesHtml(List<? extends CmnTrips.PoiVehicle> poiVehicles) {
		StringBuilder result = new StringBuilder();
		int index = 0;
		// The pending merged run: its style, its text and its id; tnsPrev null means no run is
		// pending.
		CmnTrips.TripNameStyle tnsPrev = null;
		StringBuilder tnsPrevB = new StringBuilder();
		int tnsPrevInd = -1;
		// lower 3 bits of the vehicle flags give the number of spaces before it
		for (CmnTrips.PoiVehicle p : poiVehicles) {
			if (p.getStyle().getBackgIcon() != null || p.getStyle().getForegIcon() != null) {
				if (tnsPrev != null) {
					result.append(getPrimTripNameStyleSimpleTag(tnsPrevB.toString(), tnsPrevInd));
					tnsPrev = null;
				}
				// No separator goes before the very first output; otherwise flags 2, for example,
				// add one no-break space and one breakable space.
				result.append( (result.length() > 0 ? getHardSpaces2(p.getFlags() & 7) : "") + getPrimTripNameStyleTag(p.getName(), index, false, "") );
			}
			else {
				// Styles are compared with equals, so a run continues only while consecutive
				// vehicles have equal styles.
				if (tnsPrev != null && !p.getStyle().equals(tnsPrev)) {
					result.append(getPrimTripNameStyleSimpleTag(tnsPrevB.toString(), tnsPrevInd));
					tnsPrev = null;
				}
				if (tnsPrev == null) {
					tnsPrev = p.getStyle();
					tnsPrevB.setLength(0);
					// The check looks at result, not the run buffer, so a run that starts the
					// output gets no leading spaces.
					tnsPrevB.append( (result.length() > 0 ? getHardSpaces2(p.getFlags() & 7) : "") + p.getName());
					tnsPrevInd = index;
				}
				else {
					tnsPrevB.append(getHardSpaces2(p.getFlags() & 7) + p.getName());
				}
			}
			index++;
		}
		if (tnsPrev != null)
			result.append(getPrimTripNameStyleSimpleTag(tnsPrevB.toString(), tnsPrevInd));
		return result.toString();
    }

    public static Spanned fromHtmlWithCustomSpans(Context context, String source)
    {
    	return fromHtmlWithCustomSpans(context, source,  (Html.ImageGetter)null);
    }

	public static Spanned fromHtmlWithCustomSpans(Context context, String source, Html.ImageGetter imageGetter)
    {
    	return fromHtmlWithCustomSpans(context, source, imageGetter, (TripNameStyleGetter)null);
    }

	public static Spanned fromHtmlWithCustomSpans(Context context, String source, Html.ImageGetter imageGetter, TripNameStyleGetter tripNameStyleGetter)
    {
    	return fromHtmlWithCustomSpans(context, source, imageGetter, tripNameStyleGetter, null);
    }
    
	public static Spanned fromHtmlWithCustomSpans(final Context context, String source, Html.ImageGetter imageGetter, final CmnTrips.TripNameStyle tns)
    {
    	// Only id 0 resolves to tns; any other id yields null.
    	return fromHtmlWithCustomSpans(context, source, imageGetter, new TripNameStyleGetter() {
			@Override
			public CmnTrips.TripNameStyle getTripNameStyle(int ind) {
				return ind == 0 ? tns : null;
			}
		}, null);
    }

	public static Spanned fromHtmlWithCustomSpans(final Context context, String source, Html.ImageGetter imageGetter, final ImmutableList<CmnTrips.TripNameStyle> styles)
    {
    	return fromHtmlWithCustomSpans(context, source, imageGetter, new TripNameStyleGetter() {
			@Override
			public CmnTrips.TripNameStyle getTripNameStyle(int ind) {
				// Ids outside the list resolve to null instead of throwing.
				return ind >= 0 && ind < styles.size() ? styles.get(ind) : null;
			}
		}, null);
    }
	
	public static Spanned fromHtmlWithCustomSpans(Context context, String source, Html.ImageGetter imageGetter, TripNameStyleGetter tripNameStyleGetter, Html.TagHandler tagHandler) 
	{
        // Newlines are replaced with TAG_LINE_BREAK so they reach the parser as explicit breaks,
        // and the indexOf check skips the replace when there are none. A fresh CustomTagHandler is
        // made per call because it holds the span stack for this one parse.
        return SpannedString.valueOf(Html.fromHtml(source.indexOf('\n') >= 0 ? source.replace("\n", TAG_LINE_BREAK) : source, imageGetter, new CustomTagHandler(context, tripNameStyleGetter, tagHandler)));
    }
	
	public static Spanned fromSimpleTns(Context context, String plainText, boolean textBelowForegIcon, CmnTrips.TripNameStyle tns, String ttFontSuffix) {
		// The single span uses id 0, which the TripNameStyle overload resolves to tns.
		return fromHtmlWithCustomSpans(context, getPrimTripNameStyleTag(plainText, 0, textBelowForegIcon, ttFontSuffix), null, tns);
    }

	public static Spanned fromSimpleTns(Context context, String plainText, boolean textBelowForegIcon, CmnTrips.TripNameStyle tns, ImmutableList<CmnGroupFunc.Note> notes, boolean onlySymbolsShownEverywhere) {
		String ttFontSuffix = getNotesSymbolTtFontSuffix(notes, onlySymbolsShownEverywhere);
		return fromSimpleTns(context, plainText, textBelowForegIcon, tns, ttFontSuffix);
    }

	public static Spanned fromSimpleTnsSecondary(Context context, String plainText, CmnTrips.TripNameStyle tns, boolean ignoreTypeface) {
		return fromHtmlWithCustomSpans(context, getSecTripNameStyleTag(plainText, 0, ignoreTypeface), null, tns);
    }

	public static Spanned fromPoiVehicles(Context context, final List<? extends CmnTrips.PoiVehicle> poiVehicles) {
		return fromPoiVehicles(context, poiVehicles, getPoiVehiclesHtml(poiVehicles));
    }

	public static Spanned fromPoiVehicles(Context context, final List<? extends CmnTrips.PoiVehicle> poiVehicles, String text) {
		// Ids in the text are used as indexes into poiVehicles, as getPoiVehiclesHtml numbers
		// them, so a caller-supplied text must follow the same numbering.
		Spanned ret = fromHtmlWithCustomSpans(context, text, null, new TripNameStyleGetter() {
			@Override
			public CmnTrips.TripNameStyle getTripNameStyle(int ind) {
				return poiVehicles.get(ind).getStyle();
			}
		});
		return ret;
    }
	
	public interface TripNameStyleGetter {
		CmnTrips.TripNameStyle getTripNameStyle(int ind);
	}
	
	private static class CustomTagHandler implements Html.TagHandler {

		private final Context context;
		/**
		 * One entry per open span tag, including null entries for span classes handled elsewhere,
		 * so each end tag pops the entry of its own start tag.
		 */
		private final Stack<IHtmlTagSpan> spansStack = new Stack<IHtmlTagSpan>();
		private final TripNameStyleGetter tripNameStyleGetter;
		private final Html.TagHandler providedTagHandler;
		
		public CustomTagHandler(Context context, TripNameStyleGetter tripNameStyleGetter, Html.TagHandler providedTagHandler) {
			this.context = context;
			this.tripNameStyleGetter = tripNameStyleGetter;
			this.providedTagHandler = providedTagHandler;
		}
		
		@Override
		public boolean handleStartTag(String tag, Attributes attributes, Editable output, XMLReader xmlReader) {
			boolean handled = true;
    		IHtmlTagSpan spanTag;
			if (tag.equalsIgnoreCase(SPAN_TAG)) {
    			final String type = attributes.getValue("", SPAN_ATTR_TYPE_NAME);

    			if (SPAN_ATTR_TYPE_TT_FONT.equalsIgnoreCase(type))
    				spansStack.push(processTtFontStart(output));
        		else if (SPAN_ATTR_TYPE_PRIM_TNS.equalsIgnoreCase(type))
        			spansStack.push(processPrimTripNameStyleStart(output, attributes));
        		else if (SPAN_ATTR_TYPE_PRIM_SIMPLE_TNS.equalsIgnoreCase(type))
        			spansStack.push(processPrimTripNameStyleSimpleStart(output, attributes));
        		else if (SPAN_ATTR_TYPE_SEC_TNS.equalsIgnoreCase(attributes.getValue("", SPAN_ATTR_TYPE_NAME)))
        			spansStack.push(processSecTripNameStyleStart(output, attributes));
        		else {
        			// placeholder so that the matching end tag pops the right entry
        			spanTag = null;
        			spansStack.push(spanTag);
        			if (providedTagHandler == null || !providedTagHandler.handleStartTag(tag, attributes, output, xmlReader))
        				handled = false;
        		}
    		}
			else {
    			if (providedTagHandler == null || !providedTagHandler.handleStartTag(tag, attributes, output, xmlReader))
    				handled = false;
    		}
			return handled;
		}

		@Override
		public boolean handleEndTag(String tag, Editable output, XMLReader xmlReader) {
			boolean handled = true;
			if (tag.equalsIgnoreCase(SPAN_TAG)) {
				// Each span end tag pops exactly one entry, matching the one pushed for its start
				// tag.
				IHtmlTagSpan spanTag = spansStack.pop();

				if (spanTag instanceof CustomTypefaceSpan)
	    			processTtFontEnd(output);
	    		else if (spanTag instanceof PrimTripNameStyleSpan)
	    			processPrimTripNameStyleEnd(output);
	    		else if (spanTag instanceof PrimTripNameStyleSimpleSpan)
	    			processPrimTripNameStyleSimpleEnd(output);
	    		else if (spanTag instanceof SecTripNameStyleSpan)
	    			processSecTripNameStyleEnd(output);
    			else if (spanTag != null)
    				throw new RuntimeException();
	    		else {
	    			if (providedTagHandler == null || !providedTagHandler.handleEndTag(tag, output, xmlReader))
	    				handled = false;
	    		}
			}
    		else {
    			if (providedTagHandler == null || !providedTagHandler.handleEndTag(tag, output, xmlReader))
    				handled = false;
    		}
			return handled;
		}

		/**
		 * A zero-length SPAN_MARK_MARK span records the start offset; text appended later goes
		 * after it, so the end handler can read the start back.
		 */
		private CustomTypefaceSpan processTtFontStart(Editable output) {
			int len = output.length();
			CustomTypefaceSpan ret = new CustomTypefaceSpan("sans-serif", getTtFontTypeface(context));
			output.setSpan(ret, len, len, Spannable.SPAN_MARK_MARK);
			return ret;
		}
		
		/**
		 * Removes the newest open typeface mark and re-attaches it from its start to the current
		 * end with exclusive flags; if nothing was appended since the start tag the span is
		 * dropped. The new flags also keep getLast from matching it again.
		 */
		private void processTtFontEnd(Editable output) {
			int len = output.length();
			Object spanObj = getLast(output, CustomTypefaceSpan.class);
			int where = output.getSpanStart(spanObj);
			output.removeSpan(spanObj);
			if (where != len)
				output.setSpan(spanObj, where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		private PrimTripNameStyleSpan processPrimTripNameStyleStart(Editable output, Attributes attributes) {
			int len = output.length();
			String bTextBelow = attributes.getValue("", SPAN_ATTR_TYPE_TT_FONT);
			// Integer.parseInt makes a missing or non-numeric id throw; dir equal to "1" means
			// text to the right, and the ttfont attribute value is passed on as the suffix.
			PrimTripNameStyleSpan ret = new PrimTripNameStyleSpan(tripNameStyleGetter.getTripNameStyle(Integer.parseInt(attributes.getValue("", SPAN_ATTR_TNS_IND))), !SPAN_ATTR_PRIM_TEXT_TO_RIGHT.equals(attributes.getValue("", SPAN_ATTR_PRIM_TEXT_NAME)), bTextBelow, context);
			output.setSpan(ret, len, len, Spannable.SPAN_MARK_MARK);
			return ret;
		}
		
		private void processPrimTripNameStyleEnd(Editable output) {
			int len = output.length();
			Object spanObj = getLast(output, PrimTripNameStyleSpan.class);
			int where = output.getSpanStart(spanObj);
			output.removeSpan(spanObj);
			if (where != len)
				output.setSpan(spanObj, where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		private PrimTripNameStyleSimpleSpan processPrimTripNameStyleSimpleStart(Editable output, Attributes attributes) {
			int len = output.length();
			PrimTripNameStyleSimpleSpan ret = new PrimTripNameStyleSimpleSpan(tripNameStyleGetter.getTripNameStyle(Integer.parseInt(attributes.getValue("", SPAN_ATTR_TNS_IND))));
			output.setSpan(ret, len, len, Spannable.SPAN_MARK_MARK);
			return ret;
		}
		
		private void processPrimTripNameStyleSimpleEnd(Editable output) {
			int len = output.length();
			Object spanObj = getLast(output, PrimTripNameStyleSimpleSpan.class);
			int where = output.getSpanStart(spanObj);
			output.removeSpan(spanObj);
			if (where != len)
				output.setSpan(spanObj, where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		private SecTripNameStyleSpan processSecTripNameStyleStart(Editable output, Attributes attributes) {
			int len = output.length();
			// Only the exact value "1" of igtf turns on ignoring the typeface.
			SecTripNameStyleSpan ret = new SecTripNameStyleSpan(tripNameStyleGetter.getTripNameStyle(Integer.parseInt(attributes.getValue("", SPAN_ATTR_TNS_IND))), "1".equals(attributes.getValue("", SPAN_ATTR_IGNORE_TYPEFACE)));
			output.setSpan(ret, len, len, Spannable.SPAN_MARK_MARK);
			return ret;
		}
		
		private void processSecTripNameStyleEnd(Editable output) {
			int len = output.length();
			Object spanObj = getLast(output, SecTripNameStyleSpan.class);
			int where = output.getSpanStart(spanObj);
			output.removeSpan(spanObj);
			if (where != len)
				output.setSpan(spanObj, where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		// the most recently opened span of the given kind that is still only a start mark
		@SuppressWarnings("unchecked")
		private Object getLast(Editable text, Class kind) {
        	Object[] objs = text.getSpans(0, text.length(), kind);

            if (objs.length == 0) {
                return null;
            } else {
                for(int i = objs.length;i > 0; i--) {
                    // Closed spans carry SPAN_EXCLUSIVE_EXCLUSIVE, so only marks still awaiting
                    // their end tag match; without one, null is returned.
                    if (text.getSpanFlags(objs[i-1]) == Spannable.SPAN_MARK_MARK) {
                        return objs[i-1];
                    }
                }
                return null;
            }
        }
	}
}
