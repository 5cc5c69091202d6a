/*
 * Declares a factory that builds the request parameter objects for departure and journey searches,
 * so callers can obtain them without naming a concrete class. Three of the departure types it
 * returns are abstract classes, so an implementation has to supply subclasses for them. Each
 * departure method takes the same arguments, in the same order, as the constructor of the class it
 * returns.
 */
package com.bellenor.tt.cg.an.cmx;

import com.bellenor.tt.cg.an.cmn.CmnClasses.IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdAlgId;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdVehStopDirId;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjAlgId;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjCommonParams;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjPlaceList;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceId;
import com.bellenor.tt.cg.an.cmx.CmxFindDeparturesAlg.FdFindDepartures2Param;
import com.bellenor.tt.cg.an.cmx.CmxFindDeparturesAlg.FdFindStopsAroundParam;
import com.bellenor.tt.cg.an.cmx.CmxFindDeparturesAlg.FdGetStopPreviews2Param;
import com.bellenor.tt.cg.an.cmx.CmxFindDeparturesAlg.FdStopWithTransfer;
import com.bellenor.tt.cg.an.cmx.CmxFindJourneysAlg.FjFindJourneys2Param;
import com.bellenor.tt.cg.an.cmx.CmxFindJourneysAlg.FjFindJourneysOnMap2Param;
import com.bellenor.tt.cg.an.cmx.CmxFindJourneysAlg.FjFindPathStopsParam;
import com.bellenor.tt.cg.an.cmx.CmxFindJourneysAlg.FjPathStopsParamsTtCat;
import com.bellenor.tt.cg.an.cmx.CmxFindJourneysAlg.FjStopList;
import com.bellenor.tt.cg.an.lib.location.LocPoint;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateTime;

public class CmxCommon
{
	/**
	 * Abstract return types cannot be instantiated directly, so an implementation of this
	 * interface is where each one is bound to a concrete subclass.
	 */
	public interface ICmxFuncClassesFactory
	{
		FdGetStopPreviews2Param createFdGetStopPreviews2Param(FdAlgId algId, IPlaceId place, IPlaceId dir, LocPoint currentLocPoint,
				DateTime firstDepartureTime, boolean arrivals, boolean group, int stopPreviewsPageInd,
				ImmutableList<FdStopWithTransfer> stopWithTransfers, ImmutableList<FdStopWithTransfer> dirStopWithTransfers);
		FdFindDepartures2Param createFdFindDepartures2Param(FdAlgId algId, IPlaceId place, IPlaceId dir, LocPoint currentLocPoint,
				DateTime firstDepartureTime, boolean arrivals, boolean fastest, FdVehStopDirId vehStopDirId, boolean verticallyByTrains,
				ImmutableList<FdStopWithTransfer> stopWithTransfers, ImmutableList<FdStopWithTransfer> dirStopWithTransfers);
		/**
		 * The arguments line up with the FdFindStopsAroundParam constructor, with nearestPlace in
		 * the place slot and the final flag in the departs slot, which takes part in that class's
		 * equality and hash.
		 */
		FdFindStopsAroundParam createFdFindStopsAroundParam(IGroupId group, IPlaceId nearestPlace,
				LocPoint currentLocPoint, boolean deps);
		/**
		 * Both journey methods take an identical argument list and differ only in the parameter
		 * type they return.
		 */
		FjFindJourneysOnMap2Param createFjFindJourneysOnMap2Param(FjAlgId algId, FjCommonParams commonParams,
				ImmutableList<FjStopList> stopLists);
		FjFindJourneys2Param createFjFindJourneys2Param(FjAlgId algId, FjCommonParams commonParams,
				ImmutableList<FjStopList> stopLists);
		FjFindPathStopsParam createFjFindPathStopsParam(IGroupId group, ImmutableList<FjPlaceList> startEndPlaces,
				LocPoint currentLocPoint, ImmutableList<FjPathStopsParamsTtCat> ttCatParams, boolean keepNeighbouringStops);
	}
}
