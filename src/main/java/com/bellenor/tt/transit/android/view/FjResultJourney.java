/*
 * Renders one journey search result as a vertical card: a header with the time to departure and
 * the duration and distance, then rows for trips, their delays and transfers, separated by
 * dividers. FjResultJourneyData builds the section list once per journey. setSections walks that
 * list against the card's existing children, reusing rows of the right type in place and inserting
 * or removing the rest. Each row view stores its holder object as its tag.
 * FjResultJourneyViewCache pools those holders in one stack per type, so rows removed from one
 * card can be reused by any card sharing the cache. init must give the card its cache before
 * setJourney is called.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjJourney;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjTransfer;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjTripSection;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.IFjJourneySection;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo.IDelayInfo;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo.IDelaySpec;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.style.Html;
import com.bellenor.tt.transit.android.utils.BitmapUtils;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;
import com.bellenor.tt.transit.android.utils.ViewUtils;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class FjResultJourney extends LinearLayout {
	/**
	 * Starts false to match the background set in the constructor, so setJourney swaps the
	 * drawable only when the selection actually changes.
	 */
	private boolean isSelected = false;
	private final TextView headerTextLeft;
	private final TextView headerTextRight;	
	private final View btnDetail;
	private final int headerViewInd;
	/**
	 * Supplied by init and used by setSections and every removal, so init must run before any
	 * journey is bound.
	 */
	private FjResultJourneyViewCache cache;
	private GlobalContext gct;
	private OnBtnDetailClickListener onBtnDetailClickListener;
	

    public FjResultJourney(Context context) {
        this(context, null);
    }

    public FjResultJourney(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // Inflates the layout's children directly into this LinearLayout, so the header and the
        // detail button are this view's own children and count in every child index.
        LayoutInflater.from(context).inflate(R.layout.fj_result_journey, this);
        
        setOrientation(VERTICAL);
		setBackgroundResource(R.drawable.bg_card_wt_header);
        
        this.headerTextLeft = (TextView)findViewById(R.id.header_text_left);
        this.headerTextRight = (TextView)findViewById(R.id.header_text_right);      
        this.btnDetail = findViewById(R.id.btn_detail);
        // Section rows are inserted right after the header, so setSections starts at this index
        // plus one.
        this.headerViewInd = indexOfChild(findViewById(R.id.header));
        
        this.headerTextLeft.setText("");
        this.headerTextRight.setText("");
        
        // The detail button is optional; when present, getChildCountWithoutBtnDetail keeps the
        // last two children out of the section area.
        if (this.btnDetail != null) {
        	this.btnDetail.setOnClickListener(new OnClickListener() { public void onClick(View v) { onBtnDetailClick(FjResultJourney.this); } });
            this.btnDetail.setFocusable(false);
        }
    }

    
    public void init(FjResultJourneyViewCache cache) {
    	this.cache = cache;
    	this.gct = cache.getGct();
    }
    

    public void setJourney(FjResultJourneyData journey, boolean isSelected) {   	
    	headerTextRight.setText(TimeAndDistanceUtils.getDurationDistanceString(getContext(), journey.getJourney().getTimeSpan(), journey.getJourney().getDistance(), true).toUpperCase());
    	setSections(journey);
    	
    	if (this.isSelected != isSelected) {
    		this.isSelected = isSelected;
    		setBackgroundResource(isSelected ? R.drawable.bg_card_wt_header_selected : R.drawable.bg_card_wt_header);
    	}
    	refreshTimeToDep(journey);
    }
    
    /**
     * Only updates the left header text, so it can be called again later without rebuilding any
     * rows.
     */
    public void refreshTimeToDep(FjResultJourneyData journey) {
    	headerTextLeft.setText(TimeAndDistanceUtils.getTimeToDepartureString(getContext(), journey.getJourney().getDepDateTime()).toUpperCase());
    }
    

    /**
     * Forwards to the listener if one is set; clicks that arrive before
     * setOnBtnDetailClickListener is called are dropped.
     */
    protected void onBtnDetailClick(FjResultJourney v) {
    	if (onBtnDetailClickListener != null)
	    	this.onBtnDetailClickListener.onBtnDetailClick(v);
	}
    
    public void setOnBtnDetailClickListener(OnBtnDetailClickListener l) {
    	onBtnDetailClickListener = l;
    }
    
    
    /**
     * Keeps a running child index, viewInd. Each section is matched against the child at viewInd:
     * that child is reused when its tag holder has the right type, otherwise a freshly loaded row
     * is inserted. viewInd always ends just past the last row written. A trip gets a delay row
     * only while its delay info is non-null. Example: sections [trip, transfer, trip] with only
     * the last trip delayed produce trip, divider, transfer, divider, trip, delay after the
     * header.
     */
    private void setSections(FjResultJourneyData journey) {
    	ImmutableList<FjJourneySectionBase> sections = journey.getSections();
    	
    	int len = sections.size();
    	final int firstTripInd = journey.getFirstTripInd();
    	final int lastTripInd = journey.getLastTripInd();
    	
    	int viewInd = headerViewInd + 1;
    	
        for (int i = 0; i < len; i++) {
        	final FjJourneySectionBase s = sections.get(i);
        	
        	// Sections are separated by a divider; an existing view at this position is reused as the divider
        	if (i > 0) {    			
        		if (viewInd < getChildCountWithoutBtnDetail()) {        		
        			viewInd++;
        		} else {    				
        			final View view = cache.loadDivider().getView();
        			addView(view, viewInd++);
        		}
        	}
        	if (s instanceof FjJourneySectionTrip) {
        		final FjJourneySectionTrip t = (FjJourneySectionTrip)s;

        		View v = tryGetFjViewAt(viewInd);
				if (v != null && v.getTag() instanceof ViewHolderTrip) {
					((ViewHolderTrip)v.getTag()).setupTrip(t, i == firstTripInd, i == lastTripInd);
					viewInd++;
				} else {
					// A row of another type at this index is handed back to the cache before the
					// new trip row takes its place.
					tryRemoveFjViewAt(viewInd);
					final View view = cache.loadTrip(this, t, i == firstTripInd, i == lastTripInd).getView();
	    			addView(view, viewInd++);
	    		}
    			
    			// The row after a trip is checked for an existing delay row, which is reused,
    			// added or removed to match getDelayInfo.
    			v = tryGetFjViewAt(viewInd);
    			if (t.getDelayInfo() != null) {    			
	    			if (v != null && v.getTag() instanceof ViewHolderDelay) {
						((ViewHolderDelay)v.getTag()).setupDelay(gct, t);
						viewInd++;
					} else {
						// The new delay row is inserted ahead of whatever view sits at this index;
						// that view stays and is dealt with by later steps or by the final
						// cleanup.
						final View v2 = cache.loadDelay(this, t).getView();
		    			addView(v2, viewInd++);
		    		}
    			} else if (v != null && v.getTag() instanceof ViewHolderDelay) {
	    			removeFjViewAt(viewInd);
	    		}
    		} else {
    			final FjJourneySectionTransfer t = (FjJourneySectionTransfer)s;
    			final View v = tryGetFjViewAt(viewInd);
    			if (v != null && v.getTag() instanceof ViewHolderTransfer) {
					((ViewHolderTransfer)v.getTag()).setupTransfer(gct, t, i == 0, i + 1 == len);
					viewInd++;
				} else {
					final View view = cache.loadTransfer(this, t, i == 0, i + 1 == len).getView();
	    			addView(view, viewInd++);
	    			// The divider is skipped by the next section's divider handling
	    			if (i + 1 < len) addView(cache.loadDivider().getView(), viewInd);
				}
    		}
        }
        
        // Remove the remaining unused views and return them to the cache
        if (viewInd < getChildCountWithoutBtnDetail()) {    
        	// Views are captured before removeViews shifts the indexes, then their holders go back
        	// to the cache. For example, 9 children with the detail button leave 7 section slots;
        	// with viewInd 5, the children at 5 and 6 are removed.
        	View[] tmp = new View[getChildCountWithoutBtnDetail() - viewInd];
        	for (int i = 0; i < tmp.length; i++) {
        		tmp[i] = getChildAt(viewInd + i);
        	}
        	removeViews(viewInd, tmp.length);
        	for (int i = 0; i < tmp.length; i++) {
        		cache.save((ViewHolderBase)tmp[i].getTag());
        	}
        }
    }

    /**
     * Returns the end of the section area: children below this index are the header and the rows.
     * With the detail button, 10 children give 8.
     */
    private int getChildCountWithoutBtnDetail() {
    	return getChildCount() - (btnDetail != null ? 2 : 0);
    }
    
    /**
     * Returns null past the section area, so callers never take the detail button's views for
     * rows.
     */
    private View tryGetFjViewAt(int viewInd) {
    	return viewInd < getChildCountWithoutBtnDetail() ? getChildAt(viewInd) : null;
    }
    
    private void tryRemoveFjViewAt(int viewInd) {
    	if (viewInd < getChildCountWithoutBtnDetail()) {
    		removeFjViewAt(viewInd);
    	}
    }
    
    /**
     * Every row view carries its holder as its tag, so removing a row also gives its holder back
     * to the cache.
     */
    private void removeFjViewAt(int viewInd) {
    	final View v = getChildAt(viewInd); 
    	removeViewAt(viewInd);
		cache.save((ViewHolderBase)v.getTag());
    }
    
    
    
    
    
    
    /**
     * Common type for a card row's data, giving access to the underlying journey section.
     */
    public static abstract class FjJourneySectionBase {
    	public abstract IFjJourneySection getSection();
    }
    
    /**
     * Trip row data. The departure and arrival time strings are formatted once in the constructor,
     * while the trip name and the delay text are built on first use and kept until reset.
     */
    public static class FjJourneySectionTrip extends FjJourneySectionBase {
    	private final FjTripSection trip;
    	private final String inTimeText;
    	private final String outTimeText;
    	private final IDelaySpec delaySpec;
    	/**
    	 * Mutable, unlike the other fields, so a delay update can be applied to an existing item
    	 * through setDelayInfo.
    	 */
    	private IDelayInfo delayInfo;
    	private CharSequence delayText;
    	private Spanned tripNameSpanned;
    	
    	public FjJourneySectionTrip(Context context, FjTripSection trip, IDelaySpec delaySpec, IDelayInfo delayInfo) {
    		this.trip = trip;
    		this.inTimeText = TimeAndDistanceUtils.getTimeToString(context, trip.getInDateTime());
    		this.outTimeText = TimeAndDistanceUtils.getTimeToString(context, trip.getOutDateTime());
    		this.delaySpec = delaySpec;
    		this.delayInfo = delayInfo;
    	}
    	
    	public FjTripSection getTrip() {
    		return trip;
    	}
    	
    	public String getInTimeText() {
    		return inTimeText;
    	}
    	
    	public String getOutTimeText() {
    		return outTimeText;
    	}
    	
    	public IDelaySpec getDelaySpec() {
			return delaySpec;
		}
    	
    	
    	public IDelayInfo getDelayInfo() {
			return delayInfo;
		}
    	
    	/**
    	 * Returns true only when the new value differs, with two nulls counting as equal; clearing
    	 * delayText makes the next getDelayText rebuild from the new info.
    	 */
    	public boolean setDelayInfo(IDelayInfo delayInfo) {
    		if (!EqualsUtils.equalsCheckNull(this.delayInfo, delayInfo)) {
    			this.delayInfo = delayInfo;
    			this.delayText = null;
    			return true;
    		} else return false;
    	}
    	
    	public Spanned getTripNameSpanned(Context context) {
    		if (tripNameSpanned == null) tripNameSpanned = CustomHtml.fromSimpleTns(context, trip.getName(), true, trip.getStyle(), trip.getSymbolNotes(), true);
    		return tripNameSpanned;
    	}
    	
        

		/**
		 * Needs a non-null delay info. The result is cached, so color only takes effect on the
		 * first call after construction or after setDelayInfo changed the info. Without a value,
		 * the text is uppercased through gct and left uncolored. With a value, the uppercased text
		 * is wrapped in a font color tag and parsed as HTML together with the suffix.
		 */
		public CharSequence getDelayText(GlobalContext gct, int color) {
			if (delayText == null) {
				String s = delayInfo.getLongText(gct);
				String suffix = delayInfo.getSuffixText(gct);
				if (!delayInfo.hasValue()) {
					delayText = gct.toUpperCase(s) + suffix;
				} else {
					delayText = Html.fromHtml(CustomHtml.getFontColorTag(s.toUpperCase(), color) + suffix);
				}
			}
			return delayText;
		}

		
		@Override
		public FjTripSection getSection() {
			return trip;
		}
    }
    
    
    /**
     * Transfer row data. The first and last flags come from FjResultJourneyData's unfiltered
     * indexes and feed the transfer text, which is built once on first request.
     */
    public static class FjJourneySectionTransfer extends FjJourneySectionBase {
    	private final FjTransfer transfer;
    	private final boolean isFirstSection;
    	private final boolean isLastSection;
    	private Spanned textSpanned;
    	
    	public FjJourneySectionTransfer(FjTransfer transfer, boolean isFirstSection, boolean isLastSection) {
    		this.transfer = transfer;
    		this.isFirstSection = isFirstSection;
    		this.isLastSection = isLastSection;
    	}

    	public FjTransfer getTransfer() {
			return transfer;
		}
    	
		public boolean getIsFirstSection() {
			return isFirstSection;
		}
		
		public boolean getIsLastSection() {
			return isLastSection;
		}

		public Spanned getTextSpanned(Context context) {
			if (textSpanned == null) textSpanned = CustomHtml.fromHtmlWithCustomSpans(context, TimeAndDistanceUtils.getTransferStringHtml(context, transfer, isFirstSection, isLastSection).toUpperCase());
    		return textSpanned;
		}

		@Override
		public FjTransfer getSection() {
			return transfer;
		}
    }
    
    
    /**
     * Display model for one journey, built once and reused each time a card binds it.
     */
    public static class FjResultJourneyData {    	
    	private final FjJourney journey;
    	private final ImmutableList<FjJourneySectionBase> sections;
    	private final int firstTripInd;
    	private final int lastTripInd;
    	
    	/**
    	 * Builds one data item per journey, in input order.
    	 */
    	public static List<? extends FjResultJourneyData> createItems(GlobalContext gct, Context context, List<? extends FjJourney> journeys) {
    		ArrayList<FjResultJourneyData> ret = new ArrayList<FjResultJourneyData>();
    		for (FjJourney j : journeys) ret.add(new FjResultJourneyData(gct, context, j));
    		return ret;
    	}
    	
        /**
         * Builds the display sections from journey.getSections(). The first pass finds the first
         * and last section index, ignoring transfers whose minutes and distance are both not positive.
         * These indexes refer to the unfiltered list. For example, with [transfer(-1 min, -1 m),
         * trip, transfer(5 min, 0 m)] the first section is index 1 and the last is index 2, so the
         * final transfer is built as the last section.
         */
        public FjResultJourneyData(GlobalContext gct, Context context, FjJourney journey) {
        	int firstSectionInd = -1;
        	int lastSectionInd = -1;
        	
        	for (int i = 0; i < journey.getSections().size(); i++) {
        		IFjJourneySection s = journey.getSections().get(i);
        		if (s instanceof FjTransfer && ((FjTransfer) s).getTimeSpan().getStandardMinutes() <= 0 && ((FjTransfer) s).getDistance() <= 0) {
        			continue;
        		}
        				
        		if (firstSectionInd == -1) firstSectionInd = i;
        		lastSectionInd = i;
        	}
        	        	
        	ImmutableList.Builder<FjJourneySectionBase> sections = ImmutableList.builder();
        	for (int i = 0; i < journey.getSections().size(); i++) {
        		IFjJourneySection s = journey.getSections().get(i);
        		if (s instanceof FjTransfer) {
        			final FjTransfer t = (FjTransfer)s;
        			// Only transfers with a positive duration or distance get a row. A transfer of
        			// 0 min and 0 m is dropped here, and the first pass skips it as well when
        			// finding the first and last section.
        			if (t.getTimeSpan().getStandardMinutes() > 0 || t.getDistance() > 0) {    
        				sections.add(new FjJourneySectionTransfer(t, i == firstSectionInd, i == lastSectionInd));
        			}
        		} else {
        			final FjTripSection t = (FjTripSection)s;
        			// The delay info is looked up in the shared cache by the trip's delay spec;
        			// when it is null, setSections shows no delay row for this trip.
        			sections.add(new FjJourneySectionTrip(context, t, t.getDelaySpec(), gct.getDelayInfoCache().get(t.getDelaySpec())));
        		}
        	}
        	
        	this.journey = journey;
        	this.sections = sections.build();
        	
        	// Trip indexes are taken over the filtered list, matching the index i used by
        	// setSections; both stay -1 when there is no trip. For example, filtered [transfer,
        	// trip, transfer, trip] gives 1 and 3.
        	int firstTripInd = -1;
        	int lastTripInd = -1;
        	
        	for (int i = 0; i < this.sections.size(); i++) {
        		if (this.sections.get(i) instanceof FjJourneySectionTrip) {
        			if (firstTripInd == -1) firstTripInd = i;
        			lastTripInd = i;
        		}
        	}
        	
        	this.firstTripInd = firstTripInd;
        	this.lastTripInd = lastTripInd;
        }
        
        public FjJourney getJourney() {
        	return journey;
        }
        
        public ImmutableList<FjJourneySectionBase> getSections() {
        	return sections;
        }
        
        public int getFirstTripInd() {
        	return firstTripInd;
        }
        
        public int getLastTripInd() {
        	return lastTripInd;
        }
    }
    
    
    
    private static abstract class ViewHolderBase {
    	public abstract View getView();
    }
    
    /**
     * Holder for a trip row; its view carries the holder as its tag, so setSections can recognise
     * and reuse it.
     */
    private static class ViewHolderTrip extends ViewHolderBase {
    	private final View view;
    	private final TextView tripName;
    	private final TextView stopNameDep;
    	private final TextView stopTimeDep;
    	private final TextView stopNameArr;
    	private final TextView stopTimeArr;
    	
    	
    	/**
    	 * Both start false, so the inflated styling stands for the not-first, not-last state, and
    	 * setTextAppearance runs only when a flag actually flips.
    	 */
    	private boolean isFirst = false;
    	private boolean isLast = false;
    	
    	public ViewHolderTrip(Context context, LayoutInflater inflater, ViewGroup parent) {    		
    		view = inflater.inflate(R.layout.fj_result_trip, parent, false);
    		view.setTag(this);
    		
    		tripName = (TextView)view.findViewById(R.id.trip_name);
    		stopNameDep = (TextView)view.findViewById(R.id.stop_name_dep);
    		stopTimeDep = (TextView)view.findViewById(R.id.stop_time_dep);        			
    		stopNameArr = (TextView)view.findViewById(R.id.stop_name_arr);
    		stopTimeArr = (TextView)view.findViewById(R.id.stop_time_arr);
    	}

    	@Override
		public View getView() {
			return view;
		}

		public void setupTrip(FjJourneySectionTrip trip, boolean isFirst, boolean isLast) {
    		final Context context = view.getContext();
    		final FjTripSection t = trip.getTrip();
    		
			tripName.setText(trip.getTripNameSpanned(context));			
			stopNameDep.setText(t.getInStop().getName());
			stopTimeDep.setText(trip.getInTimeText());
			stopNameArr.setText(t.getOutStop().getName());
			stopTimeArr.setText(trip.getOutTimeText());
			
			
			if (this.isFirst != isFirst) {
				this.isFirst = isFirst;
				if (isFirst) {
					stopNameDep.setTextAppearance(context, R.style.TextAppearance_Small_Bold);	
					stopTimeDep.setTextAppearance(context, R.style.TextAppearance_Small_Bold);
				} else {
					stopNameDep.setTextAppearance(context, R.style.TextAppearance_Small);	
					stopTimeDep.setTextAppearance(context, R.style.TextAppearance_Small);
				}
			}
			
			if (this.isLast != isLast) {
				this.isLast = isLast;
				if (isLast) {
					stopNameArr.setTextAppearance(context, R.style.TextAppearance_Small_Bold);	
					stopTimeArr.setTextAppearance(context, R.style.TextAppearance_Small_Bold);
				} else {
					stopNameArr.setTextAppearance(context, R.style.TextAppearance_Small);	
					stopTimeArr.setTextAppearance(context, R.style.TextAppearance_Small);
				}    				
			}
    	}
    }
    
    private static class ViewHolderDelay extends ViewHolderBase {
    	private final View view;
    	private final ImageView icon;
    	private final TextView text;
    	/**
    	 * -2 differs from the first computed color unless that color is also -2, so the first
    	 * setupDelay normally sets the icon; after that the drawable is recolored only when the
    	 * color changes.
    	 */
    	private int color = -2;
    	
    	
    	public ViewHolderDelay(Context context, LayoutInflater inflater, ViewGroup parent) {    		
    		view = inflater.inflate(R.layout.fj_result_delay, parent, false);
    		view.setTag(this);
    		
    		icon = (ImageView)view.findViewById(R.id.icon);
    		text = (TextView)view.findViewById(R.id.text);    		
    	}

    	@Override
		public View getView() {
			return view;
		}

		public void setupDelay(GlobalContext gct, FjJourneySectionTrip trip) {
    		final Context context = view.getContext();
    		final IDelayInfo delayInfo = trip.getDelayInfo();
			
			final int color = BitmapUtils.getDelayColor(context, delayInfo);			
			if (this.color != color) {
				this.color = color;
				icon.setImageDrawable(BitmapUtils.getColoredDrawable(context, R.drawable.ic_delay_small, color));
			}
			text.setText(trip.getDelayText(gct, color));
    	}
    }
    
    
    /**
     * Holder for a transfer row; it remembers the last transfer and flags it showed, so redundant
     * updates can be skipped.
     */
    private static class ViewHolderTransfer extends ViewHolderBase {
    	private final View view;
    	private final TextView text;
    	private final int paddingNormal;
    	private final int paddingFirst;
    	private final int paddingLast;
    	private boolean isFirst = false;
    	private boolean isLast = false;
    	private FjTransfer transfer;
    	
    	public ViewHolderTransfer(Context context, LayoutInflater inflater, ViewGroup parent) {
    		view = inflater.inflate(R.layout.fj_result_transfer, parent, false);
    		view.setTag(this);
    		
    		text = (TextView)view.findViewById(R.id.text);
    		// Top padding is 6 dp for the first row and 4 dp otherwise; bottom padding is 4 dp
    		// either way, since paddingLast equals paddingNormal.
    		paddingNormal = ViewUtils.getPixelsFromDp(context, 4);
    		paddingFirst = ViewUtils.getPixelsFromDp(context, 6);
    		paddingLast = ViewUtils.getPixelsFromDp(context, 4);
    	}

    	@Override
		public View getView() {
			return view;
		}

		/**
		 * The view is refreshed only when a flag changes or the transfer differs, first by
		 * reference and then by time span, distance, start place name when first, or end place
		 * name when last. On first use t1 is null, so the view always refreshes.
		 */
		public void setupTransfer(GlobalContext gct, FjJourneySectionTransfer transfer, boolean isFirst, boolean isLast) {
    		final FjTransfer t1 = this.transfer;
        	final FjTransfer t2 = transfer.getTransfer();
        	
    		if (this.isFirst != isFirst || this.isLast != isLast || 
    			(t1 != t2 && (t1 == null || t2 == null || 
    					!t1.getTimeSpan().equals(t2.getTimeSpan()) || 
    					t1.getDistance() != t2.getDistance() || 
    					(isFirst && !t1.getInPlace().getName(gct).equals(t2.getInPlace().getName(gct))) ||
    					(isLast && !t1.getOutPlace().getName(gct).equals(t2.getOutPlace().getName(gct)))))) {    		
    			
    			this.isFirst = isFirst;
        		this.isLast = isLast;

				view.setPadding(0, isFirst ? paddingFirst : paddingNormal, 0, isLast ? paddingLast : paddingNormal);
				text.setText(transfer.getTextSpanned(view.getContext()));    			
        	}
    		
    		// Stored even when nothing was refreshed, so the next comparison is against the latest
    		// transfer.
    		this.transfer = transfer.getTransfer();
    	}
    }
    
    /**
     * A one-pixel-tall, full-width line in the divider color, inset by the given margin on both
     * sides.
     */
    private static class ViewHolderDivider extends ViewHolderBase {
    	private final View view;
    	
    	public ViewHolderDivider(Context context, int dividerColor, int dividerMargins) {
    		view = new View(context);
    		view.setTag(this);
    		view.setBackgroundColor(dividerColor);
    		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
			lparams.leftMargin = dividerMargins;
			lparams.rightMargin = dividerMargins;
			view.setLayoutParams(lparams);
		}

		@Override
		public View getView() {
			return view;
		}
    }
    
    
    /**
     * Pools row holders in one stack per type, with the divider color and margins read once in the
     * constructor. Each load method pops a pooled holder or creates one, then binds it to the
     * section. Holders come back through save when setSections removes their views.
     */
    public static class FjResultJourneyViewCache {
    	private final GlobalContext gct;
    	private final Context context;
    	private final LayoutInflater inflater;
    	private final Stack<ViewHolderTrip> trips = new Stack<ViewHolderTrip>();
    	private final Stack<ViewHolderTransfer> transfers = new Stack<ViewHolderTransfer>();
    	private final Stack<ViewHolderDelay> delays = new Stack<ViewHolderDelay>();
    	private final Stack<ViewHolderDivider> dividers = new Stack<ViewHolderDivider>();
    	private final int dividerColor;
    	private final int dividerMargins;
    	
    	
    	public FjResultJourneyViewCache(GlobalContext gct, Context context) {
    		this.gct = gct;
    		this.context = context;
    		this.inflater = LayoutInflater.from(context);    	
    		this.dividerColor = context.getResources().getColor(R.color.secondary_normal);
    		this.dividerMargins = context.getResources().getDimensionPixelSize(R.dimen.card_hor_divider_padding);
    	}
    	
    	public GlobalContext getGct() {
    		return gct;
    	}
    	
    	/**
    	 * Dispatches by runtime type; anything that is not a trip, transfer or delay holder is
    	 * cast to a divider holder.
    	 */
    	public void save(ViewHolderBase v) {
    		if (v instanceof ViewHolderTrip) trips.push((ViewHolderTrip)v);
    		else if (v instanceof ViewHolderTransfer) transfers.push((ViewHolderTransfer)v);
    		else if (v instanceof ViewHolderDelay) delays.push((ViewHolderDelay)v);
    		else dividers.push((ViewHolderDivider)v);
    	}
    	
    	/**
    	 * parent is used only to inflate a new row with matching layout params; the row is not
    	 * attached to it here.
    	 */
    	public ViewHolderTrip loadTrip(ViewGroup parent, FjJourneySectionTrip t, boolean isFirst, boolean isLast) {
    		final ViewHolderTrip trip = trips.size() > 0 ? trips.pop() : new ViewHolderTrip(context, inflater, parent);
    		trip.setupTrip(t, isFirst, isLast);
    		return trip;
    	}
    	
    	public ViewHolderTransfer loadTransfer(ViewGroup parent, FjJourneySectionTransfer t, boolean isFirst, boolean isLast) {
    		final ViewHolderTransfer transfer = transfers.size() > 0 ? transfers.pop() : new ViewHolderTransfer(context, inflater, parent);
    		transfer.setupTransfer(gct, t, isFirst, isLast);
    		return transfer;
    	}
    	
    	public ViewHolderDelay loadDelay(ViewGroup parent, FjJourneySectionTrip t) {
    		final ViewHolderDelay delay = delays.size() > 0 ? delays.pop() : new ViewHolderDelay(context, inflater, parent);
    		delay.setupDelay(gct, t);
    		return delay;
    	}
    	
    	/**
    	 * Dividers carry no data, so a pooled one is returned without any setup.
    	 */
    	public ViewHolderDivider loadDivider() {
    		return dividers.size() > 0 ? dividers.pop() : new ViewHolderDivider(context, dividerColor, dividerMargins);
    	}
    }
    
    
    
    
    
    /**
     * Receives the card whose detail button was clicked.
     */
    public interface OnBtnDetailClickListener {
        void onBtnDetailClick(FjResultJourney view);
    }
}
