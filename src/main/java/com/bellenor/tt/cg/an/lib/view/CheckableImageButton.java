/*
 * Keeps a checked flag that clicks flip, adds state_checked to the drawable state while the flag
 * is set, and reports real changes to one optional listener.
 */
package com.bellenor.tt.cg.an.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageButton;

/**
 * An image button that toggles its checked state on click and shows it through state_checked.
 */
public class CheckableImageButton extends ImageButton implements Checkable {
	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	public interface OnCheckedChangeListener {
		void onCheckedChanged(CheckableImageButton buttonView, boolean isChecked);
	}

	private boolean checked;
	private OnCheckedChangeListener onCheckedChangeListener;

	public CheckableImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isChecked() {
		return checked;
	}

	/**
	 * The listener hears only real changes.
	 */
	public void setChecked(boolean checked) {
		if (this.checked != checked) {
			this.checked = checked;
			// Rebuilds the drawable state through onCreateDrawableState before the listener runs,
			// so the drawable already matches when the listener is called.
			refreshDrawableState();
			if (onCheckedChangeListener != null)
				onCheckedChangeListener.onCheckedChanged(this, checked);
		}
	}

	public void toggle() {
		setChecked(!checked);
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener l) {
		// A single listener is kept; setting another replaces it, and null removes it.
		onCheckedChangeListener = l;
	}

	@Override
	public boolean performClick() {
		// The state is toggled before super.performClick, so click listeners already read the new
		// checked state.
		toggle();
		return super.performClick();
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved so that mergeDrawableStates has room for state_checked.
		final int[] ret = super.onCreateDrawableState(extraSpace + 1);
		if (checked)
			mergeDrawableStates(ret, CHECKED_STATE_SET);
		return ret;
	}
}
