/*
 * Runs CustomHtml under Robolectric to check that its bold, tt-font and font-color markup becomes
 * the matching span over exactly the right text, and that fromSimpleTns still attaches a
 * PrimTripNameStyleSpan when the name is empty.
 */
package com.bellenor.tt.transit.android.style;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.bellenor.tt.cg.an.cmn.CmnTrips;

@RunWith(RobolectricTestRunner.class)
public class CustomHtmlTest {
	@Test
	public void tagsBecomeSpans() {
		// The \n between A and B stays a newline in the plain text, as the first assertion
		// expects, so span offsets count it.
		String html = CustomHtml.getBoldTag("A") + "\n" + CustomHtml.getTtFontHtmlTag("B") + " <font color=\"#ff0000\">C</font>";
		Spanned s = CustomHtml.fromHtmlWithCustomSpans(RuntimeEnvironment.getApplication(), html);

		assertEquals("A\nB C", s.toString());
		// Each getSpans(...)[0] takes the first span of its type; if none was made, the index
		// throws instead of failing an assertion.
		StyleSpan bold = s.getSpans(0, s.length(), StyleSpan.class)[0];
		assertEquals(Typeface.BOLD, bold.getStyle());
		assertEquals("A", s.subSequence(s.getSpanStart(bold), s.getSpanEnd(bold)).toString());
		CustomTypefaceSpan ttFont = s.getSpans(0, s.length(), CustomTypefaceSpan.class)[0];
		assertEquals("B", s.subSequence(s.getSpanStart(ttFont), s.getSpanEnd(ttFont)).toString());
		ForegroundColorSpan color = s.getSpans(0, s.length(), ForegroundColorSpan.class)[0];
		// "#ff0000" parses to opaque red, which equals Color.RED.
		assertEquals(Color.RED, color.getForegroundColor());
		assertEquals("C", s.subSequence(s.getSpanStart(color), s.getSpanEnd(color)).toString());
	}

	@Test
	public void emptyTripNameKeepsItsStyle() {
		// an empty name built at run time, as one read from data, is not the "" literal
		CmnTrips.TripNameStyle tns = new CmnTrips.TripNameStyle(0, 12f, Color.BLACK, Typeface.NORMAL, CmnTrips.TripNameStyle.TYPE_FACE_NORMAL);
		Spanned s = CustomHtml.fromSimpleTns(RuntimeEnvironment.getApplication(), new String(), false, tns, "");
		// Exactly one span must be attached even though the text is empty, so a zero-length span
		// is expected.
		assertEquals(1, s.getSpans(0, s.length(), PrimTripNameStyleSpan.class).length);
	}
}
