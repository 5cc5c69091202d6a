/*
 * Holds the data carried into and out of a journey search: request parameters, the journeys found,
 * and the trip sections, stops and transfer places those journeys are built from. A request pairs
 * an FjAlgId with an FjCommonParams. Its clone methods build follow-up requests through an
 * IFuncClassesFactory rather than by calling subclass constructors: a reversed path, an earlier or
 * later time window, or a changed license flag. There are two result shapes. The full one lists
 * journeys of timed sections and transfers; the map one lists journeys whose sections carry only
 * ids and display data, while each journey keeps its own endpoints and times. Each parcelable
 * class writes itself with save and reads itself back through an ApiDataInput constructor in the
 * same field order, and the request-side classes define value equality over all their fields.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.tt.cg.an.cmn.CmnClasses.IContext;
import com.bellenor.tt.cg.an.cmn.CmnClasses.IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.ErrCode;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.IFuncClassesFactory;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.Param;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.Result;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.IJourneySectionDetail;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.Note;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo.IDelaySpec;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.GroupPoiId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlace;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceWithLoc;
import com.bellenor.tt.cg.an.cmn.CmnTrips.IJourneySectionId;
import com.bellenor.tt.cg.an.cmn.CmnTrips.TripNameStyle;
import com.bellenor.tt.cg.an.cmn.CmnTrips.TripSectionId;
import com.bellenor.tt.cg.an.cmn.CmnUtils.CmnConstants;
import com.bellenor.tt.cg.an.cmn.CmnUtils.CmnDateTimeUtils;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiCreator;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiParcelable;
import com.bellenor.tt.cg.an.lib.base.ApiBase.IApiParcelable;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataInput;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.cg.an.lib.location.LocPoint;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class CmnFindJourneysAlg {

	/**
	 * Abstract parcelable identity built on a single IGroupId. Equality and hash here look only at
	 * groupId, so instances of two different subclasses with equal group ids compare equal unless
	 * a subclass overrides equals.
	 */
	public static abstract class FjAlgId extends ApiParcelable
	{
		private final IGroupId groupId;
		
		public FjAlgId(IGroupId groupId) { this.groupId = groupId; }

		public FjAlgId(ApiDataInput d) {
			// Interface- and abstract-typed fields in this file go through the ...WithName read
			// and write calls, while concrete types use their own CREATOR or constructor. This
			// read must mirror writeWithName in save.
			groupId = d.readParcelableWithName();
		}

		@Override
		public void save(ApiDataOutput d, int flags) {
			d.writeWithName(groupId, flags);
		}

		public IGroupId getGroupId() { return groupId; }

		@Override
		public int hashCode() {
			// 29 * 17 is the first step of the seed-17, times-29 scheme the multi-field hashes
			// below follow, so with one field this is 493 plus the group id's hash.
			return 29 * 17
					+ EqualsUtils.hashCodeCheckNull(groupId);
		}

		@Override public boolean equals(Object o) {
			if (this == o) return true;
			// Casting through instanceof sends null and foreign types to false, and lets any
			// FjAlgId subclass through to the groupId comparison.
			FjAlgId lhs = (o instanceof FjAlgId ? (FjAlgId)o : null);
			if (lhs == null) return false;

			if (!EqualsUtils.equalsCheckNull(groupId, lhs.groupId)) return false;

			return true;
		}
	}
	
	/**
	 * Request shared by the list search and the map search: an algorithm key plus the common
	 * search settings. The abstract clone methods let a caller derive a follow-up request without
	 * knowing which of the two request kinds it holds; the subclasses decide which kind the
	 * factory builds.
	 */
	public static abstract class FjFindJourneysBaseParam extends Param
	{
		private final FjAlgId fjAlgId; 
		private final FjCommonParams commonParams;
		
		public FjFindJourneysBaseParam(FjAlgId fjAlgId, FjCommonParams commonParams) {
			this.fjAlgId = fjAlgId;
			this.commonParams = commonParams;
		}
		
		public FjFindJourneysBaseParam(ApiDataInput d) {
			// Read order must match save: the key first, by name because its type is abstract,
			// then the common params through their CREATOR.
			fjAlgId = d.readParcelableWithName();
			commonParams = d.readObject(FjCommonParams.CREATOR);
		}

		@Override
		public void save(ApiDataOutput d, int flags) {
			d.writeWithName(fjAlgId, flags);	
			d.write(commonParams, flags);
		}

		public FjAlgId getFjAlgId() 	{ return fjAlgId; }
		public FjCommonParams getCommonParams() { return commonParams; }

		@Override
		public int hashCode() {
			// Seed 17, then for each field multiply by 29 and add the field's hash; only these two
			// fields count, so subclasses hash alike whatever their kind.
			int result = 17;
			result = 29*result + EqualsUtils.hashCodeCheckNull(fjAlgId);
			result = 29*result + EqualsUtils.hashCodeCheckNull(commonParams);
			return result;
		}

		@Override public boolean equals(Object o) {
			if (this == o) return true;
			// Accepts any FjFindJourneysBaseParam, so from this level a list request and a map
			// request with the same key and params match; the subclass overrides narrow this by
			// kind.
			FjFindJourneysBaseParam lhs = (o instanceof FjFindJourneysBaseParam ? (FjFindJourneysBaseParam)o : null);
			if (lhs == null) return false;

			if (!EqualsUtils.equalsCheckNull(fjAlgId, lhs.fjAlgId)) return false;
			if (!EqualsUtils.equalsCheckNull(commonParams, lhs.commonParams)) return false;

			return true;
		}
		
		/**
		 * Builds a list request from this request's key and params, whatever this request's own
		 * kind, so a map request can yield the matching list request.
		 */
		public FjFindJourneysParam createFindJourneysParam(IFuncClassesFactory funcClassesFactory)
		{
			return funcClassesFactory.createFjFindJourneysParam(fjAlgId, commonParams);
		}
		
		/**
		 * Counterpart of the method above: builds a map request from the same key and params, so a
		 * list request can yield the matching map request.
		 */
		public FjFindJourneysOnMapParam createFindJourneysOnMapParam(IFuncClassesFactory funcClassesFactory)
		{
			return funcClassesFactory.createFjFindJourneysOnMapParam(fjAlgId, commonParams);
		}
		
		public abstract FjFindJourneysBaseParam cloneWithSwitchedDir(IFuncClassesFactory funcClassesFactory);
		
		/**
		 * As implemented below, the prev clone searches by arrival one minute before the given
		 * time, and the next clone searches by departure one minute after it.
		 */
		public abstract FjFindJourneysBaseParam cloneForPrevJourneys(IFuncClassesFactory funcClassesFactory, DateTime firstJourneyArrTime);
		public abstract FjFindJourneysBaseParam cloneForNextJourneys(IFuncClassesFactory funcClassesFactory, DateTime lastJourneyDepTime);
		
		public abstract FjFindJourneysBaseParam cloneWithIgnoreLicense(IFuncClassesFactory funcClassesFactory, boolean ignoreLicense);
	}

	/**
	 * List-search request. Each clone keeps the key, changes the common params, and rebuilds
	 * through the factory so the factory picks the concrete class.
	 */
	public static abstract class FjFindJourneysParam extends FjFindJourneysBaseParam
	{
		public FjFindJourneysParam(FjAlgId fjAlgId, FjCommonParams commonParams) { super(fjAlgId, commonParams); }
		
		public FjFindJourneysParam(ApiDataInput d) { super(d); }
		
		@Override public boolean equals(Object o) {
			if (this == o) return true;
			// Narrows equality to list requests before deferring to the base comparison. A map
			// request with the same fields is therefore not equal to this one, though both give
			// the same hashCode.
			FjFindJourneysParam lhs = (o instanceof FjFindJourneysParam ? (FjFindJourneysParam)o : null);
			if (lhs == null) return false;
			
			if (!super.equals(o)) return false;
			
			return true;
		}
		
		@Override public FjFindJourneysParam cloneWithSwitchedDir(IFuncClassesFactory funcClassesFactory) { 
			// Only the order of the place lists in the path flips. Start time and byArrival are
			// kept, so a search by departure time stays a search by departure time in the other
			// direction.
			return funcClassesFactory.createFjFindJourneysParam(getFjAlgId(), getCommonParams().cloneWithSwitchedDir()); 
		}
		
		@Override public FjFindJourneysParam cloneForPrevJourneys(IFuncClassesFactory funcClassesFactory, DateTime firstJourneyArrTime) {
			// Earlier journeys: the search is by arrival, with the limit one minute before the
			// given time. For example, 10:15 gives arrival by 10:14, and the params constructor
			// then rounds that to the minute.
			return funcClassesFactory.createFjFindJourneysParam(getFjAlgId(), getCommonParams().cloneWithDiffTimeAndByArrival(firstJourneyArrTime.minusMinutes(1), true)); 
		}
		
		@Override public FjFindJourneysParam cloneForNextJourneys(IFuncClassesFactory funcClassesFactory, DateTime lastJourneyDepTime) {
			// Later journeys: the search is by departure, from one minute after the given time.
			// For example, 10:40 gives departure from 10:41.
			return funcClassesFactory.createFjFindJourneysParam(getFjAlgId(), getCommonParams().cloneWithDiffTimeAndByArrival(lastJourneyDepTime.plusMinutes(1), false)); 
		}
		
		@Override public FjFindJourneysParam cloneWithIgnoreLicense(IFuncClassesFactory funcClassesFactory, boolean ignoreLicense) {			
			// Every other setting is kept; only the license flag is replaced.
			return funcClassesFactory.createFjFindJourneysParam(getFjAlgId(), getCommonParams().cloneWithIgnoreLicense(ignoreLicense)); 
		}
		
		@Override public FjFindJourneysResult createErrResult(ErrCode errCode, String errMessage) { 
			// An error result carries this request and its key, -1 for pathErrorInd and no journey
			// list.
			return new FjFindJourneysResult(errCode, errMessage, this, getFjAlgId(), -1, null);
		}
	}
	
	/**
	 * Map-search request. It mirrors the list request, and its clones and error result build map
	 * types instead.
	 */
	public static abstract class FjFindJourneysOnMapParam extends FjFindJourneysBaseParam
	{
		public FjFindJourneysOnMapParam(FjAlgId fjAlgId, FjCommonParams commonParams) { super(fjAlgId, commonParams); }
		
		public FjFindJourneysOnMapParam(ApiDataInput d) { super(d); }
		
		@Override public boolean equals(Object o) {
			if (this == o) return true;
			// Same narrowing as the list request: only another map request can be equal to this
			// one.
			FjFindJourneysOnMapParam lhs = (o instanceof FjFindJourneysOnMapParam ? (FjFindJourneysOnMapParam)o : null);
			if (lhs == null) return false;
			
			if (!super.equals(o)) return false;
			
			return true;
		}
		
		@Override public FjFindJourneysOnMapParam cloneWithSwitchedDir(IFuncClassesFactory funcClassesFactory) { 
			return funcClassesFactory.createFjFindJourneysOnMapParam(getFjAlgId(), getCommonParams().cloneWithSwitchedDir()); 
		}
		
		@Override public FjFindJourneysOnMapParam cloneForPrevJourneys(IFuncClassesFactory funcClassesFactory, DateTime firstJourneyArrTime) {
			// Same one-minute shift and direction change as the list request's prev clone,
			// producing a map request.
			return funcClassesFactory.createFjFindJourneysOnMapParam(getFjAlgId(), getCommonParams().cloneWithDiffTimeAndByArrival(firstJourneyArrTime.minusMinutes(1), true)); 
		}
		
		@Override public FjFindJourneysOnMapParam cloneForNextJourneys(IFuncClassesFactory funcClassesFactory, DateTime lastJourneyDepTime) {
			return funcClassesFactory.createFjFindJourneysOnMapParam(getFjAlgId(), getCommonParams().cloneWithDiffTimeAndByArrival(lastJourneyDepTime.plusMinutes(1), false)); 
		}
		
		@Override public FjFindJourneysOnMapParam cloneWithIgnoreLicense(IFuncClassesFactory funcClassesFactory, boolean ignoreLicense) {
			return funcClassesFactory.createFjFindJourneysOnMapParam(getFjAlgId(), getCommonParams().cloneWithIgnoreLicense(ignoreLicense));
		}
		
		@Override public FjFindJourneysOnMapResult createErrResult(ErrCode errCode, String errMessage) {
			// The map error result mirrors the list one: -1 for pathErrorInd and a null journey
			// list.
			return new FjFindJourneysOnMapResult(errCode, errMessage, this, getFjAlgId(), -1, null);
		}
	}
	
	/**
	 * Outcome of a list search. Besides the base error code and message, it keeps the request that
	 * produced it, the algorithm key, the int pathErrorInd and the journeys found.
	 */
	public static class FjFindJourneysResult extends Result {
		
		public static final ApiCreator<FjFindJourneysResult> CREATOR = new ApiCreator<FjFindJourneysResult>() {
	        @Override public FjFindJourneysResult create(ApiDataInput d) {
	            return new FjFindJourneysResult(d);
	        }

	        @Override public FjFindJourneysResult[] newArray(int size) {
	            return new FjFindJourneysResult[size];
	        }
	    };
	    
	    private final FjFindJourneysParam param; 
	    private final FjAlgId fjAlgId;
	    /**
	     * Set to -1 by createErrResult, and to 0 when read from a stream whose result was not
	     * valid.
	     */
	    private final int pathErrorInd;
	    /**
	     * Null in error results built here and in invalid results read back, so callers must check
	     * before iterating.
	     */
	    private final ImmutableList<FjJourney> journeys;
	    
	    public FjFindJourneysResult(ErrCode errCode, String errMessage, FjFindJourneysParam param, FjAlgId fjAlgId, int pathErrorInd, 
	    		ImmutableList<FjJourney> journeys) {
            super(errCode, errMessage);
            this.param = param;
            this.fjAlgId = fjAlgId;
            this.pathErrorInd = pathErrorInd;
            this.journeys = journeys;
        }
        
        /**
         * Reads in save's order: base fields, then request, then key. The index and journeys are
         * read only when isValidResult() is true at this point, after super(d) has run; otherwise
         * 0 and null are filled in, so an error result read back reports 0 where createErrResult
         * put -1.
         */
        public FjFindJourneysResult(ApiDataInput d) {
        	super(d);
        	param = d.readParcelableWithName();            
        	fjAlgId = d.readParcelableWithName();
            if (isValidResult()) {
            	pathErrorInd = d.readInt();
                journeys = d.readImmutableList(FjJourney.CREATOR);
            } else {
            	pathErrorInd = 0;
                journeys = null;
            }
        }

        @Override 
        public void save(ApiDataOutput d, int flags) {
        	super.save(d, flags);
        	d.writeWithName(param, flags);
            d.writeWithName(fjAlgId, flags);
            
            // This condition must come out the same as in the reading constructor, or the reader
            // would expect or skip the index and list and fall out of step with the stream.
            if (isValidResult()) {
            	d.write(pathErrorInd);
                d.write(journeys, flags);
            }
        }

		@Override public FjFindJourneysParam getParam() { return param; }
	    public FjAlgId getFjAlgId() { return fjAlgId; }
		public int getPathErrorInd() { return pathErrorInd; }
	    public ImmutableList<FjJourney> getJourneys() { return journeys; }
	}
	
	/**
	 * Map-search outcome with the same layout and the same conditional serialization as the list
	 * result, holding FjJourneyOnMap entries instead.
	 */
	public static class FjFindJourneysOnMapResult extends Result {
		
		public static final ApiCreator<FjFindJourneysOnMapResult> CREATOR = new ApiCreator<FjFindJourneysOnMapResult>() {
	        @Override public FjFindJourneysOnMapResult create(ApiDataInput d) {
	            return new FjFindJourneysOnMapResult(d);
	        }

	        @Override public FjFindJourneysOnMapResult[] newArray(int size) {
	            return new FjFindJourneysOnMapResult[size];
	        }
	    };
	    
	    private final FjFindJourneysOnMapParam param; 
	    private final FjAlgId fjAlgId;
	    private final int pathErrorInd;
	    private final ImmutableList<FjJourneyOnMap> journeys;	    
	    
		public FjFindJourneysOnMapResult(ErrCode errCode, String errMessage, FjFindJourneysOnMapParam param, FjAlgId fjAlgId, int pathErrorInd,
				ImmutableList<FjJourneyOnMap> journeys) {
            super(errCode, errMessage);
            this.param = param;
            this.fjAlgId = fjAlgId;
            this.pathErrorInd = pathErrorInd;
            this.journeys = journeys;
        }
        
        public FjFindJourneysOnMapResult(ApiDataInput d) {
        	super(d);
        	param = d.readParcelableWithName();        	
        	fjAlgId = d.readParcelableWithName();        	
            // Same rule as the list result: the index and journeys are present in the stream only
            // for a valid result, and otherwise default to 0 and null.
            if (isValidResult()) {
            	pathErrorInd = d.readInt();
                journeys = d.readImmutableList(FjJourneyOnMap.CREATOR);
            } else {
            	pathErrorInd = 0;
                journeys = null;
            }
        }

        @Override 
        public void save(ApiDataOutput d, int flags) {
        	super.save(d, flags);
        	d.writeWithName(param, flags);
            d.writeWithName(fjAlgId, flags);
            
            // This must match the reading constructor's condition so that both sides agree on
            // whether the index and list follow.
            if (isValidResult()) {
            	d.write(pathErrorInd);
                d.write(journeys, flags);
            }
        }

		@Override public FjFindJourneysOnMapParam getParam() { return param; }
	    public FjAlgId getFjAlgId() { return fjAlgId; }
		public int getPathErrorInd() { return pathErrorInd; }
	    public ImmutableList<FjJourneyOnMap> getJourneys() { return journeys; }

	}
	
	/**
	 * Value object with the search settings shared by both request kinds: the path as ordered
	 * place lists, start time, whether that time is an arrival, banned vehicle category ids, the
	 * interchange limit, per-category timing limits, the current location and the license flag.
	 * Its hash is computed once and cached. Each clone method returns a new instance with one or
	 * two settings changed.
	 */
	public static class FjCommonParams extends ApiParcelable
	{
		public static final ApiCreator<FjCommonParams> CREATOR = new ApiCreator<FjCommonParams>() {
	        @Override public FjCommonParams create(ApiDataInput d) {
	            return new FjCommonParams(d);
	        }            
	        @Override public FjCommonParams[] newArray(int size) {
	            return new FjCommonParams[size];
	        }
	    };
	    
		/**
		 * HASHCODE_INVALID marks the hash as not yet computed.
		 */
		private int _hash = EqualsUtils.HASHCODE_INVALID;

		/**
		 * Order matters: equality compares it item by item, and cloneWithSwitchedDir reverses it.
		 */
		private final ImmutableList<FjPlaceList> path;
	    private final DateTime startDateTime;
	    private final boolean byArrival;
	    /**
	     * Written and read with the writeIntegers and readIntegers pair rather than the parcelable
	     * list calls.
	     */
	    private final ImmutableList<Integer> forbiddenVehCatIds;
	    private final int maxInterchanges;
	    /**
	     * Per-ttCatId limits; see FjCommonParamsTtCat.
	     */
	    ImmutableList<FjCommonParamsTtCat> paramsTtCats;
	    /**
	     * cloneWithoutCurrentLocPointAndTime sets this to LocPoint.INVALID.
	     */
	    private final LocPoint currentLocPoint;  
	    private final boolean ignoreLicense;
	    
		
		public FjCommonParams(ImmutableList<FjPlaceList> path, DateTime startDateTime, boolean byArrival, ImmutableList<Integer> forbiddenVehCatIds, int maxInterchanges,
				ImmutableList<FjCommonParamsTtCat> paramsTtCats, LocPoint currentLocPoint, boolean ignoreLicense) {
			this.path = path;
			// Rounded to the minute here, so equality and hash see the rounded time. The stream
			// constructor takes the stored value as it is.
			this.startDateTime = CmnDateTimeUtils.roundToMinute(startDateTime);
			this.byArrival = byArrival;
			this.forbiddenVehCatIds = forbiddenVehCatIds;
			this.maxInterchanges = maxInterchanges;
			this.paramsTtCats = paramsTtCats;
			this.currentLocPoint = currentLocPoint;
			this.ignoreLicense = ignoreLicense;
		}
		
		public FjCommonParams(ApiDataInput d) {
			path = d.readImmutableList(FjPlaceList.CREATOR);
			startDateTime = d.readDateTime();
			byArrival = d.readBoolean();
			forbiddenVehCatIds = d.readIntegers();
			maxInterchanges = d.readInt();
			// Every list field is read with its element CREATOR in the same slot save writes it,
			// between maxInterchanges and the location.
			paramsTtCats = d.readImmutableList(FjCommonParamsTtCat.CREATOR);
			currentLocPoint = d.readObject(LocPoint.CREATOR);
			ignoreLicense = d.readBoolean();
		}

		@Override
		public void save(ApiDataOutput d, int flags) {
			d.write(path, flags);
			d.write(startDateTime);
			d.write(byArrival);
			d.writeIntegers(forbiddenVehCatIds);
			d.write(maxInterchanges);
			d.write(paramsTtCats, flags);
			d.write(currentLocPoint, flags);
			d.write(ignoreLicense);
		}

		public ImmutableList<FjPlaceList> getPath() { return path; }
		public DateTime getStartDateTime() { return startDateTime; }
		public boolean getByArrival() { return byArrival; }
		public ImmutableList<Integer> getForbiddenVehCatIds() { return forbiddenVehCatIds; }
		public int getMaxInterchanges() { return maxInterchanges; }
		public ImmutableList<FjCommonParamsTtCat> getParamsTtCats() { return paramsTtCats; }
		public LocPoint getCurrentLocPoint() { return currentLocPoint; }
		public boolean getIgnoreLicense() { return ignoreLicense; }		
		
		@Override
		public int hashCode() {
			// Computed on the first call and reused afterwards.
			if (_hash == EqualsUtils.HASHCODE_INVALID) {
				int result = 17;
				result = 29*result + EqualsUtils.itemsHashCode(path);
				result = 29*result + EqualsUtils.hashCodeCheckNull(startDateTime);
				result = 29*result + (byArrival? 1 : 0);
				result = 29*result + EqualsUtils.itemsHashCode(forbiddenVehCatIds);
				result = 29*result + maxInterchanges;
				result = 29*result + EqualsUtils.itemsHashCode(paramsTtCats);
				result = 29*result + EqualsUtils.hashCodeCheckNull(currentLocPoint);
				result = 29*result + (ignoreLicense? 1 : 0); 

				// A real hash that happens to equal the "not computed" marker is swapped for
				// HASHCODE_INVALID_REPLACEMENT; otherwise it would be recomputed on every call.
				if (result == EqualsUtils.HASHCODE_INVALID) result = EqualsUtils.HASHCODE_INVALID_REPLACEMENT;
				_hash = result;
			}

			return _hash;
		}

		@Override public boolean equals(Object o) 
		{
			if (this == o) return true;
			FjCommonParams lhs = (o instanceof FjCommonParams ? (FjCommonParams)o : null);
			if (lhs == null) return false;

			// Compares the same eight fields the hash uses, which keeps equal objects hashing
			// alike.
			if (!EqualsUtils.itemsEqual(path, lhs.path)) return false;
			if (!EqualsUtils.equalsCheckNull(startDateTime, lhs.startDateTime)) return false;
			if (byArrival != lhs.byArrival) return false;
			if (!EqualsUtils.itemsEqual(forbiddenVehCatIds, lhs.forbiddenVehCatIds)) return false;
			if (maxInterchanges != lhs.maxInterchanges) return false;
			if (!EqualsUtils.itemsEqual(paramsTtCats, lhs.paramsTtCats)) return false;
			if (!EqualsUtils.equalsCheckNull(currentLocPoint, lhs.currentLocPoint)) return false;
			if (ignoreLicense != lhs.ignoreLicense) return false;

			return true;
		}

		/**
		 * Copies every setting except the license flag.
		 */
		public FjCommonParams cloneWithIgnoreLicense(boolean ignoreLicense) {
			return new FjCommonParams(path, startDateTime, byArrival, forbiddenVehCatIds, maxInterchanges, 
					paramsTtCats, currentLocPoint, ignoreLicense);
		}

		/**
		 * Blanks the settings that vary per call: the time becomes MIN_VALUE_DATE_TIME_UTC, the
		 * location becomes LocPoint.INVALID and ignoreLicense becomes false. Two params that
		 * differ only in those three fields then compare equal.
		 */
		public FjCommonParams cloneWithoutCurrentLocPointAndTime() {
			return new FjCommonParams(path, CmnConstants.MIN_VALUE_DATE_TIME_UTC, byArrival, forbiddenVehCatIds, maxInterchanges, 
					paramsTtCats, LocPoint.INVALID, false);
		}
		/**
		 * Sets location and time from the arguments. Like the clone above, it sets ignoreLicense
		 * to false instead of keeping this instance's value.
		 */
		public FjCommonParams cloneWithCurrentLocPointAndTime(LocPoint currentLocPoint, DateTime startDateTime) {
			return new FjCommonParams(path, startDateTime, byArrival, forbiddenVehCatIds, maxInterchanges, 
					paramsTtCats, currentLocPoint, false);
		}

		/**
		 * Used by the prev and next request clones: a new time and direction, with everything
		 * else, including path order, kept.
		 */
		public FjCommonParams cloneWithDiffTimeAndByArrival(DateTime startDateTime, boolean byArrival) {
			return new FjCommonParams(path, startDateTime, byArrival, forbiddenVehCatIds, maxInterchanges, 
					paramsTtCats, currentLocPoint, ignoreLicense);
		}

		/**
		 * Reverses the list order only; the places inside each FjPlaceList keep their order. For
		 * example, [A, B, C] becomes [C, B, A], and an empty path stays empty.
		 */
		public FjCommonParams cloneWithSwitchedDir() {
			ImmutableList.Builder<FjPlaceList> reversePath = ImmutableList.builder(); 
			for(int i = path.size() - 1; i >= 0; i--)
				reversePath.add(path.get(i));
			return new FjCommonParams(reversePath.build(), startDateTime, byArrival, forbiddenVehCatIds, maxInterchanges, 
					paramsTtCats, currentLocPoint, ignoreLicense);
		}
		
		/**
		 * Replaces the whole path and keeps every other setting.
		 */
		public FjCommonParams clone(ImmutableList<FjPlaceList> newPath) {
			return new FjCommonParams(newPath, startDateTime, byArrival, forbiddenVehCatIds, maxInterchanges, 
					paramsTtCats, currentLocPoint, ignoreLicense);
		}
	}
	
	/**
	 * Timing limits for one ttCatId: a minimum interchange time and two maximum transfer times.
	 * Equality covers all four fields, but ordering uses the id alone.
	 */
	public static class FjCommonParamsTtCat extends ApiParcelable implements Comparable<FjCommonParamsTtCat>
	{
		public static final ApiCreator<FjCommonParamsTtCat> CREATOR = new ApiCreator<FjCommonParamsTtCat>() {
	        @Override public FjCommonParamsTtCat create(ApiDataInput d) {
	            return new FjCommonParamsTtCat(d);
	        }
	        @Override public FjCommonParamsTtCat[] newArray(int size) {
	            return new FjCommonParamsTtCat[size];
	        }
	    };
	    
		private final int ttCatId;
		private final Duration minInterchangeTime;
		private final Duration maxTransferTime;
		private final Duration maxTransferTimeBeginEnd;
		
		public FjCommonParamsTtCat(int ttCatId, Duration minInterchangeTime, Duration maxTransferTime, Duration maxTransferTimeBeginEnd) {
			this.ttCatId = ttCatId;
			this.minInterchangeTime = minInterchangeTime;
			this.maxTransferTime = maxTransferTime;
			this.maxTransferTimeBeginEnd = maxTransferTimeBeginEnd;
		}
		
		public FjCommonParamsTtCat(ApiDataInput d){
			ttCatId = d.readInt();
			// The three durations are read in the order save writes them: interchange, transfer,
			// then transfer at begin and end.
			minInterchangeTime = d.readDuration();
			maxTransferTime = d.readDuration();
			maxTransferTimeBeginEnd = d.readDuration();
		}

		@Override
		public void save(ApiDataOutput d, int flags) {
			d.write(ttCatId);
			d.write(minInterchangeTime);
			d.write(maxTransferTime);
			d.write(maxTransferTimeBeginEnd);
		}

		public int getTtCatId() { return ttCatId; }
		public Duration getMinInterchangeTime() { return minInterchangeTime; }
		public Duration getMaxTransferTime() { return maxTransferTime; }
		public Duration getMaxTransferTimeBeginEnd() { return maxTransferTimeBeginEnd; }

		@Override
		public int hashCode() {
			int result = 17;
			result = 29*result + ttCatId;
			result = 29*result + EqualsUtils.hashCodeCheckNull(minInterchangeTime);
			result = 29*result + EqualsUtils.hashCodeCheckNull(maxTransferTime);
			result = 29*result + EqualsUtils.hashCodeCheckNull(maxTransferTimeBeginEnd);

			return result;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			FjCommonParamsTtCat lhs = (o instanceof FjCommonParamsTtCat ? (FjCommonParamsTtCat)o : null);
			if (lhs == null) return false;

			if (ttCatId != lhs.ttCatId) return false;
			if (!EqualsUtils.equalsCheckNull(minInterchangeTime, lhs.minInterchangeTime)) return false;
			if (!EqualsUtils.equalsCheckNull(maxTransferTime, lhs.maxTransferTime)) return false;
			if (!EqualsUtils.equalsCheckNull(maxTransferTimeBeginEnd, lhs.maxTransferTimeBeginEnd)) return false;

			return true;
		}

		@Override
		public int compareTo(FjCommonParamsTtCat another) {
			// Orders by ttCatId only. Two entries with the same id and different durations compare
			// as 0 while equals is false, so a sorted set or map would keep only one of them.
			if (ttCatId != another.ttCatId) 
				return (ttCatId < another.ttCatId ? -1 : 1);
			return 0;
		}
		
		public boolean hasDefaultValues()
		{
			// True only when all three durations equal MIN_VALUE_DURATION. Each field is
			// dereferenced here, so none may be null.
			return minInterchangeTime.equals(CmnConstants.MIN_VALUE_DURATION) &&
					maxTransferTime.equals(CmnConstants.MIN_VALUE_DURATION) &&
					maxTransferTimeBeginEnd.equals(CmnConstants.MIN_VALUE_DURATION);			
		}		
	}
	
	/**
	 * One step of the request path: a list of place ids plus the isPlaceOfinterchange flag, with a
	 * cached hash like FjCommonParams.
	 */
	public static class FjPlaceList extends ApiParcelable
	{
		public static final ApiCreator<FjPlaceList> CREATOR = new ApiCreator<FjPlaceList>() {
			@Override public FjPlaceList create(ApiDataInput d) {
				return new FjPlaceList(d);
			}
			@Override public FjPlaceList[] newArray(int size) {
				return new FjPlaceList[size];
			}
		};
		
		private int _hash = EqualsUtils.HASHCODE_INVALID;

		private final ImmutableList<IPlaceId> places;
		private final boolean isPlaceOfinterchange;

		public FjPlaceList(ImmutableList<IPlaceId> places, boolean isPlaceOfinterchange) {
			this.places = places;
			this.isPlaceOfinterchange = isPlaceOfinterchange;
		}

		public FjPlaceList(ApiDataInput d) {
			// The place ids are interface-typed, so the list is read with names, mirroring
			// writeWithNames in save.
			places = d.readImmutableListWithNames();
			isPlaceOfinterchange = d.readBoolean();
		}

		@Override
		public void save(ApiDataOutput d, int flags) {
			d.writeWithNames(places, flags);
			d.write(isPlaceOfinterchange);
		}

		public ImmutableList<IPlaceId> getPlaces() { return places; }
		public boolean getIsPlaceOfinterchange() { return isPlaceOfinterchange; }

		@Override
		public int hashCode() {
			// Same cache scheme as FjCommonParams: computed once, and the marker value is never
			// stored as a real hash.
			if (_hash == EqualsUtils.HASHCODE_INVALID) {
				int result = 17;
				result = 29*result + EqualsUtils.itemsHashCode(places);
				result = 29*result + (isPlaceOfinterchange? 1 : 0); 

				if (result == EqualsUtils.HASHCODE_INVALID) result = EqualsUtils.HASHCODE_INVALID_REPLACEMENT;
				_hash = result;
			}

			return _hash;
		}

		@Override public boolean equals(Object o) {
			if (this == o) return true;
			FjPlaceList lhs = (o instanceof FjPlaceList ? (FjPlaceList)o : null);
			if (lhs == null) return false;

			if (!EqualsUtils.itemsEqual(places, lhs.places)) return false;
			if (isPlaceOfinterchange != lhs.isPlaceOfinterchange) return false;

			return true;
		}
	}

	/**
	 * One journey found by a list search: its sections in order, plus a total time span and
	 * distance. The span and distance are passed in by the producer, not derived from the
	 * sections.
	 */
	public static class FjJourney extends ApiParcelable {
		
		public static final ApiCreator<FjJourney> CREATOR = new ApiCreator<FjJourney>() {
	        @Override
	        public FjJourney create(ApiDataInput d) {
	            return new FjJourney(d);
	        }            
	        @Override
	        public FjJourney[] newArray(int size) {
	            return new FjJourney[size];
	        }
	    };
	    
	    /**
	     * Trip sections and transfers share IFjJourneySection, so both kinds sit in this one list
	     * and are read back by name.
	     */
	    private final ImmutableList<IFjJourneySection> sections;
        private final Duration timeSpan;
        private final int distance;
        
        public FjJourney(ImmutableList<IFjJourneySection> sections, Duration timeSpan, int distance) {
        	this.sections = sections;
            this.timeSpan = timeSpan;
            this.distance = distance;
        }
        
        public FjJourney(ApiDataInput d) {
        	sections = d.readImmutableListWithNames();
            timeSpan = d.readDuration();
            distance = d.readInt();
        }

        @Override
        public void save(ApiDataOutput d, int flags) {
        	d.writeWithNames(sections, flags);
            d.write(timeSpan);
            d.write(distance);
        }

        public ImmutableList<IFjJourneySection> getSections() { return sections; }
        public Duration getTimeSpan() { return timeSpan; }
        public int getDistance() { return distance; }
        
        /**
         * Endpoints come from the in side of the first section and the out side of the last. An
         * empty section list makes these throw IndexOutOfBoundsException.
         */
        public IPlace getDepPlace() { return sections.get(0).getInPlace(); }
        public IPlace getArrPlace() { return sections.get(sections.size() - 1).getOutPlace(); }
        
        /**
         * For a journey made of a trip then a transfer, departure is the trip's boarding stop time
         * and arrival is the transfer's out time.
         */
        public DateTime getDepDateTime() { return sections.get(0).getInDateTime(); }
        public DateTime getArrDateTime() { return sections.get(sections.size() - 1).getOutDateTime(); }        
    }
	
	/**
	 * Common view of a journey section: an id plus in and out times and places. FjJourney uses
	 * these to find its endpoints.
	 */
	public static interface IFjJourneySection extends IApiParcelable
	{
		IJourneySectionId getSectionId();

	   	DateTime getInDateTime();
	    DateTime getOutDateTime();
	    IPlace getInPlace();
	    IPlace getOutPlace();
	}
	
	/**
	 * Ride on one trip between two stops. The stops serve as the section's places and carry its
	 * times, so the section stores no times of its own.
	 */
	public static class FjTripSection extends ApiParcelable implements IFjJourneySection {
		
		public static final ApiCreator<FjTripSection> CREATOR = new ApiCreator<FjTripSection>() {
	        @Override
	        public FjTripSection create(ApiDataInput d) {
	            return new FjTripSection(d);
	        }            
	        @Override
	        public FjTripSection[] newArray(int size) {
	            return new FjTripSection[size];
	        }
	    };
	    
	    private final TripSectionId tripSectionId;
	    private final String name;
	    private final TripNameStyle style;
	    private final FjTripStop inStop;
	    private final FjTripStop outStop;
	    private final ImmutableList<Note> symbolNotes;
	    private final IDelaySpec delaySpec;
	    private final String inmiteSmsTicketArea;
	    
	    public FjTripSection(TripSectionId tripSectionId, String name, TripNameStyle style, FjTripStop inStop, FjTripStop outStop, ImmutableList<Note> symbolNotes,
	    		IDelaySpec delaySpec, String inmiteSmsTicketArea) {
	    	this.tripSectionId = tripSectionId;
            this.name = name;
            this.style = style;
            this.inStop = inStop;
            this.outStop = outStop;
            this.symbolNotes = symbolNotes;
            this.delaySpec = delaySpec;
            this.inmiteSmsTicketArea = inmiteSmsTicketArea;
        }
	    
	    public FjTripSection(ApiDataInput d) {
	    	tripSectionId = d.readObject(TripSectionId.CREATOR);
            name = d.readString();
            style = d.readObject(TripNameStyle.CREATOR);
            inStop = d.readObject(FjTripStop.CREATOR);
            outStop = d.readObject(FjTripStop.CREATOR);
            symbolNotes = d.readImmutableList(Note.CREATOR);
            // delaySpec alone uses the Opt read and write pair, and it must stay in this slot to
            // match writeOptWithName in save.
            delaySpec = d.readOptParcelableWithName();
            inmiteSmsTicketArea = d.readString();
        }

        @Override
        public void save(ApiDataOutput d, int flags) {
            d.write(tripSectionId, flags);
            d.write(name);
            d.write(style, flags);
            d.write(inStop, flags);
            d.write(outStop, flags);
            d.write(symbolNotes, flags);
            d.writeOptWithName(delaySpec, flags);
            d.write(inmiteSmsTicketArea);
        }

        public TripSectionId getTripSectionId() { return tripSectionId; }
        public String getName() { return name; }
        public TripNameStyle getStyle() { return style; }
        public FjTripStop getInStop() { return inStop; }
        public FjTripStop getOutStop() { return outStop; }
        public ImmutableList<Note> getSymbolNotes() { return symbolNotes; }
        public IDelaySpec getDelaySpec() { return delaySpec; }
		public String getInmiteSmsTicketArea() { return inmiteSmsTicketArea; }
		
		/**
		 * The TripSectionId serves as the section id.
		 */
		@Override
		public IJourneySectionId getSectionId() { return tripSectionId; }

		/**
		 * The in and out times are the times stored in the boarding and alighting stops.
		 */
		@Override
		public DateTime getInDateTime() { return inStop.getDateTime(); }

		@Override
		public DateTime getOutDateTime() { return outStop.getDateTime(); }

		@Override
		public IPlace getInPlace() { return inStop; }

		@Override
		public IPlace getOutPlace() { return outStop; }
    }
	
	/**
	 * A trip stop seen as a place: a GroupPoiId, a display name and the trip's time at that stop.
	 */
	public static class FjTripStop extends ApiParcelable implements IPlace {

		public static final ApiCreator<FjTripStop> CREATOR = new ApiCreator<FjTripStop>() {
	        @Override
	        public FjTripStop create(ApiDataInput d) {
	            return new FjTripStop(d);
	        }            
	        @Override
	        public FjTripStop[] newArray(int size) {
	            return new FjTripStop[size];
	        }
	    };
	    
	   	private final GroupPoiId groupPoiId;
	    private final String name;
	    private final DateTime dateTime;
	    
	    public FjTripStop(GroupPoiId groupPoiId, String name, DateTime dateTime) {
	    	this.groupPoiId = groupPoiId;
            this.name = name;
            this.dateTime = dateTime;
        }
	    
	    public FjTripStop(ApiDataInput d) {
	    	// GroupPoiId is concrete, so it is read and written directly without a name; it must
	    	// stay first to match save.
	    	groupPoiId = new GroupPoiId(d);
            name = d.readString();
            dateTime = d.readDateTime();
        }

        @Override
        public void save(ApiDataOutput d, int flags) {
            groupPoiId.save(d, flags);
            d.write(name);
            d.write(dateTime);
        }

        public GroupPoiId getGroupPoiId() { return groupPoiId; }
        public String getName() { return name; }
        public DateTime getDateTime() {	return dateTime; }
		
		@Override
		public IPlaceId getPlaceId() { return groupPoiId; }

		/**
		 * Returns the stored name whatever context is passed.
		 */
		@Override
		public String getName(IContext context) { return name; }
    }
	
	/**
	 * Map variant of a trip section: id, name, style, notes and ticket area only, with no stops,
	 * times or delay. The journey-level places and times in FjJourneyOnMap carry that information
	 * instead.
	 */
	public static class FjTripSectionOnMap extends ApiParcelable implements IFjJourneySectionOnMap {
		
		public static final ApiCreator<FjTripSectionOnMap> CREATOR = new ApiCreator<FjTripSectionOnMap>() {
	        @Override
	        public FjTripSectionOnMap create(ApiDataInput d) {
	            return new FjTripSectionOnMap(d);
	        }            
	        @Override
	        public FjTripSectionOnMap[] newArray(int size) {
	            return new FjTripSectionOnMap[size];
	        }
	    };
	    
	    private final TripSectionId tripSectionId;
	    private final String name;
	    private final TripNameStyle style;
	    private final ImmutableList<Note> symbolNotes;
	    private final String inmiteSmsTicketArea;
	    
	    public FjTripSectionOnMap(TripSectionId tripSectionId, String name, TripNameStyle style, ImmutableList<Note> symbolNotes, String inmiteSmsTicketArea) {
	    	this.tripSectionId = tripSectionId;
            this.name = name;
            this.style = style;
            this.symbolNotes = symbolNotes;
            this.inmiteSmsTicketArea = inmiteSmsTicketArea;
        }
	    
	    public FjTripSectionOnMap(ApiDataInput d) {
	    	tripSectionId = d.readObject(TripSectionId.CREATOR);
            name = d.readString();
            style = d.readObject(TripNameStyle.CREATOR);
            symbolNotes = d.readImmutableList(Note.CREATOR);
            inmiteSmsTicketArea = d.readString();
        }

		@Override
        public void save(ApiDataOutput d, int flags) {
            d.write(tripSectionId, flags);
            d.write(name);
            d.write(style, flags);
            d.write(symbolNotes, flags);
            d.write(inmiteSmsTicketArea);
        }

        public TripSectionId getTripSectionId() { return tripSectionId; }
        public String getName() { return name; }
        public TripNameStyle getStyle() { return style; }
        public ImmutableList<Note> getSymbolNotes() { return symbolNotes; }
		public String getInmiteSmsTicketArea() { return inmiteSmsTicketArea; }
		
		@Override
		public IJourneySectionId getSectionId() { return tripSectionId; }
    }
	
	/**
	 * Map sections expose only an id, so anything that needs times or places must read them from
	 * the enclosing FjJourneyOnMap.
	 */
	public static interface IFjJourneySectionOnMap extends IApiParcelable
	{
		IJourneySectionId getSectionId();
	}
	
	/**
	 * Transfer between two places with locations, usable in both list and map journeys. It serves
	 * as its own section id and section detail, and holds in and out times, a separately given
	 * time span and distance, a line of intermediate points, and an isAccurate flag.
	 */
	public static class FjTransfer extends ApiParcelable implements IFjJourneySection, IFjJourneySectionOnMap, IJourneySectionId, IJourneySectionDetail {
		
		public static final ApiCreator<FjTransfer> CREATOR = new ApiCreator<FjTransfer>() {
	        @Override
	        public FjTransfer create(ApiDataInput d) {
	            return new FjTransfer(d);
	        }            
	        @Override
	        public FjTransfer[] newArray(int size) {
	            return new FjTransfer[size];
	        }
	    };
	    
	    private final IFjTransferPlace inPlace;
	    private final IFjTransferPlace outPlace;
	    private final DateTime inDateTime;
	    private final DateTime outDateTime;
        /**
         * Stored apart from the in and out times and not checked against their difference; clone
         * changes it without touching the times.
         */
        private final Duration timeSpan;
        private final int distance;
        private final ImmutableList<LocPoint> intermLine;
        private final boolean isAccurate;
        
        public FjTransfer(IFjTransferPlace inPlace, IFjTransferPlace outPlace, DateTime inDateTime, DateTime outDateTime, Duration timeSpan, int distance,
        		ImmutableList<LocPoint> intermLine, boolean isAccurate) {
        	this.inPlace = inPlace;
        	this.outPlace = outPlace;
            this.inDateTime = inDateTime;
            this.outDateTime = outDateTime;
            this.timeSpan = timeSpan;
            this.distance = distance;
            this.intermLine = intermLine;
            this.isAccurate = isAccurate;
        }
        
        public FjTransfer(ApiDataInput d) {
        	// Both places are interface-typed and read by name, in the order save writes them.
        	inPlace = d.readParcelableWithName();
        	outPlace = d.readParcelableWithName();
            inDateTime = d.readDateTime();
            outDateTime = d.readDateTime();
            timeSpan = d.readDuration();
            distance = d.readInt();
            intermLine = d.readImmutableList(LocPoint.CREATOR);
            isAccurate = d.readBoolean();
        }

        @Override
        public void save(ApiDataOutput d, int flags) {
        	d.writeWithName(inPlace, flags);
        	d.writeWithName(outPlace, flags);
        	d.write(inDateTime);
            d.write(outDateTime);
            d.write(timeSpan);
            d.write(distance);
            d.write(intermLine, flags);
            d.write(isAccurate);
        }

        public IFjTransferPlace getInPlace() { return inPlace; }
        public IFjTransferPlace getOutPlace() { return outPlace; }
        public DateTime getInDateTime() { return inDateTime; }
        public DateTime getOutDateTime() { return outDateTime; }
        public Duration getTimeSpan() { return timeSpan; }
        public int getDistance() { return distance; }
        public ImmutableList<LocPoint> getIntermLine() { return intermLine; }
        public boolean getIsAccurate() { return isAccurate; }
		
		@Override
		public IJourneySectionId getSectionId() { return this; }
    
		// Transfers carry no symbol notes
		@Override
		public void addSymbolNotes(ArrayList<Note> notes) { 
		}
		
		/**
		 * Replaces duration, distance and the point line. Places, in and out times and isAccurate
		 * are copied unchanged, so the times can disagree with the new duration.
		 */
		public FjTransfer clone(Duration duration, int distance, ImmutableList<LocPoint> intermLine) {
			return new FjTransfer(inPlace, outPlace, inDateTime, outDateTime, duration, distance, intermLine, isAccurate);
		}
	}
	
	/**
	 * Places a transfer can start or end at; adds nothing to IPlaceWithLoc.
	 */
	public static interface IFjTransferPlace extends IPlaceWithLoc
	{
	}
	
	/**
	 * Transfer endpoint with a place id, a display name and a fixed location.
	 */
	public static class FjTransferPlace extends ApiParcelable implements IFjTransferPlace {
		
		public static final ApiCreator<FjTransferPlace> CREATOR = new ApiCreator<FjTransferPlace>() {
	        @Override
	        public FjTransferPlace create(ApiDataInput d) {
	            return new FjTransferPlace(d);
	        }            
	        @Override
	        public FjTransferPlace[] newArray(int size) {
	            return new FjTransferPlace[size];
	        }
	    };
	    
	    private final IPlaceId placeId;
	    private final String name;
	    private final LocPoint locPoint;
	    
	    public FjTransferPlace(IPlaceId placeId, String name, LocPoint locPoint) {
	    	this.placeId = placeId;
            this.name = name;
            this.locPoint = locPoint;
        }
	    
	    public FjTransferPlace(ApiDataInput d) {
	    	placeId = d.readParcelableWithName();
            name = d.readString();
            // LocPoint is concrete and is read by its constructor; save writes it directly to
            // match.
            locPoint = new LocPoint(d);
        }

        @Override
        public void save(ApiDataOutput d, int flags) {
            d.writeWithName(placeId, flags);
            d.write(name);
            locPoint.save(d, flags);
        }

        public IPlaceId getPlaceId() { return placeId; }
        public String getName() { return name; }
        public LocPoint getLocPoint() {	return locPoint; }
		
		@Override
		public LocPoint getLocPoint(LocPoint currentLocPoint) { return locPoint; }
		
		@Override
		public String getName(IContext context) { return name; }
    }
	
	/**
	 * A journey as shown on a map. The sections give only ids and display data, so endpoints,
	 * times, total span, distance and the time spent in transfers are stored on the journey
	 * itself.
	 */
	public static class FjJourneyOnMap extends ApiParcelable {
		
		public static final ApiCreator<FjJourneyOnMap> CREATOR = new ApiCreator<FjJourneyOnMap>() {
	        @Override public FjJourneyOnMap create(ApiDataInput d) {
	            return new FjJourneyOnMap(d);
	        }            
	        @Override public FjJourneyOnMap[] newArray(int size) {
	            return new FjJourneyOnMap[size];
	        }
	    };
	    
	    private final ImmutableList<IFjJourneySectionOnMap> sections;
        private final DateTime inDateTime;
        private final DateTime outDateTime;
        private final IPlace inPlace;
        private final IPlace outPlace;
        private final Duration timeSpan;
        private final int distance;
        /**
         * Separate from timeSpan; the producer supplies both values.
         */
        private final Duration transfersTimeSpan;
        
        public FjJourneyOnMap(ImmutableList<IFjJourneySectionOnMap> sections, DateTime inDateTime, DateTime outDateTime, IPlace inPlace, IPlace outPlace, 
        		Duration timeSpan, int distance, Duration transfersTimeSpan) {
        	this.sections = sections;
        	this.inDateTime = inDateTime;
        	this.outDateTime = outDateTime;
            this.inPlace = inPlace;
            this.outPlace = outPlace;
            this.timeSpan = timeSpan;
            this.distance = distance;
            this.transfersTimeSpan = transfersTimeSpan;
        }
        
        public FjJourneyOnMap(ApiDataInput d) {
        	// The sections are interface-typed and read with names; the remaining fields follow in
        	// save's order.
        	sections = d.readImmutableListWithNames();
        	inDateTime = d.readDateTime();
        	outDateTime = d.readDateTime();
            inPlace = d.readParcelableWithName();
            outPlace = d.readParcelableWithName();
            timeSpan = d.readDuration();
            distance = d.readInt();
            transfersTimeSpan = d.readDuration();
        }

        @Override
        public void save(ApiDataOutput d, int flags) {
        	d.writeWithNames(sections, flags);
        	d.write(inDateTime);
            d.write(outDateTime);
            d.writeWithName(inPlace, flags);
            d.writeWithName(outPlace, flags);
            d.write(timeSpan);
            d.write(distance);
            d.write(transfersTimeSpan);
        }

        public ImmutableList<IFjJourneySectionOnMap> getSections() { return sections; }
        public DateTime getInDateTime() { return inDateTime; }
        public DateTime getOutDateTime() { return outDateTime; }
        public IPlace getInPlace() { return inPlace; }
        public IPlace getOutPlace() { return outPlace; }
        public Duration getTimeSpan() { return timeSpan; }
        public int getDistance() { return distance; }
        public Duration getTransfersTimeSpan() { return transfersTimeSpan; }
    }
}
