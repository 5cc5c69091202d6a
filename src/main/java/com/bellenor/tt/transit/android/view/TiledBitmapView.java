/*
 * Repeats one bitmap side by side across the view's width, shifted left by offset times the
 * bitmap's width, so changing the offset scrolls the strip.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class TiledBitmapView extends View {
	private Bitmap bmp;
	private float offset;

	public TiledBitmapView(Context context) {
		this(context, null);
	}

	public TiledBitmapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TiledBitmapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}
	
	public Bitmap getBitmap() {
		return bmp;
	}
	
	public float getOffset() {
		return offset;
	}
	
	public void setBitmap(Bitmap bmp) {
		// Compared by reference, so this setter does not repaint a bitmap whose pixels changed in
		// place.
		if (this.bmp != bmp) {
			this.bmp = bmp;
			invalidate();
		}
	}

	public void setOffset(float offset) {
		if (this.offset != offset) {
			this.offset = offset;
			invalidate();
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bmp == null) return;
		final float w = getWidth();
		// Tiles start left of 0 and repeat until they pass the right edge; e.g. bitmap width 100
		// with offset 0.25 draws at -25, 75, 175 and so on. Each tile sits at the top edge
		// unscaled.
		for (int currOffset = 0 - (int)(bmp.getWidth()*offset); currOffset < w; currOffset += bmp.getWidth()) {
			canvas.drawBitmap(bmp, currOffset, 0, null);
		}
	}
	
}
