/*
 * Declares the Java entry points into native autocomplete code. A caller builds an autocomplete
 * object over a timetable handle or a group handle and queries it for a suggestion list. It then
 * walks that list by count and index and reads each suggestion's place, formatted name and
 * description, and index values. Every native object crosses the boundary as a Java int handle.
 * Results come back through Utility.JniInt or Utility.JniBoolean holders rather than through the
 * int return value, and each object family has its own Dispose method that takes the handle.
 */
package com.bellenor.tt.cg.an.imp;

public class ImpAutoComplete {
	/**
	 * An AcPlace handle comes from one of the creators below or from AcSuggestionXGetAcPlace, and
	 * the type written here is what a caller checks before calling a typed getter such as
	 * AcPlaceXGroupPoiXGetGroupPoi.
	 */
	public static native int AcPlaceXGetAcPlaceType(int ptr, Utility.JniInt retAcPlaceType);
	public static native int AcPlaceXGroupPoiXCreate(int groupPoiPtr, Utility.JniInt retAcPlace);
	public static native int AcPlaceXGroupPoiXGetGroupPoi(int ptr, Utility.JniInt retGroupPoi);
	public static native int AcPlaceXNamedPlaceXCreate(int ttPtr, int namedPlaceIndex, Utility.JniInt retAcPlace);
	/**
	 * Takes the same timetable handle and place index as AcPlaceXNamedPlaceXCreate, plus flags and
	 * an int array whose element count travels separately in distInMMArrayLen instead of being
	 * taken from the array itself.
	 */
	public static native int AcPlaceXNamedPlaceXCreate2(int ttPtr, int namedPlaceIndex, int typeSuffXFlags, int[] distInMMArray, 
			int distInMMArrayLen, Utility.JniInt retAcPlace);
	public static native int AcPlaceXDispose(int ptr);
	
	/**
	 * Each getter reads from one suggestion handle obtained through
	 * AcSuggestionListXGetSuggestionAt, and the name and description arrive as further int
	 * handles, not as Java strings.
	 */
	public static native int AcSuggestionXGetAcPlace(int ptr, Utility.JniInt retAcPlace);
	public static native int AcSuggestionXGetFormattedName(int ptr, Utility.JniInt retFormName);
	public static native int AcSuggestionXGetFormattedDesc(int ptr, Utility.JniInt retFormDesc);
	public static native int AcSuggestionXGetIndexInHist(int ptr, Utility.JniInt retIsInHist);
	public static native int AcSuggestionXGetIndexInFav(int ptr, Utility.JniInt retIsInFav);
	public static native int AcSuggestionXGetIndexInUser(int ptr, Utility.JniInt retIsInUser);
	public static native int AcSuggestionXGetIndexInSpec(int ptr, Utility.JniInt retIsInSpec);
	
	public static native int AcSuggestionListXGetSuggestionsCount(int ptr, Utility.JniInt retSuggestionCount);
	/**
	 * Suggestions are read one at a time by index, with the range bounded by the count from
	 * AcSuggestionListXGetSuggestionsCount.
	 */
	public static native int AcSuggestionListXGetSuggestionAt(int ptr, int suggestionIndex, Utility.JniInt retSuggestion);
	public static native int AcSuggestionListXDispose(int ptr);
	
	/**
	 * Writes a suggestion-list handle for the AcSuggestionListX calls, and sets a boolean holder
	 * in the same call. The search input is an int array with an explicit length rather than a
	 * Java String.
	 */
	public static native int AutoCompleteXGetAcSuggestions(int ptr, int maxStringLen, int maxSuggestionCount, boolean isFromBeginning, boolean includeStations,
			 int[] typeCleansedUpperStringsArray, int typeCleansedUpperStringsArray_len, int returnTimeSpan32, Utility.JniBoolean retIsCompletelyInited,
			 Utility.JniInt retSuggestionList);
	/**
	 * Both creators write an AutoComplete handle that AutoCompleteXGetAcSuggestions and
	 * AutoCompleteXDispose accept. Every index array in their argument lists is paired with an
	 * explicit count argument.
	 */
	public static native int AutoCompleteXAutoCompleteTtXCreate(int ttPtr, int vehicleCatCount, int[] vehicleCatIndices, int vehicleIndicesCount,
			int[] vehicleIndices, int vehicleStopCount, int[] vehicleStopIndices, int stopCount, int[] stopIndices, int majorState, int minorState,
			int notSet, Utility.JniInt retAutoComplete);
	/**
	 * Each of the two creators has a matching getter here that reads back the handle of the base
	 * it was built over.
	 */
	public static native int AutoCompleteXAutoCompleteTtXGetTtBase(int ptr, Utility.JniInt retTtBase);
	public static native int AutoCompleteXAutoCompleteGroupXCreate(int ttPtr, int[] groupPoiTypes, int groupPoiTypeCount,
			int[] groupPoiTypeVehicleIndices, int groupPoiTypeVehicleIndicesCount, int[] groupPoiStopsIndices, int groupPoiStopsCount,
			int[] complexIndices, int complexCount, int[] placeIds, int placeCount, int majorState, int notSet, Utility.JniInt retAutoComplete);
	public static native int AutoCompleteXAutoCompleteGroupXGetGroupBase(int ptr, Utility.JniInt retGroupBase);
	
	public static native int AutoCompleteXDispose(int ptr);
}
