/*
 * Shows up to eight alternative places as a sideways-scrolling row of buttons. The constructor
 * inflates a fixed pool of hidden buttons tagged with their index; setAlts fills and shows them in
 * list order and hides the rest, and a click passes the tag index to the OnAltClickListener and
 * sends a ui_action event through GlobalContext. SavedState carries the list through view-state
 * saving, and fixUserPlaces swaps in entries that PlacesDb can fix.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.bellenor.tt.cg.an.cmn.CmnPlaces;
import com.bellenor.tt.cg.an.lib.base.ApiBase;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.CommonClasses;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.PlacesDb;
import com.google.common.collect.ImmutableList;

public class ParamAlts extends HorizontalScrollView implements CommonClasses.ICustomRestorableView {

	public static interface OnAltClickListener {
		void onAltClick(View v, int altIndex);
	}
	
	/**
	 * Parcel form of the alts list: save writes it with names, and the ApiDataInput constructor,
	 * reached through CREATOR, reads it back.
	 */
	public static class SavedState extends ApiBase.ApiParcelable {
		public static final ApiBase.ApiCreator<SavedState> CREATOR = new ApiBase.ApiCreator<SavedState>() {
			public SavedState create(ApiDataIO.ApiDataInput d) { return new SavedState(d); }
			public SavedState[] newArray(int size) { return new SavedState[size]; }
		};
		
		private final ImmutableList<CmnPlaces.IPlaceDesc> alts;
		
		public SavedState(ImmutableList<CmnPlaces.IPlaceDesc> alts) {
			this.alts = alts;
		}
		
		public SavedState(ApiDataIO.ApiDataInput d) {
			this.alts = d.readOptImmutableListWithNames();
		}

		@Override
		public void save(ApiDataIO.ApiDataOutput d, int flags) {
			d.writeOptWithNames(alts, flags);
		}
		
		public ImmutableList<CmnPlaces.IPlaceDesc> getAlts() { return alts; }
	}
	
	
	/**
	 * Size of the button pool; entries past this index stay in alts but get no button.
	 */
	private static final int MAX_ALT_COUNT = 8;
	
	private final OnClickListener onBtnClickListener = new OnClickListener() {
		public void onClick(View v) {
			// The tag is the pool index set in the constructor.
			ParamAlts.this.onAltClick(v, (Integer)v.getTag());
			GlobalContext.get(getContext()).gaSendEvent("ui_action", "ParamAlts", "onClick", 0L);
		}
	};
	
	private LinearLayout rootLayout;
	private ImmutableList<Button> buttons;
	private ImmutableList<CmnPlaces.IPlaceDesc> alts = ImmutableList.of();
	private OnAltClickListener onAltClickListener;
	
	
	public ParamAlts(Context context) {
		this(context, null);
	}

	public ParamAlts(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		super.setHorizontalScrollBarEnabled(false);
		super.setHorizontalFadingEdgeEnabled(true);
		
		LayoutInflater inflater = LayoutInflater.from(getContext());
		
		rootLayout = new LinearLayout(context);
		addView(rootLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		ImmutableList.Builder<Button> buttons = ImmutableList.builder();
		
		for (int i = 0; i < MAX_ALT_COUNT; i++) {
			inflater.inflate(R.layout.param_alt, rootLayout);
			// inflate with a root attaches the view and returns the root, so the new button is the
			// last child.
			Button b = (Button)rootLayout.getChildAt(rootLayout.getChildCount() - 1);
			
			b.setText("");
			b.setTag(Integer.valueOf(i));
			b.setVisibility(GONE);
			
			b.setOnClickListener(onBtnClickListener);
			
			buttons.add(b);
		}
		
		this.buttons = buttons.build();
	}
	
	
	@Override
	public ApiBase.IApiParcelable createSavedState() {
		return new SavedState(alts);
	}
	
	@Override
	public void restoreSavedState(ApiBase.IApiParcelable state) {
		SavedState s = (SavedState)state;
		setAlts(s.getAlts());
	}
	
	
	public ImmutableList<CmnPlaces.IPlaceDesc> getAlts() {
		return alts;
	}
	public void setAlts(ImmutableList<CmnPlaces.IPlaceDesc> alts) {
		if (alts == null) alts = ImmutableList.of();
		// Compares by reference: a new list with equal contents still refreshes the buttons, while
		// the same instance is skipped.
		if (this.alts != alts) {
			this.alts = alts;
			// update buttons
			for (int i = 0; i < Math.min(alts.size(), buttons.size()); i++) {
				// toUpperCase() without a locale uses the device's default locale.
				buttons.get(i).setText(alts.get(i).getName(GlobalContext.get(getContext())).toUpperCase());
				buttons.get(i).setVisibility(VISIBLE);
			}
			// hide rest buttons if needed
			for (int i = alts.size(); i < buttons.size(); i++) {
				buttons.get(i).setVisibility(GONE);
			}
		}
	}
	
	public void fixUserPlaces(PlacesDb db) {
		ImmutableList.Builder<CmnPlaces.IPlaceDesc> ret = ImmutableList.builder();
		boolean changed = false;
		// Keeps order, replacing each entry for which tryFixUserPlace returns a place; setAlts
		// runs only if at least one was replaced.
		for (CmnPlaces.IPlaceDesc p : this.alts) {
			CmnPlaces.ICustomPlace fixed = db.tryFixUserPlace(p);
			if (fixed != null) {
				changed = true;
				ret.add(fixed);
			}
			else {
				ret.add(p);
			}
		}
		if (changed) {
			setAlts(ret.build());
		}
	}
	
	public void clearState() {
		setAlts(ImmutableList.<CmnPlaces.IPlaceDesc>of());
	}
	
	
	public void setOnAltClickListener(OnAltClickListener l) {
		this.onAltClickListener = l;
	}
	
	
	protected void onAltClick(View v, int altIndex) {
		if (onAltClickListener != null) {
			onAltClickListener.onAltClick(v, altIndex);
		}
	}
}
