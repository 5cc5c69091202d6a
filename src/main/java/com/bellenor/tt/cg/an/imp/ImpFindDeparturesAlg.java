/*
 * Declares native bindings for a departure-search algorithm bound to a timetable handle. A caller
 * builds a parameters object from place handles, vehicle category indices and a base time. The
 * caller then runs a search that writes a result handle, and reads the result's error code and
 * trips by count and index. The next and previous calls reuse an earlier result handle to page
 * further. Stop previews, stations around a line and stops around a point follow the same pattern
 * of parameters handle in, result handle out, read by count and index, then Dispose.
 */
package com.bellenor.tt.cg.an.imp;

public class ImpFindDeparturesAlg {
	/**
	 * The algorithm handle written here is the first argument to every FindDeparturesAlgX call
	 * below and is released through FindDeparturesAlgXDispose.
	 */
	public static native int FindDeparturesAlgXCreate(int ttPtr, Utility.JniInt retFindDeparturesAlg);
	/**
	 * Takes an FdParamsTt handle. FindDeparturesAlgXFindDepartures2 instead takes an FdParams
	 * handle plus explicit trip-index and place-handle arrays, each paired with its length.
	 */
	public static native int FindDeparturesAlgXFindDepartures(int ptr, int fdParamsTtPtr, Utility.JniInt retJCPJourneys);
	public static native int FindDeparturesAlgXFindDepartures2(int ptr, int fdParamsPtr, int[] tripIndicesArray, int tripIndicesArrayLen, int[] placePtrsArray,
			int placePtrsArrayLen, Utility.JniInt retJCPJourneys);
	public static native int FindDeparturesAlgXFindStationsAround(int ptr, int locLinePtr, Utility.JniInt retStationAroundResult);
	public static native int FindDeparturesAlgXFindStopsAround1(int ptr, int locPointPtr, boolean includeStations,
			Utility.JniInt retStopAroundResult);
	/**
	 * Takes a result handle from an earlier search rather than a parameters handle, so that result
	 * must still be live when paging forward or back.
	 */
	public static native int FindDeparturesAlgXFindNextDepartures(int ptr, int fdResultTtPtr, Utility.JniInt retJCPJourneys);
	public static native int FindDeparturesAlgXFindPrevDepartures(int ptr, int fdResultTtPtr, Utility.JniInt retJCPJourneys);
	/**
	 * Besides the preview result handle, also sets a boolean holder. The 2 and 3 variants add
	 * place-handle and trip-index arrays, each with its own length argument.
	 */
	public static native int FindDeparturesAlgXGetStopPreviews(int ptr, int fdStopPreviewParamsTtPtr, int fdPlacePtr, Utility.JniBoolean retFlag,
			Utility.JniInt retJCPStopPreviews);
	public static native int FindDeparturesAlgXGetStopPreviews2(int ptr, int fdStopPreviewParamsTtPtr, int[] placePtrsArray, int placePtrsArrayLen,
			int fdPlacePtr, Utility.JniBoolean retFlag, Utility.JniInt retJCPStopPreviews);
	public static native int FindDeparturesAlgXGetStopPreviews3(int ptr, int fdStopPreviewParamsPtr, int[] tripIndicesArray, int tripIndicesArrayLen,
			int[] placePtrsArray, int placePtrsArrayLen, int fdPlacePtr, Utility.JniBoolean retFlag, Utility.JniInt retJCPStopPreviews);
	public static native int FindDeparturesAlgXDispose(int ptr);
	
	/**
	 * Holds only the list of place handles. Time, night and vehicle-category settings go into
	 * FdParamsXCreate instead.
	 */
	public static native int FdParamsTtXCreate(int[] placePtrsArray, int placePtrsArrayLen, Utility.JniInt retFdTtParams);
	public static native int FdParamsTtXDispose(int ptr);
	/**
	 * The base time is a single int named in UTC minutes, and two separate time-span ints follow
	 * it. The vehicle category indices come as an array with an explicit length, and
	 * maxReturnCount caps how many departures come back.
	 */
	public static native int FdParamsXCreate(int baseDtUtcMins, int timeSpan32_relToDtu, int timeSpan32_relToDtm,
			boolean stateOrNotSetIsNightAllowed, boolean nightNotSetIsNightAllowed, int[] vehicleCatIndicesArray, int vehicleCatIndicesArrayLen,
			int maxReturnCount, Utility.JniInt retFdParams);
	public static native int FdParamsXDispose(int ptr);
	
	public static native int FdResultXGetJourneyPathWtErrorInd(int ptr, Utility.JniInt retJourneyPathWtErrorInd);
	public static native int FdResultXGetFdErrorCode(int ptr, Utility.JniInt retFdErrorCode);
	public static native int FdResultXGetFdTripsCount(int ptr, Utility.JniInt retFdTripsCount);
	/**
	 * Each trip read from a result is an FdTrip handle whose trip, base date, stop index, distance
	 * and time span are read through the FdTripX getters.
	 */
	public static native int FdResultXGetFdTripAt(int ptr, int index, Utility.JniInt retFdTrip);
	public static native int FdResultXDispose(int ptr);
	public static native int FdTripXGetTrip(int ptr, Utility.JniInt retTrip);
	public static native int FdTripXGetBaseDate(int ptr, Utility.JniInt retBaseDate);
	public static native int FdTripXGetTripStopIndex(int ptr, Utility.JniInt retTripStopIndex);
	public static native int FdTripXGetDirTripStopIndex(int ptr, Utility.JniInt retDirTripStopIndex);
	
	public static native int FdVehStopDirIdXCreate(int vehicleCatIndex, int stopInd, int pathInd, int dirInd,
			Utility.JniInt retFdVehStopDirId);
	public static native int FdVehStopDirIdXDispose(int ptr);
	
	/**
	 * Two preview-parameter creators exist. FdStopPreviewParamsXCreate2 adds a return cap and a
	 * second night flag, and both are released through FdStopPreviewParamsXDispose.
	 */
	public static native int FdStopPreviewParamsXCreate(int stopPtr, int baseDtUtcMins, boolean stateOrNotSetIsNightAllowed,
			int[] vehicleCatIndicesArray, int vehicleCatIndicesArrayLen, Utility.JniInt retFdParams);
	public static native int FdStopPreviewParamsXDispose(int ptr);
	
	public static native int FdStationAroundResultXGetErrorCode(int ptr, Utility.JniInt retErrorCode);
	public static native int FdStationAroundResultXGetStationWithTransferCount(int ptr, Utility.JniInt retStationWithTransferCount);
	/**
	 * Like the other result readers, station entries are fetched one by one up to the count from
	 * the getter above.
	 */
	public static native int FdStationAroundResultXGetStationWithTransferAt(int ptr, int index, Utility.JniInt retStationWithTransfer);
	public static native int FdStationAroundResultXDispose(int ptr);

	public static native int FdStopAroundResultXGetStopWithTransferCount(int ptr, Utility.JniInt retFdStopWithTransferCount);
	public static native int FdStopAroundResultXGetStopWithTransferAt(int ptr, int index, Utility.JniInt retFdStopWithTransfer);
	public static native int FdStopAroundResultXDispose(int ptr);
	
	/**
	 * The FdPlace type written here selects between the group-POI and location getters, matching
	 * the two FdPlace creators.
	 */
	public static native int FdPlaceXGetFdPlaceType(int ptr, Utility.JniInt retFdPlaceType);
	public static native int FdPlaceXDispose(int ptr);
	public static native int FdPlaceXGroupPoiXCreate(int groupPoiPtr, Utility.JniInt retFdPlace);
	public static native int FdPlaceXGroupPoiXGetGroupPoi(int ptr, Utility.JniInt retGroupPoi);
	public static native int FdPlaceXLocationXCreate(int locationPtr, Utility.JniInt retFdPlace);
	public static native int FdPlaceXLocationXGetLocation(int ptr, Utility.JniInt retLocation);

	
	public static native int FdStopPreviewResultXDispose(int ptr);
	public static native int FdStopPreviewResultXGetFdErrorCode(int ptr, Utility.JniInt retJCPErrorCode);
	public static native int FdStopPreviewResultXGetFdStopPreviewCount(int ptr, Utility.JniInt retFdStopPreviewCount);
	public static native int FdStopPreviewResultXGetFdStopPreviewAt(int ptr, int index, Utility.JniInt retFdStopPreview);

	/**
	 * A stop preview pairs one stop-with-transfer handle with a list of FdTrip handles, read by
	 * count and index.
	 */
	public static native int FdStopPreviewXGetStopWithTransfer(int ptr, Utility.JniInt retStop);
	public static native int FdStopPreviewXGetFdTripAt(int ptr, int index, Utility.JniInt retfdTrip);
	public static native int FdStopPreviewXGetFdTripCount(int ptr, Utility.JniInt retFdTripCount);
	public static native int FdStopPreviewXDispose(int ptr);
	public static native int FdStopPreviewParamsXCreate2(int stopPtr, int baseDtUtcMins, int maxReturnCount,
			boolean stateOrNotSetIsNightAllowed, boolean nightNotSetIsNightAllowed, int[] vehicleCatIndicesArray, int vehicleCatIndicesArrayLen,
			Utility.JniInt retFdStopPreviewParams);
	
	/**
	 * These two getters read the FdTrip handles returned from both results and stop previews.
	 */
	public static native int FdTripXGetDistance(int ptr, Utility.JniInt retDistance);
	public static native int FdTripXGetTimeSpan(int ptr, Utility.JniInt retTimeSpan);
}
