/*
 * Defines the serializable request and result objects for departure lookups: a stop-with-transfer
 * record, two abstract departure requests that add lists of such records to their base requests,
 * and a stops-around request with its result. Each type writes its fields to an ApiDataOutput in
 * save and reads them back in a constructor taking ApiDataInput, so both must handle the same
 * fields in the same order. The request and record types define value equality and hashing over
 * their stored fields, and the two list-carrying requests cache their hash. A stops-around request
 * builds its own error result, which carries the request and no stop list.
 */
package com.bellenor.tt.cg.an.cmx;

import com.bellenor.tt.cg.an.cmn.CmnClasses.IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdAlgId;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdFindDeparturesParam;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdGetStopPreviewsParam;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdVehStopDirId;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.ErrCode;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.Param;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.Result;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IStopWithTransfer;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiCreator;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiParcelable;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataInput;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.cg.an.lib.location.LocPoint;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class CmxFindDeparturesAlg
{

	/**
	 * Immutable record of a stop, made of identifiers, a region flag, a priority and a location,
	 * plus a time span, distance and accuracy flag that clone can replace while the rest stays the
	 * same. Records compare by value, so two built from the same data are equal and hash alike.
	 */
	public static class FdStopWithTransfer extends ApiParcelable implements IStopWithTransfer
	{
		private final String stopWithTransferId;
		private final String ttIdent;
		private final String ttIdentGroup;
		private final boolean outsidePrimRegion;
		private final int stopPriority;
		private final LocPoint locPoint;
		private final Duration timeSpan;
		private final int distance;
		private final boolean isAccurate;
		
		/**
		 * Rebuilds instances through the ApiDataInput constructor, and newArray gives readers a
		 * typed array of the requested size.
		 */
		public static final ApiCreator<FdStopWithTransfer> CREATOR = new ApiCreator<FdStopWithTransfer>() {
			public FdStopWithTransfer create(ApiDataInput s) { return new FdStopWithTransfer(s); }
			public FdStopWithTransfer[] newArray(int size) {return new FdStopWithTransfer[size];};
		};
		
		public FdStopWithTransfer(String stopWithTransferId, String ttIdent, String ttIdentGroup, boolean outsidePrimRegion,
				int stopPriority, LocPoint locPoint, Duration timeSpan, int distance, boolean isAccurate)
		{
			this.stopWithTransferId = stopWithTransferId;
			this.ttIdent = ttIdent;
			this.ttIdentGroup = ttIdentGroup;
			this.outsidePrimRegion = outsidePrimRegion;
			this.stopPriority = stopPriority;
			this.locPoint = locPoint;
			this.timeSpan = timeSpan;
			this.distance = distance;
			this.isAccurate = isAccurate;
		}
		
		/**
		 * Reads fields in exactly the order save writes them: three strings, a boolean, an int,
		 * the nested LocPoint, a Duration, an int and a boolean. Reordering either side misaligns
		 * every later field.
		 */
		public FdStopWithTransfer(ApiDataInput src)
		{
			this.stopWithTransferId = src.readString();
			this.ttIdent = src.readString();
			this.ttIdentGroup = src.readString();
			this.outsidePrimRegion = src.readBoolean();
			this.stopPriority = src.readInt();
			this.locPoint = src.readObject(LocPoint.CREATOR);
			this.timeSpan = src.readDuration();
			this.distance = src.readInt();
			this.isAccurate = src.readBoolean();
		}

		public void save(ApiDataOutput dest, int flags)
		{
			dest.write(this.stopWithTransferId);
			dest.write(this.ttIdent);
			dest.write(this.ttIdentGroup);
			dest.write(this.outsidePrimRegion);
			dest.write(this.stopPriority);
			// The location is written as a nested object with the caller's flags and is read back
			// through LocPoint.CREATOR.
			dest.write(locPoint, flags);
			dest.write(this.timeSpan);
			dest.write(this.distance);
			dest.write(this.isAccurate);
		}

		public String getStopWithTransferId() { return stopWithTransferId; }
		public String getTtIdent() { return ttIdent; }
		public String getTtIdentGroup() { return ttIdentGroup; }
		public boolean getOutsidePrimRegion() { return outsidePrimRegion; }
		public int getStopPriority() { return stopPriority; }
		public LocPoint getLocPoint() { return locPoint; }
		public Duration getTimeSpan() { return timeSpan; }
		public int getDistance() { return distance; }
		public boolean getIsAccurate() { return isAccurate; }

		@Override
		public int hashCode() {
			// Folds each field into the running value by multiplying by 29 and adding the field's
			// hash, with booleans counting as 1 or 0, and int overflow simply wraps. For example,
			// two records that differ only by 1 in distance end 29 apart, because only
			// isAccurate's step follows distance.
			int hash = 17;
			hash = hash * 29 + EqualsUtils.hashCodeCheckNull(stopWithTransferId);
			hash = hash * 29 + EqualsUtils.hashCodeCheckNull(ttIdent);
			hash = hash * 29 + EqualsUtils.hashCodeCheckNull(ttIdentGroup);
			hash = hash * 29 + (outsidePrimRegion ? 1 : 0);
			hash = hash * 29 + stopPriority;
			hash = hash * 29 + EqualsUtils.hashCodeCheckNull(locPoint);
			hash = hash * 29 + EqualsUtils.hashCodeCheckNull(timeSpan);
			hash = hash * 29 + distance;
			hash = hash * 29 + (isAccurate ? 1 : 0);
			return hash;
		}
		
		@Override 
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof FdStopWithTransfer)) return false;
			FdStopWithTransfer lhs = (FdStopWithTransfer)o;
			if (lhs == null || 
					!EqualsUtils.equalsCheckNull(this.stopWithTransferId, lhs.stopWithTransferId) ||
					!EqualsUtils.equalsCheckNull(this.ttIdent, lhs.ttIdent) ||
					!EqualsUtils.equalsCheckNull(this.ttIdentGroup, lhs.ttIdentGroup) ||
					this.outsidePrimRegion != lhs.outsidePrimRegion ||
					this.stopPriority != lhs.stopPriority ||
					!EqualsUtils.equalsCheckNull(this.locPoint, lhs.locPoint) ||
					!EqualsUtils.equalsCheckNull(this.timeSpan, lhs.timeSpan) ||
					this.distance != lhs.distance ||
					this.isAccurate != lhs.isAccurate)
				return false;
			return true;
		}

		/**
		 * Returns a new record that keeps the identifiers, region flag, priority and location but
		 * takes the given time span, distance and accuracy flag. The receiver is left unchanged
		 * because all its fields are final.
		 */
		@Override
		public FdStopWithTransfer clone(Duration timeSpan, int distance, boolean isAccurate) {
			return new FdStopWithTransfer(stopWithTransferId, ttIdent, ttIdentGroup, outsidePrimRegion,
					stopPriority, locPoint, timeSpan, distance, isAccurate);
		}
	}

	/**
	 * Adds two lists of stop-with-transfer records to the base departure request. They are
	 * serialized after the base fields and are included in equality and hashing.
	 */
	public static abstract class FdFindDepartures2Param extends FdFindDeparturesParam
	{
		private final ImmutableList<FdStopWithTransfer> stopWithTransfers;
		private final ImmutableList<FdStopWithTransfer> dirStopWithTransfers;
		/**
		 * Lazily filled hash cache, where HASHCODE_INVALID means not yet computed.
		 */
		private int _hash = EqualsUtils.HASHCODE_INVALID;
		
		public FdFindDepartures2Param(FdAlgId algId, IPlaceId place, IPlaceId dir,
				LocPoint currentLocPoint, DateTime firstDepartureTime, boolean arrivals, boolean fastest, 
				FdVehStopDirId vehStopDirId, boolean verticallyByTrains, ImmutableList<FdStopWithTransfer> stopWithTransfers,
				ImmutableList<FdStopWithTransfer> dirStopWithTransfer)
		{
			super(algId, place, dir, currentLocPoint, firstDepartureTime, arrivals, fastest, vehStopDirId, verticallyByTrains);
			this.stopWithTransfers = stopWithTransfers;
			this.dirStopWithTransfers = dirStopWithTransfer;
		}
		
		/**
		 * Must read in save's order: the base fields first through the super constructor, then
		 * stopWithTransfers, then dirStopWithTransfers.
		 */
		public FdFindDepartures2Param(ApiDataInput src)
		{
			super(src);
			this.stopWithTransfers = src.readImmutableList(FdStopWithTransfer.CREATOR);
			this.dirStopWithTransfers = src.readImmutableList(FdStopWithTransfer.CREATOR);
		}

		public void save(ApiDataOutput dest, int flags)
		{
			super.save(dest, flags);
			dest.write(stopWithTransfers, flags);
			dest.write(dirStopWithTransfers, flags);
		}
		
		public ImmutableList<FdStopWithTransfer> getStopWithTransfers() { return stopWithTransfers; }

		public ImmutableList<FdStopWithTransfer> getDirStopWithTransfers() { return dirStopWithTransfers; }
		
		@Override
		public int hashCode()
		{
			// Computes the hash once and stores it. If the computed value happens to equal the
			// sentinel it is swapped for HASHCODE_INVALID_REPLACEMENT, because otherwise the cache
			// would look empty and the hash would be recomputed on every call.
			if (_hash == EqualsUtils.HASHCODE_INVALID)
			{
				int hash = super.hashCode();
				hash = hash * 29 + EqualsUtils.itemsHashCode(stopWithTransfers);
				hash = hash * 29 + EqualsUtils.itemsHashCode(dirStopWithTransfers);
				
				if (hash == EqualsUtils.HASHCODE_INVALID)
					hash = EqualsUtils.HASHCODE_INVALID_REPLACEMENT;
				_hash = hash;
			}
			return _hash;
		}
		
		@Override 
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof FdFindDepartures2Param)) return false;
			FdFindDepartures2Param lhs = (FdFindDepartures2Param)o;
			// Base fields are checked first by super.equals, then both lists through itemsEqual,
			// which pairs with itemsHashCode in hashCode.
			if (!super.equals(lhs) ||
					!EqualsUtils.itemsEqual(this.stopWithTransfers, lhs.stopWithTransfers) || 
					!EqualsUtils.itemsEqual(this.dirStopWithTransfers, lhs.dirStopWithTransfers))
				return false;
			
			return true;
		}
	}

	/**
	 * Stop-preview counterpart of FdFindDepartures2Param: it appends the same two lists,
	 * serializes them in the same order after the base fields and uses the same cached hash
	 * scheme.
	 */
	public static abstract class FdGetStopPreviews2Param extends FdGetStopPreviewsParam
	{
		private final ImmutableList<FdStopWithTransfer> stopWithTransfers;
		private final ImmutableList<FdStopWithTransfer> dirStopWithTransfers;
		private int _hash = EqualsUtils.HASHCODE_INVALID;
		
		public FdGetStopPreviews2Param(FdAlgId algId, IPlaceId place, IPlaceId dir,
				LocPoint currentLocPoint, DateTime firstDepartureTime, boolean arrivals, boolean group, int stopPreviewsPageInd,
				ImmutableList<FdStopWithTransfer> stopWithTransfers, ImmutableList<FdStopWithTransfer> dirStopWithTransfers)
		{
			super(algId, place, dir, currentLocPoint, firstDepartureTime, arrivals, group, stopPreviewsPageInd);
			this.stopWithTransfers = stopWithTransfers;
			this.dirStopWithTransfers = dirStopWithTransfers;
		}
		
		public FdGetStopPreviews2Param(ApiDataInput src)
		{
			super(src);
			this.stopWithTransfers = src.readImmutableList(FdStopWithTransfer.CREATOR);
			this.dirStopWithTransfers = src.readImmutableList(FdStopWithTransfer.CREATOR);
		}

		public void save(ApiDataOutput dest, int flags)
		{
			super.save(dest, flags);
			dest.write(stopWithTransfers, flags);
			dest.write(dirStopWithTransfers, flags);
		}
		
		public ImmutableList<FdStopWithTransfer> getStopWithTransfers() { return stopWithTransfers; }

		public ImmutableList<FdStopWithTransfer> getDirStopWithTransfers() { return dirStopWithTransfers; }
		
		@Override
		public int hashCode()
		{
			// Same sentinel handling as in FdFindDepartures2Param: a computed value equal to
			// HASHCODE_INVALID is replaced so that the cache registers as filled.
			if (_hash == EqualsUtils.HASHCODE_INVALID)
			{
				int hash = super.hashCode();
				hash = hash * 29 + EqualsUtils.itemsHashCode(stopWithTransfers);
				hash = hash * 29 + EqualsUtils.itemsHashCode(dirStopWithTransfers);
				
				if (hash == EqualsUtils.HASHCODE_INVALID)
					hash = EqualsUtils.HASHCODE_INVALID_REPLACEMENT;
				_hash = hash;
			}
			return _hash;
		}
		
		@Override 
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof FdGetStopPreviews2Param)) return false;
			FdGetStopPreviews2Param lhs = (FdGetStopPreviews2Param)o;
			if (!super.equals(lhs) ||
					!EqualsUtils.itemsEqual(this.stopWithTransfers, lhs.stopWithTransfers) || 
					!EqualsUtils.itemsEqual(this.dirStopWithTransfers, lhs.dirStopWithTransfers))
				return false;
			
			return true;
		}
	}

	/**
	 * Result of a stops-around request. It carries the request that produced it and, only when the
	 * result is valid, the list of stops found.
	 */
	public static class FdFindStopsAroundResult extends Result
	{
		private final FdFindStopsAroundParam param;
		private final ImmutableList<FdStopWithTransfer> stopWithTransfers;
		
		public static final ApiCreator<FdFindStopsAroundResult> CREATOR = new ApiCreator<FdFindStopsAroundResult>() {
			public FdFindStopsAroundResult create(ApiDataInput s) { return new FdFindStopsAroundResult(s); }
			public FdFindStopsAroundResult[] newArray(int size) {return new FdFindStopsAroundResult[size];};
		};
	
		public FdFindStopsAroundResult(ErrCode errCode, String errText, FdFindStopsAroundParam param, ImmutableList<FdStopWithTransfer> stopWithTransfers)
		{
			super(errCode, errText);
			this.param = param;
			this.stopWithTransfers = stopWithTransfers;
		}
		
		public FdFindStopsAroundResult(ApiDataInput src)
		{
			super(src);
			// The request is read with its name and cast, matching writeWithName in save. A stream
			// holding a different Param type would fail this cast with a ClassCastException.
			this.param = (FdFindStopsAroundParam)src.readParcelableWithName();

			// The list is present in the stream only when the result is valid, mirroring save.
			// Otherwise the field stays null and getStopWithTransfers returns null.
			if (isValidResult())
			{
				this.stopWithTransfers = src.readImmutableList(FdStopWithTransfer.CREATOR);
			}
			else
			{
				this.stopWithTransfers = null;
			}
		}
		
		public void save(ApiDataOutput dest, int flags)
		{
			super.save(dest, flags);
			dest.writeWithName(param, flags);
			
			// Skipping the list for an invalid result keeps save in step with the reading
			// constructor, which reads a list only under the same check.
			if (isValidResult())
			{
				dest.write(stopWithTransfers, flags);
			}
		}
		
		@Override
		public FdFindStopsAroundParam getParam() { return param; }
		
		public ImmutableList<FdStopWithTransfer> getStopWithTransfers() { return stopWithTransfers; }
	}
	
	/**
	 * Abstract request made of a group, a place, the current location and a departures flag. All
	 * its fields are final and its hash is computed on every call rather than cached.
	 */
	public static abstract class FdFindStopsAroundParam extends Param
	{
		private final IGroupId groupId;
		private final IPlaceId placeId;
		private final LocPoint currentLocPoint;
		private final boolean departs;
		
		public FdFindStopsAroundParam(IGroupId groupId, IPlaceId placeId, LocPoint currentLocPoint, boolean departs)
		{
			this.groupId = groupId;
			this.placeId = placeId;
			this.currentLocPoint = currentLocPoint;
			this.departs = departs;
		}

		public FdFindStopsAroundParam(ApiDataInput src)
		{
			// Group and place are read by name and cast to their interfaces, matching
			// writeWithName in save, and the LocPoint and flag follow in that order.
			this.groupId = (IGroupId)src.readParcelableWithName();
			this.placeId = (IPlaceId)src.readParcelableWithName();
			this.currentLocPoint = src.readObject(LocPoint.CREATOR);
			this.departs = src.readBoolean();
		}
		
		@Override
		public void save(ApiDataOutput dest, int flags)
		{
			dest.writeWithName(groupId, flags);
			dest.writeWithName(placeId, flags);
			dest.write(currentLocPoint, flags);
			dest.write(departs);
		}
		
		public IGroupId getGroupId() { return groupId; }
		public IPlaceId getPlaceId() { return placeId; }
		public LocPoint getCurrentLocPoint() { return currentLocPoint; }
		public boolean getDeparts() { return departs; }
		
		@Override 
		public int hashCode() {
			// Starts at 17 and folds in each field as hash * 29 + fieldHash. Departs is the last
			// step and adds 1 or 0, so toggling departs alone shifts the result by exactly 1.
			int hash = 17;
			hash =  hash * 29 + EqualsUtils.hashCodeCheckNull(groupId);
			hash =  hash * 29 + EqualsUtils.hashCodeCheckNull(placeId);
			hash =  hash * 29 + EqualsUtils.hashCodeCheckNull(currentLocPoint);
			hash =  hash * 29 + (departs ? 1 : 0);
			return hash;
		}
		
		@Override 
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof FdFindStopsAroundParam)) return false;
			FdFindStopsAroundParam lhs = (FdFindStopsAroundParam)o;

			if (lhs == null || 
					!EqualsUtils.equalsCheckNull(this.groupId, lhs.groupId) ||
					!EqualsUtils.equalsCheckNull(this.placeId, lhs.placeId) ||
					!EqualsUtils.equalsCheckNull(this.currentLocPoint, lhs.currentLocPoint) ||
					this.departs != lhs.departs)
				return false;
			return true;
		}
		
		@Override
		public FdFindStopsAroundResult createErrResult(ErrCode errCode, String errText)
		{
			return new FdFindStopsAroundResult(errCode, errText, this, null);
		}
	}

}
