/*
 * Bridges journey-search requests to a native engine through the Wrp* wrappers, turning Java
 * parameters into native objects and native results back into immutable Java results. A request
 * first runs in process(context, task, group). When its group id can load the comp and every path
 * place is a group POI, the request is resubmitted to the engine as an algorithm param, and
 * process(context, task, alg) calls findJourneys directly. Otherwise CppFjFindPathStopsParam finds
 * the path stops, tryGetFjParams2FromPathStops narrows the timetables, and a *2Param runs
 * findJourneys2 with those stops. Every native object is registered with a CppDisposer inside
 * CppDisposer.run, so all reads of a native result must finish inside that block.
 */
package com.bellenor.tt.cg.an.cpp;

import android.util.SparseArray;

import com.bellenor.tt.cg.an.cmn.CmnClasses;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase;
import com.bellenor.tt.cg.an.cmn.CmnPlaces;
import com.bellenor.tt.cg.an.cmn.CmnTrips;
import com.bellenor.tt.cg.an.cmn.CmnUtils;
import com.bellenor.tt.cg.an.cmx.CmxFindJourneysAlg;
import com.bellenor.tt.cg.an.lib.base.ApiBase;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO;
import com.bellenor.tt.cg.an.lib.base.CommonClasses;
import com.bellenor.tt.cg.an.lib.location.LocPoint;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces;
import com.bellenor.tt.cg.an.wrp.WrpCommon;
import com.bellenor.tt.cg.an.wrp.WrpFindJourneysAlg;
import com.bellenor.tt.cg.an.wrp.WrpTtBase;
import com.bellenor.tt.cg.an.wrp.WrpTtComp;
import com.bellenor.tt.cg.an.wrp.WrpTtDef;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Holds only static nested classes and no state of its own; the request classes share the static
 * helpers kept on CppFjAlgId.
 */
public class CppFindJourneysAlg {
    /**
     * Identifies the journey-search algorithm for one group. The engine uses it to build the
     * native algorithm object in createAlg, and it carries the static helpers that every request
     * type below relies on.
     */
    public static class CppFjAlgId extends CmnFindJourneysAlg.FjAlgId implements CppFuncBase.ICppGroupAlgId {
        /**
         * Rebuilds an id from ApiDataInput through the data-input constructor; newArray only
         * allocates an empty array of the given size.
         */
        public static final ApiBase.ApiCreator<CppFjAlgId> CREATOR = new ApiBase.ApiCreator<CppFjAlgId>() {
            @Override public CppFjAlgId create(ApiDataIO.ApiDataInput d) { return new CppFjAlgId(d); }
            @Override public CppFjAlgId[] newArray(int size) { return new CppFjAlgId[size]; }
        };
        
        public CppFjAlgId(CmnClasses.IGroupId groupId) {
            super(groupId);
        }
        public CppFjAlgId(ApiDataIO.ApiDataInput d) {
            super(d);
        }

        /**
         * The instanceof test makes an id equal only to CppFjAlgId instances before the base
         * comparison runs.
         */
        @Override
        public boolean equals(Object other) {
            return other instanceof CppFjAlgId && super.equals(other);
        }

        @Override
        public int getAlgClass() {
            return 0;
        }

        /**
         * Returns true because createAlg builds the native algorithm from
         * group.getGroupComp(context).
         */
        @Override
        public boolean needsComp() {
            return true;
        }

        
        /**
         * Creates the native algorithm from the group's comp pointer and wraps it in a
         * CppGroupAlg. The wrapper gets a disposer that calls WrpFindJourneysAlg.dispose, so the
         * native object is released through the wrapper and not by the caller.
         */
        @Override
        public CppFuncBase.ICppGroupAlg createAlg(final CppCommon.ICppContext context, final CppGroups.CppGroup group) {
            final int pointer = WrpFindJourneysAlg.create(group.getGroupComp(context).getPointer());
            return new CppFuncBase.CppGroupAlg(pointer, group, this, new CppNatObjects.ICppExplDisposable() {
                @Override public void dispose(int ptr) {
                    WrpFindJourneysAlg.dispose(ptr);
                }
            });
        }

        // Returns null if any stop refers to a timetable whose hash no longer matches
        public static int[] tryCreatePathStops(CppGroups.CppGroup group, ImmutableList<CmxFindJourneysAlg.FjStopList> pathStops, CppNatObjects.CppDisposer dsp) {
            // Builds one native stop list per path element, in the order of pathStops. Each stop
            // id is decoded into timetable ident, hash and stop index. The native WrpStop,
            // WrpStopWithTransfer and WrpFjStopWithTransfer objects are nested innermost first,
            // and each layer is registered with dsp through addP. Objects made before a null
            // return stay registered, so they are released with the block too. The returned ints
            // are native pointers and are valid only inside the caller's disposer block.
            int[] ret = new int[pathStops.size()];
            for (int k = 0; k < pathStops.size(); k++) {
                CmxFindJourneysAlg.FjStopList stopList = pathStops.get(k);
                int[] stops = new int[stopList.getStopWithTransfers().size()];
                for (int j = 0; j < stops.length; j++) {
                    CmxFindJourneysAlg.FjStopWithTransfer stop = stopList.getStopWithTransfers().get(j);
                    CommonClasses.Tripple<String, CmnClasses.LargeHash, Integer> stopId = CppPlaces.CppGroupPoi.decodeStopId(stop.getStopWithTransferId());
                    CppTts.CppTt tt = group.getTtByIdent(stopId.getFirst());
                    // The hash encoded into the stop id by createStopWithTransfer must equal the
                    // current hash of the group's timetable. The *2Param callers turn a null
                    // return into STOP_NOT_FOUND before any search runs.
                    if (!tt.getHash().equals(stopId.getSecond())) return null;
                    // Time spans go through getCppTimeSpan32. The place index, both maximum spans
                    // and the accuracy flag pass through unchanged, so the native search sees the
                    // same limits as the Java stop.
                    stops[j] = dsp.addP(CppNatObjects.CppNatObjImpl.createMustDispose(WrpFindJourneysAlg.WrpFjStopWithTransfer.create3(dsp.addP(
                        CppNatObjects.CppNatObjImpl.createMustDispose(WrpCommon.WrpStopWithTransfer.create2(dsp.addP(
                            CppNatObjects.CppNatObjImpl.createMustDispose(WrpCommon.WrpStop.create(tt.getTtBase().getPointer(), stopId.getThird()), new CppNatObjects.ICppExplDisposable() {
                                @Override public void dispose(int ptr) {
                                    WrpCommon.WrpStop.dispose(ptr);
                                }
                            })
                        ), CppUtils.CppDateTimeUtils.getCppTimeSpan32(stop.getTimeSpan()), stop.getDistance()), new CppNatObjects.ICppExplDisposable() {
                            @Override public void dispose(int ptr) {
                                WrpCommon.WrpStopWithTransfer.dispose(ptr);
                            }
                        })), stop.getPlaceInd(), CppUtils.CppDateTimeUtils.getCppTimeSpan32(stop.getMaxTimeSpanInaccurate()), CppUtils.CppDateTimeUtils.getCppTimeSpan32(stop.getMaxTimeSpanAccurate()), stop.getIsAccurate()
                    ), new CppNatObjects.ICppExplDisposable() {
                        @Override public void dispose(int ptr) {
                            WrpFindJourneysAlg.WrpFjStopWithTransfer.dispose(ptr);
                        }
                    }));
                }
                // The pointer array is passed together with its length. An empty stop list
                // produces a native list of length 0.
                ret[k] = dsp.addP(CppNatObjects.CppNatObjImpl.createMustDispose(WrpFindJourneysAlg.WrpFjStopList.create(stops, stops.length), new CppNatObjects.ICppExplDisposable() {
                    @Override public void dispose(int ptr) {
                        WrpFindJourneysAlg.WrpFjStopList.dispose(ptr);
                    }
                }));
            }
            return ret;
        }
        
        /**
         * Returns true as soon as any place in any list is not a GROUP_POI. An empty path, or a
         * path whose lists are all empty, gives false. The request classes treat false together
         * with a loadable comp as the signal to take the direct findJourneys route.
         */
        public static boolean isAnyPlaceNotGroupPoi(ImmutableList<CmnFindJourneysAlg.FjPlaceList> path) {
            for (CmnFindJourneysAlg.FjPlaceList l : path) {
                for (CmnPlaces.IPlaceId p : l.getPlaces()) {
                    if (p.getPlaceType() != CmnPlaces.PlaceType.GROUP_POI) {
                        return true;
                    }
                }
            }
            return false;
        }
        
        /**
         * Builds the native WrpFjParams for one search. For each timetable in group.getTts() order
         * it makes a WrpFjParamsTt holding the category times and the forbidden vehicle-category
         * indices. It then makes a native place list for each path element. These objects go to
         * createMustDispose as dependents of the returned object, so callers register only the
         * returned object with their disposer.
         */
        public static CppNatObjects.ICppNatObj createFjParams(CppGroups.CppGroup group, CmnFindJourneysAlg.FjCommonParams commonParams) {
            // The forbidden values are global vehicle-category ids. The HashSet gives quick
            // membership tests per timetable and merges duplicates.
            HashSet<Integer> set = new HashSet<Integer>(commonParams.getForbiddenVehCatIds());
            // Keyed by timetable category id. When two entries share an id, the later one
            // overwrites the earlier one.
            SparseArray<CmnFindJourneysAlg.FjCommonParamsTtCat> dictParamsTtCats = new SparseArray<CmnFindJourneysAlg.FjCommonParamsTtCat>();
            for (CmnFindJourneysAlg.FjCommonParamsTtCat f : commonParams.getParamsTtCats()) {
                dictParamsTtCats.put(f.getTtCatId(), f);
            }
            ImmutableList.Builder<CppNatObjects.ICppNatObj> depObjs = ImmutableList.builder();
            int[] fjParamsTtPtrs = new int[group.getTts().size()];
            for (int i = 0; i < fjParamsTtPtrs.length; i++) {
                CppTts.CppTt tt = group.getTts().get(i);
                ArrayList<Integer> forbiddenVehCatIndsList = new ArrayList<Integer>();
                
                // The native side expects indices into each timetable's own vehicle-category
                // table, so a local index is kept when its id is forbidden. Example: categories
                // with ids [7, 3, 9] and forbidden ids {9, 3} give indices [1, 2].
                int vehCatCount = WrpTtBase.WrpVehicleCats.getLength(tt.getTtBase().getPointer());
                for (int vehCatInd = 0; vehCatInd < vehCatCount; vehCatInd++) {
                    if (set.contains(WrpTtBase.WrpVehicleCats.getId(tt.getTtBase().getPointer(), vehCatInd))) {
                        forbiddenVehCatIndsList.add(vehCatInd);
                    }
                }
                
                // The list is unboxed into an int array because the wrapper takes a primitive
                // array plus its length.
                int[] forbiddenVehCatInds = new int[forbiddenVehCatIndsList.size()];
                for (int j = 0; j < forbiddenVehCatInds.length; j++) {
                    forbiddenVehCatInds[j] = forbiddenVehCatIndsList.get(j);
                }
                
                // Null when no category-specific parameters exist for this timetable's category.
                // In that case all three times are passed as -1.
                CmnFindJourneysAlg.FjCommonParamsTtCat optParamsTt = dictParamsTtCats.get(tt.getTtCatId());
            
                // The minimum interchange time is converted with getCppTimeSpan, while both
                // transfer limits are converted with getCppTimeSpan32.
                CppNatObjects.ICppNatObj obj = CppNatObjects.CppNatObjImpl.createMustDispose(
                    WrpFindJourneysAlg.WrpFjParamsTt.create3(
                        optParamsTt == null ? -1 : CppUtils.CppDateTimeUtils.getCppTimeSpan(optParamsTt.getMinInterchangeTime()),
                        optParamsTt == null ? -1 : CppUtils.CppDateTimeUtils.getCppTimeSpan32(optParamsTt.getMaxTransferTime()),
                        optParamsTt == null ? -1 : CppUtils.CppDateTimeUtils.getCppTimeSpan32(optParamsTt.getMaxTransferTimeBeginEnd()),
                        forbiddenVehCatInds,
                        forbiddenVehCatInds.length
                    ), new CppNatObjects.ICppExplDisposable() {
                        @Override public void dispose(int ptr) {
                            WrpFindJourneysAlg.WrpFjParamsTt.dispose(ptr);
                        }
                    }
                );
                // Each object is kept both as a dependent and by pointer, so fjParamsTtPtrs[i]
                // lines up with group.getTts().get(i).
                depObjs.add(obj);
                fjParamsTtPtrs[i] = obj.getPointer();
            }
            
            // The place lists are built by the same helper the path-stops search uses: one per
            // path element in path order, with places resolved against the current location.
            int[] pathPtrs = new int[commonParams.getPath().size()];
            for (int i = 0; i < pathPtrs.length; i++) {
                CppNatObjects.ICppNatObj obj = CppFjFindPathStopsParam.createCppFjPlaceList(group, commonParams.getPath().get(i), commonParams.getCurrentLocPoint());
                depObjs.add(obj);
                pathPtrs[i] = obj.getPointer();
            }
            
            // The start time, the by-arrival flag and the interchange limit are passed with both
            // pointer arrays. The dependents list ties the per-timetable and place-list objects to
            // this params object.
            return CppNatObjects.CppNatObjImpl.createMustDispose(
                WrpFindJourneysAlg.WrpFjParams.create(pathPtrs, pathPtrs.length, CppUtils.CppDateTimeUtils.getCppDateTime(commonParams.getStartDateTime()), commonParams.getByArrival(), commonParams.getMaxInterchanges(), fjParamsTtPtrs, fjParamsTtPtrs.length), 
                new CppNatObjects.ICppExplDisposable() {
                    @Override public void dispose(int ptr) {
                        WrpFindJourneysAlg.WrpFjParams.dispose(ptr);
                    }
                },
                depObjs.build()
            );
        }
        
        /**
         * Chooses the alg id and stops for the findJourneys2 step. When the group id can load its
         * comp, both inputs come back unchanged. Otherwise it collects the distinct timetable
         * idents of usable stops for each path element and asks the context which available
         * timetables to load. It then returns a new id over exactly those timetables, with every
         * stop list filtered to them. It returns null when nothing is selected or when a filtered
         * list would be empty, and callers map null to AUTO_TTS_CANT_SELECT_TTS.
         */
        public static CommonClasses.Couple<CppFjAlgId, ImmutableList<CmxFindJourneysAlg.FjStopList>> tryGetFjParams2FromPathStops(CppCommon.ICppContext context, TaskInterfaces.ITask task, CppFjAlgId fjAlgId, LocPoint currentLocPoint, CppGroups.CppGroup group, ImmutableList<CmnFindJourneysAlg.FjPlaceList> path, ImmutableList<CmxFindJourneysAlg.FjStopList> pathStops) {
            if (!fjAlgId.getGroupId().canLoadGroupComp()) {
                ArrayList<ArrayList<String>> selectedIdents = new ArrayList<ArrayList<String>>();
                // pathStops and path are walked by the same index, and stop.getPlaceInd indexes
                // that element's place list, so both must describe the same path.
                for (int i = 0; i < pathStops.size(); i++) {
                    CmxFindJourneysAlg.FjStopList stopList = pathStops.get(i);
                    ArrayList<String> list = new ArrayList<String>();
                    for (CmxFindJourneysAlg.FjStopWithTransfer stop : stopList.getStopWithTransfers()) {
                        // Stops outside the primary region add no ident here. They can still
                        // survive the filtering below if their timetable is selected because of
                        // other stops.
                        if (stop.getOutsidePrimRegion()) continue;
                        CmnPlaces.IPlaceId place = path.get(i).getPlaces().get(stop.getPlaceInd());
                        // For a custom place, the stop's timetable counts only if the group holds
                        // it and tt.containsLocPoint accepts the place's location, which is
                        // resolved against currentLocPoint.
                        if (place.getPlaceType() == CmnPlaces.PlaceType.CUSTOM_PLACE) {
                            CppTts.CppTt tt = group.containsTtByIdent(stop.getTtIdent()) ? group.getTtByIdent(stop.getTtIdent()) : null;
                            if (tt == null || !tt.containsLocPoint(((CmnPlaces.ICustomPlace)place).getLocPoint(currentLocPoint))) continue;
                        }
                        // Each ident is kept once per path element, in first-seen order.
                        if (!list.contains(stop.getTtIdent())) list.add(stop.getTtIdent());
                    }
                    selectedIdents.add(list);
                }
                
                // generateIdentsToLoad receives one ident list per path element and the set of
                // available timetable idents. Its answer defines the group of the new id.
                ImmutableList<String> idents2 = context.generateIdentsToLoad(selectedIdents, new HashSet<String>(context.getEngine().getAvailSortedTtIdents()));
                // An empty answer means no timetable could be selected, so the method returns
                // null.
                if (idents2.size() != 0) {
                    CppFjAlgId fjAlgId2 = new CppFjAlgId(new CmnClasses.GroupIdNormal(idents2));
                    // Every stop list is filtered to stops of the selected timetables, and order
                    // is kept. Example: [[A@t1, B@t2], [C@t3]] with selected [t1, t3] gives
                    // [[A@t1], [C@t3]]. With only [t1] selected, the second list would be empty
                    // and the method returns null.
                    ImmutableList.Builder<CmxFindJourneysAlg.FjStopList> bPathStops = ImmutableList.builder();
                    for (CmxFindJourneysAlg.FjStopList stopList : pathStops) {
                        ImmutableList.Builder<CmxFindJourneysAlg.FjStopWithTransfer> stops = ImmutableList.builder();
                        for (CmxFindJourneysAlg.FjStopWithTransfer s : stopList.getStopWithTransfers()) {
                            if (idents2.contains(s.getTtIdent())) {
                                stops.add(s);
                            }
                        }
                        ImmutableList<CmxFindJourneysAlg.FjStopWithTransfer> stopsBuilded = stops.build();
                        if (stopsBuilded.size() == 0) return null;
                        bPathStops.add(new CmxFindJourneysAlg.FjStopList(stopsBuilded));
                    }
                    
                    // The message lists the abbreviations of the selected timetables that the
                    // group already holds, separated by commas. Idents the group lacks are left
                    // out, and first suppresses the separator before the first name.
                    StringBuilder progressState = new StringBuilder("LOADING_TTS_PREFIX:");
                    boolean first = true;
                    for (String ident : idents2) {
                        if (group.containsTtByIdent(ident)) {
                            if (first) first = false;
                            else progressState.append(", ");
                            CppTts.CppTt tt = group.getTtByIdent(ident);
                            // The abbreviation is read from the native timetable definition, using
                            // the timetable's current language index for this context.
                            String name = CppUtils.CppMStringUtils.getFromCpp(WrpTtDef.getAbbrev(tt.getTtDef().getPointer()), tt.getCurrentLangIndex(context), true);
                            progressState.append(name);
                        }
                    }
                    // The message is reported to the task before the caller runs the second search
                    // with the new id.
                    task.onTaskProgress(-2, progressState.toString());

                    return new CommonClasses.Couple<CppFjAlgId, ImmutableList<CmxFindJourneysAlg.FjStopList>>(fjAlgId2, bPathStops.build());
                }
                else return null;
            }
            else return new CommonClasses.Couple<CppFjAlgId, ImmutableList<CmxFindJourneysAlg.FjStopList>>(fjAlgId, pathStops);
        }
        
        /**
         * Maps the native error code of a result to ErrCode. The values 0, 1, 2, 4, 5 and 6 have
         * cases; any other value, 3 included, throws a RuntimeException. A new native code
         * therefore needs a case here before a result carrying it can be converted.
         */
        public static CmnFuncBase.ErrCode getErrCodeFromCpp(int pointer) { 
            final CmnFuncBase.ErrCode code;
            switch (WrpFindJourneysAlg.WrpFjResult.getFjErrorCode(pointer)) {
                case 0: code = CmnFuncBase.ErrCode.NO_ERROR; break;
                case 1: code = CmnFuncBase.ErrCode.NO_JOURNEYS_FOUND; break;
                case 2: code = CmnFuncBase.ErrCode.OUT_OF_MEMORY; break;
                case 4: code = CmnFuncBase.ErrCode.START_DATE_OUT_OF_RANGE; break;
                case 5: code = CmnFuncBase.ErrCode.WRONG_PATH; break;
                case 6: code = CmnFuncBase.ErrCode.NO_STOP_FOR_GIVEN_LOC_FOUND; break;
                default: throw new RuntimeException("Not implemented");
            }
            return code; 
        }
        
        /**
         * Builds one FjTransfer from a native transfer section. Callers pass path place ids only
         * for the first and last sections of a journey. For a null id, the place is rebuilt as a
         * group POI from the section's native in or out stop pointer. Each end is then turned into
         * a transfer place by the utils that match its place-id type.
         */
        public static CmnFindJourneysAlg.FjTransfer createTransferFromCpp(CppCommon.ICppContext context, TaskInterfaces.ITask task, CppGroups.CppGroup group, int pointer, LocPoint currentLocPoint, CmnPlaces.IPlaceId optPathPlaceIdIn, CmnPlaces.IPlaceId optPathPlaceIdOut) {
            if (optPathPlaceIdIn == null) {
                CppPlaces.CppGroupPoi g = CppPlaces.CppGroupPoi.createFromStopPtr(group, WrpFindJourneysAlg.WrpFjJourneySection.WrpTransfer.getInPlace(pointer));
                optPathPlaceIdIn = g.getGroupPoiId();
            }
            if (optPathPlaceIdOut == null) {
                CppPlaces.CppGroupPoi g = CppPlaces.CppGroupPoi.createFromStopPtr(group, WrpFindJourneysAlg.WrpFjJourneySection.WrpTransfer.getOutPlace(pointer));
                optPathPlaceIdOut = g.getGroupPoiId();
            }
        
            // The in and out times, duration, distance, intermediate line and accuracy flag are
            // all read directly from the native section pointer.
            return new CmnFindJourneysAlg.FjTransfer(
                CppUtils.CppPlaceUtils.getPlaceIdUtils(optPathPlaceIdIn).createTransferPlaceIn(optPathPlaceIdIn, context, group, pointer),
                CppUtils.CppPlaceUtils.getPlaceIdUtils(optPathPlaceIdOut).createTransferPlaceOut(optPathPlaceIdOut, context, group, pointer),
                CppUtils.CppDateTimeUtils.getDateTimeFromCpp(WrpFindJourneysAlg.WrpFjJourneySection.WrpTransfer.getInDateTime(pointer)),
                CppUtils.CppDateTimeUtils.getDateTimeFromCpp(WrpFindJourneysAlg.WrpFjJourneySection.WrpTransfer.getOutDateTime(pointer)),
                CppUtils.CppDateTimeUtils.getTimeSpan32FromCpp(WrpFindJourneysAlg.WrpFjJourneySection.getTimeSpan32(pointer)),
                WrpFindJourneysAlg.WrpFjJourneySection.getDistance(pointer),
                CppUtils.CppLocationUtils.getLocLineFromCpp(WrpFindJourneysAlg.WrpFjJourneySection.WrpTransfer.getIntermLine(pointer), false),
                WrpFindJourneysAlg.WrpFjJourneySection.WrpTransfer.getIsAccurate(pointer)
            );
        }
        
        /**
         * Throws CppLicenseNotValidException naming the first timetable of the algorithm's group
         * whose license the context rejects. When ignoreLicense is set, no timetable is checked.
         * Each process(alg) method below calls this before it creates any native object.
         */
        public static void checkLicense(CppCommon.ICppContext context, CppFuncBase.ICppGroupAlg alg, boolean ignoreLicense) {
            if (!ignoreLicense) {
                for (CppTts.CppTt tt : alg.getGroup().getTts()) {
                    if (!context.isLicenseValid(tt.getIdent())) {
                        // The exception carries the timetable name in the context's current
                        // language.
                        throw new CppCommon.CppLicenseNotValidException(tt.GetName(context.getCurrentLangAbbrev()));
                    }
                }
            }
        }
    }
    
    /**
     * Request for plain journeys. It can pass through the engine twice: first as a group param,
     * where process(group) picks the route, and then as an algorithm param, where process(alg)
     * calls the native search.
     */
    public static class CppFjFindJourneysParam extends CmnFindJourneysAlg.FjFindJourneysParam implements CppFuncBase.ICppGroupParam, CppFuncBase.ICppGroupAlgParam {
        /**
         * Rebuilds the request from ApiDataInput through the data-input constructor.
         */
        public static final ApiBase.ApiCreator<CppFjFindJourneysParam> CREATOR = new ApiBase.ApiCreator<CppFjFindJourneysParam>() {
            @Override public CppFjFindJourneysParam create(ApiDataIO.ApiDataInput d) { return new CppFjFindJourneysParam(d); }
            @Override public CppFjFindJourneysParam[] newArray(int size) { return new CppFjFindJourneysParam[size]; }
        };

        public CppFjFindJourneysParam(CmnFindJourneysAlg.FjAlgId fjAlgId, CmnFindJourneysAlg.FjCommonParams commonParams) {
            super(fjAlgId, commonParams);
        }
        public CppFjFindJourneysParam(ApiDataIO.ApiDataInput d) {
            super(d);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof CppFjFindJourneysParam && super.equals(other);
        }
        
        /**
         * The cast to ICppGroupParam selects the engine overload that leads to process(context,
         * task, group).
         */
        @Override
        public CmnFuncBase.IResult createResultUncached(TaskInterfaces.ITaskContext context, TaskInterfaces.ITask task) {
            return ((CppCommon.ICppContext)context).getEngine().processTask((CppFuncBase.ICppGroupParam)this, task);
        }

        @Override
        public int getTaskClassId() {
            return 1;
        }

        @Override
        public boolean dependsOnLocalCgFiles() {
            return true;
        }

        /**
         * Delegates to the alg id, so the engine works with the group named by that id.
         */
        @Override
        public CmnClasses.IGroupId getGroupId() {
            return getFjAlgId().getGroupId();
        }

        /**
         * Chooses the route. With a loadable comp and only group-POI places, the request returns
         * to the engine as an algorithm param. Otherwise path stops are found first, the
         * timetables are narrowed, and a CppFjFindJourneys2Param carries the stops into
         * findJourneys2.
         */
        @Override
        public CmnFindJourneysAlg.FjFindJourneysResult process(final CppCommon.ICppContext context, final TaskInterfaces.ITask task, final CppGroups.CppGroup group) {
            if (getFjAlgId().getGroupId().canLoadGroupComp() && !CppFjAlgId.isAnyPlaceNotGroupPoi(getCommonParams().getPath())) {
                return (CmnFindJourneysAlg.FjFindJourneysResult)context.getEngine().processTask((CppFuncBase.ICppGroupAlgParam)this, task);
            }
            else {
                // The path-stops search needs only the begin/end transfer limit of each category,
                // so only that value is copied.
                ImmutableList.Builder<CmxFindJourneysAlg.FjPathStopsParamsTtCat> paramsTtCats = ImmutableList.builder();
                for (CmnFindJourneysAlg.FjCommonParamsTtCat f : getCommonParams().getParamsTtCats()) {
                    paramsTtCats.add(new CmxFindJourneysAlg.FjPathStopsParamsTtCat(f.getTtCatId(), f.getMaxTransferTimeBeginEnd()));
                }
                
                // The final true sets useMultForInaccBeginEndTransfers. process is called directly
                // on the group this method already received, not through the engine.
                CppFjFindPathStopsParam findPathStopsParam = new CppFjFindPathStopsParam(getFjAlgId().getGroupId(), getCommonParams().getPath(), getCommonParams().getCurrentLocPoint(), paramsTtCats.build(), true);
                CmxFindJourneysAlg.FjFindPathStopsResult findPathStopsResult = findPathStopsParam.process(context, task, group);
                if (findPathStopsResult.isValidResult()) {
                    // The cast requires the stored alg id to be a CppFjAlgId.
                    CommonClasses.Couple<CppFjAlgId, ImmutableList<CmxFindJourneysAlg.FjStopList>> couple = CppFjAlgId.tryGetFjParams2FromPathStops(context, task, (CppFjAlgId)getFjAlgId(), getCommonParams().getCurrentLocPoint(), group, getCommonParams().getPath(), findPathStopsResult.getPathStops());
                    if (couple == null) {
                        return createErrResult(CmnFuncBase.ErrCode.AUTO_TTS_CANT_SELECT_TTS, null);
                    }
                    
                    // The second search can run on a different group id than this request; that id
                    // is couple.getFirst().
                    CppFjFindJourneys2Param findJourneys2Param = new CppFjFindJourneys2Param(couple.getFirst(), getCommonParams(), couple.getSecond());
                    CmnFindJourneysAlg.FjFindJourneysResult res = (CmnFindJourneysAlg.FjFindJourneysResult)context.getEngine().processTask((CppFuncBase.ICppGroupAlgParam)findJourneys2Param, task);
                    // The result is rebuilt so it names this request and the alg id actually used.
                    // It keeps the second search's error, path error index and journeys.
                    return new CmnFindJourneysAlg.FjFindJourneysResult(res.getErrCode(), res.getErrMessage(), this, couple.getFirst(), res.getPathErrorInd(), res.getJourneys());
                }
                else {
                    // An invalid path-stops result passes its error code and message straight
                    // through.
                    return createErrResult(findPathStopsResult.getErrCode(), findPathStopsResult.getErrMessage());
                }
            }
        }

        @Override
        public CppFjAlgId getGroupAlgId() {
            // The cast throws ClassCastException unless the stored id is a CppFjAlgId.
            return (CppFjAlgId)getFjAlgId();
        }

        /**
         * Direct route: checks licenses, then builds the params, runs findJourneys and converts
         * the result inside one disposer block. The conversion must stay inside the block because
         * the result pointer is released when the block ends.
         */
        @Override
        public CmnFindJourneysAlg.FjFindJourneysResult process(final CppCommon.ICppContext context, final TaskInterfaces.ITask task, final CppFuncBase.ICppGroupAlg alg) {
            CppFjAlgId.checkLicense(context, alg, getCommonParams().getIgnoreLicense());
            
            return CppNatObjects.CppDisposer.run(new CppNatObjects.ICppDisposerBlock<CmnFindJourneysAlg.FjFindJourneysResult>() {
                @Override public CmnFindJourneysAlg.FjFindJourneysResult using(CppNatObjects.CppDisposer dsp) {
                    // The params must exist before the search call. Registering them with dsp
                    // frees them together with the result.
                    int fjParamsPtr = dsp.addP(CppFjAlgId.createFjParams(alg.getGroup(), getCommonParams()));
                    
                    // The native result is registered right away, so it is freed even if the
                    // conversion below throws.
                    int fjResultPtr = dsp.addP(CppNatObjects.CppNatObjImpl.createMustDispose(WrpFindJourneysAlg.findJourneys(alg.getPointer(), fjParamsPtr), new CppNatObjects.ICppExplDisposable() {
                        @Override public void dispose(int ptr) {
                            WrpFindJourneysAlg.WrpFjResult.dispose(ptr);
                        }
                    }));
                    
                    // Conversion is shared with the *2 route by passing this request to
                    // CppFjFindJourneys2Param.createResult.
                    return CppFjFindJourneys2Param.createResult(context, task, alg.getGroup(), CppFjFindJourneysParam.this, getFjAlgId(), fjResultPtr, getCommonParams().getCurrentLocPoint());
                }
            }); 
        } 
    }
    
    /**
     * Second-step request that carries precomputed path stops. It implements only the
     * algorithm-param interface, so its engine call leads to process(alg).
     */
    public static class CppFjFindJourneys2Param extends CmxFindJourneysAlg.FjFindJourneys2Param implements CppFuncBase.ICppGroupAlgParam {
        public static final ApiBase.ApiCreator<CppFjFindJourneys2Param> CREATOR = new ApiBase.ApiCreator<CppFjFindJourneys2Param>() {
            @Override public CppFjFindJourneys2Param create(ApiDataIO.ApiDataInput d) { return new CppFjFindJourneys2Param(d); }
            @Override public CppFjFindJourneys2Param[] newArray(int size) { return new CppFjFindJourneys2Param[size]; }
        };

        public CppFjFindJourneys2Param(CmnFindJourneysAlg.FjAlgId fjAlgId, CmnFindJourneysAlg.FjCommonParams commonParams, ImmutableList<CmxFindJourneysAlg.FjStopList> pathStops) {
            super(fjAlgId, commonParams, pathStops);
        }
        public CppFjFindJourneys2Param(ApiDataIO.ApiDataInput d) {
            super(d);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof CppFjFindJourneys2Param && super.equals(other);
        }
        
        @Override
        public CmnFuncBase.IResult createResultUncached(TaskInterfaces.ITaskContext context, TaskInterfaces.ITask task) {
            // No cast is needed here because this class offers only the algorithm-param overload.
            return ((CppCommon.ICppContext)context).getEngine().processTask(this, task);
        }

        @Override
        public int getTaskClassId() {
            return 1;
        }

        @Override
        public boolean dependsOnLocalCgFiles() {
            return true;
        }

        @Override
        public CppFjAlgId getGroupAlgId() {
            return (CppFjAlgId)getFjAlgId();
        }

        /**
         * Works like the direct route, except that the stored path stops are first turned into
         * native lists.
         */
        @Override
        public CmnFindJourneysAlg.FjFindJourneysResult process(final CppCommon.ICppContext context, final TaskInterfaces.ITask task, final CppFuncBase.ICppGroupAlg alg) {
            CppFjAlgId.checkLicense(context, alg, getCommonParams().getIgnoreLicense());
            
            return CppNatObjects.CppDisposer.run(new CppNatObjects.ICppDisposerBlock<CmnFindJourneysAlg.FjFindJourneysResult>() {
                @Override public CmnFindJourneysAlg.FjFindJourneysResult using(CppNatObjects.CppDisposer dsp) {
                    // The stop lists must be built against the algorithm's own group, whose
                    // timetables and hashes are checked while decoding.
                    int[] pathStopPtrs = CppFjAlgId.tryCreatePathStops(alg.getGroup(), getPathStops(), dsp);
                    if (pathStopPtrs == null) {
                        return createErrResult(CmnFuncBase.ErrCode.STOP_NOT_FOUND, null);
                    }
                    
                    int fjParamsPtr = dsp.addP(CppFjAlgId.createFjParams(alg.getGroup(), getCommonParams()));
                    
                    // findJourneys2 takes the stop-list pointers and their count along with the
                    // params. All inputs are registered with dsp, so they remain alive through
                    // createResult.
                    int fjResultPtr = dsp.addP(CppNatObjects.CppNatObjImpl.createMustDispose(WrpFindJourneysAlg.findJourneys2(alg.getPointer(), fjParamsPtr, pathStopPtrs, pathStopPtrs.length), new CppNatObjects.ICppExplDisposable() {
                        @Override public void dispose(int ptr) {
                            WrpFindJourneysAlg.WrpFjResult.dispose(ptr);
                        }
                    }));
                    
                    return createResult(context, task, alg.getGroup(), CppFjFindJourneys2Param.this, getFjAlgId(), fjResultPtr, getCommonParams().getCurrentLocPoint());
                }
            }); 
        }
        
        /**
         * Converts a native result. The error code and path error index are read on every call.
         * Journeys are read only on NO_ERROR and are null otherwise, and the error message is null
         * on every return. The request's path lets the first and last transfers reuse the caller's
         * own place ids.
         */
        public static CmnFindJourneysAlg.FjFindJourneysResult createResult(final CppCommon.ICppContext context, final TaskInterfaces.ITask task, final CppGroups.CppGroup group, final CmnFindJourneysAlg.FjFindJourneysParam param, CmnFindJourneysAlg.FjAlgId fjAlgId, int fjResultPtr, final LocPoint currentLocPoint) {
            CmnFuncBase.ErrCode errCode = CppFjAlgId.getErrCodeFromCpp(fjResultPtr);
            int pathErrorInd = WrpFindJourneysAlg.WrpFjResult.getJourneyPathWtErrorInd(fjResultPtr);
            ImmutableList<CmnFindJourneysAlg.FjJourney> journeys;
            if (errCode == CmnFuncBase.ErrCode.NO_ERROR) {
                ImmutableList.Builder<CmnFindJourneysAlg.FjJourney> tmp = ImmutableList.builder();
                int tmpLength = WrpFindJourneysAlg.WrpFjResult.getFjJourneysCount(fjResultPtr);
                for (int i = 0; i < tmpLength; i++) {
                    tmp.add(createJourneyFromCpp(context, task, group, WrpFindJourneysAlg.WrpFjResult.getFjJourneyAt(fjResultPtr, i), param.getCommonParams().getPath(), currentLocPoint));
                }
                journeys = tmp.build();
            } else {
                journeys = null;
            }
            return new CmnFindJourneysAlg.FjFindJourneysResult(errCode, null, param, fjAlgId, pathErrorInd, journeys);
        }
        
        /**
         * Converts one native journey into sections in native order. Type 0 becomes a transfer and
         * type 1 a trip section; any other type throws.
         */
        private static CmnFindJourneysAlg.FjJourney createJourneyFromCpp(final CppCommon.ICppContext context, final TaskInterfaces.ITask task, CppGroups.CppGroup group, int pointer, ImmutableList<CmnFindJourneysAlg.FjPlaceList> path, final LocPoint currentLocPoint) {
            ImmutableList.Builder<CmnFindJourneysAlg.IFjJourneySection> sections = ImmutableList.builder();
            int sectionsLength = WrpFindJourneysAlg.WrpFjJourney.getFjJourneySectionsCount(pointer);
            for (int i = 0; i < sectionsLength; i++) {
                int sectionPtr = WrpFindJourneysAlg.WrpFjJourney.getFjJourneySectionAt(pointer, i);
                switch (WrpFindJourneysAlg.WrpFjJourneySection.getFjJourneySectionType(sectionPtr)) {
                    case 0: // transfer
                        // Only the first section gets the from place, taken from the first path
                        // element by the native from-index. Only the last section gets the to
                        // place, taken from the last path element by the to-index. Other transfers
                        // get null and are rebuilt from native stops, and a one-section journey
                        // gets both places.
                        sections.add(CppFjAlgId.createTransferFromCpp(context, task, group, sectionPtr, currentLocPoint,
                            i == 0 ? path.get(0).getPlaces().get(WrpFindJourneysAlg.WrpFjJourney.getFromParamIndex(pointer)) : null,
                            i == sectionsLength - 1 ? path.get(path.size() - 1).getPlaces().get(WrpFindJourneysAlg.WrpFjJourney.getToParamIndex(pointer)) : null
                        ));
                        break;
    
                    case 1: // trip
                        sections.add(createTripSectionFromCpp(context, group, sectionPtr));
                        break;
    
                    default: throw new RuntimeException("Not implemented");
                }
            }

            // Total duration and distance come from the native journey, not from summing the
            // sections.
            return new CmnFindJourneysAlg.FjJourney(
                sections.build(),
                CppUtils.CppDateTimeUtils.getTimeSpan32FromCpp(WrpFindJourneysAlg.WrpFjJourney.getTimeSpan32(pointer)),
                WrpFindJourneysAlg.WrpFjJourney.getDistance(pointer)
            );
        }
    
        /**
         * Builds a trip section from the native trip, its in and out stop indices and its base
         * date. Departure is the out time at the in stop, and arrival is the in time at the out
         * stop. Both are read from the timetable comp and placed on the base date.
         */
        private static CmnFindJourneysAlg.FjTripSection createTripSectionFromCpp(final CppCommon.ICppContext context, final CppGroups.CppGroup group, int pointer) {
            CppTrips.CppTrip trip = CppTrips.CppTrip.createFromPtr(context, group, WrpFindJourneysAlg.WrpFjJourneySection.WrpTripSection.getTrip(pointer));
            int inTripStopInd = WrpFindJourneysAlg.WrpFjJourneySection.WrpTripSection.getInTripStopIndex(pointer);
            int outTripStopInd = WrpFindJourneysAlg.WrpFjJourneySection.WrpTripSection.getOutTripStopIndex(pointer);
            DateMidnight baseDate = CppUtils.CppDateTimeUtils.getDateFromCpp(WrpFindJourneysAlg.WrpFjJourneySection.WrpTripSection.getBaseDate(pointer));
        
            return new CmnFindJourneysAlg.FjTripSection(
                new CmnTrips.TripSectionId(new CmnTrips.TripId(trip.getTripId(), baseDate), inTripStopInd, outTripStopInd),
                trip.getName(context, 100),
                trip.getTns(context, 0),
                createTripStop(context, trip, inTripStopInd, CppUtils.CppDateTimeUtils.getDateTime(baseDate, WrpTtComp.WrpTrips.WrpStops.getOutTime(trip.getTt().getTtComp(context).getPointer(), trip.getTripInd(), inTripStopInd))),
                createTripStop(context, trip, outTripStopInd, CppUtils.CppDateTimeUtils.getDateTime(baseDate, WrpTtComp.WrpTrips.WrpStops.getInTime(trip.getTt().getTtComp(context).getPointer(), trip.getTripInd(), outTripStopInd))),
                trip.getNotes(context, 16),
                trip.createDelaySpecIfCan(context, baseDate),
                trip.getInmiteSmsTicketArea()
            );
        }
    
        /**
         * Resolves the trip stop to its group POI to get the id and full name shown with the given
         * time.
         */
        private static CmnFindJourneysAlg.FjTripStop createTripStop(CppCommon.ICppContext context, CppTrips.CppTrip trip, int tripStopInd, DateTime dateTime) {
            CppPlaces.CppGroupPoi groupPoi = CppPlaces.CppGroupPoi.createFromTripStop(context, trip, tripStopInd);
            return new CmnFindJourneysAlg.FjTripStop(groupPoi.getGroupPoiId(), groupPoi.getFullName(context), dateTime);
        }
    }
    
    /**
     * Map variant of the journey request. It uses the same routing as CppFjFindJourneysParam but
     * produces FjFindJourneysOnMapResult through the OnMap2 converters.
     */
    public static class CppFjFindJourneysOnMapParam extends CmnFindJourneysAlg.FjFindJourneysOnMapParam implements CppFuncBase.ICppGroupParam, CppFuncBase.ICppGroupAlgParam {
        public static final ApiBase.ApiCreator<CppFjFindJourneysOnMapParam> CREATOR = new ApiBase.ApiCreator<CppFjFindJourneysOnMapParam>() {
            @Override public CppFjFindJourneysOnMapParam create(ApiDataIO.ApiDataInput d) { return new CppFjFindJourneysOnMapParam(d); }
            @Override public CppFjFindJourneysOnMapParam[] newArray(int size) { return new CppFjFindJourneysOnMapParam[size]; }
        };

        public CppFjFindJourneysOnMapParam(CmnFindJourneysAlg.FjAlgId fjAlgId, CmnFindJourneysAlg.FjCommonParams commonParams) {
            super(fjAlgId, commonParams);
        }
        public CppFjFindJourneysOnMapParam(ApiDataIO.ApiDataInput d) {
            super(d);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof CppFjFindJourneysOnMapParam && super.equals(other);
        }

        @Override
        public CmnFuncBase.IResult createResultUncached(TaskInterfaces.ITaskContext context, TaskInterfaces.ITask task) {
            // The cast selects the group-param overload, as in the plain request.
            return ((CppCommon.ICppContext)context).getEngine().processTask((CppFuncBase.ICppGroupParam)this, task);
        }

        @Override
        public int getTaskClassId() {
            return 1;
        }

        @Override
        public boolean dependsOnLocalCgFiles() {
            return true;
        }

        @Override
        public CmnClasses.IGroupId getGroupId() {
            return getFjAlgId().getGroupId();
        }

        /**
         * Uses the same two routes as the plain request; only the result type and the second-step
         * request type differ.
         */
        @Override
        public CmnFindJourneysAlg.FjFindJourneysOnMapResult process(final CppCommon.ICppContext context, final TaskInterfaces.ITask task, final CppGroups.CppGroup group) {
            if (getFjAlgId().getGroupId().canLoadGroupComp() && !CppFjAlgId.isAnyPlaceNotGroupPoi(getCommonParams().getPath())) {
                return (CmnFindJourneysAlg.FjFindJourneysOnMapResult)context.getEngine().processTask((CppFuncBase.ICppGroupAlgParam)this, task);
            }
            else {
                ImmutableList.Builder<CmxFindJourneysAlg.FjPathStopsParamsTtCat> paramsTtCats = ImmutableList.builder();
                for (CmnFindJourneysAlg.FjCommonParamsTtCat f : getCommonParams().getParamsTtCats()) {
                    paramsTtCats.add(new CmxFindJourneysAlg.FjPathStopsParamsTtCat(f.getTtCatId(), f.getMaxTransferTimeBeginEnd()));
                }
                
                // The path-stops search runs directly on the received group with
                // useMultForInaccBeginEndTransfers set to true.
                CppFjFindPathStopsParam findPathStopsParam = new CppFjFindPathStopsParam(getFjAlgId().getGroupId(), getCommonParams().getPath(), getCommonParams().getCurrentLocPoint(), paramsTtCats.build(), true);
                CmxFindJourneysAlg.FjFindPathStopsResult findPathStopsResult = findPathStopsParam.process(context, task, group);
                if (findPathStopsResult.isValidResult()) {
                    CommonClasses.Couple<CppFjAlgId, ImmutableList<CmxFindJourneysAlg.FjStopList>> couple = CppFjAlgId.tryGetFjParams2FromPathStops(context, task, (CppFjAlgId)getFjAlgId(), getCommonParams().getCurrentLocPoint(), group, getCommonParams().getPath(), findPathStopsResult.getPathStops());
                    if (couple == null) {
                        return createErrResult(CmnFuncBase.ErrCode.AUTO_TTS_CANT_SELECT_TTS, null);
                    }
                    
                    CppFjFindJourneysOnMap2Param findJourneysOnMap2Param = new CppFjFindJourneysOnMap2Param(couple.getFirst(), getCommonParams(), couple.getSecond());
                    CmnFindJourneysAlg.FjFindJourneysOnMapResult res = (CmnFindJourneysAlg.FjFindJourneysOnMapResult)context.getEngine().processTask((CppFuncBase.ICppGroupAlgParam)findJourneysOnMap2Param, task);
                    // The map result is rebuilt to name this request and the alg id actually used.
                    return new CmnFindJourneysAlg.FjFindJourneysOnMapResult(res.getErrCode(), res.getErrMessage(), this, couple.getFirst(), res.getPathErrorInd(), res.getJourneys());
                }
                else {
                    return createErrResult(findPathStopsResult.getErrCode(), findPathStopsResult.getErrMessage());
                }
            }
        }

        @Override
        public CppFjAlgId getGroupAlgId() {
            return (CppFjAlgId)getFjAlgId();
        }

        /**
         * Direct route for the map variant: checks licenses, then builds the params, searches and
         * converts the result within one disposer block.
         */
        @Override
        public CmnFindJourneysAlg.FjFindJourneysOnMapResult process(final CppCommon.ICppContext context, final TaskInterfaces.ITask task, final CppFuncBase.ICppGroupAlg alg) {
            CppFjAlgId.checkLicense(context, alg, getCommonParams().getIgnoreLicense());
            
            return CppNatObjects.CppDisposer.run(new CppNatObjects.ICppDisposerBlock<CmnFindJourneysAlg.FjFindJourneysOnMapResult>() {
                @Override public CmnFindJourneysAlg.FjFindJourneysOnMapResult using(CppNatObjects.CppDisposer dsp) {
                    int fjParamsPtr = dsp.addP(CppFjAlgId.createFjParams(alg.getGroup(), getCommonParams()));
                    
                    int fjResultPtr = dsp.addP(CppNatObjects.CppNatObjImpl.createMustDispose(WrpFindJourneysAlg.findJourneys(alg.getPointer(), fjParamsPtr), new CppNatObjects.ICppExplDisposable() {
                        @Override public void dispose(int ptr) {
                            WrpFindJourneysAlg.WrpFjResult.dispose(ptr);
                        }
                    }));
                    
                    // Conversion is shared with the map *2 route.
                    return CppFjFindJourneysOnMap2Param.createResult(context, task, alg.getGroup(), CppFjFindJourneysOnMapParam.this, getFjAlgId(), fjResultPtr, getCommonParams().getCurrentLocPoint());
                }
            }); 
        } 
    }
    
    /**
     * Second-step map request carrying precomputed path stops. Like the plain *2 request, it runs
     * only as an algorithm param.
     */
    public static class CppFjFindJourneysOnMap2Param extends CmxFindJourneysAlg.FjFindJourneysOnMap2Param implements CppFuncBase.ICppGroupAlgParam {
        public static final ApiBase.ApiCreator<CppFjFindJourneysOnMap2Param> CREATOR = new ApiBase.ApiCreator<CppFjFindJourneysOnMap2Param>() {
            @Override public CppFjFindJourneysOnMap2Param create(ApiDataIO.ApiDataInput d) { return new CppFjFindJourneysOnMap2Param(d); }
            @Override public CppFjFindJourneysOnMap2Param[] newArray(int size) { return new CppFjFindJourneysOnMap2Param[size]; }
        };

        public CppFjFindJourneysOnMap2Param(CmnFindJourneysAlg.FjAlgId fjAlgId, CmnFindJourneysAlg.FjCommonParams commonParams, ImmutableList<CmxFindJourneysAlg.FjStopList> pathStops) {
            super(fjAlgId, commonParams, pathStops);
        }
        public CppFjFindJourneysOnMap2Param(ApiDataIO.ApiDataInput d) {
            super(d);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof CppFjFindJourneysOnMap2Param && super.equals(other);
        }

        @Override
        public CmnFuncBase.IResult createResultUncached(TaskInterfaces.ITaskContext context, TaskInterfaces.ITask task) {
            return ((CppCommon.ICppContext)context).getEngine().processTask(this, task);
        }

        @Override
        public int getTaskClassId() {
            return 1;
        }

        @Override
        public boolean dependsOnLocalCgFiles() {
            return true;
        }

        @Override
        public CppFjAlgId getGroupAlgId() {
            return (CppFjAlgId)getFjAlgId();
        }

        /**
         * Returns STOP_NOT_FOUND when a stored stop names a timetable whose hash changed;
         * otherwise it runs findJourneys2 and converts the result inside the block.
         */
        @Override
        public CmnFindJourneysAlg.FjFindJourneysOnMapResult process(final CppCommon.ICppContext context, final TaskInterfaces.ITask task, final CppFuncBase.ICppGroupAlg alg) {
            CppFjAlgId.checkLicense(context, alg, getCommonParams().getIgnoreLicense());
            
            return CppNatObjects.CppDisposer.run(new CppNatObjects.ICppDisposerBlock<CmnFindJourneysAlg.FjFindJourneysOnMapResult>() {
                @Override public CmnFindJourneysAlg.FjFindJourneysOnMapResult using(CppNatObjects.CppDisposer dsp) {
                    int[] pathStopPtrs = CppFjAlgId.tryCreatePathStops(alg.getGroup(), getPathStops(), dsp);
                    if (pathStopPtrs == null) {
                        return createErrResult(CmnFuncBase.ErrCode.STOP_NOT_FOUND, null);
                    }
                    
                    int fjParamsPtr = dsp.addP(CppFjAlgId.createFjParams(alg.getGroup(), getCommonParams()));
                    
                    int fjResultPtr = dsp.addP(CppNatObjects.CppNatObjImpl.createMustDispose(WrpFindJourneysAlg.findJourneys2(alg.getPointer(), fjParamsPtr, pathStopPtrs, pathStopPtrs.length), new CppNatObjects.ICppExplDisposable() {
                        @Override public void dispose(int ptr) {
                            WrpFindJourneysAlg.WrpFjResult.dispose(ptr);
                        }
                    }));
    
                    return createResult(context, task, alg.getGroup(), CppFjFindJourneysOnMap2Param.this, getFjAlgId(), fjResultPtr, getCommonParams().getCurrentLocPoint()); 
                }
            }); 
        }
        
        /**
         * Converts a native result into map journeys. Journeys are read only on NO_ERROR and are
         * null otherwise, and the message is null on every return.
         */
        public static CmnFindJourneysAlg.FjFindJourneysOnMapResult createResult(CppCommon.ICppContext context, TaskInterfaces.ITask task, CppGroups.CppGroup group, CmnFindJourneysAlg.FjFindJourneysOnMapParam param, CmnFindJourneysAlg.FjAlgId fjAlgId, int pointer, LocPoint currentLocPoint) {
            CmnFuncBase.ErrCode errCode = CppFjAlgId.getErrCodeFromCpp(pointer);
            int pathErrorInd = WrpFindJourneysAlg.WrpFjResult.getJourneyPathWtErrorInd(pointer);
            ImmutableList<CmnFindJourneysAlg.FjJourneyOnMap> journeys;
            if (errCode == CmnFuncBase.ErrCode.NO_ERROR) {
                ImmutableList.Builder<CmnFindJourneysAlg.FjJourneyOnMap> tmp = ImmutableList.builder();
                int tmpLength = WrpFindJourneysAlg.WrpFjResult.getFjJourneysCount(pointer);
                for (int i = 0; i < tmpLength; i++) {
                    tmp.add(createJourneyOnMap(context, task, group, WrpFindJourneysAlg.WrpFjResult.getFjJourneyAt(pointer, i), param.getCommonParams().getPath(), currentLocPoint));
                }
                journeys = tmp.build();
            } else {
                journeys = null;
            }
            return new CmnFindJourneysAlg.FjFindJourneysOnMapResult(errCode, null, param, fjAlgId, pathErrorInd, journeys);
        }
        
        /**
         * Converts a native journey for map display and computes summary fields while walking its
         * sections: total transfer time, start and end times, and start and end places. Start
         * values come from section 0 and end values from the last section, each taken from a
         * transfer or a trip according to that section's type. Example: [transfer 5 min, trip,
         * transfer 3 min] gives transfersTimeSpan 8 min, the start from the first transfer and the
         * end from the last. A single trip section gives both ends from that trip.
         */
        private static CmnFindJourneysAlg.FjJourneyOnMap createJourneyOnMap(CppCommon.ICppContext context, TaskInterfaces.ITask task, CppGroups.CppGroup group, int pointer, ImmutableList<CmnFindJourneysAlg.FjPlaceList> path, LocPoint currentLocPoint) {
            ImmutableList.Builder<CmnFindJourneysAlg.IFjJourneySectionOnMap> sections = ImmutableList.builder();
            int sectionsLength = WrpFindJourneysAlg.WrpFjJourney.getFjJourneySectionsCount(pointer);
    
            // The defaults remain only if no section sets a value. The places are checked after
            // the loop, but the times are not.
            Duration transfersTimeSpan = Duration.ZERO;
            DateTime inDateTime = CmnUtils.CmnConstants.MIN_VALUE_DATE_TIME_UTC;
            DateTime outDateTime = CmnUtils.CmnConstants.MIN_VALUE_DATE_TIME_UTC;
            CmnPlaces.IPlace inPlace = null;
            CmnPlaces.IPlace outPlace = null;
            
            for (int i = 0; i < sectionsLength; i++) {
                int sectionPtr = WrpFindJourneysAlg.WrpFjJourney.getFjJourneySectionAt(pointer, i);
                switch (WrpFindJourneysAlg.WrpFjJourneySection.getFjJourneySectionType(sectionPtr)) {
                    case 0: { // transfer
                        CmnFindJourneysAlg.FjTransfer transfer = CppFjAlgId.createTransferFromCpp(context, task, group, sectionPtr, currentLocPoint,
                            i == 0 ? path.get(0).getPlaces().get(WrpFindJourneysAlg.WrpFjJourney.getFromParamIndex(pointer)) : null,
                            i == sectionsLength - 1 ? path.get(path.size() - 1).getPlaces().get(WrpFindJourneysAlg.WrpFjJourney.getToParamIndex(pointer)) : null
                        );
                        sections.add(transfer);
    
                        // Only transfer durations are added; trip sections leave the sum
                        // unchanged.
                        transfersTimeSpan = transfersTimeSpan.plus(transfer.getTimeSpan());
                        
                        if (i == 0) {
                            inDateTime = transfer.getInDateTime();
                            inPlace = transfer.getInPlace();
                        }
                        if (i + 1 == sectionsLength) {
                            outDateTime = transfer.getOutDateTime();
                            outPlace = transfer.getOutPlace();
                        }
                        break;
                    }
    
                    case 1: { // trip
                        CppTrips.CppTrip trip = CppTrips.CppTrip.createFromPtr(context, group, WrpFindJourneysAlg.WrpFjJourneySection.WrpTripSection.getTrip(sectionPtr));
                        DateMidnight baseDate = CppUtils.CppDateTimeUtils.getDateFromCpp(WrpFindJourneysAlg.WrpFjJourneySection.WrpTripSection.getBaseDate(sectionPtr));
                        CmnFindJourneysAlg.FjTripSectionOnMap tripSection = createTripSectionOnMap(context, trip, baseDate, sectionPtr);
                        sections.add(tripSection);
                        // A journey that starts with a trip departs at the trip's out time at its
                        // in stop. The start place is built from that stop's group POI.
                        if (i == 0) {
                            int tripStopInd = tripSection.getTripSectionId().getInTripStopInd();
                            inDateTime = trip.getTripStopOutTime(context, baseDate, tripStopInd);
                            CppPlaces.CppGroupPoi g = trip.getTripStopGroupPoi(context, tripStopInd);
                            inPlace = new CmnFindJourneysAlg.FjTransferPlace(g.getGroupPoiId(), g.getFullName(context), g.getLocPoint());
                        }
                        // A journey that ends with a trip arrives at the trip's in time at its out
                        // stop, and the end place is that stop's group POI.
                        if (i + 1 == sectionsLength) {
                            int tripStopInd = tripSection.getTripSectionId().getOutTripStopInd();
                            outDateTime = trip.getTripStopInTime(context, baseDate, tripStopInd);
                            CppPlaces.CppGroupPoi g = trip.getTripStopGroupPoi(context, tripStopInd);
                            outPlace = new CmnFindJourneysAlg.FjTransferPlace(g.getGroupPoiId(), g.getFullName(context), g.getLocPoint());
                        }
                        break;
                    }
    
                    default: throw new RuntimeException("Not implemented");
                }
            }
    
            // Fails when the first or last section did not set a place, which includes a journey
            // with no sections at all.
            if (inPlace == null || outPlace == null) {
                throw new RuntimeException("inPlace or outPlace is null");
            }
            
            return new CmnFindJourneysAlg.FjJourneyOnMap(
                sections.build(),
                inDateTime,
                outDateTime,
                inPlace,
                outPlace,
                CppUtils.CppDateTimeUtils.getTimeSpan32FromCpp(WrpFindJourneysAlg.WrpFjJourney.getTimeSpan32(pointer)),
                WrpFindJourneysAlg.WrpFjJourney.getDistance(pointer),
                transfersTimeSpan
            );
        }
        
        /**
         * Builds the section id the same way as the plain trip section but without stop times. The
         * stop indices are read directly from the native section.
         */
        private static CmnFindJourneysAlg.FjTripSectionOnMap createTripSectionOnMap(CppCommon.ICppContext context, CppTrips.CppTrip trip, DateMidnight baseDate, int pointer) {
            return new CmnFindJourneysAlg.FjTripSectionOnMap(
                new CmnTrips.TripSectionId(new CmnTrips.TripId(trip.getTripId(), baseDate), WrpFindJourneysAlg.WrpFjJourneySection.WrpTripSection.getInTripStopIndex(pointer), WrpFindJourneysAlg.WrpFjJourneySection.WrpTripSection.getOutTripStopIndex(pointer)),
                trip.getName(context, 101),
                trip.getTns(context, 1), 
                trip.getNotes(context, 16),
                trip.getInmiteSmsTicketArea()
            );
        }
    }
    
    /**
     * Finds candidate stops for each path element by calling native findPathStops3 on the group
     * base. It then improves inaccurate stops with better stops offered by custom places. It runs
     * as a group param through the engine, and the request classes also call process on it
     * directly.
     */
    public static class CppFjFindPathStopsParam extends CmxFindJourneysAlg.FjFindPathStopsParam implements CppFuncBase.ICppGroupParam {
        public static final ApiBase.ApiCreator<CppFjFindPathStopsParam> CREATOR = new ApiBase.ApiCreator<CppFjFindPathStopsParam>() {
            @Override public CppFjFindPathStopsParam create(ApiDataIO.ApiDataInput d) { return new CppFjFindPathStopsParam(d); }
            @Override public CppFjFindPathStopsParam[] newArray(int size) { return new CppFjFindPathStopsParam[size]; }
        };

        public CppFjFindPathStopsParam(CmnClasses.IGroupId groupId, ImmutableList<CmnFindJourneysAlg.FjPlaceList> path, LocPoint currentLocPoint, ImmutableList<CmxFindJourneysAlg.FjPathStopsParamsTtCat> paramsTtCats, boolean useMultForInaccBeginEndTransfers) {
            super(groupId, path, currentLocPoint, paramsTtCats, useMultForInaccBeginEndTransfers);
        }
        public CppFjFindPathStopsParam(ApiDataIO.ApiDataInput d) {
            super(d);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof CppFjFindPathStopsParam && super.equals(other);
        }

        @Override
        public CmnFuncBase.IResult createResultUncached(TaskInterfaces.ITaskContext context, TaskInterfaces.ITask task) {
            return ((CppCommon.ICppContext)context).getEngine().processTask(this, task);
        }

        @Override public int getTaskClassId() {
            return 1;
        }
        
        @Override
        public boolean dependsOnLocalCgFiles() {
            return true;
        }
        
        /**
         * All native inputs and the native result are registered with one disposer, and the Java
         * stop lists are fully built before the block ends.
         */
        @Override
        public CmxFindJourneysAlg.FjFindPathStopsResult process(final CppCommon.ICppContext context, final TaskInterfaces.ITask task, final CppGroups.CppGroup group) {
            return CppNatObjects.CppDisposer.run(new CppNatObjects.ICppDisposerBlock<CmxFindJourneysAlg.FjFindPathStopsResult>() {
                @Override public CmxFindJourneysAlg.FjFindPathStopsResult using(CppNatObjects.CppDisposer dsp) {
                    // Each native place list is registered with dsp, which also holds its
                    // dependent places.
                    int[] pathPtrs = new int[getPath().size()];
                    for (int i = 0; i < pathPtrs.length; i++) {
                        pathPtrs[i] = dsp.addP(createCppFjPlaceList(group, getPath().get(i), getCurrentLocPoint()));
                    }
                    
                    // Keyed by category id; when ids repeat, the later entry wins.
                    SparseArray<CmxFindJourneysAlg.FjPathStopsParamsTtCat> dictParamsTtCats = new SparseArray<CmxFindJourneysAlg.FjPathStopsParamsTtCat>();
                    for (CmxFindJourneysAlg.FjPathStopsParamsTtCat f : getParamsTtCats()) {
                        dictParamsTtCats.put(f.getTtCatId(), f);
                    }
                    
                    // -1 for timetables without category-specific parameters
                    int[] maxTransfeTimesBeginEnd = new int[group.getTts().size()];
                    for (int i = 0; i < maxTransfeTimesBeginEnd.length; i++) {
                        CppTts.CppTt tt = group.getTts().get(i);
                        CmxFindJourneysAlg.FjPathStopsParamsTtCat p = dictParamsTtCats.get(tt.getTtCatId());
                        if (p != null) {
                            maxTransfeTimesBeginEnd[i] = CppUtils.CppDateTimeUtils.getCppTimeSpan32(p.getMaxTransferTimeBeginEnd());
                        } else {
                            maxTransfeTimesBeginEnd[i] = -1;
                        }
                    }
                    
                    // findPathStops3 uses the group base pointer, not the comp. The per-timetable
                    // limits line up with group.getTts() order.
                    int fjFindPathStopsResultPtr = dsp.addP(CppNatObjects.CppNatObjImpl.createMustDispose(WrpFindJourneysAlg.findPathStops3(group.getGroupBase().getPointer(), pathPtrs, pathPtrs.length, maxTransfeTimesBeginEnd, getUseMultForInaccBeginEndTransfers()), new CppNatObjects.ICppExplDisposable() {
                        @Override public void dispose(int ptr) {
                            WrpFindJourneysAlg.WrpFjPathStopsResult.dispose(ptr);
                        }
                    }));
                    
                    // The simple lists mirror the native result, with one list per path element.
                    ImmutableList<CmxFindJourneysAlg.FjStopList> stopListsSimple = createStopLists(group, CppFjFindPathStopsParam.this, fjFindPathStopsResultPtr);

                    ImmutableList.Builder<CmxFindJourneysAlg.FjStopList> stopListsBetter = ImmutableList.builder();
                    // stopListsSimple must hold a list for every path element, or get(i) throws.
                    for (int i = 0; i < getPath().size(); i++) {
                        stopListsBetter.add(createBetterStopList(context, task, getPath().get(i), stopListsSimple.get(i), getCurrentLocPoint()));
                    }
                    
                    // This method reports NO_ERROR on every return.
                    return new CmxFindJourneysAlg.FjFindPathStopsResult(CmnFuncBase.ErrCode.NO_ERROR, null, CppFjFindPathStopsParam.this, stopListsBetter.build());
                }
            });
        }
        
        /**
         * Creates a native place for each place id through the utils of its type, resolved against
         * currentLocPoint. The places are wrapped in a WrpFjPlaceList together with the
         * interchange flag. The places are dependents of the returned list, so callers register
         * only that one object.
         */
        public static CppNatObjects.CppNatObj createCppFjPlaceList(CppGroups.CppGroup group, CmnFindJourneysAlg.FjPlaceList placeList, LocPoint currentLocPoint) {
            ImmutableList.Builder<CppNatObjects.ICppNatObj> dependandObjects = ImmutableList.builder(); 
            int[] placeListPtrs = new int[placeList.getPlaces().size()];
            for (int i = 0; i < placeListPtrs.length; i++) {
                CmnPlaces.IPlaceId placeId = placeList.getPlaces().get(i);
                CppNatObjects.ICppNatObj obj = CppNatObjects.CppNatObjImpl.createMustDispose(
                    CppUtils.CppPlaceUtils.getPlaceIdUtils(placeId).createCppFjPlace(placeId, group, currentLocPoint), 
                    new CppNatObjects.ICppExplDisposable() {
                        @Override public void dispose(int ptr) {
                            WrpFindJourneysAlg.WrpFjPlace.dispose(ptr);
                        }
                    }
                );
                dependandObjects.add(obj);
                placeListPtrs[i] = obj.getPointer();
            }
            return CppNatObjects.CppNatObjImpl.createMustDispose(
                WrpFindJourneysAlg.WrpFjPlaceList.create(placeListPtrs, placeListPtrs.length, placeList.getIsPlaceOfinterchange()), 
                new CppNatObjects.ICppExplDisposable() {
                    @Override public void dispose(int ptr) {
                        WrpFindJourneysAlg.WrpFjPlaceList.dispose(ptr);
                    }
                },
                dependandObjects.build()
            );
        }
        
        // Replaces inaccurate stops with better ones offered by custom places of the list
        private static CmxFindJourneysAlg.FjStopList createBetterStopList(CppCommon.ICppContext context, TaskInterfaces.ITask task, CmnFindJourneysAlg.FjPlaceList placeList, CmxFindJourneysAlg.FjStopList list, LocPoint currentLocPoint) {
            // Collects the custom places and their positions in the list. A position becomes the
            // place index of any stop that its custom place improves.
            ArrayList<CmnPlaces.ICustomPlace> customPlaces = new ArrayList<CmnPlaces.ICustomPlace>(); 
            ArrayList<Integer> customPlacesInds = new ArrayList<Integer>();
            boolean anyCustomPlaces = false;
            for (int i = 0; i < placeList.getPlaces().size(); i++) {
                CmnPlaces.IPlaceId p = placeList.getPlaces().get(i);
                if (p.getPlaceType() == CmnPlaces.PlaceType.CUSTOM_PLACE) {
                    customPlaces.add((CmnPlaces.ICustomPlace)p);
                    customPlacesInds.add(i);
                    anyCustomPlaces = true;
                }
            }
            
            // Without custom places nothing can be improved, so the input list is returned
            // unchanged.
            if (!anyCustomPlaces) return list;
            
            // Only inaccurate stops are offered to the custom places for improvement.
            ArrayList<CmxFindJourneysAlg.FjStopWithTransfer> distanceStops = new ArrayList<CmxFindJourneysAlg.FjStopWithTransfer>();
            for (CmxFindJourneysAlg.FjStopWithTransfer s : list.getStopWithTransfers()) {
                if (!s.getIsAccurate()) distanceStops.add(s);
            }

            // With no inaccurate stops there is nothing to replace.
            if (distanceStops.size() <= 0) return list;
            
            // The map is seeded with inaccurate stops of non-custom places, keyed by stop id, so a
            // better stop must beat them to replace them. Inaccurate stops that belong to custom
            // places are not seeded, so they survive only through a better stop with the same id.
            HashMap<String, CmxFindJourneysAlg.FjStopWithTransfer> map = new HashMap<String, CmxFindJourneysAlg.FjStopWithTransfer>(); 

            for (CmxFindJourneysAlg.FjStopWithTransfer s : list.getStopWithTransfers()) {
                if (!s.getIsAccurate() && placeList.getPlaces().get(s.getPlaceInd()).getPlaceType() != CmnPlaces.PlaceType.CUSTOM_PLACE) {
                    map.put(s.getStopWithTransferId(), s);
                }
            }
            
            for (int i = 0; i < customPlaces.size(); i++) {
                CmnPlaces.ICustomPlace p = customPlaces.get(i);
                
                // Each custom place receives the same inaccurate stops and returns candidates for
                // them.
                ImmutableList<CmxFindJourneysAlg.FjStopWithTransfer> betterStops = p.getBetterStopWithTransfers(context, task, ImmutableList.copyOf(distanceStops), currentLocPoint);
                
                for (CmxFindJourneysAlg.FjStopWithTransfer s : betterStops) {
                    // A candidate whose time exceeds the maximum for its own accuracy is
                    // discarded. Example: an accurate candidate at 12 min with a 10 min accurate
                    // maximum is skipped, while an inaccurate one at 12 min with a 15 min
                    // inaccurate maximum is kept.
                    if (s.getTimeSpan().isLongerThan(s.getIsAccurate() ? s.getMaxTimeSpanAccurate() : s.getMaxTimeSpanInaccurate())) 
                        continue;
                    // A candidate wins when no entry exists, when its time is shorter, or when the
                    // times tie and its distance is smaller. Example: old entry 6 min / 400 m, new
                    // 6 min / 350 m replaces it, while new 7 min never does. A later custom place
                    // replaces an earlier one only if it is strictly better.
                    CmxFindJourneysAlg.FjStopWithTransfer old = map.get(s.getStopWithTransferId());
                    if (old == null || (s.getTimeSpan().isShorterThan(old.getTimeSpan()) || 
                        (s.getTimeSpan().equals(old.getTimeSpan()) && s.getDistance() < old.getDistance ()))) {
                        
                        // The stored copy is cloned with the list position of the custom place
                        // that produced it.
                        map.put(s.getStopWithTransferId(), s.clone(customPlacesInds.get(i)));
                    }
                }
            }
            
            ImmutableList.Builder<CmxFindJourneysAlg.FjStopWithTransfer> ret = ImmutableList.builder();
            // The output keeps the input order and contains only stop ids that were already in the
            // input list. Better stops with ids not seen here are never added. An inaccurate stop
            // that isDistanceStop accepts is replaced by its map entry, or dropped when there is
            // none. Every other stop, accurate ones included, is copied unchanged.
            for (CmxFindJourneysAlg.FjStopWithTransfer s : list.getStopWithTransfers()) {
                if (!s.getIsAccurate() && isDistanceStop(s)) {
                    CmxFindJourneysAlg.FjStopWithTransfer newS = map.get(s.getStopWithTransferId());
                    if (newS != null) ret.add(newS);
                } else {
                    ret.add(s);
                }
            }
            return new CmxFindJourneysAlg.FjStopList(ret.build());
        }
        
        /**
         * A stop counts as a distance stop when its location is valid and reaching it takes some
         * time or distance. A stop with zero time and zero distance does not count and is copied
         * unchanged.
         */
        private static boolean isDistanceStop(CmnPlaces.IStopWithTransfer s) {
            return s.getLocPoint().isValid() && (s.getTimeSpan().isLongerThan(Duration.ZERO) || s.getDistance() > 0);
        }
        
        /**
         * Converts each native stop list. param.getPath().get(i) requires that the native count
         * not exceed the number of path elements.
         */
        private static ImmutableList<CmxFindJourneysAlg.FjStopList> createStopLists(CppGroups.CppGroup group, CmxFindJourneysAlg.FjFindPathStopsParam param, int fjFindPathStopsResultPtr) {
            ImmutableList.Builder<CmxFindJourneysAlg.FjStopList> stopLists = ImmutableList.builder();
            int stopListsLength = WrpFindJourneysAlg.WrpFjPathStopsResult.getStopListCount(fjFindPathStopsResultPtr);
            for (int i = 0; i < stopListsLength; i++) {
                stopLists.add(createStopList(group, WrpFindJourneysAlg.WrpFjPathStopsResult.getStopListAt(fjFindPathStopsResultPtr, i), param.getPath().get(i)));
            }
            return stopLists.build();
        }
    
        /**
         * Converts the native stops of one list in their native order.
         */
        private static CmxFindJourneysAlg.FjStopList createStopList(CppGroups.CppGroup group, int fjStopListPtr, CmnFindJourneysAlg.FjPlaceList placeList) {
            ImmutableList.Builder<CmxFindJourneysAlg.FjStopWithTransfer> stopWithTransfers = ImmutableList.builder();
            int stopWithTransfersLength = WrpFindJourneysAlg.WrpFjStopList.getStopsCount(fjStopListPtr);
            for (int i = 0; i < stopWithTransfersLength; i++) {
                stopWithTransfers.add(createStopWithTransfer(group, WrpFindJourneysAlg.WrpFjStopList.getStopAt(fjStopListPtr, i)));
            }
            return new CmxFindJourneysAlg.FjStopList(stopWithTransfers.build());
        }
    
        /**
         * Resolves the native stop's timetable base to the group's timetable and builds the stop
         * id from ident, hash and stop index. tryCreatePathStops later decodes this id and checks
         * the hash. Time spans are converted from their native 32-bit form, and the place index
         * and accuracy flag are read from the native stop.
         */
        private static CmxFindJourneysAlg.FjStopWithTransfer createStopWithTransfer(CppGroups.CppGroup group, int fjStopWithTransferPtr) {
            int stopWithTransferPtr = WrpFindJourneysAlg.WrpFjStopWithTransfer.getStopWithTransfer(fjStopWithTransferPtr);
            int stopPtr = WrpCommon.WrpStopWithTransfer.getStopPtr(stopWithTransferPtr);
            int stopInd = WrpCommon.WrpStop.getStopIndex(stopPtr);
            CppPlaces.CppGroupPoi g = CppPlaces.CppGroupPoi.createFromStopInd(group.getGroupBase().getTtBaseByPtr(WrpCommon.WrpStop.getTtBase(stopPtr)).getTt(), stopInd);
            return new CmxFindJourneysAlg.FjStopWithTransfer(
                CppPlaces.CppGroupPoi.encodeStopId(g.getTt().getIdent(), g.getTt().getHash(), stopInd),
                g.getTt().getIdent(),
                g.getTt().getIdentGroup(),
                (WrpTtBase.WrpStops.getFlags(g.getTt().getTtBase().getPointer(), stopInd) & 4) != 0,
                g.getPriority(),
                g.getLocPoint(), 
                CppUtils.CppDateTimeUtils.getTimeSpan32FromCpp(WrpCommon.WrpStopWithTransfer.getTimeSpan32(stopWithTransferPtr)), 
                WrpCommon.WrpStopWithTransfer.getDistance(stopWithTransferPtr), 
                WrpFindJourneysAlg.WrpFjStopWithTransfer.getPlaceInd(fjStopWithTransferPtr), 
                CppUtils.CppDateTimeUtils.getTimeSpan32FromCpp(WrpFindJourneysAlg.WrpFjStopWithTransfer.getMaxTimeSpan32Inaccurate(fjStopWithTransferPtr)), 
                CppUtils.CppDateTimeUtils.getTimeSpan32FromCpp(WrpFindJourneysAlg.WrpFjStopWithTransfer.getMaxTimeSpan32Accurate(fjStopWithTransferPtr)),
                WrpFindJourneysAlg.WrpFjStopWithTransfer.getIsAccurate(fjStopWithTransferPtr)
            );
        }
    }
}
