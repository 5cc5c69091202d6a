/*
 * Wraps ImpUtility's file checks and date/time conversions as static methods that throw a
 * message-less RuntimeException whenever the call reports a nonzero status. When a call produces
 * several values, this wrapper returns the last one and delivers the rest through JniInt holders
 * the caller supplies. The caller then reads those holders after the method returns.
 */
package com.bellenor.tt.cg.an.wrp;

import com.bellenor.tt.cg.an.imp.ImpUtility;
import com.bellenor.tt.cg.an.imp.Utility.JniBoolean;
import com.bellenor.tt.cg.an.imp.Utility.JniInt;

public class WrpUtility {
	/**
	 * Only the match flag is returned. A nonzero status throws instead of returning false, so a
	 * file that cannot be checked is never reported as a mismatch.
	 */
	public static boolean checkTimetableCRC(int fileNameS) {
		JniBoolean outCrcMatch = new JniBoolean();
		if (ImpUtility.UtilityXCheckTimetableCRC(fileNameS, outCrcMatch) != 0) throw new RuntimeException();
		return outCrcMatch.value;
	}
	public static boolean checkSameHash(int fileNameS, byte[] hash) {
		JniBoolean outMatch = new JniBoolean();
		if (ImpUtility.UtilityXCheckSameHash(fileNameS, hash, outMatch) != 0) throw new RuntimeException();
		return outMatch.value;
	}
	
	/**
	 * Splits one date int three ways: day and month go into the caller's holders, and the year is
	 * the return value.
	 */
	public static int getDate_DMY(int date, JniInt outDay, JniInt outMonth) {
		JniInt outYear = new JniInt();
		if (ImpUtility.UtilityXGetDateXDMY(date, outDay, outMonth, outYear) != 0) throw new RuntimeException();
		return outYear.value;
	}
	/**
	 * The hour goes into outHour and the minute is returned. For example, a caller gets both with
	 * int m = getTime_HM(t, hourHolder) and then reads hourHolder.value.
	 */
	public static int getTime_HM(int time, JniInt outHour) {
		JniInt outMinute = new JniInt();
		if (ImpUtility.UtilityXGetTimeXHM(time, outHour, outMinute) != 0) throw new RuntimeException();
		return outMinute.value;		
	}
	/**
	 * Four fields are written into the caller's holders, and the minute comes back as the return
	 * value.
	 */
	public static int getDateTime_DMY_HM(int dateTime, JniInt outDay, JniInt outMonth, JniInt outYear, JniInt outHour) {
		JniInt outMinute = new JniInt();
		if (ImpUtility.UtilityXGetDateTimeXDMYXHM(dateTime, outDay, outMonth, outYear, outHour, outMinute) != 0) throw new RuntimeException();
		return outMinute.value;		
	}
	/**
	 * This is the reverse direction: separate field ints go in and one combined int comes out. No
	 * range check on day, month or year happens before the call.
	 */
	public static int getDMY_Date(int day, int month, int year) {
		JniInt outDate = new JniInt();
		if (ImpUtility.UtilityXGetDMYXDate(day, month, year, outDate) != 0) throw new RuntimeException();
		return outDate.value;
	}
	public static int getHM_Time(int hour, int minute) {
		JniInt outTime = new JniInt();
		if (ImpUtility.UtilityXGetHMXTime(hour, minute, outTime) != 0) throw new RuntimeException();
		return outTime.value;
	}
	public static int getDMY_HM_DateTime(int day, int month, int year, int hour, int minute) {
		JniInt outDateTime = new JniInt();
		if (ImpUtility.UtilityXGetDMYXHMXDateTime(day, month, year, hour, minute, outDateTime) != 0) throw new RuntimeException();
		return outDateTime.value;
	}
}
