/*
 * Turns status-code calls from the statically imported ImpCommon functions into ordinary Java
 * return values, grouped into nested static classes. Each method creates a fresh JniInt or
 * JniBoolean holder and passes it as the last argument. When the call returns anything other than
 * zero, the method throws a RuntimeException with no message; otherwise it returns the holder's
 * value. Objects on the other side are known only by int handles: create methods produce them,
 * getters take them as the first argument, and dispose methods hand them back. Count and at-index
 * pairs let a caller walk collections, and many getters return handles that another wrapper class
 * reads.
 */
package com.bellenor.tt.cg.an.wrp;

import static com.bellenor.tt.cg.an.imp.ImpCommon.*;

import com.bellenor.tt.cg.an.imp.Utility.JniBoolean;
import com.bellenor.tt.cg.an.imp.Utility.JniInt;

/**
 * Holds no fields, so nothing is constructed. Calls depend on one another only through the int
 * handles a caller keeps and passes back in.
 */
public class WrpCommon {

	/**
	 * A trip handle is built from a ttComp handle and a trip index, and both inputs can be read
	 * back from the handle.
	 */
	public static class WrpTrip {

		/**
		 * Passes both arguments straight through, with no range check on tripIndex here. A
		 * rejected index therefore shows up only as the RuntimeException. On success it returns
		 * the handle that dispose, getTtComp and getTripIndex take.
		 */
		public static int create(int ttCompPtr, int tripIndex) {
			// A new holder per call means no two calls share an output slot. The value is read
			// only after the status check, so a failed call never returns whatever the holder
			// contained.
			JniInt outTripPtr = new JniInt();
			if (TripXCreate(ttCompPtr, tripIndex, outTripPtr) !=0)
				throw new RuntimeException();
			return outTripPtr.value;
		}

		/**
		 * The status is the only result, and it is turned into an exception rather than returned.
		 * A caller that wants to carry on after a failed dispose must catch RuntimeException
		 * itself.
		 */
		public static void dispose(int tripPtr) {
			if (TripXDispose(tripPtr) !=0)
				throw new RuntimeException();
		}

		/**
		 * The holder is named as a CPtr, so the result is a handle to be passed to other calls,
		 * not a number to compute with.
		 */
		public static int getTtComp(int tripPtr) {
			JniInt outTtCompCPtr = new JniInt();
			if (TripXGetTtComp(tripPtr, outTtCompCPtr) !=0)
				throw new RuntimeException();
			return outTtCompCPtr.value;
		}

		public static int getTripIndex(int tripPtr) {
			JniInt outTripIndex = new JniInt();
			if (TripXGetTripIndex(tripPtr, outTripIndex) !=0)
				throw new RuntimeException();
			return outTripIndex.value;
		}

	}

	/**
	 * Has no create or dispose. The handles its getters take are the values returned by
	 * WrpVehStopDir.getVehStopPathAt.
	 */
	public static class WrpVehStopPath {

		public static int getVehStopPathInd(int vehStopPathPtr) {
			JniInt outVehStopPathInd = new JniInt();
			if (VehStopPathXGetVehStopPathInd(vehStopPathPtr, outVehStopPathInd) !=0)
				throw new RuntimeException();
			return outVehStopPathInd.value;
		}

		/**
		 * The offset comes back as a raw int, exactly as the called function wrote it. Any
		 * arithmetic with it is left to the caller.
		 */
		public static int getVehStopDirIndOffset(int vehStopPathPtr) {
			JniInt outVehStopDirIndOffset = new JniInt();
			if (VehStopPathXGetVehStopDirIndOffset(vehStopPathPtr, outVehStopDirIndOffset) !=0)
				throw new RuntimeException();
			return outVehStopDirIndOffset.value;
		}

		/**
		 * Together with getStopToInd, this returns the two stop indexes at the ends of the path.
		 * Both are plain ints, not stop handles, so they need WrpStop.create to become handles.
		 */
		public static int getStopFromInd(int vehStopPathPtr) {
			JniInt outStopFromInd = new JniInt();
			if (VehStopPathXGetStopFromInd(vehStopPathPtr, outStopFromInd) !=0)
				throw new RuntimeException();
			return outStopFromInd.value;
		}

		public static int getStopToInd(int vehStopPathPtr) {
			JniInt outStopToInd = new JniInt();
			if (VehStopPathXGetStopToInd(vehStopPathPtr, outStopToInd) !=0)
				throw new RuntimeException();
			return outStopToInd.value;
		}

	}

	/**
	 * Its handles come from WrpVehPathDir.getVehStopDirAt. Besides three index getters, it offers
	 * a count/at pair over its stop-path handles.
	 */
	public static class WrpVehStopDir {

		public static int getVehStopInd(int vehStopDirPtr) {
			JniInt outVehStopInd = new JniInt();
			if (VehStopDirXGetVehStopInd(vehStopDirPtr, outVehStopInd) !=0)
				throw new RuntimeException();
			return outVehStopInd.value;
		}

		public static int getPoiCatInd(int vehStopDirPtr) {
			JniInt outPoiCatInd = new JniInt();
			if (VehStopDirXGetPoiCatInd(vehStopDirPtr, outPoiCatInd) !=0)
				throw new RuntimeException();
			return outPoiCatInd.value;
		}

		public static int getPoiInd(int vehStopDirPtr) {
			JniInt outPoiInd = new JniInt();
			if (VehStopDirXGetPoiInd(vehStopDirPtr, outPoiInd) !=0)
				throw new RuntimeException();
			return outPoiInd.value;
		}

		/**
		 * The Java side never compares the index given to getVehStopPathAt against this count. A
		 * caller looping over the paths must use it as the bound itself, for example indexes 0, 1
		 * and 2 when this returns 3.
		 */
		public static int getVehStopPathCount(int vehStopDirPtr) {
			JniInt outVehStopPathCount = new JniInt();
			if (VehStopDirXGetVehStopPathCount(vehStopDirPtr, outVehStopPathCount) !=0)
				throw new RuntimeException();
			return outVehStopPathCount.value;
		}

		/**
		 * Returns a handle, not an index, and that handle is what WrpVehStopPath's getters expect.
		 * vehStopPathInd is forwarded unchanged.
		 */
		public static int getVehStopPathAt(int vehStopDirPtr, int vehStopPathInd) {
			JniInt outVehStopPathCPtr = new JniInt();
			if (VehStopDirXGetVehStopPathAt(vehStopDirPtr, vehStopPathInd, outVehStopPathCPtr) !=0)
				throw new RuntimeException();
			return outVehStopPathCPtr.value;
		}

	}

	/**
	 * The middle of a walk through a vehicle path. WrpVehPath yields handles for this class, this
	 * class yields stop-direction handles, and each of those yields stop-path handles.
	 */
	public static class WrpVehPathDir {

		public static int getVehStopDirCount(int vehPathDirPtr) {
			JniInt outVehStopDirCount = new JniInt();
			if (VehPathDirXGetVehStopDirCount(vehPathDirPtr, outVehStopDirCount) !=0)
				throw new RuntimeException();
			return outVehStopDirCount.value;
		}

		/**
		 * Like the other at-index getters, this forwards the index without a check. An index the
		 * called function rejects appears only as the RuntimeException.
		 */
		public static int getVehStopDirAt(int vehPathDirPtr, int vehStopDirInd) {
			JniInt outVehStopDirCPtr = new JniInt();
			if (VehPathDirXGetVehStopDirAt(vehPathDirPtr, vehStopDirInd, outVehStopDirCPtr) !=0)
				throw new RuntimeException();
			return outVehStopDirCPtr.value;
		}

	}

	/**
	 * Has dispose but no create, so its handles are made elsewhere. getVehPathFw and getVehPathBw
	 * each return a separate handle that is read with WrpVehPathDir.
	 */
	public static class WrpVehPath {

		public static void dispose(int vehPathPtr) {
			if (VehPathXDispose(vehPathPtr) !=0)
				throw new RuntimeException();
		}

		public static int getVehInd(int vehPathPtr) {
			JniInt outVehInd = new JniInt();
			if (VehPathXGetVehInd(vehPathPtr, outVehInd) !=0)
				throw new RuntimeException();
			return outVehInd.value;
		}

		/**
		 * The holder is named as a CPtr, so the result is a handle for WrpVehPathDir and not a
		 * count or index.
		 */
		public static int getVehPathFw(int vehPathPtr) {
			JniInt outVehPathFwCPtr = new JniInt();
			if (VehPathXGetVehPathFw(vehPathPtr, outVehPathFwCPtr) !=0)
				throw new RuntimeException();
			return outVehPathFwCPtr.value;
		}

		public static int getVehPathBw(int vehPathPtr) {
			JniInt outVehPathBwCPtr = new JniInt();
			if (VehPathXGetVehPathBw(vehPathPtr, outVehPathBwCPtr) !=0)
				throw new RuntimeException();
			return outVehPathBwCPtr.value;
		}

	}

	/**
	 * Same create, dispose and read-back shape as WrpTrip, keyed by a ttBase handle and a vehicle
	 * index.
	 */
	public static class WrpVehicle {

		public static int create(int ttBasePtr, int vehicleIndex) {
			JniInt outVehiclePtr = new JniInt();
			if (VehicleXCreate(ttBasePtr, vehicleIndex, outVehiclePtr) !=0)
				throw new RuntimeException();
			return outVehiclePtr.value;
		}

		public static void dispose(int vehiclePtr) {
			if (VehicleXDispose(vehiclePtr) !=0)
				throw new RuntimeException();
		}

		public static int getTtBase(int vehiclePtr) {
			JniInt outTtBaseCPtr = new JniInt();
			if (VehicleXGetTtBase(vehiclePtr, outTtBaseCPtr) !=0)
				throw new RuntimeException();
			return outTtBaseCPtr.value;
		}

		public static int getVehicleIndex(int vehiclePtr) {
			JniInt outVehicleIndex = new JniInt();
			if (VehicleXGetVehicleIndex(vehiclePtr, outVehicleIndex) !=0)
				throw new RuntimeException();
			return outVehicleIndex.value;
		}

	}

	/**
	 * Mirrors WrpVehicle exactly, except the index given to create is a vehicle-category index.
	 */
	public static class WrpVehicleCat {

		public static int create(int ttBasePtr, int vehicleCatIndex) {
			JniInt outVehicleCatPtr = new JniInt();
			if (VehicleCatXCreate(ttBasePtr, vehicleCatIndex, outVehicleCatPtr) !=0)
				throw new RuntimeException();
			return outVehicleCatPtr.value;
		}

		public static void dispose(int vehicleCatPtr) {
			if (VehicleCatXDispose(vehicleCatPtr) !=0)
				throw new RuntimeException();
		}

		public static int getTtBase(int vehicleCatPtr) {
			JniInt outTtBaseCPtr = new JniInt();
			if (VehicleCatXGetTtBase(vehicleCatPtr, outTtBaseCPtr) !=0)
				throw new RuntimeException();
			return outTtBaseCPtr.value;
		}

		public static int getVehicleCatIndex(int vehicleCatPtr) {
			JniInt outVehicleCatIndex = new JniInt();
			if (VehicleCatXGetVehicleCatIndex(vehicleCatPtr, outVehicleCatIndex) !=0)
				throw new RuntimeException();
			return outVehicleCatIndex.value;
		}

	}

	/**
	 * Built from a group-poi handle alone. Its notes are then reached through the count/at pair,
	 * whose results are handles read with WrpPoiNote.
	 */
	public static class WrpGroupPoiNote {

		public static int create(int groupPoiPtr) {
			JniInt outGroupPoiNotePtr = new JniInt();
			if (GroupPoiNoteXCreate(groupPoiPtr, outGroupPoiNotePtr) !=0)
				throw new RuntimeException();
			return outGroupPoiNotePtr.value;
		}

		public static void dispose(int groupPoiNotePtr) {
			if (GroupPoiNoteXDispose(groupPoiNotePtr) !=0)
				throw new RuntimeException();
		}

		public static int getPoiNoteCount(int groupPoiNotePtr) {
			JniInt outPoiNoteCount = new JniInt();
			if (GroupPoiNoteXGetPoiNoteCount(groupPoiNotePtr, outPoiNoteCount) !=0)
				throw new RuntimeException();
			return outPoiNoteCount.value;
		}

		/**
		 * groupPoiNoteIndex is forwarded unchanged. getPoiNoteCount is the only bound a caller has
		 * for it.
		 */
		public static int getPoiNoteAt(int groupPoiNotePtr, int groupPoiNoteIndex) {
			JniInt outPoiNoteCPtr = new JniInt();
			if (GroupPoiNoteXGetPoiNoteAt(groupPoiNotePtr, groupPoiNoteIndex, outPoiNoteCPtr) !=0)
				throw new RuntimeException();
			return outPoiNoteCPtr.value;
		}

	}

	/**
	 * Has only getters. getGroupPoiPtr returns a handle for WrpGroupPoi, and the time span and
	 * distance come back as raw ints with no conversion here.
	 */
	public static class WrpGroupPoiWithTransfer {

		public static int getGroupPoiPtr(int groupPoiWithTransferPtr) {
			JniInt outGroupPoiCPtr = new JniInt();
			if (GroupPoiWithTransferXGetGroupPoiPtr(groupPoiWithTransferPtr, outGroupPoiCPtr) !=0)
				throw new RuntimeException();
			return outGroupPoiCPtr.value;
		}

		public static int getTimeSpan32(int groupPoiWithTransferPtr) {
			JniInt outTimeSpan32 = new JniInt();
			if (GroupPoiWithTransferXGetTimeSpan32(groupPoiWithTransferPtr, outTimeSpan32) !=0)
				throw new RuntimeException();
			return outTimeSpan32.value;
		}

		public static int getDistance(int groupPoiWithTransferPtr) {
			JniInt outDistance = new JniInt();
			if (GroupPoiWithTransferXGetDistance(groupPoiWithTransferPtr, outDistance) !=0)
				throw new RuntimeException();
			return outDistance.value;
		}

	}

	/**
	 * dispose and the getters here take a group-poi handle. The two nested classes add create
	 * methods that start from different base handles.
	 */
	public static class WrpGroupPoi {

		public static void dispose(int groupPoiPtr) {
			if (GroupPoiXDispose(groupPoiPtr) !=0)
				throw new RuntimeException();
		}

		public static int getId(int groupPoiPtr) {
			JniInt outId = new JniInt();
			if (GroupPoiXGetId(groupPoiPtr, outId) !=0)
				throw new RuntimeException();
			return outId.value;
		}

		public static int getPoisCount(int groupPoiPtr) {
			JniInt outPoiCount = new JniInt();
			if (GroupPoiXGetPoisCount(groupPoiPtr, outPoiCount) !=0)
				throw new RuntimeException();
			return outPoiCount.value;
		}

		/**
		 * Pairs with getPoisCount. The returned value is a poi handle, readable with WrpPoi's
		 * getters.
		 */
		public static int getPoiAt(int groupPoiPtr, int index) {
			JniInt outPoiCPtr = new JniInt();
			if (GroupPoiXGetPoiAt(groupPoiPtr, index, outPoiCPtr) !=0)
				throw new RuntimeException();
			return outPoiCPtr.value;
		}

		/**
		 * Returns the type as an int code and leaves it unmapped. Callers compare the raw number
		 * themselves.
		 */
		public static int getGroupPoiType(int groupPoiPtr) {
			JniInt outGroupPoiType = new JniInt();
			if (GroupPoiXGetGroupPoiType(groupPoiPtr, outGroupPoiType) !=0)
				throw new RuntimeException();
			return outGroupPoiType.value;
		}

		/**
		 * Creates a group-poi handle from a groupBase handle and a poi id. getGroupBase returns
		 * that groupBase handle again.
		 */
		public static class WrpGroupPoiGroup {

			public static int create(int groupBasePtr, int poiId) {
				JniInt outGroupPoiGroupPtr = new JniInt();
				if (GroupPoiXGroupPoiGroupXCreate(groupBasePtr, poiId, outGroupPoiGroupPtr) !=0)
					throw new RuntimeException();
				return outGroupPoiGroupPtr.value;
			}

			public static int getGroupBase(int groupPoiGroupPtr) {
				JniInt outGroupBaseCPtr = new JniInt();
				if (GroupPoiXGroupPoiGroupXGetGroupBase(groupPoiGroupPtr, outGroupBaseCPtr) !=0)
					throw new RuntimeException();
				return outGroupBaseCPtr.value;
			}

		}

		/**
		 * Same shape as WrpGroupPoiGroup, but the base is a ttBase handle.
		 */
		public static class WrpGroupPoiTt {

			public static int create(int ttBasePtr, int poiId) {
				JniInt outGroupPoiTtPtr = new JniInt();
				if (GroupPoiXGroupPoiTtXCreate(ttBasePtr, poiId, outGroupPoiTtPtr) !=0)
					throw new RuntimeException();
				return outGroupPoiTtPtr.value;
			}

			public static int getTtBase(int groupPoiTtPtr) {
				JniInt outTtBaseCPtr = new JniInt();
				if (GroupPoiXGroupPoiTtXGetTtBase(groupPoiTtPtr, outTtBaseCPtr) !=0)
					throw new RuntimeException();
				return outTtBaseCPtr.value;
			}

		}

	}

	/**
	 * The two constructors differ in which function they call and in whether the span argument is
	 * named timeSpan or timeSpan32. getTimeSpan and getTimeSpan32 mirror that split, and all three
	 * numbers are forwarded unchanged.
	 */
	public static class WrpStopWithTransfer {

		public static int create(int stopPtr, int timeSpan, int distance) {
			JniInt outStopWithTransferPtr = new JniInt();
			if (StopWithTransferXCreate(stopPtr, timeSpan, distance, outStopWithTransferPtr) !=0)
				throw new RuntimeException();
			return outStopWithTransferPtr.value;
		}

		/**
		 * Calls StopWithTransferXCreate2 in place of StopWithTransferXCreate. Nothing on the Java
		 * side converts between the two span arguments.
		 */
		public static int create2(int stopPtr, int timeSpan32, int distance) {
			JniInt outStopWithTransferPtr = new JniInt();
			if (StopWithTransferXCreate2(stopPtr, timeSpan32, distance, outStopWithTransferPtr) !=0)
				throw new RuntimeException();
			return outStopWithTransferPtr.value;
		}

		public static void dispose(int stopWithTransferPtr) {
			if (StopWithTransferXDispose(stopWithTransferPtr) !=0)
				throw new RuntimeException();
		}

		/**
		 * Returns the stop handle passed to create, which WrpStop's getters can read.
		 */
		public static int getStopPtr(int stopWithTransferPtr) {
			JniInt outStopCPtr = new JniInt();
			if (StopWithTransferXGetStopPtr(stopWithTransferPtr, outStopCPtr) !=0)
				throw new RuntimeException();
			return outStopCPtr.value;
		}

		public static int getTimeSpan(int stopWithTransferPtr) {
			JniInt outTimeSpan = new JniInt();
			if (StopWithTransferXGetTimeSpan(stopWithTransferPtr, outTimeSpan) !=0)
				throw new RuntimeException();
			return outTimeSpan.value;
		}

		public static int getTimeSpan32(int stopWithTransferPtr) {
			JniInt outTimeSpan32 = new JniInt();
			if (StopWithTransferXGetTimeSpan32(stopWithTransferPtr, outTimeSpan32) !=0)
				throw new RuntimeException();
			return outTimeSpan32.value;
		}

		public static int getDistance(int stopWithTransferPtr) {
			JniInt outDistance = new JniInt();
			if (StopWithTransferXGetDistance(stopWithTransferPtr, outDistance) !=0)
				throw new RuntimeException();
			return outDistance.value;
		}

	}

	/**
	 * Same create, dispose and read-back shape as WrpTrip, keyed by a ttBase handle and a stop
	 * index.
	 */
	public static class WrpStop {

		public static int create(int ttBasePtr, int stopIndex) {
			JniInt outStopPtr = new JniInt();
			if (StopXCreate(ttBasePtr, stopIndex, outStopPtr) !=0)
				throw new RuntimeException();
			return outStopPtr.value;
		}

		public static void dispose(int stopPtr) {
			if (StopXDispose(stopPtr) !=0)
				throw new RuntimeException();
		}

		public static int getTtBase(int stopPtr) {
			JniInt outTtBaseCPtr = new JniInt();
			if (StopXGetTtBase(stopPtr, outTtBaseCPtr) !=0)
				throw new RuntimeException();
			return outTtBaseCPtr.value;
		}

		public static int getStopIndex(int stopPtr) {
			JniInt outStopIndex = new JniInt();
			if (StopXGetStopIndex(stopPtr, outStopIndex) !=0)
				throw new RuntimeException();
			return outStopIndex.value;
		}

	}

	/**
	 * Read-only. Its handles come from WrpGroupPoiNote.getPoiNoteAt, and the four getters return
	 * the ttBase handle plus the three indexes stored for the note.
	 */
	public static class WrpPoiNote {

		public static int getTtBase(int poiNotePtr) {
			JniInt outTtBaseCPtr = new JniInt();
			if (PoiNoteXGetTtBase(poiNotePtr, outTtBaseCPtr) !=0)
				throw new RuntimeException();
			return outTtBaseCPtr.value;
		}

		public static int getPoiCatIndex(int poiNotePtr) {
			JniInt outPoiCatIndex = new JniInt();
			if (PoiNoteXGetPoiCatIndex(poiNotePtr, outPoiCatIndex) !=0)
				throw new RuntimeException();
			return outPoiCatIndex.value;
		}

		public static int getPoiIndex(int poiNotePtr) {
			JniInt outPoiIndex = new JniInt();
			if (PoiNoteXGetPoiIndex(poiNotePtr, outPoiIndex) !=0)
				throw new RuntimeException();
			return outPoiIndex.value;
		}

		public static int getPoiNoteIndex(int poiNotePtr) {
			JniInt outPoiNoteIndex = new JniInt();
			if (PoiNoteXGetPoiNoteIndex(poiNotePtr, outPoiNoteIndex) !=0)
				throw new RuntimeException();
			return outPoiNoteIndex.value;
		}

	}

	/**
	 * A poi is addressed by a poi-category index and a poi index. Both are passed to create and
	 * can be read back, together with the ttBase handle.
	 */
	public static class WrpPoi {

		public static int create(int ttBasePtr, int poiCatIndex, int poiIndex) {
			JniInt outPoiPtr = new JniInt();
			if (PoiXCreate(ttBasePtr, poiCatIndex, poiIndex, outPoiPtr) !=0)
				throw new RuntimeException();
			return outPoiPtr.value;
		}

		public static void dispose(int poiPtr) {
			if (PoiXDispose(poiPtr) !=0)
				throw new RuntimeException();
		}

		public static int getTtBase(int poiPtr) {
			JniInt outTtBaseCPtr = new JniInt();
			if (PoiXGetTtBase(poiPtr, outTtBaseCPtr) !=0)
				throw new RuntimeException();
			return outTtBaseCPtr.value;
		}

		public static int getPoiCatIndex(int poiPtr) {
			JniInt outPoiCatIndex = new JniInt();
			if (PoiXGetPoiCatIndex(poiPtr, outPoiCatIndex) !=0)
				throw new RuntimeException();
			return outPoiCatIndex.value;
		}

		public static int getPoiIndex(int poiPtr) {
			JniInt outPoiIndex = new JniInt();
			if (PoiXGetPoiIndex(poiPtr, outPoiIndex) !=0)
				throw new RuntimeException();
			return outPoiIndex.value;
		}

	}

	/**
	 * Base getters for any location handle. getCenterLocPoint returns a handle read with
	 * WrpLocPoint, and getLocationType returns an int code left unmapped.
	 */
	public static class WrpLocation {

		public static void dispose(int locationPtr) {
			if (LocationXDispose(locationPtr) !=0)
				throw new RuntimeException();
		}

		public static int getCenterLocPoint(int locationPtr) {
			JniInt outCenterLocPointPtr = new JniInt();
			if (LocationXGetCenterLocPoint(locationPtr, outCenterLocPointPtr) !=0)
				throw new RuntimeException();
			return outCenterLocPointPtr.value;
		}

		public static int getLocationType(int locationPtr) {
			JniInt outLocationType = new JniInt();
			if (LocationXGetLocationType(locationPtr, outLocationType) !=0)
				throw new RuntimeException();
			return outLocationType.value;
		}

		public static class WrpLocPolygon {

			/**
			 * The length travels separately from the array and is not compared with
			 * locPointPtrs.length here, so callers keep the two in step. For example, pass 4 with
			 * an array of four point handles from WrpLocPoint.create.
			 */
			public static int create(int[] locPointPtrs, int locPointPtrsLength) {
				JniInt outLocPolygonPtr = new JniInt();
				if (LocationXLocPolygonXCreate(locPointPtrs, locPointPtrsLength, outLocPolygonPtr) !=0)
					throw new RuntimeException();
				return outLocPolygonPtr.value;
			}

			public static int getLocPointsCount(int locPolygonPtr) {
				JniInt outLocPointsCount = new JniInt();
				if (LocationXLocPolygonXGetLocPointsCount(locPolygonPtr, outLocPointsCount) !=0)
					throw new RuntimeException();
				return outLocPointsCount.value;
			}

			/**
			 * Walks the polygon's points by index, with getLocPointsCount as the bound. Each
			 * result is a point handle, not coordinates.
			 */
			public static int getLocPointAt(int locPolygonPtr, int index) {
				JniInt outLocPointCPtr = new JniInt();
				if (LocationXLocPolygonXGetLocPointAt(locPolygonPtr, index, outLocPointCPtr) !=0)
					throw new RuntimeException();
				return outLocPointCPtr.value;
			}

		}

		public static class WrpLocLine {

			/**
			 * Same construction rule as WrpLocPolygon.create: the array holds point handles, and
			 * the length argument must match how many of them are meant.
			 */
			public static int create(int[] locPointPtrs, int locPointPtrsLength) {
				JniInt outLocLinePtr = new JniInt();
				if (LocationXLocLineXCreate(locPointPtrs, locPointPtrsLength, outLocLinePtr) !=0)
					throw new RuntimeException();
				return outLocLinePtr.value;
			}

			public static int getLocPointsCount(int locLinePtr) {
				JniInt outLocPointsCount = new JniInt();
				if (LocationXLocLineXGetLocPointsCount(locLinePtr, outLocPointsCount) !=0)
					throw new RuntimeException();
				return outLocPointsCount.value;
			}

			public static int getLocPointAt(int locLinePtr, int index) {
				JniInt outLocPointCPtr = new JniInt();
				if (LocationXLocLineXGetLocPointAt(locLinePtr, index, outLocPointCPtr) !=0)
					throw new RuntimeException();
				return outLocPointCPtr.value;
			}

		}

		public static class WrpLocPoint {

			/**
			 * Latitude and longitude are ints forwarded unchanged. No scaling or range check
			 * happens here, and the getters return the same raw ints.
			 */
			public static int create(int latitude, int longitude) {
				JniInt outLocPointPtr = new JniInt();
				if (LocationXLocPointXCreate(latitude, longitude, outLocPointPtr) !=0)
					throw new RuntimeException();
				return outLocPointPtr.value;
			}

			public static int getLatitude(int locPointPtr) {
				JniInt outLatitude = new JniInt();
				if (LocationXLocPointXGetLatitude(locPointPtr, outLatitude) !=0)
					throw new RuntimeException();
				return outLatitude.value;
			}

			public static int getLongitude(int locPointPtr) {
				JniInt outLongitude = new JniInt();
				if (LocationXLocPointXGetLongitude(locPointPtr, outLongitude) !=0)
					throw new RuntimeException();
				return outLongitude.value;
			}

		}

	}

	/**
	 * Dates go in and come out as plain ints. This class never turns them into Java date types.
	 */
	public static class WrpCalendar {

		public static void dispose(int calendarPtr) {
			if (CalendarXDispose(calendarPtr) !=0)
				throw new RuntimeException();
		}

		/**
		 * getFirstDate and getLastDate each return one raw int date read from the calendar handle.
		 */
		public static int getFirstDate(int calendarPtr) {
			JniInt outFirstDate = new JniInt();
			if (CalendarXGetFirstDate(calendarPtr, outFirstDate) !=0)
				throw new RuntimeException();
			return outFirstDate.value;
		}

		public static int getLastDate(int calendarPtr) {
			JniInt outLastDate = new JniInt();
			if (CalendarXGetLastDate(calendarPtr, outLastDate) !=0)
				throw new RuntimeException();
			return outLastDate.value;
		}

		/**
		 * The only method here that uses JniBoolean, so it returns a Java boolean. A nonzero
		 * status still throws instead of returning false, so a false result always comes from a
		 * call that succeeded.
		 */
		public static boolean getIsValidOn(int calendarPtr, int date) {
			JniBoolean isValid = new JniBoolean();
			if (CalendarXGetIsValidOn(calendarPtr, date, isValid) !=0)
				throw new RuntimeException();
			return isValid.value;
		}

		/**
		 * Takes a starting date and returns an int. Nothing here converts it; the holder name
		 * dateNoteMs is kept as it stands.
		 */
		public static int getDateNote(int calendarPtr, int fromDate) {
			JniInt dateNoteMs = new JniInt();
			if (CalendarXGetDateNote(calendarPtr, fromDate, dateNoteMs) !=0)
				throw new RuntimeException();
			return dateNoteMs.value;
		}

	}

	/**
	 * An MString handle is assembled from translation handles and read back in two ways: by
	 * position through the count/at pair, or by language index.
	 */
	public static class WrpMString {

		/**
		 * As with the location constructors, translationPtrsLength is sent separately and not
		 * checked against the array. For example, pass 2 with two handles from
		 * WrpTranslation.create.
		 */
		public static int create(int[] translationPtrs, int translationPtrsLength) {
			JniInt outMStringPtr = new JniInt();
			if (MStringXCreate(translationPtrs, translationPtrsLength, outMStringPtr) !=0)
				throw new RuntimeException();
			return outMStringPtr.value;
		}

		public static void dispose(int mStringPtr) {
			if (MStringXDispose(mStringPtr) !=0)
				throw new RuntimeException();
		}

		public static int getTranslationsCount(int mStringPtr) {
			JniInt outTranslationsCount = new JniInt();
			if (MStringXGetTranslationsCount(mStringPtr, outTranslationsCount) !=0)
				throw new RuntimeException();
			return outTranslationsCount.value;
		}

		/**
		 * Selects by position, whereas getTranslationByLang selects by language index. Both return
		 * a translation handle for WrpTranslation.
		 */
		public static int getTranslationAt(int mStringPtr, int translationIndex) {
			JniInt translationCPtr = new JniInt();
			if (MStringXGetTranslationAt(mStringPtr, translationIndex, translationCPtr) !=0)
				throw new RuntimeException();
			return translationCPtr.value;
		}

		public static int getTranslationByLang(int mStringPtr, int langIndex) {
			JniInt translationCPtr = new JniInt();
			if (MStringXGetTranslationByLang(mStringPtr, langIndex, translationCPtr) !=0)
				throw new RuntimeException();
			return translationCPtr.value;
		}

		/**
		 * Returns a string handle rather than a translation handle, so the result goes to
		 * WrpString, as does getDefaultString's.
		 */
		public static int getStringInLang(int mStringPtr, int langIndex) {
			JniInt outStringCPtr = new JniInt();
			if (MStringXGetStringInLang(mStringPtr, langIndex, outStringCPtr) !=0)
				throw new RuntimeException();
			return outStringCPtr.value;
		}

		public static int getDefaultString(int mStringPtr) {
			JniInt outStringCPtr = new JniInt();
			if (MStringXGetDefaultString(mStringPtr, outStringCPtr) !=0)
				throw new RuntimeException();
			return outStringCPtr.value;
		}

	}

	/**
	 * Pairs a language index with a string handle from WrpString.create. getString returns that
	 * string handle again, not Java text.
	 */
	public static class WrpTranslation {

		public static int create(int langIndex, int stringPtr) {
			JniInt outTranslationPtr = new JniInt();
			if (TranslationXCreate(langIndex, stringPtr, outTranslationPtr) !=0)
				throw new RuntimeException();
			return outTranslationPtr.value;
		}

		public static void dispose(int translationPtr) {
			if (TranslationXDispose(translationPtr) !=0)
				throw new RuntimeException();
		}

		public static int getLangIndex(int translationPtr) {
			JniInt outLangIndex = new JniInt();
			if (TranslationXGetLangIndex(translationPtr, outLangIndex) !=0)
				throw new RuntimeException();
			return outLangIndex.value;
		}

		public static int getString(int translationPtr) {
			JniInt outStringCPtr = new JniInt();
			if (TranslationXGetString(translationPtr, outStringCPtr) !=0)
				throw new RuntimeException();
			return outStringCPtr.value;
		}

	}

	/**
	 * Text crosses as byte arrays. create takes bytes plus an explicit length, and reading text
	 * back takes two calls: getStringLength to size a buffer, then getString to fill it.
	 */
	public static class WrpString {

		/**
		 * strLength is sent alongside the array and not checked against str.length here. For a
		 * 5-byte array, pass 5. How the bytes encode text is left to the caller.
		 */
		public static int create(byte[] str, int strLength) {
			JniInt outStringPtr = new JniInt();
			if (StringXCreate(str, strLength, outStringPtr) !=0)
				throw new RuntimeException();
			return outStringPtr.value;
		}

		public static void dispose(int stringPtr) {
			if (StringXDispose(stringPtr) !=0)
				throw new RuntimeException();
		}

		public static int getStringLength(int stringPtr) {
			JniInt outStringLength = new JniInt();
			if (StringXGetStringLength(stringPtr, outStringLength) !=0)
				throw new RuntimeException();
			return outStringLength.value;
		}

		/**
		 * Fills the caller's array instead of returning one, and has no holder. Size refString
		 * from getStringLength first, for example new byte[getStringLength(ptr)]. Its length is
		 * not passed as a separate argument.
		 */
		public static void getString(int stringPtr, byte[] refString) {
			if (StringXGetString(stringPtr, refString) !=0)
				throw new RuntimeException();
		}

	}

}
