/*
 * Turns dates, times, durations, distances and byte counts into localized display strings, some of
 * them wrapped in HTML bold tags. Date formatting relies on shared static state. The cached
 * today/yesterday/tomorrow values are refreshed on each relative-date call, and the
 * SimpleDateFormat patterns are rebuilt only when the context locale changes. The transfer and
 * total builders compose the lower-level time, duration and distance formatters. Whether distances
 * are metric or imperial comes from a boolean resource.
 */
package com.bellenor.tt.transit.android.utils;

import android.content.Context;

import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.style.CustomHtml;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.Duration;

public class TimeAndDistanceUtils {
	/* No difference, prints current seconds */
	public static final int SECONDS_MODE_SHOW_SECONDS = 0;

	/* Rounds minutes up (adds 1 to minutes when seconds not 0, doen't print any seconds) */
	public static final int SECONDS_MODE_HIDE_SECONDS_ROUND_UP = 1;

	/* Round minutes down (doesn't print any seconds) */
	public static final int SECONDS_MODE_HIDE_SECONDS_ROUND_DOWN = 2;


	public static final Duration MIN_LONG_DELAY = Duration.standardMinutes(5);
	
	private static SimpleDateFormat dateFormat;
	private static SimpleDateFormat dateFormatWithYear;
	private static Locale dateTimeLocale;
	/**
	 * Midnight of the current day. Dates are matched with isEqual, so a relative name applies only
	 * to the same midnight instant.
	 */
	private static DateMidnight today;
	private static DateMidnight yesterday;
	private static DateMidnight tomorrow;

    static {
    	// Filled at class load so the first comparison never sees null.
    	refreshDates();
	}
    
    private static void refreshDates() {
    	DateMidnight currToday = new DateMidnight();
    	// Neighbouring days are recomputed only when the day has rolled over, which keeps labels
    	// right in a process that runs past midnight.
    	if (!EqualsUtils.equalsCheckNull(today, currToday)) {
    		today = currToday;
    		yesterday = today.minusDays(1);
    		tomorrow = today.plusDays(1);
    	}
    }
    
	private static void setupDateTimeFormats(Context context) {
		// The locale falls back from the resource configuration to the JVM default, and then to
		// English.
		Locale l = context.getResources().getConfiguration().locale;
		if (l == null) {
			l = Locale.getDefault();
			if (l == null)
				l = Locale.ENGLISH;
		}
		
		// Both patterns are rebuilt only when the locale changes, so repeated calls reuse the
		// cached formatters.
		if (!EqualsUtils.equalsCheckNull(dateTimeLocale, l)) {
			synchronized (TimeAndDistanceUtils.class) {
				dateTimeLocale = l;
				dateFormat = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT, l);
				// Removes the year and its adjoining separators, then prefixes the abbreviated
				// weekday; for example M/d/yy becomes EEE M/d.
				dateFormat.applyPattern("EEE " + dateFormat.toPattern().replaceAll("[\\-/]*y+[^\\p{Alpha}]*", ""));
				dateFormatWithYear = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT, l);
				// Widens any year field to four digits; for example M/d/yy becomes M/d/yyyy.
				dateFormatWithYear.applyPattern(dateFormatWithYear.toPattern().replaceAll("y+", "yyyy"));
			}
		}    			
    }
	
    public static String getDateToString(Context context, DateTime date) {
    	return getDateToString(context, date, true);
    }
	
    public static String getDateToString(Context context, DateTime date, boolean useRelatNames) {
    	// Drops the time of day so the relative-name check compares whole days.
    	return getDateToString(context, date.toDateMidnight(), useRelatNames);
	}
    
    public static String getDateToString(Context context, DateMidnight date) {
    	return getDateToString(context, date, true);
	}

	public static String getDateToString(Context context, DateMidnight date, boolean useRelatNames) {
    	// Refreshed first so a call just after midnight compares against the new day.
    	refreshDates();

		setupDateTimeFormats(context);
		
		if (useRelatNames) {
			if (date.isEqual(today))
				return context.getString(R.string.today);
			else if (date.isEqual(yesterday))
				return context.getString(R.string.yesterday);
			else if (date.isEqual(tomorrow))
				return context.getString(R.string.tomorrow);
		}
		
		// Dates without a relative name use the weekday-plus-date pattern, which has no year.
		return dateFormat.format(date.toDate());
	}
	
	public static String getDateToStringWithYear(Context context, DateMidnight date) {
		setupDateTimeFormats(context);
		
		return dateFormatWithYear.format(date.toDate());
	}
	
	public static String getTimeToString(Context context, DateTime time) {
		// Follows the device 12/24-hour setting; the patterns are Joda-Time patterns.
		if (android.text.format.DateFormat.is24HourFormat(context))
			return time.toString("HH:mm");
		else
			return time.toString("hh:mm aa"); 
	}
	
	public static String getTripStopTimesHtml(Context context, DateTime inDateTime, DateTime outDateTime
			, boolean isFrom, boolean isTo) {
		// Identical arrival and departure times collapse into one time, which is bold when either
		// isFrom or isTo is set.
		if (inDateTime.isEqual(outDateTime)) {
			String timeTxt = getTimeToString(context, outDateTime);
			return (isFrom || isTo) ? CustomHtml.getBoldTag(timeTxt) : timeTxt;
		}
		else {
			String tmpIn = getTimeToString(context, inDateTime);
			String tmpOut = getTimeToString(context, outDateTime);
			// The arrival time is bold only for isTo and the departure time only for isFrom.
			return new StringBuilder()
					.append(isTo ? CustomHtml.getBoldTag(tmpIn) : tmpIn)
					.append(" - ")
					.append(isFrom ? CustomHtml.getBoldTag(tmpOut) : tmpOut).toString();
		}
	}
	
	public static String getDateTimeToString(Context context, DateTime dateTime) {
		return getDateTimeToString(context, dateTime, true);
	}
	
	public static String getDateTimeToString(Context context, DateTime dateTime, boolean useRelatNames) {
		return getDateToString(context, dateTime, useRelatNames) + ", " + getTimeToString(context, dateTime);
	}
	
	public static int getDurationHours(Duration duration) {
		return (int)(duration.getStandardSeconds() / 3600);
	}
	
	public static int getDurationMinutesPart(Duration duration) {
		// Example: 3725 s gives 3725 % 3600 = 125, and 125 / 60 = 2 minutes, with a seconds part
		// of 5.
		return (int)(duration.getStandardSeconds() % 3600 / 60);
	}

	public static int getDurationSecondsPart(Duration duration) {
		return (int)(duration.getStandardSeconds() % 60);
	}
	
	public static String getDurationToString(Context context, Duration duration, boolean withSeconds) {
		String ret = "";
		int h, m, s;
		
		h = getDurationHours(duration);
		m = getDurationMinutesPart(duration);
		s = getDurationSecondsPart(duration);
		
		if (h != 0)
			ret += Integer.toString(h) + " " + context.getString(R.string.hour_abbrev);
		// Minutes appear when nonzero, or as 0 when seconds are hidden and the whole duration is
		// under a minute. This keeps the result non-empty in that mode.
		if (m != 0 || (!withSeconds && duration.getStandardMinutes() == 0)) {
			if (ret != "")
				ret += ", ";
			ret += Integer.toString(m) + " " + context.getString(R.string.minute_abbrev);
		}
		// Seconds appear only under ten total minutes, and then only when nonzero or when the
		// whole duration is under a minute. For example, 65 s gives minutes 1 and seconds 5, 600 s
		// gives just 10 minutes, and 0 s gives 0 seconds.
		if (withSeconds && duration.getStandardMinutes() < 10 && 
				(s != 0 || duration.getStandardSeconds() < 60)) {
			if (ret != "")
				ret += ", ";
			ret += Integer.toString(s) + " " + context.getString(R.string.second_abbrev);
		}
		
		return ret;
	}
	
	public static String getDurationMinutesToString(Context context, Duration durationMinSec, int secondsMode) {
		// Uses total minutes, not the part left after hours, so 90 minutes stays 90.
		int minutes = (int)durationMinSec.getStandardMinutes();
		int seconds = getDurationSecondsPart(durationMinSec);
		
		switch (secondsMode) {
		case SECONDS_MODE_SHOW_SECONDS:
			break;
		case SECONDS_MODE_HIDE_SECONDS_ROUND_DOWN:
			seconds = 0;
			break;
		case SECONDS_MODE_HIDE_SECONDS_ROUND_UP:
			// Example: 4 min 1 s rounds up to 5 minutes, while 4 min 0 s stays 4.
			minutes += (seconds > 0 ? 1 : 0);
			seconds = 0;
			break;
			
		default:
			// Any other mode value throws.
			throw new RuntimeException("Not implemented");
		}

		return getDurationMinutesToString(context, minutes, seconds);
	}
	
	// TODO: what about negatives ???
	public static String getDurationMinutesToString(Context context, int minutes, int seconds) {
		String ret;
		// Whole minutes use the plural resource so the word agrees with the count; the count is
		// also passed as the format argument.
		if (seconds == 0)
			ret = minutes + " " + context.getResources().getQuantityString(R.plurals.minute_long, minutes, minutes);
		else {
			ret = "";
			if (minutes != 0)
				ret += minutes + " " + context.getString(R.string.minute_abbrev);
			// Seconds are dropped from ten minutes up, so 12 min 30 s prints only the minutes.
			if (minutes < 10)
				ret += (minutes != 0 ? ", " : "") + seconds + " " + context.getString(R.string.second_abbrev);
		}
		return ret;
	}
	
	public static String getTimeToDepartureString(Context context, DateTime dep) {
		DateTime now = new DateTime();
		// Positive when dep lies ahead of now.
		Duration dur = new Duration(now, dep);
		
		String ret;
		long sec = dur.getStandardSeconds();
		
		// Departures up to 59 s in the past are treated as leaving now.
		if (sec > -60 && sec <= 0) {
			dur = new Duration(0);
			sec = 0;
		}
		
		// Departures at or before now, and those six hours or more away, show the date. A
		// departure under a minute away gets its own phrase. Otherwise 90 minutes prints the
		// in-time text followed by 1 hour, 30 minutes.
		if (!dep.isAfter(now) || sec >= 60*60*6)
			ret = getDateToString(context, dep);
		else if (sec > 0 && sec < 60)
			ret = context.getString(R.string.in_less_than_minute);
		else
			ret = context.getString(R.string.in_time) + "  " + getDurationToString(context, dur, false);
		
		return ret;
	}

	public static String getDistanceToString(Context context, int distance) {
		String s;
		
		if (context.getResources().getBoolean(R.bool.units_metric)) {
			// Values of 5000 or more, or exact nonzero thousands, print whole kilometres, so 7400
			// gives 7 and 3000 gives 3. From 1000 to 4999 one decimal is used, so 1240 gives 1.2.
			// Anything smaller prints metres.
			if (distance >= 5000 || distance % 1000 == 0 && distance != 0)
				s = Integer.toString(distance / 1000) + " " + context.getString(R.string.km_abbrev);
			else if (distance >= 1000) {
				DecimalFormat threeDec = new DecimalFormat("0.0");
				s = threeDec.format(distance / 1000.0) + " " + context.getString(R.string.km_abbrev);
			}
			else
				s = Integer.toString(distance) + " " + context.getString(R.string.meter_abbrev);
		}
		else {
			// Metres times miles-per-kilometre gives thousandths of a mile; for example 1609 m
			// rounds to 1000 and prints 1.
			int miles001 = (int)Math.round(distance * 0.621371192);
			// One decimal applies from 100 thousandths (0.1 mi), so distances below about 161 m
			// switch to feet.
			if (miles001 >= 5000 || miles001 % 1000 == 0 && miles001 != 0)
				s = Integer.toString(miles001 / 1000) + " " + context.getString(R.string.mi_abbrev);
			else if (miles001 >= 100) {
				DecimalFormat threeDec = new DecimalFormat("0.0");
				s = threeDec.format(miles001 / 1000.0) + " " + context.getString(R.string.mi_abbrev);
			}
			else {
				// Feet come from the original metres, not from the rounded mile value.
				double feet = distance * 3.2808399;
				s = (int)Math.round(feet) + " " + context.getString(R.string.ft_abbrev);

			}
		}
		return s;
	}
	
	/* Gets total stats with details */
	public static String getDurationDistanceString(Context context, Duration duration, int distance, boolean withSeconds) {
		String ret = getDurationToString(context, duration, withSeconds);
		// A negative distance leaves the distance part out.
		if (distance >= 0)
			ret += "," + CustomHtml.getHardSpaces2(3) + getDistanceToString(context, distance);

		return ret;
	}
	
	public static String getTransferStringHtml(Context context, CmnFindJourneysAlg.FjTransfer optTransfer, boolean isFirst, boolean isLast) {
		// No transfer yields an empty string.
		if (optTransfer == null)
			return "";
		
		StringBuilder ret = new StringBuilder();
		
		// Duration and distance are shown only when the distance is positive and the transfer is
		// flagged accurate; in that case line breaks separate the place names.
		boolean isDistAndAccurate = optTransfer.getDistance() > 0 && optTransfer.getIsAccurate(); 
		// When isFirst is set, the text starts with the bold in-place name and an arrow.
		if (isFirst)
			ret.append(new StringBuilder()
				.append(CustomHtml.getBoldTag(optTransfer.getInPlace().getName(GlobalContext.get(context))))
				.append(isDistAndAccurate ? "<BR />" : "").append(" \u2192 ")
				.toString());
		
		// Otherwise only minutes are shown, rounded up, with a separate label when the transfer is
		// not accurate.
		if (isDistAndAccurate)
			ret.append(context.getString(R.string.transfer) + " " + 
					getDurationDistanceString(context, optTransfer.getTimeSpan(), optTransfer.getDistance(), true));
		else
			ret.append(new StringBuilder()
				.append(context.getString(optTransfer.getIsAccurate() ? R.string.transfer : R.string.transfer_cca))
				.append(" ")
				.append(getDurationMinutesToString(context, optTransfer.getTimeSpan(), TimeAndDistanceUtils.SECONDS_MODE_HIDE_SECONDS_ROUND_UP))
				.toString());

		// When isLast is set, an arrow and the bold out-place name are appended.
		if (isLast)
			ret.append(new StringBuilder()
				.append(isDistAndAccurate ? "<BR />" : "").append(" \u2192 ")
				.append(CustomHtml.getBoldTag(optTransfer.getOutPlace().getName(GlobalContext.get(context))))
				.toString());
		
		return ret.toString();
	}
	
	/* Gets short text without lot of info */
	public static String getTotalDurationDistanceTransferString(GlobalContext gct, Duration duration, int distance, Duration transferTimeTotal) {
		String ret = getDurationDistanceString(gct.getAndroidContext(), duration, distance, true);
		// Transfer time under one second is left out.
		if (transferTimeTotal.getStandardSeconds() >= 1)
			ret += ", " +
					gct.toLowerCase(
							gct.getAndroidContext().getString(R.string.transfers_cca)) + " " +
					getDurationMinutesToString(gct.getAndroidContext(), transferTimeTotal, SECONDS_MODE_HIDE_SECONDS_ROUND_UP);

		return ret;
	}
	
	public static String getTotalDurationDistanceString(Context context, Duration duration, int distance) {
		return context.getString(R.string.total) + "  " +
			getDurationDistanceString(context, duration, distance, true);
	}
	
	/**
	 * Always two decimals; for example 1572864 bytes gives 1.50.
	 */
	private static final DecimalFormat twoDigitsAfterDecPoint = new DecimalFormat("0.00");

	public static String getMegabytesProgress(Context context, int bytesProgress, int bytesTotal) {
		// Only the total carries the unit, giving for example 0.50/2.00 followed by the megabyte
		// abbreviation.
		return getMegabytesString(context, bytesProgress, false) + "/" + getMegabytesString(context, bytesTotal, true);
	}
	
	public static String getMegabytesString(Context context, int bytes, boolean withUnit) {
		// Divides by 1024 * 1024, so one unit equals 1048576 bytes.
		return new StringBuilder()
			.append(twoDigitsAfterDecPoint.format(bytes / (1024.0 * 1024.0)))
			.append(withUnit ? " " + context.getString(R.string.megabyte_abbrev) : "")
			.toString();
	}
}
