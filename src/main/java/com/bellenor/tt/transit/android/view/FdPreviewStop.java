/*
 * Shows one stop as a header with the stop name and a table of upcoming trips, each row with trip
 * name, direction, time and an optional delay label. Rows are recycled through a
 * FdPreviewStopCache shared by the caller: rows that are removed go back into its stacks, and new
 * rows are taken from them first. The static helpers work on FdStopPreviewWithDelays values, which
 * pair a preview with one delay wrapper per trip, in trip order. generateItems builds them,
 * checkDelays marks stale delays as loading and schedules a refresh, and replaceDelaysIfNeeded
 * swaps in fresh results. setPreview then rebuilds only the parts that differ.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdStopPreview;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdStopPreviewTrip;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo.DelayInfoCache;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo.IDelayInfo;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo.IDelaySpec;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiCreator;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiParcelable;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataInput;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.BitmapUtils;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

public class FdPreviewStop extends LinearLayout {
	/**
	 * Pool of recycled row views; it may be shared by several instances, so any row removed from
	 * the table must be handed back here rather than dropped.
	 */
	private final FdPreviewStopCache cache;
	/**
	 * Last preview shown; null until the first setPreview call.
	 */
	private FdStopPreviewWithDelays preview;

	private final TextView headerTextLeft;
	private final TextView headerTextRight;
	private final TableLayout table;

	public FdPreviewStop(Context context, FdPreviewStopCache cache) {
		super(context, null);
		this.cache = cache;

		LayoutInflater.from(context).inflate(R.layout.fd_preview_stop, this);
		setOrientation(VERTICAL);

		headerTextLeft = (TextView) findViewById(R.id.header_text_left);
		headerTextRight = (TextView) findViewById(R.id.header_text_right);
		table = (TableLayout) findViewById(R.id.table);

		headerTextLeft.setText("");
		headerTextRight.setText("");
		table.removeAllViews();
	}

	/**
	 * Does nothing when the new value equals the current one. The rows are rebuilt only when the
	 * stop preview itself differs, and the delay labels are refreshed when the rows were rebuilt
	 * or the delay lists differ.
	 */
	public void setPreview(FdStopPreviewWithDelays preview) {
		if (!EqualsUtils.equalsCheckNull(this.preview, preview)) {
			final FdStopPreviewWithDelays oldPreview = this.preview;
			this.preview = preview;
			boolean changed = false;

			if (oldPreview == null || !EqualsUtils.equalsCheckNull(oldPreview.getPreview(), preview.getPreview())) {
				headerTextLeft.setText(preview.getPreview().getName().toUpperCase());
				setupRows(preview.getPreview());
				changed = true;
			}
			// When oldPreview is null, changed is already true, so the short-circuit keeps
			// oldPreview.getDelays() from being reached.
			if (changed || !EqualsUtils.itemsEqual(oldPreview.getDelays(), preview.getDelays())) {
				setupDelays(preview.getDelays());
			}
		}
	}

	/**
	 * Brings the table to exactly one row per trip, or a single placeholder row when there are
	 * none. Normal rows carry their ViewHolder as the view tag and the placeholder has no tag,
	 * which is how the two kinds are told apart here.
	 */
	private void setupRows(FdStopPreview p) {
		final int lenghtBefore = table.getChildCount();
		if (p.getTrips().size() == 0) {
			// showing empty row
			if (lenghtBefore != 1 || table.getChildAt(0).getTag() != null) {
				for (int i = 0; i < lenghtBefore; i++) {
					cache.saveNormalRow((ViewHolder) table.getChildAt(i).getTag());
				}
				table.removeAllViews();
				table.addView(cache.loadEmptyRow());
			}
		} else {
			// removing empty row
			if (lenghtBefore == 1 && table.getChildAt(0).getTag() == null) {
				cache.saveEmptyRow(table.getChildAt(0));
				table.removeViewAt(0);
			}

			// adding missing rows or removing old additional rows
			if (table.getChildCount() <= p.getTrips().size()) {
				for (int i = table.getChildCount(); i < p.getTrips().size(); i++) {
					ViewHolder h = cache.loadNormalRow();
					table.addView(h.getView());
				}
			} else {
				for (int i = p.getTrips().size(); i < table.getChildCount(); i++) {
					cache.saveNormalRow((ViewHolder) table.getChildAt(i).getTag());
				}
				table.removeViews(p.getTrips().size(), table.getChildCount() - p.getTrips().size());
			}

			// setting up rows
			final Context context = getContext();
			for (int i = 0; i < p.getTrips().size(); i++) {
				FdStopPreviewTrip t = p.getTrips().get(i);
				// Every child now holds a ViewHolder tag, because the loop above left exactly as
				// many normal rows as trips.
				ViewHolder h = (ViewHolder) table.getChildAt(i).getTag();

				h.getTripName().setText(CustomHtml.fromSimpleTns(context, t.getTripName(), false, t.getStyle(), t.getSymbolNotes(), true));
				h.getStopName().setText(t.getDirection());
				h.getStopTime().setText(TimeAndDistanceUtils.getTimeToString(context, t.getDateTime()));
			}
		}
	}

	/**
	 * Assumes delays is index-aligned with the table rows, i.e. one entry per trip, as
	 * generateItems and the other helpers build it; a null delay hides the label.
	 */
	private void setupDelays(ImmutableList<DelayInfoWrp> delays) {
		final GlobalContext gct = GlobalContext.get(getContext());
		for (int i = 0; i < delays.size(); i++) {
			IDelayInfo info = delays.get(i).getDelayInfo();
			ViewHolder h = (ViewHolder) table.getChildAt(i).getTag();

			if (info == null) {
				h.getDelay().setVisibility(GONE);
			} else {
				h.getDelay().setVisibility(VISIBLE);
				h.getDelay().setTextColor(BitmapUtils.getDelayColor(getContext(), info));
				h.getDelay().setText(info.getShortText(gct));
			}
		}
	}

	/**
	 * Builds one wrapper per trip from the global delay cache's current entries, keeping trip
	 * order so index i in the delays matches trip i.
	 */
	public static ArrayList<FdStopPreviewWithDelays> generateItems(GlobalContext gct, List<? extends FdStopPreview> items) {
		final DelayInfoCache cache = gct.getDelayInfoCache();
		final ArrayList<FdStopPreviewWithDelays> ret = new ArrayList<FdStopPreviewWithDelays>(items.size());

		for (FdStopPreview p : items) {
			ImmutableList.Builder<DelayInfoWrp> delays = ImmutableList.builder();
			for (FdStopPreviewTrip t : p.getTrips()) {
				delays.add(new DelayInfoWrp(cache.get(t.getDelaySpec())));
			}
			ret.add(new FdStopPreviewWithDelays(p, delays.build()));
		}

		return ret;
	}

	/**
	 * Returns null when no delay entry changed, so callers can skip work. Otherwise it returns a
	 * builder holding the full, updated delay list. Stale specs are added to pendingDelays for a
	 * later bulk request.
	 */
	public static ImmutableList.Builder<DelayInfoWrp> checkDelays(GlobalContext gct, FdStopPreviewWithDelays item,
			HashSet<IDelaySpec> pendingDelays, Handler handler, Runnable onRefreshDelays) {
		ImmutableList.Builder<DelayInfoWrp> builder = null;

		for (int i = 0; i < item.getDelays().size(); i++) {
			FdStopPreviewTrip t = item.getPreview().getTrips().get(i);
			DelayInfoWrp infoWrp = item.getDelays().get(i);
			final IDelayInfo info = infoWrp.getDelayInfo();

			if (DelayInfoCache.shouldRetrieveNewDelayInfo(gct, t.getDelaySpec(), info)) {
				// Posts the refresh callback only when the pending set goes from empty to
				// non-empty, so a burst of stale entries within 300 ms leads to one refresh; the
				// HashSet also drops repeated specs.
				if (pendingDelays.size() == 0) {
					handler.postDelayed(onRefreshDelays, 300);
				}
				pendingDelays.add(t.getDelaySpec());

				IDelayInfo infoLoading = DelayInfoCache.getDelayInfoLoading(t.getDelaySpec(), info);
				// Only entries whose loading state differs from the current info count as a
				// change.
				if (!EqualsUtils.equalsCheckNull(info, infoLoading)) {
					// creating builder
					if (builder == null) {
						builder = ImmutableList.builder();
						for (int j = 0; j < i; j++) {
							builder.add(item.getDelays().get(j));
						}
					}
					builder.add(new DelayInfoWrp(infoLoading));
				} else if (builder != null) {
					builder.add(infoWrp);
				}
			} else {
				if (builder != null) {
					builder.add(infoWrp);
				}
			}
		}

		return builder;
	}


	/**
	 * Returns null when none of the new delays matches any trip of any item. Otherwise it returns
	 * a new list: items with no matching spec are reused as they are, and the others are cloned
	 * with the matching entries replaced.
	 */
	public static List<? extends FdStopPreviewWithDelays> replaceDelaysIfNeeded(List<? extends FdStopPreviewWithDelays> oldItems,
			List<? extends IDelayInfo> newDelays) {
		final HashMap<IDelaySpec, IDelayInfo> map = DelayInfoCache.createMap(newDelays);
		List<FdStopPreviewWithDelays> items;

		{
			boolean changed = false;
			items = new ArrayList<FdStopPreviewWithDelays>(oldItems.size());

			for (int i = 0; i < oldItems.size(); i++) {
				final FdStopPreviewWithDelays item = oldItems.get(i);

				boolean currChanged = false;
				for (FdStopPreviewTrip t : item.getPreview().getTrips()) {
					// This first pass only detects a match, so items without one are never
					// rebuilt.
					if (t.getDelaySpec() != null && map.containsKey(t.getDelaySpec())) {
						currChanged = true;
						break;
					}
				}

				if (currChanged) {
					changed = true;
					ImmutableList.Builder<DelayInfoWrp> delays = ImmutableList.builder();
					for (int j = 0; j < item.getDelays().size(); j++) {
						final IDelaySpec spec = item.getPreview().getTrips().get(j).getDelaySpec();
						final IDelayInfo info = spec == null ? null : map.get(spec);

						if (info != null) {
							delays.add(new DelayInfoWrp(info));
						} else {
							delays.add(item.getDelays().get(j));
						}
					}
					// The clone keeps the same stop preview, so setPreview will refresh only the
					// delay labels for it.
					items.add(item.clone(delays.build()));
				} else {
					items.add(item);
				}
			}

			if (!changed) {
				items = null;
			}
		}

		return items;
	}


	/**
	 * LIFO pools of inflated rows, one for trip rows and one for the no-trips placeholder; a pool
	 * falls back to inflating when it is empty.
	 */
	public static class FdPreviewStopCache {
		private final LayoutInflater inflater;
		private final Stack<ViewHolder> normalRows = new Stack<ViewHolder>();
		private final Stack<View> emptyRows = new Stack<View>();

		public FdPreviewStopCache(Context context) {
			this.inflater = LayoutInflater.from(context);
		}


		public void saveNormalRow(ViewHolder h) {
			normalRows.add(h);
		}

		public ViewHolder loadNormalRow() {
			ViewHolder h;
			if (normalRows.size() > 0) {
				h = normalRows.pop();
			} else {
				// Inflated without a parent; the ViewHolder is stored as the tag, which setupRows
				// relies on to find it and to tell trip rows from the placeholder.
				View v = inflater.inflate(R.layout.fd_preview_stop_row, null);
				h = new ViewHolder(v, (TextView) v.findViewById(R.id.trip_name), (TextView) v.findViewById(R.id.stop_name),
						(TextView) v.findViewById(R.id.stop_time), (TextView) v.findViewById(R.id.delay));
				v.setTag(h);
			}
			return h;
		}


		public void saveEmptyRow(View v) {
			emptyRows.add(v);
		}

		public View loadEmptyRow() {
			// The placeholder is never tagged, unlike trip rows.
			return emptyRows.size() > 0 ? emptyRows.pop() : inflater.inflate(R.layout.fd_preview_stop_no_trips, null);
		}

	}

	public static class ViewHolder {
		private final View view;
		private final TextView tripName;
		private final TextView stopName;
		private final TextView stopTime;
		private final TextView delay;

		public ViewHolder(View view, TextView tripName, TextView stopName, TextView stopTime, TextView delay) {
			this.view = view;
			this.tripName = tripName;
			this.stopName = stopName;
			this.stopTime = stopTime;
			this.delay = delay;
		}

		public View getView() {
			return view;
		}

		public TextView getTripName() {
			return tripName;
		}

		public TextView getStopName() {
			return stopName;
		}

		public TextView getStopTime() {
			return stopTime;
		}

		public TextView getDelay() {
			return delay;
		}
	}

	/**
	 * Wraps a possibly null delay so it can sit in a Guava ImmutableList, which does not accept
	 * null elements.
	 */
	public static class DelayInfoWrp extends ApiParcelable{
		private final IDelayInfo delayInfo;

		public DelayInfoWrp(IDelayInfo delayInfo) {
			this.delayInfo = delayInfo;
		}

		/**
		 * Reading must mirror save below, which writes the delay as an optional, named value.
		 */
		public DelayInfoWrp(ApiDataInput d) {
			this.delayInfo = (IDelayInfo)d.readOptParcelableWithName();
		}

		@Override
		public void save(ApiDataOutput d, int flags) {
			d.writeOptWithName(delayInfo, flags);
		}

		public static final ApiCreator<DelayInfoWrp> CREATOR = new ApiCreator<DelayInfoWrp>() {
			public DelayInfoWrp create(ApiDataInput d) {
				return new DelayInfoWrp(d);
			}
			public DelayInfoWrp[] newArray(int size) {
				return new DelayInfoWrp[size];
			}
		};

		public IDelayInfo getDelayInfo() {
			return delayInfo;
		}
	}

	/**
	 * Pairs a stop preview with its per-trip delays; delays is expected to have one entry per
	 * trip, in trip order.
	 */
	public static class FdStopPreviewWithDelays extends ApiParcelable{
		private final FdStopPreview preview;
		private final ImmutableList<DelayInfoWrp> delays;

		public FdStopPreviewWithDelays(FdStopPreview preview, ImmutableList<DelayInfoWrp> delays) {
			this.preview = preview;
			this.delays = delays;
		}

		public FdStopPreviewWithDelays(ApiDataInput d) {
			this.preview = d.readObject(FdStopPreview.CREATOR);
			this.delays = d.readImmutableList(DelayInfoWrp.CREATOR);
		}

		/**
		 * The write order, preview then delays, must match the read order in the ApiDataInput
		 * constructor.
		 */
		@Override
		public void save(ApiDataOutput d, int flags) {
			d.write(preview, flags);
			d.write(delays, flags);
		}

		public static final ApiCreator<FdStopPreviewWithDelays> CREATOR = new ApiCreator<FdStopPreviewWithDelays>() {
			public FdStopPreviewWithDelays create(ApiDataInput d) {
				return new FdStopPreviewWithDelays(d);
			}
			public FdStopPreviewWithDelays[] newArray(int size) {
				return new FdStopPreviewWithDelays[size];
			}
		};

		public FdStopPreview getPreview() {
			return preview;
		}

		public ImmutableList<DelayInfoWrp> getDelays() {
			return delays;
		}

		/**
		 * Shares the same preview object and replaces only the delay list.
		 */
		public FdStopPreviewWithDelays clone(ImmutableList<DelayInfoWrp> delays) {
			return new FdStopPreviewWithDelays(preview, delays);
		}
	}
}
