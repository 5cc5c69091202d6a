/*
 * A ScrollView whose touch handling can be switched off and whose scroll changes are passed to one
 * optional listener after the base class handles them.
 */
package com.bellenor.tt.cg.an.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {
	private boolean scrollingEnabled = true;
	private Common.OnScrollChangedListener onScrollChangedListener;

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRefuseOverscroll(boolean refuse) {
		setOverScrollMode(refuse ? OVER_SCROLL_NEVER : OVER_SCROLL_IF_CONTENT_SCROLLS);
	}

	/**
	 * While disabled, touches are left to the parent.
	 */
	public void setScrollingEnabled(boolean scrollingEnabled) {
		this.scrollingEnabled = scrollingEnabled;
	}

	public void setOnScrollChangedListener(Common.OnScrollChangedListener l) {
		onScrollChangedListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// When disabled, super is never called and false is returned, so the view neither
		// intercepts nor consumes the gesture.
		return scrollingEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return scrollingEnabled && super.onTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// The base class runs first; the listener then gets the same new and old offsets.
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollChangedListener != null)
			onScrollChangedListener.onScrollChanged(l, t, oldl, oldt);
	}
}
