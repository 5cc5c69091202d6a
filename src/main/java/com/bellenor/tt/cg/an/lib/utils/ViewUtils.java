/*
 * Measuring and background helpers for views: a size resolver that works on any API level, and
 * background setters that keep the view's padding.
 */
package com.bellenor.tt.cg.an.lib.utils;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.View.MeasureSpec;

public class ViewUtils {
	/**
	 * View.resolveSizeAndState for every API level.
	 */
	public static int resolveSizeAndState(int size, int measureSpec, int childMeasuredState) {
		final int specSize = MeasureSpec.getSize(measureSpec);
		int ret;
		switch (MeasureSpec.getMode(measureSpec)) {
			case MeasureSpec.AT_MOST:
				// AT_MOST caps the wanted size: spec 300 with size 400 gives 300 plus the
				// too-small flag, while size 200 gives 200.
				ret = specSize < size ? specSize | View.MEASURED_STATE_TOO_SMALL : size;
				break;
			case MeasureSpec.EXACTLY:
				ret = specSize;
				break;
			default:
				ret = size;
		}
		// Only the state bits of the child's measured state are kept, and they are ORed over the
		// size.
		return ret | (childMeasuredState & View.MEASURED_STATE_MASK);
	}

	/**
	 * A new background (e.g. a nine-patch) would replace the view's padding; it is put back.
	 */
	@SuppressWarnings("deprecation")
	public static void setBackgroundDrawableKeepPadding(View v, Drawable d) {
		final int l = v.getPaddingLeft(), t = v.getPaddingTop(), r = v.getPaddingRight(), b = v.getPaddingBottom();
		v.setBackgroundDrawable(d);
		v.setPadding(l, t, r, b);
	}

	public static void setBackgroundResourceKeepPadding(View v, int resId) {
		// Same capture and restore of the padding as above, for a background given by resource id.
		final int l = v.getPaddingLeft(), t = v.getPaddingTop(), r = v.getPaddingRight(), b = v.getPaddingBottom();
		v.setBackgroundResource(resId);
		v.setPadding(l, t, r, b);
	}
}
