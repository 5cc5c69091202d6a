/*
 * Holds the journey search parameters: a date-time picker, a no-interchanges checkbox and the
 * buttons for adding a via stop and opening advanced settings. setParams copies an FjParam into
 * the child views, and the getters read them back. The expanded state is the visibility of the
 * advanced-settings panel. setExpanded reports only real changes to a listener, and that state
 * alone is saved and restored with the view's instance state.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.FjCommonClasses;

import org.joda.time.DateTime;

public class FjParamActions extends LinearLayout {

	private final ParamDateTime paramDateTime;
	private final View advSettingsParent;
	private final CheckBox chbNoInterchanges;
	private final View btnAddVia;	
	private final View btnAdvSettings;
	
	/**
	 * Optional listener. It may be null, and onExpandedChange checks for that.
	 */
	private OnExpandedChangeListener onExpandedChangeListener;
		
	
	public FjParamActions(Context context) {
		this(context, null);
	}
	
	public FjParamActions(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.fj_param_actions, this);
		
		setOrientation(LinearLayout.VERTICAL);
		
		paramDateTime = (ParamDateTime)findViewById(R.id.param_date_time);
		advSettingsParent = findViewById(R.id.adv_settings_parent);
		chbNoInterchanges = (CheckBox)findViewById(R.id.chb_no_interchanges);
		btnAddVia = findViewById(R.id.btn_add_via);
		btnAdvSettings = findViewById(R.id.btn_adv_settings);
	}

	public boolean isDeparture() {
		return paramDateTime.getDeparture();
	}
	
	public DateTime getStartDateTime() {
		return paramDateTime.getStartDateTime();
	}
	
	public boolean isNoInterchanges() {
		return chbNoInterchanges.isChecked();
	}
	
	public boolean isExpanded() {
		// No separate flag is kept: the panel's visibility is the expanded state itself.
		return advSettingsParent.getVisibility() == VISIBLE;
	}
	
	public void setParams(FjCommonClasses.FjParam param) {
		paramDateTime.setDepartureStartDateTime(param.getDeparture(), param.getStartDateTime());
		// The checkbox is ticked exactly when the allowed interchanges equal 0. Any other limit
		// leaves it unticked.
		setNoInterchanges(param.getExtParams().getMaxInterchanges() == 0);
	}
	
	public void setDeparture(boolean departure) {
		paramDateTime.setDeparture(departure);
	}
	
	public void setStartDateTime(DateTime value) {
		paramDateTime.setStartDateTime(value);
	}
	
	public void refreshCurrentDateTime() {
		paramDateTime.refreshCurrentDateTime();
	}
	
	
	public void setExpanded(boolean expanded) {
		// The listener fires only on a real change. Calling setExpanded(true) twice notifies once.
		if(isExpanded() != expanded) {
			advSettingsParent.setVisibility(expanded ? VISIBLE : GONE);
			onExpandedChange(this, expanded);
		}
	}
	
	public void setNoInterchanges(boolean noInterchanges) {
		chbNoInterchanges.setChecked(noInterchanges);
	}
	
	public void clearState() {
		paramDateTime.clearState();
		// Collapsing here notifies the listener only if the panel was open.
		setExpanded(false);
	}
	
	
	
	public void setOnBtnDateTimeClickListener(View.OnClickListener l) {
		paramDateTime.setOnBtnDateTimeClickListener(l);
	}
	
	public void setOnBtnAddViaClickListener(View.OnClickListener l) {
		btnAddVia.setOnClickListener(l);
	}
	
	public void setOnBtnAdvSettingsClickListener(View.OnClickListener l) {
		btnAdvSettings.setOnClickListener(l);
	}
	
	public void setOnExpandedChangeListener(OnExpandedChangeListener l) {
		onExpandedChangeListener = l;
	}
	
	protected void onExpandedChange(FjParamActions view, boolean expanded) {
		if(onExpandedChangeListener != null)
			onExpandedChangeListener.onExpandedChange(view, expanded);
	}
	

	@Override
	public Parcelable onSaveInstanceState() {
		SavedState ss = new SavedState(super.onSaveInstanceState());
		// Only the expanded flag is stored here. The date-time and checkbox values are not written
		// into this state.
		ss.expanded = isExpanded();
		return ss;
	}
	
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// The cast assumes the state was produced by onSaveInstanceState above.
		SavedState ss = (SavedState)state;
		super.onRestoreInstanceState(ss.getSuperState());
		// Restoring goes through setExpanded, so the listener is notified if the restored value
		// differs from the current one.
		setExpanded(ss.expanded);
	}
	
	private static class SavedState extends View.BaseSavedState {
		boolean expanded;
		
		public SavedState(Parcelable superState) { super(superState); }
		
		private SavedState(Parcel in) {
			super(in);
			// The flag is read after the super state, matching the order used in writeToParcel.
			// Changing one without the other would corrupt the parcel.
			expanded = (in.readByte() != 0);
		}
		
		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			// The boolean is written as one byte, 1 or 0, and any non-zero byte reads back as
			// true.
			out.writeByte((byte)(expanded ? 1 : 0));
		}
		
		/**
		 * Parcelable requires a static CREATOR to rebuild SavedState from a parcel.
		 */
		@SuppressWarnings("unused")
		public static final Parcelable.Creator<SavedState> CREATOR =
				new Parcelable.Creator<SavedState>() {
					@Override
					public SavedState createFromParcel(Parcel in) { return new SavedState(in); }
					@Override
					public SavedState[] newArray(int size) { return new SavedState[size]; }
		};
	}
	
	
	public interface OnExpandedChangeListener {
		void onExpandedChange(FjParamActions view, boolean expanded);
	}
}
