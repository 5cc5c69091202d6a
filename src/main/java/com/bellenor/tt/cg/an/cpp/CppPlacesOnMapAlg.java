/*
 * Connects the places-on-map algorithm to its native wrapper. CppPmAlgId.createAlg turns each
 * custom place into a native object, builds a native algorithm group and wraps it in a
 * CppGroupAlg. CppPmGetPlacesOnMapParam hands itself to the context engine to produce a result.
 * Its process method calls the native query with the alg pointer, both bounds points and the zoom
 * level, then converts the native result into place descriptions. Both paths create their
 * temporary native objects inside CppDisposer.run, so those objects are released when the block
 * returns or throws.
 */
package com.bellenor.tt.cg.an.cpp;

import static com.bellenor.tt.cg.an.cpp.CppUtils.CppPlaceUtils.CUSTOM_PLACE_UTILS;

import com.bellenor.tt.cg.an.cmn.CmnClasses.IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.ErrCode;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.IResult;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.ICustomPlace;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceDesc;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceId;
import com.bellenor.tt.cg.an.cmn.CmnPlacesOnMapAlg.PmAlgId;
import com.bellenor.tt.cg.an.cmn.CmnPlacesOnMapAlg.PmGetPlacesOnMapParam;
import com.bellenor.tt.cg.an.cmn.CmnPlacesOnMapAlg.PmGetPlacesOnMapResult;
import com.bellenor.tt.cg.an.cpp.CppCommon.ICppContext;
import com.bellenor.tt.cg.an.cpp.CppFuncBase.CppGroupAlg;
import com.bellenor.tt.cg.an.cpp.CppFuncBase.ICppGroupAlg;
import com.bellenor.tt.cg.an.cpp.CppFuncBase.ICppGroupAlgId;
import com.bellenor.tt.cg.an.cpp.CppFuncBase.ICppGroupAlgParam;
import com.bellenor.tt.cg.an.cpp.CppGroups.CppGroup;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.CppDisposer;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.CppNatObjImpl;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.ICppDisposerBlock;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.ICppExplDisposable;
import com.bellenor.tt.cg.an.cpp.CppPlaces.CppGroupPoi;
import com.bellenor.tt.cg.an.cpp.CppUtils.CppLocationUtils;
import com.bellenor.tt.cg.an.cpp.CppUtils.CppPlaceUtils;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiCreator;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataInput;
import com.bellenor.tt.cg.an.lib.location.LocPoint;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITask;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskContext;
import com.bellenor.tt.cg.an.wrp.WrpPlacesOnMapAlg;
import com.bellenor.tt.cg.an.wrp.WrpPlacesOnMapAlg.WrpPlacesOnMapAlgGroup;
import com.bellenor.tt.cg.an.wrp.WrpPlacesOnMapAlg.WrpPmPlace;
import com.bellenor.tt.cg.an.wrp.WrpPlacesOnMapAlg.WrpPmResult;
import com.google.common.collect.ImmutableList;

public class CppPlacesOnMapAlg {

	public static class CppPmGetPlacesOnMapParam extends PmGetPlacesOnMapParam implements ICppGroupAlgParam {

		public static final ApiCreator<CppPmGetPlacesOnMapParam> CREATOR = 
				new ApiCreator<CppPmGetPlacesOnMapParam>() { 
			@Override public CppPmGetPlacesOnMapParam create(ApiDataInput d) { return new CppPmGetPlacesOnMapParam(d); } 
			@Override public CppPmGetPlacesOnMapParam[] newArray(int size) { return new CppPmGetPlacesOnMapParam[size]; }
		};

		public CppPmGetPlacesOnMapParam(PmAlgId pmAlgId, LocPoint southWestBound, LocPoint northEastBound, int zoomLevel) {
			super(pmAlgId, southWestBound, northEastBound, zoomLevel);
		}
		public CppPmGetPlacesOnMapParam(ApiDataInput d) { super(d); }

		@Override public boolean equals(Object other) {
			// Requiring this subclass keeps a plain PmGetPlacesOnMapParam with equal fields from
			// matching on this side.
			return other instanceof CppPmGetPlacesOnMapParam && super.equals(other);
		}

		@Override
		public IResult createResultUncached(ITaskContext context, ITask task) {
			// The context must be an ICppContext; any other kind throws ClassCastException here.
			return ((ICppContext)context).getEngine().processTask(this, task);
		}
		@Override
		public int getTaskClassId() { return 1; }
		@Override
		public boolean dependsOnLocalCgFiles() { return true; }

		@Override
		public ICppGroupAlgId getGroupAlgId() {
			// Assumes the stored id was built as a CppPmAlgId; any other PmAlgId throws
			// ClassCastException.
			return (CppPmAlgId) getPmAlgId();
		}
		@Override
		public IResult process(final ICppContext context, final ITask task, final ICppGroupAlg alg) {
			return CppDisposer.run(new ICppDisposerBlock<PmGetPlacesOnMapResult>() {
				@Override
				public PmGetPlacesOnMapResult using(CppDisposer dsp) {
					// Java evaluates the arguments left to right, so both location points are
					// registered before the native call and its result is registered after it.
					// createResult therefore reads a live native result, which run releases only
					// when the block returns.
					int pointer = dsp.addP(CppNatObjImpl.createMustDispose(WrpPlacesOnMapAlg.getPlacesOnMap(
							alg.getPointer(), 
							dsp.addP(CppLocationUtils.createCppLocPoint(getSouthWestBound())),
							dsp.addP(CppLocationUtils.createCppLocPoint(getNorthEastBound())),
							getZoomLevel()), 
							new ICppExplDisposable() {
								@Override public void dispose(int ptr) { WrpPmResult.dispose(ptr); }
							})
							);
					return createResult(CppPmGetPlacesOnMapParam.this, pointer, alg.getGroup(), context);
				}
			});
		}
		private static PmGetPlacesOnMapResult createResult(
				PmGetPlacesOnMapParam param, int pmResultPtr, CppGroup group, ICppContext context)
		{
			ImmutableList.Builder<IPlaceDesc> places = ImmutableList.builder();
			// The count bounds the index passed to both getPlaceAt and getPlaceIndexInParam.
			int placesLength = WrpPmResult.getPlacesCunt(pmResultPtr);
			for (int i = 0; i < placesLength; i++) {
				int pmPlacePtr = WrpPmResult.getPlaceAt(pmResultPtr, i);
				int indexInParam = WrpPmResult.getPlaceIndexInParam(pmResultPtr, i);
				IPlaceId pmPlaceId; 
				// A non-negative index points into the param's own custom places; for example 2
				// selects the third entry. A negative index means the place is a group POI, whose
				// id is rebuilt from the native place pointer.
				if (indexInParam >= 0) {
					// The cast assumes each custom place also implements IPlaceId.
					pmPlaceId = (IPlaceId)param.getPmAlgId().getCustomPlaces().get(indexInParam);
				}
				else {
					CppGroupPoi g = CppGroupPoi.createFromPtr(group, WrpPmPlace.WrpGroupPoi.getGroupPoi(pmPlacePtr));
					pmPlaceId = g.getGroupPoiId(); 
				}
				// Each id picks its own utilities to build the description from the same native
				// place pointer, so places keep the order in which the native result lists them.
				places.add(CppPlaceUtils.getPlaceIdUtils(pmPlaceId).createPlaceDescFromPm(
						pmPlaceId, context, group, pmPlacePtr));
			}
			return new PmGetPlacesOnMapResult(ErrCode.NO_ERROR, null, param, places.build()); 
		}
	}

	public static class CppPmAlgId extends PmAlgId implements ICppGroupAlgId {

		public CppPmAlgId(IGroupId groupId, ImmutableList<ICustomPlace> customPlaces) {
			super(groupId, customPlaces);
		}

		@Override public boolean equals(Object other) { return other instanceof CppPmAlgId && super.equals(other); }
		
		@Override
		public int getAlgClass() { return 0; }
		
		@Override
		public boolean needsComp() { return false; }
		
		@Override
		public ICppGroupAlg createAlg(ICppContext context, CppGroup group) {
			return CppDisposer.run(new ICppDisposerBlock<CppGroupAlg>() {
				@Override
				public CppGroupAlg using(CppDisposer dsp) {
					// Every custom place gets a native counterpart registered with the disposer,
					// so all of them are released when createAlg returns.
					int[] customPlacesPtrs = new int[getCustomPlaces().size()];
					for (int i = 0; i < customPlacesPtrs.length; i++) {
						customPlacesPtrs[i] = dsp.addP(CppNatObjImpl.createMustDispose(CUSTOM_PLACE_UTILS.createCppPmCustomPlace(
								getCustomPlaces().get(i), context), 
								new ICppExplDisposable() {
									@Override public void dispose(int ptr) { WrpPmPlace.dispose(ptr); }
								}));
					}
					// The pointer array and its length are passed separately. An empty custom
					// place list yields a zero-length array.
					int pointer = WrpPlacesOnMapAlgGroup.create(group.getGroupBase().getPointer(), 
							customPlacesPtrs, customPlacesPtrs.length);
					// The group alg is not registered with the disposer, so it outlives the block;
					// it receives WrpPlacesOnMapAlg.dispose as its release callback.
					return new CppGroupAlg(pointer, group, CppPmAlgId.this, new ICppExplDisposable() {
						@Override public void dispose(int ptr) { WrpPlacesOnMapAlg.dispose(ptr); }
					});
				}
			});
		}
	}
}
