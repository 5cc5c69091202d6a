/*
 * Supplies the C++-backed factory that turns caller arguments into algorithm ids and request
 * parameter objects for both the common (Cmn) and extended (Cmx) function layers, and defines the
 * contracts that route those parameters to processing. Each factory method wraps its arguments
 * unchanged in the matching Cpp* class from the sibling Cpp* files. The parameter interfaces
 * differ by what their process method needs: a loaded group, nothing extra, or an algorithm
 * instance that an ICppGroupAlgId creates for a group. CppGroupAlg binds a native algorithm
 * pointer to its group and id, and frees that pointer through a delegate supplied at construction.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.tt.cg.an.cmn.CmnAutocomplete;
import com.bellenor.tt.cg.an.cmn.CmnClasses;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo;
import com.bellenor.tt.cg.an.cmn.CmnPlaces;
import com.bellenor.tt.cg.an.cmn.CmnPlacesOnMapAlg;
import com.bellenor.tt.cg.an.cmn.CmnTrips;
import com.bellenor.tt.cg.an.cmn.CmnVehAutocomplete;
import com.bellenor.tt.cg.an.cmx.CmxCommon;
import com.bellenor.tt.cg.an.cmx.CmxFindDeparturesAlg;
import com.bellenor.tt.cg.an.cmx.CmxFindJourneysAlg;
import com.bellenor.tt.cg.an.lib.location.LocPoint;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateTime;

public class CppFuncBase {

	/**
	 * Joins the common and extended factory contracts and adds delay-spec creation from a previous
	 * and a next timetable identifier plus an actual and an effective date-time.
	 */
	public static interface ICppFuncClassesFactory extends CmnFuncBase.IFuncClassesFactory, CmxCommon.ICmxFuncClassesFactory {
		CmnOnlineInfo.IDelaySpec createDelaySpecIfCan(String ttPrevIdent, String ttNextIdent, DateTime actDateTm, DateTime effDateTm);
	}


	/**
	 * Does not implement createDelaySpecIfCan, so only a concrete subclass can be instantiated.
	 * Every override below passes its arguments straight to a Cpp* constructor in the same order,
	 * so a change to a parameter list here must be matched in the corresponding constructor.
	 */
	public static abstract class CppFuncClassesFactory implements CmnFuncBase.IFuncClassesFactory, CmxCommon.ICmxFuncClassesFactory, ICppFuncClassesFactory {

		/**
		 * The four place lists and both category flag masks are stored in the id as given; nothing
		 * is filtered or merged here.
		 */
		@Override public CmnAutocomplete.AcAlgId createAcAlgId(CmnClasses.IGroupId groupId,
				ImmutableList<CmnPlaces.IPlaceId> favPlaces, ImmutableList<CmnPlaces.IPlaceId> histPlaces, ImmutableList<CmnPlaces.IPlaceId> userPlaces,
				ImmutableList<CmnPlaces.IPlaceId> specPlaces, int poiCatFlagsAny, int poiCatFlagsNone) {
			return new CppAutocomplete.CppAcAlgId(groupId,
					favPlaces, histPlaces, userPlaces, specPlaces,
					poiCatFlagsAny, poiCatFlagsNone);
		}

		/**
		 * Builds the autocomplete query from an id made by createAcAlgId together with the search
		 * text, location, priority switches and page index.
		 */
		@Override public CmnAutocomplete.AcGetSuggestionsParam createAcGetSuggestionsParam(CmnAutocomplete.AcAlgId acAlgId, String text,
				LocPoint locPoint,
				boolean priorityForNearbyPois, boolean onlyPrivilPoisIfNoText, ImmutableList<String> ttIdentsWithPriority, int pageInd) {
			return new CppAutocomplete.CppAcGetSuggestionsParam(acAlgId, text, locPoint, priorityForNearbyPois, onlyPrivilPoisIfNoText, ttIdentsWithPriority, pageInd);
		}

		/**
		 * Journey-search ids carry only the group, unlike autocomplete ids, which also carry place
		 * lists.
		 */
		@Override public CmnFindJourneysAlg.FjAlgId createFjAlgId(CmnClasses.IGroupId groupId) {
			return new CppFindJourneysAlg.CppFjAlgId(groupId);
		}

		@Override public CmnFindJourneysAlg.FjFindJourneysParam createFjFindJourneysParam(CmnFindJourneysAlg.FjAlgId fjAlgId, CmnFindJourneysAlg.FjCommonParams commonParams) {
			return new CppFindJourneysAlg.CppFjFindJourneysParam(fjAlgId, commonParams);
		}

		/**
		 * Takes the same inputs as the list variant above; only the resulting parameter class
		 * differs.
		 */
		@Override public CmnFindJourneysAlg.FjFindJourneysOnMapParam createFjFindJourneysOnMapParam(CmnFindJourneysAlg.FjAlgId fjAlgId, CmnFindJourneysAlg.FjCommonParams commonParams) {
			return new CppFindJourneysAlg.CppFjFindJourneysOnMapParam(fjAlgId, commonParams);
		}

		@Override public CmnFindDeparturesAlg.FdAlgId createFdAlgId(CmnClasses.IGroupId groupId) {
			return new CppFindDeparturesAlg.CppFdAlgId(groupId);
		}

		/**
		 * Takes a group id directly rather than an FdAlgId, so it can be built before any
		 * departures algorithm id exists.
		 */
		@Override public CmnFindDeparturesAlg.FdFindStationsAroundParam createFdFindStationsAroundParam(CmnClasses.IGroupId groupId, CmnPlaces.IPlaceId placeId, LocPoint currentLocPoint) {
			return new CppFindDeparturesAlg.CppFdFindStationsAroundParam(groupId, placeId, currentLocPoint);
		}

		/**
		 * Shares its leading arguments with createFdFindDeparturesParam but adds stop grouping and
		 * paging instead of direction of travel, vehicle stop and layout flags.
		 */
		@Override public CmnFindDeparturesAlg.FdGetStopPreviewsParam createFdGetStopPreviewsParam(CmnFindDeparturesAlg.FdAlgId fdAlgId, CmnPlaces.IPlaceId placeId, CmnPlaces.IPlaceId dirId, LocPoint currentLocPoint,
				DateTime startDateTime, boolean arrivals, boolean groupByStops, int pageInd) {
			return new CppFindDeparturesAlg.CppFdGetStopPreviewsParam(fdAlgId, placeId, dirId, currentLocPoint, startDateTime, arrivals, groupByStops, pageInd);
		}

		@Override public CmnFindDeparturesAlg.FdFindDeparturesParam createFdFindDeparturesParam(CmnFindDeparturesAlg.FdAlgId fdAlgId, CmnPlaces.IPlaceId placeId, CmnPlaces.IPlaceId dirId, LocPoint currentLocPoint,
				DateTime startDateTime, boolean arrivals, boolean forwards, CmnFindDeparturesAlg.FdVehStopDirId vehStopDirId, boolean tnsVertical) {
			return new CppFindDeparturesAlg.CppFdFindDeparturesParam(fdAlgId, placeId, dirId, currentLocPoint, startDateTime, arrivals, forwards, vehStopDirId, tnsVertical);
		}

		@Override public CmnPlacesOnMapAlg.PmAlgId createPmAlgId(CmnClasses.IGroupId groupId, ImmutableList<CmnPlaces.ICustomPlace> customPlaces) {
			return new CppPlacesOnMapAlg.CppPmAlgId(groupId, customPlaces);
		}

		@Override public CmnPlacesOnMapAlg.PmGetPlacesOnMapParam createPmGetPlacesOnMapParam(CmnPlacesOnMapAlg.PmAlgId pmAlgId, LocPoint southWestBound, LocPoint northEastBound, int zoomLevel) {
			return new CppPlacesOnMapAlg.CppPmGetPlacesOnMapParam(pmAlgId, southWestBound, northEastBound, zoomLevel);
		}

		@Override public CmnVehAutocomplete.VaAlgId createVaAlgId(CmnClasses.IGroupId groupId, LocPoint currentLocPoint) {
			return new CppVehAutocomplete.CppVaAlgId(groupId, currentLocPoint);
		}

		@Override public CmnVehAutocomplete.VaGetSuggestionsParam createVaGetSuggestionsParam(CmnVehAutocomplete.VaAlgId vaAlgId, String text, int pageInd) {
			return new CppVehAutocomplete.CppVaGetSuggestionsParam(vaAlgId, text, pageInd);
		}

		/**
		 * The only factory here that takes just a location and no group or algorithm id.
		 */
		@Override public CmnGroupFunc.GetTtInfosParam createGetTtInfosParam(LocPoint currLocPoint) {
			return new CppGroupFunc.CppGetTtInfosParam(currLocPoint);
		}

		@Override public CmnGroupFunc.GetTtCatsParam createGetTtCatsParam(CmnClasses.IGroupId groupId) {
			return new CppGroupFunc.CppGetTtCatsParam(groupId);
		}

		@Override public CmnGroupFunc.GetVehicleCatsParam createGetVehicleCatsParam(CmnClasses.IGroupId groupId) {
			return new CppGroupFunc.CppGetVehicleCatsParam(groupId);
		}

		/**
		 * Wraps the group id and the list of group POI ids to check.
		 */
		@Override public CmnGroupFunc.CheckPoisExistParam createCheckPoisExistParam(CmnClasses.IGroupId groupId, ImmutableList<CmnPlaces.IGroupPoiId> groupPoiIds) {
			return new CppGroupFunc.CppCheckPoisExistParam(groupId, groupPoiIds);
		}

		@Override public CmnGroupFunc.GetPlaceDescParam createGetPlaceDescParam(CmnClasses.IGroupId groupId, CmnPlaces.IPlaceId placeId, LocPoint currentLocPoint) {
			return new CppGroupFunc.CppGetPlaceDescParam(groupId, placeId, currentLocPoint);
		}

		@Override public CmnGroupFunc.GetJourneySectionDetailsParam createGetJourneySectionDetailsParam(
				CmnClasses.IGroupId groupId, ImmutableList<CmnTrips.IJourneySectionId> sectionsIds, LocPoint currentLocPoint) {
			return new CppGroupFunc.CppGetJourneySectionDetailsParam(groupId, sectionsIds, currentLocPoint);
		}

		/**
		 * Takes a single trip section id, where createGetJourneySectionDetailsParam takes a list
		 * of journey section ids.
		 */
		@Override public CmnGroupFunc.GetTripDetailParam createGetTripDetailParam(CmnClasses.IGroupId groupId, CmnTrips.TripSectionId tripSectionId, LocPoint currentLocPoint) {
			return new CppGroupFunc.CppGetTripDetailParam(groupId, tripSectionId, currentLocPoint);
		}

		@Override public CmnGroupFunc.GetVehPathParam createGetVehPathParam(CmnClasses.IGroupId groupId, String vehId) {
			return new CppGroupFunc.CppGetVehPathParam(groupId, vehId);
		}

		/**
		 * The extended path-stops request carries the place path, per timetable-category
		 * parameters and a flag on transfers at the beginning and end of the path.
		 */
		@Override public CmxFindJourneysAlg.FjFindPathStopsParam createFjFindPathStopsParam(CmnClasses.IGroupId groupId, ImmutableList<CmnFindJourneysAlg.FjPlaceList> path, LocPoint currentLocPoint, ImmutableList<CmxFindJourneysAlg.FjPathStopsParamsTtCat> paramsTtCats, boolean useMultForInaccBeginEndTransfers) {
			return new CppFindJourneysAlg.CppFjFindPathStopsParam(groupId, path, currentLocPoint, paramsTtCats, useMultForInaccBeginEndTransfers);
		}

		/**
		 * The extended journey requests take a list of stop lists in addition to the common
		 * parameters, where the Cmn variants above take only the common parameters.
		 */
		@Override public CmxFindJourneysAlg.FjFindJourneys2Param createFjFindJourneys2Param(CmnFindJourneysAlg.FjAlgId fjAlgId, CmnFindJourneysAlg.FjCommonParams commonParams, ImmutableList<CmxFindJourneysAlg.FjStopList> pathStops) {
			return new CppFindJourneysAlg.CppFjFindJourneys2Param(fjAlgId, commonParams, pathStops);
		}

		@Override public CmxFindJourneysAlg.FjFindJourneysOnMap2Param createFjFindJourneysOnMap2Param(CmnFindJourneysAlg.FjAlgId fjAlgId, CmnFindJourneysAlg.FjCommonParams commonParams, ImmutableList<CmxFindJourneysAlg.FjStopList> pathStops) {
			return new CppFindJourneysAlg.CppFjFindJourneysOnMap2Param(fjAlgId, commonParams, pathStops);
		}

		@Override public CmxFindDeparturesAlg.FdFindStopsAroundParam createFdFindStopsAroundParam(CmnClasses.IGroupId groupId, CmnPlaces.IPlaceId placeId, LocPoint currentLocPoint, boolean departs) {
			return new CppFindDeparturesAlg.CppFdFindStopsAroundParam(groupId, placeId, currentLocPoint, departs);
		}

		/**
		 * The extended stop-preview and departure requests add stop-with-transfer lists, one for
		 * the place and one for the direction place, after the arguments of their Cmn
		 * counterparts.
		 */
		@Override public CmxFindDeparturesAlg.FdGetStopPreviews2Param createFdGetStopPreviews2Param(CmnFindDeparturesAlg.FdAlgId fdAlgId, CmnPlaces.IPlaceId placeId, CmnPlaces.IPlaceId dirId, LocPoint currentLocPoint,
				DateTime startDateTime, boolean arrivals, boolean groupByStops, int pageInd,
				ImmutableList<CmxFindDeparturesAlg.FdStopWithTransfer> stopWithTransfers, ImmutableList<CmxFindDeparturesAlg.FdStopWithTransfer> dirStopWithTransfers) {
			return new CppFindDeparturesAlg.CppFdGetStopPreviews2Param(fdAlgId, placeId, dirId, currentLocPoint, startDateTime, arrivals, groupByStops, pageInd,
					stopWithTransfers, dirStopWithTransfers);
		}

		@Override public CmxFindDeparturesAlg.FdFindDepartures2Param createFdFindDepartures2Param(CmnFindDeparturesAlg.FdAlgId fdAlgId, CmnPlaces.IPlaceId placeId, CmnPlaces.IPlaceId dirId, LocPoint currentLocPoint,
				DateTime startDateTime, boolean arrivals, boolean forwards, CmnFindDeparturesAlg.FdVehStopDirId vehStopDirId, boolean tnsVertical,
				ImmutableList<CmxFindDeparturesAlg.FdStopWithTransfer> stopWithTransfers, ImmutableList<CmxFindDeparturesAlg.FdStopWithTransfer> dirStopWithTransfers) {
			return new CppFindDeparturesAlg.CppFdFindDepartures2Param(fdAlgId, placeId, dirId, currentLocPoint, startDateTime, arrivals, forwards, vehStopDirId, tnsVertical, stopWithTransfers, dirStopWithTransfers);
		}
	}


	/**
	 * Identifies an algorithm within a group; createAlg builds the runnable instance from a
	 * context and a loaded CppGroup.
	 */
	public static interface ICppGroupAlgId {
		int getAlgClass();
		CmnClasses.IGroupId getGroupId();
		boolean needsComp();
		ICppGroupAlg createAlg(CppCommon.ICppContext ctx, CppGroups.CppGroup group);
	}

	/**
	 * A native algorithm object that can report the group it runs on and the id it was created
	 * from.
	 */
	public static interface ICppGroupAlg extends CppNatObjects.ICppNatObj {
		CppGroups.CppGroup getGroup();
		ICppGroupAlgId getGroupAlgId();
	}

	/**
	 * A request that needs a loaded group; getGroupId tells which group to supply to process.
	 */
	public static interface ICppGroupParam extends CmnFuncBase.IParam {
		CmnFuncBase.IResult process(CppCommon.ICppContext ctx, TaskInterfaces.ITask task, CppGroups.CppGroup group);
		CmnClasses.IGroupId getGroupId();
	}

	/**
	 * A request processed with only the context and task.
	 */
	public static interface ICppNoGroupParam extends CmnFuncBase.IParam {
		CmnFuncBase.IResult process(CppCommon.ICppContext ctx, TaskInterfaces.ITask task);
	}

	/**
	 * A request processed against an algorithm instance; getGroupAlgId identifies which one.
	 */
	public static interface ICppGroupAlgParam extends CmnFuncBase.IParam {
		CmnFuncBase.IResult process(CppCommon.ICppContext ctx, TaskInterfaces.ITask task, ICppGroupAlg alg);
		ICppGroupAlgId getGroupAlgId();
	}

	/**
	 * Holds a native algorithm pointer together with its group and id.
	 */
	public static class CppGroupAlg extends CppNatObjects.CppNatObj implements ICppGroupAlg {
		/**
		 * Not final because doDispose clears it; after disposal getGroup returns null.
		 */
		private CppGroups.CppGroup group;
		private final ICppGroupAlgId groupAlgId;
		/**
		 * Native release routine for the algorithm pointer, chosen by whoever creates the
		 * instance.
		 */
		private final CppNatObjects.ICppExplDisposable disposeAlgDelegate;

		public CppGroupAlg(int algPtr, CppGroups.CppGroup group, ICppGroupAlgId groupAlgId, CppNatObjects.ICppExplDisposable disposeAlgDelegate) {
			super(algPtr);
			this.group = group;
			this.groupAlgId = groupAlgId;
			this.disposeAlgDelegate = disposeAlgDelegate;
		}

		/**
		 * Releases the native algorithm by passing its pointer to the delegate, then drops the
		 * group reference; the id is kept.
		 */
		@Override protected void doDispose() {
			disposeAlgDelegate.dispose(getPointer());
			this.group = null;
		}

		@Override public CppGroups.CppGroup getGroup() { return group; }
		@Override public ICppGroupAlgId getGroupAlgId() { return groupAlgId; }
	}
}
