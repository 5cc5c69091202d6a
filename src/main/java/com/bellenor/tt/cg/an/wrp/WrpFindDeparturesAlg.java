/*
 * Exposes a route-planning departures search to Java as static methods that trade plain int
 * handles with the ImpFindDeparturesAlg routines. Every method follows one pattern: allocate a
 * JniInt out holder, call the matching routine, treat any nonzero status as failure, and otherwise
 * return the value the routine wrote into the holder. Handles returned by one method are the
 * arguments of the next. For example, a place handle from WrpLocation.create goes into
 * WrpFdParams.create, whose handle goes into findDepartures, and the resulting trips are read
 * through WrpFdResult and WrpFdTrip. No state is kept on the Java side; each handle is held by the
 * caller between calls.
 */
package com.bellenor.tt.cg.an.wrp;

import com.bellenor.tt.cg.an.imp.ImpFindDeparturesAlg;
import com.bellenor.tt.cg.an.imp.Utility.JniBoolean;
import com.bellenor.tt.cg.an.imp.Utility.JniInt;

/**
 * Holds no fields and is never instantiated by its own code; the algorithm handle from create is
 * passed explicitly as the first argument to the search and paging methods.
 */
public class WrpFindDeparturesAlg {

	/**
	 * Builds the algorithm handle from groupCompPtr. For example, if the routine returns status 0
	 * and writes 42 into the holder, create returns 42; if it returns 3, a RuntimeException is
	 * thrown and the holder is discarded.
	 */
	public static int create(int groupCompPtr) {
		JniInt outFindDeparturesAlgPtr = new JniInt();
		if (ImpFindDeparturesAlg.FindDeparturesAlgXCreate(groupCompPtr,
				outFindDeparturesAlgPtr) != 0) {
			// The exception carries no message and the status value is dropped, so callers can
			// only tell that the call failed, not why.
			throw new RuntimeException();
		}
		return outFindDeparturesAlgPtr.value;
	}

	/**
	 * Passes the handle to the dispose routine; a nonzero status throws just as in create.
	 */
	public static void dispose(int findDeparturesAlgPtr) {
		if (ImpFindDeparturesAlg.FindDeparturesAlgXDispose(findDeparturesAlgPtr) != 0) {
			throw new RuntimeException();
		}
	}

	/**
	 * Takes a group base handle rather than an algorithm handle, so it can be called without going
	 * through create. The departs flag is forwarded unchanged, and the returned handle is read
	 * with WrpFdStopAroundResult.
	 */
	public static int findStopsAround1(int groupBasePtr, int fdPlacePtr, boolean departs) {
		JniInt outFdStopAroundResultPtr = new JniInt();
		if (ImpFindDeparturesAlg.FindDeparturesAlgXFindStopsAround1(groupBasePtr, fdPlacePtr, departs,
				outFdStopAroundResultPtr) != 0) {
			throw new RuntimeException();
		}
		return outFdStopAroundResultPtr.value;
	}

	/**
	 * Mirrors findStopsAround1 but has no departs flag and yields a handle that
	 * WrpFdStationAroundResult reads, including an error code of its own.
	 */
	public static int findStationsAround(int groupBasePtr, int fdPlacePtr) {
		JniInt outFdStationAroundResultPtr = new JniInt();
		if (ImpFindDeparturesAlg.FindDeparturesAlgXFindStationsAround(groupBasePtr, fdPlacePtr,
				outFdStationAroundResultPtr) != 0) {
			throw new RuntimeException();
		}
		return outFdStationAroundResultPtr.value;
	}

	/**
	 * Returns one page of stop previews for the given params handle and pageInd. The routine also
	 * writes into the caller's outMoreResults holder, so the caller reads that flag after the call
	 * returns to decide whether to request another page.
	 */
	public static int getStopPreviews(int findDeparturesAlgPtr, int fdStopPreviewParamsPtr,
			int pageInd, JniBoolean outMoreResults) {
		JniInt outFdStopPreviewResultPtr = new JniInt();
		if (ImpFindDeparturesAlg.FindDeparturesAlgXGetStopPreviews(findDeparturesAlgPtr,
				fdStopPreviewParamsPtr, pageInd, outMoreResults, outFdStopPreviewResultPtr) != 0) {
			throw new RuntimeException();
		}
		return outFdStopPreviewResultPtr.value;
	}

	/**
	 * Same paging contract as getStopPreviews, plus an array of stop handles. The wrapper forwards
	 * stopWithTransferLength as given and does not compare it with the array's length, so the
	 * caller keeps the two consistent.
	 */
	public static int getStopPreviews2(int findDeparturesAlgPtr, int fdStopPreviewParamsPtr,
			int[] stopWithTransferPtrs, int stopWithTransferLength, int pageInd, JniBoolean outMoreResults) {
		JniInt outFdStopPreviewResultPtr = new JniInt();
		if (ImpFindDeparturesAlg.FindDeparturesAlgXGetStopPreviews2(findDeparturesAlgPtr,
				fdStopPreviewParamsPtr, stopWithTransferPtrs, stopWithTransferLength, pageInd, outMoreResults,
				outFdStopPreviewResultPtr) != 0) {
			throw new RuntimeException();
		}
		return outFdStopPreviewResultPtr.value;
	}

	/**
	 * Extends getStopPreviews2 with a second array-and-length pair for directional stops; both
	 * lengths are forwarded unchecked, in the same order as their arrays.
	 */
	public static int getStopPreviews3(int findDeparturesAlgPtr, int fdStopPreviewParamsPtr,
			int[] stopWithTransferPtrs, int stopWithTransferLength, int[] stopDirWithTransferPtrs,
			int stopDirWithTransferLength, int pageInd, JniBoolean outMoreResults) {
		JniInt outFdStopPreviewResultPtr = new JniInt();
		if (ImpFindDeparturesAlg.FindDeparturesAlgXGetStopPreviews3(findDeparturesAlgPtr,
				fdStopPreviewParamsPtr, stopWithTransferPtrs, stopWithTransferLength, stopDirWithTransferPtrs,
				stopDirWithTransferLength, pageInd, outMoreResults, outFdStopPreviewResultPtr) != 0) {
			throw new RuntimeException();
		}
		return outFdStopPreviewResultPtr.value;
	}

	/**
	 * Runs the search described by an FdParams handle and returns a result handle that WrpFdResult
	 * reads.
	 */
	public static int findDepartures(int findDeparturesAlgPtr, int fdParamsPtr) {
		JniInt outFdResultPtr = new JniInt();
		if (ImpFindDeparturesAlg.FindDeparturesAlgXFindDepartures(findDeparturesAlgPtr, fdParamsPtr,
				outFdResultPtr) != 0) {
			throw new RuntimeException();
		}
		return outFdResultPtr.value;
	}

	/**
	 * Same as findDepartures but also forwards two stop-handle arrays, each with a separately
	 * passed length that the wrapper does not check.
	 */
	public static int findDepartures2(int findDeparturesAlgPtr, int fdParamsPtr, int[] stopWithTransferPtrs,
			int stopWithTransferLength, int[] stopDirWithTransferPtrs, int stopDirWithTransferLength) {
		JniInt outFdResultPtr = new JniInt();
		if (ImpFindDeparturesAlg.FindDeparturesAlgXFindDepartures2(findDeparturesAlgPtr, fdParamsPtr,
				stopWithTransferPtrs, stopWithTransferLength, stopDirWithTransferPtrs, stopDirWithTransferLength,
				outFdResultPtr) != 0) {
			throw new RuntimeException();
		}
		return outFdResultPtr.value;
	}

	/**
	 * Takes an existing result handle and returns the handle written into a fresh out holder. The
	 * caller then holds both the handle passed in and the one returned.
	 */
	public static int findNextDepartures(int findDeparturesAlgPtr, int fdResultPtr) {
		JniInt outFdResultPtr = new JniInt();
		if (ImpFindDeparturesAlg.FindDeparturesAlgXFindNextDepartures(findDeparturesAlgPtr,
				fdResultPtr, outFdResultPtr) != 0) {
			throw new RuntimeException();
		}
		return outFdResultPtr.value;
	}

	/**
	 * Counterpart of findNextDepartures with the same argument shape; it calls the Prev routine
	 * instead of the Next one.
	 */
	public static int findPrevDepartures(int findDeparturesAlgPtr, int fdResultPtr) {
		JniInt outFdResultPtr = new JniInt();
		if (ImpFindDeparturesAlg.FindDeparturesAlgXFindPrevDepartures(findDeparturesAlgPtr,
				fdResultPtr, outFdResultPtr) != 0) {
			throw new RuntimeException();
		}
		return outFdResultPtr.value;
	}

	/**
	 * Groups calls on a place handle; WrpGroupPoi and WrpLocation create the handles, while
	 * dispose and getFdPlaceType here take either kind.
	 */
	public static class WrpFdPlace {

		public static void dispose(int fdPlacePtr) {
			if (ImpFindDeparturesAlg.FdPlaceXDispose(fdPlacePtr) != 0) {
				throw new RuntimeException();
			}
		}

		/**
		 * Returns the int written by the routine unchanged; the wrapper defines no constants for
		 * the possible type values.
		 */
		public static int getFdPlaceType(int fdPlacePtr) {
			JniInt outFdPlaceType = new JniInt();
			if (ImpFindDeparturesAlg.FdPlaceXGetFdPlaceType(fdPlacePtr, outFdPlaceType) != 0) {
				throw new RuntimeException();
			}
			return outFdPlaceType.value;
		}

		/**
		 * Wraps a group POI handle as a place handle so it can be passed wherever fdPlacePtr or
		 * dirFdPlacePtr is expected.
		 */
		public static class WrpGroupPoi {

			public static int create(int groupPoiPtr) {
				JniInt outFdGroupPoiPtr = new JniInt();
				if (ImpFindDeparturesAlg.FdPlaceXGroupPoiXCreate(groupPoiPtr, outFdGroupPoiPtr) != 0) {
					throw new RuntimeException();
				}
				return outFdGroupPoiPtr.value;
			}

			/**
			 * Reads back the group POI handle held by a place handle made with create above.
			 */
			public static int getGroupPoi(int fdGroupPoiPtr) {
				JniInt outGroupPoiCPtr = new JniInt();
				if (ImpFindDeparturesAlg.FdPlaceXGroupPoiXGetGroupPoi(fdGroupPoiPtr, outGroupPoiCPtr) != 0) {
					throw new RuntimeException();
				}
				return outGroupPoiCPtr.value;
			}
		}

		/**
		 * Same pair of calls as WrpGroupPoi, for a location handle instead of a group POI handle.
		 */
		public static class WrpLocation {

			public static int create(int locationPtr) {
				JniInt outFdLocationPtr = new JniInt();
				if (ImpFindDeparturesAlg.FdPlaceXLocationXCreate(locationPtr, outFdLocationPtr) != 0) {
					throw new RuntimeException();
				}
				return outFdLocationPtr.value;
			}

			public static int getLocation(int fdLocationPtr) {
				JniInt outLocationCPtr = new JniInt();
				if (ImpFindDeparturesAlg.FdPlaceXLocationXGetLocation(fdLocationPtr, outLocationCPtr) != 0) {
					throw new RuntimeException();
				}
				return outLocationCPtr.value;
			}
		}
	}

	/**
	 * Reads the handle returned by findStopsAround1; a caller gets the count and then fetches each
	 * stop by index.
	 */
	public static class WrpFdStopAroundResult {

		public static void dispose(int fdStopAroundResultPtr) {
			if (ImpFindDeparturesAlg.FdStopAroundResultXDispose(fdStopAroundResultPtr) != 0) {
				throw new RuntimeException();
			}
		}

		/**
		 * The count returned here bounds the indices a caller passes to getStopWithTransferAt.
		 */
		public static int getStopWithTransferCount(int fdStopAroundResultPtr) {
			JniInt outStopWithTransferCount = new JniInt();
			if (ImpFindDeparturesAlg.FdStopAroundResultXGetStopWithTransferCount(fdStopAroundResultPtr,
					outStopWithTransferCount) != 0) {
				throw new RuntimeException();
			}
			return outStopWithTransferCount.value;
		}

		/**
		 * The index is forwarded without a range check on the Java side; an index the routine
		 * rejects surfaces as a RuntimeException.
		 */
		public static int getStopWithTransferAt(int fdStopAroundResultPtr, int stopWithTransferInd) {
			JniInt outStopWithTransferCPtr = new JniInt();
			if (ImpFindDeparturesAlg.FdStopAroundResultXGetStopWithTransferAt(fdStopAroundResultPtr,
					stopWithTransferInd, outStopWithTransferCPtr) != 0) {
				throw new RuntimeException();
			}
			return outStopWithTransferCPtr.value;
		}
	}

	/**
	 * Reads the handle returned by findStationsAround. Unlike the stop-around result, it also
	 * exposes an error code.
	 */
	public static class WrpFdStationAroundResult {

		public static void dispose(int fdStationAroundResultPtr) {
			if (ImpFindDeparturesAlg.FdStationAroundResultXDispose(fdStationAroundResultPtr) != 0) {
				throw new RuntimeException();
			}
		}

		/**
		 * The routine's error code comes back as a value, separate from the status word; a status
		 * of 0 with a nonzero error code does not throw.
		 */
		public static int getErrorCode(int fdStationAroundResultPtr) {
			JniInt outErrorCode = new JniInt();
			if (ImpFindDeparturesAlg.FdStationAroundResultXGetErrorCode(fdStationAroundResultPtr,
					outErrorCode) != 0) {
				throw new RuntimeException();
			}
			return outErrorCode.value;
		}

		/**
		 * Pairs with getStationWithTransferAt in the same count-then-index pattern as the
		 * stop-around result.
		 */
		public static int getStationWithTransferCount(int fdStationAroundResultPtr) {
			JniInt outStationWithTransferCount = new JniInt();
			if (ImpFindDeparturesAlg.FdStationAroundResultXGetStationWithTransferCount(fdStationAroundResultPtr,
					outStationWithTransferCount) != 0) {
				throw new RuntimeException();
			}
			return outStationWithTransferCount.value;
		}

		public static int getStationWithTransferAt(int fdStationAroundResultPtr, int stationWithTransferInd) {
			JniInt outStationWithTransferCPtr = new JniInt();
			if (ImpFindDeparturesAlg.FdStationAroundResultXGetStationWithTransferAt(fdStationAroundResultPtr,
					stationWithTransferInd, outStationWithTransferCPtr) != 0) {
				throw new RuntimeException();
			}
			return outStationWithTransferCPtr.value;
		}
	}

	/**
	 * Builds the params handle that the getStopPreviews methods consume.
	 */
	public static class WrpFdStopPreviewParams {

		/**
		 * Forwards the place handle, start time, arrival flag and an array of FdParamsTt handles
		 * with its length. There is no direction place and no grouping flag; create2 adds both.
		 */
		public static int create(int fdPlacePtr, int startDateTime, boolean byArrival,
				int[] fdParamsTtPtrs, int fdParamsTtPtrsLength) {
			JniInt outFdStopPreviewParamsPtr = new JniInt();
			if (ImpFindDeparturesAlg.FdStopPreviewParamsXCreate(fdPlacePtr, startDateTime,
					byArrival, fdParamsTtPtrs, fdParamsTtPtrsLength, outFdStopPreviewParamsPtr) != 0) {
				throw new RuntimeException();
			}
			return outFdStopPreviewParamsPtr.value;
		}

		/**
		 * Adds a direction place handle and a groupByStops flag to the arguments of create, in
		 * that position order.
		 */
		public static int create2(int fdPlacePtr, int dirFdPlacePtr, int startDateTime,
				boolean byArrival, boolean groupByStops, int[] fdParamsTtPtrs,
				int fdParamsTtPtrsLength) {
			JniInt outFdStopPreviewParamsPtr = new JniInt();
			if (ImpFindDeparturesAlg.FdStopPreviewParamsXCreate2(fdPlacePtr, dirFdPlacePtr, startDateTime,
					byArrival, groupByStops, fdParamsTtPtrs, fdParamsTtPtrsLength, outFdStopPreviewParamsPtr) != 0) {
				throw new RuntimeException();
			}
			return outFdStopPreviewParamsPtr.value;
		}

		public static void dispose(int fdStopPreviewParamsPtr) {
			if (ImpFindDeparturesAlg.FdStopPreviewParamsXDispose(fdStopPreviewParamsPtr) != 0) {
				throw new RuntimeException();
			}
		}
	}

	/**
	 * Reads one preview handle taken from WrpFdStopPreviewResult.getFdStopPreviewAt: its stop plus
	 * the trips listed for that stop.
	 */
	public static class WrpFdStopPreview {

		public static void dispose(int fdStopPreviewPtr) {
			if (ImpFindDeparturesAlg.FdStopPreviewXDispose(fdStopPreviewPtr) != 0) {
				throw new RuntimeException();
			}
		}

		public static int getStopWithTransfer(int fdStopPreviewPtr) {
			JniInt outStopWithTransferCPtr = new JniInt();
			if (ImpFindDeparturesAlg.FdStopPreviewXGetStopWithTransfer(fdStopPreviewPtr,
					outStopWithTransferCPtr) != 0) {
				throw new RuntimeException();
			}
			return outStopWithTransferCPtr.value;
		}

		/**
		 * Gives the trip count used to bound getFdTripAt; the trip handles it returns are read
		 * with WrpFdTrip.
		 */
		public static int getFdTripCount(int fdStopPreviewPtr) {
			JniInt outFdTripCount = new JniInt();
			if (ImpFindDeparturesAlg.FdStopPreviewXGetFdTripCount(fdStopPreviewPtr, outFdTripCount) != 0) {
				throw new RuntimeException();
			}
			return outFdTripCount.value;
		}

		public static int getFdTripAt(int fdStopPreviewPtr, int fdTripInd) {
			JniInt outFdTripCPtr = new JniInt();
			if (ImpFindDeparturesAlg.FdStopPreviewXGetFdTripAt(fdStopPreviewPtr, fdTripInd,
					outFdTripCPtr) != 0) {
				throw new RuntimeException();
			}
			return outFdTripCPtr.value;
		}
	}

	/**
	 * Reads the handle returned by any of the getStopPreviews methods.
	 */
	public static class WrpFdStopPreviewResult {

		public static void dispose(int fdStopPreviewResultPtr) {
			if (ImpFindDeparturesAlg.FdStopPreviewResultXDispose(fdStopPreviewResultPtr) != 0) {
				throw new RuntimeException();
			}
		}

		/**
		 * Like the station-around error code, this value is returned rather than thrown, so a
		 * caller checks it before reading previews.
		 */
		public static int getFdErrorCode(int fdStopPreviewResultPtr) {
			JniInt outFdErrorCode = new JniInt();
			if (ImpFindDeparturesAlg.FdStopPreviewResultXGetFdErrorCode(fdStopPreviewResultPtr,
					outFdErrorCode) != 0) {
				throw new RuntimeException();
			}
			return outFdErrorCode.value;
		}

		public static int getFdStopPreviewCount(int fdStopPreviewResultPtr) {
			JniInt outFdStopPreviewCount = new JniInt();
			if (ImpFindDeparturesAlg.FdStopPreviewResultXGetFdStopPreviewCount(fdStopPreviewResultPtr,
					outFdStopPreviewCount) != 0) {
				throw new RuntimeException();
			}
			return outFdStopPreviewCount.value;
		}

		public static int getFdStopPreviewAt(int fdStopPreviewResultPtr, int stopPreviewInd) {
			JniInt outFdStopPreviewCPtr = new JniInt();
			if (ImpFindDeparturesAlg.FdStopPreviewResultXGetFdStopPreviewAt(fdStopPreviewResultPtr,
					stopPreviewInd, outFdStopPreviewCPtr) != 0) {
				throw new RuntimeException();
			}
			return outFdStopPreviewCPtr.value;
		}
	}

	/**
	 * Builds the params handle consumed by findDepartures and findDepartures2.
	 */
	public static class WrpFdParams {

		/**
		 * Takes a start place and a direction place, start time, arrival and forwards flags,
		 * FdParamsTt handles with their count, and optFdVehStopDirPtr. That last handle can come
		 * from WrpFdVehStopDirId.create.
		 */
		public static int create(int fdPlacePtr, int dirFdPlacePtr, int startDateTime, boolean byArrival,
				boolean forwards, int[] fdParamsTtPtrs, int fdParamsTtPtrsLength,
				int optFdVehStopDirPtr) {
			JniInt outFdParamsPtr = new JniInt();
			if (ImpFindDeparturesAlg.FdParamsXCreate(fdPlacePtr, dirFdPlacePtr, startDateTime, byArrival,
					forwards, fdParamsTtPtrs, fdParamsTtPtrsLength, optFdVehStopDirPtr, outFdParamsPtr) != 0) {
				throw new RuntimeException();
			}
			return outFdParamsPtr.value;
		}

		public static void dispose(int fdParamsPtr) {
			if (ImpFindDeparturesAlg.FdParamsXDispose(fdParamsPtr) != 0) {
				throw new RuntimeException();
			}
		}
	}

	/**
	 * Creates the handle that WrpFdParams.create accepts as optFdVehStopDirPtr, built from four
	 * plain int indices.
	 */
	public static class WrpFdVehStopDirId {

		/**
		 * All four ints are forwarded unchanged in the order ttInd, vehInd, vehStopInd, tripDir.
		 */
		public static int create(int ttInd, int vehInd, int vehStopInd, int tripDir) {
			JniInt outFdVehStopDirIdPtr = new JniInt();
			if (ImpFindDeparturesAlg.FdVehStopDirIdXCreate(ttInd, vehInd, vehStopInd, tripDir, outFdVehStopDirIdPtr) != 0) {
				throw new RuntimeException();
			}
			return outFdVehStopDirIdPtr.value;
		}

		public static void dispose(int fdVehStopDirIdPtr) {
			if (ImpFindDeparturesAlg.FdVehStopDirIdXDispose(fdVehStopDirIdPtr) != 0) {
				throw new RuntimeException();
			}
		}
	}

	/**
	 * Creates the per-entry handles collected into the fdParamsTtPtrs arrays of WrpFdParams and
	 * WrpFdStopPreviewParams.
	 */
	public static class WrpFdParamsTt {

		/**
		 * The array is forwarded with a separately supplied length that the wrapper does not check
		 * against the array's length.
		 */
		public static int create(int[] forbiddenVehCatInds, int forbiddenVehCatIndsLength) {
			JniInt outFdParamsTtPtr = new JniInt();
			if (ImpFindDeparturesAlg.FdParamsTtXCreate(forbiddenVehCatInds,
					forbiddenVehCatIndsLength, outFdParamsTtPtr) != 0) {
				throw new RuntimeException();
			}
			return outFdParamsTtPtr.value;
		}

		public static void dispose(int fdParamsTtPtr) {
			if (ImpFindDeparturesAlg.FdParamsTtXDispose(fdParamsTtPtr) != 0) {
				throw new RuntimeException();
			}
		}
	}

	/**
	 * Reads result handles from findDepartures, findDepartures2, findNextDepartures and
	 * findPrevDepartures.
	 */
	public static class WrpFdResult {

		public static void dispose(int fdResultPtr) {
			if (ImpFindDeparturesAlg.FdResultXDispose(fdResultPtr) != 0) {
				throw new RuntimeException();
			}
		}

		public static int getFdErrorCode(int fdResultPtr) {
			JniInt outFdErrorCode = new JniInt();
			if (ImpFindDeparturesAlg.FdResultXGetFdErrorCode(fdResultPtr, outFdErrorCode) != 0) {
				throw new RuntimeException();
			}
			return outFdErrorCode.value;
		}

		/**
		 * Returns a second error value, distinct from getFdErrorCode; both are returned as data
		 * and do not throw.
		 */
		public static int getJourneyPathWtErrorInd(int fdResultPtr) {
			JniInt outJourneyPathWtErrorInd = new JniInt();
			if (ImpFindDeparturesAlg.FdResultXGetJourneyPathWtErrorInd(fdResultPtr,
					outJourneyPathWtErrorInd) != 0) {
				throw new RuntimeException();
			}
			return outJourneyPathWtErrorInd.value;
		}

		public static int getFdTripsCount(int fdResultPtr) {
			JniInt outFdTripsCount = new JniInt();
			if (ImpFindDeparturesAlg.FdResultXGetFdTripsCount(fdResultPtr, outFdTripsCount) != 0) {
				throw new RuntimeException();
			}
			return outFdTripsCount.value;
		}

		/**
		 * Uses the same count-then-index access as the other result readers, bounded by
		 * getFdTripsCount.
		 */
		public static int getFdTripAt(int fdResultPtr, int fdTripIndex) {
			JniInt outFdTripCPtr = new JniInt();
			if (ImpFindDeparturesAlg.FdResultXGetFdTripAt(fdResultPtr, fdTripIndex, outFdTripCPtr) != 0) {
				throw new RuntimeException();
			}
			return outFdTripCPtr.value;
		}
	}

	/**
	 * Reads trip handles obtained from WrpFdResult.getFdTripAt or WrpFdStopPreview.getFdTripAt;
	 * this class has no create or dispose of its own.
	 */
	public static class WrpFdTrip {

		public static int getTrip(int fdTripPtr) {
			JniInt outTripCPtr = new JniInt();
			if (ImpFindDeparturesAlg.FdTripXGetTrip(fdTripPtr, outTripCPtr) != 0) {
				throw new RuntimeException();
			}
			return outTripCPtr.value;
		}

		public static int getTripStopIndex(int fdTripPtr) {
			JniInt outTripStopIndex = new JniInt();
			if (ImpFindDeparturesAlg.FdTripXGetTripStopIndex(fdTripPtr, outTripStopIndex) != 0) {
				throw new RuntimeException();
			}
			return outTripStopIndex.value;
		}

		public static int getDirTripStopIndex(int fdTripPtr) {
			JniInt outDirTripStopIndex = new JniInt();
			if (ImpFindDeparturesAlg.FdTripXGetDirTripStopIndex(fdTripPtr, outDirTripStopIndex) != 0) {
				throw new RuntimeException();
			}
			return outDirTripStopIndex.value;
		}

		public static int getTimeSpan(int fdTripPtr) {
			JniInt outTimeSpan = new JniInt();
			if (ImpFindDeparturesAlg.FdTripXGetTimeSpan(fdTripPtr, outTimeSpan) != 0) {
				throw new RuntimeException();
			}
			return outTimeSpan.value;
		}

		/**
		 * The holder's local name differs from the routine it fills; the value returned is
		 * whatever FdTripXGetBaseDate writes.
		 */
		public static int getBaseDate(int fdTripPtr) {
			JniInt outDepartureDate = new JniInt();
			if (ImpFindDeparturesAlg.FdTripXGetBaseDate(fdTripPtr, outDepartureDate) != 0) {
				throw new RuntimeException();
			}
			return outDepartureDate.value;
		}

		/**
		 * Follows the same pattern as the other getters; the value is returned as written, with no
		 * unit conversion on the Java side.
		 */
		public static int getDistance(int fdTripPtr) {
			JniInt outDistance = new JniInt();
			if (ImpFindDeparturesAlg.FdTripXGetDistance(fdTripPtr, outDistance) != 0) {
				throw new RuntimeException();
			}
			return outDistance.value;
		}
	}
}
