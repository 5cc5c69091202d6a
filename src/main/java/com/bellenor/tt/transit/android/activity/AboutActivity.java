/*
 * Shows the about screen by filling version, website and support-address placeholders into two
 * text views, then running two endless animations. One slides a tiled vehicle bitmap by animating
 * its offset from 0 to 1 every 13 seconds. The other scrolls the page down and back up. Touching
 * the page cancels the scroll animation, and onDestroy cancels both animators so they stop driving
 * the views of a finished activity.
 */
package com.bellenor.tt.transit.android.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.bellenor.tt.cg.an.lib.utils.AppUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.view.TiledBitmapView;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

public class AboutActivity extends SherlockActivity {

	private ObjectAnimator logoAnim;
	private ObjectAnimator scrollAnim;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		((TextView) findViewById(R.id.about_desc)).setText(getString(R.string.about_desc)
				.replace("^d^", AppUtils.getAppVersionName(this)).replace("^d1^", getString(R.string.app_www)));
		((TextView) findViewById(R.id.about_support)).setText(getString(R.string.about_support).replace("^d^", getString(R.string.email_support)));

		final ScrollView scrollView = (ScrollView) findViewById(R.id.scroll_view);

		final TiledBitmapView logoVehs = (TiledBitmapView) findViewById(R.id.logo_vehs);
		Drawable logoVehsDrawable = getResources().getDrawable(R.drawable.logo_vehs);
		// Only a bitmap drawable can be tiled. For any other drawable the strip keeps its layout
		// height, no logo animation starts, and logoAnim stays null.
		if (logoVehsDrawable instanceof BitmapDrawable) {
			Bitmap b = ((BitmapDrawable) logoVehsDrawable).getBitmap();
			logoVehs.setBitmap(b);
			logoVehs.getLayoutParams().height = b.getHeight();
			logoVehs.requestLayout();

			ObjectAnimator anim = ObjectAnimator.ofFloat(logoVehs, "offset", 0, 1);
			anim.setRepeatCount(ValueAnimator.INFINITE);
			anim.setDuration(13000);
			anim.setInterpolator(new LinearInterpolator());
			anim.setStartDelay(300);
			anim.start();
			logoAnim = anim;
		}

		// scroll view animátor
		final ObjectAnimator anim = ObjectAnimator.ofFloat(new ScrollViewWrp() {
					public void setScrollTo(float value) {
						// Maps the animated fraction onto the scrollable range. For example, 1500
						// px of content in a 1000 px view gives a range of 500, so value 0.4
						// scrolls to y=200. Nothing happens before layout, when heights are still
						// 0, or when the content fits.
						int scrollViewHeight = scrollView.getHeight();
						int childHeight = scrollView.getChildCount() > 0 ? scrollView.getChildAt(0).getHeight() : 0;
						if (scrollViewHeight > 0 && childHeight > 0 && childHeight > scrollViewHeight) {
							scrollView.scrollTo(0, (int) ((childHeight - scrollViewHeight) * value));
						}
					}
				}, "scrollTo", 0, 1);
		
		anim.setRepeatCount(ValueAnimator.INFINITE);
		// REVERSE with infinite repeats scrolls down and then back up, each pass taking 4 seconds.
		anim.setRepeatMode(ValueAnimator.REVERSE);
		anim.setDuration(4000);
		anim.setInterpolator(new LinearInterpolator());
		anim.setStartDelay(2000);
		anim.start();
		scrollAnim = anim;
		scrollView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Automatic scrolling stops at the first touch so it does not fight the
						// user. Returning false still lets the scroll view handle the event.
						anim.cancel();
						return false;
					}
				});
	}

	@Override
	protected void onDestroy() {
		if (logoAnim != null) {
			logoAnim.cancel();
		}
		if (scrollAnim != null) {
			scrollAnim.cancel();
		}
		super.onDestroy();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Gives the animator a target whose setter matches the "scrollTo" property name used above.
	 */
	private interface ScrollViewWrp {
		abstract void setScrollTo(final float value);
	}
}
