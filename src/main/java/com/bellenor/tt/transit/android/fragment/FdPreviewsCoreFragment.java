/*
 * Loads and shows a paged list of stop previews inside a list owned by a parent fragment or
 * activity, and keeps their delay information current. setParam starts the first-page task on the
 * shared TaskFragment, and onTaskCompleted routes each result by task id into the Adapter. The
 * Adapter requests further pages through onLoadMoreItems, using the algorithm id returned with the
 * first page. While rows are drawn, delay specs that need data collect in pendingDelays and are
 * fetched in one batch by onRefreshDelays. The query, the result id and the loaded rows are saved
 * in SavedState and restored in onActivityCreated.
 */
package com.bellenor.tt.transit.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdAlgId;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdGetStopPreviewsParam;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdGetStopPreviewsResult;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdStopPreview;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.ErrCode;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo.GetDelayInfoParam;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo.GetDelayInfoResult;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo.IDelaySpec;
import com.bellenor.tt.cg.an.lib.adapter.base.BaseAdapterWithPaging;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiCreator;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiParcelable;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataInput;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.cg.an.lib.base.BaseBroadcastReceivers.OnMinuteChangeOrConnectedReceiver;
import com.bellenor.tt.cg.an.lib.base.fragment.BaseFragment;
import com.bellenor.tt.cg.an.lib.task.TaskFragment;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskResult;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskResultListener;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.bellenor.tt.cg.an.lib.utils.FragmentUtils;
import com.bellenor.tt.cg.an.lib.view.CustomListView;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.FdDetailStopActivity;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.fragment.FdDetailStopFragment.FdDetailStopFragmentParam;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;
import com.bellenor.tt.transit.android.utils.ViewUtils;
import com.bellenor.tt.transit.android.view.FdPreviewStop;
import com.bellenor.tt.transit.android.view.FdPreviewStop.DelayInfoWrp;
import com.bellenor.tt.transit.android.view.FdPreviewStop.FdPreviewStopCache;
import com.bellenor.tt.transit.android.view.FdPreviewStop.FdStopPreviewWithDelays;
import com.google.common.collect.ImmutableList;

import java.util.HashSet;
import java.util.List;

import org.joda.time.DateTime;

public class FdPreviewsCoreFragment extends BaseFragment implements ITaskResultListener
{
	/**
	 * Argument key that tells whether the header with the query time is added to the list.
	 */
	private static final String BUNDLE_SHOW_HEADER = "BUNDLE_SHOW_HEADER";

	/**
	 * Task ids, passed with fragmentTag to the TaskFragment and matched again in onTaskCompleted.
	 */
	private static final String TASK_GET_STOP_PREVIEWS = "TASK_GET_STOP_PREVIEWS";
	private static final String TASK_GET_STOP_PREVIEWS_NEXT = "TASK_GET_STOP_PREVIEWS_NEXT";
	private static final String TASK_GET_DELAY_INFOS = "TASK_GET_DELAY_INFOS";

	public static final String FRAGMENT_TAG = FdPreviewsCoreFragment.class.getName();

	private FdPreviewsCoreFragmentOwner owner;
	private GlobalContext gct;
	private TaskFragment taskFragment;
	private String fragmentTag;
	private Handler handler;
	private Adapter adapter;
	private TextView previewsHeader;

	/**
	 * Current query; null until setParam or a restored state supplies one.
	 */
	private FdGetStopPreviewsParam param;
	/**
	 * Algorithm id from the first-page result. It is null while that page loads or after setParam
	 * resets it, and onLoadMoreItems will not page while it is null.
	 */
	private FdAlgId resultAlgId;

	/**
	 * Delay specs gathered while rows are drawn and waiting for the next batched request. Being a
	 * set, a spec met on several redraws is requested once.
	 */
	private HashSet<IDelaySpec> pendingDelays = new HashSet<IDelaySpec>();

	private final OnMinuteChangeOrConnectedReceiver onMinuteChangeOrConnectedReceiver = new OnMinuteChangeOrConnectedReceiver()
	{
		@Override
		public void onMinuteChangeOrConnected(boolean isMinuteChange)
		{
			// Redrawing every row refreshes time-dependent text and runs the delay check in
			// getViewItem again.
			adapter.notifyDataSetChanged();
		}
	};

	private final Runnable onRefreshDelays = new Runnable()
	{
		@Override
		public void run() {
			// Drops any further queued posts of this same runnable, so several posts made before
			// it runs lead to one request.
			handler.removeCallbacks(this);

			if (pendingDelays.size() > 0)
			{
				// The set is copied before it is cleared, so specs added while the task runs wait
				// for the next batch.
				GetDelayInfoParam param = new GetDelayInfoParam(ImmutableList.copyOf(pendingDelays));
				pendingDelays.clear();
				taskFragment.executeTask(TASK_GET_DELAY_INFOS, param, null, fragmentTag);
			}
		}
	};


	public static FdPreviewsCoreFragment newInstance(boolean showHeader)
	{
		Bundle args = new Bundle();
		args.putBoolean(BUNDLE_SHOW_HEADER, showHeader);

		FdPreviewsCoreFragment ret = new FdPreviewsCoreFragment();
		ret.setArguments(args);
		return ret;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Tag under which this fragment's tasks are filed. It must be set before any task call
		// below.
		fragmentTag = FragmentUtils.getNestedTagNotNull(this);
		// The owner is the parent fragment when the fragment is nested, otherwise the activity;
		// either one must implement FdPreviewsCoreFragmentOwner or the cast fails.
		owner = getParentFragment() != null ? (FdPreviewsCoreFragmentOwner)getParentFragment() : (FdPreviewsCoreFragmentOwner)getActivity();
		gct = GlobalContext.get(getActivity());
		// The hosting activity must supply the shared TaskFragment.
		taskFragment = ((TaskFragment.ITaskFragmentActivity)getActivity()).getTaskFragment();
		adapter = new Adapter(getActivity());
		handler = new Handler();

		final CustomListView list = owner.getListView();
		list.setDivider(getResources().getDrawable(android.R.color.transparent));
		list.setDividerHeight(ViewUtils.getPixelsFromDp(getActivity(), 0.5f));
		list.setSelector(R.drawable.list_selector_card_top_padding);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// List positions include header views, so their count is subtracted. For example,
				// with the header shown, position 1 maps to adapter item 0.
				FdStopPreview stopPreview = adapter.getItem(position - list.getHeaderViewsCount()).getPreview();

				// The detail query reuses this query's algorithm, direction, location, start time
				// and arrivals flag, with the clicked stop's place id.
				startActivity(FdDetailStopActivity.createIntent(getActivity(), new FdDetailStopFragmentParam(
					gct.getFactory().createFdFindDeparturesParam(
						param.getFdAlgId(), stopPreview.getPlaceId(), param.getDirId(),
						param.getCurrentLocPoint(), param.getStartDateTime(),
						param.getArrivals(), true, null, false),
					LocationUtils.getDefLocWithZoom(getActivity(), owner.getOptMapFragment()), null)));
			}
		});

		// The header is inflated even when it is not added, because setPreviews always sets its
		// text.
		previewsHeader = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.fd_detail_place_header, list, false);
		if (getArguments().getBoolean(BUNDLE_SHOW_HEADER))
			list.addHeaderView(previewsHeader, null, false);

		owner.setAdapter(adapter);
		owner.setLoadingViewVisible(true, getString(R.string.loading));


		if (savedInstanceState != null)
		{
			SavedState ss = (SavedState)savedInstanceState.getParcelable(FRAGMENT_TAG);

			param = ss.getParam();

			// A null result id means the first page had not arrived when the state was saved, so
			// only the query is restored.
			if (ss.getResultAlgId() != null)
				setPreviews(ss.getResultAlgId(), ss.getItems(), ss.getLastPageInd(), ss.getMorePages());
		}

		// The first page starts only if a query exists without a result and no such task is
		// already running. This way a task that survived recreation is not started twice.
		if (param != null && resultAlgId == null && !taskFragment.containsTask(TASK_GET_STOP_PREVIEWS, fragmentTag))
		{
			taskFragment.executeTask(TASK_GET_STOP_PREVIEWS, param, null, fragmentTag);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Registered here and unregistered in onPause, so refreshes reach the adapter only while
		// the fragment is resumed.
		onMinuteChangeOrConnectedReceiver.register(getActivity(), true);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		onMinuteChangeOrConnectedReceiver.unregister(getActivity());
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Saves the rows as held now, including delay data merged in by getViewItem, together with
		// the paging position, so a restore needs no reload.
		outState.putParcelable(FRAGMENT_TAG, new SavedState(param, resultAlgId, adapter.generateItems(), adapter.getLastPageInd(), adapter.getHasMorePages()));
	}

	@Override
	public void onTaskCompleted(String id, ITaskResult result, Bundle requestCustomData)
	{
		if (id.equals(TASK_GET_STOP_PREVIEWS))
		{
			FdGetStopPreviewsResult res = (FdGetStopPreviewsResult)result;

			// A valid first page replaces the list at page index 0.
			if (res.isValidResult())
				setPreviews(res.getFdAlgId(), FdPreviewStop.generateItems(gct, res.getStops()), 0, res.getMoreResults());
			else
			{
				// NO_TRIPS_FOUND and WRONG_PATH show no toast. They and every other error still
				// end in an empty list with the no-departures or no-arrivals message.
				if (res.getErrCode() != ErrCode.NO_TRIPS_FOUND && res.getErrCode() != ErrCode.WRONG_PATH)
					Toast.makeText(getActivity(), res.generateErrMsg(getActivity()), Toast.LENGTH_LONG).show();
				// The result's algorithm id is stored even on error, so a failed first page with a
				// non-null id is not requested again on restore.
				setPreviews(res.getFdAlgId(), ImmutableList.<FdStopPreviewWithDelays>of(), 0, false);
			}
		}
		else if (id.equals(TASK_GET_STOP_PREVIEWS_NEXT))
		{
			FdGetStopPreviewsResult res = (FdGetStopPreviewsResult)result;

			if (res.isValidResult())
			{
				// The page index comes from the request carried in the result, so each page lands
				// at the index it was asked for.
				adapter.addItems(FdPreviewStop.generateItems(gct, res.getStops()), res.getParam().getPageInd(), res.getMoreResults());
			}
			else
			{
				// An empty page with no more results ends paging after a failed next-page load.
				adapter.addItems(ImmutableList.<FdStopPreviewWithDelays>of(), res.getParam().getPageInd(), false);
				Toast.makeText(getActivity(), res.generateErrMsg(getActivity()), Toast.LENGTH_LONG).show();
			}
		}
		else if (id.equals(TASK_GET_DELAY_INFOS))
		{
			GetDelayInfoResult res = (GetDelayInfoResult)result;

			if (res.isValidResult())
			{
				List<? extends FdStopPreviewWithDelays> srcItems = adapter.generateItems();
				// A null return leaves the list unchanged and skips the redraw.
				List<? extends FdStopPreviewWithDelays> items = FdPreviewStop.replaceDelaysIfNeeded(srcItems, res.getDelayInfos());

				if (items != null)
				{
					adapter.replaceItemsDontNotify(items);
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(getActivity(), res.generateErrMsg(getActivity()), Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// Any other id belongs to a task this fragment never starts.
			throw new RuntimeException("Not implemented");
		}
	}

	public FdGetStopPreviewsParam getParam() { return param; }
	/**
	 * Deferred until fragments can be committed. After that it reloads only when the query differs
	 * (null-safe) or force is set.
	 */
	public void setParam(final FdGetStopPreviewsParam param, final boolean force)
	{
		if (!isReadyToCommitFragments())
		{
			addPendingTask(new Runnable()
			{
				@Override
				public void run()
				{
					setParam(param, force);
				}
			});
		}
		else if (!EqualsUtils.equalsCheckNull(this.param, param) || force)
		{
			// Both preview tasks are cancelled first, so a result of the old query cannot reach
			// the list. The delay task is not cancelled.
			taskFragment.cancelTask(TASK_GET_STOP_PREVIEWS, fragmentTag);
			taskFragment.cancelTask(TASK_GET_STOP_PREVIEWS_NEXT, fragmentTag);
			this.param = param;
			// Clearing the result id stops onLoadMoreItems from paging until the new first page
			// arrives.
			resultAlgId = null;
			adapter.clear();

			owner.setLoadingViewVisible(true, getString(R.string.loading));

			taskFragment.executeTask(TASK_GET_STOP_PREVIEWS, param, null, fragmentTag);
		}
	}

	public void clearAdapter()
	{
		// Deferred in the same way as setParam.
		if (!isReadyToCommitFragments())
		{
			addPendingTask(new Runnable()
			{
				@Override
				public void run()
				{
					clearAdapter();
				}
			});
		}
		else
		{
			adapter.clear();
		}
	}

	private void setPreviews(FdAlgId resultAlgId, List<? extends FdStopPreviewWithDelays> stopPreviews, int lastPageInd, boolean hasMoreResults)
	{
		this.resultAlgId = resultAlgId;

		// The header text is set whether or not the header was added. param must be non-null here.
		previewsHeader.setText(getPreviewsHeaderText(gct, param.getArrivals(), param.getStartDateTime()));

		// An empty list shows the no-arrivals or no-departures message through the owner instead
		// of rows.
		if (stopPreviews.size() > 0)
		{
			adapter.setItems(stopPreviews, lastPageInd, hasMoreResults);

			owner.setLoadingViewGone();

		}
		else
		{
			adapter.clear();
			owner.setLoadingViewVisible(false, getString(param.getArrivals() ?
				R.string.fd_detail_no_arrs : R.string.fd_detail_no_deps));
		}
	}

	private static Spanned getPreviewsHeaderText(GlobalContext gct, boolean arrivals, DateTime dateTime)
	{
		// Builds the departures or arrivals label, a space and the start time in bold. It
		// upper-cases the whole string and then parses it as HTML with custom spans.
		String str = gct.getAndroidContext().getString(arrivals ? R.string.arrivals : R.string.departures) + " " +
			CustomHtml.getBoldTag(TimeAndDistanceUtils.getDateTimeToString(gct.getAndroidContext(), dateTime));

		return CustomHtml.fromHtmlWithCustomSpans(gct.getAndroidContext(), gct.toUpperCase(str));
		
	}

	/**
	 * Paged adapter whose rows are FdPreviewStop views sharing one FdPreviewStopCache.
	 */
	private class Adapter extends BaseAdapterWithPaging<FdStopPreviewWithDelays>
	{
		private final FdPreviewStopCache cache;

		public Adapter(Context context)
		{
			super(context);

			cache = new FdPreviewStopCache(context);
		}

		@Override
		protected View getViewItem(int position, View convertView, ViewGroup parent)
		{
			// Recycled views are reused; new ones share the adapter's cache.
			if (convertView == null) convertView = new FdPreviewStop(getContext(), cache);


			FdStopPreviewWithDelays item = getItem(position);

			// checkDelays receives pendingDelays, the handler and onRefreshDelays for the batched
			// request. A non-null builder holds new delay data for this row.
			ImmutableList.Builder<DelayInfoWrp> newDelayInfos = FdPreviewStop.checkDelays(gct, item, pendingDelays, handler, onRefreshDelays);

			if (newDelayInfos != null)
			{
				item = item.clone(newDelayInfos.build());
				// Stored without notifying, because this row is already being drawn with the new
				// item; a notify here would trigger another full redraw.
				replaceItemDontNotify(position, item);
			}

			FdPreviewStop stop = (FdPreviewStop)convertView;
			stop.setPreview(item);

			return convertView;
		}

		// returns true when loading of the next page has been started
		@Override
		protected boolean onLoadMoreItems(int newPageInd)
		{
			// Stays false before the first-page result exists or while a next-page task is
			// running.
			boolean loadingStarted = false;

			if (resultAlgId != null && !taskFragment.containsTask(TASK_GET_STOP_PREVIEWS_NEXT, fragmentTag))
			{
				// Next pages reuse the query with the algorithm id returned by the first page and
				// the requested page index.
				FdGetStopPreviewsParam param = FdPreviewsCoreFragment.this.param.cloneWithAlgIdAndPageInd(
					gct, resultAlgId, newPageInd);
				taskFragment.executeTask(TASK_GET_STOP_PREVIEWS_NEXT, param, null, fragmentTag);
				loadingStarted = true;
			}

			return loadingStarted;
		}
	}

	/**
	 * Implemented by the parent fragment or the activity. It owns the list and the loading view,
	 * and supplies an optional map fragment used for the detail screen's default location.
	 */
	public static interface FdPreviewsCoreFragmentOwner
	{
		void setAdapter(BaseAdapter adapter);
		void setLoadingViewVisible(boolean show, CharSequence message);
		void setLoadingViewGone();
		CustomListView getListView();
		BaseMapFragment getOptMapFragment();
	}

	/**
	 * The write order in save must match the read order in the input constructor. param and
	 * resultAlgId use the optional form and may be null; items does not.
	 */
	public static class SavedState extends ApiParcelable
	{
		public static final ApiCreator<SavedState> CREATOR = new ApiCreator<SavedState>()
		{
			@Override public SavedState create(ApiDataInput input) { return new SavedState(input); }
			@Override public SavedState[] newArray(int size) { return new SavedState[size]; }
		};

		private final FdGetStopPreviewsParam param;
		private final FdAlgId resultAlgId;
		private final ImmutableList<FdStopPreviewWithDelays> items;
		private final int lastPageInd;
		private final boolean morePages;

		public SavedState(FdGetStopPreviewsParam param, FdAlgId resultAlgId, ImmutableList<FdStopPreviewWithDelays> items,
			int lastPageInd, boolean morePages)
		{
			this.param = param;
			this.resultAlgId = resultAlgId;
			this.items = items;
			this.lastPageInd = lastPageInd;
			this.morePages = morePages;
		}

		public SavedState(ApiDataInput input)
		{
			param = (FdGetStopPreviewsParam)input.readOptParcelableWithName();
			resultAlgId = (FdAlgId)input.readOptParcelableWithName();
			items = input.readImmutableList(FdStopPreviewWithDelays.CREATOR);
			lastPageInd = input.readInt();
			morePages = input.readBoolean();
		}

		@Override
		public void save(ApiDataOutput output, int flags)
		{
			output.writeOptWithName(param, flags);
			output.writeOptWithName(resultAlgId, flags);
			output.write(items, flags);
			output.write(lastPageInd);
			output.write(morePages);
		}

		public FdGetStopPreviewsParam getParam() { return param; }
		public FdAlgId getResultAlgId() { return resultAlgId; }
		public ImmutableList<FdStopPreviewWithDelays> getItems() { return items; }
		public int getLastPageInd() { return lastPageInd; }
		public boolean getMorePages() { return morePages; }
	}

}
