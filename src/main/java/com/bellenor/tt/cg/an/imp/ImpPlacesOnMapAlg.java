/*
 * Declares static native calls for a places-on-map algorithm in two variants, for its results and
 * for the places within them, all addressed by int handles and all returning ints. GetPlacesOnMap
 * takes an algorithm handle with an index, a location and a zoom level, and PmResult calls read
 * places by index. Three Dispose calls cover the algorithm, PmPlace and PmResult handles.
 */
package com.bellenor.tt.cg.an.imp;

public class ImpPlacesOnMapAlg {

	public static native int 	PlacesOnMapAlgXDispose(int handle);
	public static native int 	PlacesOnMapAlgXGetPlacesOnMap(int handle, int index, int location, int zoomLevel, Utility.JniInt returnValue);
	/**
	 * The Group variant is built from a group comp handle and ttDefs, and the Tt variant from a
	 * group base handle and vehicle groups; each passes its array length as a separate int.
	 */
	public static native int 	PlacesOnMapAlgXPlacesOnMapAlgGroupXCreate(int groupCompHandle, int[] ttDefs, int ttDefsLength, Utility.JniInt returnValue);
	public static native int 	PlacesOnMapAlgXPlacesOnMapAlgGroupXGetGroupBase(int handle, Utility.JniInt returnValue);
	public static native int 	PlacesOnMapAlgXPlacesOnMapAlgTtXCreate(int groupBaseHandle, int[] vehicleGroups, int vehicleGroupsLength, Utility.JniInt returnValue);
	public static native int 	PlacesOnMapAlgXPlacesOnMapAlgTtXGetTtBase(int handle, Utility.JniInt returnValue);
	/**
	 * Both PmPlace Create calls start from a PmResult handle, and only the CustomPlace one also
	 * takes a categoryId.
	 */
	public static native int 	PmPlaceXCustomPlaceXCreate(int pmResultHandle, int categoryId, Utility.JniInt returnValue);
	public static native int 	PmPlaceXCustomPlaceXGetLocation(int pmPlaceHandle, Utility.JniInt returnValue);
	public static native int 	PmPlaceXCustomPlaceXGetName(int pmPlaceHandle, Utility.JniInt returnValue);
	public static native int 	PmPlaceXDispose(int handle);
	public static native int 	PmPlaceXGetPmPlaceType(int handle, Utility.JniInt returnValue);
	public static native int 	PmPlaceXGroupPoiXCreate(int pmResultHandle, Utility.JniInt returnValue);
	public static native int 	PmPlaceXGroupPoiXGetGroupPoi(int pmPlaceHandle, Utility.JniInt returnValue);
	public static native int 	PmResultXDispose(int handle);
	public static native int 	PmResultXGetPlaceAt(int pmPlaceHandle, int index, Utility.JniInt returnValue);
	public static native int 	PmResultXGetPlaceIndexInParam(int handle, int index, Utility.JniInt returnValue);
	public static native int 	PmResultXGetPlacesCunt(int pmPlaceHandle, Utility.JniInt returnValue);
}
