/*
 * Dialog fragment that lets the user pick a day, hour, minute, AM/PM half and departure or
 * arrival, starting from values that newInstance packs into its arguments. build inflates the
 * layout, fills the pickers from those arguments and the system 12/24-hour setting, and wires
 * listeners. Those listeners make a minute wrap past 59 or 0 move the hour, and make crossing the
 * hour boundary move AM/PM and the day. OK combines the pickers into a DateTime. OK, Cancel and
 * cancellation all report through onDateTimePickerDialogDone to the target fragment or, if there
 * is none, to the activity.
 */
package com.bellenor.tt.transit.android.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RadioButton;

import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.view.DateHorizontalPicker;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;

import net.simonvt.numberpicker.NumberPicker;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;

public class DateTimePickerDialog extends BaseDialogFragment {
	/**
	 * Receives the result; dateTime is null and canceled is true when the user backs out.
	 */
	public static interface OnDateTimePickerDialogDoneListener {
		public void onDateTimePickerDialogDone(DateTime dateTime, boolean departure, boolean canceled);
	}
	
	public static final String FRAGMENT_TAG = DateTimePickerDialog.class.getName();
	
	private static final int DAYS_COUNT = 200;
	private static final String BUNDLE_TITLE = DateTimePickerDialog.class.getName() + ".BUNDLE_TITLE";
	private static final String BUNDLE_DEF_VALUE = DateTimePickerDialog.class.getName() + ".BUNDLE_DEF_VALUE";
	private static final String BUNDLE_DEF_DEPARTURE = DateTimePickerDialog.class.getName() + ".BUNDLE_DEF_DEPARTURE";
	private static final String BUNDLE_DEP_PLURAL = DateTimePickerDialog.class.getName() + ".BUNDLE_DEP_PLURAL";
	
	private Context appContext;
	private RadioButton btnDeparture;
	private RadioButton btnArrival;
	private NumberPicker hour;
	private NumberPicker minute;
	private NumberPicker ampm;
	private DateHorizontalPicker date;
	
	private DateMidnight today;
	private boolean is24hFormat;
	
	public static DateTimePickerDialog newInstance(CharSequence title, DateTime defValue, boolean defDeparture, boolean depPlural) {
		Bundle args = new Bundle();
		args.putCharSequence(BUNDLE_TITLE, title);
		// Stores the default as epoch millis, so defValue must not be null; build rebuilds it in
		// the default time zone.
		args.putLong(BUNDLE_DEF_VALUE, defValue.getMillis());
		args.putBoolean(BUNDLE_DEF_DEPARTURE, defDeparture);
		args.putBoolean(BUNDLE_DEP_PLURAL, depPlural);
		DateTimePickerDialog ret = new DateTimePickerDialog();
		ret.setArguments(args);
		return ret;
	}
	
	@Override
	protected Builder build(Builder builder, Bundle savedInstanceState) {
		appContext = getActivity().getApplicationContext();
		Bundle a = getArguments();
		builder.setTitle(a.getCharSequence(BUNDLE_TITLE));
		builder.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
			@Override public void onClick(View v) {
				DateTime date = DateTimePickerDialog.this.date.getDate().toDateTime();
				int h = hour.getValue();
				if (!is24hFormat) {
					// Converts the 1 to 12 clock hour plus the half into 0 to 23: 12 AM gives 0,
					// 12 PM gives 12 and 3 PM gives 15.
					h = h % 12 + (ampm.getValue() != 0 ? 12 : 0);
				}
				// Builds the result from the picker's day plus the chosen hour and minute, in the
				// default time zone and with seconds dropped.
				DateTime dateTime = new DateTime(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth(), h, minute.getValue());
				
				onDateTimePickerDialogDone(dateTime, btnDeparture.isChecked(), false);
				dismiss(); }});
		builder.setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
			@Override public void onClick(View v) {
				onDateTimePickerDialogDone(null, false, true);
				dismiss(); }});
		
		View view = getActivity().getLayoutInflater().inflate(R.layout.date_time_picker_dialog, null);
		btnDeparture = (RadioButton)view.findViewById(R.id.departure);
		btnArrival = (RadioButton)view.findViewById(R.id.arrival);
		hour = (NumberPicker)view.findViewById(R.id.hour);
		minute = (NumberPicker)view.findViewById(R.id.minute);
		ampm = (NumberPicker)view.findViewById(R.id.ampm);
		date = (DateHorizontalPicker)view.findViewById(R.id.date);
		
		DateTime defValue = new DateTime(a.getLong(BUNDLE_DEF_VALUE));
		boolean defDeparture = a.getBoolean(BUNDLE_DEF_DEPARTURE);
		
		if (defDeparture) btnDeparture.setChecked(true);
		else btnArrival.setChecked(true);
		if (a.getBoolean(BUNDLE_DEP_PLURAL)) {
			btnDeparture.setText(R.string.departures);
			btnArrival.setText(R.string.arrivals);
		}
		
		today = new DateMidnight();
		is24hFormat = DateFormat.is24HourFormat(appContext);
		
		date.setDate(defValue.toDateMidnight());
		
		// In 12-hour mode these are not the picker range 1 to 12 but the pair where AM/PM flips:
		// 11 to 12 goes forward and 12 to 11 goes back.
		final int hourMinValue = is24hFormat ? 0 : 12;
		final int hourMaxValue = is24hFormat ? 23 : 11;
		final int maxHour = hourMaxValue;
		final int minHour = hourMinValue;
		
		minute.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// A wrap from 59 to 0 carries one hour forward. The hour before the change is
				// compared with maxHour, so 11:59 to 12:00, or 23:59 to 0:00, also advances the
				// half or the day.
				if (oldVal == minute.getMaxValue() && newVal == minute.getMinValue()) {
					// increment hour
					int h = hour.getValue();
					hour.setValue(h + 1);
					if (h == maxHour)
						onStepOverMaxHourValue();
				} else if (oldVal == minute.getMinValue() && newVal == minute.getMaxValue()) {
					// decrement hour
					int h = hour.getValue();
					hour.setValue(h - 1);
					if (h == minHour)
						onStepOverMinHourValue();
				}
			}});
		hour.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// Only the boundary pair triggers a carry: in 24-hour mode 23 to 0 advances the
				// day, while in 12-hour mode 12 to 1 changes nothing else.
				if (oldVal == maxHour && newVal == minHour) {
					onStepOverMaxHourValue();
				} else if (oldVal == minHour && newVal == maxHour) {
					onStepOverMinHourValue();
				}
			}});
		
		if (is24hFormat) {
			hour.setMinValue(0);
			hour.setMaxValue(23);
			hour.setValue(defValue.getHourOfDay());
			ampm.setVisibility(View.GONE);
		} else {
			// clockhourOfHalfday yields 1 to 12, and halfdayOfDay yields 0 for AM and 1 for PM,
			// matching these picker ranges and the AM/PM indexes.
			hour.setMinValue(1);
			hour.setMaxValue(12);
			hour.setValue(defValue.get(DateTimeFieldType.clockhourOfHalfday()));

			ampm.setVisibility(View.VISIBLE);
			ampm.setMinValue(0);
			ampm.setMaxValue(1);
			ampm.setDisplayedValues(new String[] { "AM", "PM" });
			ampm.setValue(defValue.get(DateTimeFieldType.halfdayOfDay()));
		}
		
		minute.setMinValue(0);
		minute.setMaxValue(59);
		minute.setValue(defValue.getMinuteOfHour());
		
		int padding = getResources().getDimensionPixelOffset(R.dimen.dp12);
		builder.setView(view, 0, padding, 0, padding);
		return builder;
	}
	
	/**
	 * Covers cancellation that does not come from the buttons, such as back, so the listener still
	 * hears about it.
	 */
	@Override public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		onDateTimePickerDialogDone(null, false, true);
	}
	
	protected void onDateTimePickerDialogDone(DateTime dateTime, boolean departure, boolean canceled) {
		// The receiving fragment or activity must implement OnDateTimePickerDialogDoneListener, or
		// the cast throws.
		if (getTargetFragment() != null)
			((OnDateTimePickerDialogDoneListener)getTargetFragment()).onDateTimePickerDialogDone(dateTime, departure, canceled);
		else
			((OnDateTimePickerDialogDoneListener)getActivity()).onDateTimePickerDialogDone(dateTime, departure, canceled);
	}
	
	private void onStepOverMaxHourValue() {
		// Forward carry: in 12-hour mode AM becomes PM on the same day and PM becomes AM on the
		// next day; in 24-hour mode the day always advances.
		if (!is24hFormat) {
			if (ampm.getValue() == 0)
				ampm.setValue(1);
			else  {
				ampm.setValue(0);
				date.setDate(date.getDate().plusDays(1));
			}
		} else {
			date.setDate(date.getDate().plusDays(1));
		}
	}
	
	private void onStepOverMinHourValue() {
		// Backward carry, the mirror of onStepOverMaxHourValue: PM goes back to AM, and AM becomes
		// PM of the previous day.
		if (!is24hFormat) {
			if (ampm.getValue() == 1)
				ampm.setValue(0);
			else  {
				ampm.setValue(1);
				date.setDate(date.getDate().minusDays(1));
			}
		} else {
			date.setDate(date.getDate().minusDays(1));
		}
	}
}
