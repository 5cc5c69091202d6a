/*
 * Declares static native entry points for three group object kinds. Each object lives on the
 * native side and is addressed by an int handle. A Create call fills a JniInt holder, Get calls
 * take a handle and fill a holder the same way, and a matching Dispose call takes the handle back.
 * Every method also returns its own int.
 */
package com.bellenor.tt.cg.an.imp;

public class ImpGroups {

	public static native int 	GroupBaseXCheckPoiExistsById(int handle, int index, Utility.JniBoolean returnValue);
	/**
	 * groupIdsLength is passed beside the array, so the native side receives that count rather
	 * than reading groupIds.length.
	 */
	public static native int 	GroupBaseXCreate(int ttBaseHandle, int[] groupIds, int groupIdsLength, Utility.JniInt returnValue);
	public static native int 	GroupBaseXDispose(int handle);
	public static native int 	GroupBaseXGetGroupDef(int handle, Utility.JniInt returnValue);
	public static native int 	GroupBaseXGetTtBaseAt(int handle, int index, Utility.JniInt returnValue);
	public static native int 	GroupBaseXGetTtBaseCount(int handle, Utility.JniInt returnValue);
	
	public static native int 	GroupCompXCreate(int groupBaseHandle, int[] vehicleGroups, int vehicleGroupsLength, Utility.JniInt returnValue);
	public static native int 	GroupCompXDispose(int handle);
	public static native int 	GroupCompXGetGroupBase(int handle, Utility.JniInt returnValue);
	public static native int 	GroupCompXGetTtCompAt(int handle, int index, Utility.JniInt returnValue);
	public static native int 	GroupCompXGetTtCompCount(int handle, Utility.JniInt returnValue);
	
	public static native int 	GroupDefXCreate(int[] ttDefs, int ttDefsLength, Utility.JniInt returnValue);
	public static native int 	GroupDefXDispose(int handle);
	public static native int 	GroupDefXGetTtDefAt(int handle, int index, Utility.JniInt returnValue);
	public static native int 	GroupDefXGetTtDefCount(int handle, Utility.JniInt returnValue);
}
