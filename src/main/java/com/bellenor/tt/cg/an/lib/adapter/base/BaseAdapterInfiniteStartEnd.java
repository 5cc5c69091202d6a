package com.bellenor.tt.cg.an.lib.adapter.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.bellenor.tt.cg.an.lib.view.CustomListView;
import com.bellenor.tt.cg.an.lib.view.LoadingView;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

/**
 * A list that grows at both ends. While it has items, position 0 is a start row that loads
 * earlier items when clicked (loadMoreItemsStart) and the last position is an end row that loads
 * later items as soon as it is shown; both are view type 1 and carry no item. Item positions are
 * item indexes plus one.
 */
public abstract class BaseAdapterInfiniteStartEnd<T> extends BaseAdapter {
	private static final int STATE_CAN_LOAD = 0;
	private static final int STATE_LOADING = 1;
	private static final int STATE_NO_MORE = 2;

	private final CustomListView listView;
	private final LayoutInflater inflater;
	private final String loadStart, loadingStart, loadingEnd, noMoreStart, noMoreEnd;
	private final ArrayList<T> items = new ArrayList<T>();
	private int startState = STATE_CAN_LOAD;
	private int endState = STATE_CAN_LOAD;

	public BaseAdapterInfiniteStartEnd(CustomListView listView, String loadStart, String loadingStart, String loadingEnd,
			String noMoreStart, String noMoreEnd) {
		this.listView = listView;
		this.inflater = LayoutInflater.from(listView.getContext());
		this.loadStart = loadStart;
		this.loadingStart = loadingStart;
		this.loadingEnd = loadingEnd;
		this.noMoreStart = noMoreStart;
		this.noMoreEnd = noMoreEnd;
	}

	public Context getContext() { return listView.getContext(); }
	public LayoutInflater getInflater() { return inflater; }
	public int getItemsCount() { return items.size(); }
	public T getItemAt(int index) { return items.get(index); }
	public int getItemIndByPosition(int position) { return position - 1; }

	public ImmutableList<T> generateItems() {
		return ImmutableList.copyOf(items);
	}

	/**
	 * scrollMode: 0 shows the top of the list, 1 the first item (start row scrolled away), 2 the
	 * last item.
	 */
	public void setItems(List<? extends T> items, int scrollMode) {
		this.items.clear();
		this.items.addAll(items);
		startState = endState = STATE_CAN_LOAD;
		notifyDataSetChanged();
		if (!items.isEmpty())
			listView.setSelection(scrollMode == 0 ? 0 : listView.getHeaderViewsCount() + (scrollMode == 1 ? 1 : items.size()));
	}

	public void addItemsStart(List<? extends T> items) {
		addItemsStart(items, false);
	}

	/**
	 * An empty page means there is nothing earlier. replaceFirstItem drops the current first item,
	 * for pages that end with their own copy of it.
	 */
	public void addItemsStart(List<? extends T> items, boolean replaceFirstItem) {
		if (items.isEmpty())
			startState = STATE_NO_MORE;
		else {
			if (replaceFirstItem && !this.items.isEmpty())
				this.items.remove(0);
			this.items.addAll(0, items);
			startState = STATE_CAN_LOAD;
		}
		notifyDataSetChanged();
	}

	/**
	 * An empty page means there is nothing later.
	 */
	public void addItemsEnd(List<? extends T> items) {
		this.items.addAll(items);
		endState = items.isEmpty() ? STATE_NO_MORE : STATE_CAN_LOAD;
		notifyDataSetChanged();
	}

	public void setNoMoreItemsStart() {
		startState = STATE_NO_MORE;
		notifyDataSetChanged();
	}

	public void setNoMoreItemsEnd() {
		endState = STATE_NO_MORE;
		notifyDataSetChanged();
	}

	public void clear() {
		items.clear();
		startState = endState = STATE_CAN_LOAD;
		notifyDataSetChanged();
	}

	public boolean isStartItem(int position) {
		return position == 0 && !items.isEmpty();
	}

	public void loadMoreItemsStart() {
		if (startState == STATE_CAN_LOAD && onLoadMoreItemsStart()) {
			startState = STATE_LOADING;
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return items.isEmpty() ? 0 : items.size() + 2;
	}

	/**
	 * Null for the start and end rows.
	 */
	@Override
	public T getItem(int position) {
		return isItem(position) ? items.get(position - 1) : null;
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
		return isItem(position) ? 0 : 1;
	}

	private boolean isItem(int position) {
		return position > 0 && position <= items.size();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return position == 0 ? startState == STATE_CAN_LOAD : isItem(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (isItem(position))
			return getViewItem(position, convertView, parent);

		LoadingView ret = (LoadingView)convertView;
		if (ret == null) {
			ret = new LoadingView(getContext());
			ret.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		}
		final boolean start = position == 0;
		if (start) {
			ret.setText(startState == STATE_CAN_LOAD ? loadStart : startState == STATE_LOADING ? loadingStart : noMoreStart);
			ret.setProgresBarVisible(startState == STATE_LOADING);
		}
		else {
			if (endState == STATE_CAN_LOAD && onLoadMoreItemsEnd())
				endState = STATE_LOADING;
			ret.setText(endState == STATE_NO_MORE ? noMoreEnd : loadingEnd);
			ret.setProgresBarVisible(endState != STATE_NO_MORE);
		}
		setupLoadingView(ret, start);
		return ret;
	}

	protected void setupLoadingView(LoadingView loadingView, boolean start) {
	}

	protected abstract View getViewItem(int position, View convertView, ViewGroup parent);

	/**
	 * Returns true when loading has been started; the items come back through addItemsStart.
	 */
	protected abstract boolean onLoadMoreItemsStart();

	/**
	 * Returns true when loading has been started; the items come back through addItemsEnd.
	 */
	protected abstract boolean onLoadMoreItemsEnd();
}
