/*
 * Connects departure searches, stop searches and stop previews to a native engine whose objects
 * are handled as int pointers through the Wrp wrapper calls. Each param class builds the native
 * inputs it needs, registers every native object with a CppDisposer, runs the native search and
 * copies the result into immutable Java result objects before the disposer block ends. When the
 * group id cannot load its group comp, departure and preview requests run in two stages: they
 * first find stops around the place and the direction, narrow the timetables to those stops, and
 * then dispatch a "2" param that carries the stop lists explicitly. Otherwise they re-dispatch
 * themselves to the engine so that it supplies a native algorithm, which CppFdAlgId creates from
 * the group comp.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.tt.cg.an.cmn.CmnClasses.GroupIdNormal;
import com.bellenor.tt.cg.an.cmn.CmnClasses.IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnClasses.LargeHash;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdAlgId;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdFindDeparturesParam;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdFindDeparturesResult;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdFindStationsAroundParam;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdFindStationsAroundResult;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdGetStopPreviewsParam;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdGetStopPreviewsResult;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdStation;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdStopPreview;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdStopPreviewTrip;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdTrip;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdVehStopDirId;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.ErrCode;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.IResult;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceId;
import com.bellenor.tt.cg.an.cmn.CmnTrips.TripId;
import com.bellenor.tt.cg.an.cmx.CmxFindDeparturesAlg;
import com.bellenor.tt.cg.an.cmx.CmxFindDeparturesAlg.FdFindStopsAroundResult;
import com.bellenor.tt.cg.an.cmx.CmxFindDeparturesAlg.FdStopWithTransfer;
import com.bellenor.tt.cg.an.cpp.CppCommon.ICppContext;
import com.bellenor.tt.cg.an.cpp.CppFuncBase.CppGroupAlg;
import com.bellenor.tt.cg.an.cpp.CppFuncBase.ICppGroupAlg;
import com.bellenor.tt.cg.an.cpp.CppFuncBase.ICppGroupAlgParam;
import com.bellenor.tt.cg.an.cpp.CppFuncBase.ICppGroupParam;
import com.bellenor.tt.cg.an.cpp.CppGroups.CppGroup;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.CppDisposer;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.CppNatObjImpl;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.ICppDisposerBlock;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.ICppExplDisposable;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.ICppNatObj;
import com.bellenor.tt.cg.an.cpp.CppPlaces.CppGroupPoi;
import com.bellenor.tt.cg.an.cpp.CppTrips.CppTrip;
import com.bellenor.tt.cg.an.cpp.CppTrips.CppVehicle;
import com.bellenor.tt.cg.an.cpp.CppTts.CppTt;
import com.bellenor.tt.cg.an.cpp.CppUtils.CppDateTimeUtils;
import com.bellenor.tt.cg.an.cpp.CppUtils.CppPlaceUtils;
import com.bellenor.tt.cg.an.imp.Utility;
import com.bellenor.tt.cg.an.imp.Utility.JniBoolean;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiCreator;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataInput;
import com.bellenor.tt.cg.an.lib.base.CommonClasses.Couple;
import com.bellenor.tt.cg.an.lib.base.CommonClasses.Tripple;
import com.bellenor.tt.cg.an.lib.location.LocPoint;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITask;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskContext;
import com.bellenor.tt.cg.an.wrp.WrpCommon.WrpGroupPoiWithTransfer;
import com.bellenor.tt.cg.an.wrp.WrpCommon.WrpStop;
import com.bellenor.tt.cg.an.wrp.WrpCommon.WrpStopWithTransfer;
import com.bellenor.tt.cg.an.wrp.WrpFindDeparturesAlg;
import com.bellenor.tt.cg.an.wrp.WrpTtBase;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableList.Builder;

import java.util.ArrayList;
import java.util.Collections;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;

/**
 * All nested classes are static; they share state only through the CppGroup, context and disposer
 * passed into each call.
 */
public class CppFindDeparturesAlg {
	/**
	 * Identifies the native departure algorithm for one group id; also holds the static helpers
	 * shared by the param classes below.
	 */
	public static class CppFdAlgId extends CmnFindDeparturesAlg.FdAlgId implements CppFuncBase.ICppGroupAlgId {
		/**
		 * Rebuilds ids read from ApiDataInput through the reading constructor, so the fields
		 * written by the superclass must match what that constructor reads.
		 */
		public static final ApiCreator<CppFdAlgId> CREATOR = new ApiCreator<CppFdAlgId>() {
			@Override
			public CppFdAlgId create(ApiDataInput d) { return new CppFdAlgId(d); }
			@Override
			public CppFdAlgId[] newArray(int size) { return new CppFdAlgId[size]; }
		};

		public CppFdAlgId(IGroupId groupId) {
			super(groupId);
		}

		public CppFdAlgId(ApiDataInput d) {
			super(d);
		}

		@Override
		public int getAlgClass() {
			return 0;
		}
		/**
		 * Returns true, matching createAlg, which reads the group's comp pointer to build the
		 * algorithm.
		 */
		@Override
		public boolean needsComp() {
			return true;
		}
		/**
		 * The native algorithm is created on top of the group comp pointer and handed to
		 * CppGroupAlg together with a disposer that frees it through WrpFindDeparturesAlg.dispose,
		 * so its lifetime follows the returned wrapper.
		 */
		@Override
		public ICppGroupAlg createAlg(ICppContext context, CppGroup group) {
			int pointer = WrpFindDeparturesAlg.create(group.getGroupComp(context).getPointer());
			return new CppGroupAlg(pointer, group, this, new ICppExplDisposable() {
				@Override
				public void dispose(int ptr) {
					WrpFindDeparturesAlg.dispose(ptr);
				}
			});
		}
		
		/**
		 * The instanceof test keeps a plain FdAlgId, or another subclass with the same group id,
		 * from comparing equal to this class; the field comparison is left to the superclass.
		 */
		@Override
		public boolean equals(Object other) {
			if(!(other instanceof CppFdAlgId)) return false;
			return super.equals(other);
		}

		/**
		 * Turns each encoded stop into a native stop and a native stop-with-transfer and returns
		 * their pointers in the same order as the input list, so an empty list gives an empty
		 * array. Returns null as soon as a stop's timetable hash differs from the loaded one;
		 * callers map that to STOP_NOT_FOUND. Every object created is registered with dsp, so the
		 * pointers are valid only inside the caller's disposer block.
		 */
		public static int[] tryCreateCppStopWithTransfers(final CppGroup group, final CppDisposer dsp, ImmutableList<FdStopWithTransfer> stopWithTransfers) {
			int[] ret = new int[stopWithTransfers.size()];
			for(int i = 0; i < ret.length; i++) {
				FdStopWithTransfer s = stopWithTransfers.get(i);
				// The decoded triple is read below as timetable ident, timetable hash and stop
				// index, which is the layout createStopWithTransfer encodes.
				Tripple<String, LargeHash, Integer> stopId = CppGroupPoi.decodeStopId(s.getStopWithTransferId());

				CppTt tt = group.getTtByIdent(stopId.getFirst());
				// Objects already registered for earlier stops are not lost by the break; they
				// stay with dsp and are freed when its block ends.
				if(!tt.getHash().equals(stopId.getSecond())) { // nemusi to byt chyba, zatim ne, pouze jsme nebyli schopni dohledat odpovidajici jr
					ret = null;
					break;
				}

				// The native stop is registered before the stop-with-transfer is built on it, so
				// both are released by dsp and the stop pointer stays valid while the outer object
				// uses it.
				final int stopPtr = dsp.addP(CppNatObjImpl.createMustDispose(WrpStop.create(tt.getTtBase().getPointer(), stopId.getThird()), new ICppExplDisposable() {
					@Override
					public void dispose(int ptr) {
						WrpStop.dispose(ptr);
					}
				}));
				// The Java time span is converted to the native 32-bit form; the distance is
				// passed through unchanged.
				int ptr = WrpStopWithTransfer.create2(stopPtr, CppDateTimeUtils.getCppTimeSpan32(s.getTimeSpan()), s.getDistance());
				ret[i] = dsp.addP(CppNatObjImpl.createMustDispose(ptr, new ICppExplDisposable() {
					@Override
					public void dispose(int ptr) {
						WrpStopWithTransfer.dispose(ptr);
					}
				}));
			}
			return ret;
		}

		/**
		 * When the group can load its comp, returns the alg id and both lists unchanged. Otherwise
		 * builds a new id from the sorted, distinct timetable idents of stops not outside the
		 * primary region and keeps only stops of those timetables. Example: stops on "b" (inside),
		 * "a" (inside) and "c" (outside) give idents ["a", "b"], and the "c" stop is dropped.
		 * Returns null when no stop is inside, which callers report as AUTO_TTS_CANT_SELECT_TTS.
		 */
		public static Tripple<CppFdAlgId, ImmutableList<FdStopWithTransfer>, ImmutableList<FdStopWithTransfer>> tryGetFdParams2FromStopWithTransfers(ICppContext context, CppFdAlgId fdAlgId, ImmutableList<FdStopWithTransfer> stopWithTransfers, ImmutableList<FdStopWithTransfer> dirStopWithTransfers) {
			if(!fdAlgId.getGroupId().canLoadGroupComp()) {
				ArrayList<String> idents = new ArrayList<String>();
				// The contains check keeps each ident once even when several stops, or both lists,
				// share a timetable.
				for(FdStopWithTransfer s : stopWithTransfers) if(!s.getOutsidePrimRegion() && !idents.contains(s.getTtIdent())) idents.add(s.getTtIdent());
				for(FdStopWithTransfer s : dirStopWithTransfers) if(!s.getOutsidePrimRegion() && !idents.contains(s.getTtIdent())) idents.add(s.getTtIdent());

				if(idents.size() == 0) return null;
				// Sorting makes the ident list depend only on which timetables occur, not on the
				// order the stops arrived in.
				Collections.sort(idents);

				fdAlgId = new CppFdAlgId(new GroupIdNormal(ImmutableList.copyOf(idents)));
				ImmutableList.Builder<FdStopWithTransfer> filteredStopWithTransfers = new ImmutableList.Builder<FdStopWithTransfer>();
				// Filtering tests the ident, not the region flag, so a stop outside the primary
				// region is kept when another stop inside the region shares its timetable.
				for(FdStopWithTransfer s : stopWithTransfers) if(idents.contains(s.getTtIdent())) filteredStopWithTransfers.add(s);
				stopWithTransfers = filteredStopWithTransfers.build();

				ImmutableList.Builder<FdStopWithTransfer> filteredDirStopWithTransfers = new ImmutableList.Builder<FdStopWithTransfer>();
				for(FdStopWithTransfer s : dirStopWithTransfers) if(idents.contains(s.getTtIdent())) filteredDirStopWithTransfers.add(s);
				dirStopWithTransfers = filteredDirStopWithTransfers.build();
			}

			return new Tripple<CppFdAlgId, ImmutableList<FdStopWithTransfer>, ImmutableList<FdStopWithTransfer>>(fdAlgId, stopWithTransfers, dirStopWithTransfers);
		}

		/**
		 * A null id yields (-1, -1); those values are then ignored by createCppFdParams, which
		 * builds the native vehicle object only when the param's id is not null. Otherwise returns
		 * the timetable's index within the group and the decoded vehicle index, or null when the
		 * hash no longer matches, which callers map to VEHICLE_NOT_FOUND.
		 */
		public static Couple<Integer, Integer> tryDecodeVehStopDirId(CppGroup group, FdVehStopDirId optVehStopDirId) {
			if(optVehStopDirId == null) return new Couple<Integer, Integer>(-1, -1);
			else {
				Tripple<String, LargeHash, Integer> vehId = CppVehicle.decodeVehId(optVehStopDirId.getVehId());
				CppTt tt = group.getTtByIdent(vehId.getFirst());
				if(!tt.getHash().equals(vehId.getSecond())) return null;
				return new Couple<Integer, Integer>(group.getTtIndByIdent(tt.getIdent()), vehId.getThird());
			}
		}

		/**
		 * Maps the native error codes 0 to 4 for both departure and preview results; any other
		 * code throws, so a new native code needs a case here before it can be reported.
		 */
		public static ErrCode getErrCodeFromCpp(int fdErrorCode) {
			switch(fdErrorCode) {
			case 0: return ErrCode.NO_ERROR;
			case 1: return ErrCode.NO_TRIPS_FOUND;
			case 2: return ErrCode.START_DATE_OUT_OF_RANGE;
			case 3: return ErrCode.WRONG_PATH;
			case 4: return ErrCode.NO_STOP_FOR_GIVEN_LOC_FOUND;
			default: throw new RuntimeException("Not implemented");
			}
		}
	}
	
	/**
	 * Finds the stops near a place by running the native search on the loaded group base, without
	 * a group algorithm.
	 */
	public static class CppFdFindStopsAroundParam extends CmxFindDeparturesAlg.FdFindStopsAroundParam implements ICppGroupParam {
		public static final ApiCreator<CppFdFindStopsAroundParam> CREATOR = new ApiCreator<CppFdFindStopsAroundParam>() {
			@Override
			public CppFdFindStopsAroundParam create(ApiDataInput d) { return new CppFdFindStopsAroundParam(d); }
			@Override
			public CppFdFindStopsAroundParam[] newArray(int size) { return new CppFdFindStopsAroundParam[size]; }
		};

		public CppFdFindStopsAroundParam(IGroupId groupId, IPlaceId place, LocPoint currentLocPoint, boolean departs) {
			super(groupId, place, currentLocPoint, departs);
		}

		public CppFdFindStopsAroundParam(ApiDataInput d) {
			super(d);
		}
		
		@Override
		public boolean equals(Object other) {
			if(!(other instanceof CppFdFindStopsAroundParam)) return false;
			return super.equals(other);
		}

		/**
		 * Assumes the task context is an ICppContext; the engine then calls back into process with
		 * the group.
		 */
		@Override
		public IResult createResultUncached(ITaskContext context, ITask task) {
			return ((ICppContext)context).getEngine().processTask(this, task);
		}
		
		@Override
		public int getTaskClassId() { return 1; }
		@Override
		public boolean dependsOnLocalCgFiles() { return true; }
		/**
		 * The native place and the native result are both owned by dsp, so createResult must copy
		 * everything it needs before the block returns and the pointers are freed.
		 */
		@Override
		public CmxFindDeparturesAlg.FdFindStopsAroundResult process(final ICppContext context, ITask task, final CppGroup group) {
			return CppDisposer.run(new ICppDisposerBlock<CmxFindDeparturesAlg.FdFindStopsAroundResult>() {
				@Override
				public CmxFindDeparturesAlg.FdFindStopsAroundResult using(CppDisposer dsp) {
					// The place is built by the utility chosen for the kind of place id and must
					// stay alive through findStopsAround1, which is why it is registered with dsp
					// instead of being freed right away.
					final int fdPlace = dsp.addP(CppNatObjImpl.createMustDispose(CppPlaceUtils.getPlaceIdUtils(getPlaceId()).createCppFdPlace(getPlaceId(), group, getCurrentLocPoint()), new ICppExplDisposable() {
						@Override
						public void dispose(int ptr) {
							WrpFindDeparturesAlg.WrpFdPlace.dispose(ptr);
						}
					}));

					return createResult(CppFdFindStopsAroundParam.this, group, dsp.addP(CppNatObjImpl.createMustDispose(WrpFindDeparturesAlg.findStopsAround1(group.getGroupBase().getPointer(), fdPlace, getDeparts()), new ICppExplDisposable() {
						@Override
						public void dispose(int ptr) {
							WrpFindDeparturesAlg.WrpFdStopAroundResult.dispose(ptr);
						}
					})));
				}
			});
		}
		
		/**
		 * Copies every native stop-with-transfer into the Java list; the result is always NO_ERROR
		 * with no message, even when the native result holds no stops.
		 */
		static CmxFindDeparturesAlg.FdFindStopsAroundResult createResult(CmxFindDeparturesAlg.FdFindStopsAroundParam param, CppGroup group, int fdResultPtr) {
			ImmutableList.Builder<FdStopWithTransfer> stopWithTransfers = new ImmutableList.Builder<FdStopWithTransfer>();
			for(int i = 0, len = WrpFindDeparturesAlg.WrpFdStopAroundResult.getStopWithTransferCount(fdResultPtr); i < len; i++) {
				stopWithTransfers.add(createStopWithTransfer(group, WrpFindDeparturesAlg.WrpFdStopAroundResult.getStopWithTransferAt(fdResultPtr, i)));
			}
			return new CmxFindDeparturesAlg.FdFindStopsAroundResult(ErrCode.NO_ERROR, null, param, stopWithTransfers.build());
		}
		/**
		 * Finds the timetable through the stop's ttbase pointer and encodes the stop id from that
		 * timetable's ident, hash and stop index, the same triple tryCreateCppStopWithTransfers
		 * later decodes and checks against the loaded hash. The boolean after the ident group is
		 * the bit with value 4 of the stop's native flags.
		 */
		static FdStopWithTransfer createStopWithTransfer(CppGroup group, int stopWithTransferPtr) {
			final int stopPtr = WrpStopWithTransfer.getStopPtr(stopWithTransferPtr);
			final int stopInd = WrpStop.getStopIndex(stopPtr);
			CppGroupPoi g = CppGroupPoi.createFromStopInd(group.getGroupBase().getTtBaseByPtr(WrpStop.getTtBase(stopPtr)).getTt(), stopInd);
			return new FdStopWithTransfer(
					CppGroupPoi.encodeStopId(g.getTt().getIdent(), g.getTt().getHash(), stopInd),
					g.getTt().getIdent(),
					g.getTt().getIdentGroup(),
					(WrpTtBase.WrpStops.getFlags(g.getTt().getTtBase().getPointer(), stopInd) & 4) != 0, g.getPriority(),
					g.getLocPoint(), CppDateTimeUtils.getTimeSpan32FromCpp(WrpStopWithTransfer.getTimeSpan32(stopWithTransferPtr)), WrpStopWithTransfer.getDistance(stopWithTransferPtr), true);
		}
	}
	/**
	 * Finds stations near a place on the loaded group and returns them with names and locations.
	 */
	public static class CppFdFindStationsAroundParam extends CmnFindDeparturesAlg.FdFindStationsAroundParam implements ICppGroupParam {
		public CppFdFindStationsAroundParam(IGroupId groupId, IPlaceId placeId, LocPoint currentLocPoint) {
			super(groupId, placeId, currentLocPoint);
		}

		public CppFdFindStationsAroundParam(ApiDataInput d) {
			super(d);
		}
		
		@Override
		public boolean equals(Object other) {
			if(!(other instanceof CppFdFindStationsAroundParam)) return false;
			return super.equals(other);
		}

		@Override
		public IResult createResultUncached(ITaskContext context, ITask task) {
			return ((ICppContext)context).getEngine().processTask(this, task);
		}
		
		@Override
		public int getTaskClassId() { return 1; }
		@Override
		public boolean dependsOnLocalCgFiles() { return true; }
		/**
		 * Same ownership as the stops search: the place and the native station result live until
		 * the disposer block ends, after createResult has copied them.
		 */
		@Override
		public FdFindStationsAroundResult process(final ICppContext context, ITask task, final CppGroup group) {
			return CppDisposer.run(new ICppDisposerBlock<FdFindStationsAroundResult>() {
				@Override
				public FdFindStationsAroundResult using(CppDisposer dsp) {
					final int fdPlace = dsp.addP(CppNatObjImpl.createMustDispose(CppPlaceUtils.getPlaceIdUtils(getPlaceId()).createCppFdPlace(getPlaceId(), group, getCurrentLocPoint()), new ICppExplDisposable() {
						@Override
						public void dispose(int ptr) {
							WrpFindDeparturesAlg.WrpFdPlace.dispose(ptr);
						}
					}));
					
					return createResult(CppFdFindStationsAroundParam.this, context, group, dsp.addP(CppNatObjImpl.createMustDispose(WrpFindDeparturesAlg.findStationsAround(group.getGroupBase().getPointer(), fdPlace), new ICppExplDisposable() {
						@Override
						public void dispose(int ptr) {
							WrpFindDeparturesAlg.WrpFdStationAroundResult.dispose(ptr);
						}
					})));
				}
			});
		}

		/**
		 * Only native codes 0 and 1 are known here; any other code throws. NO_STATIONS_FOUND
		 * returns an error result with a null list, while success returns every station, possibly
		 * none.
		 */
		private static FdFindStationsAroundResult createResult(FdFindStationsAroundParam param, ICppContext context, CppGroup group, int fdResultPtr) {
			ErrCode errCode;
			switch(WrpFindDeparturesAlg.WrpFdStationAroundResult.getErrorCode(fdResultPtr)) {
			case 0: errCode = ErrCode.NO_ERROR; break;
			case 1: errCode = ErrCode.NO_STATIONS_FOUND; break;
			default: throw new RuntimeException("Not implemented");
			}
			if(errCode != ErrCode.NO_ERROR) return new FdFindStationsAroundResult(errCode, null, param, null);
			
			ImmutableList.Builder<FdStation> stationWithTransfers = new ImmutableList.Builder<FdStation>();
			for(int i = 0, len = WrpFindDeparturesAlg.WrpFdStationAroundResult.getStationWithTransferCount(fdResultPtr); i < len; i++) {
				stationWithTransfers.add(createStation(context, group, WrpFindDeparturesAlg.WrpFdStationAroundResult.getStationWithTransferAt(fdResultPtr, i)));
			}
			return new FdFindStationsAroundResult(ErrCode.NO_ERROR, null, param, stationWithTransfers.build());
		}
		/**
		 * The group poi is resolved from the pointer inside the station-with-transfer; its id,
		 * full name, tns and location make up the station.
		 */
		private static FdStation createStation(ICppContext context, CppGroup group, int stationWithTransferPtr) {
			CppGroupPoi g = CppGroupPoi.createFromPtr(group, WrpGroupPoiWithTransfer.getGroupPoiPtr(stationWithTransferPtr));
			return new FdStation(g.getGroupPoiId(), g.getFullName(context), g.getTns(context, 14), g.getLocPoint());
		}
	}
	
	/**
	 * Second-stage departure search: it carries explicit stop and direction-stop lists and runs
	 * against a native group algorithm.
	 */
	public static class CppFdFindDepartures2Param extends CmxFindDeparturesAlg.FdFindDepartures2Param implements ICppGroupAlgParam {
		public static final ApiCreator<CppFdFindDepartures2Param> CREATOR = new ApiCreator<CppFdFindDepartures2Param>() {
			@Override
			public CppFdFindDepartures2Param create(ApiDataInput d) { return new CppFdFindDepartures2Param(d); }
			@Override
			public CppFdFindDepartures2Param[] newArray(int size) { return new CppFdFindDepartures2Param[size]; }
		};

		public CppFdFindDepartures2Param(FdAlgId fdAlgId, IPlaceId placeId, IPlaceId dirId, LocPoint currentLocPoint, DateTime startDateTime, boolean arrivals, boolean forwards, FdVehStopDirId vehStopDirId, boolean tnsVertical, ImmutableList<FdStopWithTransfer> stopWithTransfers, ImmutableList<FdStopWithTransfer> dirStopWithTransfers) {
			super(fdAlgId, placeId, dirId, currentLocPoint, startDateTime, arrivals, forwards, vehStopDirId, tnsVertical, stopWithTransfers, dirStopWithTransfers);
		}

		public CppFdFindDepartures2Param(ApiDataInput d) {
			super(d);
		}
		
		@Override
		public boolean equals(Object other) {
			if(!(other instanceof CppFdFindDepartures2Param)) return false;
			return super.equals(other);
		}

		@Override
		public IResult createResultUncached(ITaskContext context, ITask task) {
			return ((ICppContext)context).getEngine().processTask(this, task);
		}
		
		@Override
		public int getTaskClassId() { return 1; }
		@Override
		public boolean dependsOnLocalCgFiles() { return true; }
		/**
		 * The alg id must be a CppFdAlgId; any other FdAlgId makes this cast throw
		 * ClassCastException.
		 */
		@Override
		public CppFdAlgId getGroupAlgId() {
			return (CppFdAlgId)getFdAlgId();
		}

		/**
		 * Steps run in a fixed order: native stops, native direction stops, vehicle decoding,
		 * native params and the native call. Each failure returns an error result before any
		 * native search runs, and all objects registered with dsp are freed after createResult has
		 * copied the trips.
		 */
		@Override
		public FdFindDeparturesResult process(final ICppContext context, ITask task, final ICppGroupAlg alg) {
			return CppDisposer.run(new ICppDisposerBlock<FdFindDeparturesResult>() {
				@Override
				public FdFindDeparturesResult using(CppDisposer dsp) {
					// Both pointer arrays belong to dsp; their lengths are passed separately
					// because the native call takes a plain array and a count.
					int[] stopWithTransferPtrs = CppFdAlgId.tryCreateCppStopWithTransfers(alg.getGroup(), dsp, getStopWithTransfers());
					if(stopWithTransferPtrs == null) return createErrResult(ErrCode.STOP_NOT_FOUND, null);
					int[] dirStopWithTransferPtrs = CppFdAlgId.tryCreateCppStopWithTransfers(alg.getGroup(), dsp, getDirStopWithTransfers());
					if(dirStopWithTransferPtrs == null) return createErrResult(ErrCode.STOP_NOT_FOUND, null);

					Couple<Integer, Integer> vehStopDirId = CppFdAlgId.tryDecodeVehStopDirId(alg.getGroup(), getVehStopDirId());
					if(vehStopDirId == null) return createErrResult(ErrCode.VEHICLE_NOT_FOUND, null);
										
					// The params object is registered with dsp in the same expression that passes
					// its pointer, so it outlives findDepartures2.
					final int fdResultPtr = dsp.addP(CppNatObjImpl.createMustDispose(WrpFindDeparturesAlg.findDepartures2(
							alg.getPointer(),
							dsp.addP(createCppFdParams(alg.getGroup(), CppFdFindDepartures2Param.this, vehStopDirId.getFirst(), vehStopDirId.getSecond())),
							stopWithTransferPtrs, stopWithTransferPtrs.length,
							dirStopWithTransferPtrs, dirStopWithTransferPtrs.length), new ICppExplDisposable() {
						@Override
						public void dispose(int ptr) {
							WrpFindDeparturesAlg.WrpFdResult.dispose(ptr);
						}
					}));

					return createResult(alg.getGroup(), context, CppFdFindDepartures2Param.this, getFdAlgId(), fdResultPtr);
				}
			});
		}

		/**
		 * Builds the native departure params shared by both departure stages. One empty
		 * per-timetable entry is made for each timetable in the group, then the place, an optional
		 * direction and an optional vehicle-stop-direction object; absent optional objects are
		 * passed as 0. The returned wrapper owns the params pointer and lists every helper object
		 * it was built from, so registering that one wrapper covers them all.
		 */
		public static ICppNatObj createCppFdParams(CppGroup group, final FdFindDeparturesParam param, int ttInd, int vehInd) {
			ImmutableList.Builder<ICppNatObj> depObjs = ImmutableList.builder();
			
			// Example: a group with 3 timetables gives 3 entries, each created from an empty array
			// with count 0.
			final int[] fdParamTtPtrs = new int[group.getTts().size()];
			for(int i = 0; i < fdParamTtPtrs.length; i++) {
				ICppNatObj obj = CppNatObjImpl.createMustDispose(WrpFindDeparturesAlg.WrpFdParamsTt.create(new int[0], 0), new ICppExplDisposable() {
					@Override
					public void dispose(int ptr) {
						WrpFindDeparturesAlg.WrpFdParamsTt.dispose(ptr);
					}
				});
				fdParamTtPtrs[i] = obj.getPointer();
				depObjs.add(obj);
			}
			final ICppNatObj fdPlaceObj = CppNatObjImpl.createMustDispose(CppPlaceUtils.getPlaceIdUtils(param.getPlaceId()).createCppFdPlace(param.getPlaceId(), group, param.getCurrentLocPoint()), new ICppExplDisposable() {
				@Override
				public void dispose(int ptr) {
					WrpFindDeparturesAlg.WrpFdPlace.dispose(ptr);
				}
			});
			depObjs.add(fdPlaceObj);

			final ICppNatObj fdDirObj;
			// A null direction leaves fdDirObj null, which becomes a 0 pointer in the params and
			// is not added to depObjs.
			if(param.getDirId() == null) fdDirObj = null;
			else {
				fdDirObj = CppNatObjImpl.createMustDispose(CppPlaceUtils.getPlaceIdUtils(param.getDirId()).createCppFdPlace(param.getDirId(), group, param.getCurrentLocPoint()), new ICppExplDisposable() {
					@Override
					public void dispose(int ptr) {
						WrpFindDeparturesAlg.WrpFdPlace.dispose(ptr);
					}
				});
				depObjs.add(fdDirObj);
			}

			final ICppNatObj optVehStopDirId;
			if(param.getVehStopDirId() == null) optVehStopDirId = null;
			else {
				// ttInd and vehInd come from tryDecodeVehStopDirId; the stop index and trip
				// direction id come straight from the param.
				optVehStopDirId = CppNatObjImpl.createMustDispose(WrpFindDeparturesAlg.WrpFdVehStopDirId.create(
						ttInd, vehInd,
						param.getVehStopDirId().getVehStopInd(),
						param.getVehStopDirId().getTripDir().getId()), new ICppExplDisposable() {
					@Override
					public void dispose(int ptr) {
						WrpFindDeparturesAlg.WrpFdVehStopDirId.dispose(ptr);
					}
				});
			}
			// Added only when created, so depObjs never holds a null entry.
			if(optVehStopDirId != null) depObjs.add(optVehStopDirId);

			final int ptr = WrpFindDeparturesAlg.WrpFdParams.create(
					fdPlaceObj.getPointer(),
					fdDirObj == null ? 0 : fdDirObj.getPointer(),
					CppDateTimeUtils.getCppDateTime(param.getStartDateTime()),
					param.getArrivals(), param.getForwards(),
					fdParamTtPtrs, fdParamTtPtrs.length,
					optVehStopDirId == null ? 0 : optVehStopDirId.getPointer());
			// depObjs is handed to the returned wrapper together with the params pointer; nothing
			// else in this method keeps the helper objects.
			return CppNatObjImpl.createMustDispose(ptr, new ICppExplDisposable() {
				@Override
				public void dispose(int ptr) {
					WrpFindDeparturesAlg.WrpFdParams.dispose(ptr);
				}
			}, depObjs.build());
		}
		
		/**
		 * Converts a native departure result for either stage: a native error becomes the param's
		 * own error result, otherwise each native trip is copied in order and the result carries
		 * the given alg id.
		 */
		public static FdFindDeparturesResult createResult(CppGroup group, ICppContext context, FdFindDeparturesParam param, FdAlgId fdAlgId, int fdResultPtr) {
			ErrCode errCode = CppFdAlgId.getErrCodeFromCpp(WrpFindDeparturesAlg.WrpFdResult.getFdErrorCode(fdResultPtr));
			if(errCode != ErrCode.NO_ERROR) return param.createErrResult(errCode, null);
			
			Builder<FdTrip> trips = new ImmutableList.Builder<FdTrip>();
			for(int i = 0, len = WrpFindDeparturesAlg.WrpFdResult.getFdTripsCount(fdResultPtr); i < len; i++) {
				trips.add(createTrip(group, context, param.getArrivals(), WrpFindDeparturesAlg.WrpFdResult.getFdTripAt(fdResultPtr, i), param.getTnsVertical()));
			}
			return new FdFindDeparturesResult(ErrCode.NO_ERROR, null, param, fdAlgId, trips.build());
		}

		/**
		 * Builds one trip from its native record. The destination name comes from stop 0 when the
		 * direction stop index is below the trip stop index, otherwise from the last stop: with
		 * tripStopInd 5, dirTripStopInd 2 picks stop 0, and dirTripStopInd 8 picks stop
		 * getTripLength - 1. The shown time is the in time at tripStopInd for arrivals, else the
		 * out time; tnsVertical selects 2 or 3 for getTns.
		 */
		private static FdTrip createTrip(CppGroup group, ICppContext context, boolean arrivals, int fdTripPtr, boolean tnsVertical) {
			CppTrip t = CppTrip.createFromPtr(context, group, WrpFindDeparturesAlg.WrpFdTrip.getTrip(fdTripPtr));
			DateMidnight baseDate = CppDateTimeUtils.getDateFromCpp(WrpFindDeparturesAlg.WrpFdTrip.getBaseDate(fdTripPtr));
			int tripStopInd = WrpFindDeparturesAlg.WrpFdTrip.getTripStopIndex(fdTripPtr);
			int dirTripStopInd = WrpFindDeparturesAlg.WrpFdTrip.getDirTripStopIndex(fdTripPtr);
			return new FdTrip(new TripId(t.getTripId(), baseDate),
					t.getName(context, 103),
					t.getTns(context, tnsVertical ? 2 : 3),
					t.getNotes(context, 16),
					t.getTripStopGroupPoi(context, dirTripStopInd < tripStopInd ? 0 : t.getTripLength(context) - 1).getFullName(context),
					arrivals ? t.getTripStopInTime(context, baseDate, tripStopInd) : t.getTripStopOutTime(context, baseDate, tripStopInd),
					tripStopInd, dirTripStopInd, t.createDelaySpecIfCan(context, baseDate), t.getInmiteSmsTicketArea()
			);
		}
	}
	/**
	 * First-stage departure search: it enters the engine as a group param and then either
	 * re-enters as an algorithm param or runs the two-stage stop search.
	 */
	public static class CppFdFindDeparturesParam extends CmnFindDeparturesAlg.FdFindDeparturesParam implements ICppGroupParam, ICppGroupAlgParam {
		public static final ApiCreator<CppFdFindDeparturesParam> CREATOR = new ApiCreator<CppFdFindDeparturesParam>() {
			@Override
			public CppFdFindDeparturesParam create(ApiDataInput d) { return new CppFdFindDeparturesParam(d); }
			@Override
			public CppFdFindDeparturesParam[] newArray(int size) { return new CppFdFindDeparturesParam[size]; }
		};

		public CppFdFindDeparturesParam(FdAlgId fdAlgId, IPlaceId placeId, IPlaceId dirId, LocPoint currentLocPoint, DateTime startDateTime, boolean arrivals, boolean forwards, FdVehStopDirId vehStopDirId, boolean tnsVertical) {
			super(fdAlgId, placeId, dirId, currentLocPoint, startDateTime, arrivals, forwards, vehStopDirId, tnsVertical);
		}

		public CppFdFindDeparturesParam(ApiDataInput d) {
			super(d);
		}
		
		@Override
		public boolean equals(Object other) {
			if(!(other instanceof CppFdFindDeparturesParam)) return false;
			return super.equals(other);
		}
		
		@Override
		public IResult createResultUncached(ITaskContext context, ITask task) {
			// The cast picks the group-param overload of processTask; since the class implements
			// both param interfaces, the call would otherwise be ambiguous.
			return ((ICppContext)context).getEngine().processTask((ICppGroupParam)this, task);
		}
		
		@Override
		public int getTaskClassId() { return 1; }
		/**
		 * The group id is read from the alg id, so both stay consistent.
		 */
		@Override
		public IGroupId getGroupId() { return getFdAlgId().getGroupId(); }
		@Override
		public boolean dependsOnLocalCgFiles() { return true; }
		@Override
		public CppFdAlgId getGroupAlgId() {
			return (CppFdAlgId)getFdAlgId();
		}
		/**
		 * With a loadable group comp, re-dispatches itself as an algorithm param so the engine
		 * supplies the native algorithm. Otherwise finds stops around the place with departs =
		 * !arrivals and, when a direction is set, stops around the direction with departs =
		 * arrivals, narrows the timetables, and runs a CppFdFindDepartures2Param through the
		 * engine.
		 */
		@Override
		public FdFindDeparturesResult process(ICppContext context, ITask task, CppGroup group) {
			if(getFdAlgId().getGroupId().canLoadGroupComp()) {
				return (FdFindDeparturesResult)context.getEngine().processTask((ICppGroupAlgParam)this, task);
			} else {
				CppFdFindStopsAroundParam findStopsAroundParam = new CppFdFindStopsAroundParam(getFdAlgId().getGroupId(), getPlaceId(), getCurrentLocPoint(), !getArrivals());
				// The stop search is run directly on this group rather than dispatched through the
				// engine.
				FdFindStopsAroundResult findStopsAroundResult = findStopsAroundParam.process(context, task, group);
				if(!findStopsAroundResult.isValidResult()) return createErrResult(findStopsAroundResult.getErrCode(), findStopsAroundResult.getErrMessage());

				FdFindStopsAroundResult dirStops = null;
				if(getDirId() != null) {
					CppFdFindStopsAroundParam dirStopsParam = new CppFdFindStopsAroundParam(getFdAlgId().getGroupId(), getDirId(), getCurrentLocPoint(), getArrivals());
					dirStops = dirStopsParam.process(context, task, group);
				}
				// Without a direction dirStops stays null, and an empty list is passed on in its
				// place.
				if(dirStops != null && !dirStops.isValidResult()) return createErrResult(dirStops.getErrCode(), dirStops.getErrMessage());

				Tripple<CppFdAlgId, ImmutableList<FdStopWithTransfer>, ImmutableList<FdStopWithTransfer>> t = CppFdAlgId.tryGetFdParams2FromStopWithTransfers(
						context, getGroupAlgId(), findStopsAroundResult.getStopWithTransfers(),
						dirStops == null ? ImmutableList.<FdStopWithTransfer>of() : dirStops.getStopWithTransfers());
				if(t == null) return createErrResult(ErrCode.AUTO_TTS_CANT_SELECT_TTS, null);

				CppFdFindDepartures2Param findDepartures2Param = new CppFdFindDepartures2Param(t.getFirst(), getPlaceId(), getDirId(), getCurrentLocPoint(), getStartDateTime(), getArrivals(), getForwards(), getVehStopDirId(), getTnsVertical(), t.getSecond(), t.getThird());
				FdFindDeparturesResult ret = (FdFindDeparturesResult)context.getEngine().processTask(findDepartures2Param, task);
				
				// The second-stage result is rewrapped so callers get this param back, together
				// with the narrowed alg id and the second stage's error and trips.
				return new FdFindDeparturesResult(ret.getErrCode(), ret.getErrMessage(), this, t.getFirst(), ret.getTrips());
			}
		}

		/**
		 * The algorithm path passes no stop lists; findDepartures works from the native params
		 * alone. The vehicle is decoded first so a hash mismatch returns VEHICLE_NOT_FOUND before
		 * any native object is created.
		 */
		@Override
		public FdFindDeparturesResult process(final ICppContext context, ITask task, final ICppGroupAlg alg) {
			return CppDisposer.run(new ICppDisposerBlock<FdFindDeparturesResult>() {
				@Override
				public FdFindDeparturesResult using(CppDisposer dsp) {
					Couple<Integer, Integer> vehStopDirId = CppFdAlgId.tryDecodeVehStopDirId(alg.getGroup(), getVehStopDirId());
					if(vehStopDirId == null) return createErrResult(ErrCode.VEHICLE_NOT_FOUND, null);
					int fdResultPtr = dsp.addP(CppNatObjImpl.createMustDispose(WrpFindDeparturesAlg.findDepartures(
							alg.getPointer(),
							dsp.addP(CppFdFindDepartures2Param.createCppFdParams(alg.getGroup(), CppFdFindDeparturesParam.this, vehStopDirId.getFirst(), vehStopDirId.getSecond()))), new ICppExplDisposable() {
						@Override
						public void dispose(int ptr) {
							WrpFindDeparturesAlg.WrpFdResult.dispose(ptr);
						}
					}));
					return CppFdFindDepartures2Param.createResult(alg.getGroup(), context, CppFdFindDeparturesParam.this, getFdAlgId(), fdResultPtr);
				}
			});
		}
	}

	/**
	 * First-stage paged stop previews; it follows the same dispatch and two-stage rules as
	 * CppFdFindDeparturesParam, with a page index instead of a vehicle.
	 */
	public static class CppFdGetStopPreviewsParam extends CmnFindDeparturesAlg.FdGetStopPreviewsParam implements ICppGroupParam, ICppGroupAlgParam {
		public static final ApiCreator<CppFdGetStopPreviewsParam> CREATOR = new ApiCreator<CppFdGetStopPreviewsParam>() {
			@Override
			public CppFdGetStopPreviewsParam create(ApiDataInput d) { return new CppFdGetStopPreviewsParam(d); }
			@Override
			public CppFdGetStopPreviewsParam[] newArray(int size) { return new CppFdGetStopPreviewsParam[size]; }
		};

		public CppFdGetStopPreviewsParam(FdAlgId fdAlgId, IPlaceId placeId, IPlaceId dirId, LocPoint currentLocPoint, DateTime startDateTime, boolean arrivals, boolean groupByStops, int pageInd) {
			super(fdAlgId, placeId, dirId, currentLocPoint, startDateTime, arrivals, groupByStops, pageInd);
		}

		
		public CppFdGetStopPreviewsParam(ApiDataInput d) {
			super(d);
		}
		@Override
		public boolean equals(Object other) {
			if(!(other instanceof CppFdGetStopPreviewsParam)) return false;
			return super.equals(other);
		}
		
		@Override
		public IResult createResultUncached(ITaskContext context, ITask task) {
			// The cast selects the group-param overload, as this class implements both param
			// interfaces.
			return ((ICppContext)context).getEngine().processTask((ICppGroupParam)this, task);
		}
		
		@Override
		public int getTaskClassId() { return 1; }
		@Override
		public IGroupId getGroupId() { return getFdAlgId().getGroupId(); }
		@Override
		public boolean dependsOnLocalCgFiles() { return true; }
		@Override
		public CppFdAlgId getGroupAlgId() {
			return (CppFdAlgId)getFdAlgId();
		}
		/**
		 * Same two-stage flow as the departure search; page index and groupByStops are carried
		 * into the second-stage param, and its stops and moreResults flag are copied into this
		 * param's result.
		 */
		@Override
		public FdGetStopPreviewsResult process(ICppContext context, ITask task, CppGroup group) {
			if(getFdAlgId().getGroupId().canLoadGroupComp()) {
				return (FdGetStopPreviewsResult)context.getEngine().processTask((ICppGroupAlgParam)this, task);
			} else {
				CppFdFindStopsAroundParam findStopsAroundParam = new CppFdFindStopsAroundParam(getFdAlgId().getGroupId(), getPlaceId(), getCurrentLocPoint(), !getArrivals());
				FdFindStopsAroundResult findStopsAroundResult = findStopsAroundParam.process(context, task, group);
				if(!findStopsAroundResult.isValidResult()) return createErrResult(findStopsAroundResult.getErrCode(), findStopsAroundResult.getErrMessage());

				FdFindStopsAroundResult dirStops = null;
				if(getDirId() != null) {
					CppFdFindStopsAroundParam dirStopsParam = new CppFdFindStopsAroundParam(getFdAlgId().getGroupId(), getDirId(), getCurrentLocPoint(), getArrivals());
					dirStops = dirStopsParam.process(context, task, group);
				}
				if(dirStops != null && !dirStops.isValidResult()) return createErrResult(dirStops.getErrCode(), dirStops.getErrMessage());

				Tripple<CppFdAlgId, ImmutableList<FdStopWithTransfer>, ImmutableList<FdStopWithTransfer>> t = CppFdAlgId.tryGetFdParams2FromStopWithTransfers(
						context, getGroupAlgId(), findStopsAroundResult.getStopWithTransfers(),
						dirStops == null ? ImmutableList.<FdStopWithTransfer>of() : dirStops.getStopWithTransfers());
				if(t == null) return createErrResult(ErrCode.AUTO_TTS_CANT_SELECT_TTS, null);

				
				CppFdGetStopPreviews2Param getStopPreviews2Param = new CppFdGetStopPreviews2Param(t.getFirst(), getPlaceId(), getDirId(), getCurrentLocPoint(), getStartDateTime(), getArrivals(), getGroupByStops(), getPageInd(), t.getSecond(), t.getThird());
				FdGetStopPreviewsResult ret = (FdGetStopPreviewsResult)context.getEngine().processTask(getStopPreviews2Param, task);
				
				return new FdGetStopPreviewsResult(ret.getErrCode(), ret.getErrMessage(), this, t.getFirst(), ret.getStops(), ret.getMoreResults());
			}
		}
		/**
		 * The native call receives the page index and fills moreResults as an output, which is
		 * read only after the call returns.
		 */
		@Override
		public FdGetStopPreviewsResult process(final ICppContext context, ITask task, final ICppGroupAlg alg) {
			return CppDisposer.run(new ICppDisposerBlock<FdGetStopPreviewsResult>() {
				@Override
				public FdGetStopPreviewsResult using(CppDisposer dsp) {
					Utility.JniBoolean moreResults = new JniBoolean();
					int fdStopPreviewResultPtr = dsp.addP(CppNatObjImpl.createMustDispose(WrpFindDeparturesAlg.getStopPreviews(
							alg.getPointer(),
							dsp.addP(CppFdGetStopPreviews2Param.createCppFdStopPreviewParams(alg.getGroup(), CppFdGetStopPreviewsParam.this)), getPageInd(), moreResults), new ICppExplDisposable() {
						@Override
						public void dispose(int ptr) {
							WrpFindDeparturesAlg.WrpFdStopPreviewResult.dispose(ptr);
						}
					}));
					// getGroupAlgId returns the same alg id object as getFdAlgId, cast to
					// CppFdAlgId.
					return CppFdGetStopPreviews2Param.createResult(alg.getGroup(), context, CppFdGetStopPreviewsParam.this, getGroupAlgId(), fdStopPreviewResultPtr, moreResults.value);
				}
			});
		}
	}
	/**
	 * Second-stage stop previews: explicit stop lists and a page index, run against a native group
	 * algorithm.
	 */
	public static class CppFdGetStopPreviews2Param extends CmxFindDeparturesAlg.FdGetStopPreviews2Param implements ICppGroupAlgParam {
		public static final ApiCreator<CppFdGetStopPreviews2Param> CREATOR = new ApiCreator<CppFdGetStopPreviews2Param>() {
			@Override
			public CppFdGetStopPreviews2Param create(ApiDataInput d) { return new CppFdGetStopPreviews2Param(d); }
			@Override
			public CppFdGetStopPreviews2Param[] newArray(int size) { return new CppFdGetStopPreviews2Param[size]; }
		};

		public CppFdGetStopPreviews2Param(FdAlgId fdAlgId, IPlaceId placeId, IPlaceId dirId, LocPoint currentLocPoint, DateTime startDateTime, boolean arrivals, boolean groupByStops, int pageInd, ImmutableList<FdStopWithTransfer> stopWithTransfers, ImmutableList<FdStopWithTransfer> dirStopWithTransfers) {
			super(fdAlgId, placeId, dirId, currentLocPoint, startDateTime, arrivals, groupByStops, pageInd, stopWithTransfers, dirStopWithTransfers);
		}

		public CppFdGetStopPreviews2Param(ApiDataInput d) {
			super(d);
		}
		
		@Override
		public boolean equals(Object other) {
			if(!(other instanceof CppFdGetStopPreviews2Param)) return false;
			return super.equals(other);
		}

		
		@Override
		public IResult createResultUncached(ITaskContext context, ITask task) {
			return ((ICppContext)context).getEngine().processTask(this, task);
		}
		
		@Override
		public int getTaskClassId() { return 1; }
		@Override
		public boolean dependsOnLocalCgFiles() { return true; }
		
		@Override
		public CppFdAlgId getGroupAlgId() {
			return (CppFdAlgId)getFdAlgId();
		}

		/**
		 * Same order as the departure second stage without a vehicle: stops and direction stops
		 * are built first, and either failing returns STOP_NOT_FOUND before the native preview
		 * call.
		 */
		@Override
		public com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdGetStopPreviewsResult process(final ICppContext context, ITask task, final ICppGroupAlg alg) {
			return CppDisposer.run(new ICppDisposerBlock<com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdGetStopPreviewsResult>() {
				@Override
				public com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdGetStopPreviewsResult using(CppDisposer dsp) {
					int[] stopWithTransferPtrs = CppFdAlgId.tryCreateCppStopWithTransfers(alg.getGroup(), dsp, getStopWithTransfers());
					if(stopWithTransferPtrs == null) return createErrResult(ErrCode.STOP_NOT_FOUND, null);
					int[] dirStopWithTransferPtrs = CppFdAlgId.tryCreateCppStopWithTransfers(alg.getGroup(), dsp, getDirStopWithTransfers());
					if(dirStopWithTransferPtrs == null) return createErrResult(ErrCode.STOP_NOT_FOUND, null);

					// Filled by getStopPreviews3 and passed to createResult after the call
					// returns.
					JniBoolean moreResults = new JniBoolean();
					int fdStopPreviewResultPtr = dsp.addP(CppNatObjImpl.createMustDispose(WrpFindDeparturesAlg.getStopPreviews3(
							alg.getPointer(),
							dsp.addP(createCppFdStopPreviewParams(alg.getGroup(), CppFdGetStopPreviews2Param.this)),
							stopWithTransferPtrs, stopWithTransferPtrs.length,
							dirStopWithTransferPtrs, dirStopWithTransferPtrs.length,
							getPageInd(), moreResults), new ICppExplDisposable() {
						@Override
						public void dispose(int ptr) {
							WrpFindDeparturesAlg.WrpFdStopPreviewResult.dispose(ptr);
						}
					}));

					return createResult(alg.getGroup(), context, CppFdGetStopPreviews2Param.this, getFdAlgId(), fdStopPreviewResultPtr, moreResults.value);
				}
			});
		}

		/**
		 * Builds the native preview params shared by both preview stages: one empty per-timetable
		 * entry per timetable in the group, the place and an optional direction (0 when absent),
		 * with groupByStops in the position forwards takes in the departure params. The helper
		 * objects go to the returned wrapper.
		 */
		public static ICppNatObj createCppFdStopPreviewParams(CppGroup group, final FdGetStopPreviewsParam param) {
			ImmutableList.Builder<ICppNatObj> depObjs = ImmutableList.builder();
			
			final int[] fdParamTtPtrs = new int[group.getTts().size()];
			for(int ttIdx = 0; ttIdx < fdParamTtPtrs.length; ttIdx++) {
				CppNatObjImpl obj = CppNatObjImpl.createMustDispose(WrpFindDeparturesAlg.WrpFdParamsTt.create(new int[0], 0), new ICppExplDisposable() {
					@Override
					public void dispose(int ptr) {
						WrpFindDeparturesAlg.WrpFdParamsTt.dispose(ptr);
					}
				});
				fdParamTtPtrs[ttIdx] = obj.getPointer();
				depObjs.add(obj);
			}
			final CppNatObjImpl fdPlaceObj = CppNatObjImpl.createMustDispose(CppPlaceUtils.getPlaceIdUtils(param.getPlaceId()).createCppFdPlace(param.getPlaceId(), group, param.getCurrentLocPoint()), new ICppExplDisposable() {
				@Override
				public void dispose(int ptr) {
					WrpFindDeparturesAlg.WrpFdPlace.dispose(ptr);
				}
			});
			depObjs.add(fdPlaceObj);

			final CppNatObjImpl fdDirObj;
			if(param.getDirId() != null) {
				fdDirObj = CppNatObjImpl.createMustDispose(CppPlaceUtils.getPlaceIdUtils(param.getDirId()).createCppFdPlace(param.getDirId(), group, param.getCurrentLocPoint()), new ICppExplDisposable() {
					@Override
					public void dispose(int ptr) {
						WrpFindDeparturesAlg.WrpFdPlace.dispose(ptr);
					}
				});
				depObjs.add(fdDirObj);
			} else fdDirObj = null;

			final int ptr = WrpFindDeparturesAlg.WrpFdStopPreviewParams.create2(
					fdPlaceObj.getPointer(),
					fdDirObj != null ? fdDirObj.getPointer() : 0,
					CppDateTimeUtils.getCppDateTime(param.getStartDateTime()),
					param.getArrivals(), param.getGroupByStops(),
					fdParamTtPtrs, fdParamTtPtrs.length);
			return CppNatObjImpl.createMustDispose(ptr, new ICppExplDisposable() {
				@Override
				public void dispose(int ptr) {
					WrpFindDeparturesAlg.WrpFdStopPreviewParams.dispose(ptr);
				}
			}, depObjs.build());
		}

		/**
		 * A native error becomes the param's own error result; otherwise each preview is copied in
		 * order and moreResults is passed through unchanged, even when the list is empty.
		 */
		public static FdGetStopPreviewsResult createResult(CppGroup group, ICppContext context, FdGetStopPreviewsParam param, FdAlgId fdAlgId, int fdStopPreviewResultPtr, boolean moreResults) {
			ErrCode errCode = CppFdAlgId.getErrCodeFromCpp(WrpFindDeparturesAlg.WrpFdStopPreviewResult.getFdErrorCode(fdStopPreviewResultPtr));
			if(errCode != ErrCode.NO_ERROR) return param.createErrResult(errCode, null);
			
			Builder<FdStopPreview> stopPreviews = new ImmutableList.Builder<FdStopPreview>();
			for(int i = 0, len = WrpFindDeparturesAlg.WrpFdStopPreviewResult.getFdStopPreviewCount(fdStopPreviewResultPtr); i < len; i++) {
				stopPreviews.add(createStopPreview(group, context, param.getArrivals(), WrpFindDeparturesAlg.WrpFdStopPreviewResult.getFdStopPreviewAt(fdStopPreviewResultPtr, i)));
			}
			return new FdGetStopPreviewsResult(ErrCode.NO_ERROR, null, param, fdAlgId, stopPreviews.build(), moreResults);
		}
		/**
		 * Copies the preview's trips first, then resolves the stop's group poi through the stop
		 * pointer held by the preview's stop-with-transfer.
		 */
		private static FdStopPreview createStopPreview(CppGroup group, ICppContext context, boolean arrivals, int fdStopPreviewPtr) {
			ImmutableList.Builder<FdStopPreviewTrip> stopPreviewTrips = new ImmutableList.Builder<FdStopPreviewTrip>();
			for(int i = 0, len = WrpFindDeparturesAlg.WrpFdStopPreview.getFdTripCount(fdStopPreviewPtr); i < len; i++) {
				stopPreviewTrips.add(createStopPreviewTrip(group, context, arrivals, WrpFindDeparturesAlg.WrpFdStopPreview.getFdTripAt(fdStopPreviewPtr, i)));
			}
			
			CppGroupPoi g = CppGroupPoi.createFromStopPtr(group, WrpStopWithTransfer.getStopPtr(WrpFindDeparturesAlg.WrpFdStopPreview.getStopWithTransfer(fdStopPreviewPtr)));
			return new FdStopPreview(g.getGroupPoiId(), g.getFullName(context), g.getLocPoint(), stopPreviewTrips.build());
		}
		/**
		 * Unlike createTrip, the destination name is chosen by arrivals alone: stop 0 for arrivals
		 * and the last stop (getTripLength - 1) for departures, with no direction index. The time
		 * is the in time at tripStopInd for arrivals, else the out time.
		 */
		private static FdStopPreviewTrip createStopPreviewTrip(CppGroup group, ICppContext context, boolean arrivals, int fdTripPtr) {
			CppTrip t = CppTrip.createFromPtr(context, group, WrpFindDeparturesAlg.WrpFdTrip.getTrip(fdTripPtr));
			DateMidnight baseDate = CppDateTimeUtils.getDateFromCpp(WrpFindDeparturesAlg.WrpFdTrip.getBaseDate(fdTripPtr));
			int tripStopInd = WrpFindDeparturesAlg.WrpFdTrip.getTripStopIndex(fdTripPtr);
			return new FdStopPreviewTrip(new TripId(t.getTripId(), baseDate),
					t.getName(context, 102),
					t.getTns(context, 2), t.getNotes(context, 16),
					t.getTripStopGroupPoi(context, arrivals ? 0 : (t.getTripLength(context) - 1)).getFullName(context),
					arrivals ? t.getTripStopInTime(context, baseDate, tripStopInd) : t.getTripStopOutTime(context, baseDate, tripStopInd),
					t.createDelaySpecIfCan(context, baseDate), t.getInmiteSmsTicketArea()); 
		}
	}
}
