/*
 * Exposes a native journey-search engine to Java through integer handles, with every method
 * forwarding to a static native entry point in ImpFindJourneysAlg. Each method follows one
 * pattern: allocate a JniInt or JniBoolean holder, pass it as the last argument, throw a
 * RuntimeException with no message on any nonzero status, and otherwise return the holder's value.
 * FjParams.create needs place-list and timetable-parameter handles, so those are built first; an
 * algorithm handle from create is then needed before findJourneys can return a result handle. That
 * result is walked through count-and-index getters down to journeys and sections. The wrappers
 * keep no fields, so all state lives on the native side.
 */
package com.bellenor.tt.cg.an.wrp;

import com.bellenor.tt.cg.an.imp.ImpFindJourneysAlg;
import com.bellenor.tt.cg.an.imp.Utility.JniBoolean;
import com.bellenor.tt.cg.an.imp.Utility.JniInt;

/**
 * Holds one static nested class per native object kind, and the outer class holds the algorithm's
 * lifecycle and search calls. Every handle is a plain 32-bit int, so a handle of one kind passed
 * to a method of another kind compiles without complaint and is caught only natively, if at all.
 */
public class WrpFindJourneysAlg {
    
	// ===============================================================================================
	// FjResult
	// ===============================================================================================
	public static class WrpFjResult {
				
		/**
		 * Frees a result handle from one of the find methods below. Nothing in Java tracks
		 * disposed handles, so the caller must stop using the handle after this returns; a nonzero
		 * status still throws.
		 */
		public static void dispose(int fjResultPtr) {
			int ret = ImpFindJourneysAlg.FjResultXDispose(fjResultPtr);
			if (ret != 0) throw new RuntimeException();
		}
		/**
		 * The status and the error code are separate values. If the native call returns status 0
		 * and writes 5 into the holder, this returns 5 normally. If the status is nonzero, it
		 * throws before the holder is read, so a failed read never looks like error code 0.
		 */
		public static int getFjErrorCode(int fjResultPtr) {
			JniInt outFjErrorCode = new JniInt();
			int ret = ImpFindJourneysAlg.FjResultXGetFjErrorCode(fjResultPtr, outFjErrorCode);
			if (ret != 0) throw new RuntimeException();
			return outFjErrorCode.value;
		}
		/**
		 * Same out-parameter pattern as getFjErrorCode, for the warning value; Java does not
		 * interpret the code.
		 */
		public static int getFjWarningCode(int fjResultPtr) {
			JniInt outFjWarningCode = new JniInt();
			int ret = ImpFindJourneysAlg.FjResultXGetFjWarningCode(fjResultPtr, outFjWarningCode);
			if (ret != 0) throw new RuntimeException();
			return outFjWarningCode.value;
		}
		/**
		 * Returns the raw int the native side writes, with no mapping to a Java boolean or enum.
		 */
		public static int getJourneyPathWtErrorInd(int fjResultPtr) {
			JniInt outJourneyPathWtErrorInd = new JniInt();
			int ret = ImpFindJourneysAlg.FjResultXGetJourneyPathWtErrorInd(fjResultPtr, outJourneyPathWtErrorInd);
			if (ret != 0) throw new RuntimeException();
			return outJourneyPathWtErrorInd.value;
		}
		/**
		 * Used together with getFjJourneyAt to walk the result. The index passed there is
		 * forwarded unchecked, so a bad index can only show up as a nonzero status and the
		 * resulting RuntimeException.
		 */
		public static int getFjJourneysCount(int fjResultPtr) {
			JniInt outFjJourneysCount = new JniInt();
			int ret = ImpFindJourneysAlg.FjResultXGetFjJourneysCount(fjResultPtr, outFjJourneysCount);
			if (ret != 0) throw new RuntimeException();
			return outFjJourneysCount.value;
		}
		/**
		 * The returned int is a journey handle for the WrpFjJourney getters, not a journey number.
		 */
		public static int getFjJourneyAt(int fjResultPtr, int fjJourneyIndex) {
			JniInt outFjJourneyCPtr = new JniInt();
			int ret = ImpFindJourneysAlg.FjResultXGetFjJourneyAt(fjResultPtr, fjJourneyIndex, outFjJourneyCPtr);
			if (ret != 0) throw new RuntimeException();
			return outFjJourneyCPtr.value;
		}	
	}
	
	// ===============================================================================================
	// FjJourney
	// ===============================================================================================
	public static class WrpFjJourney {
		
		/**
		 * Returns a plain int index, not a handle, and pairs with getToParamIndex; the holder is
		 * named for a place index.
		 */
		public static int getFromParamIndex(int fjJourneyPtr) {
			JniInt outFjPlaceIndex = new JniInt();
			int ret = ImpFindJourneysAlg.FjJourneyXGetFromParamIndex(fjJourneyPtr, outFjPlaceIndex);
			if (ret != 0) throw new RuntimeException();
			return outFjPlaceIndex.value;
		}
		public static int getToParamIndex(int fjJourneyPtr) {
			JniInt outFjPlaceIndex = new JniInt();
			int ret = ImpFindJourneysAlg.FjJourneyXGetToParamIndex(fjJourneyPtr, outFjPlaceIndex);
			if (ret != 0) throw new RuntimeException();
			return outFjPlaceIndex.value;
		}
		/**
		 * Distance is returned as the native int with no unit conversion in Java.
		 */
		public static int getDistance(int fjJourneyPtr) {
			JniInt outDistance = new JniInt();
			int ret = ImpFindJourneysAlg.FjJourneyXGetDistance(fjJourneyPtr, outDistance);
			if (ret != 0) throw new RuntimeException();
			return outDistance.value;
		}
		/**
		 * getTimeSpan and getTimeSpan32 call different native entry points, but both come back as
		 * a Java int; the wrapper does no conversion between them.
		 */
		public static int getTimeSpan(int fjJourneyPtr) {
			JniInt outTimeSpan = new JniInt();
			int ret = ImpFindJourneysAlg.FjJourneyXGetTimeSpan(fjJourneyPtr, outTimeSpan);
			if (ret != 0) throw new RuntimeException();
			return outTimeSpan.value;
		}
		public static int getTimeSpan32(int fjJourneyPtr) {
			JniInt outTimeSpan32 = new JniInt();
			int ret = ImpFindJourneysAlg.FjJourneyXGetTimeSpan32(fjJourneyPtr, outTimeSpan32);
			if (ret != 0) throw new RuntimeException();
			return outTimeSpan32.value;
		}
		/**
		 * Returns a handle to a calendar object rather than a date value; no class here reads it.
		 */
		public static int getCalendar(int fjJourneyPtr) {
			JniInt outCalendarCPtr = new JniInt();
			int ret = ImpFindJourneysAlg.FjJourneyXGetCalendar(fjJourneyPtr, outCalendarCPtr);
			if (ret != 0) throw new RuntimeException();
			return outCalendarCPtr.value;
		}
		/**
		 * Bounds the walk over sections with getFjJourneySectionAt, which forwards its index
		 * unchecked.
		 */
		public static int getFjJourneySectionsCount(int fjJourneyPtr) {
			JniInt outFjJourneySectionsCount = new JniInt();
			int ret = ImpFindJourneysAlg.FjJourneyXGetFjJourneySectionsCount(fjJourneyPtr, outFjJourneySectionsCount);
			if (ret != 0) throw new RuntimeException();
			return outFjJourneySectionsCount.value;
		}
		/**
		 * Returns a section handle that the WrpFjJourneySection getters take, and also the nested
		 * trip and transfer getters by their parameter role.
		 */
		public static int getFjJourneySectionAt(int fjJourneyPtr, int fjJourneySectionIndex) {
			JniInt outFjJourneySectionCPtr = new JniInt();
			int ret = ImpFindJourneysAlg.FjJourneyXGetFjJourneySectionAt(fjJourneyPtr, fjJourneySectionIndex, outFjJourneySectionCPtr);
			if (ret != 0) throw new RuntimeException();
			return outFjJourneySectionCPtr.value;
		}			
	}
	
	// ===============================================================================================
	// FjJourneySection
	// ===============================================================================================
	public static class WrpFjJourneySection {

		/**
		 * Returns the int type code of the section. The nested WrpTripSection and WrpTransfer
		 * getters do not check this code themselves, so choosing the right nested wrapper is left
		 * to the caller.
		 */
		public static int getFjJourneySectionType(int fjJourneySectionPtr) {
			JniInt outFjJourneySectionType = new JniInt();
			int ret = ImpFindJourneysAlg.FjJourneySectionXGetFjJourneySectionType(fjJourneySectionPtr, outFjJourneySectionType);
			if (ret != 0) throw new RuntimeException();
			return outFjJourneySectionType.value;
		}
		/**
		 * Same pair of time-span reads as on a whole journey, here for one section.
		 */
		public static int getTimeSpan(int fjJourneySectionPtr) {
			JniInt outTimeSpan = new JniInt();
			int ret = ImpFindJourneysAlg.FjJourneySectionXGetTimeSpan(fjJourneySectionPtr, outTimeSpan);
			if (ret != 0) throw new RuntimeException();
			return outTimeSpan.value;
		}
		public static int getTimeSpan32(int fjJourneySectionPtr) {
			JniInt outTimeSpan32 = new JniInt();
			int ret = ImpFindJourneysAlg.FjJourneySectionXGetTimeSpan32(fjJourneySectionPtr, outTimeSpan32);
			if (ret != 0) throw new RuntimeException();
			return outTimeSpan32.value;
		}
		/**
		 * Distance of one section, returned as the raw native int.
		 */
		public static int getDistance(int fjJourneySectionPtr) {
			JniInt outDistance = new JniInt();
			int ret = ImpFindJourneysAlg.FjJourneySectionXGetDistance(fjJourneySectionPtr, outDistance);
			if (ret != 0) throw new RuntimeException();
			return outDistance.value;
		}
		
		// ===========================================================================================
		// FjTripSection
		// ===========================================================================================
		public static class WrpTripSection {
			
			/**
			 * Returns a trip handle, while the two stop getters below return plain indexes rather
			 * than handles.
			 */
			public static int getTrip(int fjTripSectionPtr) {
				JniInt outTripCPtr = new JniInt();
				int ret = ImpFindJourneysAlg.FjJourneySectionXTripSectionXGetTrip(fjTripSectionPtr, outTripCPtr);
				if (ret != 0) throw new RuntimeException();
				return outTripCPtr.value;
			}
			/**
			 * Returns an index, not a handle, so it is meaningful only together with the trip from
			 * getTrip.
			 */
			public static int getInTripStopIndex(int fjTripSectionPtr) {
				JniInt outInTripStopIndex = new JniInt();
				int ret = ImpFindJourneysAlg.FjJourneySectionXTripSectionXGetInTripStopIndex(fjTripSectionPtr, outInTripStopIndex);
				if (ret != 0) throw new RuntimeException();
				return outInTripStopIndex.value;
			}
			/**
			 * Counterpart of getInTripStopIndex, read through its own native call.
			 */
			public static int getOutTripStopIndex(int fjTripSectionPtr) {
				JniInt outOutTripStopIndex = new JniInt();
				int ret = ImpFindJourneysAlg.FjJourneySectionXTripSectionXGetOutTripStopIndex(fjTripSectionPtr, outOutTripStopIndex);
				if (ret != 0) throw new RuntimeException();
				return outOutTripStopIndex.value;
			}
			/**
			 * Returns the native int unchanged; no Java date type is built from it.
			 */
			public static int getBaseDate(int fjTripSectionPtr) {
				JniInt outDepartureDate = new JniInt();
				int ret = ImpFindJourneysAlg.FjJourneySectionXTripSectionXGetBaseDate(fjTripSectionPtr, outDepartureDate);
				if (ret != 0) throw new RuntimeException();
				return outDepartureDate.value;
			}
		}
		
		// ===========================================================================================
		// FjTransfer
		// ===========================================================================================
		public static class WrpTransfer {
			
			/**
			 * Each end of a transfer takes three native calls (type, place handle, date-time), so
			 * reading a whole transfer costs six calls plus the line and accuracy reads.
			 */
			public static int getInPlaceType(int fjTransferPtr) {
				JniInt outInPlaceType = new JniInt();
				int ret = ImpFindJourneysAlg.FjJourneySectionXTransferXGetInPlaceType(fjTransferPtr, outInPlaceType);
				if (ret != 0) throw new RuntimeException();
				return outInPlaceType.value;
			}
			/**
			 * Returns a place handle; getInPlaceType is the separate call giving its type code.
			 */
			public static int getInPlace(int fjTransferPtr) {
				JniInt outInPlaceCPtr = new JniInt();
				int ret = ImpFindJourneysAlg.FjJourneySectionXTransferXGetInPlace(fjTransferPtr, outInPlaceCPtr);
				if (ret != 0) throw new RuntimeException();
				return outInPlaceCPtr.value;
			}
			/**
			 * Returns the raw int date-time from the native side.
			 */
			public static int getInDateTime(int fjTransferPtr) {
				JniInt outInDateTime = new JniInt();
				int ret = ImpFindJourneysAlg.FjJourneySectionXTransferXGetInDateTime(fjTransferPtr, outInDateTime);
				if (ret != 0) throw new RuntimeException();
				return outInDateTime.value;
			}
			/**
			 * Outgoing counterpart of getInPlaceType.
			 */
			public static int getOutPlaceType(int fjTransferPtr) {
				JniInt outOutPlaceType = new JniInt();
				int ret = ImpFindJourneysAlg.FjJourneySectionXTransferXGetOutPlaceType(fjTransferPtr, outOutPlaceType);
				if (ret != 0) throw new RuntimeException();
				return outOutPlaceType.value;
			}
			/**
			 * Outgoing counterpart of getInPlace, returning a handle.
			 */
			public static int getOutPlace(int fjTransferPtr) {
				JniInt outOutPlaceCPtr = new JniInt();
				int ret = ImpFindJourneysAlg.FjJourneySectionXTransferXGetOutPlace(fjTransferPtr, outOutPlaceCPtr);
				if (ret != 0) throw new RuntimeException();
				return outOutPlaceCPtr.value;
			}
			/**
			 * Outgoing counterpart of getInDateTime.
			 */
			public static int getOutDateTime(int fjTransferPtr) {
				JniInt outOutDateTime = new JniInt();
				int ret = ImpFindJourneysAlg.FjJourneySectionXTransferXGetOutDateTime(fjTransferPtr, outOutDateTime);
				if (ret != 0) throw new RuntimeException();
				return outOutDateTime.value;
			}
			/**
			 * Returns a line handle, not an index or code.
			 */
			public static int getIntermLine(int fjTransferPtr) {
				JniInt outIntermLineCPtr = new JniInt();
				int ret = ImpFindJourneysAlg.FjJourneySectionXTransferXGetIntermLine(fjTransferPtr, outIntermLineCPtr);
				if (ret != 0) throw new RuntimeException();
				return outIntermLineCPtr.value;
			}
			/**
			 * One of only two getters here that use a JniBoolean holder, the other being
			 * WrpFjStopWithTransfer.getIsAccurate, so the result is a Java boolean rather than an
			 * int.
			 */
			public static boolean getIsAccurate(int fjTransferPtr) {
				JniBoolean outIsAccurate = new JniBoolean();
				int ret = ImpFindJourneysAlg.FjJourneySectionXTransferXGetIsAccurate(fjTransferPtr, outIsAccurate);
				if (ret != 0) throw new RuntimeException();
				return outIsAccurate.value;
			}
		}
	}	
	
	// ===============================================================================================
	// FjParams
	// ===============================================================================================
	public static class WrpFjParams {

		/**
		 * Both arrays go to native code with their lengths forwarded unchanged, and Java never
		 * compares a length with the array's own length. Each length therefore has to be kept
		 * consistent with its array by the caller. startDateTime, byArrival and maxInterchanges
		 * are forwarded as given.
		 */
		public static int create(int [] placeListPtrs, int placeListPtrsLength, int startDateTime, boolean byArrival, int maxInterchanges, int [] fjParamsTtPtrs, int fjParamsTtPtrsLength) {
			JniInt outFjParamsPtr = new JniInt();
			int ret = ImpFindJourneysAlg.FjParamsXCreate(placeListPtrs, placeListPtrsLength, startDateTime, byArrival, maxInterchanges, fjParamsTtPtrs, fjParamsTtPtrsLength, outFjParamsPtr);
			if (ret != 0) throw new RuntimeException();
			return outFjParamsPtr.value;			
		}			
		/**
		 * Frees a parameters handle from create; a nonzero status throws.
		 */
		public static void dispose(int fjParamsPtr) {
			int ret = ImpFindJourneysAlg.FjParamsXDispose(fjParamsPtr);
			if (ret != 0) throw new RuntimeException();
		}
	}
	
	// ===============================================================================================
	// FjParamsTt
	// ===============================================================================================
	public static class WrpFjParamsTt {

		/**
		 * create takes one maxTransferTime. create3 instead takes maxTransferTime32 plus a
		 * separate maxTransferTimeBeginEnd32 and calls a different native entry point. Both write
		 * into the same kind of holder and their handles go to the same dispose.
		 */
		public static int create(int minInterchangeTime, int maxTransferTime, int [] forbiddenVehCatInds, int forbiddenVehCatIndsLength) {
			JniInt outFjParamsTtPtr = new JniInt();
			int ret = ImpFindJourneysAlg.FjParamsTtXCreate(minInterchangeTime, maxTransferTime, forbiddenVehCatInds, forbiddenVehCatIndsLength, outFjParamsTtPtr);
			if (ret != 0) throw new RuntimeException();
			return outFjParamsTtPtr.value;			
		}			
		public static int create3(int minInterchangeTime, int maxTransferTime32, int maxTransferTimeBeginEnd32, int [] forbiddenVehCatInds, int forbiddenVehCatIndsLength) {
			JniInt outFjParamsTtPtr = new JniInt();
			int ret = ImpFindJourneysAlg.FjParamsTtXCreate3(minInterchangeTime, maxTransferTime32, maxTransferTimeBeginEnd32, forbiddenVehCatInds, forbiddenVehCatIndsLength, outFjParamsTtPtr);
			if (ret != 0) throw new RuntimeException();
			return outFjParamsTtPtr.value;			
		}			
		/**
		 * Frees a handle from either create or create3.
		 */
		public static void dispose(int fjParamsTtPtr) {
			int ret = ImpFindJourneysAlg.FjParamsTtXDispose(fjParamsTtPtr);
			if (ret != 0) throw new RuntimeException();
		}
	}
	
	// ===============================================================================================
	// FjPathStopsResult
	// ===============================================================================================
	public static class WrpFjPathStopsResult {

		/**
		 * Frees a handle from findPathStops or findPathStops3.
		 */
		public static void dispose(int fjPathStopsResultPtr) {
			int ret = ImpFindJourneysAlg.FjPathStopsResultXDispose(fjPathStopsResultPtr);
			if (ret != 0) throw new RuntimeException();
		}
		/**
		 * Bounds the walk with getStopListAt, whose index is forwarded unchecked.
		 */
		public static int getStopListCount(int fjPathStopsResultPtr) {
			JniInt outStopListCount = new JniInt();
			int ret = ImpFindJourneysAlg.FjPathStopsResultXGetStopListCount(fjPathStopsResultPtr, outStopListCount);
			if (ret != 0) throw new RuntimeException();
			return outStopListCount.value;
		}
		/**
		 * Returns a stop-list handle as an int, read from the out holder.
		 */
		public static int getStopListAt(int fjPathStopsResultPtr, int stopListInd) {
			JniInt outStopListCPtr = new JniInt();
			int ret = ImpFindJourneysAlg.FjPathStopsResultXGetStopListAt(fjPathStopsResultPtr, stopListInd, outStopListCPtr);
			if (ret != 0) throw new RuntimeException();
			return outStopListCPtr.value;
		}
	}
	
	// ===============================================================================================
	// FjStopList
	// ===============================================================================================
	public static class WrpFjStopList {
		
		/**
		 * The length is forwarded separately from the array, so the caller keeps it consistent
		 * with the handles actually present.
		 */
		public static int create(int [] fjStopWithTransferPtrs, int fjStopWithTransferLength) {
			JniInt outFjStopListPtr = new JniInt();
			int ret = ImpFindJourneysAlg.FjStopListXCreate(fjStopWithTransferPtrs, fjStopWithTransferLength, outFjStopListPtr);
			if (ret != 0) throw new RuntimeException();
			return outFjStopListPtr.value;			
		}			
		
		/**
		 * Frees a stop-list handle; nothing in Java tracks whether it was already freed.
		 */
		public static void dispose(int fjStopListPtr) {
			int ret = ImpFindJourneysAlg.FjStopListXDispose(fjStopListPtr);
			if (ret != 0) throw new RuntimeException();
		}
		/**
		 * Bounds the walk with getStopAt, which forwards its index unchecked.
		 */
		public static int getStopsCount(int fjStopListPtr) {
			JniInt outStopsCount = new JniInt();
			int ret = ImpFindJourneysAlg.FjStopListXGetStopsCount(fjStopListPtr, outStopsCount);
			if (ret != 0) throw new RuntimeException();
			return outStopsCount.value;
		}
		/**
		 * Returns a stop-with-transfer handle; the holder name is used as it stands.
		 */
		public static int getStopAt(int fjStopListPtr, int stopInd) {
			JniInt ouFjtStopWithTransferCPtr = new JniInt();
			int ret = ImpFindJourneysAlg.FjStopListXGetStopAt(fjStopListPtr, stopInd, ouFjtStopWithTransferCPtr);
			if (ret != 0) throw new RuntimeException();
			return ouFjtStopWithTransferCPtr.value;
		}
	}
	
	// ===============================================================================================
	// FjStopWithTransfer
	// ===============================================================================================	
	public static class WrpFjStopWithTransfer {
		
		/**
		 * Builds from an existing handle plus a place index, with no time spans or accuracy flag;
		 * create3 takes those as well.
		 */
		public static int create(int stopWithTransferPtr, int placeInd) {
			JniInt outFjStopWithTransferPtr = new JniInt();
			int ret = ImpFindJourneysAlg.FjStopWithTransferXCreate(stopWithTransferPtr, placeInd, outFjStopWithTransferPtr);
			if (ret != 0) throw new RuntimeException();
			return outFjStopWithTransferPtr.value;			
		}			
		/**
		 * The extra create3 arguments have getters below. For an object made by create, those
		 * getters still call native code, and the values they return are decided there.
		 */
		public static int create3(int stopWithTransferPtr, int placeInd, int maxTimeSpan32Inacurrate, int maxTimeSpan32Acurrate, boolean isAccurate) {
			JniInt outFjStopWithTransferPtr = new JniInt();
			int ret = ImpFindJourneysAlg.FjStopWithTransferXCreate3(stopWithTransferPtr, placeInd, maxTimeSpan32Inacurrate, maxTimeSpan32Acurrate, isAccurate, outFjStopWithTransferPtr);
			if (ret != 0) throw new RuntimeException();
			return outFjStopWithTransferPtr.value;			
		}
		
		/**
		 * Frees a handle from create or create3.
		 */
		public static void dispose(int fjStopWithTransferPtr) {
			int ret = ImpFindJourneysAlg.FjStopWithTransferXDispose(fjStopWithTransferPtr);
			if (ret != 0) throw new RuntimeException();
		}
		/**
		 * Returns the handle that was passed into create or create3, as stored natively.
		 */
		public static int getStopWithTransfer(int fjStopWithTransferPtr) {
			JniInt outStopWithTransferCPtr = new JniInt();
			int ret = ImpFindJourneysAlg.FjStopWithTransferXGetStopWithTransfer(fjStopWithTransferPtr, outStopWithTransferCPtr);
			if (ret != 0) throw new RuntimeException();
			return outStopWithTransferCPtr.value;
		}
		/**
		 * Returns the place index given at creation, as stored natively.
		 */
		public static int getPlaceInd(int fjStopWithTransferPtr) {
			JniInt outPlaceInd = new JniInt();
			int ret = ImpFindJourneysAlg.FjStopWithTransferXGetPlaceInd(fjStopWithTransferPtr, outPlaceInd);
			if (ret != 0) throw new RuntimeException();
			return outPlaceInd.value;
		}
		/**
		 * Reads back the inaccurate limit; the parameter spelling in create3 differs, but the
		 * value is the same stored field by the native entry point names.
		 */
		public static int getMaxTimeSpan32Inaccurate(int fjStopWithTransferPtr) {
			JniInt outMaxTimeSpanInacurrate = new JniInt();
			int ret = ImpFindJourneysAlg.FjStopWithTransferXGetMaxTimeSpan32Inaccurate(fjStopWithTransferPtr, outMaxTimeSpanInacurrate);
			if (ret != 0) throw new RuntimeException();
			return outMaxTimeSpanInacurrate.value;
		}
		/**
		 * Reads back the accurate limit passed to create3.
		 */
		public static int getMaxTimeSpan32Accurate(int fjStopWithTransferPtr) {
			JniInt outMaxTimeSpanAcurrate = new JniInt();
			int ret = ImpFindJourneysAlg.FjStopWithTransferXGetMaxTimeSpan32Accurate(fjStopWithTransferPtr, outMaxTimeSpanAcurrate);
			if (ret != 0) throw new RuntimeException();
			return outMaxTimeSpanAcurrate.value;
		}
		/**
		 * Second of the two JniBoolean getters, returning a Java boolean.
		 */
		public static boolean getIsAccurate(int fjStopWithTransferPtr) {
			JniBoolean outIsAccurate = new JniBoolean();
			int ret = ImpFindJourneysAlg.FjStopWithTransferXGetIsAccurate(fjStopWithTransferPtr, outIsAccurate);
			if (ret != 0) throw new RuntimeException();
			return outIsAccurate.value;
		}
	}
		
	// ===============================================================================================
	// FjPlaceList
	// ===============================================================================================
	public static class WrpFjPlaceList {
		
		/**
		 * The isPlaceOfInterchange flag is passed at creation, and no getter here reads it back.
		 * The length is forwarded separately from the array.
		 */
		public static int create(int [] fjPlacePtrs, int fjPlacePtrsLength, boolean isPlaceOfInterchange) {
			JniInt outFjPlaceListPtr = new JniInt();
			int ret = ImpFindJourneysAlg.FjPlaceListXCreate(fjPlacePtrs, fjPlacePtrsLength, isPlaceOfInterchange, outFjPlaceListPtr);
			if (ret != 0) throw new RuntimeException();
			return outFjPlaceListPtr.value;			
		}			
		
		/**
		 * Frees a place-list handle; a nonzero status throws.
		 */
		public static void dispose(int fjPlaceListPtr) {
			int ret = ImpFindJourneysAlg.FjPlaceListXDispose(fjPlaceListPtr);
			if (ret != 0) throw new RuntimeException();
		}
		/**
		 * Bounds the walk with getFjPlaceAt, which forwards its index unchecked.
		 */
		public static int getFjPlacesCount(int fjPlaceListPtr) {
			JniInt outFjPlacesCount = new JniInt();
			int ret = ImpFindJourneysAlg.FjPlaceListXGetFjPlacesCount(fjPlaceListPtr, outFjPlacesCount);
			if (ret != 0) throw new RuntimeException();
			return outFjPlacesCount.value;
		}
		/**
		 * Returns a place handle whose type getFjPlaceType reads.
		 */
		public static int getFjPlaceAt(int fjPlaceListPtr, int index) {
			JniInt outFjPlaceCPtr = new JniInt();
			int ret = ImpFindJourneysAlg.FjPlaceListXGetFjPlaceAt(fjPlaceListPtr, index, outFjPlaceCPtr);
			if (ret != 0) throw new RuntimeException();
			return outFjPlaceCPtr.value;
		}	
	}
	
	// ===============================================================================================
	// FjPlace
	// ===============================================================================================
	public static class WrpFjPlace {
		
		/**
		 * Frees a place handle; the create methods of the nested classes are the shown ways to
		 * make one.
		 */
		public static void dispose(int fjPlacePtr) {
			int ret = ImpFindJourneysAlg.FjPlaceXDispose(fjPlacePtr);
			if (ret != 0) throw new RuntimeException();
		}
		/**
		 * Returns the int type code; the nested GroupPoi and Location getters do not check it, so
		 * the caller picks the matching one.
		 */
		public static int getFjPlaceType(int fjPlacePtr) {
			JniInt outFjPlaceType = new JniInt();
			int ret = ImpFindJourneysAlg.FjPlaceXGetFjPlaceType(fjPlacePtr, outFjPlaceType);
			if (ret != 0) throw new RuntimeException();
			return outFjPlaceType.value;
		}
		
		// ===========================================================================================
		// FjGroupPoi
		// ===========================================================================================
		public static class WrpGroupPoi {	
			
			/**
			 * Wraps an existing group-poi handle into a new handle, returned from the out holder.
			 */
			public static int create(int groupPoiPtr) {
				JniInt outFjGroupPoiPtr = new JniInt();
				int ret = ImpFindJourneysAlg.FjPlaceXGroupPoiXCreate(groupPoiPtr, outFjGroupPoiPtr);
				if (ret != 0) throw new RuntimeException();
				return outFjGroupPoiPtr.value;
			}
			/**
			 * Reads back the group-poi handle given to create.
			 */
			public static int getGroupPoi(int fjGroupPoiPtr) {
				JniInt outGroupPoiCPtr = new JniInt();
				int ret = ImpFindJourneysAlg.FjPlaceXGroupPoiXGetGroupPoi(fjGroupPoiPtr, outGroupPoiCPtr);
				if (ret != 0) throw new RuntimeException();
				return outGroupPoiCPtr.value;
			}
		}
		
		// ===========================================================================================
		// FjLocation		
		// ===========================================================================================
		public static class WrpLocation {
			
			/**
			 * Wraps an existing location handle into a new handle, returned from the out holder.
			 */
			public static int create(int locationPtr) {
				JniInt outFjLocationPtr = new JniInt();
				int ret = ImpFindJourneysAlg.FjPlaceXLocationXCreate(locationPtr, outFjLocationPtr);
				if (ret != 0) throw new RuntimeException();
				return outFjLocationPtr.value;
			}
			/**
			 * Reads back the location handle given to create.
			 */
			public static int getLocation(int fjLocationPtr) {
				JniInt outLocationCPtr = new JniInt();
				int ret = ImpFindJourneysAlg.FjPlaceXLocationXGetLocation(fjLocationPtr, outLocationCPtr);
				if (ret != 0) throw new RuntimeException();
				return outLocationCPtr.value;
			}
		}

	}
	
	/**
	 * Makes the algorithm handle that every find method here takes first, except the two
	 * findPathStops variants.
	 */
	public static int create(int groupCompPtr) {
		JniInt outFindJourneysAlgPtr = new JniInt();
		int ret = ImpFindJourneysAlg.FindJourneysAlgXCreate(groupCompPtr, outFindJourneysAlgPtr);
		if (ret != 0) throw new RuntimeException();
		return outFindJourneysAlgPtr.value;		
	}
	
	/**
	 * Frees the algorithm handle; a nonzero status throws.
	 */
	public static void dispose(int findJourneysAlgPtr) {
		int ret = ImpFindJourneysAlg.FindJourneysAlgXDispose(findJourneysAlgPtr);
		if (ret != 0) throw new RuntimeException();
	}
	
	/**
	 * Runs a search with a parameters handle and returns the result handle from the out holder,
	 * for WrpFjResult.
	 */
	public static int findJourneys(int findJourneysAlgPtr, int fjParamsPtr) {
		JniInt outFjResultPtr = new JniInt();
		int ret = ImpFindJourneysAlg.FindJourneysAlgXFindJourneys(findJourneysAlgPtr, fjParamsPtr, outFjResultPtr);
		if (ret != 0) throw new RuntimeException();
		return outFjResultPtr.value;
	}
	
	/**
	 * The earlier result is only an input, and the returned handle comes from a separate holder.
	 * Whether it differs from the input handle is decided natively, so the caller must track
	 * disposal of each distinct handle.
	 */
	public static int findNextJourneys(int findJourneysAlgPtr, int fjResultPtr) {
		JniInt outFjResultPtr = new JniInt();
		int ret = ImpFindJourneysAlg.FindJourneysAlgXFindNextJourneys(findJourneysAlgPtr, fjResultPtr, outFjResultPtr);
		if (ret != 0) throw new RuntimeException();
		return outFjResultPtr.value;
	}
	
	/**
	 * Mirror of findNextJourneys through its own native entry point, with the same handle rules.
	 */
	public static int findPrevJourneys(int findJourneysAlgPtr, int fjResultPtr) {
		JniInt outFjResultPtr = new JniInt();
		int ret = ImpFindJourneysAlg.FindJourneysAlgXFindPrevJourneys(findJourneysAlgPtr, fjResultPtr, outFjResultPtr);
		if (ret != 0) throw new RuntimeException();
		return outFjResultPtr.value;
	}
	
	/**
	 * Takes groupBasePtr instead of an algorithm handle, so it can run without create. It returns
	 * a handle for WrpFjPathStopsResult.
	 */
	public static int findPathStops(int groupBasePtr, int [] placeListPtrs, int placeListPtrsLength) {
		JniInt outFjPathStopsResultPtr = new JniInt();
		int ret = ImpFindJourneysAlg.FindJourneysAlgXFindPathStops(groupBasePtr, placeListPtrs, placeListPtrsLength, outFjPathStopsResultPtr);
		if (ret != 0) throw new RuntimeException();
		return outFjPathStopsResultPtr.value;	
	}	
	/**
	 * Unlike placeListPtrs, maxTransferTimes32BeginEnd has no length argument, so only native code
	 * decides how many entries it reads.
	 */
	public static int findPathStops3(int groupBasePtr, int [] placeListPtrs, int placeListPtrsLength, int [] maxTransferTimes32BeginEnd, boolean useMultForBegEndTransfersFromLoc) {
		JniInt outFjPathStopsResultPtr = new JniInt();
		int ret = ImpFindJourneysAlg.FindJourneysAlgXFindPathStops3(groupBasePtr, placeListPtrs, placeListPtrsLength, maxTransferTimes32BeginEnd, useMultForBegEndTransfersFromLoc, outFjPathStopsResultPtr);
		if (ret != 0) throw new RuntimeException();
		return outFjPathStopsResultPtr.value;	
	}	 
	/**
	 * Takes stop-list handles on top of the parameters that findJourneys uses, with the length
	 * forwarded separately, and returns a result handle read like any other.
	 */
	public static int findJourneys2(int findJourneysAlgPtr, int fjParamsPtr, int [] stopListPtrs, int stopListPtrsLength) {
		JniInt outFjResultPtr = new JniInt();
		int ret = ImpFindJourneysAlg.FindJourneysAlgXFindJourneys2(findJourneysAlgPtr, fjParamsPtr, stopListPtrs, stopListPtrsLength, outFjResultPtr);
		if (ret != 0) throw new RuntimeException();
		return outFjResultPtr.value;
	}

	
}
