/*
 * Shows a list of departures or arrivals for a search, grouped under date headers, with more
 * results loaded at either end and delay info fetched in batches. onActivityCreated binds the
 * inner Adapter to the owner's list, restores saved trips or starts the first search, and setParam
 * restarts the search when the parameters change. All searches and delay requests run through the
 * activity's TaskFragment, and onTaskCompleted dispatches their results by tag into the adapter.
 * Rendering a trip row may queue its delay spec in pendingDelays and schedule onRefreshDelays,
 * which sends the queued specs as one request whose answer is written back into the matching rows.
 * The parent fragment or activity must implement FdDeparturesCoreFragmentOwner, and the activity
 * must implement ITaskFragmentActivity.
 */
package com.bellenor.tt.transit.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdAlgId;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdFindDeparturesParam;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdFindDeparturesResult;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdTrip;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.ErrCode;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo.GetDelayInfoParam;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo.IDelayInfo;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo.IDelaySpec;
import com.bellenor.tt.cg.an.cmn.CmnTrips.TripSectionId;
import com.bellenor.tt.cg.an.lib.adapter.base.BaseAdapterInfiniteStartEnd;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiCreator;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiParcelable;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataInput;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.cg.an.lib.base.BaseBroadcastReceivers;
import com.bellenor.tt.cg.an.lib.base.CommonClasses.Couple;
import com.bellenor.tt.cg.an.lib.base.fragment.BaseFragment;
import com.bellenor.tt.cg.an.lib.task.TaskFragment;
import com.bellenor.tt.cg.an.lib.task.TaskFragment.ITaskFragmentActivity;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskResult;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskResultListener;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.bellenor.tt.cg.an.lib.utils.FragmentUtils;
import com.bellenor.tt.cg.an.lib.view.CustomListView;
import com.bellenor.tt.cg.an.lib.view.LoadingView;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.TripDetailActivity;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.fragment.TripDetailFragment.TripDetailFragmentParam;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.BitmapUtils;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;
import com.bellenor.tt.transit.android.utils.ViewUtils;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.joda.time.DateMidnight;

public class FdDeparturesCoreFragment extends BaseFragment implements ITaskResultListener {

	public static final String FRAGMENT_TAG = FdDeparturesCoreFragment.class.getName();
	/**
	 * Task tags. Each is passed to the TaskFragment together with fragmentTag, and onTaskCompleted
	 * dispatches on it.
	 */
	private static final String TASK_FIND_DEPARTURES = "TASK_FIND_DEPARTURES";
	private static final String TASK_FIND_DEPARTURES_PREV = "TASK_FIND_DEPARTURES_PREV";
	private static final String TASK_FIND_DEPARTURES_NEXT = "TASK_FIND_DEPARTURES_NEXT";
	private static final String TASK_GET_DELAY_INFOS = "TASK_GET_DELAY_INFOS";
	
	private GlobalContext gct;
	/**
	 * Resolved in onActivityCreated; every executeTask, containsTask and cancelTask call passes
	 * it.
	 */
	private String fragmentTag;
	private TaskFragment taskFragment;
	private FdDeparturesCoreFragmentOwner owner;
	
	private CustomListView list;    
    private Adapter adapter;
    private Handler handler;
    
    /**
     * Current search parameters. While null, onActivityCreated starts no search.
     */
    private FdFindDeparturesParam param;
    /**
     * Algorithm id from the first search result. Null means no result yet: loading more at either
     * end is refused, and onActivityCreated may start a new search.
     */
    private FdAlgId resultAlgId;
    /**
     * Delay specs waiting for the next batched request. It is a set, so a row rendered several
     * times adds its spec only once. An empty set means onRefreshDelays is not yet scheduled.
     */
    private final HashSet<IDelaySpec> pendingDelays = new HashSet<IDelaySpec>();
    
    
    public final static FdDeparturesCoreFragment newInstance() {
    	return new FdDeparturesCoreFragment();    		
    }
	
    /**
     * Base of the list rows. getType values are used directly as list view types, so they must
     * stay below the 3 returned by getViewTypeCount.
     */
    public abstract static class AdapterItem {
    	public static final int TYPE_TRIP = 0;
    	public static final int TYPE_HEADER = 2;
    	
    	public AdapterItem() { }
    	public abstract int getType();
    	/**
    	 * Used by generateAdapterItems callers to decide whether a date header is needed where a
    	 * new batch meets the existing items.
    	 */
    	public abstract DateMidnight getDate();
    }
    
    /**
     * One trip row. The stop time is formatted once at construction; the trip name and the delay
     * text are built lazily and cached.
     */
    public static class AdapterItemTrip extends AdapterItem {
    	private final FdTrip trip;
    	private final String tripTime;
    	private CmnOnlineInfo.IDelayInfo delayInfo;
    	
    	private String delayText;
    	private Spanned tripNameSpanned;
    	
    	public AdapterItemTrip(Context context, FdTrip trip, CmnOnlineInfo.IDelayInfo delayInfo) {
    		this.trip = trip;
    		tripTime = TimeAndDistanceUtils.getTimeToString(context, trip.getDateTime());
    		this.delayInfo = delayInfo;
    	}
   
    	public FdTrip getTrip() { return trip; }
    	public String getTripTime() { return tripTime; }
		public CmnOnlineInfo.IDelayInfo getDelayInfo() { return delayInfo; }
		/**
		 * Compares null-safely and drops the cached delayText only when the info really changes,
		 * so getDelayText rebuilds it on the next call.
		 */
		public void setDelayInfo(IDelayInfo delayInfo) {
			if (!EqualsUtils.equalsCheckNull(this.delayInfo, delayInfo)) {
				this.delayInfo = delayInfo;
				delayText = null;
			}
		}

		
		public Spanned getTripNameSpanned(Context context) {
			if (tripNameSpanned == null)
				tripNameSpanned = CustomHtml.fromSimpleTns(context, trip.getTripName(), true, trip.getStyle(), trip.getSymbolNotes(), true);
			return tripNameSpanned;
    	}
		
		/**
		 * Reads delayInfo without a null check; getViewItem calls it only after checking that the
		 * info is non-null.
		 */
		public String getDelayText(GlobalContext gct) {
			if (delayText == null)
				delayText = delayInfo.getShortText(gct);
			return delayText;
    	}

		public int getType() { return TYPE_TRIP; }
		/**
		 * Midnight of the trip's time, compared with the dates of header items.
		 */
		public DateMidnight getDate() { return trip.getDateTime().toDateMidnight(); }
    }
    
    /**
     * Row that opens a new day; arrivals chooses between the arrivals and departures label.
     */
    public static class AdapterItemHeader extends AdapterItem {
    	private final boolean arrivals;
    	private final DateMidnight date;
    	
    	public AdapterItemHeader(boolean arrivals, DateMidnight date) {
    		this.arrivals = arrivals;
    		this.date = date;
    	}

		public boolean getArrivals() { return arrivals; }
		public DateMidnight getDate() { return date; }
		public int getType() { return TYPE_HEADER; }
    }
    
    /**
     * Views of a trip row, stored in the row's tag so that recycled rows skip findViewById.
     */
    private static class ViewHolder {
    	private final TextView    tripName;
    	private final TextView    dirName;
    	private final TextView    stopTime;
    	private final TextView    delay;
    	
		public ViewHolder(TextView tripName, TextView dirName, TextView stopTime, TextView delay) {
			this.tripName = tripName;
			this.dirName = dirName;
			this.stopTime = stopTime;
			this.delay = delay;
		}
		
		public TextView getTripName() {
			return tripName;
		}
		public TextView getDirName() {
			return dirName;
		}
		public TextView getStopTime() {
			return stopTime;
		}

		public TextView getDelay() {
			return delay;
		}
    }    
    
    
    /**
     * Adds rows for loading, load-more and no-more at both ends of the list, whose texts are
     * passed to the base constructor. The base calls onLoadMoreItemsStart and onLoadMoreItemsEnd
     * to request more items.
     */
    private class Adapter extends BaseAdapterInfiniteStartEnd<AdapterItem> {
    	/**
    	 * When true, every trip row shows the delay column, left empty where there is no info, so
    	 * the rows line up.
    	 */
    	private boolean anyDelays = false;
    	
    	
    	public Adapter(CustomListView listView) {
    		super(listView, 
    				getString(R.string.fd_detail_stop_load_start),
    				getString(R.string.fd_detail_stop_loading_start),
    				getString(R.string.fd_detail_stop_loading_end),
    				getString(R.string.fd_detail_stop_no_more_start),
    				getString(R.string.fd_detail_stop_no_more_end));
    	}
    	
    	/**
    	 * Notifies only when the flag actually flips, which avoids redundant redraws.
    	 */
    	public void setAnyDelays(boolean anyDelays) {
    		if (this.anyDelays != anyDelays) {
    			this.anyDelays = anyDelays;
    			notifyDataSetChanged();
    		}
    	}

    	@Override
		public int getViewTypeCount() { return 3; }
		@Override
		public int getItemViewType(int position) {
			int ret = super.getItemViewType(position);
			// 0 is the base adapter's type for regular items; refine it by the item type
			if (ret == 0)
				ret = getItem(position).getType();			
			
			return ret;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// Date headers cannot be clicked or selected.
			return getItemViewType(position) == AdapterItem.TYPE_HEADER ? false : super.isEnabled(position);
		}
		
		@Override
        protected View getViewItem(int position, View convertView, ViewGroup parent) {
			final Context context = getContext();
			
	        // Trip rows and header rows use different layouts; the view type keeps recycled views
	        // of one kind from being reused for the other.
	        if (getItemViewType(position) == AdapterItem.TYPE_TRIP) {
	        	ViewHolder h;    			
	        	if (convertView == null) {    				
		            convertView = getInflater().inflate(R.layout.fd_detail_stop_trip, parent, false);            
		            h = new ViewHolder(
		            		(TextView)convertView.findViewById(R.id.trip_name), 
		            		(TextView)convertView.findViewById(R.id.dir_name),
		            		(TextView)convertView.findViewById(R.id.stop_time),	            		
		            		(TextView)convertView.findViewById(R.id.delay));	            			            		
		            convertView.setTag(h);
	        	}
	        	else {
	        		h = (ViewHolder)convertView.getTag();
	        	}
	        	
	        	// Converts the adapter position into an index into the item list before reading
	        	// the trip.
	        	int index = getItemIndByPosition(position);
	        	AdapterItemTrip item = (AdapterItemTrip)getItemAt(index);
	        	FdTrip trip = item.getTrip();
	        	
	        	// When the cache asks for fresh delay info, the spec is queued. Only the first
	        	// spec queued into an empty set posts onRefreshDelays, 300 ms later, so rows
	        	// rendered within that window share one request. The row meanwhile shows a loading
	        	// placeholder from the cache, and the delay column is switched on.
	        	if (CmnOnlineInfo.DelayInfoCache.shouldRetrieveNewDelayInfo(gct, trip.getDelaySpec(), item.getDelayInfo())) {
	        		if (pendingDelays.size() == 0)
	        			handler.postDelayed(onRefreshDelays, 300);
	        		
	        		pendingDelays.add(trip.getDelaySpec());
	        		item.setDelayInfo(CmnOnlineInfo.DelayInfoCache.getDelayInfoLoading(trip.getDelaySpec(), item.getDelayInfo()));
					setAnyDelays(true);
	        	}
	        	
	        	h.getTripName().setText(item.getTripNameSpanned(context), TextView.BufferType.NORMAL);
	        	h.getDirName().setText(trip.getDirection());
	        	h.getStopTime().setText(item.getTripTime());    			
	        	
	        	// With no info, the column stays visible but empty if other rows show delays;
	        	// otherwise it is hidden.
	        	if (item.getDelayInfo() == null) {
	        		if (anyDelays) {
	        			h.getDelay().setVisibility(View.VISIBLE);
	        			h.getDelay().setText("");
	        		}
	        		else {
	        			h.getDelay().setVisibility(View.GONE);
	        		}
	        	}
	        	else {
	        		h.getDelay().setVisibility(View.VISIBLE);
	        		h.getDelay().setTextColor(BitmapUtils.getDelayColor(context, item.getDelayInfo()));
	        		h.getDelay().setText(item.getDelayText(gct));
	        	}
	        	
	        	int bg;
	        	// A trip followed by a date header takes the bottom-of-card background, closing
	        	// that day's card; other trips take the middle background.
	        	if (getItemViewType(position + 1) == AdapterItem.TYPE_HEADER) { 
	        		bg = R.drawable.bg_card2_bottom;
	        	}
	        	else {
	        		bg = R.drawable.bg_card2_center;
	        	}
	        	convertView.setBackgroundResource(bg);
	        }
	        else {
	        	// The header layout's root is a TextView, so the recycled view is cast directly.
	        	if (convertView == null) {
		        	convertView = getInflater().inflate(R.layout.fd_detail_stop_trips_header, parent, false);
		        }
	        	
	        	AdapterItemHeader item = (AdapterItemHeader)getItem(position);
	        	((TextView)convertView).setText(getTripsHeaderText(gct, item.getArrivals(), item.getDate()));	        	
	        }
	        
	        return convertView;
		}
		
		@Override
		protected void setupLoadingView(LoadingView loadingView, boolean isStart) {
			// Both loading rows get one line of height. The start row is drawn as a whole card,
			// and the end row as the bottom of the last card.
			loadingView.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.line_height_normal));
			if (isStart) {
				loadingView.setBackgroundResource(R.drawable.bg_card2);
			}
			else {
				loadingView.setBackgroundResource(R.drawable.bg_card2_bottom);
			}
		}
		
		@Override
		protected boolean onLoadMoreItemsStart() {
			if (resultAlgId != null && !taskFragment.containsTask(TASK_FIND_DEPARTURES_PREV, fragmentTag)) {
				int indTrip = -1;
				for (int i = 0; i < adapter.getItemsCount(); i++) {
					if (adapter.getItemAt(i).getType() == AdapterItem.TYPE_TRIP) {
						indTrip = i;
						break;
					}
				}
				
				FdTrip t = ((AdapterItemTrip)adapter.getItemAt(indTrip)).getTrip();
				// The clone keeps the current parameters but takes the result's algorithm id, the
				// new time and a flag; the flag is false here and true in onLoadMoreItemsEnd.
				FdFindDeparturesParam p = param.clone(gct.getFactory(), resultAlgId, t.getDateTime().minusMinutes(1), false);
				taskFragment.executeTask(TASK_FIND_DEPARTURES_PREV, p, null, fragmentTag);
				return true;
			}
			else {
				return false;
			}			
		}
		
		@Override
		protected boolean onLoadMoreItemsEnd() {
			if (resultAlgId != null && !taskFragment.containsTask(TASK_FIND_DEPARTURES_NEXT, fragmentTag)) {
				FdTrip t = ((AdapterItemTrip)getItemAt(getItemsCount() - 1)).getTrip();
				FdFindDeparturesParam p = param.clone(gct.getFactory(), resultAlgId, t.getDateTime().plusMinutes(1), true);
				taskFragment.executeTask(TASK_FIND_DEPARTURES_NEXT, p, null, fragmentTag);
				return true;
			}
			else {
				return false;
			}
		}
    }
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		fragmentTag = FragmentUtils.getNestedTagNotNull(this);
		owner = getOwner();
		gct = GlobalContext.get(getActivity());
        taskFragment = ((ITaskFragmentActivity)getActivity()).getTaskFragment();
                
        list = owner.getListView();        
        adapter = new Adapter(list);
        handler = new Handler();
        
        list.setDivider(getResources().getDrawable(R.drawable.divider_card));
        list.setDividerHeight(ViewUtils.getPixelsFromDp(getActivity(), 0.5f));
        list.setSelector(R.drawable.list_selector_card);
        owner.setAdapter(adapter);        
        
        // The position is shifted by the list's own header views. A click on the start row loads
        // earlier trips; any other enabled row opens that trip's detail.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int i = position - list.getHeaderViewsCount();
				if (adapter.isStartItem(i)) {
					adapter.loadMoreItemsStart();
				}
				else {
					FdTrip t = ((AdapterItemTrip)adapter.getItem(i)).getTrip();
					
					// For arrivals, the section runs from the direction stop to this stop; for
					// departures, from this stop to the direction stop.
					final boolean arrivals = param.getArrivals();
					int inTripStopInd, outTripStopId;
					if (arrivals) {
						inTripStopInd = t.getDirTripStopInd();
						outTripStopId = t.getTripStopInd();
					}
					else {
						inTripStopInd = t.getTripStopInd();
						outTripStopId = t.getDirTripStopInd();
					}					
					
					final FdDeparturesCoreFragmentOwner owner = getOwner();
	            	startActivity(TripDetailActivity.createIntent(getActivity(),
	            			new TripDetailFragmentParam(
	            					gct.getFactory().createGetTripDetailParam(resultAlgId.getGroupId(), 
	            							new TripSectionId(t.getTripId(), inTripStopInd, outTripStopId), param.getCurrentLocPoint()), 
	            							LocationUtils.getDefLocWithZoom(getActivity(), owner.getOptMapFragment()))));
				}
			}
		});
        
        // Stays visible until setDepartures either hides it or replaces its text with the
        // no-results message.
        owner.setLoadingViewVisible(true, getString(R.string.loading));
        
        // Only trips are saved. Headers are rebuilt and delay info is taken from the cache, and
        // setDepartures sets resultAlgId, which stops the search below from starting again.
        if (savedInstanceState != null) {
        	SavedState ss = savedInstanceState.getParcelable(FRAGMENT_TAG);
        	param = ss.getParam();        	
        	
        	if (ss.getResultAlgId() != null) {
        		Couple<ArrayList<AdapterItem>, Boolean> items = generateAdapterItems(gct, param.getArrivals(), ss.getTrips(), null, null);
      			setDepartures(ss.getResultAlgId(), items.getFirst(), items.getSecond());                	
        	}
        }
        
        // Starts a search only when there are parameters, no restored result, and no search with
        // this tag already running.
        if (param != null && resultAlgId == null && !taskFragment.containsTask(TASK_FIND_DEPARTURES, fragmentTag)) {
        	taskFragment.executeTask(TASK_FIND_DEPARTURES, param, null, fragmentTag);			
        }
	}
	
	@Override
	public void onResume() {
		super.onResume();		
		// Registered only while resumed; each minute change or connectivity event redraws the
		// rows.
		onMinuteChangeOrConnectedReceiver.register(getActivity(), true);
	}
	
	@Override
	public void onPause() {
		super.onPause();		
		onMinuteChangeOrConnectedReceiver.unregister(getActivity());
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		ImmutableList.Builder<FdTrip> trips = ImmutableList.builder();
		for (int i = 0; i < adapter.getItemsCount(); i++) {
			AdapterItem item = adapter.getItemAt(i);
			if (item.getType() == AdapterItem.TYPE_TRIP) {
				trips.add(((AdapterItemTrip)item).getTrip());
			}
		}
		
		outState.putParcelable(FRAGMENT_TAG, new SavedState(param, resultAlgId, trips.build()));
	}
	
	
	/**
	 * Instance state as an ApiParcelable. The input constructor must read the fields in the same
	 * order that save writes them: param, resultAlgId, trips.
	 */
	public static class SavedState extends ApiParcelable {
    	private final FdFindDeparturesParam param;
    	private final FdAlgId resultAlgId;
    	private final ImmutableList<FdTrip> trips;
    	    	
    	public static final ApiCreator<SavedState> CREATOR = new ApiCreator<SavedState>() {
    		public final SavedState create(ApiDataInput input) { return new SavedState(input); }
    		public final SavedState[] newArray(int size) { return new SavedState[size]; }
    	};
    	
    	
    	public SavedState(FdFindDeparturesParam param, FdAlgId resultAlgId, ImmutableList<FdTrip> trips) {
    		this.param = param;
    		this.resultAlgId = resultAlgId;
    		this.trips = trips;
    	}
    		   	
    	public SavedState(ApiDataInput input) {
    		// param and resultAlgId are written as optional and may come back as null.
    		param = input.readOptParcelableWithName();
    		resultAlgId = input.readOptParcelableWithName();
    		trips = input.readImmutableList(FdTrip.CREATOR);
    	}

		@Override
		public void save(ApiDataOutput output, int flags) {
			output.writeOptWithName(param, flags);
			output.writeOptWithName(resultAlgId, flags);
			output.write(trips, flags);
		}

		public FdFindDeparturesParam getParam() {
			return param;
		}
		public FdAlgId getResultAlgId() {
			return resultAlgId;
		}
		public ImmutableList<FdTrip> getTrips() {
			return trips;
		}
    }	
	
	/**
	 * Handles the results of all four task tags; any other tag throws.
	 */
	public void onTaskCompleted(String tag, ITaskResult res, Bundle savedTaskState) {
		if (tag.equals(TASK_FIND_DEPARTURES)) {
			FdFindDeparturesResult result = (FdFindDeparturesResult)res;
			FdFindDeparturesParam param = result.getParam();
			
			if (result.isValidResult()) {                		
				Couple<ArrayList<AdapterItem>, Boolean> items = generateAdapterItems(gct, param.getArrivals(), result.getTrips(), null, null);
    			setDepartures(result.getFdAlgId(), items.getFirst(), items.getSecond());        		
			}
			else {
				// No-trips and wrong-path errors are not toasted, because setDepartures below
				// already shows the empty-list message.
				if (result.getErrCode() != ErrCode.NO_TRIPS_FOUND && result.getErrCode() != ErrCode.WRONG_PATH) {
					Toast.makeText(getActivity(), result.generateErrMsg(getActivity()), Toast.LENGTH_LONG).show();                			
				}
				
				// The algorithm id is kept even for an empty result.
				setDepartures(result.getFdAlgId(), ImmutableList.<AdapterItem>of(), false);
			}
		}
		else if (tag.equals(TASK_FIND_DEPARTURES_NEXT)) {
			FdFindDeparturesResult result = (FdFindDeparturesResult)res;
			FdFindDeparturesParam param = result.getParam();
			
			if (result.isValidResult() && result.getTrips().size() > 0) {
				// The date of the current last item is passed as the previous date, so the batch
				// starts with a header only on a new day. Example: the list ends on Monday and the
				// batch starts on Tuesday, so a Tuesday header comes first.
				Couple<ArrayList<AdapterItem>, Boolean> items = generateAdapterItems(gct, param.getArrivals(), result.getTrips(), 
						adapter.getItemsCount() > 0 ? adapter.getItemAt(adapter.getItemsCount() - 1).getDate() : null, null);
				adapter.addItemsEnd(items.getFirst());
				// The delay flag is only ever raised here, never cleared.
				if (items.getSecond())
					adapter.setAnyDelays(items.getSecond());
			}
	    	else {
	    		// An empty or failed page ends loading at this end, and the error message is
	    		// shown.
	    		adapter.setNoMoreItemsEnd();
	    		Toast.makeText(getActivity(), result.generateErrMsg(getActivity()), Toast.LENGTH_LONG).show();
	    	}
		}
		else if (tag.equals(TASK_FIND_DEPARTURES_PREV)) {
			FdFindDeparturesResult result = (FdFindDeparturesResult)res;
			FdFindDeparturesParam param = result.getParam();
			
			if (result.isValidResult() && result.getTrips().size() > 0) {
				// The date of the current first item is passed as the next date. The batch always
				// gets a leading header, and it gets a trailing one when its last trip falls on an
				// earlier day than that date.
				Couple<ArrayList<AdapterItem>, Boolean> items = generateAdapterItems(gct, param.getArrivals(), result.getTrips(), null, 
						adapter.getItemsCount() > 0 ? adapter.getItemAt(0).getDate() : null);
				adapter.addItemsStart(items.getFirst(), true);
				if (items.getSecond())
					adapter.setAnyDelays(items.getSecond());
			}
	    	else {
	    		adapter.setNoMoreItemsStart();
	    		Toast.makeText(getActivity(), result.generateErrMsg(getActivity()), Toast.LENGTH_LONG).show();
	    	}							
		}
		else if (tag.equals(TASK_GET_DELAY_INFOS)) {
			// Builds a map from spec to info, applies each match to its trip rows, and redraws
			// once at the end if anything changed.
			CmnOnlineInfo.GetDelayInfoResult result = (CmnOnlineInfo.GetDelayInfoResult)res;
			
			if (result.isValidResult()) {
				HashMap<IDelaySpec, IDelayInfo> map = CmnOnlineInfo.DelayInfoCache.createMap(result.getDelayInfos());
				boolean changed = false;
				boolean anyDelays = false;
				
				for (int i = 0; i < adapter.getItemsCount(); i++) {
					AdapterItem item = adapter.getItemAt(i);
					if (item instanceof AdapterItemTrip) {
						AdapterItemTrip t = (AdapterItemTrip)item;
						if (t.getTrip().getDelaySpec() != null) {
							IDelayInfo d = map.get(t.getTrip().getDelaySpec());
							if (d != null) {
								anyDelays = true;
								changed = true;
								((AdapterItemTrip)item).setDelayInfo(d);
							}
						}
					}
				}
				if (changed) {
					adapter.notifyDataSetChanged();
					if (anyDelays)
						adapter.setAnyDelays(anyDelays);
				}
			}
	    	else {
	    		Toast.makeText(getActivity(), result.generateErrMsg(getActivity()), Toast.LENGTH_LONG).show();
	    	}			
		}
		else {
			throw new RuntimeException("Not implemented");
		}
   	}
	
	public FdFindDeparturesParam getParam() {
		return param;
	}
	
	/**
	 * If fragments cannot be committed right now, the call is queued and re-run later with the
	 * same arguments. It acts only on new parameters or force. It cancels the three search tasks
	 * so that stale results cannot arrive, then clears the result and the list and starts a fresh
	 * search.
	 */
	public void setParam(final FdFindDeparturesParam param, final boolean force) {
		if (!isReadyToCommitFragments()) {
			addPendingTask(new Runnable() {					
				public void run() {
					setParam(param, force);
				}
			});
			return;
		}
		
		if (!EqualsUtils.equalsCheckNull(this.param, param) || force) {
			if (taskFragment.containsTask(TASK_FIND_DEPARTURES, fragmentTag))
				taskFragment.cancelTask(TASK_FIND_DEPARTURES, fragmentTag);
			if (taskFragment.containsTask(TASK_FIND_DEPARTURES_PREV, fragmentTag))
				taskFragment.cancelTask(TASK_FIND_DEPARTURES_PREV, fragmentTag);
			if (taskFragment.containsTask(TASK_FIND_DEPARTURES_NEXT, fragmentTag))
				taskFragment.cancelTask(TASK_FIND_DEPARTURES_NEXT, fragmentTag);
			
			this.param = param;
        	resultAlgId = null;
        	adapter.clear();
    							                			        	
        	owner.setLoadingViewVisible(true, getString(R.string.loading));
        	taskFragment.executeTask(TASK_FIND_DEPARTURES, param, null, fragmentTag);			
		}
	}
	
	public void clearAdapter() {
		// Deferred in the same way as setParam while fragments cannot be committed.
		if (!isReadyToCommitFragments()) {
			addPendingTask(new Runnable() {					
				public void run() {
					clearAdapter();
				}
			});
			return;
		}
		
		adapter.clear();
	}
	
	/**
	 * The owner is the parent fragment when the fragment is nested, otherwise the activity. The
	 * cast fails if neither implements the owner interface.
	 */
	private FdDeparturesCoreFragmentOwner getOwner() {
		Fragment f = getParentFragment();
		return f != null ? (FdDeparturesCoreFragmentOwner)f : (FdDeparturesCoreFragmentOwner)getActivity();
	}
	
	/**
	 * A non-empty list replaces all items and hides the loading view. An empty one shows the
	 * no-arrivals or no-departures text without the loading animation, chosen from this.param
	 * rather than from the result.
	 */
	private void setDepartures(FdAlgId resultAlgId, List<AdapterItem> items, boolean anyDelays) {
		this.resultAlgId = resultAlgId;
		
		if (items.size() > 0) {
			adapter.setItems(items, 0);
			adapter.setAnyDelays(anyDelays);
			owner.setLoadingViewGone();
		}
		else {
			owner.setLoadingViewVisible(false, getString(param.getArrivals() ?  R.string.fd_detail_no_arrs : R.string.fd_detail_no_deps));
		}
	}

	
	/**
	 * Builds the label followed by the date in bold, upper-cases the whole string, and parses it
	 * as HTML with custom spans.
	 */
	private static Spanned getTripsHeaderText(GlobalContext gct, boolean arrivals, DateMidnight firstTripDate) {
		String tripsHeaderText = gct.getAndroidContext().getString(arrivals ? R.string.arrivals : R.string.departures) + " " +
			CustomHtml.getBoldTag(TimeAndDistanceUtils.getDateToString(gct.getAndroidContext(), firstTripDate));
		return CustomHtml.fromHtmlWithCustomSpans(gct.getAndroidContext(), gct.toUpperCase(tripsHeaderText));
	}
	
	/**
	 * Turns trips into rows with a header before each new day. Example: Mon 22:00, Mon 23:30, Tue
	 * 00:10 with no dates passed gives Header Mon, trip, trip, Header Tue, trip. The Boolean tells
	 * whether any trip found delay info in the cache. Callers that pass a previous date only pass
	 * non-empty lists.
	 */
	private static Couple<ArrayList<AdapterItem>, Boolean> generateAdapterItems(GlobalContext gct, boolean arrivals, 
			ImmutableList<FdTrip> trips, DateMidnight optPrevTripDate, DateMidnight optNextTripDate) {
		ArrayList<AdapterItem> ret = new ArrayList<AdapterItem>();
		boolean anyDelay = false;
		
		if ((trips.size() > 0 && optPrevTripDate == null) || (optPrevTripDate != null && optPrevTripDate.isBefore(trips.get(0).getDateTime().toDateMidnight())))
			ret.add(new AdapterItemHeader(arrivals, trips.get(0).getDateTime().toDateMidnight()));
		
		for (int i = 0; i < trips.size(); i++) {
			FdTrip t = trips.get(i);
			// The info comes from the global delay cache and may be null for a trip that has none
			// yet.
			CmnOnlineInfo.IDelayInfo delayInfo = gct.getDelayInfoCache().get(t.getDelaySpec());
			ret.add(new AdapterItemTrip(gct.getAndroidContext(), t, delayInfo));
			anyDelay |= delayInfo != null;
			
			if (i + 1 < trips.size()) {
				FdTrip next = trips.get(i + 1);
				if (t.getDateTime().toDateMidnight().isBefore(next.getDateTime().toDateMidnight()))
					ret.add(new AdapterItemHeader(arrivals, next.getDateTime().toDateMidnight()));
			}
		}

		if (trips.size() > 0 && optNextTripDate != null && trips.get(trips.size() - 1).getDateTime().toDateMidnight().isBefore(optNextTripDate))
			ret.add(new AdapterItemHeader(arrivals, optNextTripDate));
		
		return new Couple<ArrayList<AdapterItem>, Boolean>(ret, anyDelay);
	}	
	
	
	/**
	 * Redraws the rows on each minute change or connectivity event while the fragment is resumed.
	 */
	private final BaseBroadcastReceivers.OnMinuteChangeOrConnectedReceiver onMinuteChangeOrConnectedReceiver = new BaseBroadcastReceivers.OnMinuteChangeOrConnectedReceiver() {
		@Override
		public void onMinuteChangeOrConnected(boolean isMinuteChange) {
			adapter.notifyDataSetChanged();	
		}
	};	
	
    /**
     * Removes any other queued post of itself, then sends every pending spec in one delay request.
     * Clearing the set means the next row that needs info schedules a new run.
     */
    private final Runnable onRefreshDelays = new Runnable() {
		public void run() {
			handler.removeCallbacks(this);
			
			if (pendingDelays.size() > 0) {
				GetDelayInfoParam param = new GetDelayInfoParam(ImmutableList.copyOf(pendingDelays));
				pendingDelays.clear();
				taskFragment.executeTask(TASK_GET_DELAY_INFOS, param, null, fragmentTag);
			}
		}
	};
	
	
	/**
	 * Implemented by the hosting fragment or activity. It provides the list, receives the adapter,
	 * controls the loading or empty view, and may offer a map fragment for the trip detail's
	 * default location.
	 */
	public static interface FdDeparturesCoreFragmentOwner {
		public CustomListView getListView();
		public void setAdapter(BaseAdapter adapter);
		
		public void setLoadingViewVisible(boolean withLoadingAni, CharSequence text);
		public void setLoadingViewGone();
		
		public BaseMapFragment getOptMapFragment();
	}    
}
