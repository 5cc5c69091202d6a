/*
 * Builds its two children in code: a small progress bar, then a text view padded away from it.
 * Callers change only the text and the bar's visibility.
 */
package com.bellenor.tt.cg.an.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small spinner followed by a text, centered in one row.
 */
public class LoadingView extends LinearLayout {
	private final ProgressBar progressBar;
	private final TextView text;

	public LoadingView(Context context) {
		this(context, null);
	}

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		addView(progressBar);
		text = new TextView(context);
		// This is eight density-independent pixels on the left; at density 2.0 it is 16 pixels.
		text.setPadding((int)(8 * getResources().getDisplayMetrics().density), 0, 0, 0);
		addView(text);
	}

	public void setText(int resId) {
		text.setText(resId);
	}

	public void setText(CharSequence s) {
		text.setText(s);
	}

	public void setProgresBarVisible(boolean visible) {
		// GONE frees the bar's space, so the centered text moves to the middle on its own.
		progressBar.setVisibility(visible ? VISIBLE : GONE);
	}
}
