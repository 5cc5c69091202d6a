/*
 * Shows hint toasts built from a custom balloon layout. Each balloon is tinted with the neutral
 * card colour and placed relative to the action bar or a screen edge. Two of the hints keep a
 * static elapsed-realtime timestamp and drop repeat calls within 2.5 seconds. The main-menu hint
 * also records in the usage database that it was shown. getActionBarHeight supplies the vertical
 * offset for the top-anchored balloons.
 */
package com.bellenor.tt.transit.android.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;

public class ToastUtils {
	/**
	 * Zero until the first of these toasts is shown.
	 */
	private static long lastTimeToastFirstSelectTtsShown = 0;
	private static long lastTimeToastMenuOpensFromLeftShown = 0;
	
	public static void showToastFirstSelectTts(final SherlockFragmentActivity activity) {
		long currTime = SystemClock.elapsedRealtime();
		// Calls within 2500 ms of the last shown toast return early, in either direction, and the
		// timestamp changes only when a toast goes on to be shown.
		if (Math.abs(currTime - lastTimeToastFirstSelectTtsShown) < 2500) 
			return;
		lastTimeToastFirstSelectTtsShown = currTime;
		
		final Resources res = activity.getResources();
		int abHeight = getActionBarHeight(activity);
		
		View view = activity.getLayoutInflater().inflate(R.layout.toast_top, null);
		TextView text = (TextView) view.findViewById(R.id.text);
		text.setText(R.string.tt_selector_first_select_tts);
		
		Drawable drawable = res.getDrawable(R.drawable.info_window_top);
		// MULTIPLY tints the balloon drawable with the card colour while keeping its shape and
		// shading.
		drawable.setColorFilter(res.getColor(R.color.bg_card_neutral), PorterDuff.Mode.MULTIPLY);
		ViewUtils.setBackgroundDrawableKeepPadding(view, drawable);
		text.setTextColor(res.getColor(R.color.text_primary));

        Toast toast = new Toast(activity.getApplicationContext());
        // Anchored top-left, offset horizontally by the dp24 dimension and vertically by the
        // action-bar height.
        toast.setGravity(Gravity.TOP | Gravity.LEFT, res.getDimensionPixelOffset(R.dimen.dp24), abHeight);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(view);
        toast.show();
	}
	   
	public static void showToastMenuOpensFromLeft(final Context context) {
		long currTime = SystemClock.elapsedRealtime();
		if (Math.abs(currTime - lastTimeToastMenuOpensFromLeftShown) < 2500) 
			return;
		lastTimeToastMenuOpensFromLeftShown = currTime;
		
		final Resources res = context.getResources();
		
		View view = LayoutInflater.from(context).inflate(R.layout.toast_top, null);
		TextView text = (TextView) view.findViewById(R.id.text);
		text.setText(R.string.main_activity_toast_main_menu);
		
		Drawable drawable = res.getDrawable(R.drawable.info_window_left);
		drawable.setColorFilter(res.getColor(R.color.bg_card_neutral), PorterDuff.Mode.MULTIPLY);
		// Unlike the other two hints, this sets the background directly rather than through
		// ViewUtils.
		view.setBackgroundDrawable(drawable);
		text.setTextColor(res.getColor(R.color.text_primary));

        Toast toast = new Toast(context.getApplicationContext());
        // Centred vertically against the left edge, with no offset.
        toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(view);
        toast.show();
        
        // Records the shown flag in the usage database. The 2.5 s throttle covers only rapid
        // repeats within this process.
        GlobalContext.get(context).getUsageDb().setDidShowToastMainMenu(true);
	}
	
	public static void showToastFdTipMyLocation(final SherlockFragmentActivity activity) {
		final Resources res = activity.getResources();
		// Skipped entirely in dual-pane layouts.
		if (res.getBoolean(R.bool.show_dual_panes)) 
			return;
		
		int abHeight = getActionBarHeight(activity);
		
		View view = activity.getLayoutInflater().inflate(R.layout.toast_top, null);
		TextView text = (TextView) view.findViewById(R.id.text);
		text.setText(R.string.fd_preview_toast_tip_my_location);
		
		Drawable drawable = res.getDrawable(R.drawable.info_window_top_right);
		drawable.setColorFilter(res.getColor(R.color.bg_card_neutral), PorterDuff.Mode.MULTIPLY);
		ViewUtils.setBackgroundDrawableKeepPadding(view, drawable);
		text.setTextColor(res.getColor(R.color.text_primary));

		// The right offset is the dp4 inset plus half of any window width beyond card_max_width;
		// for example a 1200 px window with an 800 px card adds 200.
		int offsetRight = res.getDimensionPixelOffset(R.dimen.dp4);
		// The decor view width is 0 before layout, so the extra term is skipped until the window
		// has been measured.
		if (!res.getBoolean(R.bool.show_dual_panes) && 
				activity.getWindow() != null && activity.getWindow().getDecorView() != null && activity.getWindow().getDecorView().getWidth() > 0)
			offsetRight += Math.max(0, (activity.getWindow().getDecorView().getWidth() - res.getDimensionPixelSize(R.dimen.card_max_width)) / 2);

		Toast toast = new Toast(activity.getApplicationContext());
		// The vertical offset is the action-bar height plus one normal line height.
		toast.setGravity(Gravity.TOP | Gravity.RIGHT, offsetRight, abHeight + res.getDimensionPixelSize(R.dimen.line_height_normal));
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(view);
		toast.show();
	}
	
	private static int getActionBarHeight(final SherlockFragmentActivity activity) {
        TypedValue tv = new TypedValue();
        int abHeight = 0;
        // From API 14 the platform actionBarSize attribute is resolved; earlier versions use the
        // app's attribute of the same name. If it does not resolve, 0 is returned and the toasts
        // sit at the very top.
        if (Build.VERSION.SDK_INT >= 14) {
        	if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        		abHeight = TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
        }
        else {
        	if (activity.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true))
        		abHeight = TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
        }
        return abHeight;
	}
}
