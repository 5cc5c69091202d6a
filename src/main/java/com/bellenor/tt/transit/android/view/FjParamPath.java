/*
 * Shows the route parameters as a vertical chain of place groups: a fixed start group, via groups
 * that are created and removed at run time, and a fixed end group. Each group is addressed by one
 * index: 0 for the start, 1..n for the vias in list order, and n+1 for the end. getPlaceViewAt
 * maps that index back to a view, and every child listener turns its own callback into that index
 * before forwarding it to this view's listeners. Adding a via inserts three views just before the
 * end group and re-chains the RelativeLayout BELOW rules, and removing one reverses both. Saved
 * state, direction switching and createPathInfo all walk the groups in start, vias, end order.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bellenor.tt.cg.an.cmn.CmnPlaces;
import com.bellenor.tt.cg.an.lib.base.ApiBase;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.FjCommonClasses;
import com.bellenor.tt.transit.android.db.PlacesDb;
import com.bellenor.tt.transit.android.utils.ViewUtils;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public class FjParamPath extends RelativeLayout {

	public final static int SELECT_PLACE_MODE_NORMAL = 0;
	public final static int SELECT_PLACE_MODE_ON_MAP = 1;
	
	/**
	 * The length of this array caps the number of vias at six, and a via's position here is also
	 * the position of its dot line in VIA_DOT_LINE_IDS.
	 */
	private final static int[] VIA_IDS = new int[] { R.id.via1, R.id.via2, R.id.via3, R.id.via4, R.id.via5, R.id.via6 };
	private final static int[] VIA_DOT_LINE_IDS = new int[] { R.id.via_dot_line_1, R.id.via_dot_line_2, R.id.via_dot_line_3, R.id.via_dot_line_4, R.id.via_dot_line_5, R.id.via_dot_line_6 };
	
	/**
	 * Group index 0; it is inflated from the layout and never removed.
	 */
	private final ParamPlaceGroup placeFrom;
	/**
	 * Last group index, which is getPlaceGroupCount() - 1 and so shifts as vias come and go.
	 */
	private final ParamPlaceGroup placeTo;
	private final View btnSwitchDir;
	/**
	 * Order in this list is the top-to-bottom order on screen, so list position + 1 is a via's
	 * group index.
	 */
	private final ArrayList<ParamPlaceGroup> vias = new ArrayList<>();
	/**
	 * Together with the via count, this decides whether the place menus are shown; see
	 * setupPlaceMenus.
	 */
	private boolean expanded = false;

	
	public FjParamPath(Context context) {
		this(context, null);
	}
	public FjParamPath(Context context, AttributeSet attrs) {
		super(context, attrs);		
		// Inflation must run before the findViewById calls below, because place_from, place_to and
		// btn_switch_dir come from this layout.
		LayoutInflater.from(context).inflate(R.layout.fj_param_path, this);
			
		placeFrom = (ParamPlaceGroup)findViewById(R.id.place_from);
		placeTo = (ParamPlaceGroup)findViewById(R.id.place_to);
		btnSwitchDir = findViewById(R.id.btn_switch_dir);
		
		placeFrom.setupAltPlaces(true, false, false);
		placeFrom.setPlaceHint(R.string.start_place, 0);
		placeFrom.setOnGroupPlaceClickListener(new ParamPlaceGroup.OnGroupPlaceClickListener() {
			@Override 
			public void onGroupPlaceClick(ParamPlaceGroup placeGroup, int ind, boolean selectOnMap, boolean placeOfInterchange) {
				// The start group always reports itself as group index 0.
				onPlaceClick(FjParamPath.this, 0, ind, selectOnMap ? SELECT_PLACE_MODE_ON_MAP : SELECT_PLACE_MODE_NORMAL, placeOfInterchange);
			}
		});
		placeFrom.setOnCurrentLocSelectedChangeListener(onThisCurrentLocSelectedChangeListener);
		placeFrom.setOnGroupPlaceChangedListened(new ParamPlaceGroup.OnGroupPlaceChangedListener() {
			@Override 
			public void onGroupPlaceChanged(ParamPlaceGroup placeGroup, int ind, CmnPlaces.IPlaceDesc oldPlace, CmnPlaces.IPlaceDesc newPlace) {
				onPathPlaceChanged(FjParamPath.this, 0, ind, oldPlace, newPlace);
			}
		});
		
		placeTo.setupAltPlaces(true, false, false);
		placeTo.setPlaceHint(R.string.end_place, 1);
		placeTo.setOnGroupPlaceClickListener(new ParamPlaceGroup.OnGroupPlaceClickListener() {
			@Override 
			public void onGroupPlaceClick(ParamPlaceGroup placeGroup, int ind, boolean selectOnMap, boolean placeOfInterchange) {
				// The group index is computed when the click happens, not when the listener is
				// built, so it stays correct after vias are added or removed.
				onPlaceClick(FjParamPath.this, getPlaceGroupCount() - 1, ind, selectOnMap ? SELECT_PLACE_MODE_ON_MAP : SELECT_PLACE_MODE_NORMAL, placeOfInterchange);
			}
		});
		placeTo.setOnCurrentLocSelectedChangeListener(onThisCurrentLocSelectedChangeListener);
		placeTo.setOnGroupPlaceChangedListened(new ParamPlaceGroup.OnGroupPlaceChangedListener() {
			@Override 
			public void onGroupPlaceChanged(ParamPlaceGroup placeGroup, int ind, CmnPlaces.IPlaceDesc oldPlace, CmnPlaces.IPlaceDesc newPlace) {
				onPathPlaceChanged(FjParamPath.this, getPlaceGroupCount() - 1, ind, oldPlace, newPlace);
			}
		});
		
		btnSwitchDir.setOnClickListener(new View.OnClickListener() {
			@Override 
			public void onClick(View v) {
				// Snapshots every group before any is overwritten, so that writing the reversed
				// order cannot read a group that was already replaced.
				FjCommonClasses.PlaceGroup[] g = new FjCommonClasses.PlaceGroup[getPlaceGroupCount()];
				for (int i = 0; i < g.length; i++)
					g[i] = getPlaceViewAt(i).createPlaceGroup();
				
				// Ide to od konce, od zaciatku 
				for (int i = 0; i < g.length; i++)
					getPlaceViewAt(i).setPlaceGroup(g[g.length - 1 - i], false);
			}
		});		
	}
	
	
	////////////////////
	// Other methods
	// 

	@Override
	public Parcelable onSaveInstanceState() {		
		// The via states are built in list order so that restoring by position rebuilds the same
		// vias in the same order.
		SavedState ss = new SavedState(super.onSaveInstanceState());
		final ImmutableList.Builder<ApiBase.IApiParcelable> viaStates = ImmutableList.<ApiBase.IApiParcelable>builder();
		for (ParamPlaceGroup p : vias)
			viaStates.add(p.createSavedState());
		ss.placeFromState = placeFrom.createSavedState();
		ss.viaStates = viaStates.build();
		ss.placeToState = placeTo.createSavedState();
		ss.expanded = expanded;
		return ss;
	}
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		SavedState ss = (SavedState)state;
		super.onRestoreInstanceState(ss.getSuperState());

		// Restoring assumes the current vias line up by position with the saved list, and it only
		// ever grows the list to the saved size.
		placeFrom.restoreSavedState(ss.placeFromState);
		while (vias.size() < ss.viaStates.size())
			addNewVia();
		for (int i = 0; i < ss.viaStates.size(); i++)
			vias.get(i).restoreSavedState(ss.viaStates.get(i));
		placeTo.restoreSavedState(ss.placeToState);
		// Goes through setExpanded, so the menus are refreshed only when the restored value
		// differs from the current one.
		setExpanded(ss.expanded);
	}
	
	
	//////////////
	// State SavedState 
	//
	
	private static class SavedState extends BaseSavedState {
		
        /**
         * Parcel creator the framework uses to rebuild this state from its parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) { return new SavedState(in); }
            public SavedState[] newArray(int size) { return new SavedState[size]; }
        };

		ApiBase.IApiParcelable placeFromState;
		ImmutableList<ApiBase.IApiParcelable> viaStates;
		ApiBase.IApiParcelable placeToState;
		boolean expanded;
		
		public SavedState(Parcelable superState) {
			super(superState);
		}

        /**
         * The read order (start, via list, end, expanded flag) must match the write order in
         * writeToParcel exactly, or the fields are read from the wrong positions.
         */
        private SavedState(Parcel in) {
        	super(in);
        	ApiDataIO.ApiParcelInputWrp d = new ApiDataIO.ApiParcelInputWrp(in);
        	this.placeFromState = d.readParcelableWithName();
        	this.viaStates = d.readImmutableListWithNames();
        	this.placeToState = d.readParcelableWithName();
        	this.expanded = d.readBoolean();
        }		
        
        @Override
        public void writeToParcel(Parcel out, int flags) {
        	super.writeToParcel(out, flags);        	
        	ApiDataIO.ApiParcelOutputWrp d = new ApiDataIO.ApiParcelOutputWrp(out);
        	d.writeWithName(this.placeFromState, flags);
        	d.writeWithNames(this.viaStates, flags);
        	d.writeWithName(this.placeToState, flags);
        	d.write(this.expanded);        	
        }
	}
	 
	
	//////////////
	// Properties
	// 
	
	public int getPlaceGroupCount() { return vias.size() + 2; }
	/**
	 * Each getter here resolves its group index through getPlaceViewAt, so any index past the last
	 * via reaches the end group.
	 */
	public int getPlaceCountAt(int placeGroupInd) { return getPlaceViewAt(placeGroupInd).getPlaceSlotsCount(); }	
	public CmnPlaces.IPlaceDesc getPlaceAt(int placeGroupInd, int placeInd) { return getPlaceViewAt(placeGroupInd).getPlaceAt(placeInd); }
	public CmnPlaces.IPlaceDesc getPlaceFrom(int placeInd) { return placeFrom.getPlaceAt(placeInd); }
	public CmnPlaces.IPlaceDesc getPlaceTo(int placeInd) {  return placeTo.getPlaceAt(placeInd); }
	public boolean isPlaceOfInterchangeAt(int placeGroupInd) { return getPlaceViewAt(placeGroupInd).isPlaceOfInterchange(); }
	
	/**
	 * True while at least one group in the chain has the current location selected.
	 */
	public boolean containsCurrentLoc() { return currentLocSelectedCount > 0; }	
	/**
	 * Shared counter for the start, end and every via group, because all of them register
	 * onThisCurrentLocSelectedChangeListener.
	 */
	private int currentLocSelectedCount;
	
	public FjCommonClasses.FjPathInfo createPathInfo() {
		final ImmutableList.Builder<FjCommonClasses.PlaceGroup> vias = ImmutableList.<FjCommonClasses.PlaceGroup>builder();
		for (ParamPlaceGroup via : this.vias) {
			FjCommonClasses.PlaceGroup g = via.createPlaceGroup();
    		// Vias whose group holds no places are left out, so an empty via row adds nothing to
    		// the path.
    		if (g.getPlaces().size() > 0)
    			vias.add(g);
		}		
		final FjCommonClasses.FjPathInfo pathInfo = new FjCommonClasses.FjPathInfo(placeFrom.createPlaceGroup(), placeTo.createPlaceGroup(), vias.build());
		return pathInfo;
	}
	
	
	/////////////////
	// Public methods
	// 
	
	public void setCanShowAlts(boolean canShowAlts) {
		// Keeps each group's current can-have-alts setting and changes only the last argument.
		placeFrom.setupAltPlaces(placeFrom.getCanHaveAltPlaces(), false, canShowAlts);
		placeTo.setupAltPlaces(placeTo.getCanHaveAltPlaces(), false, canShowAlts);
	}	
	
	public void setPlaceFrom(CmnPlaces.IPlaceDesc p, int altInd, boolean fromUser) { placeFrom.setPlaceAt(altInd, p, fromUser) ; }
	public void setPlaceTo(CmnPlaces.IPlaceDesc p, int altInd, boolean fromUser) { placeTo.setPlaceAt(altInd, p, fromUser); }
	/**
	 * Sets the interchange flag before the place itself.
	 */
	public void setPlace(CmnPlaces.IPlaceDesc p, int placeGroupInd, int altInd, boolean isPlaceOfInterchange, boolean fromUser) { 
		getPlaceViewAt(placeGroupInd).setPlaceOfInterchange(isPlaceOfInterchange);
		getPlaceViewAt(placeGroupInd).setPlaceAt(altInd, p, fromUser); 
	}
	public void setPlaceGroup(FjCommonClasses.PlaceGroup placeGroup, int placeGroupInd, boolean fromUser) {		
		getPlaceViewAt(placeGroupInd).setPlaceGroup(placeGroup, fromUser);
	}
	
	public void addVia() {
		// With six vias already present the request is refused with a toast, and no view is added.
		if (vias.size() >= VIA_IDS.length) {
			// The message text has a ^d^ placeholder, which is replaced with the limit, six.
			Toast.makeText(getContext(), getResources().getString(R.string.fj_params_too_many_vias)
					.replace("^d^", Integer.toString(VIA_IDS.length)), 
					Toast.LENGTH_LONG).show();
			return;
		}		
		addNewVia();
	}
	/**
	 * Removes the place only from the first via that reports a match. The via row itself stays in
	 * place.
	 */
	public void removeVia(CmnPlaces.IPlaceId placeId) {
		for (int i = 0; i < vias.size(); i++) {
			ParamPlaceGroup p = vias.get(i);		
			if (p.removePlaceById(placeId))				
				break;
		}
	}	

	public void setSuggestionsPlaceFrom(List<? extends CmnPlaces.IPlaceDesc> suggestions) { 
		placeFrom.setSuggestions(suggestions); 
	}
	public void setSuggestionsPlaceTo(List<? extends CmnPlaces.IPlaceDesc> suggestions) { 
		// When the first suggestion for the destination is the same place as the first start
		// place, the first two entries are swapped so the start place is not the top choice. For
		// example, suggestions [A, B, C] with start A become [B, A, C]. A list with fewer than two
		// entries is passed on unchanged.
		if (suggestions.size() >= 2 && placeFrom.getPlaceAt(0) != null && EqualsUtils.equalsCheckNull(suggestions.get(0).getPlaceId(), placeFrom.getPlaceAt(0).getPlaceId())) {
			// Pre destination moze byt vsetko ale nie ten isty place ako vo from 
			// takze ho poprehadzuj s prvym
			ArrayList<CmnPlaces.IPlaceDesc> list = new ArrayList<>();
			list.add(suggestions.get(1));
			list.add(suggestions.get(0));
			for (int i = 2; i < suggestions.size(); i++)
				list.add(suggestions.get(i));
			placeTo.setSuggestions(list);
		}
		else
			placeTo.setSuggestions(suggestions); 
	}	

	public void fixUserPlaces(PlacesDb placesDb) {
		placeFrom.fixUserPlaces(placesDb);
		placeTo.fixUserPlaces(placesDb);
		// Each via goes through the same fixUserPlaces step as the start and end groups.
		for (ParamPlaceGroup via : vias)
			via.fixUserPlaces(placesDb);
	}

	public void setPathInfo(FjCommonClasses.FjPathInfo pathInfo) {
		// The via count is made to match pathInfo first, so that every group index used in the
		// loop below resolves to the intended view.
		while (vias.size() < pathInfo.getPlaceGroupsVia().size())
			addNewVia();
		// Vias are trimmed from the end, so the ones kept are the same views in the same
		// positions.
		while (vias.size() > pathInfo.getPlaceGroupsVia().size())
			removeVia(vias.get(vias.size() - 1));
		for (int i = 0; i < pathInfo.getPlaceGroupCount(); i++)
			setPlaceGroup(pathInfo.getPlaceGroupAt(i), i, false);
	}

	public void clearState() {
		// Vias are removed last first, so each step only re-chains placeTo below the new last via.
		while (vias.size() > 0)
			removeVia(vias.get(vias.size() - 1));
		
		placeFrom.clearState();
		placeTo.clearState();
	}

	public void setExpanded(boolean v) { 
		// The menus are set up only when the flag actually changes.
		if (expanded != v) {
			expanded = v; 
			setupPlaceMenus();
		}
	}
	
	
	///////////////////////
	// Event - On place clicked
	// 
	
	public static interface OnPlaceClickListener {
		/**
		 * placeGroupInd uses the chain index (0 for the start, count - 1 for the end), and
		 * selectPlaceMode is one of the SELECT_PLACE_MODE_ constants.
		 */
		void onPlaceClick(FjParamPath path, int placeGroupInd, int placeInd, int selectPlaceMode, boolean placeOfInterchange);
	}
	private OnPlaceClickListener onPlaceClickListener;
	public void setOnPlaceClickListener(OnPlaceClickListener l) { this.onPlaceClickListener = l; }
	protected void onPlaceClick(FjParamPath p, int placeGroupInd, int placeInd, int selectPlaceMode, boolean placeOfInterchange) { 
		if (onPlaceClickListener != null) onPlaceClickListener.onPlaceClick(p, placeGroupInd, placeInd, selectPlaceMode, placeOfInterchange); 
	}
	
	
	///////////////////////
	// Event - On place changed
	// 
	
	public static interface OnPathPlaceChangedListener {
		void onPathPlaceChanged(FjParamPath path, int placeGroupInd, int placeInd, CmnPlaces.IPlaceDesc oldPlace, CmnPlaces.IPlaceDesc newPlace);
	}
	private OnPathPlaceChangedListener onPathPlaceChangedListener;
	public void setOnPathPlaceChangedListener(OnPathPlaceChangedListener l) { this.onPathPlaceChangedListener = l; }
	protected void onPathPlaceChanged(FjParamPath path, int placeGroupInd, int placeInd, CmnPlaces.IPlaceDesc oldPlace, CmnPlaces.IPlaceDesc newPlace) { 
		if (onPathPlaceChangedListener != null) onPathPlaceChangedListener.onPathPlaceChanged(path, placeGroupInd, placeInd, oldPlace, newPlace); 
	}
	
	
	// current location
	
	private ParamPlaceBase.OnCurrentLocSelectedChangeListener onCurrentLocSelectedChangeListener;	
	public void setOnCurrentLocSelectedChangeListener(ParamPlaceBase.OnCurrentLocSelectedChangeListener l) { 
		this.onCurrentLocSelectedChangeListener = l; 
	}
	protected void onCurrentLocSelectedChange(View v, boolean selected) { 
		if (onCurrentLocSelectedChangeListener != null) onCurrentLocSelectedChangeListener.onCurrentLocSelectedChange(v, selected);
	}
	private final ParamPlaceBase.OnCurrentLocSelectedChangeListener onThisCurrentLocSelectedChangeListener = new ParamPlaceBase.OnCurrentLocSelectedChangeListener() {
		@Override public void onCurrentLocSelectedChange(View view, boolean selected) {
			// Selections and deselections from all groups add up in one counter. A count below
			// zero means a group reported more deselections than selections, and the code throws
			// in that case.
			currentLocSelectedCount += selected ? 1 : -1;
			if (currentLocSelectedCount < 0) throw new RuntimeException();
			// The event is forwarded only on the 0 to 1 and 1 to 0 transitions. For example, start
			// selects (count 1, forwarded true), end selects (2, not forwarded), start deselects
			// (1, not forwarded), end deselects (0, forwarded false).
			if (currentLocSelectedCount == 1 && selected || currentLocSelectedCount == 0 && !selected)
				FjParamPath.this.onCurrentLocSelectedChange(FjParamPath.this, selected);
		}
	};
	
	
	// event place via remove

	public static interface OnPlaceViaRemoved {
		void onPlaceViaRemoved(ParamPlaceGroup via);
	}
	private OnPlaceViaRemoved onPlaceViaRemoved;	
	public void setOnPlaceViaRemoved(OnPlaceViaRemoved l) { 
		this.onPlaceViaRemoved = l; 
	}
	protected void onPlaceViaRemoved(ParamPlaceGroup via) {
		if (onPlaceViaRemoved != null) onPlaceViaRemoved.onPlaceViaRemoved(via);
	}
	
	
	
	///////////////////
	// Private methods 
	// 

	private int findFreeViaSlot() {
		// Returns the lowest slot whose view id no current via uses, so ids freed by removed vias
		// are reused. For example, with vias holding via1 and via3, slot 1 (via2) is returned.
		for (int i = 0; i < VIA_IDS.length; i++) {
			boolean used = false;
			for (ParamPlaceGroup p : vias)
				if (p.getId() == VIA_IDS[i])
					used = true;
			if (!used)
				return i;
		}
		// Reached only when all six ids are taken, in which case the returned value equals the via
		// count.
		return vias.size();
	}
	private ParamPlaceGroup addNewVia() {
		ParamPlaceGroup ret = new ParamPlaceGroup(getContext());
		final int slot = findFreeViaSlot();
		ret.setId(VIA_IDS[slot]);
		ret.setupAltPlaces(true, true, false);
		ret.setPlaceHint(R.string.via_place, 2);
		ret.setOnGroupPlaceClickListener(new ParamPlaceGroup.OnGroupPlaceClickListener() {
			@Override 
			public void onGroupPlaceClick(ParamPlaceGroup placeGroup, int ind, boolean selectOnMap, boolean placeOfInterchange) {
				// The index is looked up when the click happens, so a via that moved up after an
				// earlier removal still reports its current group index.
				onPlaceClick(FjParamPath.this, vias.indexOf(ret) + 1, ind, selectOnMap ? SELECT_PLACE_MODE_ON_MAP : SELECT_PLACE_MODE_NORMAL, placeOfInterchange);
			}
		});
		ret.setOnGroupPlaceRemoveListener(new ParamPlaceGroup.OnGroupPlaceRemoveListener() {
			@Override 
			public void onGroupPlaceRemove(ParamPlaceGroup placeGroup) {
				// Removing the via here goes through the same path as programmatic removal,
				// including re-chaining the layout and the removal event.
				removeVia(placeGroup);
			}
		});
		ret.setOnCurrentLocSelectedChangeListener(onThisCurrentLocSelectedChangeListener);
		ret.setOnGroupPlaceChangedListened(new ParamPlaceGroup.OnGroupPlaceChangedListener() {
			@Override 
			public void onGroupPlaceChanged(ParamPlaceGroup placeGroup, int ind, CmnPlaces.IPlaceDesc oldPlace, CmnPlaces.IPlaceDesc newPlace) {
				onPathPlaceChanged(FjParamPath.this, vias.indexOf(placeGroup) + 1, ind, oldPlace, newPlace);
			}
		});
		ret.setOnAltPlaceRemovedListener(new ParamPlaceGroup.OnAltPlaceRemovedListener() {
			@Override 
			public void onAltPlaceRemoved(ParamPlaceGroup placeGroup, int altInd) {
				onPlaceViaRemoved(placeGroup);
			}
		});
		
		// The 56dp right margin is reused below for the divider, so both line up with the place
		// row.
		final int dp56 = getResources().getDimensionPixelOffset(R.dimen.dp56);
		RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// A new via always goes to the bottom of the via list, so it sits below the last via, or
		// below the start group when there are none yet.
		lparams.addRule(RelativeLayout.BELOW, vias.size() == 0 ? R.id.place_from : vias.get(vias.size() - 1).getId());		
		lparams.rightMargin = dp56;

		// The via, its dot line and its divider are inserted at consecutive child positions just
		// before placeTo. removeVia relies on these three views staying next to each other.
		final int index = indexOfChild(placeTo);
		// The via is added to the list before its view is added, so indexOf inside listeners
		// already finds it.
		vias.add(ret);
		addView(ret, index, lparams);		
		
		final ImageView dotLine = new ImageView(getContext());
		// slot is the position just filled, so the dot line pairs with the via id from the
		// same position.
		dotLine.setId(VIA_DOT_LINE_IDS[slot]);
		dotLine.setScaleType(ImageView.ScaleType.CENTER);
		dotLine.setImageResource(R.drawable.param_path_dot_line);	        
		RelativeLayout.LayoutParams lparamsDotLine = new RelativeLayout.LayoutParams(
        		getResources().getDimensionPixelSize(R.dimen.dp36), 
        		LayoutParams.WRAP_CONTENT);
		// The dot line is anchored under the via, and the -8dp top margin pulls it up into the
		// via's bottom edge.
		lparamsDotLine.addRule(RelativeLayout.BELOW, ret.getId());	
		lparamsDotLine.leftMargin = getResources().getDimensionPixelOffset(R.dimen.dp12);
		lparamsDotLine.topMargin = ViewUtils.getPixelsFromDp(getContext(), -8, 1);

		addView(dotLine, index + 1, lparamsDotLine);
		
		View divider = new View(getContext());
		divider.setBackgroundResource(R.color.secondary_normal);
		RelativeLayout.LayoutParams lparamsDivider = new RelativeLayout.LayoutParams(
        		LayoutParams.MATCH_PARENT, 
        		getResources().getDimensionPixelSize(R.dimen.dp0_5));
        lparamsDivider.addRule(RelativeLayout.BELOW, ret.getId());
        // The divider starts right of the dot line, which is why the dot line needs a view id.
        lparamsDivider.addRule(RelativeLayout.RIGHT_OF, dotLine.getId());
        lparamsDivider.leftMargin = getResources().getDimensionPixelOffset(R.dimen.card_hor_divider_padding);
        lparamsDivider.rightMargin = dp56;
		addView(divider, index + 2, lparamsDivider);		
        
		((RelativeLayout.LayoutParams)placeTo.getLayoutParams()).addRule(RelativeLayout.BELOW, ret.getId());
		
		// Adding the first via turns the menus on even when the view is not expanded.
		setupPlaceMenus();
		
		return ret;
	}	
	private void removeVia(ParamPlaceGroup via) {		
		// The places are cleared while the via is still in vias, so any change callback it raises
		// still resolves vias.indexOf to its group index.
		for (int i = 0; i < via.getPlaceSlotsCount(); i++)
			via.setPlaceAt(i, null, false);
		
		final int viaIndex = vias.indexOf(via);
		vias.remove(via);
		
		// The via's child position is read before any view is removed; each removeViewAt shifts
		// the next view down to this same position.
		final int index = indexOfChild(via);
		removeViewAt(index); // remove via
		removeViewAt(index); // remove dot line
		removeViewAt(index); // remove divider
		
		((RelativeLayout.LayoutParams)(viaIndex < vias.size() ? vias.get(viaIndex) : placeTo).getLayoutParams()).addRule(
				RelativeLayout.BELOW, viaIndex == 0 ? R.id.place_from : vias.get(viaIndex - 1).getId());
		
		// Removing the last via of a view that is not expanded turns the menus back off.
		setupPlaceMenus();
		
		// Fires after the views are gone, so a listener sees the updated chain.
		onPlaceViaRemoved(via);
	}	
	private void setupPlaceMenus() {
		// Menus are shown when the view is expanded or when at least one via exists.
		boolean show = expanded || vias.size() > 0;
		placeFrom.setCanShowMenu(show);
		placeTo.setCanShowMenu(show);
		for (ParamPlaceGroup p : vias)
			p.setCanShowMenu(show);
	}
	private ParamPlaceGroup getPlaceViewAt(int ind) {
		// For example, with two vias, index 1 maps to vias[0], index 2 to vias[1], and index 3 or
		// any higher index to placeTo.
		return ind == 0 ? placeFrom : ind - 1 < vias.size() ? vias.get(ind - 1) : placeTo;
	}
}
