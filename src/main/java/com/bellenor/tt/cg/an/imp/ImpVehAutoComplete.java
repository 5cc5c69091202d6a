/*
 * Declares static native calls for an autocomplete object, its suggestion lists and single
 * suggestions, each addressed by an int handle. Create takes the int array ttBasePtrs with a
 * separate timetablesCount.
 */
package com.bellenor.tt.cg.an.imp;

public class ImpVehAutoComplete {

	public static native int 	VaAutoCompleteXCreate(int[] ttBasePtrs, int timetablesCount, Utility.JniInt returnValue);
	public static native int 	VaAutoCompleteXDispose(int handle);
	/**
	 * Takes locCulture and text as ints and fills two holders: a JniBoolean and a JniInt named
	 * returnSuggestions.
	 */
	public static native int 	VaAutoCompleteXGetSuggestions(int handle, int locCulture, int text, Utility.JniBoolean returnValue, Utility.JniInt returnSuggestions);
	public static native int 	VaSuggestionListXDispose(int handle);
	public static native int 	VaSuggestionListXGetSuggestionAt(int handle, int index, Utility.JniInt returnValue);
	public static native int 	VaSuggestionListXGetSuggestionsCount(int handle, Utility.JniInt returnValue);
	/**
	 * A suggestion reports its type and a tt index, plus a trip index or a vehicle index through
	 * the Trip or Vehicle call.
	 */
	public static native int 	VaSuggestionXGetTtInd(int handle, Utility.JniInt returnValue);
	public static native int 	VaSuggestionXGetVaSuggestionType(int handle, Utility.JniInt returnValue);
	public static native int 	VaSuggestionXTripXGetTripInd(int handle, Utility.JniInt returnValue);
	public static native int 	VaSuggestionXVehicleXGetVehicleInd(int handle, Utility.JniInt returnValue);
}
