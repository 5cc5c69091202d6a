/*
 * Inflates a layout holding a LoadingView and a button into this frame and keeps references to
 * both. Callers reach the LoadingView through its getter and control the button only through the
 * setters for visibility, text and click listener; the button starts hidden.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.bellenor.tt.cg.an.lib.view.LoadingView;
import com.bellenor.tt.transit.android.R;

public class LoadingViewWithButton extends FrameLayout {

	private final LoadingView loadingView;
	private final Button button;

	
	public LoadingViewWithButton(Context context) {
		this(context, null);
	}

	public LoadingViewWithButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LoadingViewWithButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		LayoutInflater.from(context).inflate(R.layout.loading_view_with_button, this);
		
		loadingView = (LoadingView)findViewById(R.id.loading_view);
		button = (Button)findViewById(R.id.button);
		// GONE rather than INVISIBLE, so the hidden button takes no layout space until
		// setButtonVisible(true) is called.
		button.setVisibility(GONE);
	}
	
	
	public LoadingView getLoadingView() {
		return loadingView;
	}
	
	public void setButtonVisible(boolean visible) {
		button.setVisibility( visible ? VISIBLE : GONE );
	}
	
	public void setButtonText(int rid) {
		button.setText(rid);
	}

	public void setButtonText(CharSequence text) {
		button.setText(text);
	}
	
	public void setOnButtonClickListener(View.OnClickListener l) {
		button.setOnClickListener(l);
	}
}
