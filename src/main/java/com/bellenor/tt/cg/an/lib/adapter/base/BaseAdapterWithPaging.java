/*
 * Keeps items that arrive page by page and shows them, followed by one loading row while more
 * pages exist. A subclass draws items in getViewItem and fetches pages in onLoadMoreItems, and the
 * results come back through setItems or addItems. Both record the page index and the has-more
 * flag, clear the in-flight marker and notify the list. Drawing the loading row is what asks for
 * the next page, so loading is driven by the user scrolling to the end.
 */
package com.bellenor.tt.cg.an.lib.adapter.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.bellenor.tt.cg.an.lib.R;
import com.bellenor.tt.cg.an.lib.view.LoadingView;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

/**
 * Items arrive page by page. While more pages exist, a loading row (view type 1, no item) ends
 * the list; when it is shown, the next page is asked for through onLoadMoreItems, once per page.
 */
public abstract class BaseAdapterWithPaging<T> extends BaseAdapter {
	private final Context context;
	private final LayoutInflater inflater;
	/**
	 * Not final: setItems and replaceItemsDontNotify swap in a fresh copy rather than keep the
	 * caller's list.
	 */
	private ArrayList<T> items = new ArrayList<T>();
	/**
	 * Index of the page last passed to setItems or addItems; the next request asks for this plus
	 * one.
	 */
	private int lastPageInd;
	private boolean hasMorePages;
	/**
	 * Page whose request is in flight, -1 when none; getView runs for the loading row many times,
	 * and this stops it asking for the same page twice.
	 */
	private int loadingPageInd = -1;

	public BaseAdapterWithPaging(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	public Context getContext() { return context; }
	public LayoutInflater getInflater() { return inflater; }
	public int getLastPageInd() { return lastPageInd; }
	public boolean getHasMorePages() { return hasMorePages; }
	public int getItemsCount() { return items.size(); }

	public ImmutableList<T> generateItems() {
		return ImmutableList.copyOf(items);
	}

	public void setItems(List<? extends T> items, int pageInd, boolean hasMorePages) {
		this.items = new ArrayList<T>(items);
		onPageLoaded(pageInd, hasMorePages);
	}

	public void addItems(List<? extends T> items, int pageInd, boolean hasMorePages) {
		this.items.addAll(items);
		onPageLoaded(pageInd, hasMorePages);
	}

	public void clear() {
		items.clear();
		// Page 0 with no more pages, so the loading row disappears and nothing more is requested
		// until setItems or addItems says more pages exist.
		onPageLoaded(0, false);
	}

	/**
	 * Page state and listeners are untouched; the caller must call notifyDataSetChanged for the
	 * list to show the change.
	 */
	public void replaceItemsDontNotify(List<? extends T> items) {
		this.items = new ArrayList<T>(items);
	}

	public void replaceItemDontNotify(int position, T item) {
		items.set(position, item);
	}

	private void onPageLoaded(int pageInd, boolean hasMorePages) {
		this.lastPageInd = pageInd;
		this.hasMorePages = hasMorePages;
		// Clearing the marker lets the next loading row ask for lastPageInd + 1 afresh.
		loadingPageInd = -1;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// For example, 20 items with more pages give 21 rows, row 20 being the loading row.
		return items.size() + (hasMorePages ? 1 : 0);
	}

	/**
	 * Null for the loading row.
	 */
	@Override
	public T getItem(int position) {
		return position < items.size() ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return position < items.size() ? 0 : 1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return position < items.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position < items.size())
			return getViewItem(position, convertView, parent);

		LoadingView ret = (LoadingView)convertView;
		if (ret == null) {
			ret = new LoadingView(context);
			ret.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		}
		ret.setProgresBarVisible(true);
		ret.setText(R.string.loading);
		setupLoadingView(ret);

		// After addItems(..., 2, true) the loading row asks for page 3; if onLoadMoreItems returns
		// false the marker stays unset, so the next redraw of the row asks again.
		final int nextPageInd = lastPageInd + 1;
		if (loadingPageInd != nextPageInd && onLoadMoreItems(nextPageInd))
			loadingPageInd = nextPageInd;
		return ret;
	}

	protected void setupLoadingView(LoadingView loadingView) {
	}

	protected abstract View getViewItem(int position, View convertView, ViewGroup parent);

	/**
	 * Returns true when loading of the page has been started; its items come back through
	 * addItems.
	 */
	protected abstract boolean onLoadMoreItems(int newPageInd);
}
