/*
 * Scroll and size change listeners; each gets the new values first, then the old ones.
 */
package com.bellenor.tt.cg.an.lib.view;

public class Common {
	public interface OnScrollChangedListener {
		void onScrollChanged(int l, int t, int oldl, int oldt);
	}

	public interface OnSizeChangedListener {
		void onSizeChanged(int w, int h, int oldw, int oldh);
	}
}
