/*
 * Shows a swipeable row of 200 day pages centered on the day the view was created, with previous
 * and next buttons that step one page with animation. The inner adapter renders each page as a
 * centered text label built from the date for its position. getDate and setDate convert between
 * page index and date through the same offset of DAYS_COUNT / 2 from today, so the two stay
 * consistent.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellenor.tt.cg.an.lib.adapter.base.RecyclingPagerAdapter;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;

import org.joda.time.DateMidnight;
import org.joda.time.Days;
import org.joda.time.ReadableInstant;

public class DateHorizontalPicker extends RelativeLayout
{
	/**
	 * Number of day pages; half of it, 100, is today's index, so index 0 is today minus 100 days
	 * and index 199 is today plus 99 days.
	 */
	private static final int DAYS_COUNT = 200;

	private final View btnPrev;
	private final ViewPager datePager;
	private final View btnNext;

	private Adapter adapter;

	/**
	 * Captured once at construction and never reassigned here, so every index-to-date conversion
	 * is relative to the day the view was built.
	 */
	private DateMidnight today = new DateMidnight();


	private class Adapter extends RecyclingPagerAdapter
	{
        @Override
		public View getView(int position, View convertView, ViewGroup container)
		{
			TextView t = (TextView)convertView;
			// A recycled view keeps its centering and text size and only gets new text; a fresh
			// one is set up first.
			if (t == null)
			{
				t = new TextView(getContext());
				t.setGravity(Gravity.CENTER);
				t.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_small_medium));
			}

			t.setText(TimeAndDistanceUtils.getDateToString(getContext(), getDateByIndex(position)));
			return t;
		}

		@Override
		public int getCount()
		{
			return DAYS_COUNT;
		}
	}


	public DateHorizontalPicker(Context context)
	{
		this(context, null);
	}

	public DateHorizontalPicker(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.date_horizontal_picker, this);

		btnPrev = findViewById(R.id.btn_prev);
		datePager = (ViewPager)findViewById(R.id.date_pager);
		btnNext = findViewById(R.id.btn_next);

		btnPrev.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Clamped so pressing previous on index 0 stays on the first page; next clamps the
				// same way at index 199.
				datePager.setCurrentItem(Math.max(0, datePager.getCurrentItem() - 1), true);
			}
		});

		btnNext.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				datePager.setCurrentItem(Math.min(DAYS_COUNT - 1, datePager.getCurrentItem() + 1), true);
			}
		});

		adapter = new Adapter();

		datePager.setAdapter(adapter);
        datePager.setOffscreenPageLimit(2);
		// Opens on today's page, index 100, without animation.
		setDate(today);
	}

	public DateMidnight getDate()
	{
		return getDateByIndex(datePager.getCurrentItem());
	}

	public void setDate(DateMidnight d)
	{
		int index = getIndexByDate(d);
		// Dates outside the range snap to the nearest end, e.g. a date 150 days ahead gives index
		// 250 and lands on 199.
		index = Math.max(0, Math.min(DAYS_COUNT - 1, index));
		datePager.setCurrentItem(index, false);
	}

	// pages are centered on today: the middle index is today's date
	private DateMidnight getDateByIndex(int index)
	{
		return today.plusDays(index - (DAYS_COUNT / 2));
	}

	private int getIndexByDate(ReadableInstant date)
	{
		// Converting to DateMidnight drops the time of day so whole days are counted; e.g.
		// tomorrow at noon gives 1 + 100 = 101.
		return Days.daysBetween(today, new DateMidnight(date)).getDays() + (DAYS_COUNT / 2);
	}
}
