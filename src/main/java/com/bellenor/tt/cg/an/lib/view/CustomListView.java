package com.bellenor.tt.cg.an.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class CustomListView extends ListView {
	private boolean scrollingEnabled = true;

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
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

	/**
	 * The top of the first visible row, negative once it has scrolled partly out; pairs with
	 * getFirstVisiblePosition for setSelectionFromTop.
	 */
	public int getFirstVisiblePositionOffset() {
		return getChildCount() > 0 ? getChildAt(0).getTop() : 0;
	}

	public boolean isScrolledToTop() {
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return scrollingEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return scrollingEnabled && super.onTouchEvent(ev);
	}
}
