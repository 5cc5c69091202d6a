/*
 * The page's vertical scroll holds its state: 0 when closed and openOffset when open. Drags are
 * clamped between the two, so openOffset is 0 or below. setOpen changes the state, tells
 * OnOpenChangedListener at once, then slides there through the Scroller, which computeScroll steps
 * frame by frame. OnOpenChangedFinishedListener hears when that slide ends, and touch handling
 * turns a released drag into setOpen.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.bellenor.tt.cg.an.lib.view.Common;

/**
 * A page that slides vertically between closed (scroll 0) and open (scroll openOffset). While
 * enabled it follows drags towards the other state and settles at the nearer one on release.
 */
public class VerticalSlidingPage extends FrameLayout {

	public interface OnOpenChangedListener {
		void onOpenChanged(boolean open);
	}

	public interface OnOpenChangedFinishedListener {
		void onOpenChangedFinished(boolean open);
	}

	private final Scroller scroller;
	private final int touchSlop;
	private Common.OnSizeChangedListener onSizeChangedListener;
	private Common.OnScrollChangedListener onScrollChangedListener;
	private OnOpenChangedListener onOpenChangedListener;
	private OnOpenChangedFinishedListener onOpenChangedFinishedListener;
	private int openOffset;
	private boolean open;
	/**
	 * Marks a slide that must end with a finished callback. State changes set it, and onSettled
	 * clears it once.
	 */
	private boolean settling;
	private boolean dragging;
	private float lastY;

	public VerticalSlidingPage(Context context) { this(context, null); }
	public VerticalSlidingPage(Context context, AttributeSet attrs) { this(context, attrs, 0); }
	public VerticalSlidingPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnSizeChangedListener(Common.OnSizeChangedListener l) { onSizeChangedListener = l; }
	public void setOnScrollChangedListener(Common.OnScrollChangedListener l) { onScrollChangedListener = l; }
	public void setOnOpenChangedListener(OnOpenChangedListener l) { onOpenChangedListener = l; }
	public void setOnOpenChangedFinishedListener(OnOpenChangedFinishedListener l) { onOpenChangedFinishedListener = l; }

	public int getOpenOffset() { return openOffset; }
	public boolean isOpen() { return open; }

	public void setOpenOffset(int openOffset, boolean animate) {
		this.openOffset = openOffset;
		// While closed, the new offset is only stored; it takes effect at the next opening.
		if (open)
			slideTo(openOffset, animate, false);
	}

	public void toggle(boolean animate) {
		setOpen(!open, animate);
	}

	public void setOpen(boolean open, boolean animate) {
		if (this.open != open) {
			this.open = open;
			if (onOpenChangedListener != null)
				onOpenChangedListener.onOpenChanged(open);
		}
		// The slide runs even when the state is unchanged, so a drag let go near the same state
		// springs back and still reports its end.
		slideTo(open ? openOffset : 0, animate, true);
	}

	// Only a change of state reports its end; a new offset alone does not.
	private void slideTo(int y, boolean animate, boolean notify) {
		scroller.abortAnimation();
		// Because settling is only ORed, a finish still pending from an aborted slide carries over
		// to a new slide that doesn't notify.
		settling |= notify;
		if (animate && y != getScrollY()) {
			scroller.startScroll(0, getScrollY(), 0, y - getScrollY());
			invalidate();
		} else {
			// Without animation, or when the page is already there, the end is reported before
			// this returns.
			scrollTo(0, y);
			onSettled();
		}
	}

	private void onSettled() {
		if (settling) {
			settling = false;
			if (onOpenChangedFinishedListener != null)
				onOpenChangedFinishedListener.onOpenChangedFinished(open);
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(0, scroller.getCurrY());
			// invalidate asks for another frame until the Scroller is done; only then is the end
			// reported.
			if (scroller.isFinished())
				onSettled();
			else
				invalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!isEnabled())
			return false;
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			lastY = ev.getY();
			dragging = false;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			float dy = ev.getY() - lastY;
			// only a drag towards the other state is taken from the children
			if (Math.abs(dy) > touchSlop && (open ? dy < 0 : dy > 0)) {
				dragging = true;
				// lastY is reset where the drag is taken, so the page doesn't jump by the slop
				// distance.
				lastY = ev.getY();
			}
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isEnabled())
			return false;
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastY = ev.getY();
				// touches above the slid page go to what lies behind it
				return ev.getY() + getScrollY() >= 0;
			case MotionEvent.ACTION_MOVE:
				if (!dragging && Math.abs(ev.getY() - lastY) > touchSlop) {
					dragging = true;
					lastY = ev.getY();
				}
				if (dragging) {
					scroller.abortAnimation();
					// Moving the finger down by d lowers the scroll by d, kept between openOffset
					// and 0.
					scrollTo(0, Math.max(openOffset, Math.min(0, getScrollY() - (int)(ev.getY() - lastY))));
					lastY = ev.getY();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (dragging) {
					dragging = false;
					// The nearer state wins. With openOffset -600 the threshold is -300, so a
					// scroll of -350 opens and -250 closes.
					setOpen(getScrollY() < openOffset / 2, true);
				}
				break;
		}
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (onSizeChangedListener != null)
			onSizeChangedListener.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollChangedListener != null)
			onScrollChangedListener.onScrollChanged(l, t, oldl, oldt);
	}
}
