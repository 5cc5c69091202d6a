/*
 * A compound view that shows whether a trip is planned by departure or by arrival, along with its
 * start time, and offers a reset button that returns to "now". Its state is the departure flag and
 * startDateTime. Every public setter passes through the private three-argument
 * setDepartureStartDateTime, which acts only on a real change: it redraws through refreshGui and
 * then may notify OnStartDateTimeChangedListener. The MIN_VALUE_DATE_TIME_UTC sentinel means
 * "now". That text is built once with the current clock time, so refreshCurrentDateTime must be
 * called again for the shown time to move. Saved state stores the mode, the instant and the zone,
 * and restoring it does not notify the listener.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellenor.tt.cg.an.cmn.CmnTrips;
import com.bellenor.tt.cg.an.cmn.CmnUtils;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ParamDateTime extends LinearLayout
{
	private final View btnDateTime;
	private final TextView txtDateTime;
	private final ImageButton btnResetTime;
	
	/**
	 * Style for the bracketed clock time in the "now" text, using the small text size and
	 * secondary colour from resources. It is handed to fromHtmlWithCustomSpans.
	 */
	private final CmnTrips.TripNameStyle timeTns;

	private boolean departure = true;
	private boolean depPlural = false;
	/**
	 * Starts at the sentinel, so a fresh view reads as "departure, now".
	 */
	private DateTime startDateTime = CmnUtils.CmnConstants.MIN_VALUE_DATE_TIME_UTC;

	private OnStartDateTimeChangedListener onStartDateTimeChangedListener;
	
	public ParamDateTime(Context context)
	{
		this(context, null);
	}

	public ParamDateTime(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.param_date_time, this);
		
		setGravity(Gravity.CENTER_VERTICAL);
		
		btnDateTime = findViewById(R.id.btn_date_time);
		txtDateTime = (TextView)findViewById(R.id.txt_date_time);
		btnResetTime = (ImageButton)findViewById(R.id.btn_reset_time);
		
		timeTns = new CmnTrips.TripNameStyle(0, getResources().getDimension(R.dimen.text_size_small), getResources().getColor(R.color.secondary_normal), 0, 0);
		
		// In the layout editor the reset listener and the clock text are skipped, and the text
		// stays as inflated.
		if (!isInEditMode())
		{
			btnResetTime.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Reset also forces departure mode, not only "now". The public overload passes
					// true, so the listener is notified.
					setDepartureStartDateTime(true, CmnUtils.CmnConstants.MIN_VALUE_DATE_TIME_UTC);
				}
			});
			
			refreshCurrentDateTime();
		}
	}
	
	public boolean getDeparture()					{ return departure; }
	public DateTime getStartDateTime()				{ return startDateTime; }
	
	/**
	 * Changes only the label wording and redraws only when the value differs. The change listener
	 * is not notified.
	 */
	public void setDepPlural(boolean val)			{ if (depPlural != val) { depPlural = val; refreshGui(); } }

	public void setDeparture(boolean val)			{ setDepartureStartDateTime(val, this.startDateTime, true); }
	public void setStartDateTime(DateTime val)		{ setDepartureStartDateTime(this.departure, val, true); }
	
	public void setDepartureStartDateTime(boolean departure, DateTime startDateTime)
	{
		setDepartureStartDateTime(departure, startDateTime, true);
	}
	
	/**
	 * Does nothing while a fixed time is set, so it can be called repeatedly in either mode. It
	 * never touches the reset button; refreshGui and clearState handle that.
	 */
	public void refreshCurrentDateTime()
	{
		// MIN_VALUE start time stands for "now"
		if (CmnUtils.CmnConstants.MIN_VALUE_DATE_TIME_UTC.equals(this.startDateTime))
		{
			// For example, this gives "Departure:", three hard spaces, the now string, three more
			// hard spaces, then the current time in brackets wrapped in a custom tag that timeTns
			// styles.
			final String str = getDepArrText() +
				getContext().getString(R.string.now) + CustomHtml.getHardSpaces2(3) +
				CustomHtml.getPrimTripNameStyleSimpleTag("(" + TimeAndDistanceUtils.getTimeToString(getContext(), new DateTime()) + ")", 0);
			
			txtDateTime.setText(CustomHtml.fromHtmlWithCustomSpans(getContext(), str, null, timeTns));	
		}
	}

	/**
	 * Assigns the fields directly instead of going through the setter, so there is no equality
	 * check and no listener call. depPlural is kept as it was.
	 */
	public void clearState()
	{
		this.departure = true;
		this.startDateTime = CmnUtils.CmnConstants.MIN_VALUE_DATE_TIME_UTC;

		btnResetTime.setVisibility(View.GONE);
		refreshCurrentDateTime();
	}

	public void setOnBtnDateTimeClickListener(OnClickListener l)
	{
		btnDateTime.setOnClickListener(l);
	}
	
	public void setOnStartDateTimeChangedListener(OnStartDateTimeChangedListener l)
	{
		this.onStartDateTimeChangedListener = l;
	}
	
	protected void onStartDateTimeChanged(boolean oldDeparture, boolean newDeparture, DateTime oldStartDateTime, DateTime newStartDateTime)
	{
		if (onStartDateTimeChangedListener != null)
			onStartDateTimeChangedListener.onStartDateTimeChanged(oldDeparture, newDeparture, oldStartDateTime, newStartDateTime);		
	}
	
	/**
	 * The old values are captured before assignment so the listener gets both old and new pairs.
	 * If neither the mode nor the time differs, nothing is redrawn and nothing fires.
	 */
	private void setDepartureStartDateTime(boolean departure, DateTime startDateTime, boolean fireCallback)
	{
		if (this.departure != departure || !EqualsUtils.equalsCheckNull(this.startDateTime, startDateTime))
		{
			final boolean oldDeparture = this.departure;
			final DateTime oldStartDateTime = this.startDateTime;
			
			this.departure = departure;
			this.startDateTime = startDateTime;
			refreshGui();
			
			if (fireCallback)
				onStartDateTimeChanged(oldDeparture, departure, oldStartDateTime, startDateTime);
		}
	}
	
	private void refreshGui()
	{
		if (CmnUtils.CmnConstants.MIN_VALUE_DATE_TIME_UTC.equals(startDateTime))
		{
			refreshCurrentDateTime();
			btnResetTime.setVisibility(View.GONE);	
		}
		else
		{
			// Plain text rather than HTML, for example "Arrival:" plus hard spaces plus the
			// formatted date and time. The reset button appears only in this branch.
			txtDateTime.setText(getDepArrText() + TimeAndDistanceUtils.getDateTimeToString(getContext(), startDateTime));
			btnResetTime.setVisibility(View.VISIBLE);
		}	
	}
	
	/**
	 * Chooses among four labels. For example, depPlural true with departure false gives the
	 * arrivals string, while depPlural false with departure true gives the departure string.
	 */
	private String getDepArrText() { return getContext().getString(depPlural ? (departure ? R.string.departures : R.string.arrivals) : (departure ? R.string.departure : R.string.arrival)) + ":" + CustomHtml.getHardSpaces2(3); }


    @Override
    protected Parcelable onSaveInstanceState()
    {
        Parcelable parcelable = super.onSaveInstanceState();
        SavedState ss = new SavedState(parcelable);
        ss.departure = this.departure;
        ss.startDateTime = this.startDateTime;
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
    	// The cast assumes the state came from onSaveInstanceState of this class.
    	SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // fireCallback is false, so restoring redraws without telling the listener.
        setDepartureStartDateTime(ss.departure, ss.startDateTime, false);
    }
	
    private static class SavedState extends View.BaseSavedState
    {
    	boolean departure;
    	DateTime startDateTime;

        public SavedState(Parcelable superState)
        {
	    	super(superState);
        }

        private SavedState(Parcel in)
        {
            super(in);
            
            // The read order must mirror writeToParcel: a byte for the flag, a long of epoch
            // millis, then the zone ID.
            this.departure = in.readByte() != 0;
            final long startDateTimeMillis = in.readLong();
            final String zone = in.readString();
            this.startDateTime = new DateTime(startDateTimeMillis, DateTimeZone.forID(zone));
        }

		@Override
        public void writeToParcel(Parcel out, int flags)
        {
            super.writeToParcel(out, flags);
            
            out.writeByte((byte)(this.departure ? 1 : 0));
            // startDateTime must be non-null here. The zone ID is written beside the instant so
            // the restored DateTime is rebuilt in the same zone rather than a default one.
            out.writeLong(this.startDateTime.getMillis());
            out.writeString(this.startDateTime.getZone().getID());
        }
    	
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }
            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

	public interface OnStartDateTimeChangedListener
	{
		void onStartDateTimeChanged(boolean oldDeparture, boolean newDeparture, DateTime oldStartDateTime, DateTime newStartDateTime);
	}

}
