package com.bellenor.tt.cg.an.lib.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.slidingmenu.lib.SlidingMenu;

/**
 * An activity with a sliding menu placed inside its own layout: setAboveContentView puts the menu
 * where the given view was and makes that view its content, so the action bar never slides.
 * getSlidingMenu is null until setBehindContentView or setAboveContentView is called.
 */
public class CustomSlidingActivity extends SherlockFragmentActivity {
	private SlidingMenu slidingMenu;

	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	private SlidingMenu createSlidingMenuIfNeeded() {
		if (slidingMenu == null)
			slidingMenu = new SlidingMenu(this);
		return slidingMenu;
	}

	public void setBehindContentView(int layoutResID) {
		createSlidingMenuIfNeeded().setMenu(getLayoutInflater().inflate(layoutResID, null));
	}

	public void setAboveContentView(View v) {
		final ViewGroup parent = (ViewGroup)v.getParent();
		final int index = parent.indexOfChild(v);
		final ViewGroup.LayoutParams lp = v.getLayoutParams();
		parent.removeViewAt(index);
		v.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		createSlidingMenuIfNeeded().setContent(v);
		parent.addView(slidingMenu, index, lp);
	}

	/**
	 * Nothing to do: the menu always lives below the action bar (see setAboveContentView).
	 */
	public void setSlidingActionBarEnabled(boolean enabled) {
	}

	public void toggle() {
		slidingMenu.toggle();
	}
}
