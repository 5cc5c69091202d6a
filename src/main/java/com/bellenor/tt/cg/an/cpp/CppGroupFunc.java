/*
 * Answers group-level timetable queries from native timetable data: vehicle paths, trip details,
 * journey section details, place descriptions, POI existence, vehicle categories, timetable
 * categories and timetable info lists. Each parameter class is rebuilt from ApiDataInput through
 * its CREATOR and passes itself with the task to the context's engine in createResultUncached. Its
 * process method does the lookup by reading native structures through integer pointers and Wrp
 * accessor calls, then wraps the outcome in a result with an ErrCode. Trip and vehicle ids are
 * decoded into a timetable ident, a timetable hash and an index, and a hash that differs from the
 * group's timetable gives a not-found error and no data. CppGroupUtils builds the trip stops and
 * notes shared by the trip detail and journey section requests.
 */
package com.bellenor.tt.cg.an.cpp;

import static com.bellenor.tt.cg.an.cpp.CppUtils.CppDateTimeUtils.getTimeSpanFromCpp;
import static com.bellenor.tt.cg.an.cpp.CppUtils.CppMStringUtils.getFromCpp;

import android.util.SparseArray;

import com.bellenor.tt.cg.an.cmn.CmnClasses;
import com.bellenor.tt.cg.an.cmn.CmnClasses.LargeHash;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.ErrCode;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.IResult;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.CheckPoisExistResult;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.DataCompatibilityType;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.GetJourneySectionDetailsResult;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.GetPlaceDescResult;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.GetTripDetailResult;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.GetTtCatsResult;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.GetTtInfosResult;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.GetVehPathResult;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.GetVehicleCatsResult;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.Note;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.TripStop;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.TtCat;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.TtInfo;
import com.bellenor.tt.cg.an.cmn.CmnPlaces;
import com.bellenor.tt.cg.an.cmn.CmnTrips;
import com.bellenor.tt.cg.an.cmn.CmnTrips.TripId;
import com.bellenor.tt.cg.an.cmn.CmnTrips.TripNameStyle;
import com.bellenor.tt.cg.an.cmn.CmnTrips.TripSectionId;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.CppDisposer;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.ICppDisposerBlock;
import com.bellenor.tt.cg.an.cpp.CppPlaces.CppGroupPoi;
import com.bellenor.tt.cg.an.cpp.CppTrips.CppTrip;
import com.bellenor.tt.cg.an.cpp.CppTrips.CppVehCat;
import com.bellenor.tt.cg.an.cpp.CppTrips.CppVehicle;
import com.bellenor.tt.cg.an.cpp.CppTts.CppTt;
import com.bellenor.tt.cg.an.cpp.CppTts.CppTtDef;
import com.bellenor.tt.cg.an.cpp.CppUtils.CppDateTimeUtils;
import com.bellenor.tt.cg.an.cpp.CppUtils.CppLocationUtils;
import com.bellenor.tt.cg.an.cpp.CppUtils.CppPlaceUtils;
import com.bellenor.tt.cg.an.cpp.CppUtils.CppStringUtils;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiCreator;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataInput;
import com.bellenor.tt.cg.an.lib.base.CommonClasses.Couple;
import com.bellenor.tt.cg.an.lib.base.CommonClasses.Tripple;
import com.bellenor.tt.cg.an.lib.location.LocPoint;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITask;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskContext;
import com.bellenor.tt.cg.an.wrp.WrpCommon.WrpVehPath;
import com.bellenor.tt.cg.an.wrp.WrpCommon.WrpVehPathDir;
import com.bellenor.tt.cg.an.wrp.WrpCommon.WrpVehStopDir;
import com.bellenor.tt.cg.an.wrp.WrpCommon.WrpVehStopPath;
import com.bellenor.tt.cg.an.wrp.WrpGroups.WrpGroupBase;
import com.bellenor.tt.cg.an.wrp.WrpTtBase.WrpPoiCats.WrpPois.WrpNotes;
import com.bellenor.tt.cg.an.wrp.WrpTtBase.WrpVehicleCats;
import com.bellenor.tt.cg.an.wrp.WrpTtBase.WrpVehicles;
import com.bellenor.tt.cg.an.wrp.WrpTtComp.WrpTrips.WrpStops;
import com.bellenor.tt.cg.an.wrp.WrpTtDef;
import com.google.common.collect.ImmutableList;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;

/**
 * Holds no state of its own; each query is a nested static parameter class, plus one helper class.
 */
public class CppGroupFunc {
	
    /**
     * Requests the stop-by-stop path of one vehicle in both directions, identified by an encoded
     * vehicle id string.
     */
    public static class CppGetVehPathParam extends CmnGroupFunc.GetVehPathParam implements CppFuncBase.ICppGroupParam
    {
        /**
         * Rebuilds the parameter from serialized ApiDataInput; newArray gives typed arrays for the
         * same deserialization hook.
         */
        public static final ApiCreator<CppGetVehPathParam> CREATOR = new ApiCreator<CppGetVehPathParam>() {
            @Override public CppGetVehPathParam create(ApiDataInput d) { return new CppGetVehPathParam(d); }
            @Override public CppGetVehPathParam[] newArray(int size) { return new CppGetVehPathParam[size]; }
        };

        public CppGetVehPathParam(CmnClasses.IGroupId groupId, String vehId) { super(groupId, vehId); }
        public CppGetVehPathParam(ApiDataInput d) { super(d); }

        @Override
        public boolean equals(Object other)
        {
            // Accepts only other instances of this parameter class, then defers to the base
            // comparison, so a request of another type with the same base fields is never equal.
            return other instanceof CppGetVehPathParam && super.equals(other);
        }

        /**
         * Casts the generic task context to ICppContext, so a context of any other type throws
         * ClassCastException; the work itself is delegated to the engine with this parameter and
         * the task.
         */
        @Override public CmnFuncBase.IResult createResultUncached(final ITaskContext context, final ITask task) { return ((CppCommon.ICppContext)context).getEngine().processTask(this, task); }
        /**
         * Every parameter class in this container reports the same task class id, 1.
         */
        @Override public int getTaskClassId() { return 1; } 
        /**
         * All parameter classes here report that their result depends on local data files.
         */
        @Override public boolean dependsOnLocalCgFiles() { return true; }


        @Override public GetVehPathResult process(final CppCommon.ICppContext context, ITask task, final CppGroups.CppGroup group) {
            // The lookup runs inside CppDisposer.run, so native objects registered with dsp are
            // handled by the disposer, and the block's return value is the method's result.
            return CppDisposer.run(new ICppDisposerBlock<GetVehPathResult>() {
                @Override public GetVehPathResult using(CppDisposer dsp) {
                    // The decoded id gives the timetable ident (first), the timetable hash
                    // (second) and the vehicle index inside that timetable (third).
                    Tripple<String, LargeHash, Integer> vehId = CppVehicle.decodeVehId(getVehId());
                    CppTts.CppTt tt = group.getTtByIdent(vehId.getFirst());
                    // Rejects an id whose encoded hash differs from the hash of the timetable
                    // currently found under that ident, returning VEHICLE_NOT_FOUND with no path.
                    if (!tt.getHash().equals(vehId.getSecond()))
                        return new GetVehPathResult(ErrCode.VEHICLE_NOT_FOUND, null, CppGetVehPathParam.this, null);
                    // vehicle paths need the vehicles flag (bit 2) and data format 7 or newer
                    else if ((tt.getInfoFlags() & 2) == 0 || tt.getDataFormatVersionMajor() < 7)
                        return new GetVehPathResult(ErrCode.NOT_SUPPORTTED_IN_CURR_DATA_VERSION, null, CppGetVehPathParam.this, null);
                    // The vehicle object is built only after both the hash check and the flag and
                    // format checks have passed.
                    CppVehicle veh = new CppVehicle(tt, vehId.getThird());

                    // The native path is generated for the vehicle index, wrapped as a
                    // must-dispose object whose callback calls WrpVehPath.dispose, and registered
                    // with dsp; the value addP returns is the pointer used to read both
                    // directions.
                    int vehPathPtr = dsp.addP(CppNatObjects.CppNatObjImpl.createMustDispose(WrpVehicles.generateVehPath(tt.getTtBase().getPointer(), veh.getVehInd()), new CppNatObjects.ICppExplDisposable() {
                        @Override public void dispose(int ptr) { WrpVehPath.dispose(ptr); }
                    }));
                    // createVehPath reads everything it needs from vehPathPtr while still inside
                    // the disposer block, before the block returns.
                    return new GetVehPathResult(ErrCode.NO_ERROR, null, CppGetVehPathParam.this, createVehPath(context, getVehId(), veh, vehPathPtr));
                }
            });
        }
        
        /**
         * Combines the vehicle's list name and a second name with two trip name styles and the
         * converted forward and backward directions of the native path. The list style also
         * decides, through isShowSecWithPrimText, whether the list name carries secondary text
         * with the primary text.
         */
        private static CmnGroupFunc.VehPath createVehPath(CppCommon.ICppContext context, String vehId, CppVehicle veh, int vehPathPtr) {
            CmnTrips.TripNameStyle tnsList = veh.getTns(context, 7);
            return new CmnGroupFunc.VehPath(vehId, veh.getName(context, CppTrips.CppTripNameTags.VEH_PATH_LIST, tnsList.isShowSecWithPrimText()), veh.getName(context, 106),
                    tnsList, veh.getTns(context, 15),
                    createVehPathDir(context, veh, WrpVehPath.getVehPathFw(vehPathPtr)),
                    createVehPathDir(context, veh, WrpVehPath.getVehPathBw(vehPathPtr)));
        }
        
        /**
         * Converts one native direction into an immutable list of stop directions in native index
         * order; a count of zero gives an empty direction.
         */
        private static CmnGroupFunc.VehPathDir createVehPathDir(CppCommon.ICppContext context, CppVehicle veh, int vehPathDirPtr) {
            ImmutableList.Builder<CmnGroupFunc.VehStopDir> vehStopDirs = ImmutableList.builder();
            
            for (int i = 0, vehStopDirsLength = WrpVehPathDir.getVehStopDirCount(vehPathDirPtr); i < vehStopDirsLength; i++)
                vehStopDirs.add(createVehStopDir(context, veh, WrpVehPathDir.getVehStopDirAt(vehPathDirPtr, i)));
            
            return new CmnGroupFunc.VehPathDir(vehStopDirs.build());
        }
        
        /**
         * Builds one stop of the vehicle's direction: its native stop index, the POI resolved from
         * the POI category and POI index stored on the stop direction, and the list of paths
         * leaving that stop.
         */
        private static CmnGroupFunc.VehStopDir createVehStopDir(CppCommon.ICppContext context, CppVehicle veh, int vehStopDirPtr) {
            // The stop index is read once and passed to every stop path, because each path's
            // intermediate line is looked up by vehicle index, stop index and path index together.
            int vehStopInd = WrpVehStopDir.getVehStopInd(vehStopDirPtr);
            
            ImmutableList.Builder<CmnGroupFunc.VehStopPath> vehStopPaths = ImmutableList.builder();
            for (int i = 0, vehStopPathsLength = WrpVehStopDir.getVehStopPathCount(vehStopDirPtr); i < vehStopPathsLength; i++)
                vehStopPaths.add(createVehStopPath(context, veh, vehStopInd, WrpVehStopDir.getVehStopPathAt(vehStopDirPtr, i)));
            
            return new CmnGroupFunc.VehStopDir(WrpVehStopDir.getVehStopInd(vehStopDirPtr),
                    createVehStopGroupPoi(context, CppGroupPoi.createFromInd(veh.getTt(), WrpVehStopDir.getPoiCatInd(vehStopDirPtr), WrpVehStopDir.getPoiInd(vehStopDirPtr))),
                    vehStopPaths.build());
        }

        /**
         * One path segment holds the offset to its target stop direction, the start and end stops
         * resolved from their stop indices, and the intermediate line geometry converted into
         * location points.
         */
        private static CmnGroupFunc.VehStopPath createVehStopPath(CppCommon.ICppContext context, CppVehicle veh, int vehStopInd, int vehStopPathPtr) {
            return new CmnGroupFunc.VehStopPath(WrpVehStopPath.getVehStopDirIndOffset(vehStopPathPtr),
                    createVehStopGroupPoi(context, CppGroupPoi.createFromStopInd(veh.getTt(), WrpVehStopPath.getStopFromInd(vehStopPathPtr))),
                    createVehStopGroupPoi(context, CppGroupPoi.createFromStopInd(veh.getTt(), WrpVehStopPath.getStopToInd(vehStopPathPtr))),
                    CppLocationUtils.getLocLineFromCpp(WrpVehicles.getIntermLine(veh.getTt().getTtBase().getPointer(), veh.getVehInd(), vehStopInd, WrpVehStopPath.getVehStopPathInd(vehStopPathPtr)), true));
        }
        
        /**
         * Keeps only the group POI id, the full name resolved with the context, and the location
         * of the POI.
         */
        private static CmnGroupFunc.VehStopGroupPoi createVehStopGroupPoi(CppCommon.ICppContext context, CppGroupPoi groupPoi) {
            return new CmnGroupFunc.VehStopGroupPoi(groupPoi.getGroupPoiId(), groupPoi.getFullName(context), groupPoi.getLocPoint());
        }
    }
	
    /**
     * Requests the full stop list, notes, timing and distance of one trip, with the travelled
     * section given by the TripSectionId.
     */
    public static class CppGetTripDetailParam extends CmnGroupFunc.GetTripDetailParam implements CppFuncBase.ICppGroupParam
    {
        public static final ApiCreator<CppGetTripDetailParam> CREATOR = new ApiCreator<CppGetTripDetailParam>() {
            @Override public CppGetTripDetailParam create(ApiDataInput d) { return new CppGetTripDetailParam(d); }
            @Override public CppGetTripDetailParam[] newArray(int size) { return new CppGetTripDetailParam[size]; }
        };

        public CppGetTripDetailParam(CmnClasses.IGroupId groupId, CmnTrips.TripSectionId tripSectionId, LocPoint currentLocPoint) { super(groupId, tripSectionId, currentLocPoint); }
        public CppGetTripDetailParam(ApiDataInput d) { super(d); }

        @Override
        public boolean equals(Object other)
        {
            return other instanceof CppGetTripDetailParam && super.equals(other);
        }

        @Override public CmnFuncBase.IResult createResultUncached(final ITaskContext context, final ITask task) { return ((CppCommon.ICppContext)context).getEngine().processTask(this, task); }
        @Override public int getTaskClassId() { return 1; } 
        @Override public boolean dependsOnLocalCgFiles() { return true; }


        /**
         * Decodes the trip id the same way as a vehicle id: timetable ident, timetable hash and
         * trip index; a hash that does not match the group's timetable returns TRIP_NOT_FOUND with
         * no detail.
         */
        @Override public GetTripDetailResult process(final CppCommon.ICppContext context, ITask task, final CppGroups.CppGroup group) {
            TripId tripId = getTripSectionId().getTripId();
            Tripple<String, LargeHash, Integer> decoded = CppTrip.decodeTripId(tripId.getId());
            CppTts.CppTt tt = group.getTtByIdent(decoded.getFirst());
            if (!tt.getHash().equals(decoded.getSecond()))
                return new GetTripDetailResult(ErrCode.TRIP_NOT_FOUND, null, this, null);
            CppTrip trip = new CppTrip(tt, decoded.getThird());
            return new GetTripDetailResult(ErrCode.NO_ERROR, null, this, createTripDetail(context, getTripSectionId(), trip));
        }


        /**
         * Builds every stop of the trip, not only the section; the section bounds are used only
         * for the time span and distance.
         */
        private static CmnGroupFunc.TripDetail createTripDetail(CppCommon.ICppContext context, TripSectionId tripSectionId, CppTrip trip) {
            CmnTrips.TripId tripId = tripSectionId.getTripId();
            int ttCompPtr = trip.getTt().getTtComp(context).getPointer();

            ImmutableList.Builder<CmnGroupFunc.TripStop> stops = ImmutableList.builder();
            // Times are computed from the base date of the trip id, and the next intermediate line
            // is loaded for every stop except the last, since the last stop has no following stop.
            for (int i = 0, stopsLength = trip.getTripLength(context); i < stopsLength; i++)
                stops.add(CppGroupUtils.createTripStop(context, trip, i, tripId.getBaseDate(), i + 1 < stopsLength));
            
            // Trip notes are read with the argument -1, while journey section headers read them
            // with 1.
            ImmutableList<CmnGroupFunc.Note> notes = trip.getNotes(context, -1);

            // Normalizes the section bounds before the native span and distance calls: a negative
            // in index becomes 0, an out index of zero or less becomes the last stop, and an empty
            // or reversed range falls back to the whole trip. For a 12-stop trip, in -1 and out 0
            // become 0 and 11, in 5 and out 3 also become 0 and 11, while in 3 and out 7 stay as
            // given.
            int inTripStopInd = tripSectionId.getInTripStopInd();
            int outTripStopInd = tripSectionId.getOutTripStopInd();
            if (inTripStopInd < 0) inTripStopInd = 0;
            if (outTripStopInd <= 0) outTripStopInd = trip.getTripLength(context) - 1;
            if (inTripStopInd >= outTripStopInd) {
                inTripStopInd = 0;
                outTripStopInd = trip.getTripLength(context) - 1;
            }

            // Style ids 10 and 11 select the list style and the second style of a trip detail, and
            // the list style drives the secondary text of the list name.
            CmnTrips.TripNameStyle tnsList = trip.getTns(context, 10);
            // Time span and distance come from native calls over the normalized in and out stops,
            // and the delay spec is built from the trip id's base date.
            return new CmnGroupFunc.TripDetail(tripSectionId,
                    trip.getName(context, CppTrips.CppTripNameTags.TRIP_DETAIL_LIST, tnsList.isShowSecWithPrimText()),
                    trip.getName(context, 105),
                    tnsList, trip.getTns(context, 11),
                    stops.build(),
                    getTimeSpanFromCpp(WrpStops.getTimeSpanBetweenStops(ttCompPtr, trip.getTripInd(), inTripStopInd, outTripStopInd)),
                    WrpStops.getDistanceBetweenStops(ttCompPtr, trip.getTripInd(), inTripStopInd, outTripStopInd),
                    notes, trip.createDelaySpecIfCan(context, tripSectionId.getTripId().getBaseDate()), trip.getInmiteSmsTicketArea());
        }
    }
	
    /**
     * Resolves each section of a found journey in request order: transfers pass through unchanged,
     * and trip sections become detailed stop lists.
     */
    public static class CppGetJourneySectionDetailsParam extends CmnGroupFunc.GetJourneySectionDetailsParam implements CppFuncBase.ICppGroupParam
    {
        public static final ApiCreator<CppGetJourneySectionDetailsParam> CREATOR = new ApiCreator<CppGetJourneySectionDetailsParam>() {
            @Override public CppGetJourneySectionDetailsParam create(ApiDataInput d) { return new CppGetJourneySectionDetailsParam(d); }
            @Override public CppGetJourneySectionDetailsParam[] newArray(int size) { return new CppGetJourneySectionDetailsParam[size]; }
        };

        public CppGetJourneySectionDetailsParam(CmnClasses.IGroupId groupId, ImmutableList<CmnTrips.IJourneySectionId> sectionsIds, LocPoint currentLocPoint) { super(groupId, sectionsIds, currentLocPoint); }
        public CppGetJourneySectionDetailsParam(ApiDataInput d) { super(d); }

        @Override
        public boolean equals(Object other)
        {
            return other instanceof CppGetJourneySectionDetailsParam && super.equals(other);
        }

        @Override public CmnFuncBase.IResult createResultUncached(final ITaskContext context, final ITask task) { return ((CppCommon.ICppContext)context).getEngine().processTask(this, task); }
        @Override public int getTaskClassId() { return 1; } 
        @Override public boolean dependsOnLocalCgFiles() { return true; }


        @Override public GetJourneySectionDetailsResult process(final CppCommon.ICppContext context, ITask task, final CppGroups.CppGroup group) {
            ImmutableList.Builder<CmnGroupFunc.IJourneySectionDetail> sectionDetails = ImmutableList.builder();
            // Any section that is not an FjTransfer is cast to TripSectionId, so a section of
            // another type throws ClassCastException.
            for (CmnTrips.IJourneySectionId sectionId : getSectionsIds()) {
                // An FjTransfer serves both as the section id and as its detail, so it is added as
                // it is.
                if (sectionId instanceof CmnFindJourneysAlg.FjTransfer) {
                    sectionDetails.add((CmnFindJourneysAlg.FjTransfer)sectionId);
                } else {
                    CmnTrips.TripSectionId tripSectionId = (CmnTrips.TripSectionId)sectionId;
                    Tripple<String, LargeHash, Integer> decoded = CppTrip.decodeTripId(tripSectionId.getTripId().getId());
                    CppTts.CppTt tt = group.getTtByIdent(decoded.getFirst());
                    // A single trip whose hash does not match aborts the whole request with
                    // TRIP_NOT_FOUND and no partial list.
                    if (!tt.getHash().equals(decoded.getSecond()))
                        return new GetJourneySectionDetailsResult(ErrCode.TRIP_NOT_FOUND, null, this, null);
                    CppTrips.CppTrip trip = new CppTrips.CppTrip(tt, decoded.getThird());
                    sectionDetails.add(createTripSectionDetail(context, tripSectionId, trip));
                }
            }
            return new GetJourneySectionDetailsResult(ErrCode.NO_ERROR, null, this, sectionDetails.build());
        }


        /**
         * Unlike the trip detail request, only the stops inside the section are built, and the
         * section bounds are used exactly as given, without normalization.
         */
        private static CmnGroupFunc.TripSectionDetail createTripSectionDetail(CppCommon.ICppContext context, TripSectionId tripSectionId, CppTrips.CppTrip trip) {
            int ttCompPtr = trip.getTt().getTtComp(context).getPointer();

            ImmutableList<CmnGroupFunc.Note> headerTripNotes = trip.getNotes(context, 1);
            
            String finalStopName = null;
            ImmutableList.Builder<CmnGroupFunc.TripStop> stops = ImmutableList.builder();
            // The stop count is inclusive of both ends: in 2 and out 5 give 4 stops at trip
            // indices 2 to 5, and only the stop at index 5 gets no next intermediate line. If out
            // is below in, the count is zero or less and no stops are built.
            int stopsLength = tripSectionId.getOutTripStopInd() - tripSectionId.getInTripStopInd() + 1;
            for (int i = 0; i < stopsLength; i++)
                stops.add(CppGroupUtils.createTripStop(context, trip, tripSectionId.getInTripStopInd() + i, tripSectionId.getTripId().getBaseDate(), i + 1 < stopsLength));

            int tripLength = trip.getTripLength(context);
            // The final stop name is filled only when the section ends before the trip's last
            // stop. For a 10-stop trip, out 6 gives 7 < 10, so the name of stop 9 is used, while
            // out 9 leaves the name null.
            if (tripSectionId.getOutTripStopInd() + 1 < tripLength) {
                CppGroupPoi groupPoi = CppGroupPoi.createFromTripStop(context, trip, tripLength - 1);
                finalStopName = groupPoi.getFullName(context);
            }

            // Style ids 8 and 9 select the list style and the second style of a journey section
            // detail.
            CmnTrips.TripNameStyle tnsList = trip.getTns(context, 8);
            return new CmnGroupFunc.TripSectionDetail(tripSectionId,
                    trip.getName(context, CppTrips.CppTripNameTags.FJ_DETAIL_LIST, tnsList.isShowSecWithPrimText()),
                    trip.getName(context, 104),
                    tnsList, trip.getTns(context, 9),
                    headerTripNotes,
                    stops.build(), finalStopName,
                    getTimeSpanFromCpp(WrpStops.getTimeSpanBetweenStops(ttCompPtr, trip.getTripInd(), tripSectionId.getInTripStopInd(), tripSectionId.getOutTripStopInd())),
                    WrpStops.getDistanceBetweenStops(ttCompPtr, trip.getTripInd(), tripSectionId.getInTripStopInd(), tripSectionId.getOutTripStopInd()),
                    trip.createDelaySpecIfCan(context, tripSectionId.getTripId().getBaseDate()), trip.getInmiteSmsTicketArea());
        }	
    }
	
	
    /**
     * Requests the description of one place in the group, chosen by the kind of place id.
     */
    public static class CppGetPlaceDescParam extends CmnGroupFunc.GetPlaceDescParam implements CppFuncBase.ICppGroupParam
    {
        public static final ApiCreator<CppGetPlaceDescParam> CREATOR = new ApiCreator<CppGetPlaceDescParam>() {
            @Override public CppGetPlaceDescParam create(ApiDataInput d) { return new CppGetPlaceDescParam(d); }
            @Override public CppGetPlaceDescParam[] newArray(int size) { return new CppGetPlaceDescParam[size]; }
        };

        public CppGetPlaceDescParam(CmnClasses.IGroupId groupId, CmnPlaces.IPlaceId placeId, LocPoint currentLocPoint) { super(groupId, placeId, currentLocPoint); }
        public CppGetPlaceDescParam(ApiDataInput d) { super(d); }

        @Override
        public boolean equals(Object other)
        {
            return other instanceof CppGetPlaceDescParam && super.equals(other);
        }

        @Override public CmnFuncBase.IResult createResultUncached(final ITaskContext context, final ITask task) { return ((CppCommon.ICppContext)context).getEngine().processTask(this, task); }
        @Override public int getTaskClassId() { return 1; } 
        @Override public boolean dependsOnLocalCgFiles() { return true; }


        @Override public GetPlaceDescResult process(final CppCommon.ICppContext context, ITask task, final CppGroups.CppGroup group) {
            // The helper is picked from the place id, and it builds the description with the
            // context and group; this request always reports NO_ERROR.
            CmnPlaces.IPlaceDesc placeDesc = CppPlaceUtils.getPlaceIdUtils(getPlaceId()).createPlaceDesc(getPlaceId(), context, group);
            return new GetPlaceDescResult(ErrCode.NO_ERROR, null, this, placeDesc);
        }
    }
	
    /**
     * Checks whether each requested group POI id still exists in the group's native data.
     */
    public static class CppCheckPoisExistParam extends CmnGroupFunc.CheckPoisExistParam implements CppFuncBase.ICppGroupParam
    {
        public static final ApiCreator<CppCheckPoisExistParam> CREATOR = new ApiCreator<CppCheckPoisExistParam>() {
            @Override public CppCheckPoisExistParam create(ApiDataInput d) { return new CppCheckPoisExistParam(d); }
            @Override public CppCheckPoisExistParam[] newArray(int size) { return new CppCheckPoisExistParam[size]; }
        };

        public CppCheckPoisExistParam(CmnClasses.IGroupId groupId, ImmutableList<CmnPlaces.IGroupPoiId> groupPoiIds) { super(groupId, groupPoiIds); }
        public CppCheckPoisExistParam(final ApiDataInput d) { super(d); }

        @Override
        public boolean equals(Object other)
        {
            return other instanceof CppCheckPoisExistParam && super.equals(other);
        }

        @Override public CmnFuncBase.IResult createResultUncached(final ITaskContext context, final ITask task) { return ((CppCommon.ICppContext)context).getEngine().processTask(this, task); }
        @Override public int getTaskClassId() { return 1; } 
        @Override public boolean dependsOnLocalCgFiles() { return true; }


        @Override public CheckPoisExistResult process(final CppCommon.ICppContext context, ITask task, final CppGroups.CppGroup group) {
            ImmutableList.Builder<Boolean> poiIdsExist = ImmutableList.builder();
            // Produces one Boolean per requested id in the same order, by looking up the POI id in
            // the group base; an empty id list gives an empty result.
            for (int i = 0; i < getGroupPoiIds().size(); i++)
                poiIdsExist.add(WrpGroupBase.checkPoiExistsById(group.getGroupBase().getPointer(), getGroupPoiIds().get(i).getPoiId()));
            
            return new CheckPoisExistResult(ErrCode.NO_ERROR, null, this, poiIdsExist.build());
        }
    }
	
    /**
     * Collects vehicle categories from all timetables of the group, groups them under category
     * headings, and keeps each vehicle category id once per heading.
     */
    public static class CppGetVehicleCatsParam extends CmnGroupFunc.GetVehicleCatsParam implements CppFuncBase.ICppGroupParam
    {
        public static final ApiCreator<CppGetVehicleCatsParam> CREATOR = new ApiCreator<CppGetVehicleCatsParam>() {
            @Override public CppGetVehicleCatsParam create(ApiDataInput d) { return new CppGetVehicleCatsParam(d); }
            @Override public CppGetVehicleCatsParam[] newArray(int size) { return new CppGetVehicleCatsParam[size]; }
        };

        public CppGetVehicleCatsParam(CmnClasses.IGroupId groupId) { super(groupId); }
        public CppGetVehicleCatsParam(ApiDataInput d) { super(d); }

        @Override
        public boolean equals(Object other)
        {
            return other instanceof CppGetVehicleCatsParam && super.equals(other);
        }

        @Override public CmnFuncBase.IResult createResultUncached(final ITaskContext context, final ITask task) { return ((CppCommon.ICppContext)context).getEngine().processTask(this, task); }
        @Override public int getTaskClassId() { return 1; } 
        @Override public boolean dependsOnLocalCgFiles() { return true; }

        /**
         * Pairs each VehicleCat with the keys used to sort and group it: timetable version,
         * heading category id and name, and order key.
         */
        private static class VehicleCatWrp {
            private final DateTime version;
            private final int catId;
            private final String catName;
            private final int orderKey;
            private final CmnGroupFunc.VehicleCat vehicleCat;

            public VehicleCatWrp(DateTime version, int catId, String catName, int orderKey, CmnGroupFunc.VehicleCat vehicleCat) {
                this.version = version;
                this.catId = catId;
                this.catName = catName;
                this.orderKey = orderKey;
                this.vehicleCat = vehicleCat;
            }
            
            public DateTime getVersion() { return version; }
            public int getCatId() { return catId; }
            public String getCatName() { return catName; }
            public int getOrderKey() { return orderKey; }
            public CmnGroupFunc.VehicleCat getVehicleCat() { return vehicleCat; }
        }

        @Override public GetVehicleCatsResult process(final CppCommon.ICppContext context, ITask task, final CppGroups.CppGroup group) {
            ArrayList<VehicleCatWrp> list = new ArrayList<VehicleCatWrp>();

            for (CppTts.CppTt tt : group.getTts()) {
                
                int ttBasePtr = tt.getTtBase().getPointer();
                // Every vehicle category index of every timetable in the group is visited, so the
                // same vehicle category id can appear once per timetable.
                for (int i = 0, vehCatCount = WrpVehicleCats.getLength(ttBasePtr); i < vehCatCount; i++) {
                    CppVehCat v = new CppVehCat(tt, i);
                    TripNameStyle tns = v.getTns(context, 4);
                    CmnGroupFunc.VehicleCat vehCat = new CmnGroupFunc.VehicleCat(v.getId(), v.getName(context, CppTrips.CppTripNameTags.VEH_CAT, tns.isShowSecWithPrimText()), tns);
                    // The heading name is read from the native multi-language category string at
                    // the timetable's current language index.
                    list.add(new VehicleCatWrp(tt.getVersion(),
                            WrpVehicleCats.getCategoryId(ttBasePtr, i),
                            getFromCpp(WrpVehicleCats.getCategory(ttBasePtr, i), tt.getCurrentLangIndex(context), true),
                    		WrpVehicleCats.getOrderKey(ttBasePtr, i),
                            vehCat));
                }
            }

            // Sorts by heading category id, then vehicle category id, then order key, then newest
            // version first, so entries of one heading are adjacent and duplicates of one vehicle
            // category sit next to each other.
            Collections.sort(list, new Comparator<VehicleCatWrp>() {
                @Override public int compare(VehicleCatWrp lhs, VehicleCatWrp rhs) {
                    if (lhs.getCatId() != rhs.getCatId()) return lhs.getCatId() < rhs.getCatId() ? -1 : 1;
                    if (lhs.getVehicleCat().getId() != rhs.getVehicleCat().getId()) return lhs.getVehicleCat().getId() < rhs.getVehicleCat().getId() ? -1 : 1;
                    if (lhs.getOrderKey() != rhs.getOrderKey()) return lhs.getOrderKey() < rhs.getOrderKey() ? -1 : 1;
                    // newer versions first
                    if (!lhs.getVersion().equals(rhs.getVersion())) return lhs.getVersion().isAfter(rhs.getVersion()) ? -1 : 1;
                    return 0;
                }
            });
            
            ImmutableList<CmnGroupFunc.VehicleCatList> vehCatLists;
            if (list.size() > 0) {
    
                // The first sorted entry seeds the current heading; each heading's name is taken
                // from the first entry of that category id after sorting.
                int currCatId = list.get(0).getCatId();
                String currCategory = list.get(0).getCatName();
                HashSet<Integer> vehCatIds = new HashSet<Integer>();
                ImmutableList.Builder<CmnGroupFunc.VehicleCat> vehicleCats = ImmutableList.builder();
                int vehicleCatsCount = 0;
    
                ImmutableList.Builder<CmnGroupFunc.VehicleCatList> vehCatListsBuilder = ImmutableList.builder();
                for (VehicleCatWrp v : list) {
                    // A new category id closes the current heading, adds it to the output and
                    // resets the id set and builder for the next heading.
                    if (currCatId != v.getCatId()) {
                        vehCatListsBuilder.add(new CmnGroupFunc.VehicleCatList(currCategory, vehicleCats.build()));
                        currCatId = v.getCatId();
                        currCategory = v.getCatName();
                        vehCatIds.clear();
                        vehicleCats = ImmutableList.builder();
                        vehicleCatsCount = 0;
                    }
                    // Within a heading, only the first entry of each vehicle category id is kept.
                    // If id 3 appears in an older and a newer timetable with the same order key,
                    // the newer one sorts first and is the one kept.
                    if (!vehCatIds.contains(v.getVehicleCat().getId())) {
                        vehCatIds.add(v.getVehicleCat().getId());
                        vehicleCats.add(v.getVehicleCat());
                        vehicleCatsCount++;
                    }
                }
    
                // The last heading is still open when the loop ends, so it is added here.
                if (vehicleCatsCount > 0) vehCatListsBuilder.add(new CmnGroupFunc.VehicleCatList(currCategory, vehicleCats.build()));
    
                vehCatLists = vehCatListsBuilder.build();
            } else {
                // A group without vehicle categories gives an empty list of headings.
                vehCatLists = ImmutableList.of();
            }

            return new GetVehicleCatsResult(ErrCode.NO_ERROR, null, this, vehCatLists);
        }
    }
    
    /**
     * Lists one timetable category per category id, taken from the newest timetable version of
     * that category and sorted by order key.
     */
    public static class CppGetTtCatsParam extends CmnGroupFunc.GetTtCatsParam implements CppFuncBase.ICppGroupParam
    {
        public static final ApiCreator<CppGetTtCatsParam> CREATOR = new ApiCreator<CppGetTtCatsParam>() {
            @Override public CppGetTtCatsParam create(ApiDataInput d) { return new CppGetTtCatsParam(d); }
            @Override public CppGetTtCatsParam[] newArray(int size) { return new CppGetTtCatsParam[size]; }
        };

        public CppGetTtCatsParam(CmnClasses.IGroupId groupId) { super(groupId); }
        public CppGetTtCatsParam(final ApiDataInput d) { super(d); }

        @Override
        public boolean equals(Object other)
        {
            return other instanceof CppGetTtCatsParam && super.equals(other);
        }

        @Override public CmnFuncBase.IResult createResultUncached(final ITaskContext context, final ITask task) {
            return ((CppCommon.ICppContext)context).getEngine().processTask(this, task);
        }
        @Override public int getTaskClassId() { return 1; } 
        @Override public boolean dependsOnLocalCgFiles() { return true; }
        
        
        /**
         * Pairs a TtCat with the timetable version it came from and its order key, for version
         * selection and sorting.
         */
        private static class TtCatWrp {
            private final DateTime version;
            private final int orderKey;
            private final TtCat ttCat;
        
            public TtCatWrp(DateTime version, int orderKey, TtCat ttCat) {
                this.version = version;
                this.orderKey = orderKey;
                this.ttCat = ttCat;
            }
            
            public DateTime getVersion() { return version; }
            public int getOrderKey() { return orderKey; }
            public TtCat getTtCat() { return ttCat; }
        }
        
        @Override public IResult process(final CppCommon.ICppContext context, ITask task, final CppGroups.CppGroup group) {
            // Keyed by timetable category id, so each id holds at most one entry.
            SparseArray<TtCatWrp> ttCatsDict = new SparseArray<TtCatWrp>();
            for (CppTt tt : group.getTts()) {
                int ttDefPtr = tt.getTtDef().getPointer();
                int ttCatId = tt.getTtCatId();
                
                // keep the newest timetable version for each category
                TtCatWrp ttCatWrp = ttCatsDict.get(ttCatId);
                // An existing entry is replaced only when it is strictly older; with equal
                // versions the first timetable seen keeps the slot.
                if (ttCatWrp != null && ttCatWrp.getVersion().isBefore(tt.getVersion()))
                    ttCatWrp = null;
                // Order key and localized name come from the definition of the timetable that wins
                // the slot.
                if (ttCatWrp == null)
                    ttCatsDict.put(ttCatId, new TtCatWrp(tt.getVersion(), WrpTtDef.getTtCatOrderKey(ttDefPtr),
                            new TtCat(tt.getTtCatId(), CppUtils.CppMStringUtils.getFromCpp(WrpTtDef.getTtCatName(ttDefPtr), tt.getCurrentLangIndex(context), true))));
            }

            ArrayList<TtCatWrp> list = new ArrayList<TtCatWrp>();
            // SparseArray returns its values in ascending key order, and Collections.sort is
            // stable, so entries with equal order key and version stay in ascending category id.
            for (int i = 0; i < ttCatsDict.size(); i++)
                list.add(ttCatsDict.valueAt(i));
            
            Collections.sort(list, new Comparator<TtCatWrp>() {
                @Override public int compare(TtCatWrp lhs, TtCatWrp rhs) {
                    if (lhs.getOrderKey() != rhs.getOrderKey()) return lhs.getOrderKey() < rhs.getOrderKey() ? -1 : 1;
                    // newer versions first
                    if (!lhs.getVersion().equals(rhs.getVersion())) return lhs.getVersion().isAfter(rhs.getVersion()) ? -1 : 1;
                    return 0;
                }
            });
            
            
            ImmutableList.Builder<TtCat> retList = ImmutableList.builder();
            for (TtCatWrp t : list)
                retList.add(t.getTtCat());
            
            return new GetTtCatsResult(ErrCode.NO_ERROR, null, this, retList.build());
        }
    }
    
    /**
     * Lists every timetable known to the engine, not tied to a group, with a parallel list saying
     * whether the current location lies inside each timetable.
     */
    public static class CppGetTtInfosParam extends CmnGroupFunc.GetTtInfosParam implements CppFuncBase.ICppNoGroupParam
    {
        public static final ApiCreator<CppGetTtInfosParam> CREATOR = new ApiCreator<CppGetTtInfosParam>() {
            @Override public CppGetTtInfosParam create(ApiDataInput d) { return new CppGetTtInfosParam(d); }
            @Override public CppGetTtInfosParam[] newArray(int size) { return new CppGetTtInfosParam[size]; }
        };

        public CppGetTtInfosParam(LocPoint currLocPoint) { super(currLocPoint); }
        public CppGetTtInfosParam(final ApiDataInput d) { super(d); }

        @Override
        public boolean equals(Object other)
        {
            return other instanceof CppGetTtInfosParam && super.equals(other);
        }

        @Override public CmnFuncBase.IResult createResultUncached(final ITaskContext context, final ITask task) { return ((CppCommon.ICppContext)context).getEngine().processTask(this, task); }
        @Override public int getTaskClassId() { return 1; } 
        @Override public boolean dependsOnLocalCgFiles() { return true; }


        @Override public GetTtInfosResult process(final CppCommon.ICppContext context, final ITask task) {
            return CppDisposer.run(new ICppDisposerBlock<GetTtInfosResult>() {
                @Override public GetTtInfosResult using(CppDisposer dsp) {

                    // The engine returns the timetables unsorted, so they are sorted by name
                    // below.
                    ImmutableList<CppTt> tts = context.getEngine().getAllTimetablesUnsorted();
                    ArrayList<Couple<TtInfo, Boolean>> ttInfosAndCurrLocWithitTts = new ArrayList<Couple<TtInfo, Boolean>>();
                    // An invalid location uses pointer 0 as a marker, so no native point is
                    // created and every flag is false; otherwise the native point is registered
                    // with dsp.
                    int currLocPointPtr = LocPoint.INVALID.equals(getCurrLocPoint()) ? 0 : dsp.addP(CppLocationUtils.createCppLocPoint(getCurrLocPoint()));
                    for (CppTt tt : tts) {
                        CppTtDef ttDef = tt.getTtDef();
                        int ptr = ttDef.getPointer();
                        // The language index is read per timetable, so names, abbreviations and
                        // messages use each timetable's own current language.
                        int langInd = tt.getCurrentLangIndex(context);
                        // Each info is paired with its location flag so both stay aligned through
                        // the sort.
                        ttInfosAndCurrLocWithitTts.add(new Couple<TtInfo, Boolean>(new TtInfo(
                                tt.getHash(),
                                tt.getIdent(),
                                getFromCpp(WrpTtDef.getAbbrev(ptr), langInd, true),
                                getFromCpp(WrpTtDef.getName(ptr), langInd, true),
                                tt.getVersion(),
                                CppDateTimeUtils.getDateFromCpp(WrpTtDef.getFirstDay(ptr)),
                                CppDateTimeUtils.getDateFromCpp(WrpTtDef.getLastDay(ptr)),
                                CppDateTimeUtils.getDateFromCpp(WrpTtDef.getLastDayBeforeChange(ptr)),
                                CppStringUtils.getFromCpp(WrpTtDef.getProductId(ptr), true),
                                CppLocationUtils.getLocPointFromCpp(WrpTtDef.getTtLocPoint(ptr), true),
                                WrpTtDef.getTtZoomLevel(ptr),
                                ttDef.getImageContainer().getIcon(context, WrpTtDef.getTtIconIndex(ptr)),
                                WrpTtDef.getMemBytesCount(ptr),
                                getDataCompatibilityType(ptr), getFromCpp(WrpTtDef.getDataCompatibilityMessage(ptr), langInd, false), ttDef.getFileSize(),
                                getFromCpp(WrpTtDef.getProviderName(ptr), langInd, true)),
                                currLocPointPtr == 0 ? false : WrpTtDef.getTtContainsLocPoint(ptr, currLocPointPtr)));
                    }


                    // Uses the default locale collator at SECONDARY strength, so accent
                    // differences count but case differences do not; "Brno" and "brno" compare
                    // equal, "Brno" and "Brnó" do not.
                    final Collator collator = Collator.getInstance();
                    collator.setStrength(Collator.SECONDARY);
                    Collections.sort(ttInfosAndCurrLocWithitTts, new Comparator<Couple<TtInfo, Boolean>>() {
                        @Override public int compare(Couple<TtInfo, Boolean> lhs, Couple<TtInfo, Boolean> rhs) {
                            return collator.compare(lhs.getFirst().getName(), rhs.getFirst().getName());
                        }
                    });

                    // Splits the sorted pairs into two parallel lists, where flag i belongs to
                    // timetable info i.
                    ImmutableList.Builder<TtInfo> ttInfos = ImmutableList.builder();
                    ImmutableList.Builder<Boolean> currLocWithinTts = ImmutableList.builder();
                    for (Couple<TtInfo, Boolean> c : ttInfosAndCurrLocWithitTts) {
                        ttInfos.add(c.getFirst());
                        currLocWithinTts.add(c.getSecond());
                    }

                    return new GetTtInfosResult(ErrCode.NO_ERROR, null, CppGetTtInfosParam.this, ttInfos.build(), currLocWithinTts.build());
                }
            });
        }

        /**
         * Maps the native compatibility code: 0 is compatible, 1 is compatible with warnings, and
         * any other value is incompatible.
         */
        private static DataCompatibilityType getDataCompatibilityType(int ttDefPtr) {
            DataCompatibilityType type;
            switch ((int)WrpTtDef.getDataCompatibilityType(ttDefPtr)) {
                case 0:
                    type = DataCompatibilityType.COMPATIBLE; break;
                case 1:
                    type = DataCompatibilityType.COMPATIBLE_WITH_WARNS; break;
                default:
                    type = DataCompatibilityType.INCOMPATIBLE;
            }
            return type;
        }
    }
    
	
    /**
     * Shared builders for trip stops and their notes, used by both the trip detail and the journey
     * section detail requests.
     */
    public static class CppGroupUtils
    {
        /**
         * Builds one trip stop from the POI at this trip position, its station POI found through
         * the stop index, notes on the POI and notes on this stop of the trip, in and out times
         * from baseDate, and optionally the line to the next stop.
         */
        public static TripStop createTripStop(final CppCommon.ICppContext context, CppTrip trip, int tripStopInd, DateMidnight baseDate, boolean loadNextIntermLine) {
            CppGroupPoi g = CppGroupPoi.createFromTripStop(context, trip, tripStopInd);
            CppGroupPoi stationGroupPoi = CppGroupPoi.createStationPoiFromStopInd(trip.getTt(), trip.getTripStopStopInd(context, tripStopInd));

            ImmutableList.Builder<Note> poiNotes = ImmutableList.builder();
            // POI notes are read from the timetable base data by POI category index and POI index.
            for (int i = 0, poiNotesLength = WrpNotes.getLength(g.getTt().getTtBase().getPointer(), g.getPoiCatInd(), g.getPoiInd()); i < poiNotesLength; i++)
                poiNotes.add(createPoiNote(context, g, i));
            
            int ttCompPtr = trip.getTt().getTtComp(context).getPointer();

            ImmutableList.Builder<Note> tripStopNotes = ImmutableList.builder();
            // Trip stop notes are read from the timetable's comp data by trip index and trip stop
            // index.
            for (int i = 0, tripStopNotesLength = WrpStops.WrpNotes.getLength(ttCompPtr, trip.getTripInd(), tripStopInd); i < tripStopNotesLength; i++)
                tripStopNotes.add(createTripStopNote(context, trip, tripStopInd, i));
            
            // When loadNextIntermLine is false, as for the last stop of a trip or section, the
            // intermediate line is an empty list instead of a native lookup.
            return new TripStop(tripStopInd,
            		g.getGroupPoiId(),
                    stationGroupPoi.getGroupPoiId(), g.getFullName(context), g.getLocPoint(),
                    poiNotes.build(), trip.getTripStopInTime(context, baseDate, tripStopInd), trip.getTripStopOutTime(context, baseDate, tripStopInd),
                    tripStopNotes.build(), !loadNextIntermLine ? ImmutableList.<LocPoint>of() :
                    CppLocationUtils.getLocLineFromCpp(WrpStops.getIntermLineNext(trip.getTt().getTtComp(context).getPointer(), trip.getTripInd(), tripStopInd), true));
        }

        /**
         * Builds one POI note from the timetable base data: symbol and text in the current
         * language, an icon only when the native icon index is not negative, the font character
         * and the flags.
         */
        public static Note createPoiNote(final CppCommon.ICppContext context, final CppGroupPoi groupPoi, int poiNoteInd) {
            int ttBasePtr = groupPoi.getTt().getTtBase().getPointer();
            int langInd = groupPoi.getTt().getCurrentLangIndex(context);
            int poiCatInd = groupPoi.getPoiCatInd();
            int poiInd = groupPoi.getPoiInd();
            int noteIconInd = WrpNotes.getIconIndex(ttBasePtr, poiCatInd, poiInd, poiNoteInd);

            // A negative icon index gives a null icon; otherwise the icon comes from the image
            // container of the timetable's comp data.
            return new Note(
            		getFromCpp(WrpNotes.getSymbol(ttBasePtr, poiCatInd, poiInd, poiNoteInd), langInd, true),
                    getFromCpp(WrpNotes.getText(ttBasePtr, poiCatInd, poiInd, poiNoteInd), langInd, true),
                    noteIconInd < 0 ? null : groupPoi.getTt().getTtComp(context).getImageContainer().getIcon(context, WrpNotes.getIconIndex(ttBasePtr, poiCatInd, poiInd, poiNoteInd)),
                    WrpNotes.getTtFontChar(ttBasePtr, poiCatInd, poiInd, poiNoteInd),
                    WrpNotes.getFlags(ttBasePtr, poiCatInd, poiInd, poiNoteInd));
        }

        /**
         * Builds one trip stop note the same way, reading from comp data by trip index, trip stop
         * index and note index.
         */
        public static Note createTripStopNote(final CppCommon.ICppContext context, final CppTrip trip, int tripStopInd, int tripStopNoteInd) {
            int tripInd = trip.getTripInd();
            int ttCompPtr = trip.getTt().getTtComp(context).getPointer();
            int langInd = trip.getTt().getCurrentLangIndex(context);
            int noteIconInd = WrpStops.WrpNotes.getIconIndex(ttCompPtr, tripInd, tripStopInd, tripStopNoteInd);

            // A negative icon index gives a null icon; otherwise the icon comes from the comp
            // data's image container.
            return new Note(
            		getFromCpp(WrpStops.WrpNotes.getSymbol(ttCompPtr, tripInd, tripStopInd, tripStopNoteInd), langInd, true),
                    getFromCpp(WrpStops.WrpNotes.getText(ttCompPtr, tripInd, tripStopInd, tripStopNoteInd), langInd, true),
                    noteIconInd < 0 ? null : trip.getTt().getTtComp(context).getImageContainer().getIcon(context, WrpStops.WrpNotes.getIconIndex(ttCompPtr, tripInd, tripStopInd, tripStopNoteInd)),
                    WrpStops.WrpNotes.getTtFontChar(ttCompPtr, tripInd, tripStopInd, tripStopNoteInd),
                    WrpStops.WrpNotes.getFlags(ttCompPtr, tripInd, tripStopInd, tripStopNoteInd));
        }    	
    }
}
