/*
 * Declares static native helpers that take an int handle and convert between separate day, month,
 * year, hour and minute parts and single int values. They also check a hash against a byte array
 * and check a CRC.
 */
package com.bellenor.tt.cg.an.imp;

public class ImpUtility {

	public static native int 	UtilityXCheckSameHash(int handle, byte[] hash, Utility.JniBoolean returnValue);
	public static native int 	UtilityXCheckTimetableCRC(int handle, Utility.JniBoolean returnValue);
	public static native int 	UtilityXGetDMYXDate(int handle, int day, int month, Utility.JniInt returnValue);
	public static native int 	UtilityXGetDMYXHMXDateTime(int handle, int day, int month, int hour, int minute, Utility.JniInt returnValue);
	/**
	 * The split-out calls fill one holder per part, including a year that the combining calls
	 * never take as input.
	 */
	public static native int 	UtilityXGetDateTimeXDMYXHM(int handle, Utility.JniInt day, Utility.JniInt month, Utility.JniInt year, Utility.JniInt hour, Utility.JniInt minute);
	public static native int 	UtilityXGetDateXDMY(int handle, Utility.JniInt day, Utility.JniInt month, Utility.JniInt year);
	public static native int 	UtilityXGetHMXTime(int handle, int time, Utility.JniInt returnValue);
	public static native int 	UtilityXGetTimeXHM(int handle, Utility.JniInt hour, Utility.JniInt minute);
}
