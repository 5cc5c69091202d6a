/*
 * Converts between the native library's handles and packed integers and Java types: locations,
 * colors, strings, multi-language strings, dates and durations. Readers take an int pointer or
 * packed int and pull fields through the Wrp* native wrappers. When mustDispose is true, they free
 * the native object only after copying from it. Creators allocate native objects and wrap them in
 * CppNatObj with a dispose delegate, so the caller owns the release. A 0 pointer or a negative
 * packed value maps to a sentinel (LocPoint.INVALID, an empty list, the MIN_VALUE constants), and
 * the date and duration writers map those sentinels back to -1.
 */
package com.bellenor.tt.cg.an.cpp;

import static com.bellenor.tt.cg.an.cmn.CmnUtils.CmnConstants.MIN_VALUE_DATE_MIDNIGHT_UTC;
import static com.bellenor.tt.cg.an.cmn.CmnUtils.CmnConstants.MIN_VALUE_DATE_TIME_UTC;
import static com.bellenor.tt.cg.an.cmn.CmnUtils.CmnConstants.MIN_VALUE_DURATION;

import android.graphics.Color;

import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.PlaceType;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.CppNatObj;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.CppNatObjImpl;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.ICppExplDisposable;
import com.bellenor.tt.cg.an.cpp.CppPlaces.CustomPlaceUtils;
import com.bellenor.tt.cg.an.cpp.CppPlaces.GroupPoiIdUtils;
import com.bellenor.tt.cg.an.cpp.CppPlaces.IPlaceIdUtils;
import com.bellenor.tt.cg.an.imp.Utility.JniInt;
import com.bellenor.tt.cg.an.lib.location.LocPoint;
import com.bellenor.tt.cg.an.wrp.WrpCommon.WrpLocation;
import com.bellenor.tt.cg.an.wrp.WrpCommon.WrpLocation.WrpLocPoint;
import com.bellenor.tt.cg.an.wrp.WrpCommon.WrpMString;
import com.bellenor.tt.cg.an.wrp.WrpCommon.WrpString;
import com.bellenor.tt.cg.an.wrp.WrpUtility;
import com.google.common.collect.ImmutableList;

import java.io.UnsupportedEncodingException;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.Duration;

public class CppUtils
{
	public static class CppLocationUtils
	{
		/**
		 * A 0 pointer yields LocPoint.INVALID without any native call. Otherwise both coordinates
		 * are read before the optional dispose, so nothing is read from a freed object.
		 */
		public static LocPoint getLocPointFromCpp(int cppLocPtr, boolean mustDispose)
		{
			final LocPoint ret;
			if (cppLocPtr != 0)
			{
				ret = getLocPointFromCpp(WrpLocPoint.getLatitude(cppLocPtr), WrpLocPoint.getLongitude(cppLocPtr));
				if (mustDispose) WrpLocation.dispose(cppLocPtr);
			} 
			else
			{
				ret = LocPoint.INVALID;
			}
			return ret;
		}
		public static LocPoint getLocPointFromCpp(int cppLatitude, int cppLongitude)
		{
			// Native coordinates use units ten times finer than LocPoint's E6 values. Integer
			// division truncates toward zero, so 501234567 becomes 50123456 and the last digit is
			// lost on a round trip.
			return new LocPoint(cppLatitude / 10, cppLongitude / 10);
		}
		/**
		 * Each point is read with mustDispose false because it is reached through the line handle.
		 * Only the line is disposed, and only after every point is copied. A 0 pointer gives an
		 * empty list.
		 */
		public static ImmutableList<LocPoint> getLocLineFromCpp(int cppLocLinePtr, boolean mustDispose)
		{
			final ImmutableList<LocPoint> ret;
			if (cppLocLinePtr != 0)
			{
				final ImmutableList.Builder<LocPoint> retBuilder = ImmutableList.builder();
			
				final int retLength = WrpLocation.WrpLocLine.getLocPointsCount(cppLocLinePtr);
				for (int i = 0; i < retLength; i++) retBuilder.add(getLocPointFromCpp(WrpLocation.WrpLocLine.getLocPointAt(cppLocLinePtr, i), false));
			
				if (mustDispose) WrpLocation.dispose(cppLocLinePtr);
				ret = retBuilder.build();
			}
			else
			{
				ret = ImmutableList.of();
			}
			return ret;
		}
		
		public static CppNatObj createCppLocPoint(LocPoint locPoint)
		{
			// Scales the E6 values back up by 10 to the native unit. The returned object must be
			// disposed by the caller, which runs WrpLocation.dispose.
			return CppNatObjImpl.createMustDispose(WrpLocation.WrpLocPoint.create(locPoint.getLatitudeE6() * 10, locPoint.getLongitudeE6() * 10), new ICppExplDisposable() { @Override public void dispose(int ptr) { WrpLocation.dispose(ptr); } });
		}
	}
	public static class CppColorUtils
	{
		public static int getColorFromCpp(int cppColor)
		{
			// Reorders the native packed color: the low byte becomes red, the second byte green
			// and the third blue, and the top byte is inverted into alpha. For example, 0x00FF0000
			// gives alpha 255, red 0, green 0, blue 255.
			return Color.argb(255 - ( (cppColor >> 24) & 0xff ), cppColor & 0xff, (cppColor >> 8) & 0xff, (cppColor >> 16) & 0xff);
		}
	}
	public static class CppPlaceUtils
	{
		/**
		 * Single shared instances, handed out by the getters below.
		 */
		public static final GroupPoiIdUtils GROUP_POI_ID_UTILS = new GroupPoiIdUtils();
		public static final CustomPlaceUtils CUSTOM_PLACE_UTILS = new CustomPlaceUtils();
		
		/**
		 * Any place type other than GROUP_POI gets the custom place utilities.
		 */
		public static IPlaceIdUtils getPlaceIdUtils(IPlaceId placeId)
		{
			return placeId.getPlaceType() == PlaceType.GROUP_POI ? GROUP_POI_ID_UTILS : CUSTOM_PLACE_UTILS;
		}
		
		public static GroupPoiIdUtils getGroupPoiIdUtils()
		{
			return GROUP_POI_ID_UTILS;
		}
		
		public static CustomPlaceUtils getCustomPlaceUtils()
		{
			return CUSTOM_PLACE_UTILS;
		}
	}
	public static class CppStringUtils
	{
		public static String getFromCpp(int cppStringPtr, boolean mustDispose)
		{
			// Allocates exactly the native byte length, lets native code fill the array, then
			// decodes it as UTF-8. The native string is freed only after decoding. Java always
			// supports UTF-8, so the catch does not fire in practice.
			final byte[] b = new byte[WrpString.getStringLength(cppStringPtr)];
			WrpString.getString(cppStringPtr, b);
			final String ret;
			try { ret = new String(b, "UTF-8"); } 
			catch (UnsupportedEncodingException e) { throw new RuntimeException(); }
			if (mustDispose) WrpString.dispose(cppStringPtr);
			return ret;
		}
		
		public static CppNatObj create(String str)
		{
			final byte[] b;
			// Passes the UTF-8 byte count rather than str.length(), since multi-byte characters
			// make the two differ. The caller owns disposal of the returned object.
			try { b = str.getBytes("UTF-8"); } 
			catch (UnsupportedEncodingException e) { throw new RuntimeException(); }
			return CppNatObjImpl.createMustDispose(WrpString.create(b, b.length), new ICppExplDisposable() { @Override public void dispose(int ptr) { WrpString.dispose(ptr); } });
		}
	}
	public static class CppMStringUtils
	{
		/**
		 * Returns null when the object has no string for cgLang. The inner string is read with
		 * mustDispose false, and only the outer multi-language object is freed here.
		 */
		public static String getFromCpp(int cppMStringPtr, int cgLang, boolean mustDispose)
		{
			final int cppStringPtr = WrpMString.getStringInLang(cppMStringPtr, cgLang);
			final String ret = cppStringPtr == 0 ? null : CppStringUtils.getFromCpp(cppStringPtr, false);
			if (mustDispose) WrpMString.dispose(cppMStringPtr);
			return ret;
		}
		
		public static boolean containsTransl(int cppMStringPtr, int cgLang)
		{
			// True only when the native lookup for that language returns a non-zero pointer.
			return WrpMString.getTranslationByLang(cppMStringPtr, cgLang) != 0;
		}
	}
	/**
	 * The static initializer loads the native library cg-transit when this class is first
	 * initialized, before any of its methods run.
	 */
	public static class CppDateTimeUtils
	{
		static { System.loadLibrary("cg-transit"); }
		/**
		 * A negative packed value is the "no date" sentinel and maps to the minimum date.
		 * Otherwise the native call returns the year and writes the day and month into the JniInt
		 * out-parameters.
		 */
		public static DateMidnight getDateFromCpp(int dateDmy)
		{
			final DateMidnight ret;
			if (dateDmy < 0) ret = MIN_VALUE_DATE_MIDNIGHT_UTC;
			else
			{
				final JniInt jDay = new JniInt();
				final JniInt jMonth = new JniInt();
				final int year = WrpUtility.getDate_DMY(dateDmy, jDay, jMonth);
				ret = new DateMidnight(year, jMonth.value, jDay.value);
			}
			return ret;
		}
		public static DateTime getDateTimeFromCpp(int dateTimeDmyHm)
		{
			final DateTime ret;
			if (dateTimeDmyHm < 0) ret = MIN_VALUE_DATE_TIME_UTC;
			else
			{
				final JniInt jDay = new JniInt();
				final JniInt jMonth = new JniInt();
				final JniInt jYear = new JniInt();
				final JniInt jHour = new JniInt();
				// Same out-parameter pattern, with the minute as the return value; seconds are
				// always 0.
				final int minute = WrpUtility.getDateTime_DMY_HM(dateTimeDmyHm, jDay, jMonth, jYear, jHour);
				ret = new DateTime(jYear.value, jMonth.value, jDay.value, jHour.value, minute, 0);
			}
			return ret;
		}
		public static Duration getTimeSpanFromCpp(int timeSpanMinutes)
		{
			// Negative input maps to MIN_VALUE_DURATION, here for minutes and in the next method
			// for seconds.
			return timeSpanMinutes < 0 ? MIN_VALUE_DURATION : Duration.standardMinutes(timeSpanMinutes);
		}
		public static Duration getTimeSpan32FromCpp(int timeSpanSeconds)
		{
			return timeSpanSeconds < 0 ? MIN_VALUE_DURATION : Duration.standardSeconds(timeSpanSeconds);
		}
		
		public static int getCppDate(DateTime date)
		{
			// Only the date fields are packed, so the time of day is dropped. The minimum sentinel
			// becomes -1.
			return date.equals(MIN_VALUE_DATE_TIME_UTC) ? -1 : WrpUtility.getDMY_Date(date.getDayOfMonth(), date.getMonthOfYear(), date.getYear());
		}
		public static int getCppDateTime(DateTime dateTime)
		{
			return dateTime.equals(MIN_VALUE_DATE_TIME_UTC) ? -1 : WrpUtility.getDMY_HM_DateTime(dateTime.getDayOfMonth(), dateTime.getMonthOfYear(), dateTime.getYear(), 
					dateTime.getHourOfDay(), dateTime.getMinuteOfHour());
		}
		public static int getCppTimeSpan(Duration timeSpan)
		{
			final int ret;
			if (timeSpan.equals(MIN_VALUE_DURATION)) ret = -1;
			else
			{
				final long tsSecs = timeSpan.getStandardSeconds();
				// Rounds to whole minutes with a special low end: under 15 s gives 0, 15 to 60 s
				// gives 1, and longer spans round to the nearest minute by adding 30 before
				// dividing. For example, 89 s gives 1 and 90 s gives 2.
				ret = tsSecs < 15 ? 0 : (tsSecs <= 60) ? 1 : (int)((tsSecs + 30) / 60);
			}
			return ret;
		}
		public static int getCppTimeSpan32(Duration timeSpan)
		{
			// Sub-second parts are truncated.
			return timeSpan.equals(MIN_VALUE_DURATION) ? -1 : (int)timeSpan.getStandardSeconds();
		}
		
		public static DateTime getDateTime(DateMidnight date, int timeMinutes)
		{
			// Splits minutes past midnight into an hour and a minute, then adds whole days. For
			// example, 1530 gives 1530 % 1440 = 90, which is 01:30, and then 1530 / 1440 = 1 day
			// is added.
			final DateTime ret = new DateTime(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth(), (timeMinutes % (60*24)) / 60, (timeMinutes % 60), 0);
			return ret.plusDays(timeMinutes / (60*24));
		}
	}
}
