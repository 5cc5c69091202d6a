/*
 * Wraps ImpPlacesOnMapAlg calls for a places-on-map algorithm whose objects are int handles.
 * Algorithm handles come from the Tt or Group create calls. getPlacesOnMap queries an algorithm
 * with two location handles and a lod id and returns a result handle. That result's places are
 * read by count and index and inspected through WrpPmPlace and its nested classes. Each method
 * passes a fresh Utility holder last, throws a message-less RuntimeException on any nonzero
 * status, and otherwise returns the holder's value. No state is kept in Java, so the caller holds
 * each handle and hands it to a dispose method.
 */
package com.bellenor.tt.cg.an.wrp;

import com.bellenor.tt.cg.an.imp.ImpPlacesOnMapAlg;
import com.bellenor.tt.cg.an.imp.Utility;

public class WrpPlacesOnMapAlg
{
    /**
     * Result handles from getPlacesOnMap are not passed here; WrpPmResult.dispose takes those.
     */
    public static void dispose(int placesOnMapCPtr) {
        if (ImpPlacesOnMapAlg.PlacesOnMapAlgXDispose(placesOnMapCPtr) != 0) throw new RuntimeException();
    }
    /**
     * locPoiLTup and locPoiRBup are passed as int handles together with lodId. The value returned
     * is a result handle to be read through WrpPmResult, not the places themselves.
     */
    public static int getPlacesOnMap(int placesOnMapCPtr, int locPoiLTup, int locPoiRBup, int lodId) {
        Utility.JniInt outPmResult = new Utility.JniInt();
        if (ImpPlacesOnMapAlg.PlacesOnMapAlgXGetPlacesOnMap(placesOnMapCPtr, locPoiLTup, locPoiRBup, lodId, outPmResult) != 0) throw new RuntimeException();
        return outPmResult.value;
    }


    public static class WrpPmResult {
        public static void dispose(int pmResultCPtr) {
            if (ImpPlacesOnMapAlg.PmResultXDispose(pmResultCPtr) != 0) throw new RuntimeException();
        }
        /**
         * getPlaceAt and getPlaceIndexInParam both take a placeIndex into the same result as this
         * count.
         */
        public static int getPlacesCunt(int pmResultCPtr) {
            Utility.JniInt outPmPlaceCunt = new Utility.JniInt();
            if (ImpPlacesOnMapAlg.PmResultXGetPlacesCunt(pmResultCPtr, outPmPlaceCunt) != 0) throw new RuntimeException();
            return outPmPlaceCunt.value;
        }

        public static int getPlaceAt(int pmResultCPtr, int placeIndex) {
            Utility.JniInt outPmPlaceCPtr = new Utility.JniInt();
            if (ImpPlacesOnMapAlg.PmResultXGetPlaceAt(pmResultCPtr, placeIndex, outPmPlaceCPtr) != 0) throw new RuntimeException();
            return outPmPlaceCPtr.value;
        }

        /**
         * Returns a plain int tied to the place at placeIndex rather than a place handle. No range
         * check is done here, so an index that ImpPlacesOnMapAlg rejects appears only as a
         * RuntimeException.
         */
        public static int getPlaceIndexInParam(int pmResultCPtr, int placeIndex) {
            Utility.JniInt outPmIndexInParam = new Utility.JniInt();
            if (ImpPlacesOnMapAlg.PmResultXGetPlaceIndexInParam(pmResultCPtr, placeIndex, outPmIndexInParam) != 0) throw new RuntimeException();
            return outPmIndexInParam.value;
        }
    }


    public static class WrpPmPlace {
        public static void dispose(int pmPlaceCPtr) {
            if (ImpPlacesOnMapAlg.PmPlaceXDispose(pmPlaceCPtr) != 0) throw new RuntimeException();
        }
        /**
         * The type comes back as a raw int with no mapping to a Java type. Nothing here checks
         * whether a handle suits WrpCustomPlace or WrpGroupPoi.
         */
        public static int getPmPlaceType(int pmPlaceCPtr) {
            Utility.JniInt outPmPlaceType = new Utility.JniInt();
            if (ImpPlacesOnMapAlg.PmPlaceXGetPmPlaceType(pmPlaceCPtr, outPmPlaceType) != 0) throw new RuntimeException();
            return outPmPlaceType.value;
        }

        /**
         * Builds a custom place from two int handles, a name and a location. The getters return
         * those handles as ImpPlacesOnMapAlg reports them.
         */
        public static class WrpCustomPlace {
            public static int create(int name, int location) {
                Utility.JniInt outPmCustomPlaceCPtr = new Utility.JniInt();
                if (ImpPlacesOnMapAlg.PmPlaceXCustomPlaceXCreate(name, location, outPmCustomPlaceCPtr) != 0) throw new RuntimeException();
                return outPmCustomPlaceCPtr.value;
            }

            public static int getName(int pmCustomPlaceCPtr) {
                Utility.JniInt outPmCustomPlaceName = new Utility.JniInt();
                if (ImpPlacesOnMapAlg.PmPlaceXCustomPlaceXGetName(pmCustomPlaceCPtr, outPmCustomPlaceName) != 0) throw new RuntimeException();
                return outPmCustomPlaceName.value;
            }

            public static int getLocation(int pmCustomPlaceCPtr) {
                Utility.JniInt outPmCustomPlaceLoc = new Utility.JniInt();
                if (ImpPlacesOnMapAlg.PmPlaceXCustomPlaceXGetLocation(pmCustomPlaceCPtr, outPmCustomPlaceLoc) != 0) throw new RuntimeException();
                return outPmCustomPlaceLoc.value;
            }
        }

        public static class WrpGroupPoi {
            /**
             * Turns a group poi handle into a place handle; getGroupPoi reads the wrapped group
             * poi handle back.
             */
            public static int create(int groupPoi) {
                Utility.JniInt outPmGroupPoiCPtr = new Utility.JniInt();
                if (ImpPlacesOnMapAlg.PmPlaceXGroupPoiXCreate(groupPoi, outPmGroupPoiCPtr) != 0) throw new RuntimeException();
                return outPmGroupPoiCPtr.value;
            }

            public static int getGroupPoi(int pmGroupPoiCPtr) {
                Utility.JniInt outGroupPoiCPtr = new Utility.JniInt();
                if (ImpPlacesOnMapAlg.PmPlaceXGroupPoiXGetGroupPoi(pmGroupPoiCPtr, outGroupPoiCPtr) != 0) throw new RuntimeException();
                return outGroupPoiCPtr.value;
            }
        }

    }


    public static class WrpPlacesOnMapAlgTt {

        /**
         * customPlaces and customPlacesLen go to ImpPlacesOnMapAlg unchanged, and the length is
         * not checked against the array here.
         */
        public static int create(int poisOnMapTtCPtr, int[] customPlaces, int customPlacesLen) {
            Utility.JniInt outPlacesOnMapAlgTtCPtr = new Utility.JniInt();
            if (ImpPlacesOnMapAlg.PlacesOnMapAlgXPlacesOnMapAlgTtXCreate(poisOnMapTtCPtr, customPlaces, customPlacesLen, outPlacesOnMapAlgTtCPtr) != 0) throw new RuntimeException();
            return outPlacesOnMapAlgTtCPtr.value;
        }

        /**
         * Reads a tt base handle out of the algorithm handle it is given, returning it as the
         * holder reports it.
         */
        public static int getTtBase(int poisOnMapTtCPtr) {
            Utility.JniInt outPlacesOnMapCPtr = new Utility.JniInt();
            if (ImpPlacesOnMapAlg.PlacesOnMapAlgXPlacesOnMapAlgTtXGetTtBase(poisOnMapTtCPtr, outPlacesOnMapCPtr) != 0) throw new RuntimeException();
            return outPlacesOnMapCPtr.value;
        }
    }

    public static class WrpPlacesOnMapAlgGroup {

        /**
         * Has the same shape as the Tt create but starts from a group handle; getGroupBase reads a
         * group base handle back from the result.
         */
        public static int create(int poisOnMapGroupCPtr, int[] customPlaces, int customPlacesLen) {
            Utility.JniInt outPlacesOnMapAlgGroupCPtr = new Utility.JniInt();
            if (ImpPlacesOnMapAlg.PlacesOnMapAlgXPlacesOnMapAlgGroupXCreate(poisOnMapGroupCPtr, customPlaces, customPlacesLen, outPlacesOnMapAlgGroupCPtr) != 0) throw new RuntimeException();
            return outPlacesOnMapAlgGroupCPtr.value;
        }

        public static int getGroupBase(int poisOnMapGroupCPtr) {
            Utility.JniInt outPoisOnMapGroupCPtr = new Utility.JniInt();
            if (ImpPlacesOnMapAlg.PlacesOnMapAlgXPlacesOnMapAlgGroupXGetGroupBase(poisOnMapGroupCPtr, outPoisOnMapGroupCPtr) != 0) throw new RuntimeException();
            return outPoisOnMapGroupCPtr.value;
        }
    }
}
