/*
 * Defines serializable value types for finding stops along a path and for journey searches that
 * take those stops as input. FjFindPathStopsParam carries a path of FjPlaceList entries, a current
 * LocPoint and per-category FjPathStopsParamsTtCat settings. FjFindPathStopsResult returns a list
 * of FjStopList, each holding FjStopWithTransfer records. FjFindJourneys2Param and
 * FjFindJourneysOnMap2Param take a list of that same FjStopList type, so a result's pathStops can
 * be passed straight into them. Every type writes its fields in save and reads them back, in the
 * same order, in its ApiDataInput constructor; equality and hashing compare field by field through
 * EqualsUtils.
 */
package com.bellenor.tt.cg.an.cmx;

import com.bellenor.tt.cg.an.cmn.CmnClasses;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase;
import com.bellenor.tt.cg.an.cmn.CmnPlaces;
import com.bellenor.tt.cg.an.lib.base.ApiBase;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO;
import com.bellenor.tt.cg.an.lib.location.LocPoint;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.google.common.collect.ImmutableList;

import org.joda.time.Duration;

/**
 * Holds no state of its own; it only groups the nested types, which are all static.
 */
public class CmxFindJourneysAlg {
    /**
     * Pairs a ttCatId with a maxTransferTimeBeginEnd Duration; FjFindPathStopsParam carries a list
     * of these.
     */
    public static class FjPathStopsParamsTtCat extends ApiBase.ApiParcelable {
        /**
         * FjFindPathStopsParam passes this creator to readImmutableList to rebuild each element
         * through the ApiDataInput constructor below.
         */
        public static final ApiBase.ApiCreator<FjPathStopsParamsTtCat> CREATOR = new ApiBase.ApiCreator<FjPathStopsParamsTtCat>() {
            @Override
            public FjPathStopsParamsTtCat create(ApiDataIO.ApiDataInput d) {
                return new FjPathStopsParamsTtCat(d);
            }
            @Override
            public FjPathStopsParamsTtCat[] newArray(int size) {
                return new FjPathStopsParamsTtCat[size];
            }
        };

        private final int ttCatId;
        private final Duration maxTransferTimeBeginEnd;


        public FjPathStopsParamsTtCat(int ttCatId,
                Duration maxTransferTimeBeginEnd) {
            super();
            this.ttCatId = ttCatId;
            this.maxTransferTimeBeginEnd = maxTransferTimeBeginEnd;
        }
        /**
         * Reads the int first and the Duration second, the order save writes them, so changing
         * either method means changing the other.
         */
        public FjPathStopsParamsTtCat(ApiDataIO.ApiDataInput d) {
            ttCatId = d.readInt();
            maxTransferTimeBeginEnd = d.readDuration();
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput d, int flags) {
            d.write(ttCatId);
            d.write(maxTransferTimeBeginEnd);
        }


        public int getTtCatId() {
            return ttCatId;
        }
        public Duration getMaxTransferTimeBeginEnd() {
            return maxTransferTimeBeginEnd;
        }


        @Override
        public int hashCode() {
            int hash = 17;
            // Worked example with ttCatId 3: 17 * 29 = 493, plus 3 gives 496, which is then
            // multiplied by 29 (14384) before the Duration's hash is added.
            hash = hash * 29 + ttCatId;
            hash = hash * 29 + EqualsUtils.hashCodeCheckNull(maxTransferTimeBeginEnd);
            return hash;
        }
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof FjPathStopsParamsTtCat)) return false;
            FjPathStopsParamsTtCat lhs = (FjPathStopsParamsTtCat) obj;

            // Compares the same two fields that hashCode mixes, so instances that are equal also
            // hash equally.
            if (
                    lhs == null
                    || ttCatId != lhs.ttCatId
                    || !EqualsUtils.equalsCheckNull(maxTransferTimeBeginEnd, lhs.maxTransferTimeBeginEnd)

                ) return false;

            return true;
        }
    }













    /**
     * Wraps an ordered immutable list of FjStopWithTransfer; two lists are equal only when their
     * items are equal, as EqualsUtils.itemsEqual decides.
     */
    public static class FjStopList extends ApiBase.ApiParcelable {
        public static final ApiBase.ApiCreator<FjStopList> CREATOR = new ApiBase.ApiCreator<FjStopList>() {
            @Override
            public FjStopList create(ApiDataIO.ApiDataInput d) {
                return new FjStopList(d);
            }
            @Override
            public FjStopList[] newArray(int size) {
                return new FjStopList[size];
            }
        };


        /**
         * HASHCODE_INVALID marks "not yet computed"; the list field is final, so the hash is
         * computed once and then reused.
         */
        private int _hash = EqualsUtils.HASHCODE_INVALID;
        private final ImmutableList<FjStopWithTransfer> stopWithTransfers;


        public FjStopList(
                ImmutableList<FjStopWithTransfer> stopWithTransfers
            ) {
            super();
            this.stopWithTransfers = stopWithTransfers;
        }
        public FjStopList(ApiDataIO.ApiDataInput d) {
            // Each element is rebuilt with FjStopWithTransfer.CREATOR, matching the list that save
            // writes with the same flags.
            stopWithTransfers = d.readImmutableList(FjStopWithTransfer.CREATOR);
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput d, int flags) {
            d.write(stopWithTransfers, flags);
        }

        public ImmutableList<FjStopWithTransfer> getStopWithTransfers() {
            return stopWithTransfers;
        }

        @Override
        public int hashCode() {
            if (_hash == EqualsUtils.HASHCODE_INVALID) {
                int hash = 17;
                hash = hash * 29 + EqualsUtils.itemsHashCode(stopWithTransfers);

                // If the computed value happens to equal the sentinel, the replacement is stored
                // instead, so the cache still counts as filled and later calls do not recompute.
                _hash = hash != EqualsUtils.HASHCODE_INVALID ? hash : EqualsUtils.HASHCODE_INVALID_REPLACEMENT;
            }
            return _hash;
        }
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof FjStopList)) return false;
            FjStopList lhs = (FjStopList) obj;

            if (
                    lhs == null
                    || !EqualsUtils.itemsEqual(stopWithTransfers, lhs.stopWithTransfers)
                ) return false;

            return true;
        }
    }



    public static class FjStopWithTransfer extends ApiBase.ApiParcelable  implements CmnPlaces.IStopWithTransfer {
        public static final ApiBase.ApiCreator<FjStopWithTransfer> CREATOR = new ApiBase.ApiCreator<FjStopWithTransfer>() {
            @Override
            public FjStopWithTransfer create(ApiDataIO.ApiDataInput d) {
                return new FjStopWithTransfer(d);
            }
            @Override
            public FjStopWithTransfer[] newArray(int size) {
                return new FjStopWithTransfer[size];
            }
        };

        private final String stopWithTransferId;
        private final String ttIdent;
        private final String ttIdentGroup;
        private final boolean outsidePrimRegion;
        private final int stopPriority;
        private final LocPoint locPoint;
        private final Duration timeSpan;
        private final int distance;
        private final int placeInd;
        private final Duration maxTimeSpanInaccurate;
        private final Duration maxTimeSpanAccurate;
        private final boolean isAccurate;


        public FjStopWithTransfer(
                String stopWithTransferId,
                String ttIdent,
                String ttIdentGroup,
                boolean outsidePrimRegion,
                int stopPriority,
                LocPoint locPoint,
                Duration timeSpan,
                int distance,
                int placeInd,
                Duration maxTimeSpanInaccurate,
                Duration maxTimeSpanAccurate,
                boolean isAccurate
            ) {
            super();
            this.stopWithTransferId = stopWithTransferId;
            this.ttIdent = ttIdent;
            this.ttIdentGroup = ttIdentGroup;
            this.outsidePrimRegion = outsidePrimRegion;
            this.stopPriority = stopPriority;
            this.locPoint = locPoint;
            this.timeSpan = timeSpan;
            this.distance = distance;
            this.placeInd = placeInd;
            this.maxTimeSpanInaccurate = maxTimeSpanInaccurate;
            this.maxTimeSpanAccurate = maxTimeSpanAccurate;
            this.isAccurate = isAccurate;
        }
        /**
         * The read order must match save field for field: three strings, a boolean, an int, a
         * LocPoint, a Duration, two ints, two Durations and a boolean. Adding a field means
         * updating both methods, the main constructor, hashCode, equals and both clone methods.
         */
        public FjStopWithTransfer(ApiDataIO.ApiDataInput d) {
            stopWithTransferId = d.readString();
            ttIdent = d.readString();
            ttIdentGroup = d.readString();
            outsidePrimRegion = d.readBoolean();
            stopPriority = d.readInt();
            // locPoint is a nested object: save writes it with the flags, and it is read back
            // through LocPoint.CREATOR.
            locPoint = d.readObject(LocPoint.CREATOR);
            timeSpan = d.readDuration();
            distance = d.readInt();
            placeInd = d.readInt();
            maxTimeSpanInaccurate = d.readDuration();
            maxTimeSpanAccurate = d.readDuration();
            isAccurate = d.readBoolean();
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput d, int flags) {
            d.write(stopWithTransferId);
            d.write(ttIdent);
            d.write(ttIdentGroup);
            d.write(outsidePrimRegion);
            d.write(stopPriority);
            d.write(locPoint, flags);
            d.write(timeSpan);
            d.write(distance);
            d.write(placeInd);
            d.write(maxTimeSpanInaccurate);
            d.write(maxTimeSpanAccurate);
            d.write(isAccurate);
        }


        @Override
        public String getStopWithTransferId() { return stopWithTransferId; }
        @Override
        public String getTtIdent() { return ttIdent; }
        @Override
        public String getTtIdentGroup() { return ttIdentGroup; }
        @Override
        public boolean getOutsidePrimRegion() { return outsidePrimRegion; }
        @Override
        public int getStopPriority() { return stopPriority; }
        @Override
        public LocPoint getLocPoint() { return locPoint; }
        @Override
        public Duration getTimeSpan() { return timeSpan; }
        @Override
        public int getDistance() { return distance; }
        public int getPlaceInd() { return placeInd; }
        public Duration getMaxTimeSpanInaccurate() { return maxTimeSpanInaccurate; }
        public Duration getMaxTimeSpanAccurate() { return maxTimeSpanAccurate; }
        @Override
        public boolean getIsAccurate() { return isAccurate; }


        @Override
        public int hashCode() {
            // Unlike FjStopList, this class caches nothing, so each call recomputes the hash over
            // all twelve fields; booleans contribute 1 or 0.
            int hash = 17;
            hash = hash * 29 + EqualsUtils.hashCodeCheckNull(stopWithTransferId);
            hash = hash * 29 + EqualsUtils.hashCodeCheckNull(ttIdent);
            hash = hash * 29 + EqualsUtils.hashCodeCheckNull(ttIdentGroup);
            hash = hash * 29 + (outsidePrimRegion ? 1 : 0);
            hash = hash * 29 + stopPriority;
            hash = hash * 29 + EqualsUtils.hashCodeCheckNull(locPoint);
            hash = hash * 29 + EqualsUtils.hashCodeCheckNull(timeSpan);
            hash = hash * 29 + distance;
            hash = hash * 29 + placeInd;
            hash = hash * 29 + EqualsUtils.hashCodeCheckNull(maxTimeSpanInaccurate);
            hash = hash * 29 + EqualsUtils.hashCodeCheckNull(maxTimeSpanAccurate);
            hash = hash * 29 + (isAccurate ? 1 : 0);
            return hash;
        }
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof FjStopWithTransfer)) return false;
            FjStopWithTransfer lhs = (FjStopWithTransfer) obj;

            // Checks the same twelve fields that hashCode uses, which keeps equal records hashing
            // equally.
            if (
                    lhs == null
                    || !EqualsUtils.equalsCheckNull(this.stopWithTransferId, lhs.stopWithTransferId)
                    || !EqualsUtils.equalsCheckNull(this.ttIdent, lhs.ttIdent)
                    || !EqualsUtils.equalsCheckNull(this.ttIdentGroup, lhs.ttIdentGroup)
                    || this.outsidePrimRegion != lhs.outsidePrimRegion
                    || this.stopPriority != lhs.stopPriority
                    || !EqualsUtils.equalsCheckNull(this.locPoint, lhs.locPoint)
                    || !EqualsUtils.equalsCheckNull(this.timeSpan, lhs.timeSpan)
                    || this.distance != lhs.distance
                    || this.placeInd != lhs.placeInd
                    || !EqualsUtils.equalsCheckNull(this.maxTimeSpanInaccurate, lhs.maxTimeSpanInaccurate)
                    || !EqualsUtils.equalsCheckNull(this.maxTimeSpanAccurate, lhs.maxTimeSpanAccurate)
                    || this.isAccurate != lhs.isAccurate

                ) return false;

            return true;
        }

        /**
         * The parameters shadow the fields of the same name. The copy therefore takes the given
         * timeSpan, distance and isAccurate and keeps every other field; the receiver itself is
         * not changed, because all of its fields are final.
         */
        @Override
        public FjStopWithTransfer clone(Duration timeSpan, int distance, boolean isAccurate) {
            return new FjStopWithTransfer(
                    stopWithTransferId, ttIdent, ttIdentGroup, outsidePrimRegion, stopPriority,
                    locPoint, timeSpan, distance, placeInd, maxTimeSpanInaccurate, maxTimeSpanAccurate, isAccurate);
        }
        /**
         * The same shadowing applies here: only placeInd is replaced, and the other eleven values
         * are copied.
         */
        public FjStopWithTransfer clone(int placeInd) {
            return new FjStopWithTransfer(
                    stopWithTransferId, ttIdent, ttIdentGroup, outsidePrimRegion, stopPriority,
                    locPoint, timeSpan, distance, placeInd, maxTimeSpanInaccurate, maxTimeSpanAccurate, isAccurate);
        }
    }





    /**
     * Abstract request parameter for finding stops along a path. It holds no CREATOR, so concrete
     * subclasses supply how an instance is created, and FjFindPathStopsResult reads it back
     * through readParcelableWithName.
     */
    public static abstract class FjFindPathStopsParam extends CmnFuncBase.Param {


        private int _hash = EqualsUtils.HASHCODE_INVALID;
        private final CmnClasses.IGroupId groupId;
        private final ImmutableList<CmnFindJourneysAlg.FjPlaceList> path;
        private final LocPoint currentLocPoint;
        private final ImmutableList<FjPathStopsParamsTtCat> paramsTtCats;
        private final boolean useMultForInaccBeginEndTransfers;


        public FjFindPathStopsParam(
                CmnClasses.IGroupId groupId,
                ImmutableList<CmnFindJourneysAlg.FjPlaceList> path,
                LocPoint currentLocPoint,
                ImmutableList<FjPathStopsParamsTtCat> paramsTtCats,
                boolean useMultForInaccBeginEndTransfers
            ) {
            super();
            this.groupId = groupId;
            this.path = path;
            this.currentLocPoint = currentLocPoint;
            this.paramsTtCats = paramsTtCats;
            this.useMultForInaccBeginEndTransfers = useMultForInaccBeginEndTransfers;
        }
        public FjFindPathStopsParam(ApiDataIO.ApiDataInput d) {
            // groupId is declared as an interface type, so it is written with writeWithName in
            // save and read back here with readParcelableWithName plus a cast.
            groupId = (CmnClasses.IGroupId) d.readParcelableWithName();
            path = d.readImmutableList(CmnFindJourneysAlg.FjPlaceList.CREATOR);
            currentLocPoint = d.readObject(LocPoint.CREATOR);
            // Each per-category entry is rebuilt through FjPathStopsParamsTtCat.CREATOR, in the
            // position where save writes the list.
            paramsTtCats = d.readImmutableList(FjPathStopsParamsTtCat.CREATOR);
            useMultForInaccBeginEndTransfers = d.readBoolean();
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput d, int flags) {
            d.writeWithName(groupId, flags);
            d.write(path, flags);
            d.write(currentLocPoint, flags);
            d.write(paramsTtCats, flags);
            d.write(useMultForInaccBeginEndTransfers);
        }


        public CmnClasses.IGroupId getGroupId() {
            return groupId;
        }
        public ImmutableList<CmnFindJourneysAlg.FjPlaceList> getPath() {
            return path;
        }
        public LocPoint getCurrentLocPoint() {
            return currentLocPoint;
        }
        public ImmutableList<FjPathStopsParamsTtCat> getParamsTtCats() {
            return paramsTtCats;
        }
        public boolean getUseMultForInaccBeginEndTransfers() {
            return useMultForInaccBeginEndTransfers;
        }


        @Override
        public int hashCode() {
            // Uses the same lazy sentinel cache as FjStopList, over all five fields; a computed
            // value that equals the sentinel is swapped for the replacement.
            if (_hash == EqualsUtils.HASHCODE_INVALID) {
                int hash = 17;
                hash = hash * 29 + EqualsUtils.hashCodeCheckNull(groupId);
                hash = hash * 29 + EqualsUtils.itemsHashCode(path);
                hash = hash * 29 + EqualsUtils.hashCodeCheckNull(currentLocPoint);
                hash = hash * 29 + EqualsUtils.itemsHashCode(paramsTtCats);
                hash = hash * 29 + (useMultForInaccBeginEndTransfers ? 1 : 0);

                _hash = hash != EqualsUtils.HASHCODE_INVALID ? hash : EqualsUtils.HASHCODE_INVALID_REPLACEMENT;
            }
            return _hash;
        }
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof FjFindPathStopsParam)) return false;
            FjFindPathStopsParam lhs = (FjFindPathStopsParam) obj;

            // Compares the same five fields that hashCode mixes; the lists are compared item by
            // item.
            if (lhs == null
                || !EqualsUtils.equalsCheckNull(groupId, lhs.groupId)
                || !EqualsUtils.itemsEqual(path, lhs.path)
                || !EqualsUtils.equalsCheckNull(currentLocPoint, lhs.currentLocPoint)
                || !EqualsUtils.itemsEqual(paramsTtCats, lhs.paramsTtCats)
                || useMultForInaccBeginEndTransfers != lhs.useMultForInaccBeginEndTransfers
                ) return false;

            return true;
        }

        /**
         * Builds an error result that points back at this parameter and has null pathStops.
         */
        @Override
        public FjFindPathStopsResult createErrResult(CmnFuncBase.ErrCode errCode, String errMessage) {
            return new FjFindPathStopsResult(errCode, errMessage, this, null);
        }

    }

    /**
     * Result of a path-stops search: the base error state, the parameter that produced it, and the
     * stop lists.
     */
    public static class FjFindPathStopsResult extends CmnFuncBase.Result {
        public static final ApiBase.ApiCreator<FjFindPathStopsResult> CREATOR = new ApiBase.ApiCreator<FjFindPathStopsResult>() {
            @Override
            public FjFindPathStopsResult create(ApiDataIO.ApiDataInput d) {
                return new FjFindPathStopsResult(d);
            }
            @Override
            public FjFindPathStopsResult[] newArray(int size) {
                return new FjFindPathStopsResult[size];
            }
        };


        private final FjFindPathStopsParam param;
        private final ImmutableList<FjStopList> pathStops;


        public FjFindPathStopsResult(CmnFuncBase.ErrCode errCode, String errMessage, FjFindPathStopsParam param,
                ImmutableList<FjStopList> pathStops) {
            super(
                errCode,
                errMessage);
            this.param = param;
            this.pathStops = pathStops;
        }
        /**
         * super(d) reads the base error state first, so isValidResult() is already known when
         * deciding whether a stop list follows the param in the stream.
         */
        public FjFindPathStopsResult(ApiDataIO.ApiDataInput d) {
            super(d);
            this.param = (FjFindPathStopsParam) d.readParcelableWithName();
            if (isValidResult()) {
                pathStops = d.readImmutableList(FjStopList.CREATOR);
            } else {
                pathStops = null;
            }
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput d, int flags) {
            super.save(d, flags);
            // The param is written with its name because its declared type is abstract; the read
            // side uses the matching readParcelableWithName and cast.
            d.writeWithName(param, flags);
            // Writes the list under the same condition the reading constructor tests, which keeps
            // the stream layout in step on both sides.
            if (isValidResult()) {
                d.write(pathStops, flags);
            }
        }

        @Override
        public FjFindPathStopsParam getParam() { return param; }
        /**
         * Returns null whenever isValidResult() is false, including results made by
         * createErrResult.
         */
        public ImmutableList<FjStopList> getPathStops() { return pathStops; }

    }

    
    
    
    
    
    
    /**
     * Journey-search parameter that adds a list of FjStopList to the inherited algorithm id and
     * common parameters.
     */
    public static abstract class FjFindJourneys2Param extends CmnFindJourneysAlg.FjFindJourneysParam {


        private int _hash = EqualsUtils.HASHCODE_INVALID;
        private final ImmutableList<FjStopList> pathStops;


        public FjFindJourneys2Param(
                CmnFindJourneysAlg.FjAlgId fjAlgId,
                CmnFindJourneysAlg.FjCommonParams commonParams,
                ImmutableList<FjStopList> pathStops
            ) {
            super(fjAlgId, commonParams);
            this.pathStops = pathStops;
        }
        /**
         * The base fields come first in the stream and pathStops is appended after them; save
         * writes them in the same order.
         */
        public FjFindJourneys2Param(ApiDataIO.ApiDataInput d) {
            super(d);
            pathStops = d.readImmutableList(FjStopList.CREATOR);
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput d, int flags) {
            super.save(d, flags);
            d.write(pathStops, flags);
        }


        public ImmutableList<FjStopList> getPathStops() {
            return pathStops;
        }


        @Override
        public int hashCode() {
            if (_hash == EqualsUtils.HASHCODE_INVALID) {
                // Starts from super.hashCode() instead of 17, so the inherited fields are part of
                // the hash. The cached value stays correct only while the superclass hash for this
                // instance does not change.
                int hash = super.hashCode();
                hash = hash * 29 + EqualsUtils.itemsHashCode(pathStops);

                _hash = hash != EqualsUtils.HASHCODE_INVALID ? hash : EqualsUtils.HASHCODE_INVALID_REPLACEMENT;
            }
            return _hash;
        }
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof FjFindJourneys2Param)) return false;
            FjFindJourneys2Param lhs = (FjFindJourneys2Param) obj;

            // super.equals checks the inherited fields; pathStops is then compared item by item.
            if (!super.equals(lhs)
                    || !EqualsUtils.itemsEqual(pathStops, lhs.pathStops)
                    ) return false;

            return true;
        }


    }




    /**
     * Map variant with the same extra pathStops field, built on FjFindJourneysOnMapParam instead
     * of FjFindJourneysParam.
     */
    public static abstract class FjFindJourneysOnMap2Param extends CmnFindJourneysAlg.FjFindJourneysOnMapParam {


        private int _hash = EqualsUtils.HASHCODE_INVALID;
        private final ImmutableList<FjStopList> pathStops;


        public FjFindJourneysOnMap2Param(
                CmnFindJourneysAlg.FjAlgId fjAlgId,
                CmnFindJourneysAlg.FjCommonParams commonParams,
                ImmutableList<FjStopList> pathStops
            ) {
            super(fjAlgId, commonParams);
            this.pathStops = pathStops;
        }
        /**
         * The same layout as FjFindJourneys2Param: the base fields are read first, then the stop
         * lists.
         */
        public FjFindJourneysOnMap2Param(ApiDataIO.ApiDataInput d) {
            super(d);
            pathStops = d.readImmutableList(FjStopList.CREATOR);
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput d, int flags) {
            super.save(d, flags);
            d.write(pathStops, flags);
        }


        public ImmutableList<FjStopList> getPathStops() {
            return pathStops;
        }


        @Override
        public int hashCode() {
            if (_hash == EqualsUtils.HASHCODE_INVALID) {
                // The same sentinel cache as the other classes, seeded with the superclass hash.
                int hash = super.hashCode();
                hash = hash * 29 + EqualsUtils.itemsHashCode(pathStops);

                _hash = hash != EqualsUtils.HASHCODE_INVALID ? hash : EqualsUtils.HASHCODE_INVALID_REPLACEMENT;
            }
            return _hash;
        }
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof FjFindJourneysOnMap2Param)) return false;
            FjFindJourneysOnMap2Param lhs = (FjFindJourneysOnMap2Param) obj;

            // Passes equality through super.equals for the inherited fields, then compares the
            // stop lists item by item.
            if (!super.equals(lhs)
                    || !EqualsUtils.itemsEqual(pathStops, lhs.pathStops)
                    ) return false;

            return true;
        }


    }

}
