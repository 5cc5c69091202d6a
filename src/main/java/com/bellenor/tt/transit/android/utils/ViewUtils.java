/*
 * Extends the library ViewUtils with density conversions scaled by an app-wide baseScale, and with
 * the animated show/hide of the dual-pane left column. setBaseScale changes a static value that
 * all later dp, sp and dpi conversions here multiply in. The column animation slides the column,
 * its shadow bar and the map's full-screen button together. It then settles their final visibility
 * in an end listener.
 */
package com.bellenor.tt.transit.android.utils;

import android.content.Context;
import android.view.View;

import com.bellenor.tt.cg.an.lib.utils.AnimationUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.fragment.BaseMapFragment;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

public class ViewUtils extends com.bellenor.tt.cg.an.lib.utils.ViewUtils { 
	/**
	 * A value of 1 leaves the platform density unchanged.
	 */
	private static float baseScale = 1;
	
	public static void setBaseScale(float baseScale) {
		ViewUtils.baseScale = baseScale;
	}
	
	public static int getScaledDensityDpi(Context context) {
		// Adding 0.5 before the int cast rounds positive values to the nearest integer; for
		// example 320 dpi at scale 1.25 gives 400.
		return (int)(context.getResources().getDisplayMetrics().densityDpi * baseScale + 0.5f);
	}

	public static int getPixelsFromDp(Context context, float dp) {
		return getPixelsFromDp(context, dp, baseScale);
	}
	
	/**
	 * Example: 11 dp at density 1.5 with baseScale 1 gives 16.5 + 0.5 = 17 px.
	 */
	public static int getPixelsFromDp(Context context, float dp, float baseScale) {
	    float scale = context.getResources().getDisplayMetrics().density;
	    return (int) (dp * scale * baseScale + 0.5f);
	}
	
	public static float getPixelsFromSp(Context context, float sp) {
	    float scale = context.getResources().getDisplayMetrics().scaledDensity;
	    // Returns an unrounded float, unlike the dp conversion.
	    return sp * scale * baseScale;
	}
	
	public static void changeLeftColumnVisibility(final BaseMapFragment mapFragment, 
			final View leftColumn, final View mapShadowBar, final int visibility, final Runnable onAnimationEnd) {
        // When showing, the views become visible before sliding in from -width; when hiding, they
        // stay visible until the animation ends.
        if (visibility == View.VISIBLE) {
    		leftColumn.setVisibility(visibility);
    		mapShadowBar.setVisibility(visibility);
        }
        
        int w = leftColumn.getResources().getDimensionPixelSize(R.dimen.dual_pane_left_width);
        // The column and shadow slide between 0 and minus the pane width. The button moves w in
        // the same direction, starting from 0.
        int start = visibility == View.GONE ? 0 : -w;
        int end = visibility == View.GONE ? -w : 0;
	    AnimatorSet set = new AnimatorSet();
	    set.playTogether(
	    		ObjectAnimator.ofFloat(leftColumn, "translationX", new float[] { start, end }),
	    		ObjectAnimator.ofFloat(mapShadowBar, "translationX", new float[] { start, end }),
	    		ObjectAnimator.ofFloat(mapFragment.getBtnFullScreen(), "translationX", new float[] { 0, visibility == View.GONE ? -w : w }));
	    set.setDuration(AnimationUtils.getShortAnimTime(leftColumn.getContext()));
	    set.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// The button translation goes back to 0 once the final visibility is applied.
				AnimationUtils.setTranslationX(mapFragment.getBtnFullScreen(), 0);
				leftColumn.setVisibility(visibility);
				mapShadowBar.setVisibility(visibility);
				leftColumn.clearAnimation();
				// Runs unconditionally, so callers must pass a non-null Runnable.
				onAnimationEnd.run();
			}
		});
	    
	    set.start();
	}
}
