// Stand-in for the SlidingMenu library: a layout with the menu behind the content; open shifts the content aside.
package com.slidingmenu.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int TOUCHMODE_MARGIN = 0;

	public interface OnOpenedListener {
		void onOpened();
	}

	public interface OnClosedListener {
		void onClosed();
	}

	private View menu, content;
	private boolean menuShowing;
	private int behindOffset;
	private OnOpenedListener onOpenedListener;
	private OnClosedListener onClosedListener;

	public SlidingMenu(Context context) {
		super(context);
	}

	public void setMenu(View v) {
		if (menu != null)
			removeView(menu);
		menu = v;
		menu.setVisibility(menuShowing ? VISIBLE : INVISIBLE);
		addView(v, 0);
	}

	public void setContent(View v) {
		if (content != null)
			removeView(content);
		content = v;
		addView(v);
	}

	public void setBehindOffset(int px) {
		behindOffset = px;
		requestLayout();
	}

	// No drag, shadow or fade in this stand-in: menu and content only switch places.
	public void setShadowWidth(int px) {}
	public void setShadowDrawable(int resId) {}
	public void setFadeDegree(float f) {}
	public void setTouchModeAbove(int mode) {}
	public void setSlidingEnabled(boolean b) {}

	public void setOnOpenedListener(OnOpenedListener l) { onOpenedListener = l; }
	public void setOnClosedListener(OnClosedListener l) { onClosedListener = l; }

	public boolean isMenuShowing() { return menuShowing; }
	public void showMenu() { setMenuShowing(true); }
	public void showContent() { setMenuShowing(false); }
	/**
	 * animate is ignored; the switch is always instant.
	 */
	public void showContent(boolean animate) { setMenuShowing(false); }
	public void toggle() { setMenuShowing(!menuShowing); }

	/**
	 * Listeners fire at once, inside this call; the real menu calls them when its slide ends.
	 */
	private void setMenuShowing(boolean show) {
		if (menuShowing == show)
			return;
		menuShowing = show;
		if (menu != null)
			menu.setVisibility(show ? VISIBLE : INVISIBLE);
		requestLayout();
		if (show && onOpenedListener != null)
			onOpenedListener.onOpened();
		else if (!show && onClosedListener != null)
			onClosedListener.onClosed();
	}

	private int menuWidth() {
		return Math.max(0, getWidth() - behindOffset);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int x = menuShowing ? menuWidth() : 0;
		if (menu != null)
			menu.layout(0, 0, menuWidth(), b - t);
		if (content != null)
			content.layout(x, 0, x + r - l, b - t);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (menu != null)
			menu.measure(MeasureSpec.makeMeasureSpec(Math.max(0, getMeasuredWidth() - behindOffset), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
	}

	// While the menu is open, a touch on the visible part of the content closes the menu.
	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		return menuShowing && e.getX() >= menuWidth();
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (menuShowing && e.getAction() == MotionEvent.ACTION_UP && e.getX() >= menuWidth())
			showContent();
		return menuShowing;
	}
}
