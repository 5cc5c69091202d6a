/*
 * Holds a checked flag for the whole row, copies it to each direct Checkable child and shows it
 * through state_checked in the drawable state.
 */
package com.bellenor.tt.cg.an.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * A row that is checked as a whole; its checkable children (e.g. a check box) follow its state.
 */
public class CheckableLinearLayout extends LinearLayout implements Checkable {
	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	private boolean checked;

	public CheckableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		// There is no change check: every call pushes the state to the children and refreshes the
		// drawable state, even when the value is unchanged.
		this.checked = checked;
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			// Only direct children are looked at; Checkable views nested deeper keep their own
			// state.
			if (v instanceof Checkable)
				((Checkable)v).setChecked(checked);
		}
		refreshDrawableState();
	}

	public void toggle() {
		setChecked(!checked);
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		final int[] ret = super.onCreateDrawableState(extraSpace + 1);
		if (checked)
			mergeDrawableStates(ret, CHECKED_STATE_SET);
		return ret;
	}
}
