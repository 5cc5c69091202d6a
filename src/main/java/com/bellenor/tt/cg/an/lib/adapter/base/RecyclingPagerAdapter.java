package com.bellenor.tt.cg.an.lib.adapter.base;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * A pager adapter that, like a list adapter, hands the pages it took down back to getView for
 * reuse. All pages are of one kind.
 */
public abstract class RecyclingPagerAdapter extends PagerAdapter {
	private final ArrayList<View> recycled = new ArrayList<View>();

	public abstract View getView(int position, View convertView, ViewGroup container);

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		final View v = getView(position, recycled.isEmpty() ? null : recycled.remove(recycled.size() - 1), container);
		container.addView(v);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View)object);
		recycled.add((View)object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
