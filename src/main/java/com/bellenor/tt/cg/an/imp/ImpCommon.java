/*
 * Declares native bindings for the shared value types that the autocomplete, departure and journey
 * bindings pass between each other. These types are strings, locations, calendars, vehicle
 * categories, stops, POIs, trips, multilingual strings and vehicle paths. Each type follows the
 * same shape: a creator writes a new int handle into a Utility.JniInt holder, getters take that
 * handle as their first argument, and a Dispose method takes it back. Composite values such as
 * lines, polygons and multilingual strings are built from arrays of other handles and read back by
 * count and index, so handles from one family feed directly into calls on another.
 */
package com.bellenor.tt.cg.an.imp;

@SuppressWarnings("unused")
public class ImpCommon {
	/**
	 * The length read here tells the caller how large a buffer to allocate before calling
	 * StringXGetString.
	 */
	public static native int StringXGetStringLength(int ptr, Utility.JniInt retStringLength);
	/**
	 * The caller allocates this buffer and the native side fills it in place. The parameter name
	 * ties its size to twice the string length, so a length of 5 needs a 10-byte array.
	 */
	public static native int StringXGetString(int ptr, byte[] out_ucs2stringLen_x2);
	/**
	 * Takes the same byte layout in the opposite direction, with the character count passed
	 * separately from the byte array.
	 */
	public static native int StringXCreate(byte[] ucs2stringLen_x2, int stringLen, Utility.JniInt retString);
	public static native int StringXDispose(int ptr);
	
	/**
	 * The type written here tells the caller which typed getters apply to a location handle: the
	 * LocPoint, LocLine or LocPolygon ones.
	 */
	public static native int LocationXGetLocationType(int ptr, Utility.JniInt retLocationType);
	/**
	 * Latitude and longitude cross the boundary as plain ints, and the same int form comes back
	 * from the two getters below.
	 */
	public static native int LocationXLocPointXCreate(int lat, int lon, Utility.JniInt retLocPoint);
	public static native int LocationXLocPointXGetLatitude(int ptr, Utility.JniInt retLat);
	public static native int LocationXLocPointXGetLongitude(int ptr, Utility.JniInt retLon);
	/**
	 * A line is built from an array of LocPoint handles and read back point by point through the
	 * count and index getters. Polygons below follow the same pattern.
	 */
	public static native int LocationXLocLineXCreate(int[] pointPtrsArray, int pointPtrsArrayLen, Utility.JniInt retLocLine);
	public static native int LocationXLocLineXGetLocPointsCount(int ptr, Utility.JniInt retLocPointsCount);
	public static native int LocationXLocLineXGetLocPointAt(int ptr, int index, Utility.JniInt retLocPoint);
	public static native int LocationXLocPolygonXCreate(int[] pointPtrsArray, int pointPtrsArrayLen, Utility.JniInt retLocPolygon);
	public static native int LocationXLocPolygonXGetLocPointsCount(int ptr, Utility.JniInt retLocPointsCount);
	public static native int LocationXLocPolygonXGetLocPointAt(int ptr, int index, Utility.JniInt retLocPoint);
	/**
	 * Works on any location handle, so callers can get a single point whether the location is a
	 * point, a line or a polygon.
	 */
	public static native int LocationXGetCenterLocPoint(int ptr, Utility.JniInt retLocPoint);
	public static native int LocationXDispose(int ptr);
	
	public static native int CalendarXGetFirstDate(int ptr, Utility.JniInt retFirstDate);
	public static native int CalendarXGetLastDate(int ptr, Utility.JniInt retLastDate);
	/**
	 * Unlike the other calendar getters, this one takes a date argument and answers through a
	 * JniBoolean holder.
	 */
	public static native int CalendarXGetIsValidOn(int ptr, int date, Utility.JniBoolean retIsValidOn);
	public static native int CalendarXGetDateNote(int ptr, int date, Utility.JniInt retDateNote);
	public static native int CalendarXDispose(int ptr);

	public static native int VehicleCatXCreate(int ttPtr, int vehicleCatIndex, Utility.JniInt retVehicleCat);
	public static native int VehicleCatXGetVehicleCatIndex(int ptr, Utility.JniInt retVehicleCatIndex);
	public static native int VehicleCatXGetTtBase(int ptr, Utility.JniInt retTtBase);
	public static native int VehicleCatXDispose(int ptr);

	public static native int StopXCreate(int ttPtr, int stopIndex, Utility.JniInt retStop);
	public static native int StopXGetStopIndex(int ptr, Utility.JniInt retStopIndex);
	public static native int StopXGetTtBase(int ptr, Utility.JniInt retTtBase);
	public static native int StopXDispose(int ptr);

	/**
	 * The two creators differ only in the third argument: this one records a distance, and
	 * StopWithTransferXCreate2 records a time span. The matching getters read those values back.
	 */
	public static native int StopWithTransferXCreate(int ttPtr, int stopPtr, int distance, Utility.JniInt retStopWithTransfer);
	public static native int StopWithTransferXGetStopPtr(int ptr, Utility.JniInt retStopPtr);
	public static native int StopWithTransferXGetDistance(int ptr, Utility.JniInt retDistance);
	public static native int StopWithTransferXCreate2(int ttPtr, int stopPtr, int timeSpan, Utility.JniInt retStopWithTransfer);
	public static native int StopWithTransferXGetTimeSpan(int ptr, Utility.JniInt retTimeSpan);
	/**
	 * Has a 32-suffixed twin for the time span; other families here also expose both TimeSpan and
	 * TimeSpan32 getters.
	 */
	public static native int StopWithTransferXGetTimeSpan32(int ptr, Utility.JniInt retTimeSpan32);
	public static native int StopWithTransferXDispose(int ptr);


	public static native int PoiXCreate(int ttPtr, int catIndex, int poiInd, Utility.JniInt retPoi);
	public static native int PoiXGetPoiCatIndex(int ptr, Utility.JniInt retPoiCatIndex);
	public static native int PoiXGetPoiIndex(int ptr, Utility.JniInt retPoiIndex);
	public static native int PoiXGetTtBase(int ptr, Utility.JniInt retTtBase);
	public static native int PoiXDispose(int ptr);

	/**
	 * The POIs of a group are read by count and index, and each result is a POI handle usable with
	 * the PoiX getters above.
	 */
	public static native int GroupPoiXGetPoisCount(int ptr, Utility.JniInt retPoisCount);
	public static native int GroupPoiXGetPoiAt(int ptr, int index, Utility.JniInt retPoi);
	public static native int GroupPoiXGetGroupPoiType(int ptr, Utility.JniInt retGroupPoiType);
	/**
	 * GroupPoi handles can be made in two ways: from a POI category index over a group base, or
	 * from a POI index over a timetable base. Each way has its own getter for the base it was
	 * built on.
	 */
	public static native int GroupPoiXGroupPoiGroupXCreate(int ttPtr, int poiCatIndex, Utility.JniInt retGroupPoi);
	public static native int GroupPoiXGroupPoiGroupXGetGroupBase(int ptr, Utility.JniInt retGroupBase);
	public static native int GroupPoiXGroupPoiTtXCreate(int ttPtr, int poiIndex, Utility.JniInt retGroupPoi);
	public static native int GroupPoiXGroupPoiTtXGetTtBase(int ptr, Utility.JniInt retTtBase);
	public static native int GroupPoiXGetId(int ptr, Utility.JniInt retId);
	public static native int GroupPoiXDispose(int ptr);

	/**
	 * These getters have no creator or Dispose in this class, so these handles are only read here
	 * after being produced by other native calls.
	 */
	public static native int GroupPoiWithTransferXGetGroupPoiPtr(int ptr, Utility.JniInt retGroupPoiPtr);
	public static native int GroupPoiWithTransferXGetDistance(int ptr, Utility.JniInt retDistance);
	public static native int GroupPoiWithTransferXGetTimeSpan32(int ptr, Utility.JniInt retTimeSpan32);

	/**
	 * Built from the timetable handle alone and then read by count and index. Each entry is a
	 * handle for the PoiNoteX getters.
	 */
	public static native int GroupPoiNoteXCreate(int ttPtr, Utility.JniInt retPoiNote);
	public static native int GroupPoiNoteXGetPoiNoteCount(int ptr, Utility.JniInt retPoiNoteCount);
	public static native int GroupPoiNoteXGetPoiNoteAt(int ptr, int index, Utility.JniInt retPoiNote);
	public static native int GroupPoiNoteXDispose(int ptr);

	public static native int PoiNoteXGetPoiNoteIndex(int ptr, Utility.JniInt retPoiNoteIndex);
	public static native int PoiNoteXGetPoiCatIndex(int ptr, Utility.JniInt retPoiCatIndex);
	public static native int PoiNoteXGetPoiIndex(int ptr, Utility.JniInt retPoiIndex);
	public static native int PoiNoteXGetTtBase(int ptr, Utility.JniInt retTtBase);

	public static native int TripXCreate(int ttPtr, int tripIndex, Utility.JniInt retTrip);
	public static native int TripXGetTripIndex(int ptr, Utility.JniInt retTripIndex);
	public static native int TripXGetTtComp(int ptr, Utility.JniInt retTtComp);
	public static native int TripXDispose(int ptr);
	
	/**
	 * A multilingual string is assembled from an array of translation handles, which
	 * TranslationXCreate makes from a language index and a string handle.
	 */
	public static native int MStringXCreate(int[] mstringPtrsArray, int mstringPtrsArrayLen, Utility.JniInt retMString);
	public static native int MStringXGetTranslationsCount(int ptr, Utility.JniInt retTranslationsCount);
	public static native int MStringXGetTranslationAt(int ptr, int index, Utility.JniInt retTranslation);
	/**
	 * Looks up a translation by language and writes a translation handle. MStringXGetStringInLang,
	 * below, also takes a language but writes the string result directly.
	 */
	public static native int MStringXGetTranslationByLang(int ptr, int lang, Utility.JniInt retTranslation);
	public static native int MStringXGetDefaultString(int ptr, Utility.JniInt retDefaultString);
	public static native int MStringXGetStringInLang(int ptr, int lang, Utility.JniInt retStringInLang);
	public static native int MStringXDispose(int ptr);
	
	public static native int TranslationXCreate(int langIndex, int stringPtr, Utility.JniInt retTranslation);
	public static native int TranslationXGetLangIndex(int ptr, Utility.JniInt retLangIndex);
	public static native int TranslationXGetString(int ptr, Utility.JniInt retString);
	public static native int TranslationXDispose(int ptr);
	
	public static native int VehicleXCreate(int ttPtr, int vehicleIndex, Utility.JniInt retVehicle);
	public static native int VehicleXGetVehicleIndex(int ptr, Utility.JniInt retVehicleIndex);
	public static native int VehicleXGetTtBase(int ptr, Utility.JniInt retTtBase);
	public static native int VehicleXDispose(int ptr);
	
	public static native int VehStopDirXGetPoiCatInd(int ptr, Utility.JniInt retPoiCatInd);
	public static native int VehStopDirXGetPoiInd(int ptr, Utility.JniInt retPoiInd);
	public static native int VehStopDirXGetVehStopInd(int ptr, Utility.JniInt retVehStopInd);
	/**
	 * Stop paths hang off a stop direction by count and index, and each path handle exposes its
	 * from-stop, to-stop and offset indices through the VehStopPathX getters.
	 */
	public static native int VehStopDirXGetVehStopPathCount(int ptr, Utility.JniInt retVehStopPathCount);
	public static native int VehStopDirXGetVehStopPathAt(int ptr, int index, Utility.JniInt retVehStopPath);
	public static native int VehStopPathXGetStopFromInd(int ptr, Utility.JniInt retStopFromInd);
	public static native int VehStopPathXGetStopToInd(int ptr, Utility.JniInt retStopToInd);
	public static native int VehStopPathXGetVehStopDirIndOffset(int ptr, Utility.JniInt retVehStopDirIndOffset);
	public static native int VehStopPathXGetVehStopPathInd(int ptr, Utility.JniInt retVehStopPathInd);
	
	/**
	 * A vehicle path exposes forward and backward handles, and the VehPathDirX calls walk those
	 * handles' stop directions by count and index.
	 */
	public static native int VehPathXGetVehInd(int ptr, Utility.JniInt retVehInd);
	public static native int VehPathXGetVehPathFw(int ptr, Utility.JniInt retVehPathFw);
	public static native int VehPathXGetVehPathBw(int ptr, Utility.JniInt retVehPathBw);
	public static native int VehPathXDispose(int ptr);
	public static native int VehPathDirXGetVehStopDirCount(int ptr, Utility.JniInt retVehStopDirCount);
	public static native int VehPathDirXGetVehStopDirAt(int ptr, int index, Utility.JniInt retVehStopDir);
}
