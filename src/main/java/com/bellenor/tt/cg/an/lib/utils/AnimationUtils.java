package com.bellenor.tt.cg.an.lib.utils;

import android.content.Context;
import android.view.View;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

/**
 * View properties and animations through nineoldandroids, so they work below API 11 too.
 */
public class AnimationUtils {
	public static int getShortAnimTime(Context context) {
		return context.getResources().getInteger(android.R.integer.config_shortAnimTime);
	}

	public static void setAlpha(View v, float alpha) {
		ViewHelper.setAlpha(v, alpha);
	}

	public static void setTranslationX(View v, float x) {
		ViewHelper.setTranslationX(v, x);
	}

	public static void setTranslationY(View v, float y) {
		ViewHelper.setTranslationY(v, y);
	}

	/**
	 * Makes the view visible and fades it in from transparent.
	 */
	public static void fadeInView(View v) {
		v.setVisibility(View.VISIBLE);
		ObjectAnimator.ofFloat(v, "alpha", 0, 1).setDuration(getShortAnimTime(v.getContext())).start();
	}
}
