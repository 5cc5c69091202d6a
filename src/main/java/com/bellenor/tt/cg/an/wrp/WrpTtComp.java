/*
 * Exposes an object identified by an int handle through static wrappers, each forwarding to one
 * ImpTtComp call with the same arguments plus a fresh Utility holder. Any nonzero status from that
 * call becomes a RuntimeException; otherwise the holder's value is returned. The nested classes
 * mirror the data: trips hold stops, stops hold notes, trips also hold their own notes, and an
 * image container holds images with versions. create produces the handle that every other method
 * takes first, and dispose releases it. No state is kept on the Java side, so each call only
 * forwards to ImpTtComp.
 */
package com.bellenor.tt.cg.an.wrp;

import com.bellenor.tt.cg.an.imp.ImpTtComp;
import com.bellenor.tt.cg.an.imp.Utility;

/**
 * Groups the wrappers by the ImpTtComp call-name prefix they forward to, such as
 * TtCompXTripsXStopsX for WrpStops.
 */
public class WrpTtComp {

	/**
	 * Trip-level queries, each taking the handle and, apart from getLength, a trip index passed
	 * through unchecked.
	 */
	public static class WrpTrips {
		public static int getLength(int ttCompPtr) {											final Utility.JniInt outTripsLength = new Utility.JniInt();
			// The holder is read only after a zero status. If the call returns 0 and writes 5,
			// this returns 5; if it returns any other value, the holder is dropped and a
			// RuntimeException with no message or status is thrown.
			if (ImpTtComp.TtCompXTripsXGetLength(ttCompPtr, outTripsLength) != 0) throw new RuntimeException();					return outTripsLength.value;
		}

		public static int getVehicleIndex(int ttCompPtr, int tripIndex) {						final Utility.JniInt outVehicleInd = new Utility.JniInt();
			if (ImpTtComp.TtCompXTripsXGetVehicleIndex(ttCompPtr, tripIndex, outVehicleInd) != 0) throw new RuntimeException();	return outVehicleInd.value;
		}

		public static int getCalendarPtr(int ttCompPtr, int tripIndex) {						final Utility.JniInt outCalendarPtr = new Utility.JniInt();
			if (ImpTtComp.TtCompXTripsXGetCalendarPtr(ttCompPtr, tripIndex, outCalendarPtr) != 0) throw new RuntimeException();	return outCalendarPtr.value;
		}

		/**
		 * Uses a JniBoolean holder instead of JniInt, so the result arrives as a Java boolean.
		 */
		public static boolean getHasDelayInfo(int ttCompPtr, int tripIndex) {					final Utility.JniBoolean outHasDelayInfo = new Utility.JniBoolean();
			if (ImpTtComp.TtCompXTripsXGetHasDelayInfo(ttCompPtr, tripIndex, outHasDelayInfo) != 0) throw new RuntimeException();	return outHasDelayInfo.value;
		}

		/**
		 * Returns an int, not a Java String; langIndex and tag are forwarded as given and are not
		 * validated here.
		 */
		public static int generateName(int ttCompPtr, int tripIndex, int langIndex, int tag) {	final Utility.JniInt outShortNameS = new Utility.JniInt();
			if (ImpTtComp.TtCompXTripsXGenerateName(ttCompPtr, tripIndex, langIndex, tag, outShortNameS) != 0) throw new RuntimeException();	return outShortNameS.value;
		}

		/**
		 * The tag is forwarded alongside the trip index, so the same trip can yield different
		 * results for different tags.
		 */
		public static int getTripNameStyleInd(int ttCompPtr, int tripIndex, int tag) {			final Utility.JniInt outTripNameStyleInd = new Utility.JniInt();
			if (ImpTtComp.TtCompXTripsXGetTripNameStyleInd(ttCompPtr, tripIndex, tag, outTripNameStyleInd) != 0) throw new RuntimeException();	return outTripNameStyleInd.value;
		}

		/**
		 * Stop queries scoped to one trip: tripIndex picks the trip and tripStopIndex the stop
		 * within it, with getLength giving that trip's stop count.
		 */
		public static class WrpStops {
			public static int getLength(int ttCompPtr, int tripIndex) {							final Utility.JniInt outTripStopsLength = new Utility.JniInt();
				if (ImpTtComp.TtCompXTripsXStopsXGetLength(ttCompPtr, tripIndex, outTripStopsLength) != 0) throw new RuntimeException();	return outTripStopsLength.value;
			}

			public static int getStopIndex(int ttCompPtr, int tripIndex, int tripStopIndex) {			final Utility.JniInt outStopIndex = new Utility.JniInt();
				// The stray second semicolon is an empty statement and has no effect; the same
				// pattern recurs below.
				if (ImpTtComp.TtCompXTripsXStopsXGetStopIndex(ttCompPtr, tripIndex, tripStopIndex, outStopIndex) != 0) throw new RuntimeException();;		return outStopIndex.value;
			}

			/**
			 * The time is returned as a raw int; its unit and origin are set by ImpTtComp, not
			 * converted here.
			 */
			public static int getInTime(int ttCompPtr, int tripIndex, int tripStopIndex) {			final Utility.JniInt outInTime = new Utility.JniInt();
				if (ImpTtComp.TtCompXTripsXStopsXGetInTime(ttCompPtr, tripIndex, tripStopIndex, outInTime) != 0) throw new RuntimeException();;			return outInTime.value;
			}

			public static int getOutTime(int ttCompPtr, int tripIndex, int tripStopIndex) {			final Utility.JniInt outOutTime = new Utility.JniInt();
				if (ImpTtComp.TtCompXTripsXStopsXGetOutTime(ttCompPtr, tripIndex, tripStopIndex, outOutTime) != 0) throw new RuntimeException();;			return outOutTime.value;
			}

			public static int getDistance(int ttCompPtr, int tripIndex, int tripStopIndex) {		final Utility.JniInt outDistance = new Utility.JniInt();
				if (ImpTtComp.TtCompXTripsXStopsXGetDistance(ttCompPtr, tripIndex, tripStopIndex, outDistance) != 0) throw new RuntimeException();;		return outDistance.value;
			}

			/**
			 * Both stop indices are forwarded in the order given; nothing here checks that from
			 * precedes to or that both are in range.
			 */
			public static int getDistanceBetweenStops(int ttCompPtr, int tripIndex, int fromTripStopIndex, int toTripStopIndex) {			final Utility.JniInt outDistance = new Utility.JniInt();
				if (ImpTtComp.TtCompXTripsXStopsXGetDistanceBetweenStops(ttCompPtr, tripIndex, fromTripStopIndex, toTripStopIndex, outDistance) != 0) throw new RuntimeException();;		return outDistance.value;
			}

			/**
			 * Mirrors getDistanceBetweenStops but asks for a time span over the same pair of stop
			 * indices.
			 */
			public static int getTimeSpanBetweenStops(int ttCompPtr, int tripIndex, int fromTripStopIndex, int toTripStopIndex) {			final Utility.JniInt outTimeSpan = new Utility.JniInt();
				if (ImpTtComp.TtCompXTripsXStopsXGetTimeSpanBetweenStops(ttCompPtr, tripIndex, fromTripStopIndex, toTripStopIndex, outTimeSpan) != 0) throw new RuntimeException();;		return outTimeSpan.value;
			}

			/**
			 * The result is an int handle taken from the holder, returned without dereferencing.
			 */
			public static int getIntermLineNext(int ttCompPtr, int tripIndex, int tripStopIndex) {	final Utility.JniInt outIntermLinePtr = new Utility.JniInt();
				if (ImpTtComp.TtCompXTripsXStopsXGetIntermLineNext(ttCompPtr, tripIndex, tripStopIndex, outIntermLinePtr) != 0) throw new RuntimeException();;		return outIntermLinePtr.value;
			}

			/**
			 * Notes attached to one stop of one trip, addressed by three indices: trip, stop
			 * within the trip, and note within the stop.
			 */
			public static class WrpNotes {
				/**
				 * The count applies only to the given stop, so it must be queried again for each
				 * stop.
				 */
				public static int getLength(int ttCompPtr, int tripIndex, int tripStopIndex) {				final Utility.JniInt outNotesLength = new Utility.JniInt();
					if (ImpTtComp.TtCompXTripsXStopsXNotesXGetLength(ttCompPtr, tripIndex, tripStopIndex, outNotesLength) != 0) throw new RuntimeException();;		return outNotesLength.value;
				}

				public static int getSymbol(int ttCompPtr, int tripIndex, int tripStopIndex, int tripStopNoteIndex) {		final Utility.JniInt outSymbolMs = new Utility.JniInt();
					if (ImpTtComp.TtCompXTripsXStopsXNotesXGetSymbol(ttCompPtr, tripIndex, tripStopIndex, tripStopNoteIndex, outSymbolMs) != 0) throw new RuntimeException();;		return outSymbolMs.value;
				}

				public static int getText(int ttCompPtr, int tripIndex, int tripStopIndex, int tripStopNoteIndex) {		final Utility.JniInt outTextMs = new Utility.JniInt();
					if (ImpTtComp.TtCompXTripsXStopsXNotesXGetText(ttCompPtr, tripIndex, tripStopIndex, tripStopNoteIndex, outTextMs) != 0) throw new RuntimeException();;		return outTextMs.value;
				}

				public static int getIconIndex(int ttCompPtr, int tripIndex, int tripStopIndex, int tripStopNoteIndex) {	final Utility.JniInt outIconIndex = new Utility.JniInt();
					if (ImpTtComp.TtCompXTripsXStopsXNotesXGetIconIndex(ttCompPtr, tripIndex, tripStopIndex, tripStopNoteIndex, outIconIndex) != 0) throw new RuntimeException();;		return outIconIndex.value;
				}

				public static int getTtFontChar(int ttCompPtr, int tripIndex, int tripStopIndex, int tripStopNoteIndex) {	final Utility.JniInt outTtFontChar = new Utility.JniInt();
					if (ImpTtComp.TtCompXTripsXStopsXNotesXGetTtFontChar(ttCompPtr, tripIndex, tripStopIndex, tripStopNoteIndex, outTtFontChar) != 0) throw new RuntimeException();;		return outTtFontChar.value;
				}

				/**
				 * The flags come back as a raw int, and no bits are interpreted on the Java side.
				 */
				public static int getFlags(int ttCompPtr, int tripIndex, int tripStopIndex, int tripStopNoteIndex) {	final Utility.JniInt outFlags = new Utility.JniInt();
					if (ImpTtComp.TtCompXTripsXStopsXNotesXGetFlags(ttCompPtr, tripIndex, tripStopIndex, tripStopNoteIndex, outFlags) != 0) throw new RuntimeException();;		return outFlags.value;
				}
			}
		}

		/**
		 * Trip-level notes share the class name WrpNotes with the stop-level class above, so
		 * references must go through WrpTrips.WrpNotes or WrpTrips.WrpStops.WrpNotes to pick the
		 * right one.
		 */
		public static class WrpNotes {
			public static int getLength(int ttCompPtr, int tripIndex) {									final Utility.JniInt outTripNotesLength = new Utility.JniInt();
				if (ImpTtComp.TtCompXTripsXNotesXGetLength(ttCompPtr, tripIndex, outTripNotesLength) != 0) throw new RuntimeException();;		return outTripNotesLength.value;
			}

			/**
			 * The same getters as the stop-level notes, minus the stop index, forwarded to the
			 * TtCompXTripsXNotesX calls.
			 */
			public static int getSymbol(int ttCompPtr, int tripIndex, int tripNoteIndex) {				final Utility.JniInt outSymbolMs = new Utility.JniInt();
				if (ImpTtComp.TtCompXTripsXNotesXGetSymbol(ttCompPtr, tripIndex, tripNoteIndex, outSymbolMs) != 0) throw new RuntimeException();;		return outSymbolMs.value;
			}

			public static int getText(int ttCompPtr, int tripIndex, int tripNoteIndex) {				final Utility.JniInt outTextMs = new Utility.JniInt();
				if (ImpTtComp.TtCompXTripsXNotesXGetText(ttCompPtr, tripIndex, tripNoteIndex, outTextMs) != 0) throw new RuntimeException();;		return outTextMs.value;
			}

			public static int getIconIndex(int ttCompPtr, int tripIndex, int tripNoteIndex) {			final Utility.JniInt outIconIndex = new Utility.JniInt();
				if (ImpTtComp.TtCompXTripsXNotesXGetIconIndex(ttCompPtr, tripIndex, tripNoteIndex, outIconIndex) != 0) throw new RuntimeException();;		return outIconIndex.value;
			}

			public static int getTtFontChar(int ttCompPtr, int tripIndex, int tripNoteIndex) {			final Utility.JniInt outTtFontChar = new Utility.JniInt();
				if (ImpTtComp.TtCompXTripsXNotesXGetTtFontChar(ttCompPtr, tripIndex, tripNoteIndex, outTtFontChar) != 0) throw new RuntimeException();;		return outTtFontChar.value;
			}

			public static int getFlags(int ttCompPtr, int tripIndex, int tripNoteIndex) {			final Utility.JniInt outFlags = new Utility.JniInt();
				if (ImpTtComp.TtCompXTripsXNotesXGetFlags(ttCompPtr, tripIndex, tripNoteIndex, outFlags) != 0) throw new RuntimeException();;		return outFlags.value;
			}

		}
	}

	/**
	 * The returned int is the handle every other method in this class takes; the three int
	 * arguments go to ImpTtComp unchanged.
	 */
	public static int create(int ttBasePtr, int fileNameS, int mStopTripsCacheFileNameS) {	final Utility.JniInt outTtCompPtr = new Utility.JniInt();
		if (ImpTtComp.TtCompXCreate(ttBasePtr, fileNameS, mStopTripsCacheFileNameS, outTtCompPtr) != 0) throw new RuntimeException();;		return outTtCompPtr.value;
	}
	/**
	 * Even releasing the handle reports failure by exception, so a caller that wraps dispose in
	 * cleanup code can still see a RuntimeException there.
	 */
	public static void dispose(int ttCompPtr) {
		if (ImpTtComp.TtCompXDispose(ttCompPtr) != 0) throw new RuntimeException();;
	}
	/**
	 * Gives back an int handle read from the holder; no lookup or caching happens here.
	 */
	public static int getTtBasePtr(int ttCompPtr) {											final Utility.JniInt outTtBaseCPtr = new Utility.JniInt();
		if (ImpTtComp.TtCompXGetTtBasePtr(ttCompPtr, outTtBaseCPtr) != 0) throw new RuntimeException();;		return outTtBaseCPtr.value;
	}

	/**
	 * Image container queries: imageInd selects an image among getLengh results and versionInd a
	 * version among getVersionsLength results for that image.
	 */
	public static class WrpImageCont {
		/**
		 * The name is spelled as getLengh to match the TtCompXImageContXGetLengh call it forwards
		 * to.
		 */
		public static int getLengh(int ttCompPtr) {												final Utility.JniInt outLength = new Utility.JniInt();
			if (ImpTtComp.TtCompXImageContXGetLengh(ttCompPtr, outLength) != 0) throw new RuntimeException();;		return outLength.value;
		}
		public static int getVersionsLength(int ttCompPtr, int imageInd) {						final Utility.JniInt outVersionsLength = new Utility.JniInt();
			if (ImpTtComp.TtCompXImageContXGetVersionsLength(ttCompPtr, imageInd, outVersionsLength) != 0) throw new RuntimeException();;		return outVersionsLength.value;
		}
		/**
		 * The resolution type and pixel width are per version, so each version of one image can
		 * differ.
		 */
		public static int getResolutionType(int ttCompPtr, int imageInd, int versionInd) {		final Utility.JniInt outResolutionType = new Utility.JniInt();
			if (ImpTtComp.TtCompXImageContXGetResolutionType(ttCompPtr, imageInd, versionInd, outResolutionType) != 0) throw new RuntimeException();;	return outResolutionType.value;
		}
		public static int getPixelWidth(int ttCompPtr, int imageInd, int versionInd) {			final Utility.JniInt outPixelWidth = new Utility.JniInt();
			if (ImpTtComp.TtCompXImageContXGetPixelWidth(ttCompPtr, imageInd, versionInd, outPixelWidth) != 0) throw new RuntimeException();;	return outPixelWidth.value;
		}
		public static int getImageDataLength(int ttCompPtr, int imageInd, int versionInd) {			final Utility.JniInt outImageDataLength = new Utility.JniInt();
			if (ImpTtComp.TtCompXImageContXGetImageDataLength(ttCompPtr, imageInd, versionInd, outImageDataLength) != 0) throw new RuntimeException();;	return outImageDataLength.value;
		}
		/**
		 * Fills the caller's array instead of returning one. This method neither allocates nor
		 * sizes it, so sizing it, for example from getImageDataLength for the same image and
		 * version, is left to the caller.
		 */
		public static void getImageData(int ttCompPtr, int imageInd, int versionInd, byte[] refImageData) {
			if (ImpTtComp.TtCompXImageContXGetImageData(ttCompPtr, imageInd, versionInd, refImageData) != 0) throw new RuntimeException();;
		}
		public static int getHashLength(int ttCompPtr, int imageInd, int versionInd) {			final Utility.JniInt outHashLength = new Utility.JniInt();
			if (ImpTtComp.TtCompXImageContXGetHashLength(ttCompPtr, imageInd, versionInd, outHashLength) != 0) throw new RuntimeException();;	return outHashLength.value;
		}
		/**
		 * Follows the same caller-supplied-buffer pattern as getImageData, paired with
		 * getHashLength.
		 */
		public static void getHash(int ttCompPtr, int imageInd, int versionInd, byte[] refHash) {
			if (ImpTtComp.TtCompXImageContXGetHash(ttCompPtr, imageInd, versionInd, refHash) != 0) throw new RuntimeException();;
		}
	}
}
