/*
 * Declares static native accessors over a TtBase object held on the native side and addressed by
 * an int handle. TtBaseXCreate takes a TtDef handle and a sub-action value and fills a JniInt,
 * TtBaseXDispose takes the handle back, and every other call takes that handle as its first
 * argument. Getter names spell a path through nested collections, with X between levels, and each
 * level adds one index parameter after the handle, in the same order as the path. Results come
 * back through a Utility holder, or, for hash and image bytes, through a caller-supplied byte
 * array, while each method also returns its own int.
 */
package com.bellenor.tt.cg.an.imp;

public class ImpTtBase {

	/**
	 * ttSubActionValue is passed as a plain int beside the TtDef handle, and no other TtBase call
	 * takes it.
	 */
	public static native int 	TtBaseXCreate(int ttDefHandle, int ttSubActionValue, Utility.JniInt returnValue);
	public static native int 	TtBaseXDispose(int handle);
	public static native int 	TtBaseXGetTtDefPtr(int handle, Utility.JniInt returnValue);
	/**
	 * Byte-valued results come in pairs: the GetHashLength call with the same imageIndex and
	 * hashIndex reports a size through a JniInt, so the caller can size outValue before passing it
	 * here.
	 */
	public static native int 	TtBaseXImageContXGetHash(int handle, int imageIndex, int hashIndex, byte[] outValue);
	public static native int 	TtBaseXImageContXGetHashLength(int handle, int imageIndex, int hashIndex, Utility.JniInt returnValue);
	/**
	 * Image data follows the same pattern as hashes, with GetImageDataLength taking the same
	 * imageIndex and imageDetailIndex.
	 */
	public static native int 	TtBaseXImageContXGetImageData(int handle, int imageIndex, int imageDetailIndex, byte[] outValue);
	public static native int 	TtBaseXImageContXGetImageDataLength(int handle, int imageIndex, int imageDetailIndex, Utility.JniInt returnValue);
	/**
	 * Unlike the per-image calls, ImageContXGetLengh takes no imageIndex, so it describes the
	 * container as a whole.
	 */
	public static native int 	TtBaseXImageContXGetLengh(int handle, Utility.JniInt returnValue);
	public static native int 	TtBaseXImageContXGetPixelWidth(int handle, int imageIndex, int imageDetailIndex, Utility.JniInt returnValue);
	public static native int 	TtBaseXImageContXGetResolutionType(int handle, int imageIndex, int imageDetailIndex, Utility.JniInt returnValue);
	public static native int 	TtBaseXImageContXGetVersionsLength(int handle, int imageIndex, Utility.JniInt returnValue);
	/**
	 * PoiCats calls take poiCatsIndex, nested Pois calls add poisIndex, and the Notes, Vehicles
	 * and ZoomLevels children add a third index. Each GetLength takes every index except the one
	 * for its own level.
	 */
	public static native int 	TtBaseXPoiCatsXGetIconIndex(int handle, int poiCatsIndex, Utility.JniInt returnValue);
	public static native int 	TtBaseXPoiCatsXGetId(int handle, int poiCatsIndex, Utility.JniInt returnValue);
	public static native int 	TtBaseXPoiCatsXGetLength(int handle, Utility.JniInt returnValue);
	public static native int 	TtBaseXPoiCatsXGetTypeFlags(int handle, int poiCatsIndex, Utility.JniInt returnValue);
	/**
	 * The Generate calls and GetTripNameStyleInd take a tripNameStyleInd input next to the item
	 * indexes, and, like the plain getters, they deliver an int through the holder rather than a
	 * Java String.
	 */
	public static native int 	TtBaseXPoiCatsXPoisXGenerateDescName(int handle, int poiCatsIndex, int poisIndex, int tripNameStyleInd, Utility.JniInt returnValue);
	public static native int 	TtBaseXPoiCatsXPoisXGenerateFullName(int handle, int poiCatsIndex, int poisIndex, int tripNameStyleInd, Utility.JniInt returnValue);
	public static native int 	TtBaseXPoiCatsXPoisXGetId(int handle, int poiCatsIndex, int poisIndex, Utility.JniInt returnValue);
	public static native int 	TtBaseXPoiCatsXPoisXGetLength(int handle, int poiCatsIndex, Utility.JniInt returnValue);
	public static native int 	TtBaseXPoiCatsXPoisXGetLocation(int handle, int poiCatsIndex, int poisIndex, Utility.JniInt returnValue);
	public static native int 	TtBaseXPoiCatsXPoisXGetPrimColor(int handle, int poiCatsIndex, int poisIndex, Utility.JniInt returnValue);
	public static native int 	TtBaseXPoiCatsXPoisXGetPriority(int handle, int poiCatsIndex, int poisIndex, Utility.JniInt returnValue);
	public static native int 	TtBaseXPoiCatsXPoisXGetSecColor(int handle, int poiCatsIndex, int poisIndex, Utility.JniInt returnValue);
	public static native int 	TtBaseXPoiCatsXPoisXGetTripNameStyleInd(int handle, int poiCatsIndex, int poisIndex, int tripNameStyleInd, Utility.JniInt returnValue);
	/**
	 * Note getters share one shape: poiCatsIndex, poisIndex and notesIndex select an entry, and
	 * GetText, like GetSymbol, delivers an int rather than characters.
	 */
	public static native int 	TtBaseXPoiCatsXPoisXNotesXGetFlags(int handle, int poiCatsIndex, int poisIndex, int notesIndex, Utility.JniInt returnValue);
	public static native int 	TtBaseXPoiCatsXPoisXNotesXGetIconIndex(int handle, int poiCatsIndex, int poisIndex, int notesIndex, Utility.JniInt returnValue);
	public static native int 	TtBaseXPoiCatsXPoisXNotesXGetLength(int handle, int poiCatsIndex, int poisIndex, Utility.JniInt returnValue);
	public static native int 	TtBaseXPoiCatsXPoisXNotesXGetSymbol(int handle, int poiCatsIndex, int poisIndex, int notesIndex, Utility.JniInt returnValue);
	public static native int 	TtBaseXPoiCatsXPoisXNotesXGetText(int handle, int poiCatsIndex, int poisIndex, int notesIndex, Utility.JniInt returnValue);
	public static native int 	TtBaseXPoiCatsXPoisXNotesXGetTtFontChar(int handle, int poiCatsIndex, int poisIndex, int notesIndex, Utility.JniInt returnValue);
	public static native int 	TtBaseXPoiCatsXPoisXVehiclesXGetFlags(int handle, int poiCatsIndex, int poisIndex, int vehiclesIndex, Utility.JniInt returnValue);
	public static native int 	TtBaseXPoiCatsXPoisXVehiclesXGetLength(int handle, int poiCatsIndex, int poisIndex, Utility.JniInt returnValue);
	public static native int 	TtBaseXPoiCatsXPoisXVehiclesXGetTnsTag(int handle, int poiCatsIndex, int poisIndex, int vehiclesIndex, Utility.JniInt returnValue);
	public static native int 	TtBaseXPoiCatsXPoisXVehiclesXGetVehicleInd(int handle, int poiCatsIndex, int poisIndex, int vehiclesIndex, Utility.JniInt returnValue);
	/**
	 * ZoomLevels entries sit under a POI, so both its category index and its POI index come before
	 * zoomLevelsIndex.
	 */
	public static native int 	TtBaseXPoiCatsXPoisXZoomLevelsXGetLength(int handle, int poiCatsIndex, int poisIndex, Utility.JniInt returnValue);
	public static native int 	TtBaseXPoiCatsXPoisXZoomLevelsXGetZoomLevel(int handle, int poiCatsIndex, int poisIndex, int zoomLevelsIndex, Utility.JniInt returnValue);
	/**
	 * Stops form a second tree: RideEdges add rideEdgesIndex under stopsIndex, and LinePoints add
	 * linePointsIndex under both.
	 */
	public static native int 	TtBaseXStopsXGetFlags(int handle, int stopsIndex, Utility.JniInt returnValue);
	public static native int 	TtBaseXStopsXGetLength(int handle, Utility.JniInt returnValue);
	public static native int 	TtBaseXStopsXGetPoiCatInd(int handle, int stopsIndex, Utility.JniInt returnValue);
	public static native int 	TtBaseXStopsXGetPoiInd(int handle, int stopsIndex, Utility.JniInt returnValue);
	public static native int 	TtBaseXStopsXGetStationPoi(int handle, int stopsIndex, Utility.JniInt returnValue);
	public static native int 	TtBaseXStopsXRideEdgesXGetDistance(int handle, int stopsIndex, int rideEdgesIndex, Utility.JniInt returnValue);
	public static native int 	TtBaseXStopsXRideEdgesXGetLength(int handle, int stopsIndex, Utility.JniInt returnValue);
	public static native int 	TtBaseXStopsXRideEdgesXGetStopToIndex(int handle, int stopsIndex, int rideEdgesIndex, Utility.JniInt returnValue);
	/**
	 * Latitude and longitude are each delivered as an int in a JniInt, so coordinates cross the
	 * boundary without a floating-point type.
	 */
	public static native int 	TtBaseXStopsXRideEdgesXLinePointsXGetLatitude(int handle, int stopsIndex, int rideEdgesIndex, int linePointsIndex, Utility.JniInt returnValue);
	public static native int 	TtBaseXStopsXRideEdgesXLinePointsXGetLength(int handle, int stopsIndex, int rideEdgesIndex, Utility.JniInt returnValue);
	public static native int 	TtBaseXStopsXRideEdgesXLinePointsXGetLongitude(int handle, int stopsIndex, int rideEdgesIndex, int linePointsIndex, Utility.JniInt returnValue);
	/**
	 * GetAttr and GetTag index by positionIndex, and GetAttr also by styleIndex, while GetId uses
	 * tripNameStylesIndex and TripNameStylesXGetLength takes no index.
	 */
	public static native int 	TtBaseXTripNameStylesXGetAttr(int handle, int positionIndex, int styleIndex, Utility.JniInt returnValue);
	public static native int 	TtBaseXTripNameStylesXGetId(int handle, int tripNameStylesIndex, Utility.JniInt returnValue);
	public static native int 	TtBaseXTripNameStylesXGetLength(int handle, Utility.JniInt returnValue);
	public static native int 	TtBaseXTripNameStylesXGetTag(int handle, int positionIndex, Utility.JniInt returnValue);
	public static native int 	TtBaseXTripNameStylesXGetTagByCaseInd(int handle, int positionIndex, Utility.JniInt returnValue);
	/**
	 * Name generation for vehicle categories and vehicles takes a classCodesIndex as well as the
	 * item index and tripNameStyleInd.
	 */
	public static native int 	TtBaseXVehicleCatsXGenerateName(int handle, int vehicleCatsIndex, int classCodesIndex, int tripNameStyleInd, Utility.JniInt returnValue);
	public static native int 	TtBaseXVehicleCatsXGetCategory(int handle, int vehicleCatsIndex, Utility.JniInt returnValue);
	public static native int 	TtBaseXVehicleCatsXGetCategoryId(int handle, int vehicleCatsIndex, Utility.JniInt returnValue);
	public static native int 	TtBaseXVehicleCatsXGetColor(int handle, int vehicleCatsIndex, Utility.JniInt returnValue);
	public static native int 	TtBaseXVehicleCatsXGetIconIndex(int handle, int vehicleCatsIndex, Utility.JniInt returnValue);
	public static native int 	TtBaseXVehicleCatsXGetId(int handle, int vehicleCatsIndex, Utility.JniInt returnValue);
	public static native int 	TtBaseXVehicleCatsXGetLength(int handle, Utility.JniInt returnValue);
	public static native int 	TtBaseXVehicleCatsXGetOrderKey(int handle, int vehicleCatsIndex, Utility.JniInt returnValue);
	public static native int 	TtBaseXVehicleCatsXGetTripNameStyleInd(int handle, int vehicleCatsIndex, int tripNameStyleInd, Utility.JniInt returnValue);
	public static native int 	TtBaseXVehiclesXGenerateName(int handle, int vehiclesIndex, int classCodesIndex, int tripNameStyleInd, Utility.JniInt returnValue);
	public static native int 	TtBaseXVehiclesXGenerateVehPath(int handle, int vehiclesIndex, Utility.JniInt returnValue);
	public static native int 	TtBaseXVehiclesXGetId(int handle, int vehiclesIndex, Utility.JniInt returnValue);
	/**
	 * GetIntermLine is addressed by three indexes: vehiclesIndex, stopPairsIndex and
	 * scheduleTimesIndex.
	 */
	public static native int 	TtBaseXVehiclesXGetIntermLine(int handle, int vehiclesIndex, int stopPairsIndex, int scheduleTimesIndex, Utility.JniInt returnValue);
	public static native int 	TtBaseXVehiclesXGetLength(int handle, Utility.JniInt returnValue);
	public static native int 	TtBaseXVehiclesXGetTripNameStyleInd(int handle, int vehiclesIndex, int tripNameStyleInd, Utility.JniInt returnValue);
	public static native int 	TtBaseXVehiclesXGetVehicleCatIndex(int handle, int vehiclesIndex, Utility.JniInt returnValue);
}
