/*
 * A compound view that shows a chosen place as an icon and a name, or a hint when none is set. A
 * "more" button opens a popup menu offering current location, picking on the map, an interchange
 * toggle, and adding or removing alternatives. setPlace is the single entry for changing the
 * place: it updates both texts, may fire OnPlaceChangedListener, and fires
 * OnCurrentLocSelectedChangeListener whenever the selection moves onto or off the current-location
 * singleton. Menu choices either call setPlace directly or are forwarded to the select-on-map
 * listener or to ParamPlaceBaseCallbacks, which also decides which optional items appear. Saved
 * state holds the place and whether the popup was open, and an open popup is reopened after
 * restore.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellenor.tt.cg.an.cmn.CmnClasses;
import com.bellenor.tt.cg.an.cmn.CmnPlaces;
import com.bellenor.tt.cg.an.cmn.CmnTrips;
import com.bellenor.tt.cg.an.lib.backport.PopupMenu;
import com.bellenor.tt.cg.an.lib.base.ApiBase;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.CommonClasses;
import com.bellenor.tt.transit.android.common.CustomPlaces;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.PlacesDb;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.BitmapUtils;

public class ParamPlaceBase extends LinearLayout implements CommonClasses.ICustomRestorableView, PopupMenu.OnMenuItemClickListener
{

	private final View btnPlace;
	private final TextView btnPlaceIcon;
	private final TextView btnPlaceText;
	private final ImageButton btnMore;
	
	private ParamPlaceBaseCallbacks paramPlaceBaseCallbacks;
	
	/**
	 * Null means nothing is chosen, and the hint text and hint icon show instead.
	 */
	private CmnPlaces.IPlaceDesc place;

	private OnClickListener onSelectOnMapClickListener;
	private OnPlaceChangedListener onPlaceChangedListener;
	private OnCurrentLocSelectedChangeListener onCurrentLocSelectedChangeListener;
	
	/**
	 * Zero means no hint icon is drawn.
	 */
	private int hintIconRid;
	private final GlobalContext gct;
	
	/**
	 * Set true after the popup is shown and false on dismiss. It is saved so restoreSavedState can
	 * reopen the menu.
	 */
	private boolean popupShown = false;
	
	public ParamPlaceBase(Context context) { this(context, null); }
	public ParamPlaceBase(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		// Overridable and called from the constructor, so an override runs before any subclass
		// constructor body and cannot rely on subclass fields.
		inflateView();
		
		// In the base layout the root carries this id. findViewById matches the view itself before
		// its children, so btnPlace resolves to the whole row.
		btnPlace = findViewById(R.id.btn_place);
		btnPlaceIcon = (TextView)findViewById(R.id.btn_place_icon);
		btnPlaceText = (TextView)findViewById(R.id.btn_place_text);
		btnMore = (ImageButton)findViewById(R.id.btn_more);

		gct = GlobalContext.get(context);

		if (attrs != null)
		{
			// Only index 0 of the styleable is read, and it is used as the hint text. recycle
			// releases the TypedArray.
			final TypedArray	a = getContext().obtainStyledAttributes(attrs, R.styleable.FjParamPlace, 0, 0);
			
			if (a.hasValue(0))
				btnPlaceText.setHint(a.getText(0));
			
			a.recycle();
		}

		// Empty text lets the hint show until a place is set.
		btnPlaceText.setText("");
		
		btnMore.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				gct.gaSendEvent("ui_action", "ParamPlaceBase", "btnMore.onClick", 0L);

				showPopupMenu();
			}
		});
	}
	
	protected void inflateView()
	{
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.param_place_base, this);
		setId(R.id.btn_place);
		setBackgroundResource(R.drawable.list_selector_holo_light);
	}
	
	protected void inflatePopupMenu(PopupMenu popup)
	{
		popup.inflate(R.menu.place_base_popup);
		
		// Hides "my location" when the current place already is the current-location singleton.
		if (CustomPlaces.CurrentLoc.singleton().equals(place))
		{
			final MenuItem itemMyLoc = popup.getMenu().findItem(R.id.my_location);
			itemMyLoc.setVisible(false);
			itemMyLoc.setEnabled(false);
		}
	}

	@Override
	public ApiBase.IApiParcelable createSavedState()
	{
		return new SavedState(place, popupShown);
	}
	
	@Override
	public void restoreSavedState(ApiBase.IApiParcelable state)
	{
		// setPlace is passed false, so the place listener stays quiet. The current-location
		// listener can still fire, since that path ignores the flag.
		SavedState ss = (SavedState)state;
		setPlace(ss.getPlace(), false);
		// Needed because setPlace does nothing when the restored place equals the current one, for
		// example null with null, and the hint icon would then stay undrawn.
		refreshHintIcon();
		
		if (ss.getPopupShown())
		{
			// Posted so the popup opens after the view is laid out. If the view is not attached to
			// a window by then, it is skipped.
			post(new Runnable()
			{
				@Override
				public void run()
				{
					if (getWindowToken() != null)
						showPopupMenu();
				}
			});
		}
	}
	
	public CharSequence getPlaceHint() { return btnPlaceText.getHint(); }
	public CmnPlaces.IPlaceDesc getPlace() { return place; }
	public boolean getBtnMoreVisible() { return btnMore.getVisibility() == View.VISIBLE; }
	
	public void setBtnMoreResource(int resId) { btnMore.setImageResource(resId); }
	
	/**
	 * The hint text is always applied, but the icon is redrawn only when its id changes.
	 * refreshHintIcon itself does nothing while a place is set.
	 */
	public void setPlaceHint(int hintResId, int hintIconRid) 
	{
		btnPlaceText.setHint(hintResId);
		
		if (this.hintIconRid != hintIconRid)
		{
			this.hintIconRid = hintIconRid;
			refreshHintIcon();
		}
	}
	
	public void setPlace(CmnPlaces.IPlaceDesc place, boolean fireOnPlaceChangedCallback)
	{
		// An unchanged place makes this a no-op, so listeners fire only on real changes.
		if (!EqualsUtils.equalsCheckNull(this.place, place))
		{
			CmnPlaces.IPlaceDesc oldPlace = this.place;
			this.place = place;
			
			if (place != null)
			{
				btnPlaceIcon.setText(CustomHtml.fromSimpleTns(getContext(), "", false, place.getTns(gct), ""));
				btnPlaceText.setText(place.getName(GlobalContext.get(getContext())));
			}
			else
			{
				btnPlaceIcon.setText("");
				btnPlaceText.setText("");
				// Clearing falls back to the hint icon. If hintIconRid is 0, the icon text stays
				// empty.
				refreshHintIcon();
			}
			
			if (fireOnPlaceChangedCallback)
				onPlaceChanged(this, oldPlace, place);
			
			// Fires only when membership in the current-location singleton flips. For example,
			// null to CurrentLoc gives false != true and fires with true, while one stored place
			// to another fires nothing. It runs after onPlaceChanged and regardless of the flag.
			if (CustomPlaces.CurrentLoc.singleton().equals(oldPlace) != CustomPlaces.CurrentLoc.singleton().equals(place))
			{
				onCurrentLocSelectedChange(this, CustomPlaces.CurrentLoc.singleton().equals(place));
			}
		}
	}
	
	public void setBtnMoreVisibility(boolean visible) 
	{
		btnMore.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * If the database returns a replacement, it is set without the place-changed callback. A null
	 * result leaves the place unchanged.
	 */
	public void fixUserPlaces(PlacesDb placesDb)
	{
		CmnPlaces.ICustomPlace customPlace = placesDb.tryFixUserPlace(place);
		if (customPlace != null)
			setPlace(customPlace, false);
	}
	
	/**
	 * Resets the popup flag and clears the place without the place-changed callback. Leaving
	 * current location still fires the current-location listener.
	 */
	public void clearState()
	{
		popupShown = false;
		setPlace(null, false);
	}

	public void setOnBtnPlaceClickListener(final OnClickListener l)
	{
		// Wraps l: the usage flag is recorded before l runs and the analytics event is sent after.
		// l receives this whole view, not the clicked child.
		btnPlace.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				gct.getUsageDb().setUserDidClickOnBtnPlace(true);
				
				l.onClick(ParamPlaceBase.this);
				
				gct.gaSendEvent("ui_action", "ParamPlaceBase", "onBtnPlaceClick", 0L);
			}
		});
	}
	
	public void setOnSelectOnMapClickListener(OnClickListener l) { onSelectOnMapClickListener = l; }
	protected void onSelectOnMapClick(ParamPlaceBase paramPlace) 
	{
		gct.gaSendEvent("ui_action", "ParamPlaceBase", "onSelectOnMapClick", 0L);
		if (onSelectOnMapClickListener != null) 
			onSelectOnMapClickListener.onClick(paramPlace); 
	}
	
	public void setOnPlaceChangedListener(OnPlaceChangedListener l) { onPlaceChangedListener = l; }
	protected void onPlaceChanged(ParamPlaceBase paramPlace, CmnPlaces.IPlaceDesc oldPlace, CmnPlaces.IPlaceDesc newPlace)
	{
		if (onPlaceChangedListener != null)
			onPlaceChangedListener.onPlaceChanged(paramPlace, oldPlace, newPlace);
	}
	
	public void setOnCurrentLocSelectedChangeListener(OnCurrentLocSelectedChangeListener l) { onCurrentLocSelectedChangeListener = l; }
	protected void onCurrentLocSelectedChange(View sender, boolean currentLocSelected)
	{
		gct.gaSendEvent("ui_action", "ParamPlaceBase", "onCurrentLocSelectedChange", 0L);
		if (onCurrentLocSelectedChangeListener != null)
			onCurrentLocSelectedChangeListener.onCurrentLocSelectedChange(sender, currentLocSelected);
	}
	
	public void setParamPlaceBaseCallbacks(ParamPlaceBaseCallbacks l) { paramPlaceBaseCallbacks = l; }
	protected void onTogglePlaceOfInterchange(ParamPlaceBase sender)
	{
		if (paramPlaceBaseCallbacks != null)
			paramPlaceBaseCallbacks.onTogglePlaceOfInterchange(sender);
	}
	
	protected void onAddAltClick(ParamPlaceBase sender)
	{
		if (paramPlaceBaseCallbacks != null)
			paramPlaceBaseCallbacks.onAddAltClick(sender);
	}
	
	protected void onRemoveAltClick(ParamPlaceBase sender)
	{
		if (paramPlaceBaseCallbacks != null)
			paramPlaceBaseCallbacks.onRemoveAltClick(sender);
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		// Returns true for handled ids and false otherwise. "My location" goes through setPlace
		// with the callback enabled, so the place listener is told.
		switch (item.getItemId())
		{
			case R.id.my_location:
				setPlace(CustomPlaces.CurrentLoc.singleton(), true);
				return true;
			case R.id.select_on_map:
				onSelectOnMapClick(this);
				return true;
			case R.id.require_interchange:
				onTogglePlaceOfInterchange(this); 
				return true;
			case R.id.add_alt:
				onAddAltClick(this);
				return true;
			case R.id.remove:
				onRemoveAltClick(this);
				return true;
			default:
				return false;
		}
	}
	
	/**
	 * inflatePopupMenu runs first so subclasses can shape the menu. The callbacks then only reveal
	 * and enable optional items and never hide them. Without callbacks, those items keep the state
	 * set by the menu resource.
	 */
	private void showPopupMenu()
	{
		PopupMenu popup = new PopupMenu(getContext(), btnMore);

		inflatePopupMenu(popup);
		
		if (paramPlaceBaseCallbacks != null)
		{
			if (paramPlaceBaseCallbacks.getShowPlaceOfInterchange(this))
			{
				final MenuItem item = popup.getMenu().findItem(R.id.require_interchange);
				item.setVisible(true);
				item.setEnabled(true);
				// The checked state reflects isPlaceOfInterchange, which takes no sender, so the
				// callbacks object answers for this view alone.
				item.setChecked(paramPlaceBaseCallbacks.isPlaceOfInterchange());
			}
			
			if (paramPlaceBaseCallbacks.getShowAddAlt())
			{
				final MenuItem item = popup.getMenu().findItem(R.id.add_alt);
				item.setVisible(true);
				item.setEnabled(true);
			}
			
			if (paramPlaceBaseCallbacks.getShowRemove())
			{
				final MenuItem item = popup.getMenu().findItem(R.id.remove);
				item.setVisible(true);
				item.setEnabled(true);
			}
		}
		
		popup.setOnMenuItemClickListener(this);
		popup.setOnDismissListener(new PopupMenu.OnDismissListener()
		{
			@Override
			public void onDismiss(PopupMenu menu)
			{
				popupShown = false;
			}
		});
		popup.show();
		
		// Set after show. The dismiss listener above clears it again.
		popupShown = true;
	}

	/**
	 * Draws the hint icon only when no place is set and an id is configured. The drawable must be
	 * a BitmapDrawable or the cast fails.
	 */
	private void refreshHintIcon()
	{
		if (place == null && hintIconRid != 0)
		{
			final BitmapDrawable bitmap = (BitmapDrawable)getResources().getDrawable(hintIconRid);
			final CmnTrips.TripNameStyle tns = new CmnTrips.TripNameStyle(-1, CmnClasses.CmnIcon.create(BitmapUtils.getDrawableIconId(getContext(), hintIconRid), bitmap.getBitmap(), false));
			
			btnPlaceIcon.setText(CustomHtml.fromSimpleTns(getContext(), "", false, tns, ""));
		}
	}
	
	private CmnTrips.TripNameStyle createTns(int resId)
	{
		final BitmapDrawable bitmap = (BitmapDrawable)getResources().getDrawable(resId);
		final CmnTrips.TripNameStyle tns = new CmnTrips.TripNameStyle(-1, CmnClasses.CmnIcon.create(BitmapUtils.getDrawableIconId(getContext(), resId), bitmap.getBitmap(), false));
		return tns;
	}
	
	
	
	/**
	 * The show and is queries are asked each time the menu opens, and the on methods receive the
	 * matching menu choices.
	 */
	public interface ParamPlaceBaseCallbacks
	{
		boolean getShowPlaceOfInterchange(ParamPlaceBase sender);
		boolean getShowAddAlt();
		boolean getShowRemove();
		boolean isPlaceOfInterchange();
		void onTogglePlaceOfInterchange(ParamPlaceBase sender);
		void onAddAltClick(ParamPlaceBase sender);
		void onRemoveAltClick(ParamPlaceBase sender);
	}
	
	
	public interface OnPlaceChangedListener
	{
		void onPlaceChanged(ParamPlaceBase paramPlace, CmnPlaces.IPlaceDesc oldPlace, CmnPlaces.IPlaceDesc newPlace);
	}
	
	public interface OnCurrentLocSelectedChangeListener
	{
		void onCurrentLocSelectedChange(View sender, boolean currentLocSelected);
	}
	
	/**
	 * Persists through ApiDataIO rather than Parcel. save and the input constructor must keep the
	 * same order: the place, then the popup flag.
	 */
	public static class SavedState extends ApiBase.ApiParcelable
	{
		public static final ApiBase.ApiCreator<SavedState> CREATOR = new ApiBase.ApiCreator<SavedState>()
		{
            @Override
            public SavedState create(ApiDataIO.ApiDataInput in) { return new SavedState(in); }
            @Override
            public SavedState[] newArray(int size) { return new SavedState[size]; }
        };

        private final CmnPlaces.IPlaceDesc place;
        private final boolean popupShown;
                    	
    	public SavedState(CmnPlaces.IPlaceDesc place, boolean popupShown)
    	{
            this.place = place;
            this.popupShown = popupShown;
        }
    	
    	public SavedState(ApiDataIO.ApiDataInput in)
    	{
    		// The place is optional and read with its type name, so a null place round-trips.
    		this.place = (CmnPlaces.IPlaceDesc)in.readOptParcelableWithName();
    		this.popupShown = in.readBoolean();
    	}
    	
    	@Override
    	public void save(ApiDataIO.ApiDataOutput out, int flags)
    	{
    		out.writeOptWithName(place, flags);
    		out.write(popupShown);
    	}

		public CmnPlaces.IPlaceDesc getPlace() { return place; }
		public boolean getPopupShown() { return popupShown; }
    }

}
