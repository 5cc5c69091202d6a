/*
 * A card-style vertical form combining a place-and-direction picker, a departure or arrival
 * date-time picker, and a collapsible advanced section with a group-by-stops checkbox and a button
 * that adds or removes a direction. Every change from the child views is funneled through
 * onFdParamChange, which reports the full current parameter set to a single
 * OnFdParamChangeListener. Most getters and setters simply delegate to the child views. Saved
 * instance state holds the place view's state, the advanced section's visibility and the checkbox,
 * and restoring it brings these back without reporting the checkbox as a change.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceDesc;
import com.bellenor.tt.cg.an.lib.base.ApiBase;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiParcelInputWrp;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiParcelOutputWrp;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.db.PlacesDb;
import com.bellenor.tt.transit.android.view.FdPreviewPlace.OnDirAddedRemovedListener;
import com.bellenor.tt.transit.android.view.ParamDateTime.OnStartDateTimeChangedListener;
import com.bellenor.tt.transit.android.view.ParamPlaceBase.OnCurrentLocSelectedChangeListener;
import com.bellenor.tt.transit.android.view.ParamPlaceBase.OnPlaceChangedListener;

import java.util.List;

import org.joda.time.DateTime;

public class FdPreviewParam extends LinearLayout
{
	private final FdPreviewPlace place;
	private final View advSettingsParent;
	private final ImageButton btnAdvSettings;
	private final CheckBox chbGroupByStops;
	private final ParamDateTime paramDateTime;
	private final Button btnAddDir;

	/**
	 * Kept in a field so it can be detached and reattached during restore; it reports the checked
	 * value it receives and passes the current place as both old and new.
	 */
	private final OnCheckedChangeListener onGroupByStopsCheckedChange = new OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			onFdParamChange(place.getPlace(), place.getPlace(), place.getDir(), isChecked, paramDateTime.getDeparture(), paramDateTime.getStartDateTime());
		}
	};

	private OnFdParamChangeListener onFdParamChangeListener;


	public FdPreviewParam(Context context)
	{
		this(context, null);
	}

	public FdPreviewParam(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.fd_preview_param, this);

		setOrientation(LinearLayout.VERTICAL);
		setBackgroundResource(R.drawable.bg_card2);

        place = (FdPreviewPlace)findViewById(R.id.place);
        advSettingsParent = findViewById(R.id.adv_settings_parent);
        paramDateTime = (ParamDateTime)findViewById(R.id.param_date_time);
        btnAdvSettings = (ImageButton)findViewById(R.id.btn_adv_settings);
        chbGroupByStops = (CheckBox)findViewById(R.id.chb_group_by_stops);
        btnAddDir = (Button)findViewById(R.id.btn_add_dir);

		paramDateTime.setDepPlural(true);


		place.setOnPlaceChangedListener(new OnPlaceChangedListener()
		{
			@Override
			public void onPlaceChanged(ParamPlaceBase p, IPlaceDesc oldPlace, IPlaceDesc newPlace)
			{
				// Only this path passes a differing old and new place; the others pass the current
				// place twice, which lets a listener tell a place change from other edits.
				onFdParamChange(oldPlace, newPlace, place.getDir(), chbGroupByStops.isChecked(), paramDateTime.getDeparture(), paramDateTime.getStartDateTime());
			}
		});

		place.setOnDirChangedListener(new OnPlaceChangedListener()
		{
			@Override
			public void onPlaceChanged(ParamPlaceBase p, IPlaceDesc oldPlace, IPlaceDesc newPlace)
			{
				// The new direction comes from the callback argument, while the place is read back
				// from the view and sent as both old and new.
				onFdParamChange(place.getPlace(), place.getPlace(), newPlace, chbGroupByStops.isChecked(), paramDateTime.getDeparture(), paramDateTime.getStartDateTime());
			}
		});

		place.setOnDirAddedRemovedListener(new OnDirAddedRemovedListener()
		{
			@Override
			public void onDirAddedRemoved(FdPreviewPlace p, boolean added)
			{
				// The button works as a toggle, so its label follows the picker and reads remove
				// once a direction has been added.
				btnAddDir.setText(added ? R.string.fd_preview_remove_dir : R.string.fd_preview_add_dir);
			}
		});


		paramDateTime.setOnStartDateTimeChangedListener(new OnStartDateTimeChangedListener()
		{
			@Override
			public void onStartDateTimeChanged(boolean oldDeparture, boolean newDeparture, DateTime oldStartDateTime, DateTime newStartDateTime)
			{
				// Uses the callback's new departure flag and date-time rather than reading them
				// back from paramDateTime.
				onFdParamChange(place.getPlace(), place.getPlace(), place.getDir(), chbGroupByStops.isChecked(), newDeparture, newStartDateTime);
			}
		});

		btnAdvSettings.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setAdvSettingsShown(!isAdvSettingsShown());
			}
		});

		chbGroupByStops.setOnCheckedChangeListener(onGroupByStopsCheckedChange);

		btnAddDir.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// This handler does not change the button label; the label is updated only through
				// the onDirAddedRemoved callback.
				if (place.isDirAdded())
					place.removeDir();
				else
					place.addDir();
			}
		});
	}


	public CharSequence getPlaceHint()
	{
		return place.getPlaceHint();
	}

	public IPlaceDesc getPlace()
	{
		return place.getPlace();
	}

	public IPlaceDesc getDir()
	{
		return place.getDir();
	}

	public boolean isCurrentLocSelected()
	{
		return place.isCurrentLocSelected();
	}

	public boolean isGroupByStops()
	{
		return chbGroupByStops.isChecked();
	}

	public boolean isDepartures()
	{
		return paramDateTime.getDeparture();
	}

	public DateTime getStartDateTime()
	{
		return paramDateTime.getStartDateTime();
	}

	public boolean isAdvSettingsShown()
	{
		return advSettingsParent.getVisibility() == VISIBLE;
	}


	public void setPlace(IPlaceDesc place)
	{
		this.place.setPlace(place, true);
	}

	public void setDir(IPlaceDesc place)
	{
		this.place.setDir(place, true);
	}

	public void setSuggestions(List<? extends IPlaceDesc> suggestions)
	{
		place.setSuggestions(suggestions);
	}

	public void setDepartures(boolean departures)
	{
		paramDateTime.setDeparture(departures);
	}

	public void setStartDateTime(DateTime value)
	{
		paramDateTime.setStartDateTime(value);
	}

	public void refreshCurrentDateTime()
	{
		paramDateTime.refreshCurrentDateTime();
	}

	public void fixUserPlaces(PlacesDb db)
	{
		place.fixUserPlaces(db);
	}

	public void setAdvSettingsShown(boolean shown)
	{
		// Equal values are skipped; while open the icon shows collapse, and while closed it shows
		// expand.
		if (shown != isAdvSettingsShown())
		{
			advSettingsParent.setVisibility(shown ? VISIBLE : GONE);
			btnAdvSettings.setImageResource(shown ? R.drawable.ic_collapse_light : R.drawable.ic_expand_light);
		}
	}

	public void setGroupByStops(boolean groupByStops)
	{
		// CompoundButton fires its listener only when the checked value actually changes, so a
		// real change here is reported through onFdParamChange.
		chbGroupByStops.setChecked(groupByStops);
	}

	public void setCanShowAlts(boolean canShowAlts)
	{
		this.place.setCanShowAlts(canShowAlts);
	}

	public void clearState()
	{
		this.place.clearState();
		// Puts the form back into departures mode, while the place and date-time views reset their
		// own state.
		setDepartures(true);
		paramDateTime.clearState();
	}



	public void setOnBtnPlaceClickListener(OnClickListener l)
	{
		place.setOnBtnPlaceClickListener(l);
	}

	public void setOnSelectOnMapClickListener(OnClickListener l)
	{
		place.setOnSelectOnMapClickListener(l);
	}

	public void setOnBtnDirClickListener(OnClickListener l)
	{
		place.setOnBtnDirClickListener(l);
	}

	public void setOnSelectDirOnMapClickListener(OnClickListener l)
	{
		place.setOnSelectDirOnMapClickListener(l);
	}

	public void setOnCurrentLocSelectedChangeListener(OnCurrentLocSelectedChangeListener l)
	{
		place.setOnCurrentLocSelectedChangeListener(l);
	}

	public void setOnBtnDateTimeClickListener(OnClickListener l)
	{
		paramDateTime.setOnBtnDateTimeClickListener(l);
	}

	public void setOnFdParamChangeListener(OnFdParamChangeListener l)
	{
		this.onFdParamChangeListener = l;
	}

	/**
	 * Single dispatch point for every change source; with no listener set the change is dropped.
	 */
	protected void onFdParamChange(IPlaceDesc oldPlace, IPlaceDesc newPlace, IPlaceDesc dir, boolean groupByStops, boolean departures, DateTime startDateTime)
	{
		if (onFdParamChangeListener != null)
			onFdParamChangeListener.onFdParamChange(oldPlace, newPlace, dir, groupByStops, departures, startDateTime);
	}


	@Override
	public Parcelable onSaveInstanceState()
	{
		// Departure mode and start date-time are not part of this state; only the place, the
		// advanced section visibility and the checkbox are saved.
		final SavedState ss = new SavedState(super.onSaveInstanceState());
		ss.place = this.place.createSavedState();
		ss.advSettingsShown = isAdvSettingsShown();
		ss.groupByStops = isGroupByStops();
		return ss;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state)
	{
		// The cast expects the object built by onSaveInstanceState above.
		SavedState ss = (SavedState)state;
		super.onRestoreInstanceState(ss.getSuperState());

		this.place.restoreSavedState(ss.place);
		// Also sets the matching expand or collapse icon.
		setAdvSettingsShown(ss.advSettingsShown);
		// restore the checkbox without reporting it as a user change
		chbGroupByStops.setOnCheckedChangeListener(null);
		setGroupByStops(ss.groupByStops);
		chbGroupByStops.setOnCheckedChangeListener(onGroupByStopsCheckedChange);
	}


	private static class SavedState extends BaseSavedState
	{
		/**
		 * Opaque state produced by the place view's createSavedState and handed back unchanged to
		 * restoreSavedState.
		 */
		ApiBase.IApiParcelable place;
		boolean advSettingsShown;
		boolean groupByStops;

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
		{
			@Override
			public SavedState createFromParcel(Parcel in) { return new SavedState(in); }

			@Override
			public SavedState[] newArray(int size) { return new SavedState[size]; }
		};

		@SuppressWarnings("deprecation")
		public SavedState(Parcelable superState)
		{
			super(superState);
		}

		@SuppressWarnings("deprecation")
		private SavedState(Parcel in)
		{
			super(in);

			// Fields must be read in the same order writeToParcel writes them: place first, then
			// advSettingsShown, then groupByStops.
			ApiParcelInputWrp d = new ApiParcelInputWrp(in);

			place = d.readParcelableWithName();
			advSettingsShown = d.readBoolean();
			groupByStops = d.readBoolean();
		}

		@Override
		public void writeToParcel(Parcel out, int flags)
		{
			super.writeToParcel(out, flags);

			ApiParcelOutputWrp d = new ApiParcelOutputWrp(out);

			// Paired with readParcelableWithName in the Parcel constructor, so changing how one
			// side stores the place means changing the other.
			d.writeWithName(place, 0);
			d.write(advSettingsShown);
			d.write(groupByStops);
		}
	}

	public interface OnFdParamChangeListener
	{
		/**
		 * oldPlace and newPlace differ only when the place view reports a place change; dir is the
		 * current direction, or the new one when the direction changed.
		 */
		void onFdParamChange(IPlaceDesc oldPlace, IPlaceDesc newPlace, IPlaceDesc dir, boolean groupByStops, boolean departures, DateTime startDateTime);
	}
}
