/*
 * Declares static native accessors over a TtComp object on the native side, addressed by an int
 * handle. TtCompXCreate builds one from a TtBase handle plus a compType and a compIndex and fills
 * a JniInt. TtCompXDispose takes the handle back, and every other call takes it as its first
 * argument. Trips are the main collection, with notes and stops nested under each trip and notes
 * again under each stop, and each level adds its own index parameter.
 */
package com.bellenor.tt.cg.an.imp;

public class ImpTtComp {
	
	public static native int TtCompXCreate(int ttBaseHandle, int compType, int compIndex, Utility.JniInt returnValue);
	public static native int TtCompXDispose(int handle);
	public static native int TtCompXGetTtBasePtr(int handle, Utility.JniInt returnValue);		
	/**
	 * The image container calls match the TtBase and TtDef ones in their parameters, with a Length
	 * query to size each byte array before the matching data call.
	 */
	public static native int TtCompXImageContXGetHash(int handle, int imageIndex, int hashIndex, byte[] outValue);
	public static native int TtCompXImageContXGetHashLength(int handle, int imageIndex, int hashIndex, Utility.JniInt returnValue);
	public static native int TtCompXImageContXGetImageData(int handle, int imageIndex, int imageDetailIndex, byte[] outValue);
	public static native int TtCompXImageContXGetImageDataLength(int handle, int imageIndex, int imageDetailIndex, Utility.JniInt returnValue);
	public static native int TtCompXImageContXGetLengh(int handle, Utility.JniInt returnValue);
	public static native int TtCompXImageContXGetPixelWidth(int handle, int imageIndex, int imageDetailIndex, Utility.JniInt returnValue);
	public static native int TtCompXImageContXGetResolutionType(int handle, int imageIndex, int imageDetailIndex, Utility.JniInt returnValue);
	public static native int TtCompXImageContXGetVersionsLength(int handle, int imageIndex, Utility.JniInt returnValue);
	/**
	 * Trip name generation takes classCodesIndex and tripNameStyleInd besides tripsIndex, like
	 * vehicle name generation on TtBase.
	 */
	public static native int TtCompXTripsXGenerateName(int handle, int tripsIndex, int classCodesIndex, int tripNameStyleInd, Utility.JniInt returnValue);
	public static native int TtCompXTripsXGetCalendarPtr(int handle, int tripsIndex, Utility.JniInt returnValue);
	/**
	 * GetHasDelayInfo is the only trip getter with a JniBoolean holder; the rest use JniInt.
	 */
	public static native int TtCompXTripsXGetHasDelayInfo(int handle, int tripsIndex, Utility.JniBoolean returnValue);
	public static native int TtCompXTripsXGetLength(int handle, Utility.JniInt returnValue);
	public static native int TtCompXTripsXGetTripNameStyleInd(int handle, int tripsIndex, int tripNameStyleInd, Utility.JniInt returnValue);
	public static native int TtCompXTripsXGetVehicleIndex(int handle, int tripsIndex, Utility.JniInt returnValue);
	public static native int TtCompXTripsXNotesXGetFlags(int handle, int tripsIndex, int notesIndex, Utility.JniInt returnValue);
	public static native int TtCompXTripsXNotesXGetIconIndex(int handle, int tripsIndex, int notesIndex, Utility.JniInt returnValue);
	public static native int TtCompXTripsXNotesXGetLength(int handle, int tripsIndex, Utility.JniInt returnValue);
	public static native int TtCompXTripsXNotesXGetSymbol(int handle, int tripsIndex, int notesIndex, Utility.JniInt returnValue);
	public static native int TtCompXTripsXNotesXGetText(int handle, int tripsIndex, int notesIndex, Utility.JniInt returnValue);
	public static native int TtCompXTripsXNotesXGetTtFontChar(int handle, int tripsIndex, int notesIndex, Utility.JniInt returnValue);
	/**
	 * Stop calls index by stopEdgesIndex within a trip, and the stops GetLength takes only
	 * tripsIndex.
	 */
	public static native int TtCompXTripsXStopsXGetDistance(int handle, int tripsIndex, int stopEdgesIndex, Utility.JniInt returnValue);
	/**
	 * The BetweenStops calls take a second index, nextStopEdgeIndex, so one call spans a pair of
	 * stops in the same trip, while GetDistance and GetInTime take just one.
	 */
	public static native int TtCompXTripsXStopsXGetDistanceBetweenStops(int handle, int tripsIndex, int stopEdgesIndex, int nextStopEdgeIndex, Utility.JniInt returnValue);
	public static native int TtCompXTripsXStopsXGetInTime(int handle, int tripsIndex, int stopEdgesIndex, Utility.JniInt returnValue);
	public static native int TtCompXTripsXStopsXGetIntermLineNext(int handle, int tripsIndex, int stopEdgesIndex, Utility.JniInt returnValue);
	public static native int TtCompXTripsXStopsXGetLength(int handle, int tripsIndex, Utility.JniInt returnValue);
	public static native int TtCompXTripsXStopsXGetOutTime(int handle, int tripsIndex, int stopEdgesIndex, Utility.JniInt returnValue);
	public static native int TtCompXTripsXStopsXGetStopIndex(int handle, int tripsIndex, int stopEdgesIndex, Utility.JniInt returnValue);
	public static native int TtCompXTripsXStopsXGetTimeSpanBetweenStops(int handle, int tripsIndex, int stopEdgesIndex, int nextStopEdgeIndex, Utility.JniInt returnValue);
	/**
	 * Stop notes take three indexes, tripsIndex, stopEdgesIndex and notesIndex, and offer the same
	 * six getters as trip notes.
	 */
	public static native int TtCompXTripsXStopsXNotesXGetFlags(int handle, int tripsIndex, int stopEdgesIndex, int notesIndex, Utility.JniInt returnValue);
	public static native int TtCompXTripsXStopsXNotesXGetIconIndex(int handle, int tripsIndex, int stopEdgesIndex, int notesIndex, Utility.JniInt returnValue);
	public static native int TtCompXTripsXStopsXNotesXGetLength(int handle, int tripsIndex, int stopEdgesIndex, Utility.JniInt returnValue);
	public static native int TtCompXTripsXStopsXNotesXGetSymbol(int handle, int tripsIndex, int stopEdgesIndex, int notesIndex, Utility.JniInt returnValue);
	public static native int TtCompXTripsXStopsXNotesXGetText(int handle, int tripsIndex, int stopEdgesIndex, int notesIndex, Utility.JniInt returnValue);
	public static native int TtCompXTripsXStopsXNotesXGetTtFontChar(int handle, int tripsIndex, int stopEdgesIndex, int notesIndex, Utility.JniInt returnValue);
}
