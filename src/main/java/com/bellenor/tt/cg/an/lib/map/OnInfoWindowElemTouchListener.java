/*
 * Makes a view inside a map info window behave like a button. MapWrapperLayout forwards touches to
 * this view; changing the background alone does not show, so setPressed calls showInfoWindow again
 * to redraw the window. A press begins only with a down inside the view's bounds. Moving outside
 * the bounds or a cancel ends it. A release while still pressed calls onClickConfirmed after a
 * delay.
 */
package com.bellenor.tt.cg.an.lib.map;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

/**
 * Makes a view inside an info window act as a button (see MapWrapperLayout): it shows the
 * pressed background while held, redrawing the window, and a release on it confirms the click.
 */
public abstract class OnInfoWindowElemTouchListener implements View.OnTouchListener {
	private final View view;
	private final Drawable bgDrawableNormal;
	private final Drawable bgDrawablePressed;
	/**
	 * Handler() binds to the looper of the constructing thread, so the listener must be created on
	 * a looper thread.
	 */
	private final Handler handler = new Handler();
	private Marker marker;
	private boolean pressed = false;

	public OnInfoWindowElemTouchListener(View view, Drawable bgDrawableNormal, Drawable bgDrawablePressed) {
		this.view = view;
		this.bgDrawableNormal = bgDrawableNormal;
		this.bgDrawablePressed = bgDrawablePressed;
	}

	public void setMarker(Marker marker) {
		this.marker = marker;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The coordinates are relative to the view because MapWrapperLayout offsets the event
		// before forwarding it.
		final boolean inside = event.getX() >= 0 && event.getX() <= view.getWidth() && event.getY() >= 0 && event.getY() <= view.getHeight();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (inside)
					setPressed(true);
				break;
			case MotionEvent.ACTION_MOVE:
				if (!inside)
					setPressed(false);
				break;
			case MotionEvent.ACTION_UP:
				if (pressed) {
					setPressed(false);
					// Runs after the released look has been drawn.
					handler.postDelayed(confirmClick, 150);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				setPressed(false);
				break;
		}
		// Returning pressed claims the gesture only while the view is held; after a release it is
		// already false.
		return pressed;
	}

	@SuppressWarnings("deprecation")
	private void setPressed(boolean pressed) {
		if (this.pressed != pressed) {
			this.pressed = pressed;
			view.setBackgroundDrawable(pressed ? bgDrawablePressed : bgDrawableNormal);
			// The window is redrawn only while shown, so pressing does not open a closed window.
			if (marker != null && marker.isInfoWindowShown())
				marker.showInfoWindow();
		}
	}

	private final Runnable confirmClick = new Runnable() {
		@Override public void run() {
			// The marker is read when the click runs, so it is whichever marker setMarker set
			// last.
			onClickConfirmed(view, marker);
		}
	};

	protected abstract void onClickConfirmed(View v, Marker marker);
}
