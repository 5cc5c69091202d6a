/*
 * Manages a place row for the main place that can hold a second, direction row below it, or else a
 * strip of alternative places. addDir inserts an FdPreviewDir child just before the alternatives
 * strip and hides that strip. It forwards the child's clicks, place changes and current-location
 * changes through listeners stored here. removeDir undoes this and shows or hides the strip
 * according to canShowAlts. setSuggestions fills the strip and, when no place is set yet, picks
 * the first suggestion as the place. SavedState carries the base state, the optional direction
 * row's state and the flag, in that order.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceDesc;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceId;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiCreator;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiParcelable;
import com.bellenor.tt.cg.an.lib.base.ApiBase.IApiParcelable;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataInput;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.CustomPlaces.CurrentLoc;
import com.bellenor.tt.transit.android.view.FdPreviewDir.OnRemoveDirListener;
import com.bellenor.tt.transit.android.view.ParamAlts.OnAltClickListener;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableList.Builder;

import java.util.List;

public class FdPreviewPlace extends ParamPlaceBase {
	private final ParamAlts paramAlts;
	private final View divider;
	
	private View.OnClickListener onBtnDirClickListener;
	private View.OnClickListener onSelectDirOnMapClickListener;
	private OnDirAddedRemovedListener onDirAddedRemovedListener;
	private OnPlaceChangedListener onPlaceChangedListener;
	/**
	 * Non-null exactly while a direction row is in the layout, from addDir until removeDir;
	 * getDir, isDirAdded and the current-location counting all rely on this.
	 */
	private FdPreviewDir dir;
	
	/**
	 * Only decides visibility while no direction row exists; with one present the strip is always
	 * hidden.
	 */
	private boolean canShowAlts = true;
	
	public interface OnDirAddedRemovedListener {
		void onDirAddedRemoved(FdPreviewPlace placeParam, boolean added);
	}
	
	public static class SavedState extends ApiParcelable {
		public static final ApiCreator<SavedState> CREATOR = new ApiCreator<SavedState>() {
			@Override
			public SavedState create(ApiDataInput in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
		
		private final IApiParcelable superState;
		private final IApiParcelable optDirState;
		private final boolean canShowAlts;
		
		public SavedState(IApiParcelable superState, IApiParcelable optDirState, boolean canShowAlts) {
			this.superState = superState;
			this.optDirState = optDirState;
			this.canShowAlts = canShowAlts;
		}
		
		public SavedState(ApiDataInput in) {
			// Reads fields in the same order save writes them; changing the order on one side only
			// would misassign the states.
			superState = in.readOptParcelableWithName();
			optDirState = in.readOptParcelableWithName();
			canShowAlts = in.readBoolean();
		}
		
		@Override
		public void save(ApiDataOutput out, int flags) {
			out.writeOptWithName(superState, flags);
			out.writeOptWithName(optDirState, flags);
			out.write(canShowAlts);
		}
		
		public IApiParcelable getSuperState() { return superState; }
		public IApiParcelable getOptDirState() { return optDirState; }
		public boolean getCanShowAlts() { return canShowAlts; }
	}
	
	public FdPreviewPlace(Context context) {
		this(context, null);
	}
	
	public FdPreviewPlace(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setOrientation(LinearLayout.VERTICAL);

		divider = findViewById(R.id.divider);
		paramAlts = (ParamAlts)findViewById(R.id.param_alts);
		paramAlts.setOnAltClickListener(new OnAltClickListener() {
			@Override
			public void onAltClick(View v, int altIndex) 
			{
				// Swaps the tapped alternative with the current place, e.g. alts [A,B,C], place P,
				// tap index 1 gives alts [A,P,C] and place B; with no current place B is dropped,
				// giving [A,C].
				IPlaceDesc oldPlace = getPlace();
				IPlaceDesc newPlace = paramAlts.getAlts().get(altIndex);

				// build new alts
				Builder<IPlaceDesc> alts = ImmutableList.builder();
				for (int i = 0; i < paramAlts.getAlts().size(); i++) {
					if (i == altIndex) {
						if (oldPlace != null)
							alts.add(oldPlace);
					}
					else {
						alts.add(paramAlts.getAlts().get(i));
					}
				}
				paramAlts.setAlts(alts.build());
				
				// Passing true fires the place-changed callback for the swap.
				setPlace(newPlace, true);
			}
			
		});
		
		setPlaceHint(R.string.fd_preview_place_hint, R.drawable.ic_triangle_big_start);
		setBtnMoreVisibility(true);
		setBtnMoreResource(R.drawable.btn_more_small_top);
	}
	
	@Override
	public IApiParcelable createSavedState() {
		// A null direction state records that no direction row existed, which restoreSavedState
		// uses to choose between addDir and removeDir.
		return new SavedState(super.createSavedState(), dir != null ? dir.createSavedState() : null, canShowAlts);
	}
	
	@Override
	public void restoreSavedState(IApiParcelable state) {
		SavedState ss = (SavedState)state;
		
		super.restoreSavedState(ss.getSuperState());
		
		if (ss.getOptDirState() != null) {
			// The row must exist before its state can be restored; addDir does nothing if it is
			// already there.
			addDir();
			
			dir.restoreSavedState(ss.getOptDirState());
		}
		else {
			removeDir();
		}
		
		// Applied last because removeDir above uses the previous flag; setCanShowAlts then fixes
		// visibility only when the flag differs and no direction row exists.
		setCanShowAlts(ss.getCanShowAlts());
	}
	
	@Override
	public void clearState() {
		super.clearState();
		
		// Also fires the removal callbacks if a direction row was present.
		removeDir();
	}
	
	public void setOnBtnDirClickListener(View.OnClickListener onBtnDirClickListener) {
		this.onBtnDirClickListener = onBtnDirClickListener;
	}
	
	public void setOnSelectDirOnMapClickListener(View.OnClickListener onSelectDirOnMapClickListener) {
		this.onSelectDirOnMapClickListener = onSelectDirOnMapClickListener;
	}

	/**
	 * The listener stored here only receives the direction row's place changes, forwarded by the
	 * listener registered in addDir.
	 */
	public void setOnDirChangedListener(OnPlaceChangedListener onDirChangedListener) {
		this.onPlaceChangedListener = onDirChangedListener; 
	}
	
	@Override
	protected void onCurrentLocSelectedChange(View v, boolean selected) {
		// in case of FD view share the callback of 2 params (i.e., pick-up and dir)
		int selectedCount = 0;
		selectedCount += CurrentLoc.singleton().equals(getPlace()) ? 1 : 0;
		if (dir != null) {
			selectedCount += CurrentLoc.singleton().equals(dir.getPlace()) ? 1 : 0;
		}
		if (selectedCount == 0) {
			// Always reports this view as the source, even when the change came from the direction
			// row.
			super.onCurrentLocSelectedChange(this, false);
		}
		else if (selectedCount == 1) {
			super.onCurrentLocSelectedChange(this, true);
		}
		else {
			// both sides are current loc. do nothing
		}
	}
	
	public void setOnDirAddedRemovedListener(OnDirAddedRemovedListener onDirAddedRemovedListener) {
		this.onDirAddedRemovedListener = onDirAddedRemovedListener;
	}
	
	protected void onDirAddedRemoved(FdPreviewPlace placeParam, boolean added) {
		if (onDirAddedRemovedListener != null) {	
			onDirAddedRemovedListener.onDirAddedRemoved(placeParam, added);
		}
	}
	
	@Override
	protected void inflateView() {
		LayoutInflater.from(getContext()).inflate(R.layout.fd_preview_place, this);
	}
	
	public IPlaceDesc getDir() {
		return dir != null ? dir.getPlace() : null;
	}
	
	public boolean isDirAdded() {
		return dir != null;
	}
	
	public boolean isCurrentLocSelected() {
		// Since && binds tighter than ||, this is true when the main place is the current
		// location, or a direction row exists and holds it.
		return CurrentLoc.singleton().equals(getPlace())
				|| (dir != null) && CurrentLoc.singleton().equals(dir.getPlace());
	}
	
	public void addDir() {
		// Repeated calls are no-ops, so the row and its listeners are created once.
		if (dir == null) {
			dir = new FdPreviewDir(getContext());
			dir.setPlaceHint(R.string.direction, R.drawable.ic_triangle_big_end);
			
			dir.setOnRemoveDirListener(new OnRemoveDirListener() {
				@Override
				public void onRemoveDir(FdPreviewDir dirToRemove) 
				{
					removeDir();
				}
				
			});

			// These forwarders read the outer fields at click time, so listeners set after addDir
			// still take effect.
			dir.setOnBtnPlaceClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onBtnDirClickListener != null) { 
						onBtnDirClickListener.onClick(v);
					}
				}
			});
			dir.setOnSelectOnMapClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onSelectDirOnMapClickListener != null) {
						onSelectDirOnMapClickListener.onClick(v);
					}
				}
			});
			
			dir.setOnPlaceChangedListener(new OnPlaceChangedListener() {
				@Override
				public void onPlaceChanged(ParamPlaceBase placeParam, IPlaceDesc oldPlace, IPlaceDesc newPlace) {
					if (onPlaceChangedListener != null) {
						onPlaceChangedListener.onPlaceChanged(placeParam, oldPlace, newPlace);
					}
				}
			});

			dir.setOnCurrentLocSelectedChangeListener(new OnCurrentLocSelectedChangeListener() {
				@Override
				public void onCurrentLocSelectedChange(View v, boolean selected) {
					// Routes the direction row's change into this class's counting override rather
					// than straight to the base class.
					FdPreviewPlace.this.onCurrentLocSelectedChange(v, selected);
				}
			});
			
			LayoutParams lparams = new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.line_height_normal));
			
			// Inserting at the strip's own index places the direction row directly before it.
			addView(dir, indexOfChild(paramAlts), lparams);
 			
			divider.setVisibility(View.VISIBLE);
			paramAlts.setVisibility(View.GONE);
			
			// Fired after the layout has been updated.
			onDirAddedRemoved(this, true);
		}
	}

	public void removeDir() {
		if (dir != null) {
			// set the place to null first, so the place changed callback reports the removal
			// before the view is removed from the layout
			dir.setPlace(null, true);
			
			removeView(dir);
			dir = null;
			
			// Restores the strip that addDir hid, unless alternatives are disabled.
			if (canShowAlts) {
				divider.setVisibility(View.VISIBLE);
				paramAlts.setVisibility(View.VISIBLE);
			}
			else {
				divider.setVisibility(View.GONE);
				paramAlts.setVisibility(View.GONE);
			}
			
			onDirAddedRemoved(this, false);
		}
	}
	
	public void setDir(IPlaceDesc dir, boolean fireOnPlaceChangedCallback) {
		// the dir view has to be added before its place can be set
		addDir();
		// addDir is a no-op when the row already exists, so this just replaces its place.
		this.dir.setPlace(dir, fireOnPlaceChangedCallback);
	}
	
	public void setSuggestions(List<? extends IPlaceDesc> suggestions)  {
		// Without a shown strip and with a place set, neither the alts nor the place would be
		// used.
		if (!canShowAlts && getPlace() != null) {
			// param alts are hidden and there is a place already selected - nothing to do
			return;
		}
		
		boolean settingPlace;
		IPlaceId placeId;
		
		boolean containsCurrentLoc;
		// Example with no place and suggestions [S1,S2,S3], S3 being the current location: S1's id
		// is excluded, the strip becomes [S2,S3] and S1 becomes the place. With place P and
		// suggestions [P',X], where P' shares P's id, the strip becomes [X, current location]
		// unless P or X is the current location.
		if (getPlace() != null) {
			settingPlace = false;
			
			// remember whether the actual place is the current location
			placeId = getPlace().getPlaceId();
			containsCurrentLoc = CurrentLoc.singleton().equals(getPlace());			
		}
		else {
			settingPlace = true;
			
			containsCurrentLoc = suggestions.size() > 0 && CurrentLoc.singleton().equals(suggestions.get(0));
			// An empty list gives a null id and skips the loop, so the strip holds only the
			// current location and the place is set to null.
			placeId = suggestions.size() > 0 ? suggestions.get(0).getPlaceId() : null;
		}
		
		// build list of alt places
		ImmutableList.Builder<IPlaceDesc> alts = ImmutableList.builder();
		for (int i = settingPlace ? 1 : 0; i < suggestions.size(); i++) {
			// Skips any suggestion with the same id as the chosen place, so it never appears
			// twice.
			if (!suggestions.get(i).getPlaceId().equals(placeId)) {
				alts.add(suggestions.get(i));
				containsCurrentLoc |= CurrentLoc.singleton().equals(suggestions.get(i));
			}
		}
		// Adds the current location once, and only when neither the place nor any listed
		// alternative already is it.
		if (!containsCurrentLoc) {
			alts.add(CurrentLoc.singleton());
		}
		
		paramAlts.setAlts(alts.build());
		
		if (settingPlace) {
			// Set after the strip so the strip already excludes the new place when the callback
			// fires.
			setPlace(suggestions.size() > 0 ? suggestions.get(0) : null, true);
		}
	}
	
	public void setCanShowAlts(boolean canShowAlts) {
		// Setting the same value changes nothing.
		if (this.canShowAlts != canShowAlts) {
			this.canShowAlts = canShowAlts;
			
			// With a direction row present the strip stays hidden; the new flag only takes effect
			// when removeDir runs.
			if (dir == null) {
				divider.setVisibility(this.canShowAlts ? View.VISIBLE : View.GONE);
				paramAlts.setVisibility(this.canShowAlts ? View.VISIBLE : View.GONE);
			}
		}
	}
}
