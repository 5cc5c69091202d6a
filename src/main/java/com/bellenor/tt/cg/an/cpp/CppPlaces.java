/*
 * Connects place identifiers to native timetable objects, which are reached only through integer
 * handles passed to the Wrp wrapper classes. Two implementations of IPlaceIdUtils cover the two
 * kinds of place id. GroupPoiIdUtils resolves a group POI id against the native group and reads
 * name, location, styles and colours from POI data, while CustomPlaceUtils uses the id object
 * itself as the description and only pushes its name and location into native code. Both turn an
 * id into native auto-complete, journey-search, departure-search and map places, and turn native
 * results back into PlaceDesc, AcSuggestion or transfer places. CppGroupPoi stores a timetable
 * plus category and POI indices, and most of its getters read the native timetable base on each
 * call. Temporary native objects are either registered with the CppDisposer handed to a run block
 * or disposed explicitly after use.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.tt.cg.an.cmn.CmnAutocomplete.AcSuggestion;
import com.bellenor.tt.cg.an.cmn.CmnClasses.LargeHash;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjTransferPlace;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.IFjTransferPlace;
import com.bellenor.tt.cg.an.cmn.CmnPlaces;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.GroupPoiId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.ICustomPlace;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IGroupPoiId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceDesc;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.PlaceDesc;
import com.bellenor.tt.cg.an.cmn.CmnTrips.PoiVehicle;
import com.bellenor.tt.cg.an.cmn.CmnTrips.TripNameStyle;
import com.bellenor.tt.cg.an.cpp.CppCommon.ICppContext;
import com.bellenor.tt.cg.an.cpp.CppGroups.CppGroup;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.CppDisposer;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.CppNatObj;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.CppNatObjImpl;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.ICppDisposerBlock;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.ICppExplDisposable;
import com.bellenor.tt.cg.an.cpp.CppTrips.CppTrip;
import com.bellenor.tt.cg.an.cpp.CppTts.CppTt;
import com.bellenor.tt.cg.an.cpp.CppTts.CppTtBase;
import com.bellenor.tt.cg.an.cpp.CppUtils.CppColorUtils;
import com.bellenor.tt.cg.an.cpp.CppUtils.CppLocationUtils;
import com.bellenor.tt.cg.an.cpp.CppUtils.CppStringUtils;
import com.bellenor.tt.cg.an.lib.base.CommonClasses.Tripple;
import com.bellenor.tt.cg.an.lib.location.LocPoint;
import com.bellenor.tt.cg.an.wrp.WrpAutoComplete;
import com.bellenor.tt.cg.an.wrp.WrpAutoComplete.WrpAcSuggestion;
import com.bellenor.tt.cg.an.wrp.WrpCommon;
import com.bellenor.tt.cg.an.wrp.WrpCommon.WrpGroupPoi;
import com.bellenor.tt.cg.an.wrp.WrpCommon.WrpPoi;
import com.bellenor.tt.cg.an.wrp.WrpCommon.WrpStop;
import com.bellenor.tt.cg.an.wrp.WrpFindDeparturesAlg.WrpFdPlace;
import com.bellenor.tt.cg.an.wrp.WrpFindJourneysAlg;
import com.bellenor.tt.cg.an.wrp.WrpFindJourneysAlg.WrpFjPlace;
import com.bellenor.tt.cg.an.wrp.WrpPlacesOnMapAlg.WrpPmPlace;
import com.bellenor.tt.cg.an.wrp.WrpTtBase;
import com.bellenor.tt.cg.an.wrp.WrpTtBase.WrpPoiCats;
import com.bellenor.tt.cg.an.wrp.WrpTtBase.WrpStops;
import com.bellenor.tt.cg.an.wrp.WrpTtBase.WrpVehicles;
import com.bellenor.tt.cg.an.wrp.WrpTtComp.WrpTrips;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableList.Builder;

import java.util.ArrayList;
import java.util.HashSet;

public class CppPlaces
{
	/**
	 * One set of operations per kind of place id; each implementation casts the id to its own
	 * kind, so passing the other kind fails with a ClassCastException, and every int it returns is
	 * a native handle.
	 */
	public interface IPlaceIdUtils
	{
		CmnPlaces.IPlaceDesc createPlaceDesc(CmnPlaces.IPlaceId placeId, ICppContext context, CppGroup group);
		int createCppAcPlace(CmnPlaces.IPlaceId placeId, ICppContext context, CppGroup group);
		AcSuggestion createAcSuggestion(CmnPlaces.IPlaceId placeId, ICppContext context, CppGroup group, int acSuggestionPtr, LocPoint currentLocPoint);
		int createCppFjPlace(CmnPlaces.IPlaceId placeId, CppGroup group, LocPoint currentLocPoint);
		IFjTransferPlace createTransferPlaceIn(CmnPlaces.IPlaceId placeId, ICppContext context, CppGroup group, int fjTransferPtr);
		IFjTransferPlace createTransferPlaceOut(CmnPlaces.IPlaceId placeId, ICppContext context, CppGroup group, int fjTransferPtr);
		int createCppFdPlace(CmnPlaces.IPlaceId placeId, CppGroup group, LocPoint currentLocPoint);
		IPlaceDesc createPlaceDescFromPm(CmnPlaces.IPlaceId placeId, ICppContext context, CppGroup group, int pmPlacePtr);
	}


	public static class GroupPoiIdUtils implements IPlaceIdUtils
	{
		/**
		 * Cast shared by all methods below; an id that is not an IGroupPoiId throws
		 * ClassCastException here.
		 */
		private IGroupPoiId get(IPlaceId placeId) { return (IGroupPoiId)placeId; }
		
		/**
		 * Overload for an already existing group POI handle: name, location, styles, colours and
		 * zoom come from the first POI's timetable through createFromPtr, while the timetable
		 * identifiers are gathered from every POI in the group POI; case index 14 is passed to
		 * getTns.
		 */
		public IPlaceDesc createPlaceDesc(final IGroupPoiId groupPoiId, final ICppContext context, final CppGroup group, int groupPoiPtr)
		{
			final CppGroupPoi g = CppGroupPoi.createFromPtr(group, groupPoiPtr);
			return new PlaceDesc(groupPoiId, g.getFullName(context), g.getLocPoint(), g.getTns(context, 14),
					CppGroupPoi.getTtIdents(group, groupPoiPtr), g.getDesc(context), g.getPoiVehicles(context), g.getPrimColor(), g.getSecColor(), g.getShowSmallPin(), g.getPrefferedZoomLevel());
		}

		@Override
		public IPlaceDesc createPlaceDesc(final IPlaceId placeId, final ICppContext context, final CppGroup group)
		{
			return CppDisposer.run(new ICppDisposerBlock<IPlaceDesc>()
			{
				public IPlaceDesc using(CppDisposer dsp)
				{
					// The temporary native group POI is registered with the block's disposer and
					// is used by the overload below while the block is still running.
					int groupPoiPtr = dsp.addP(CppGroupPoi.createInCpp(group, get(placeId).getPoiId()));
					return createPlaceDesc(get(placeId), context, group, groupPoiPtr);
				}
			});
		}
		
		@Override
		public int createCppAcPlace(IPlaceId placeId, ICppContext context, CppGroup group)
		{
			// The native group POI is needed only to build the auto-complete place, so it is
			// disposed straight after and the caller receives just the auto-complete handle.
			int ptr = WrpCommon.WrpGroupPoi.WrpGroupPoiGroup.create(group.getGroupBase().getPointer(), get(placeId).getPoiId());
			int ret = WrpAutoComplete.WrpAcPlace.WrpGroupPoi.create(ptr);
			WrpCommon.WrpGroupPoi.dispose(ptr);
			return ret;
		}
		@Override
		public AcSuggestion createAcSuggestion(IPlaceId placeId, ICppContext context, CppGroup group, int acSuggestionPtr, LocPoint currentLocPoint)
		{
			// The group POI is read back from the suggestion's own place rather than looked up
			// again from placeId.
			int groupPoiPtr = WrpAutoComplete.WrpAcPlace.WrpGroupPoi.getGroupPoi(WrpAcSuggestion.getAcPlace(acSuggestionPtr));
			CppGroupPoi g = CppGroupPoi.createFromPtr(group, groupPoiPtr);
			String formattedName = CppStringUtils.getFromCpp(WrpAcSuggestion.getFormattedName(acSuggestionPtr), false);
			String formattedDesc = CppStringUtils.getFromCpp(WrpAcSuggestion.getFormattedDesc(acSuggestionPtr), false);
			
			// The natively formatted name and description replace the POI's full name and
			// description, and the same two strings are also handed to the AcSuggestion; case
			// index 12 is used for the trip name style.
			PlaceDesc desc = new PlaceDesc(placeId, formattedName,
					g.getLocPoint(), g.getTns(context, 12), CppGroupPoi.getTtIdents(group, groupPoiPtr), formattedDesc,
					g.getPoiVehicles(context), g.getPrimColor(), g.getSecColor(), g.getShowSmallPin(), g.getPrefferedZoomLevel());

			return new AcSuggestion(desc, formattedName, formattedDesc);
		}		
		@Override
		public int createCppFjPlace(IPlaceId placeId, CppGroup group, LocPoint currentLocPoint)
		{
			return CppDisposer.run(new ICppDisposerBlock<Integer>()
			{
				public Integer using(CppDisposer dsp)
				{
					// Same pattern as createInCpp: the group POI is wrapped as must-dispose,
					// registered with the disposer, and only the journey-search place built from
					// it is returned.
					int ptr = dsp.addP(CppNatObjImpl.createMustDispose(WrpCommon.WrpGroupPoi.WrpGroupPoiGroup.create(group.getGroupBase().getPointer(), get(placeId).getPoiId()), new ICppExplDisposable()
					{
						@Override
						public void dispose(int ptr)
						{
							WrpCommon.WrpGroupPoi.dispose(ptr);
						}
					}));
					
					return WrpFjPlace.WrpGroupPoi.create(ptr);
				}
			});
		}
		@Override
		public IFjTransferPlace createTransferPlaceIn(IPlaceId placeId, ICppContext context, CppGroup group, int fjTransferPtr)
		{
			// The transfer's in-side place type and handle are forwarded; createTransferPlaceOut
			// does the same with the out side.
			return createTransferPlace(placeId, context, group, WrpFindJourneysAlg.WrpFjJourneySection.WrpTransfer.getInPlaceType(fjTransferPtr), WrpFindJourneysAlg.WrpFjJourneySection.WrpTransfer.getInPlace(fjTransferPtr));
		}
		@Override
		public IFjTransferPlace createTransferPlaceOut(IPlaceId placeId, ICppContext context, CppGroup group, int fjTransferPtr)
		{
			return createTransferPlace(placeId, context, group, WrpFindJourneysAlg.WrpFjJourneySection.WrpTransfer.getOutPlaceType(fjTransferPtr), WrpFindJourneysAlg.WrpFjJourneySection.WrpTransfer.getOutPlace(fjTransferPtr));
		}
		private FjTransferPlace createTransferPlace(IPlaceId placeId, ICppContext context, CppGroup group, int fjTransferPlaceType, int fjTransferPlacePtr)
		{
			CppGroupPoi groupPoi;
			// Type 0 means the handle is a stop and type 1 means a journey-search group POI place;
			// any other value throws RuntimeException.
			switch (fjTransferPlaceType)
			{
				case 0: groupPoi = CppGroupPoi.createFromStopPtr(group, fjTransferPlacePtr); break;
				case 1: groupPoi = CppGroupPoi.createFromPtr(group, WrpFjPlace.WrpGroupPoi.getGroupPoi(fjTransferPlacePtr)); break;
				default: throw new RuntimeException("Not implemented");
			}
			
			// Name and location are read from the resolved POI's timetable in that timetable's
			// current language, but the result keeps the placeId passed in.
			int ttBasePtr = groupPoi.getTt().getTtBase().getPointer();
			int langIndex = groupPoi.getTt().getCurrentLangIndex(context);
			String name = CppStringUtils.getFromCpp(WrpPoiCats.WrpPois.generateFullName(ttBasePtr,
					groupPoi.getPoiCatInd(), groupPoi.getPoiInd(), langIndex), true);
			LocPoint locPoint = CppLocationUtils.getLocPointFromCpp(WrpPoiCats.WrpPois.getLocation(ttBasePtr, groupPoi.getPoiCatInd(), groupPoi.getPoiInd()), true);
			return new FjTransferPlace(placeId, name, locPoint);
		}
		
		@Override
		public int createCppFdPlace(IPlaceId placeId, CppGroup group, LocPoint currentLocPoint)
		{
			return CppDisposer.run(new ICppDisposerBlock<Integer>()
			{
				public Integer using(CppDisposer dsp)
				{
					// Identical to createCppFjPlace except that a departure-search place is built
					// from the group POI.
					int ptr = dsp.addP(CppNatObjImpl.createMustDispose(WrpCommon.WrpGroupPoi.WrpGroupPoiGroup.create(group.getGroupBase().getPointer(), get(placeId).getPoiId()), new ICppExplDisposable()
					{
						@Override
						public void dispose(int ptr)
						{
							WrpCommon.WrpGroupPoi.dispose(ptr);
						}
					}));
					
					return WrpFdPlace.WrpGroupPoi.create(ptr);
				}
			});
		}
		@Override
		public IPlaceDesc createPlaceDescFromPm(IPlaceId placeId, ICppContext context, CppGroup group, int pmPlacePtr)
		{
			int groupPoiPtr = WrpPmPlace.WrpGroupPoi.getGroupPoi(pmPlacePtr);
			final CppGroupPoi g = CppGroupPoi.createFromPtr(group, groupPoiPtr);
			// Map places carry their group POI handle; case index 13 is used for the trip name
			// style.
			return new PlaceDesc(placeId, g.getFullName(context), g.getLocPoint(), g.getTns(context, 13),
					CppGroupPoi.getTtIdents(group, groupPoiPtr), g.getDesc(context), g.getPoiVehicles(context), g.getPrimColor(), g.getSecColor(), g.getShowSmallPin(), g.getPrefferedZoomLevel());
		}
	}
	
	
	/**
	 * A custom place is its own description, so description methods return the cast id and only
	 * the native-place builders do real work.
	 */
	public static class CustomPlaceUtils implements IPlaceIdUtils
	{
		private ICustomPlace get(IPlaceId placeId) { return (ICustomPlace)placeId; }
		
		@Override
		public IPlaceDesc createPlaceDesc(IPlaceId placeId, ICppContext context, CppGroup group)
		{
			return get(placeId);
		}
		@Override
		public int createCppAcPlace(IPlaceId placeId, ICppContext context, CppGroup group)
		{		
			// Three native objects are created here and disposed explicitly once create2 has
			// returned.
			CppNatObj namePtr = CppStringUtils.create(get(placeId).getName(context));
			// LocPoint.INVALID is passed where the search builders below pass the current
			// location.
			CppNatObj locPoint = CppLocationUtils.createCppLocPoint(get(placeId).getLocPoint(LocPoint.INVALID));
			// The discriminator joins the place's simple class name and its description with "|".
			CppNatObj discriminatorPtr = CppStringUtils.create(placeId.getClass().getSimpleName() + "|" + get(placeId).getDesc(context));
			
			// Only timetable identifiers the group contains are kept and turned into group
			// indices; identifiers A and B with a group holding only B give the array [index of
			// B].
			ArrayList<Integer> ttInds = new ArrayList<Integer>();
			for (String ttIdent : get(placeId).getTtIdents(context))
				if (group.containsTtByIdent(ttIdent))
					ttInds.add(group.getTtIndByIdent(ttIdent));
			
			int[] ttIndsArray = new int[ttInds.size()];
			for (int i = 0; i < ttInds.size(); i++)
				ttIndsArray[i] = ttInds.get(i);
			
			int ret = WrpAutoComplete.WrpAcPlace.WrpNamedPlace.create2(namePtr.getPointer(), locPoint.getPointer(), discriminatorPtr.getPointer(), ttIndsArray, ttIndsArray.length);

			namePtr.dispose();
			locPoint.dispose();
			discriminatorPtr.dispose();
			
			return ret;
		}
		@Override
		public AcSuggestion createAcSuggestion(IPlaceId placeId, ICppContext context, CppGroup group, int acSuggestionPtr, LocPoint currentLocPoint)
		{
			// The name comes from the native formatted suggestion, but the description comes from
			// the custom place itself.
			return new AcSuggestion(get(placeId),
					CppStringUtils.getFromCpp(WrpAcSuggestion.getFormattedName(acSuggestionPtr), false),
					get(placeId).getDesc(context));
		}
		@Override
		public int createCppFjPlace(IPlaceId placeId, CppGroup group, LocPoint currentLocPoint)
		{
			return CppDisposer.run(new ICppDisposerBlock<Integer>()
			{
				public Integer using(CppDisposer dsp)
				{
					// The native location point is registered with the disposer, and the
					// journey-search place is built from the custom place's location evaluated
					// against currentLocPoint.
					return WrpFjPlace.WrpLocation.create(dsp.addP(CppLocationUtils.createCppLocPoint(get(placeId).getLocPoint(currentLocPoint))));
				}
			});
		}
		@Override
		public IFjTransferPlace createTransferPlaceIn(IPlaceId placeId, ICppContext context, CppGroup group, int fjTransferPtr)
		{
			return (IFjTransferPlace)get(placeId); // custom places are expected to implement IFjTransferPlace too
		}
		@Override
		public IFjTransferPlace createTransferPlaceOut(IPlaceId placeId, ICppContext context, CppGroup group, int fjTransferPtr)
		{
			return (IFjTransferPlace)get(placeId); // custom places are expected to implement IFjTransferPlace too
		}
		@Override
		public int createCppFdPlace(IPlaceId placeId, CppGroup group, LocPoint currentLocPoint)
		{
			return CppDisposer.run(new ICppDisposerBlock<Integer>()
			{
				public Integer using(CppDisposer dsp)
				{
					// Same as createCppFjPlace but builds a departure-search location place.
					return WrpFdPlace.WrpLocation.create(dsp.addP(CppLocationUtils.createCppLocPoint(get(placeId).getLocPoint(currentLocPoint))));
				}
			});
		}
		@Override
		public IPlaceDesc createPlaceDescFromPm(IPlaceId placeId, final ICppContext context, CppGroup group, int pmPlacePtr)
		{
			return get(placeId);
		}
		
		/**
		 * Not part of IPlaceIdUtils: builds a native map place from the custom place's name and
		 * location, with both temporaries registered with the disposer.
		 */
		public int createCppPmCustomPlace(final ICustomPlace customplace, final ICppContext context)
		{
			return CppDisposer.run(new ICppDisposerBlock<Integer>()
			{
				public Integer using(CppDisposer dsp)
				{
					return WrpPmPlace.WrpCustomPlace.create(
							dsp.addP(CppStringUtils.create(customplace.getName(context))),
							dsp.addP(CppLocationUtils.createCppLocPoint(customplace.getLocPoint(LocPoint.INVALID))));
				}
			});
		}
	}

	
	/**
	 * Immutable Java-side reference to one POI: a timetable plus category and POI indices, with id
	 * holding the POI's id read from native data at creation.
	 */
	public static class CppGroupPoi
	{
		/**
		 * Bit masks tested against the POI category's type flags from WrpPoiCats.getTypeFlags;
		 * STATION, STOP and LOW_SCOPE_POI are the ones read in this class.
		 */
		public static final int TYPE_FLAG_STATION = 1;
		public static final int TYPE_FLAG_STOP = 2;
		public static final int TYPE_FLAG_HIGH_SCOPE_POI = 4;
		public static final int TYPE_FLAG_LOW_SCOPE_POI = 8;
		public static final int TYPE_FLAG_SHOW_IN_AC = 16;
		public static final int TYPE_FLAG_DISTRICT = 32;

		public static final int STOP_FLAG_ENTER_ONLY_STOP = 1;
		public static final int STOP_FLAG_EXIT_ONLY_STOP = 2;
		public static final int STOP_FLAG_OUTSIDE_PRIM_REGION = 4;
		
		/**
		 * Returns a must-dispose wrapper that the caller owns and must dispose or register with a
		 * CppDisposer.
		 */
		public static CppNatObjImpl createInCpp(CppGroup group, int poiId)
		{
			return CppNatObjImpl.createMustDispose(WrpCommon.WrpGroupPoi.WrpGroupPoiGroup.create(group.getGroupBase().getPointer(), poiId),
				new ICppExplDisposable() {
				
					@Override
					public void dispose(int ptr)
					{
						WrpCommon.WrpGroupPoi.dispose(ptr);
					}
				});
		}
		public static CppGroupPoi createFromId(final CppGroup group, final int poiId)
		{
			// The native group POI lives only inside the run block; the returned CppGroupPoi keeps
			// only the timetable and indices, so it does not depend on that handle afterwards.
			return CppDisposer.run(new ICppDisposerBlock<CppGroupPoi>()
			{
				public CppGroupPoi using(CppDisposer dsp)
				{
					return CppGroupPoi.createFromPtr(group, dsp.addP(CppGroupPoi.createInCpp(group, poiId)));
				}
			});
		}
		public static CppGroupPoi createFromPtr(CppGroup group, int groupPoiPtr)
		{
			// z prveho POIka si vytiahni tt
			// je to hack, ale predpokladam ze budu rovnake vo vsetkych tt
			int poiPtr = WrpGroupPoi.getPoiAt(groupPoiPtr, 0);
			int ttBasePtr = WrpPoi.getTtBase(poiPtr);
			// The timetable is found by matching the POI's timetable base handle within the group
			// base, and the POI handle from getPoiAt is not disposed.
			return createFromPoiPtr(group.getGroupBase().getTtBaseByPtr(ttBasePtr).getTt(), poiPtr);
		}
		public static CppGroupPoi createFromPoiPtr(CppTt tt, int poiPtr)
		{
			return createFromPoiPtr(tt, poiPtr, false);
		}
		public static CppGroupPoi createFromPoiPtr(CppTt tt, int poiPtr, boolean mustDispose)
		{
			// Base, category and index are taken from the POI handle itself, not from the tt
			// argument, which is only stored.
			int ttBasePtr   = WrpPoi.getTtBase(poiPtr);
			int poiCatInd   = WrpPoi.getPoiCatIndex(poiPtr);
			int poiInd      = WrpPoi.getPoiIndex(poiPtr);
			
			CppGroupPoi ret = new CppGroupPoi(WrpPoiCats.WrpPois.getId(ttBasePtr, poiCatInd, poiInd), tt, poiCatInd, poiInd);
			// The POI handle is freed only after all its values were copied into ints, so the
			// result stays usable.
			if (mustDispose)
				WrpPoi.dispose(poiPtr);
			
			return ret;
		}
		public static CppGroupPoi createFromInd(CppTt tt, int poiCatInd, int poiInd)
		{
			// Uses the timetable's own base to look up the POI id for the given indices.
			return new CppGroupPoi(WrpPoiCats.WrpPois.getId(tt.getTtBase().getPointer(), poiCatInd, poiInd), tt, poiCatInd, poiInd);
		}
		
		public static CppGroupPoi createFromStopPtr(CppGroup group, int stopPtr)
		{
			// The stop's timetable is found through its base handle within the group base, then
			// the stop index is mapped like in createFromStopInd.
			int stopInd = WrpStop.getStopIndex(stopPtr);
			CppTt tt = group.getGroupBase().getTtBaseByPtr(WrpStop.getTtBase(stopPtr)).getTt();
			return createFromStopInd(tt, stopInd);
		}
		public static CppGroupPoi createFromStopInd(CppTt tt, int stopInd)
		{			
			// A stop index is mapped to the category and POI index of its POI within the same
			// timetable base.
			int poiCatInd = WrpStops.getPoiCatInd(tt.getTtBase().getPointer(), stopInd);
			int poiInd = WrpStops.getPoiInd(tt.getTtBase().getPointer(), stopInd);
			return new CppGroupPoi(WrpPoiCats.WrpPois.getId(tt.getTtBase().getPointer(), poiCatInd, poiInd), tt, poiCatInd, poiInd);
		}
		// Has the same input for both station and stop poi. Only difference is it returns station poi,
		// if someone selects stop poi - returned station poi is not the one from stop POI id - just its poi which
		// intersects with stations group poi
		public static CppGroupPoi createStationPoiFromStopInd(CppTt tt, int stopInd)
		{
			// The station POI handle returned by getStationPoi is owned by this call, hence
			// mustDispose is true.
			return createFromPoiPtr(tt, WrpStops.getStationPoi(tt.getTtBase().getPointer(), stopInd), true);
		}
		
		public static CppGroupPoi createFromTripStop(ICppContext context, CppTrip trip, int tripStopInd)
		{
			// A trip stop position is first mapped to a timetable stop index through the TtComp of
			// the trip's timetable, then resolved like createFromStopInd.
			int stopInd = WrpTrips.WrpStops.getStopIndex(trip.getTt().getTtComp(context).getPointer(), trip.getTripInd(), tripStopInd);
			
			int ttBasePtr = trip.getTt().getTtBase().getPointer();
			int poiCatInd = WrpStops.getPoiCatInd(ttBasePtr, stopInd);
			int poiInd = WrpStops.getPoiInd(ttBasePtr, stopInd);
			return new CppGroupPoi(WrpPoiCats.WrpPois.getId(ttBasePtr, poiCatInd, poiInd), trip.getTt(), poiCatInd, poiInd);
		}

		private final int id;
		private final CppTt tt;
		private final int poiCatInd;
		private final int poiInd;
		
		public CppGroupPoi(int id, CppTt tt, int poiCatInd, int poiInd)
		{
			this.id = id;
			this.tt = tt;
			this.poiCatInd = poiCatInd;
			this.poiInd = poiInd;
		}

		public int getId() { return id; }
		public CppTt getTt() { return tt; }
		public int getPoiCatInd() { return poiCatInd; }
		public int getPoiInd() { return poiInd; }
		public String getFullName(ICppContext context) { return CppUtils.CppStringUtils.getFromCpp(WrpPoiCats.WrpPois.generateFullName(tt.getTtBase().getPointer(), poiCatInd, poiInd, tt.getCurrentLangIndex(context)), true); }
		public String getDesc(ICppContext context) { return CppUtils.CppStringUtils.getFromCpp(WrpPoiCats.WrpPois.generateDescName(tt.getTtBase().getPointer(), poiCatInd, poiInd, tt.getCurrentLangIndex(context)), true); }
		/**
		 * The case index selects a tag, and the tag selects this POI's style index; a negative
		 * index means none, so a new style is made from the tag and the POI category's icon.
		 */
		public TripNameStyle getTns(ICppContext context, int caseInd)
		{
			int tag = WrpTtBase.WrpTripNameStyles.getTagByCaseInd(tt.getTtBase().getPointer(), caseInd);
			int tnsInd = WrpTtBase.WrpPoiCats.WrpPois.getTripNameStyleInd(tt.getTtBase().getPointer(), poiCatInd, poiInd, tag);

			return tnsInd >= 0 ? tt.getTripNameStyle(context, tnsInd) :
				new TripNameStyle(tag, tt.getTtBase().getImageContainer().getIcon(context, WrpPoiCats.getIconIndex(tt.getTtBase().getPointer(), poiCatInd)));
		}
		public ImmutableList<PoiVehicle> getPoiVehicles(ICppContext context)
		{
			if (tt.getDataFormatVersionMajor() < 7) // POI vehicles are only read from data format version 7 on
				return ImmutableList.of();
			
			CppTtBase ttBase = tt.getTtBase();
			int langIndex = tt.getCurrentLangIndex(context);

			Builder<PoiVehicle> poiVehicles = ImmutableList.builder(); 
			// One PoiVehicle per entry: the vehicle id, its generated name in the current
			// language, the entry's flags, and the vehicle's trip name style chosen by the entry's
			// tag.
			for (int i = 0, poiVehiclesLength = WrpPoiCats.WrpPois.WrpVehicles.getLength(ttBase.getPointer(), poiCatInd, poiInd); i < poiVehiclesLength; i++)
			{
				int vehInd = WrpPoiCats.WrpPois.WrpVehicles.getVehicleInd(ttBase.getPointer(), poiCatInd, poiInd, i);
				int flags = WrpPoiCats.WrpPois.WrpVehicles.getFlags(ttBase.getPointer(), poiCatInd, poiInd, i);
				int tnsTag = WrpPoiCats.WrpPois.WrpVehicles.getTnsTag(ttBase.getPointer(), poiCatInd, poiInd, i);
				
				poiVehicles.add(new PoiVehicle(WrpVehicles.getId(ttBase.getPointer(), vehInd),
					CppStringUtils.getFromCpp(WrpVehicles.generateName(ttBase.getPointer(), vehInd, langIndex, 2), true),
					flags, tt.getTripNameStyle(context, WrpVehicles.getTripNameStyleInd(ttBase.getPointer(), vehInd, tnsTag))));
			}
			return poiVehicles.build();
		}
		public LocPoint getLocPoint() { return CppUtils.CppLocationUtils.getLocPointFromCpp(WrpPoiCats.WrpPois.getLocation(tt.getTtBase().getPointer(), poiCatInd, poiInd), true); }
		public int getPriority() { return WrpPoiCats.WrpPois.getPriority(tt.getTtBase().getPointer(), poiCatInd, poiInd); }
		/**
		 * Timetables older than data format 7 get a fixed colour constant instead of the POI's
		 * stored primary colour.
		 */
		public int getPrimColor() { return tt.getDataFormatVersionMajor() < 7 ? 0xFF185EA4 : CppColorUtils.getColorFromCpp(WrpPoiCats.WrpPois.getPrimColor(tt.getTtBase().getPointer(), poiCatInd, poiInd)); }
		public int getSecColor() { return CppColorUtils.getColorFromCpp(WrpPoiCats.WrpPois.getSecColor(tt.getTtBase().getPointer(), poiCatInd, poiInd)); }
		public boolean getShowSmallPin()
		{
			int f = WrpPoiCats.getTypeFlags(tt.getTtBase().getPointer(), poiCatInd);
			// True only when the category has the low-scope bit: flags 24 (8|16) give true, flags
			// 4 give false.
			return (f & CppGroupPoi.TYPE_FLAG_LOW_SCOPE_POI) != 0;
		}
		public int getPrefferedZoomLevel()
		{
			int len = WrpPoiCats.WrpPois.WrpZoomLevels.getLength(tt.getTtBase().getPointer(), poiCatInd, poiInd);
			// Picks the middle stored zoom level: length 5 reads index 2, length 4 also reads
			// index 2, and length 0 falls back to 16.
			return len > 0 ? WrpPoiCats.WrpPois.WrpZoomLevels.getZoomLevel(tt.getTtBase().getPointer(), poiCatInd, poiInd, len / 2) : 16;
		}

		public int getPlaceIdFlags()
		{
			int typeFlags = WrpPoiCats.getTypeFlags(tt.getTtBase().getPointer(), poiCatInd);
			// Station maps to place id flag 1 and stop to flag 2; type flags 19 (1|2|16) give 3,
			// type flags 16 give 0.
			return ((typeFlags & CppGroupPoi.TYPE_FLAG_STATION) != 0 ? 1 : 0) |
				((typeFlags & CppGroupPoi.TYPE_FLAG_STOP) != 0 ? 2 : 0);
		}

		public GroupPoiId getGroupPoiId() { return new GroupPoiId(id, getPlaceIdFlags()); }

		public static ImmutableList<String> getTtIdents(CppGroup group, int groupPoiPtr)
		{
			Builder<String> ret = ImmutableList.builder();
			
			HashSet<String> set = new HashSet<String>();
			for (int i = 0, retLength = WrpGroupPoi.getPoisCount(groupPoiPtr); i < retLength; i++)
			{
				// Each POI in the group POI is mapped through its timetable base handle to that
				// timetable's identifier.
				String ident = group.getGroupBase().getTtBaseByPtr(WrpPoi.getTtBase(WrpGroupPoi.getPoiAt(groupPoiPtr, i))).getTt().getIdent();
				
				// The set only filters duplicates while the builder keeps first-appearance order,
				// so timetables X, Y, X give [X, Y].
				if (!set.contains(ident)) // nezaraduj duplicitne TT idenntifikatory
				{
					set.add(ident);
					ret.add(ident);
				}
			}
			return ret.build();
		}
		public static String encodeStopId(String ttIdent, LargeHash hash, int stopInd)
		{
			// Joins the fields with "|": identifier "T1", hash h and stop 42 give "T1|" + h +
			// "|42".
			return ttIdent + "|" + hash.toString() + "|" + stopInd;
		}
		public static Tripple<String, LargeHash, Integer> decodeStopId(String id)
		{
			// The pipe is escaped because split takes a regex; an identifier or hash text
			// containing "|" shifts the fields, fewer than three parts throws
			// ArrayIndexOutOfBoundsException, and a non-numeric third part throws
			// NumberFormatException.
			String[] tmp = id.split("\\|");
			return new Tripple<>(tmp[0], new LargeHash(tmp[1]), Integer.parseInt(tmp[2]));
		}
	}
}
