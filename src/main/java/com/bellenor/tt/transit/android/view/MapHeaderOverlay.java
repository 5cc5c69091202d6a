/*
 * Draws a header band over its child, shaped by a position clamped to [-1, 1]: toward 1 the header
 * shrinks to nothing, toward -1 it grows to the view height minus the handle, and at the ends only
 * a solid content color or a handle bar is drawn. gradientPosition separately slides a white area
 * with a faded edge across the header. Setters invalidate only on change, and dispatchDraw paints
 * from the shared fields and from the shader built in onSizeChanged.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.bellenor.tt.transit.android.R;

public class MapHeaderOverlay extends FrameLayout {
	
	private static final int WHITE = 0xFFFFFFFF;
	private static final int WHITE_TRANSPARENT = WHITE & 0x00FFFFFF;
	
	/**
	 * Positions at or beyond these bounds count as the end states: the child is hidden and
	 * dispatchDraw draws only the fill or the handle bar.
	 */
	public static final float MIN_POSITION = -0.999999f;
	public static final float MAX_POSITION = 0.999999f;
	public static final float GRADIENT_WIDTH_MULT = 0.3f;
	
	private final Paint gradientPaint;
	private final Paint whitePaint;
	private final Paint contentBgPaint;
	private final Paint handlePaint;
	private int contentBgColor;
	
	private final Drawable barShadowUpBottom;
	private final Drawable barShadowBottomUp;
	
	private final int barShadowHeight;
	private final int handleHeight;
	private int gradientWidth;
	private float headerHeight;
	
	private float position;
	private float gradientPosition;
	
	private float whiteAlpha;
	
	public MapHeaderOverlay(Context context) {
		this(context, null);
	}

	public MapHeaderOverlay(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapHeaderOverlay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		gradientPaint = new Paint();
		whitePaint = new Paint();
		contentBgPaint = new Paint();
		handlePaint = new Paint();
		
		setWillNotDraw(false);
		
		position = 0;
		gradientPosition = 0;
		
		whiteAlpha = 1f;
		
		Resources r = context.getResources();
		
		contentBgColor = r.getColor(R.color.secondary_light);
		barShadowUpBottom = r.getDrawable(R.drawable.bar_shadow_up_bottom);
		barShadowBottomUp = r.getDrawable(R.drawable.bar_shadow_bottom_up);
		
		gradientPaint.setDither(true);
		
		whitePaint.setColor(WHITE);
		contentBgPaint.setColor(contentBgColor);
		handlePaint.setColor(r.getColor(R.color.secondary_light_transparent));
		
		headerHeight = r.getDimensionPixelSize(R.dimen.map_header_height);
		barShadowHeight = r.getDimensionPixelSize(R.dimen.bar_shadow_horizontal_height);
		handleHeight = r.getDimensionPixelSize(R.dimen.map_header_handle_height);
	}
	
	
	public float getPosition() {
		return position;
	}
	public void setPosition(float position, boolean overwriteGradientPosition) {
		position = Math.max(-1f, Math.min(1f, position));
		if (this.position != position
				|| (overwriteGradientPosition && this.gradientPosition != position)) {
			this.position = position;
			if (overwriteGradientPosition) {
				gradientPosition = position;
			}
			// scroll
			if (getChildCount() > 0) {
				View v = getChildAt(0);
				if (position >= MAX_POSITION || position <= MIN_POSITION) {
					v.setVisibility(GONE);
				}
				else {
					v.setVisibility(VISIBLE);
					if (position >= 0) {
						final int currHeaderHeight = this.getCurrHeaderHeightPositivePosition();
						// Scrolls the child by a third of the height the header has lost, e.g.
						// header 300 px at position 0.6 leaves 120 px and scrolls by 60.
						v.scrollTo(0, (int)((headerHeight - currHeaderHeight) / 3));
						if (Build.VERSION.SDK_INT >= 11) {
							v.setAlpha(1f);
						}
					}
					else {
						// Slides the child sideways by up to half the width and fades it, e.g.
						// position -0.5 on a 1000 px view gives scrollX 250 and alpha 0.5.
						v.scrollTo((int)(-(this.getWidth() / 2) * position), 0);
						if (Build.VERSION.SDK_INT >= 11) {
							v.setAlpha(1f + position);
						}
					}
				}
			}
			invalidate();
		}		
	}
	
	public void setGradientPosition(float gradientPosition) {
		gradientPosition = Math.max(-1f, Math.min(1f, gradientPosition));
		if (this.gradientPosition != gradientPosition) {
			this.gradientPosition = gradientPosition;
			invalidate();
		}		
	}
	
	public void setWhiteAlpha(float whiteAlpha) {
		if (this.whiteAlpha != whiteAlpha) {
			this.whiteAlpha = whiteAlpha;
			invalidate();
		}
	}
	
	public void setContentBgColor(int color) {
		if (this.contentBgColor != color) {
			this.contentBgColor = color;
			this.contentBgPaint.setColor(color);
			invalidate();
		}
	}
	
	public void setHeaderHeight(int h) {
		if (this.headerHeight != h) {
			this.headerHeight = h;
			invalidate();
		}
	}
	
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		this.barShadowUpBottom.setBounds(0, 0, w, barShadowHeight);
		this.barShadowBottomUp.setBounds(0, 0, w, barShadowHeight);
		this.gradientWidth = (int)(w * GRADIENT_WIDTH_MULT);
		this.gradientPaint.setShader(createGradientShader(24, gradientWidth));
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		int w = this.getWidth();
		int h = this.getHeight();
		
		if (this.position >= MAX_POSITION) {
			canvas.drawColor(contentBgColor);
		}
		else if (this.position <= MIN_POSITION) {
			
			// The white fill is drawn only once the gradient has reached its end, e.g. whiteAlpha
			// 0.5 gives alpha (int)127.5 = 127.
			if (this.gradientPosition >= MAX_POSITION) {
				int alpha = (int)(this.whiteAlpha * 0xFF);
				canvas.drawColor((alpha << 24) + WHITE_TRANSPARENT);
			}
			
			barShadowUpBottom.draw(canvas);
			
			canvas.drawRect(0f, h - handleHeight, w, h, handlePaint);
			drawBarShadowBottomUp(canvas, h - handleHeight - barShadowHeight);
		}
		else {
			// whiteWidth ends up as the right edge of the gradient strip. With w 1000 and
			// gradientWidth 300 it starts at 455; for position ≥ 0 it becomes 455 + 300 + 545 ×
			// gradientPosition (755 up to 1300, past the edge), otherwise 755 × (1 +
			// gradientPosition) (0 up to 755).
			int whiteWidth = (int)((w - gradientWidth) * 0.65f);
			
			int currHeaderHeight;
			if (this.position >= 0) {
				currHeaderHeight = getCurrHeaderHeightPositivePosition();
				
				whiteWidth += gradientWidth + (int)((w - whiteWidth) * this.gradientPosition);
			}
			else {
				currHeaderHeight = getCurrHeaderHeightNegativePosition();
				
				whiteWidth = (int)((whiteWidth + gradientWidth) * (1f + this.gradientPosition));
			}
			
			if (whiteWidth > gradientWidth) {
				canvas.drawRect(0f, 0f, whiteWidth - gradientWidth, currHeaderHeight, whitePaint);
			}
			
			canvas.save();
			// The shader spans x 0 to gradientWidth in local coordinates, so the canvas is moved
			// instead of the rectangle to keep the fade aligned with the strip.
			canvas.translate(whiteWidth - gradientWidth, 0f);
			canvas.drawRect(0f, 0f, gradientWidth, currHeaderHeight, gradientPaint);
			canvas.restore();
			
			// Order matters: header background and shadow, then the child, then the content color
			// below the header, drawn over any child overflow, then the upward shadow at the
			// header's lower edge.
			barShadowUpBottom.draw(canvas);
			super.dispatchDraw(canvas);
			
			canvas.drawRect(0f, currHeaderHeight, w, h, contentBgPaint);
			drawBarShadowBottomUp(canvas, currHeaderHeight - barShadowHeight);
		}
	}
	
	
	/**
	 * Fades from opaque to transparent white along a half cosine, flat at both ends; with count
	 * 24, i = 1 gives alpha (int)(255 × (cos(π/23) + 1) / 2) = 253. count must be at least 2 for
	 * LinearGradient.
	 */
	private static LinearGradient createGradientShader(int count, final int gradientWidth) {
		int[] colors = new int[count];
		
		double cosMult = Math.PI / (count - 1);
		
		// colors from x intervals
		colors[0] = WHITE;
		colors[count - 1] = WHITE_TRANSPARENT;
		for (int i = 1; i < count - 1; i++) {
			// cos in <-1; 1>, then shift to <0; 1>
			double c = (Math.cos(i * cosMult) + 1) / 2;
			colors[i] = ((int)(0xFF * c) << 24) + WHITE_TRANSPARENT;
		}
		
		return new LinearGradient(0f, 0f, gradientWidth, 0f, colors, null, Shader.TileMode.CLAMP);
	}
	
	
	private int getCurrHeaderHeightPositivePosition() {
		return (int)(headerHeight - (this.position * headerHeight));
	}
	
	private int getCurrHeaderHeightNegativePosition() {
		// Grows from headerHeight at 0 to the view height minus the handle at -1, e.g. height
		// 1000, handle 50, header 300 at -0.5 gives 300 + 0.5 × 650 = 625.
		return (int)(headerHeight + (-this.position * (getHeight() - handleHeight - headerHeight)));
	}
	
	
	private void drawBarShadowBottomUp(Canvas canvas, int y) {
		canvas.save();
		canvas.translate(0f, y);
		barShadowBottomUp.draw(canvas);
		canvas.restore();
	}
}
