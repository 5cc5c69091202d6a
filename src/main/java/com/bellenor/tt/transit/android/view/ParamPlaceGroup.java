/*
 * Manages one trip parameter (from, to or via) as a vertical stack of one to eight place rows
 * (ParamPlaceBase), followed by a divider and a ParamAlts strip of alternative suggestions. Rows
 * are only created and destroyed by addAltPlace and removeAltPlace, which keep paramPlaces and the
 * child views in the same order. They hide the alternatives strip while the group is a via,
 * alternatives are off or there is more than one row, and they refresh every row's more button.
 * Row events are relayed to the group's listeners with the row's index looked up at event time.
 * SavedState captures each row, the strip and the flags, and restore resizes the rows before
 * restoring them.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceDesc;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceId;
import com.bellenor.tt.cg.an.lib.base.ApiBase;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiCreator;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiParcelable;
import com.bellenor.tt.cg.an.lib.base.ApiBase.IApiParcelable;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataInput;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.CommonClasses;
import com.bellenor.tt.transit.android.common.CustomPlaces;
import com.bellenor.tt.transit.android.common.FjCommonClasses.PlaceGroup;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.PlacesDb;
import com.bellenor.tt.transit.android.view.ParamPlaceBase.OnCurrentLocSelectedChangeListener;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public class ParamPlaceGroup extends LinearLayout implements CommonClasses.ICustomRestorableView {
	/**
	 * Place-type codes, each mapped to a hint icon by getHintIconRid, which throws for any other
	 * value.
	 */
	public static final int PLACE_TYPE_FROM = 0, PLACE_TYPE_TO = 1, PLACE_TYPE_VIA = 2;

	/**
	 * Row limit: addAltPlace does nothing at this count, and getShowAddAlt then hides the add
	 * button.
	 */
	private static final int MAX_ALT_PLACES = 8;

	private final View divider;
	private final ParamAlts paramAlts;

	/**
	 * Rows in display order; row 0 carries the group hint and later rows carry the "or" hint.
	 * Holds at least one row after construction.
	 */
	private final ArrayList<ParamPlaceBase> paramPlaces = new ArrayList<>();

	private int hintRid = R.string.place;
	private int placeType = PLACE_TYPE_FROM;
	private boolean placeOfInterchange = false;
	private boolean canHaveAltPlaces = false;
	private boolean isVia = false;
	/**
	 * Permits the alternatives strip, which is visible only if this is set, the group is not a via
	 * and there is a single row.
	 */
	private boolean canShowAlts = false;
	/**
	 * Forces the more button on even with a single row; with two or more rows it is shown
	 * regardless.
	 */
	private boolean canShowMenu = false;

	private OnGroupPlaceClickListener onGroupPlaceClickListener;
	private OnCurrentLocSelectedChangeListener onCurrentLocSelectedChangeListener;
	private OnGroupPlaceChangedListener onGroupPlaceChangedListener;
	private OnGroupPlaceRemoveListener onGroupPlaceRemoveListener;
	private OnAltPlaceRemovedListener onAltPlaceRemovedListener;
	private OnPlaceBtnMoreVisibleChangeListener onPlaceBtnMoreVisibleChangeListener;

	public ParamPlaceGroup(Context context) {
		this(context, null);
	}

	public ParamPlaceGroup(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The divider and param_alts looked up below come from this inflated layout.
		LayoutInflater.from(context).inflate(R.layout.param_place_group, this);

		setOrientation(VERTICAL);

		this.divider = findViewById(R.id.divider);
		this.paramAlts = (ParamAlts) findViewById(R.id.param_alts);
		// Swaps a chosen alternative with the primary place. Alts [A,B,C] with primary P and a
		// click on index 1 give alts [A,P,C] and primary B; if the primary was empty, B is dropped
		// and alts become [A,C].
		this.paramAlts.setOnAltClickListener(new ParamAlts.OnAltClickListener() {
			@Override
			public void onAltClick(View v, int altIndex) {
				IPlaceDesc oldPlace = getPlaceAt(0);
				IPlaceDesc newPlace = paramAlts.getAlts().get(altIndex);

				ImmutableList.Builder<IPlaceDesc> alts = ImmutableList.builder();
				for (int i = 0; i < paramAlts.getAlts().size(); i++) {
					if (i != altIndex) {
						alts.add(paramAlts.getAlts().get(i));
					} else if (oldPlace != null) {
						alts.add(oldPlace);
					}
				}

				paramAlts.setAlts(alts.build());
				// Fires the change callback so listeners see the swapped-in place.
				setPlaceAt(0, newPlace, true);
			}
		});

		// Creates the primary row, so getPlaceAt(0) and paramPlaces.get(0) are valid from here on.
		addAltPlace();
	}

	@Override
	public ApiBase.IApiParcelable createSavedState() {
		ImmutableList.Builder<ApiBase.IApiParcelable> b = ImmutableList.builder();
		for (ParamPlaceBase p : paramPlaces) {
			b.add(p.createSavedState());
		}

		return new SavedState(b.build(), paramAlts.createSavedState(),
				hintRid, placeType, placeOfInterchange, canHaveAltPlaces, isVia, canShowAlts, canShowMenu);
	}

	@Override
	public void restoreSavedState(ApiBase.IApiParcelable state) {
		SavedState ss = (SavedState) state;

		hintRid = ss.getHintRid();
		placeType = ss.getPlaceType();
		placeOfInterchange = ss.getPlaceOfInterchange();
		// Flags are applied before the resize, so the add and remove calls below use the restored
		// isVia and canShowAlts when they toggle the strip.
		setupAltPlaces(ss.getCanHaveAltPlaces(), ss.getIsVia(), ss.getCanShowAlts());
		while(paramPlaces.size() < ss.getParamPlaceStates().size()) {
			addAltPlace();
		}
		// Trims surplus rows but never below one.
		while(paramPlaces.size() > ss.getParamPlaceStates().size() && paramPlaces.size() > 1) {
			removeAltPlace(paramPlaces.size()-1);
		}

		for (int i = 0; i < paramPlaces.size(); i++) {
			paramPlaces.get(i).restoreSavedState(ss.getParamPlaceStates().get(i));

			// Row hints are reapplied after each row's own state. Rows after 0 get the "or" hint
			// with the icon for the restored placeType.
			if (i > 0) paramPlaces.get(i).setPlaceHint(R.string.or_place, getHintIconRid(placeType));
		}

		paramAlts.restoreSavedState(ss.getParamAltsState());

		// Row 0 gets the restored group hint last.
		paramPlaces.get(0).setPlaceHint(hintRid, getHintIconRid(placeType));

		// Acts only if the value differs; the resize above has already called setupPlaceMenus.
		setCanShowMenu(ss.getCanShowMenu());
	}

	public IPlaceDesc getPlaceAt(int placeIndex) {
		return paramPlaces.get(placeIndex).getPlace();
	}

	public boolean isPlaceOfInterchange() {
		return placeOfInterchange;
	}

	public int getPlaceSlotsCount() {
		return paramPlaces.size();
	}

	public CharSequence getPlaceHint() {
		return getContext().getText(hintRid);
	}

	/**
	 * Skips empty rows, so rows [P, empty, Q] give a group of [P, Q] whose indices no longer match
	 * row indices.
	 */
	public PlaceGroup createPlaceGroup() {
		ImmutableList.Builder<IPlaceDesc> b = ImmutableList.builder();
		for (ParamPlaceBase p : paramPlaces) {
			IPlaceDesc place = p.getPlace();
			if (place != null) {
				b.add(place);
			}
		}

		return new PlaceGroup(b.build(), placeOfInterchange);
	}

	public boolean getCanHaveAltPlaces() {
		return canHaveAltPlaces;
	}

	/**
	 * False when there are no rows rather than throwing.
	 */
	public boolean getBtnMoreVisible() {
		return paramPlaces.size() > 0 && paramPlaces.get(0).getBtnMoreVisible();
	}

	public void setPlaceAt(int placeIndex, IPlaceDesc place, boolean fireOnPlaceChangedCallback) {
		paramPlaces.get(placeIndex).setPlace(place, fireOnPlaceChangedCallback);
	}

	/**
	 * Only via groups change their hint on this flag: interchange_place when set, via_place when
	 * cleared. From and to groups just store it.
	 */
	public void setPlaceOfInterchange(boolean placeOfInterchange) {
		if (this.placeOfInterchange != placeOfInterchange) {
			this.placeOfInterchange = placeOfInterchange;

			if (isVia) {
				hintRid = placeOfInterchange
						? R.string.interchange_place
						: R.string.via_place;

				paramPlaces.get(0).setPlaceHint(hintRid, getHintIconRid(placeType));
			}
		}
	}

	/**
	 * An empty group collapses to one cleared row and leaves placeOfInterchange unchanged.
	 * Otherwise rows are added or trimmed to the group's size before each place is set; with 3
	 * rows and 2 places, the last row is removed and rows 0 and 1 are filled.
	 */
	public void setPlaceGroup(PlaceGroup placeGroup, boolean fireOnPlaceChangedCallback) {
		if (placeGroup.getPlaces().size() == 0) {
			while(paramPlaces.size() > 1) {
				removeAltPlace(paramPlaces.size() - 1);
			}
			setPlaceAt(0, null, fireOnPlaceChangedCallback);
		} else {
			while(paramPlaces.size() < placeGroup.getPlaces().size()) {
				addAltPlace();
			}
			while(paramPlaces.size() > placeGroup.getPlaces().size()) {
				removeAltPlace(paramPlaces.size() - 1);
			}
			setPlaceOfInterchange(placeGroup.getIsPlaceOfinterchange());
			for (int i = 0; i < placeGroup.getPlaces().size(); i++) {
				setPlaceAt(i, placeGroup.getPlaces().get(i), fireOnPlaceChangedCallback);
			}
		}
	}

	/**
	 * Skipped when both values are unchanged; only row 0's hint and icon are updated.
	 */
	public void setPlaceHint(int rid, int placeType) {
		if (this.hintRid != rid || this.placeType != placeType) {
			this.hintRid = rid;
			this.placeType = placeType;

			paramPlaces.get(0).setPlaceHint(rid, getHintIconRid(placeType));
		}
	}

	/**
	 * canHaveAltPlaces is stored unconditionally and read by rows through getShowAddAlt. Strip
	 * visibility is recomputed only when isVia or canShowAlts changes.
	 */
	public void setupAltPlaces(boolean canHaveAltPlaces, boolean isVia, boolean canShowAlts) {
		this.canHaveAltPlaces = canHaveAltPlaces;

		if (this.isVia != isVia || this.canShowAlts != canShowAlts) {
			this.isVia = isVia;
			this.canShowAlts = canShowAlts;

			if (isVia || !this.canShowAlts
					|| paramPlaces.size() > 1) {
				divider.setVisibility(View.GONE);
				paramAlts.setVisibility(View.GONE);
			} else {
				divider.setVisibility(View.VISIBLE);
				paramAlts.setVisibility(View.VISIBLE);
			}
		}
	}

	public void setCanShowMenu(boolean canShowMenu) {
		if (this.canShowMenu != canShowMenu) {
			this.canShowMenu = canShowMenu;

			setupPlaceMenus();
		}
	}

	/**
	 * Passes the database to every row and to the alternatives strip.
	 */
	public void fixUserPlaces(PlacesDb db) {
		for (ParamPlaceBase p : paramPlaces) {
			p.fixUserPlaces(db);
		}

		paramAlts.fixUserPlaces(db);
	}

	/**
	 * Runs only while the strip is visible or the primary row is empty. With a primary place,
	 * every suggestion with a different id becomes an alternative. With an empty primary, the
	 * first suggestion fills it and the later ones with a different id become alternatives. For
	 * example, [S1, S2, S1'] with S1' sharing S1's id gives primary S1 and alts [S2].
	 */
	public void setSuggestions(List<? extends IPlaceDesc> suggestions) {
		if (paramAlts.getVisibility() == View.VISIBLE || getPlaceAt(0) == null) {
			ParamPlaceBase p = paramPlaces.get(0);

			boolean settingPlace;
			IPlaceId placeId;
			if (p.getPlace() != null) {
				settingPlace = false;
				placeId = p.getPlace().getPlaceId();
			} else {
				settingPlace = true;
				placeId = suggestions.size() > 0
						? suggestions.get(0).getPlaceId()
						: null;
			}

			ImmutableList.Builder<IPlaceDesc> alts = ImmutableList.builder();
			for (int i = settingPlace ? 1 : 0; i < suggestions.size(); i++) {
				if (!suggestions.get(i).getPlaceId().equals(placeId)) {
					alts.add(suggestions.get(i));
				}
			}
			paramAlts.setAlts(alts.build());

			if (settingPlace) {
				// Fills the primary without firing the change callback; an empty list leaves it
				// empty.
				p.setPlace(suggestions.size() > 0 ? suggestions.get(0) : null, false);
			}
		}
	}

	/**
	 * Removes only the first row holding that id. On a single-row group, removeAltPlace keeps the
	 * row, but this still returns true.
	 */
	public boolean removePlaceById(IPlaceId placeId) {
		for (int i = 0; i < paramPlaces.size(); i++) {
			ParamPlaceBase p = paramPlaces.get(i);
			IPlaceDesc place = p.getPlace();
			if (place != null && place.getPlaceId().equals(placeId)) {
				removeAltPlace(i);
				return true;
			}
		}

		return false;
	}

	/**
	 * Trims to one row, then clears that row and the alternatives.
	 */
	public void clearState() {
		placeOfInterchange = false;
		while(paramPlaces.size() > 1) {
			removeAltPlace(paramPlaces.size() - 1);
		}

		paramPlaces.get(0).clearState();
		paramAlts.clearState();
	}

	public void setOnGroupPlaceClickListener(OnGroupPlaceClickListener l) {
		this.onGroupPlaceClickListener = l;
	}

	/**
	 * Listener forwarders that do nothing while no listener is set.
	 */
	protected void onGroupPlaceClick(ParamPlaceGroup placeGroup, int placeIndex, boolean selectOnMap, boolean placeOfInterchange) {
		if (onGroupPlaceClickListener != null) {
			onGroupPlaceClickListener.onGroupPlaceClick(placeGroup, placeIndex, selectOnMap, placeOfInterchange);
		}
	}

	public void setOnCurrentLocSelectedChangeListener(OnCurrentLocSelectedChangeListener l) {
		this.onCurrentLocSelectedChangeListener = l;
	}

	protected void onCurrentLocSelectedChange(View v, boolean selected) {
		if (onCurrentLocSelectedChangeListener != null) {
			onCurrentLocSelectedChangeListener.onCurrentLocSelectedChange(v, selected);
		}
	}

	public void setOnGroupPlaceChangedListened(OnGroupPlaceChangedListener l) {
		this.onGroupPlaceChangedListener = l;
	}

	protected void onGroupPlaceChanged(ParamPlaceGroup placeGroup, int placeIndex, IPlaceDesc oldPlace, IPlaceDesc newPlace) {
		if (onGroupPlaceChangedListener != null) {
			onGroupPlaceChangedListener.onGroupPlaceChanged(placeGroup, placeIndex, oldPlace, newPlace);
		}
	}

	public void setOnGroupPlaceRemoveListener(OnGroupPlaceRemoveListener l) {
		this.onGroupPlaceRemoveListener = l;
	}

	protected void onGroupPlaceRemove(ParamPlaceGroup placeGroup) {
		if (onGroupPlaceRemoveListener != null) {
			onGroupPlaceRemoveListener.onGroupPlaceRemove(placeGroup);
		}
	}

	public void setOnAltPlaceRemovedListener(OnAltPlaceRemovedListener l) {
		this.onAltPlaceRemovedListener = l;
	}

	protected void onAltPlaceRemoved(ParamPlaceGroup placeGroup, int placeInd) {
		if (onAltPlaceRemovedListener != null) {
			onAltPlaceRemovedListener.onAltPlaceRemoved(placeGroup, placeInd);
		}
	}

	public void setOnPlaceBtnMoreVisibleChangeListener(OnPlaceBtnMoreVisibleChangeListener l) {
		this.onPlaceBtnMoreVisibleChangeListener = l;
	}

	protected void onPlaceBtnMoreVisibleChange(ParamPlaceGroup p) {
		if (onPlaceBtnMoreVisibleChangeListener != null) {
			onPlaceBtnMoreVisibleChangeListener.onPlaceBtnMoreVisibleChange(p);
		}
	}

	private void addAltPlace() {
		if (paramPlaces.size() < MAX_ALT_PLACES) {
			ParamPlaceBase paramPlaceBase = new ParamPlaceBase(getContext());
			// The first row takes the group hint and later rows take the "or" hint, both with the
			// icon for the current placeType.
			paramPlaceBase.setPlaceHint(paramPlaces.isEmpty() ? hintRid : R.string.or_place, getHintIconRid(placeType));

			// Counts rows holding the current location across the whole group. It reports false
			// when none remain and true when exactly one does, and stays silent for two or more.
			// The group itself is passed as the view.
			paramPlaceBase.setOnCurrentLocSelectedChangeListener(new OnCurrentLocSelectedChangeListener() {
				@Override
				public void onCurrentLocSelectedChange(View v, boolean selected) {
					int count = 0;
					for (ParamPlaceBase p : paramPlaces) {
						if (CustomPlaces.CurrentLoc.singleton().equals(p.getPlace())) {
							count++;
						}
					}

					if (count == 0) {
						ParamPlaceGroup.this.onCurrentLocSelectedChange(ParamPlaceGroup.this, false);
					} else {
						if (count == 1) {
							ParamPlaceGroup.this.onCurrentLocSelectedChange(ParamPlaceGroup.this, true);
						}
					}
				}
			});
			paramPlaceBase.setOnBtnPlaceClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The index is looked up at click time rather than captured, because removing
					// an earlier row shifts later ones.
					onGroupPlaceClick(ParamPlaceGroup.this, paramPlaces.indexOf(v), false, placeOfInterchange);
				}
			});
			paramPlaceBase.setOnSelectOnMapClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onGroupPlaceClick(ParamPlaceGroup.this, paramPlaces.indexOf(v), true, placeOfInterchange);
				}
			});
			paramPlaceBase.setOnPlaceChangedListener(new ParamPlaceBase.OnPlaceChangedListener() {
				@Override
				public void onPlaceChanged(ParamPlaceBase p, IPlaceDesc oldPlace, IPlaceDesc newPlace) {
					onGroupPlaceChanged(ParamPlaceGroup.this, paramPlaces.indexOf(p), oldPlace, newPlace);
				}
			});
			// Rows ask these callbacks which buttons to show and route their button actions back
			// to the group.
			paramPlaceBase.setParamPlaceBaseCallbacks(new ParamPlaceBase.ParamPlaceBaseCallbacks() {
				@Override
				public void onTogglePlaceOfInterchange(ParamPlaceBase p) {
					setPlaceOfInterchange(!placeOfInterchange);
				}

				@Override
				public void onRemoveAltClick(ParamPlaceBase p) {
					removeAltPlace(paramPlaces.indexOf(p));
				}

				@Override
				public void onAddAltClick(ParamPlaceBase p) {
					addAltPlace();
				}

				@Override
				public boolean isPlaceOfInterchange() {
					return placeOfInterchange;
				}

				@Override
				public boolean getShowRemove() {
					// Remove is offered on a single row only in a via group, where it asks the
					// owner to drop the whole group.
					return paramPlaces.size() > 1 || isVia;
				}

				@Override
				public boolean getShowPlaceOfInterchange(ParamPlaceBase p) {
					return isVia && paramPlaces.indexOf(p) == 0;
				}

				@Override
				public boolean getShowAddAlt() {
					// Add is offered only while under the row limit and while alternative rows are
					// allowed.
					return paramPlaces.size() < MAX_ALT_PLACES && canHaveAltPlaces;
				}
			});

			paramPlaces.add(paramPlaceBase);

			// Adding a second row, or any row in a via or no-alternatives group, hides the strip.
			if (isVia || !canShowAlts || paramPlaces.size() > 1) {
				divider.setVisibility(View.GONE);
				paramAlts.setVisibility(View.GONE);
			}

			// Inserting just before the divider places the new row after the existing rows, with a
			// fixed large line height.
			addView(paramPlaceBase, indexOfChild(divider), new LayoutParams(
					LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.line_height_large)));

			// The more button may now need to appear, since a second row exists.
			setupPlaceMenus();

			// GA
			GlobalContext.get(getContext()).gaSendEvent("ui_action", "ParamPlaceGroup", "addAltPlace", 0L);
		}
	}

	private void removeAltPlace(int placeIndex) {
		if (paramPlaces.size() > 1) {
			// Clears the row's place without a callback before the view is detached.
			paramPlaces.get(placeIndex).setPlace(null, false);

			int viewIndex = indexOfChild(paramPlaces.get(placeIndex));
			removeViewAt(viewIndex);
			paramPlaces.remove(placeIndex);

			// When row 0 is removed, the new first row takes over the group hint.
			if (placeIndex == 0) {
				paramPlaces.get(0).setPlaceHint(hintRid, getHintIconRid(placeType));
			}

			// Back to one row, so the strip is shown again if this group allows it.
			if (paramPlaces.size() == 1 && !isVia && canShowAlts) {
				divider.setVisibility(View.VISIBLE);
				paramAlts.setVisibility(View.VISIBLE);
			}

			setupPlaceMenus();

			// Listeners receive the index the row had before removal.
			onAltPlaceRemoved(this, placeIndex);
		} else {
			// With a single row, removal of a via group is delegated to the owner; other groups
			// ignore it.
			if (isVia) {
				onGroupPlaceRemove(this);
			}
		}
	}

	private void setupPlaceMenus() {
		// With canShowMenu off, one row hides the more button and two rows show it on every row.
		boolean btnMoreVisible = canShowMenu || paramPlaces.size() > 1;
		for (ParamPlaceBase p : paramPlaces) {
			p.setBtnMoreVisibility(btnMoreVisible);
		}

		// Fires on every call, whether or not visibility changed.
		onPlaceBtnMoreVisibleChange(this);
	}

	private static int getHintIconRid(int placeType) {
		switch (placeType) {
		case PLACE_TYPE_FROM:
			return R.drawable.ic_triangle_big_start;
		case PLACE_TYPE_TO:
			return R.drawable.ic_triangle_big_end;
		case PLACE_TYPE_VIA:
			return R.drawable.ic_triangle_big_via;
		default:
			throw new RuntimeException("Not implemented");
		}
	}


	public static interface OnGroupPlaceClickListener {
		void onGroupPlaceClick(ParamPlaceGroup placeGroup, int placeIndex, boolean selectOnMap, boolean placeOfInterchange);
	}

	public static interface OnGroupPlaceChangedListener {
		void onGroupPlaceChanged(ParamPlaceGroup placeGroup, int placeIndex, IPlaceDesc oldPlace, IPlaceDesc newPlace);
	}

	public static interface OnGroupPlaceRemoveListener {
		void onGroupPlaceRemove(ParamPlaceGroup placeGroup);
	}

	public static interface OnAltPlaceRemovedListener {
		void onAltPlaceRemoved(ParamPlaceGroup placeGroup, int placeIndex);
	}

	public static interface OnPlaceBtnMoreVisibleChangeListener {
		void onPlaceBtnMoreVisibleChange(ParamPlaceGroup placeGroup);
	}


	/**
	 * Parcelable snapshot of the whole group, produced by createSavedState and consumed by
	 * restoreSavedState.
	 */
	public static class SavedState extends ApiParcelable {
		public static final ApiCreator<SavedState> CREATOR = new ApiCreator<SavedState>() {
			@Override
			public SavedState create(ApiDataInput d) {
				return new SavedState(d);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		private final ImmutableList<IApiParcelable> paramPlaceStates;
		private final IApiParcelable paramAltsState;
		private final int hintRid, placeType;
		private final boolean placeOfInterchange, canHaveAltPlaces, isVia, canShowAlts, canShowMenu;

		public SavedState(ImmutableList<IApiParcelable> paramPlaceStates, IApiParcelable paramAltsState,
				int hintRid, int placeType, boolean placeOfInterchange, boolean canHaveAltPlaces, boolean isVia, boolean canShowAlts, boolean canShowMenu) {
			this.paramPlaceStates = paramPlaceStates;
			this.paramAltsState = paramAltsState;
			this.hintRid = hintRid;
			this.placeType = placeType;
			this.placeOfInterchange = placeOfInterchange;
			this.canHaveAltPlaces = canHaveAltPlaces;
			this.isVia = isVia;
			this.canShowAlts = canShowAlts;
			this.canShowMenu = canShowMenu;
		}

		public SavedState(ApiDataInput d) {
			// Fields are read in exactly the order save writes them; changing one order without
			// the other corrupts restores.
			paramPlaceStates = d.readImmutableListWithNames();
			paramAltsState = d.readParcelableWithName();
			hintRid = d.readInt();
			placeType = d.readInt();
			placeOfInterchange = d.readBoolean();
			canHaveAltPlaces = d.readBoolean();
			isVia = d.readBoolean();
			canShowAlts = d.readBoolean();
			canShowMenu = d.readBoolean();
		}

		@Override
		public void save(ApiDataOutput d, int flags) {
			d.writeWithNames(paramPlaceStates, flags);
			d.writeWithName(paramAltsState, flags);
			d.write(hintRid);
			d.write(placeType);
			d.write(placeOfInterchange);
			d.write(canHaveAltPlaces);
			d.write(isVia);
			d.write(canShowAlts);
			d.write(canShowMenu);
		}

		public ImmutableList<IApiParcelable> getParamPlaceStates() {
			return paramPlaceStates;
		}

		public IApiParcelable getParamAltsState() {
			return paramAltsState;
		}

		public int getHintRid() {
			return hintRid;
		}

		public int getPlaceType() {
			return placeType;
		}

		public boolean getPlaceOfInterchange() {
			return placeOfInterchange;
		}

		public boolean getCanHaveAltPlaces() {
			return canHaveAltPlaces;
		}

		public boolean getIsVia() {
			return isVia;
		}

		public boolean getCanShowAlts() {
			return canShowAlts;
		}

		public boolean getCanShowMenu() {
			return canShowMenu;
		}
	}
}
