/*
 * Wraps the status-returning calls of ImpTtBase in plain Java methods that hand back the requested
 * int or fill a caller's byte array. Each getter makes a fresh Utility.JniInt, passes it as the
 * last argument, throws RuntimeException when the status is non-zero, and otherwise returns the
 * int left in the holder unchanged. The nested static classes follow the indexing of the data: a
 * collection is reached through the ttBasePtr int, its count comes from a length method, and each
 * element is then read by index. Deeper classes take every outer index as well. No fields exist at
 * any level, so a result depends only on the arguments and on what ImpTtBase reports.
 */
package com.bellenor.tt.cg.an.wrp;

import com.bellenor.tt.cg.an.imp.ImpTtBase;
import com.bellenor.tt.cg.an.imp.Utility;

/**
 * Has no fields and only static members, so every method is called through the class or nested
 * class name.
 */
public class WrpTtBase {
	/**
	 * Calls TtBaseXCreate with both ints passed through unchanged and returns the int it writes.
	 * Any checking of ttDefPtr or fileNameS is left to ImpTtBase.
	 */
	public static int create(int ttDefPtr, int fileNameS) {
		// A new holder per call means a value from an earlier call can never be mistaken for this
		// one's result, since nothing resets a shared holder.
		Utility.JniInt outTtBasePtr = new Utility.JniInt();
		// The status is tested before the holder is read, so a failed call throws and never
		// returns a stale or default value. Only zero versus non-zero matters; the status value
		// itself is not kept.
		if (ImpTtBase.TtBaseXCreate(ttDefPtr, fileNameS, outTtBasePtr) != 0) throw new RuntimeException();
		int ptr = outTtBasePtr.value;

		return ptr;
	}

	/**
	 * Passes the int to TtBaseXDispose and returns nothing, throwing on a non-zero status like the
	 * getters. Nothing on the Java side records the call, so this class does not stop the same int
	 * from being passed to later methods.
	 */
	public static void dispose(int ttBasePtr) {
		if (ImpTtBase.TtBaseXDispose(ttBasePtr) != 0) throw new RuntimeException();
	}

	/**
	 * Same holder pattern as create, except that it reads an int from an existing ttBasePtr rather
	 * than making one.
	 */
	public static int getTtDefPtr(int ttBasePtr) {
		Utility.JniInt outTtDefCPtr = new Utility.JniInt();
		if (ImpTtBase.TtBaseXGetTtDefPtr(ttBasePtr, outTtDefCPtr) != 0) throw new RuntimeException();
		int ptr = outTtDefCPtr.value;

		return ptr;
	}


	/**
	 * Image entries are addressed on two levels: an image index, then a version index within that
	 * image. getLengh gives the image count and getVersionsLength gives the version count of one
	 * image. For example, the pixel width of image 2, version 0 is getPixelWidth(base, 2, 0).
	 */
	public static class WrpImageCont {
		public static int getLengh(int ttBasePtr) {
			Utility.JniInt outLength = new Utility.JniInt();
			if (ImpTtBase.TtBaseXImageContXGetLengh(ttBasePtr, outLength) != 0) throw new RuntimeException();
			int length = outLength.value;

			return length;
		}

		/**
		 * Takes the image index only; the version count it returns applies to that single image,
		 * so each image needs its own call.
		 */
		public static int getVersionsLength(int ttBasePtr, int imageInd) {
			Utility.JniInt outVersionsLength = new Utility.JniInt();
			if (ImpTtBase.TtBaseXImageContXGetVersionsLength(ttBasePtr, imageInd, outVersionsLength) != 0) throw new RuntimeException();
			int versionsLength = outVersionsLength.value;

			return versionsLength;
		}

		/**
		 * The resolution type is returned as the raw int from ImpTtBase; no mapping to named
		 * values happens here.
		 */
		public static int getResolutionType(int ttBasePtr, int imageInd, int versionInd) {
			Utility.JniInt outResolutionType = new Utility.JniInt();
			if (ImpTtBase.TtBaseXImageContXGetResolutionType(ttBasePtr, imageInd, versionInd, outResolutionType) != 0) throw new RuntimeException();
			int resolutionType = outResolutionType.value;

			return resolutionType;
		}

		public static int getPixelWidth(int ttBasePtr, int imageInd, int versionInd) {
			Utility.JniInt outPixelWidth = new Utility.JniInt();
			if (ImpTtBase.TtBaseXImageContXGetPixelWidth(ttBasePtr, imageInd, versionInd, outPixelWidth) != 0) throw new RuntimeException();
			int pixelWidth = outPixelWidth.value;

			return pixelWidth;
		}

		/**
		 * Reports how many bytes getImageData will write for the same imageInd and versionInd, so
		 * it is the natural way to size the array passed there.
		 */
		public static int getImageDataLength(int ttBasePtr, int imageInd, int versionInd) {
			Utility.JniInt outImageDataLength = new Utility.JniInt();
			if (ImpTtBase.TtBaseXImageContXGetImageDataLength(ttBasePtr, imageInd, versionInd, outImageDataLength) != 0) throw new RuntimeException();
			int imageDataLength = outImageDataLength.value;

			return imageDataLength;
		}

		/**
		 * refImageData is filled in place by ImpTtBase. This method neither allocates the array
		 * nor compares its size with getImageDataLength, so the caller must supply one of the
		 * right length.
		 */
		public static void getImageData(int ttBasePtr, int imageInd, int versionInd, byte[] refImageData) {
			if (ImpTtBase.TtBaseXImageContXGetImageData(ttBasePtr, imageInd, versionInd, refImageData) != 0) throw new RuntimeException();
		}

		/**
		 * Pairs with getHash in the same way getImageDataLength pairs with getImageData, for the
		 * same two indices.
		 */
		public static int getHashLength(int ttBasePtr, int imageInd, int versionInd) {
			Utility.JniInt outHashLength = new Utility.JniInt();
			if (ImpTtBase.TtBaseXImageContXGetHashLength(ttBasePtr, imageInd, versionInd, outHashLength) != 0) throw new RuntimeException();
			int hashLength = outHashLength.value;

			return hashLength;
		}

		/**
		 * Like getImageData, it writes into the caller's array and does no length check of its
		 * own; a non-zero status throws and leaves whatever ImpTtBase wrote.
		 */
		public static void getHash(int ttBasePtr, int imageInd, int versionInd, byte[] refHash) {
			if (ImpTtBase.TtBaseXImageContXGetHash(ttBasePtr, imageInd, versionInd, refHash) != 0) throw new RuntimeException();
		}
	}


	/**
	 * Stops are indexed by a single stop index; getLength gives their count, and every other
	 * method here and in WrpRideEdges takes that index and passes it through unchanged.
	 */
	public static class WrpStops {
		public static int getLength(int ttBasePtr) {
			Utility.JniInt outStopsLength = new Utility.JniInt();
			if (ImpTtBase.TtBaseXStopsXGetLength(ttBasePtr, outStopsLength) != 0) throw new RuntimeException();
			int stopsLength = outStopsLength.value;
			return stopsLength;
		}

		/**
		 * getPoiCatInd and getPoiInd return two separate ints that together name one poi in the
		 * WrpPoiCats and WrpPois index scheme. A caller needs both of them to reach that poi's
		 * data.
		 */
		public static int getPoiCatInd(int ttBasePtr, int stopInd) {
			Utility.JniInt outPoiCatInd = new Utility.JniInt();
			if (ImpTtBase.TtBaseXStopsXGetPoiCatInd(ttBasePtr, stopInd, outPoiCatInd) != 0) throw new RuntimeException();
			int poiCatInd = outPoiCatInd.value;

			return poiCatInd;
		}

		public static int getPoiInd(int ttBasePtr, int stopInd) {
			Utility.JniInt outPoiInd = new Utility.JniInt();
			if (ImpTtBase.TtBaseXStopsXGetPoiInd(ttBasePtr, stopInd, outPoiInd) != 0) throw new RuntimeException();
			int poiInd = outPoiInd.value;

			return poiInd;
		}

		/**
		 * Returns a single int for the stop's station rather than the index pair the two getters
		 * above return.
		 */
		public static int getStationPoi(int ttBasePtr, int stopInd) {
			Utility.JniInt outPoiPtr = new Utility.JniInt();
			if (ImpTtBase.TtBaseXStopsXGetStationPoi(ttBasePtr, stopInd, outPoiPtr) != 0) throw new RuntimeException();
			int poiPtr = outPoiPtr.value;

			return poiPtr;
		}

		/**
		 * The flags are returned as one raw int; no bits are tested or named here.
		 */
		public static int getFlags(int ttBasePtr, int stopInd) {
			Utility.JniInt outFlags = new Utility.JniInt();
			if (ImpTtBase.TtBaseXStopsXGetFlags(ttBasePtr, stopInd, outFlags) != 0) throw new RuntimeException();
			int flags = outFlags.value;

			return flags;
		}


		/**
		 * Ride edges belong to one stop, so every method takes the stop index and, except
		 * getLength, an edge index within that stop's edges. For example, the distance of stop 4's
		 * second edge is getDistance(base, 4, 1) when indices start at zero.
		 */
		public static class WrpRideEdges {
			public static int getLength(int ttBasePtr, int stopIndex) {
				Utility.JniInt outStopRideEdgesLength = new Utility.JniInt();
				if (ImpTtBase.TtBaseXStopsXRideEdgesXGetLength(ttBasePtr, stopIndex, outStopRideEdgesLength) != 0) throw new RuntimeException();
				int stopRideEdgesLength = outStopRideEdgesLength.value;

				return stopRideEdgesLength;
			}

			/**
			 * Returns an int that the code names a stop index, so its value is of the kind the
			 * stop-keyed methods take.
			 */
			public static int getStopToIndex(int ttBasePtr, int stopIndex, int stopRideEdgeIndex) {
				Utility.JniInt outStopToIndex = new Utility.JniInt();
				if (ImpTtBase.TtBaseXStopsXRideEdgesXGetStopToIndex(ttBasePtr, stopIndex, stopRideEdgeIndex, outStopToIndex) != 0) throw new RuntimeException();
				int stopToIndex = outStopToIndex.value;

				return stopToIndex;
			}

			/**
			 * The distance comes back as the raw int from ImpTtBase, with no unit conversion
			 * applied here.
			 */
			public static int getDistance(int ttBasePtr, int stopIndex, int stopRideEdgeIndex) {
				Utility.JniInt outDistance = new Utility.JniInt();
				if (ImpTtBase.TtBaseXStopsXRideEdgesXGetDistance(ttBasePtr, stopIndex, stopRideEdgeIndex, outDistance) != 0) throw new RuntimeException();
				int distance = outDistance.value;

				return distance;
			}


			/**
			 * Line points sit three levels deep: stop, ride edge of that stop, then point along
			 * that edge. The count for one edge comes from getLength(base, stop, edge). The second
			 * point of stop 3's first edge is then read with getLatitude(base, 3, 0, 1) and
			 * getLongitude(base, 3, 0, 1).
			 */
			public static class WrpLinePoints {
				public static int getLength(int ttBasePtr, int stopIndex, int stopRideEdgeIndex) {
					Utility.JniInt outLinePointsLength = new Utility.JniInt();
					if (ImpTtBase.TtBaseXStopsXRideEdgesXLinePointsXGetLength(ttBasePtr, stopIndex, stopRideEdgeIndex, outLinePointsLength) != 0) throw new RuntimeException();
					int linePointsLength = outLinePointsLength.value;

					return linePointsLength;
				}

				/**
				 * Latitude and longitude come from separate native calls with the same three
				 * indices, so each point costs two calls. Both return the raw int without any
				 * scaling on the Java side.
				 */
				public static int getLatitude(int ttBasePtr, int stopIndex, int stopRideEdgeIndex, int linePointIndex) {
					Utility.JniInt latitude = new Utility.JniInt();
					if (ImpTtBase.TtBaseXStopsXRideEdgesXLinePointsXGetLatitude(ttBasePtr, stopIndex, stopRideEdgeIndex, linePointIndex, latitude) != 0) throw new RuntimeException();

					return latitude.value;
				}

				public static int getLongitude(int ttBasePtr, int stopIndex, int stopRideEdgeIndex, int linePointIndex) {
					Utility.JniInt longitude = new Utility.JniInt();
					if (ImpTtBase.TtBaseXStopsXRideEdgesXLinePointsXGetLongitude(ttBasePtr, stopIndex, stopRideEdgeIndex, linePointIndex, longitude) != 0) throw new RuntimeException();

					return longitude.value;
				}
			}
		}
	}


	/**
	 * Vehicles are a flat list keyed by vehicleIndex. getLength gives their count; the other
	 * methods read one vehicle each.
	 */
	public static class WrpVehicles {
		public static int getLength(int ttBasePtr) {
			Utility.JniInt outVehiclesLength = new Utility.JniInt();
			if (ImpTtBase.TtBaseXVehiclesXGetLength(ttBasePtr, outVehiclesLength) != 0) throw new RuntimeException();
			int vehiclesLength = outVehiclesLength.value;

			return vehiclesLength;
		}

		public static int getId(int ttBasePtr, int vehicleIndex) {
			Utility.JniInt outId = new Utility.JniInt();
			if (ImpTtBase.TtBaseXVehiclesXGetId(ttBasePtr, vehicleIndex, outId) != 0) throw new RuntimeException();
			int id = outId.value;

			return id;
		}

		/**
		 * Returns an index of the kind WrpVehicleCats methods take as vehicleCatIndex.
		 */
		public static int getVehicleCatIndex(int ttBasePtr, int vehicleIndex) {
			Utility.JniInt outVehicleCatIndex = new Utility.JniInt();
			if (ImpTtBase.TtBaseXVehiclesXGetVehicleCatIndex(ttBasePtr, vehicleIndex, outVehicleCatIndex) != 0) throw new RuntimeException();
			int vehicleCatIndex = outVehicleCatIndex.value;

			return vehicleCatIndex;
		}

		/**
		 * tag is passed through unchanged; which style index comes back for a given tag is decided
		 * by ImpTtBase.
		 */
		public static int getTripNameStyleInd(int ttBasePtr, int vehicleIndex, int tag) {
			Utility.JniInt outTripNameStyleInd = new Utility.JniInt();
			if (ImpTtBase.TtBaseXVehiclesXGetTripNameStyleInd(ttBasePtr, vehicleIndex, tag, outTripNameStyleInd) != 0) throw new RuntimeException();
			int tripNameStyleInd = outTripNameStyleInd.value;

			return tripNameStyleInd;
		}

		/**
		 * Returns the int ImpTtBase writes for the generated name; no Java String is built here,
		 * and langIndex and tag are passed through as given.
		 */
		public static int generateName(int ttBasePtr, int vehicleIndex, int langIndex, int tag) {
			Utility.JniInt outNameS = new Utility.JniInt();
			if (ImpTtBase.TtBaseXVehiclesXGenerateName(ttBasePtr, vehicleIndex, langIndex, tag, outNameS) != 0) throw new RuntimeException();
			int nameS = outNameS.value;

			return nameS;
		}

		/**
		 * Takes ttBaseVpPtr rather than ttBasePtr as its first argument and passes it through
		 * unchanged. The returned int is whatever TtBaseXVehiclesXGenerateVehPath writes.
		 */
		public static int generateVehPath(int ttBaseVpPtr, int vehicleIndex) {
			Utility.JniInt outVehPathPtr = new Utility.JniInt();
			if (ImpTtBase.TtBaseXVehiclesXGenerateVehPath(ttBaseVpPtr, vehicleIndex, outVehPathPtr) != 0) throw new RuntimeException();
			int vehPathPtr = outVehPathPtr.value;

			return vehPathPtr;
		}

		/**
		 * Needs two further indices within the vehicle, vehStopInd and vehStopPathInd, beside the
		 * vehicle index. Like generateVehPath, it takes ttBaseVpPtr first.
		 */
		public static int getIntermLine(int ttBaseVpPtr, int vehicleIndex, int vehStopInd, int vehStopPathInd) {
			Utility.JniInt outIntermLinePtr = new Utility.JniInt();
			if (ImpTtBase.TtBaseXVehiclesXGetIntermLine(ttBaseVpPtr, vehicleIndex, vehStopInd, vehStopPathInd, outIntermLinePtr) != 0) throw new RuntimeException();
			int intermLinePtr = outIntermLinePtr.value;

			return intermLinePtr;
		}
	}


	/**
	 * Vehicle categories are a flat list keyed by vehicleCatIndex, with getLength giving their
	 * count.
	 */
	public static class WrpVehicleCats {
		public static int getLength(int ttBasePtr) {
			Utility.JniInt outVehicleCatsLength = new Utility.JniInt();
			if (ImpTtBase.TtBaseXVehicleCatsXGetLength(ttBasePtr, outVehicleCatsLength) != 0) throw new RuntimeException();
			int vehicleCatsLength = outVehicleCatsLength.value;

			return vehicleCatsLength;
		}

		public static int getId(int ttBasePtr, int vehicleCatIndex) {
			Utility.JniInt outId = new Utility.JniInt();
			if (ImpTtBase.TtBaseXVehicleCatsXGetId(ttBasePtr, vehicleCatIndex, outId) != 0) throw new RuntimeException();
			int id = outId.value;

			return id;
		}

		/**
		 * The colour is returned as one raw int; no channel order is applied or checked here.
		 */
		public static int getColor(int ttBasePtr, int vehicleCatIndex) {
			Utility.JniInt outColor = new Utility.JniInt();
			if (ImpTtBase.TtBaseXVehicleCatsXGetColor(ttBasePtr, vehicleCatIndex, outColor) != 0) throw new RuntimeException();

			return outColor.value;
		}

		public static int getIconIndex(int ttBasePtr, int vehicleCatIndex) {
			Utility.JniInt outIconIndex = new Utility.JniInt();
			if (ImpTtBase.TtBaseXVehicleCatsXGetIconIndex(ttBasePtr, vehicleCatIndex, outIconIndex) != 0) throw new RuntimeException();
			int iconIndex = outIconIndex.value;

			return iconIndex;
		}

		/**
		 * Same shape as WrpVehicles.generateName but keyed by category. It returns the int written
		 * by ImpTtBase, not a Java String.
		 */
		public static int generateName(int ttBasePtr, int vehicleCatIndex, int langIndex, int tag) {
			Utility.JniInt outShortNameS = new Utility.JniInt();
			if (ImpTtBase.TtBaseXVehicleCatsXGenerateName(ttBasePtr, vehicleCatIndex, langIndex, tag, outShortNameS) != 0) throw new RuntimeException();
			int shortNameS = outShortNameS.value;

			return shortNameS;
		}

		public static int getTripNameStyleInd(int ttBasePtr, int vehicleCatIndex, int tag) {
			Utility.JniInt outTripNameStyleInd = new Utility.JniInt();
			if (ImpTtBase.TtBaseXVehicleCatsXGetTripNameStyleInd(ttBasePtr, vehicleCatIndex, tag, outTripNameStyleInd) != 0) throw new RuntimeException();
			int tripNameStyleInd = outTripNameStyleInd.value;

			return tripNameStyleInd;
		}

		/**
		 * The order key is returned as is; any sorting by it is left to the caller.
		 */
		public static int getOrderKey(int ttBasePtr, int vehicleCatIndex) {
			Utility.JniInt outOrderKey = new Utility.JniInt();
			if (ImpTtBase.TtBaseXVehicleCatsXGetOrderKey(ttBasePtr, vehicleCatIndex, outOrderKey) != 0) throw new RuntimeException();
			int orderKey = outOrderKey.value;

			return orderKey;
		}

		public static int getCategoryId(int ttBasePtr, int vehicleCatIndex) {
			Utility.JniInt outCategoryId = new Utility.JniInt();
			if (ImpTtBase.TtBaseXVehicleCatsXGetCategoryId(ttBasePtr, vehicleCatIndex, outCategoryId) != 0) throw new RuntimeException();
			int categoryId = outCategoryId.value;

			return categoryId;
		}

		/**
		 * Returns one int from ImpTtBase; it is a separate value from the int getCategoryId
		 * returns for the same index.
		 */
		public static int getCategory(int ttBasePtr, int vehicleCatIndex) {
			Utility.JniInt outCategoryMs = new Utility.JniInt();
			if (ImpTtBase.TtBaseXVehicleCatsXGetCategory(ttBasePtr, vehicleCatIndex, outCategoryMs) != 0) throw new RuntimeException();
			int categoryMs = outCategoryMs.value;

			return categoryMs;
		}
	}

	
	/**
	 * Trip name styles are a flat list keyed by tripNameStyleInd. The getTripNameStyleInd methods
	 * on vehicles, vehicle categories and pois return ints of that index kind.
	 */
	public static class WrpTripNameStyles {
		public static int getLength(int ttBasePtr) {
			Utility.JniInt outTripNameStylesLength = new Utility.JniInt();
			if (ImpTtBase.TtBaseXTripNameStylesXGetLength(ttBasePtr, outTripNameStylesLength) != 0) throw new RuntimeException();
			int tripNameStylesLength = outTripNameStylesLength.value;

			return tripNameStylesLength;
		}

		/**
		 * Reads one attribute of a style, chosen by tripNameStyleAttrId. Each attribute needs its
		 * own call, and the id is passed through without a range check.
		 */
		public static int getAttr(int ttBasePtr, int tripNameStyleInd, int tripNameStyleAttrId) {
			Utility.JniInt outValue = new Utility.JniInt();
			if (ImpTtBase.TtBaseXTripNameStylesXGetAttr(ttBasePtr, tripNameStyleInd, tripNameStyleAttrId, outValue) != 0) throw new RuntimeException();
			int value = outValue.value;

			return value;
		}

		public static int getTag(int ttBasePtr, int tripNameStyleInd) {
			Utility.JniInt outValue = new Utility.JniInt();
			if (ImpTtBase.TtBaseXTripNameStylesXGetTag(ttBasePtr, tripNameStyleInd, outValue) != 0) throw new RuntimeException();
			int value = outValue.value;

			return value;
		}

		public static int getId(int ttBasePtr, int tripNameStyleInd) {
			Utility.JniInt outValue = new Utility.JniInt();
			if (ImpTtBase.TtBaseXTripNameStylesXGetId(ttBasePtr, tripNameStyleInd, outValue) != 0) throw new RuntimeException();
			int value = outValue.value;

			return value;
		}

		/**
		 * The only method in this class keyed by caseInd instead of a style index. It returns a
		 * tag of the kind the getTripNameStyleInd methods take.
		 */
		public static int getTagByCaseInd(int ttBasePtr, int caseInd) {
			Utility.JniInt outTag = new Utility.JniInt();
			if (ImpTtBase.TtBaseXTripNameStylesXGetTagByCaseInd(ttBasePtr, caseInd, outTag) != 0) throw new RuntimeException();
			int tag = outTag.value;

			return tag;
		}
	}

	
	/**
	 * Poi categories form the outer level of the poi data. A poi is addressed by a category index
	 * plus a poi index within that category, the same pair WrpStops.getPoiCatInd and getPoiInd
	 * return.
	 */
	public static class WrpPoiCats {
		public static int getLength(int ttBasePtr) {
			Utility.JniInt outPoiCatsLength = new Utility.JniInt();
			if (ImpTtBase.TtBaseXPoiCatsXGetLength(ttBasePtr, outPoiCatsLength) != 0) throw new RuntimeException();
			int poiCatsLength = outPoiCatsLength.value;

			return poiCatsLength;
		}

		public static int getId(int ttBasePtr, int poiCatIndex) {
			Utility.JniInt outId = new Utility.JniInt();
			if (ImpTtBase.TtBaseXPoiCatsXGetId(ttBasePtr, poiCatIndex, outId) != 0) throw new RuntimeException();
			int id = outId.value;

			return id;
		}

		/**
		 * The type flags are returned as one raw int; no bits are interpreted here.
		 */
		public static int getTypeFlags(int ttBasePtr, int poiCatIndex) {
			Utility.JniInt outTypeFlags = new Utility.JniInt();
			if (ImpTtBase.TtBaseXPoiCatsXGetTypeFlags(ttBasePtr, poiCatIndex, outTypeFlags) != 0) throw new RuntimeException();
			int typeFlags = outTypeFlags.value;

			return typeFlags;
		}

		public static int getIconIndex(int ttBasePtr, int poiCatIndex) {
			Utility.JniInt outIconIndex = new Utility.JniInt();
			if (ImpTtBase.TtBaseXPoiCatsXGetIconIndex(ttBasePtr, poiCatIndex, outIconIndex) != 0) throw new RuntimeException();
			int iconIndex = outIconIndex.value;

			return iconIndex;
		}


		/**
		 * Every method takes the category index, and all but getLength also take a poi index
		 * within that category. The count for one category is getLength(base, cat), so pois must
		 * be counted per category.
		 */
		public static class WrpPois {
			public static int getLength(int ttBasePtr, int poiCatIndex) {
				Utility.JniInt outPoisLength = new Utility.JniInt();
				if (ImpTtBase.TtBaseXPoiCatsXPoisXGetLength(ttBasePtr, poiCatIndex, outPoisLength) != 0) throw new RuntimeException();
				int poisLength = outPoisLength.value;

				return poisLength;
			}

			public static int getId(int ttBasePtr, int poiCatIndex, int poiIndex) {
				Utility.JniInt outId = new Utility.JniInt();
				if (ImpTtBase.TtBaseXPoiCatsXPoisXGetId(ttBasePtr, poiCatIndex, poiIndex, outId) != 0) throw new RuntimeException();
				int id = outId.value;

				return id;
			}

			/**
			 * generateFullName and generateDescName take the same indices plus langInd and each
			 * return the int written by ImpTtBase. No Java String is built on this side.
			 */
			public static int generateFullName(int ttBasePtr, int poiCatIndex, int poiIndex, int langInd) {
				Utility.JniInt outFullNameS = new Utility.JniInt();
				if (ImpTtBase.TtBaseXPoiCatsXPoisXGenerateFullName(ttBasePtr, poiCatIndex, poiIndex, langInd, outFullNameS) != 0) throw new RuntimeException();
				int fullNameS = outFullNameS.value;

				return fullNameS;
			}

			public static int generateDescName(int ttBasePtr, int poiCatIndex, int poiIndex, int langInd) {
				Utility.JniInt outDescNameS = new Utility.JniInt();
				if (ImpTtBase.TtBaseXPoiCatsXPoisXGenerateDescName(ttBasePtr, poiCatIndex, poiIndex, langInd, outDescNameS) != 0) throw new RuntimeException();
				int descNameS = outDescNameS.value;

				return descNameS;
			}

			/**
			 * Returns the location as one int, not as separate coordinates.
			 */
			public static int getLocation(int ttBasePtr, int poiCatIndex, int poiIndex) {
				Utility.JniInt outLocationPtr = new Utility.JniInt();
				if (ImpTtBase.TtBaseXPoiCatsXPoisXGetLocation(ttBasePtr, poiCatIndex, poiIndex, outLocationPtr) != 0) throw new RuntimeException();
				int locationPtr = outLocationPtr.value;

				return locationPtr;
			}

			public static int getPriority(int ttBasePtr, int poiCatIndex, int poiIndex) {
				Utility.JniInt outPriority = new Utility.JniInt();
				if (ImpTtBase.TtBaseXPoiCatsXPoisXGetPriority(ttBasePtr, poiCatIndex, poiIndex, outPriority) != 0) throw new RuntimeException();
				int priority = outPriority.value;

				return priority;
			}

			/**
			 * Same role as the vehicle and vehicle-category versions, keyed by the category and
			 * poi index pair together with the tag.
			 */
			public static int getTripNameStyleInd(int ttBasePtr, int poiCatIndex, int poiIndex, int tag) {
				Utility.JniInt outTripNameStyleInd = new Utility.JniInt();
				if (ImpTtBase.TtBaseXPoiCatsXPoisXGetTripNameStyleInd(ttBasePtr, poiCatIndex, poiIndex, tag, outTripNameStyleInd) != 0) throw new RuntimeException();
				int tripNameStyleInd = outTripNameStyleInd.value;

				return tripNameStyleInd;
			}

			/**
			 * The primary and secondary colours come from separate native calls and are returned
			 * as raw ints.
			 */
			public static int getPrimColor(int ttBasePtr, int poiCatIndex, int poiIndex) {
				Utility.JniInt outPrimColor = new Utility.JniInt();
				if (ImpTtBase.TtBaseXPoiCatsXPoisXGetPrimColor(ttBasePtr, poiCatIndex, poiIndex, outPrimColor) != 0) throw new RuntimeException();

				return outPrimColor.value;
			}

			public static int getSecColor(int ttBasePtr, int poiCatIndex, int poiIndex) {
				Utility.JniInt outSecColor = new Utility.JniInt();
				if (ImpTtBase.TtBaseXPoiCatsXPoisXGetSecColor(ttBasePtr, poiCatIndex, poiIndex, outSecColor) != 0) throw new RuntimeException();

				return outSecColor.value;
			}


			/**
			 * A poi's own vehicle list, separate from the outer WrpVehicles. poiVehicleIndex
			 * counts within one poi, while getVehicleInd maps it to an index of the kind the outer
			 * WrpVehicles methods take.
			 */
			public static class WrpVehicles {
				public static int getLength(int ttBasePtr, int poiCatIndex, int poiIndex) {
					Utility.JniInt outPoiVehiclesLength = new Utility.JniInt();
					if (ImpTtBase.TtBaseXPoiCatsXPoisXVehiclesXGetLength(ttBasePtr, poiCatIndex, poiIndex, outPoiVehiclesLength) != 0) throw new RuntimeException();
					int poiVehiclesLength = outPoiVehiclesLength.value;

					return poiVehiclesLength;
				}

				public static int getVehicleInd(int ttBasePtr, int poiCatIndex, int poiIndex, int poiVehicleIndex) {
					Utility.JniInt outVehicleIndex = new Utility.JniInt();
					if (ImpTtBase.TtBaseXPoiCatsXPoisXVehiclesXGetVehicleInd(ttBasePtr, poiCatIndex, poiIndex, poiVehicleIndex, outVehicleIndex) != 0) throw new RuntimeException();
					int vehicleIndex = outVehicleIndex.value;

					return vehicleIndex;
				}

				/**
				 * Returns a tag per poi vehicle, which can be passed as the tag argument of the
				 * getTripNameStyleInd methods.
				 */
				public static int getTnsTag(int ttBasePtr, int poiCatIndex, int poiIndex, int poiVehicleIndex) {
					Utility.JniInt outTnsTag = new Utility.JniInt();
					if (ImpTtBase.TtBaseXPoiCatsXPoisXVehiclesXGetTnsTag(ttBasePtr, poiCatIndex, poiIndex, poiVehicleIndex, outTnsTag) != 0) throw new RuntimeException();
					int tnsTag = outTnsTag.value;

					return tnsTag;
				}

				/**
				 * The flags of one poi vehicle come back as a raw int, with no bits tested here.
				 */
				public static int getFlags(int ttBasePtr, int poiCatIndex, int poiIndex, int poiVehicleIndex) {
					Utility.JniInt outFlags = new Utility.JniInt();
					if (ImpTtBase.TtBaseXPoiCatsXPoisXVehiclesXGetFlags(ttBasePtr, poiCatIndex, poiIndex, poiVehicleIndex, outFlags) != 0) throw new RuntimeException();
					int flags = outFlags.value;

					return flags;
				}
			}


			/**
			 * Zoom levels belong to one poi, so every call takes the category and poi index pair,
			 * plus zoomLevelIndex for a single level.
			 */
			public static class WrpZoomLevels {
				public static int getLength(int ttBasePtr, int poiCatIndex, int poiIndex) {
					Utility.JniInt outZoomLevelsLength = new Utility.JniInt();
					if (ImpTtBase.TtBaseXPoiCatsXPoisXZoomLevelsXGetLength(ttBasePtr, poiCatIndex, poiIndex, outZoomLevelsLength) != 0) throw new RuntimeException();
					int zoomLevelsLength = outZoomLevelsLength.value;

					return zoomLevelsLength;
				}

				public static int getZoomLevel(int ttBasePtr, int poiCatIndex, int poiIndex, int zoomLevelIndex) {
					Utility.JniInt zoomLevel = new Utility.JniInt();
					if (ImpTtBase.TtBaseXPoiCatsXPoisXZoomLevelsXGetZoomLevel(ttBasePtr, poiCatIndex, poiIndex, zoomLevelIndex, zoomLevel) != 0) throw new RuntimeException();

					return zoomLevel.value;
				}
			}


			/**
			 * Notes belong to one poi and are indexed by poiNoteIndex within it. Each getter
			 * returns one int for that note straight from ImpTtBase.
			 */
			public static class WrpNotes {
				public static int getLength(int ttBasePtr, int poiCatIndex, int poiIndex) {
					Utility.JniInt outPoiNotesLength = new Utility.JniInt();
					if (ImpTtBase.TtBaseXPoiCatsXPoisXNotesXGetLength(ttBasePtr, poiCatIndex, poiIndex, outPoiNotesLength) != 0) throw new RuntimeException();
					int poiNotesLength = outPoiNotesLength.value;

					return poiNotesLength;
				}

				public static int getSymbol(int ttBasePtr, int poiCatIndex, int poiIndex, int poiNoteIndex) {
					Utility.JniInt outSymbolMs = new Utility.JniInt();
					if (ImpTtBase.TtBaseXPoiCatsXPoisXNotesXGetSymbol(ttBasePtr, poiCatIndex, poiIndex, poiNoteIndex, outSymbolMs) != 0) throw new RuntimeException();
					int symbolMs = outSymbolMs.value;

					return symbolMs;
				}

				public static int getText(int ttBasePtr, int poiCatIndex, int poiIndex, int poiNoteIndex) {
					Utility.JniInt outTextMs = new Utility.JniInt();
					if (ImpTtBase.TtBaseXPoiCatsXPoisXNotesXGetText(ttBasePtr, poiCatIndex, poiIndex, poiNoteIndex, outTextMs) != 0) throw new RuntimeException();
					int textMs = outTextMs.value;

					return textMs;
				}

				public static int getIconIndex(int ttBasePtr, int poiCatIndex, int poiIndex, int poiNoteIndex) {
					Utility.JniInt outIconIndex = new Utility.JniInt();
					if (ImpTtBase.TtBaseXPoiCatsXPoisXNotesXGetIconIndex(ttBasePtr, poiCatIndex, poiIndex, poiNoteIndex, outIconIndex) != 0) throw new RuntimeException();
					int iconIndex = outIconIndex.value;

					return iconIndex;
				}

				/**
				 * The font character comes back as an int exactly as ImpTtBase writes it, with no
				 * conversion to a Java char.
				 */
				public static int getTtFontChar(int ttBasePtr, int poiCatIndex, int poiIndex, int poiNoteIndex) {
					Utility.JniInt outTtFontChar = new Utility.JniInt();
					if (ImpTtBase.TtBaseXPoiCatsXPoisXNotesXGetTtFontChar(ttBasePtr, poiCatIndex, poiIndex, poiNoteIndex, outTtFontChar) != 0) throw new RuntimeException();
					int ttFontChar = outTtFontChar.value;

					return ttFontChar;
				}

				public static int getFlags(int ttBasePtr, int poiCatIndex, int poiIndex, int poiNoteIndex) {
					Utility.JniInt outFlags = new Utility.JniInt();
					if (ImpTtBase.TtBaseXPoiCatsXPoisXNotesXGetFlags(ttBasePtr, poiCatIndex, poiIndex, poiNoteIndex, outFlags) != 0) throw new RuntimeException();
					int flags = outFlags.value;

					return flags;
				}

			}
		}
	}
}
