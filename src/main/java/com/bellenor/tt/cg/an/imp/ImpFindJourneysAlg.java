/*
 * Declares native bindings for a journey-planning algorithm bound to a timetable handle. A caller
 * wraps places, as group POIs or locations, into FjPlace handles and builds an FjParams or
 * FjParamsTt object. The caller then runs the search to get an FjResult handle. Results break down
 * into journeys and then into sections, which are either trip sections or transfers, each read
 * through typed getters by index. Next and previous calls page from an earlier result. A separate
 * path-stops query writes stop lists read the same way, and each object family has its own Dispose
 * method.
 */
package com.bellenor.tt.cg.an.imp;

public class ImpFindJourneysAlg {
	/**
	 * The algorithm handle is passed as the first argument to each FindJourneysAlgX call and
	 * released through FindJourneysAlgXDispose.
	 */
	public static native int FindJourneysAlgXCreate(int ttPtr, Utility.JniInt retFindJourneysAlg);
	public static native int FindJourneysAlgXFindJourneys(int ptr, int fjParamsTtPtr, Utility.JniInt retFjResult);
	/**
	 * The search takes either an FjParamsTt handle or an FjParams handle with an explicit
	 * place-handle array and length.
	 */
	public static native int FindJourneysAlgXFindJourneys2(int ptr, int fjParamsPtr, int[] placePtrsArray, int placePtrsArrayLen, Utility.JniInt retFjResult);
	/**
	 * Paging takes the handle of an earlier result, so that handle is still needed until paging is
	 * finished.
	 */
	public static native int FindJourneysAlgXFindNextJourneys(int ptr, int fjResultTtPtr, Utility.JniInt retFjResult);
	public static native int FindJourneysAlgXFindPrevJourneys(int ptr, int fjResultTtPtr, Utility.JniInt retFjResult);
	/**
	 * Writes an FjPathStopsResult handle whose stop lists are read through
	 * FjPathStopsResultXGetStopListCount and FjPathStopsResultXGetStopListAt.
	 */
	public static native int FindJourneysAlgXFindPathStops(int ptr, int[] placePtrsArray, int placePtrsArrayLen, Utility.JniInt retFjPathStopsResult);
	public static native int FindJourneysAlgXFindPathStops3(int ptr, int[] tripIndicesArray, int tripIndicesArrayLen, int[] placePtrsArray,
			boolean nextTrips, Utility.JniInt retFjPathStopsResult);
	public static native int FindJourneysAlgXDispose(int ptr);
	
	/**
	 * The first creator takes exactly two place handles. FjParamsTtXCreate3 takes any number of
	 * place handles as an array with a length, and passes its three flags as ints rather than
	 * booleans.
	 */
	public static native int FjParamsTtXCreate(int placePtr1, int placePtr2, int[] vehicleCatIndicesArray, int vehicleCatIndicesArrayLen,
			Utility.JniInt retFjTtParams);
	public static native int FjParamsTtXCreate3(int vehicleCatNotSetIsActive, int stateOrNotSetIsNightAllowed, int nightNotSetIsNightAllowed,
			int[] placePtrsArray, int placePtrsArrayLen, Utility.JniInt retFjParams);
	public static native int FjParamsTtXDispose(int ptr);
	
	/**
	 * Mixes a boolean night flag with an int one, and takes the base time as a single int named in
	 * UTC minutes.
	 */
	public static native int FjParamsXCreate(int[] placePtrsArray, int placePtrsArrayLen, int baseDtUtcMins, boolean stateOrNotSetIsNightAllowed,
			int nightNotSetIsNightAllowed, int[] vehicleCatIndicesArray, int vehicleCatIndicesArrayLen, Utility.JniInt retFjParams);
	public static native int FjParamsXDispose(int ptr);
	
	public static native int FjResultXDispose(int ptr);
	public static native int FjResultXGetJourneyPathWtErrorInd(int ptr, Utility.JniInt retJourneyPathWtErrorInd);
	/**
	 * Journeys are read by index up to this count, and the error and warning codes come from their
	 * own getters on the same result handle.
	 */
	public static native int FjResultXGetFjJourneysCount(int ptr, Utility.JniInt retFjJourneysCount);
	public static native int FjResultXGetFjJourneyAt(int ptr, int index, Utility.JniInt retFjJourney);
	public static native int FjResultXGetFjErrorCode(int ptr, Utility.JniInt retFjErrorCode);
	public static native int FjResultXGetFjWarningCode(int ptr, Utility.JniInt retFjWarningCode);
	
	/**
	 * Each journey breaks into sections read by count and index. The journey also carries its own
	 * calendar, distance, time spans, and the indices of the from and to parameters.
	 */
	public static native int FjJourneyXGetFjJourneySectionsCount(int ptr, Utility.JniInt retFjJourneySectionsCount);
	public static native int FjJourneyXGetFjJourneySectionAt(int ptr, int index, Utility.JniInt retFjJourney);
	public static native int FjJourneyXGetCalendar(int ptr, Utility.JniInt retCalendar);
	public static native int FjJourneyXGetDistance(int ptr, Utility.JniInt retDistance);
	public static native int FjJourneyXGetFromParamIndex(int ptr, Utility.JniInt retFromParamIndex);
	public static native int FjJourneyXGetToParamIndex(int ptr, Utility.JniInt retToParamIndex);
	public static native int FjJourneyXGetTimeSpan(int ptr, Utility.JniInt retTimeSpan);
	public static native int FjJourneyXGetTimeSpan32(int ptr, Utility.JniInt retTimeSpan32);
	/**
	 * The section type written here decides whether the TripSectionX getters or the TransferXGetX
	 * getters below apply to a section handle.
	 */
	public static native int FjJourneySectionXGetFjJourneySectionType(int ptr, Utility.JniInt retFjJourneySectionType);
	public static native int FjJourneySectionXGetDistance(int ptr, Utility.JniInt retDistance);
	public static native int FjJourneySectionXGetTimeSpan(int ptr, Utility.JniInt retTimeSpan);
	public static native int FjJourneySectionXGetTimeSpan32(int ptr, Utility.JniInt retTimeSpan32);
	/**
	 * Trip sections report a base date plus in and out stop indices within the trip handle
	 * returned by the last getter in this group.
	 */
	public static native int FjJourneySectionXTripSectionXGetBaseDate(int ptr, Utility.JniInt retBaseDate);
	public static native int FjJourneySectionXTripSectionXGetInTripStopIndex(int ptr, Utility.JniInt retInTripStopIndex);
	public static native int FjJourneySectionXTripSectionXGetOutTripStopIndex(int ptr, Utility.JniInt retOutTripStopIndex);	
	public static native int FjJourneySectionXTripSectionXGetTrip(int ptr, Utility.JniInt retTrip);
	public static native int FjJourneySectionXTransferXGetIsAccurate(int ptr, Utility.JniBoolean retTransferXIsAccurate);
	/**
	 * Transfers expose both ends. Each out and in place comes with its own type getter for
	 * choosing how to read that place handle, plus a date-time and an accuracy flag.
	 */
	public static native int FjJourneySectionXTransferXGetOutPlace(int ptr, Utility.JniInt retOutPlace);
	public static native int FjJourneySectionXTransferXGetOutPlaceType(int ptr, Utility.JniInt retTransferXOutPlaceType);
	public static native int FjJourneySectionXTransferXGetOutDateTime(int ptr, Utility.JniInt retTransferXOutDateTime);
	public static native int FjJourneySectionXTransferXGetInPlace(int ptr, Utility.JniInt retInPlace);
	public static native int FjJourneySectionXTransferXGetInPlaceType(int ptr, Utility.JniInt retTransferXInPlaceType);
	public static native int FjJourneySectionXTransferXGetInDateTime(int ptr, Utility.JniInt retTransferXInDateTime);
	public static native int FjJourneySectionXTransferXGetIntermLine(int ptr, Utility.JniInt retTransferXIntermLine);
	
	/**
	 * Builds a place list from an array of place handles and a night flag, and reads it back by
	 * count and index as FjPlace handles.
	 */
	public static native int FjPlaceListXCreate(int[] placePtrsArray, int placePtrsArrayLen, boolean stateOrNotSetIsNightAllowed, Utility.JniInt retFjPlaceList);
	public static native int FjPlaceListXGetFjPlacesCount(int ptr, Utility.JniInt retFjPlacesCount);
	public static native int FjPlaceListXGetFjPlaceAt(int ptr, int index, Utility.JniInt retFjPlace);
	public static native int FjPlaceListXDispose(int ptr);
	
	/**
	 * Mirrors the FdPlace bindings: the type written here picks between the group-POI and location
	 * getters, matching the two creators below.
	 */
	public static native int FjPlaceXGetFjPlaceType(int ptr, Utility.JniInt retFjPlaceType);
	public static native int FjPlaceXDispose(int ptr);
	public static native int FjPlaceXGroupPoiXCreate(int groupPoiPtr, Utility.JniInt retFdPlace);
	public static native int FjPlaceXGroupPoiXGetGroupPoi(int ptr, Utility.JniInt retGroupPoi);
	public static native int FjPlaceXLocationXCreate(int locationPtr, Utility.JniInt retFdPlace);
	public static native int FjPlaceXLocationXGetLocation(int ptr, Utility.JniInt retLocation);
	
	public static native int FjPathStopsResultXDispose(int ptr);
	public static native int FjPathStopsResultXGetStopListCount(int ptr, Utility.JniInt retFjStopListCount);
	public static native int FjPathStopsResultXGetStopListAt(int ptr, int index, Utility.JniInt retFjStopList);
	
	/**
	 * A stop list is created from raw stop indices, but reading it back by index gives stop
	 * handles rather than indices.
	 */
	public static native int FjStopListXCreate(int[] stopIndicesArray, int stopIndicesArrayLen, Utility.JniInt retFjStopList);
	public static native int FjStopListXGetStopsCount(int ptr, Utility.JniInt retFjStopsCount);
	public static native int FjStopListXGetStopAt(int ptr, int index, Utility.JniInt retStop);
	public static native int FjStopListXDispose(int ptr);
	
	/**
	 * Two creators exist. The simple one wraps a stop and a distance, and
	 * FjStopWithTransferXCreate3 adds a destination place, a place index and an accuracy flag. The
	 * getters read the wrapped stop-with-transfer, place index and accuracy back.
	 */
	public static native int FjStopWithTransferXCreate(int stopPtr, int distance, Utility.JniInt retStopWithTransfer);
	public static native int FjStopWithTransferXCreate3(int destPlacePtr, int destStopPtr, int placeInd, int distanceToDestStop,
			boolean isDistanceAccurate, Utility.JniInt retStopWithTransfer);
	public static native int FjStopWithTransferXGetStopWithTransfer(int ptr, Utility.JniInt retStopWithTransfer);
	public static native int FjStopWithTransferXGetPlaceInd(int ptr, Utility.JniInt retPlaceInd);
	public static native int FjStopWithTransferXGetIsAccurate(int ptr, Utility.JniBoolean retIsAccurate);
	/**
	 * Separate maximum time spans are kept for the accurate and inaccurate cases, each read
	 * through its own getter.
	 */
	public static native int FjStopWithTransferXGetMaxTimeSpan32Accurate(int ptr, Utility.JniInt retMaxTimeSpan32Accurate);
	public static native int FjStopWithTransferXGetMaxTimeSpan32Inaccurate(int ptr, Utility.JniInt retMaxTimeSpan32Inaccurate);
	public static native int FjStopWithTransferXDispose(int ptr);
}
