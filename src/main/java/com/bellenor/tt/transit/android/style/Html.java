/*
 * Converts an HTML string to styled text. TagSoup parses the source and feeds a Converter, which
 * appends text to one SpannableStringBuilder and keeps a stack of open tags. At each end tag, the
 * span opened by the matching start tag is laid over the text written in between. At every start
 * and end tag the caller's tag handler is asked first, and a tag it takes gets no built-in
 * handling.
 */
package com.bellenor.tt.transit.android.style;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

import java.io.IOException;
import java.io.StringReader;
import java.util.Stack;

import org.ccil.cowan.tagsoup.HTMLSchema;
import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Html to Spanned, like android.text.Html, except that the tag handler sees each tag with its
 * attributes before the built-in handling and tells whether it took the tag.
 */
public class Html {

	public interface ImageGetter {
		Drawable getDrawable(String source);
	}

	/**
	 * Both methods return true when they take the tag. They must answer alike for a tag's start
	 * and end, since only start tags they don't take push onto the stack that end tags pop.
	 */
	public interface TagHandler {
		boolean handleStartTag(String tag, Attributes attributes, Editable output, XMLReader xmlReader);
		boolean handleEndTag(String tag, Editable output, XMLReader xmlReader);
	}

	/**
	 * One schema is shared by every call; each call builds its own parser and converter.
	 */
	private static final HTMLSchema SCHEMA = new HTMLSchema();

	public static Spanned fromHtml(String source) {
		return fromHtml(source, null, null);
	}

	public static Spanned fromHtml(String source, ImageGetter imageGetter, TagHandler tagHandler) {
		Parser parser = new Parser();
		try {
			parser.setProperty(Parser.schemaProperty, SCHEMA);
			Converter c = new Converter(parser, imageGetter, tagHandler);
			parser.setContentHandler(c);
			parser.parse(new InputSource(new StringReader(source)));
			return c.out;
		} catch (IOException | SAXException e) {
			throw new RuntimeException(e);
		}
	}

	private static class Converter extends DefaultHandler {
		private final SpannableStringBuilder out = new SpannableStringBuilder();
		private final XMLReader reader;
		private final ImageGetter imageGetter;
		private final TagHandler tagHandler;
		// start offset and span of each open tag not taken by the tag handler
		private final Stack<Object[]> open = new Stack<Object[]>();

		Converter(XMLReader reader, ImageGetter imageGetter, TagHandler tagHandler) {
			this.reader = reader;
			this.imageGetter = imageGetter;
			this.tagHandler = tagHandler;
		}

		@Override
		public void startElement(String uri, String tag, String qName, Attributes a) {
			if (tagHandler != null && tagHandler.handleStartTag(tag, a, out, reader))
				return;
			Object span = null;
			if (tag.equalsIgnoreCase("br")) {
				out.append('\n');
			} else if (tag.equalsIgnoreCase("p") || tag.equalsIgnoreCase("div")) {
				newLine();
			} else if (tag.equalsIgnoreCase("b") || tag.equalsIgnoreCase("strong")) {
				span = new StyleSpan(Typeface.BOLD);
			} else if (tag.equalsIgnoreCase("i") || tag.equalsIgnoreCase("em")) {
				span = new StyleSpan(Typeface.ITALIC);
			} else if (tag.equalsIgnoreCase("u")) {
				span = new UnderlineSpan();
			} else if (tag.equalsIgnoreCase("a") && a.getValue("", "href") != null) {
				span = new URLSpan(a.getValue("", "href"));
			} else if (tag.equalsIgnoreCase("font") && a.getValue("", "color") != null) {
				// An unparsable color drops only the span; the text inside still shows.
				try {
					span = new ForegroundColorSpan(Color.parseColor(a.getValue("", "color")));
				} catch (IllegalArgumentException e) {
					span = null;
				}
			} else if (tag.equalsIgnoreCase("img") && imageGetter != null) {
				String src = a.getValue("", "src");
				Drawable d = imageGetter.getDrawable(src);
				if (d != null) {
					// U+FFFC stands in for the image, and the ImageSpan covers just that one
					// character. With no drawable, nothing is added.
					out.append('\uFFFC');
					out.setSpan(new ImageSpan(d, src), out.length() - 1, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			// Every start tag not taken pushes an entry, even br, p or img with a null span, so
			// each end tag pops the entry of its own start.
			open.push(new Object[] { out.length(), span });
		}

		@Override
		public void endElement(String uri, String tag, String qName) {
			if (tagHandler != null && tagHandler.handleEndTag(tag, out, reader))
				return;
			Object[] o = open.pop();
			int start = (Integer)o[0];
			// For <b>hi</b> at the start of the text the entry holds offset 0, and the bold span
			// covers 0 to 2. A tag that encloses no text gets no span.
			if (o[1] != null && start < out.length())
				out.setSpan(o[1], start, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			if (tag.equalsIgnoreCase("p") || tag.equalsIgnoreCase("div"))
				newLine();
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			// runs of white space become one space, as in a browser
			for (int i = start; i < start + length; i++) {
				char c = ch[i];
				if (c == ' ' || c == '\n' || c == '\r' || c == '\t') {
					int len = out.length();
					// At the start of the text the previous character counts as a line break, so
					// leading white space is dropped. A blank, a line break and a tab between two
					// letters leave one space.
					char prev = len == 0 ? '\n' : out.charAt(len - 1);
					if (prev != ' ' && prev != '\n')
						out.append(' ');
				} else {
					out.append(c);
				}
			}
		}

		/**
		 * p and div call this at both start and end. It adds a line break only after text that
		 * doesn't already end in one, so nested blocks don't stack empty lines.
		 */
		private void newLine() {
			if (out.length() > 0 && out.charAt(out.length() - 1) != '\n')
				out.append('\n');
		}
	}
}
