/*
 * Checks when the paging adapters ask for more items, using lists of strings under Robolectric
 * with a plain Application. Each loader records its call in asked, so a test can assert how often
 * and in what order loads were requested.
 */
package com.bellenor.tt.cg.an.lib.adapter.base;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.bellenor.tt.cg.an.lib.view.CustomListView;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PagingAdaptersTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final ArrayList<String> asked = new ArrayList<String>();

	@Test
	public void pagingAdapterAsksOnceForNextPageAtEnd() {
		BaseAdapterWithPaging<String> a = new BaseAdapterWithPaging<String>(context) {
			@Override protected View getViewItem(int position, View convertView, ViewGroup parent) { return new View(context); }
			@Override protected boolean onLoadMoreItems(int newPageInd) { asked.add("page " + newPageInd); return true; }
		};
		a.setItems(ImmutableList.of("a", "b"), 0, true);
		// Two items plus one extra row at the end. Showing that row asks for page 1; showing it
		// again asks nothing more.
		assertEquals(3, a.getCount());
		a.getView(1, null, null);
		a.getView(2, null, null);
		a.getView(2, null, null);
		assertEquals(ImmutableList.of("page 1"), asked);

		// With false as the last argument the extra row goes, so a, b and c give a count of 3.
		a.addItems(ImmutableList.of("c"), 1, false);
		assertEquals(3, a.getCount());
		assertEquals("c", a.getItem(2));
	}

	@Test
	public void infiniteAdapterLoadsAtBothEnds() {
		BaseAdapterInfiniteStartEnd<String> a = new BaseAdapterInfiniteStartEnd<String>(new CustomListView(context, null), "", "", "", "", "") {
			@Override protected View getViewItem(int position, View convertView, ViewGroup parent) { return new View(context); }
			@Override protected boolean onLoadMoreItemsStart() { asked.add("start"); return true; }
			@Override protected boolean onLoadMoreItemsEnd() { asked.add("end"); return true; }
		};
		a.setItems(ImmutableList.of("H1", "x"), 0);
		// Two items plus one extra row at each end. Showing the end row twice asks once for the
		// end, and two start loads ask once for the start.
		assertEquals(4, a.getCount());
		a.getView(3, null, null);
		a.getView(3, null, null);
		a.loadMoreItemsStart();
		a.loadMoreItemsStart();
		assertEquals(ImmutableList.of("end", "start"), asked);

		// H1, already first, is not repeated when the new start page ends with it. After an empty
		// end page, position 2 is w and showing position 5 asks for nothing more.
		a.addItemsStart(ImmutableList.of("H0", "w", "H1"), true);
		a.addItemsEnd(ImmutableList.<String>of());
		assertEquals(ImmutableList.of("H0", "w", "H1", "x"), a.generateItems());
		assertEquals("w", a.getItem(2));
		a.getView(5, null, null);
		assertEquals(2, asked.size());
	}
}
