package com.bellenor.tt.transit.android.style;

/**
 * Marks the spans that CustomHtml opens for its own span tags.
 */
public interface IHtmlTagSpan {
}
