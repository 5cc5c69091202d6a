/*
 * Caps the width spec that is handed to FrameLayout's own measuring. The bound comes from the
 * layout attribute or the setter and is held in one field.
 */
package com.bellenor.tt.cg.an.lib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Never measures wider than android:maxWidth or setMaximumWidth; 0 or less means no bound.
 */
public class BoundedFrameLayout extends FrameLayout {
	private int maximumWidth;

	public BoundedFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.maxWidth });
		// Index 0 is the single requested attribute; when it is missing the value is 0, which
		// means no bound.
		maximumWidth = a.getDimensionPixelSize(0, 0);
		a.recycle();
	}

	public void setMaximumWidth(int maximumWidth) {
		this.maximumWidth = maximumWidth;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int mode = MeasureSpec.getMode(widthMeasureSpec);
		// Example with bound 300: AT_MOST 500 becomes AT_MOST 300, EXACTLY 500 becomes EXACTLY
		// 300, UNSPECIFIED becomes AT_MOST 300, and AT_MOST 200 stays unchanged.
		if (maximumWidth > 0 && (mode == MeasureSpec.UNSPECIFIED || MeasureSpec.getSize(widthMeasureSpec) > maximumWidth))
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(maximumWidth, mode == MeasureSpec.UNSPECIFIED ? MeasureSpec.AT_MOST : mode);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
