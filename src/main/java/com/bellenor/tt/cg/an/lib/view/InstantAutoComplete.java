package com.bellenor.tt.cg.an.lib.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * Suggests from the first character on, and for the current text (even empty) as soon as it
 * gains focus.
 */
public class InstantAutoComplete extends AutoCompleteTextView {

	public InstantAutoComplete(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean enoughToFilter() {
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (focused && getAdapter() != null)
			performFiltering(getText(), 0);
	}
}
