/*
 * Defines the serialized request, key and response types for fetching the places inside a map
 * viewport. A PmGetPlacesOnMapParam bundles a PmAlgId (group plus custom places) with the
 * south-west and north-east corner points and a zoom level. Its createErrResult wraps that same
 * param into a PmGetPlacesOnMapResult with no place list. Every type's save writes fields in
 * exactly the order its ApiDataInput constructor reads them, so the two must always be edited
 * together.
 */
package com.bellenor.tt.cg.an.cmn;

import static com.bellenor.tt.cg.an.lib.utils.EqualsUtils.HASHCODE_INVALID;
import static com.bellenor.tt.cg.an.lib.utils.EqualsUtils.HASHCODE_INVALID_REPLACEMENT;
import static com.bellenor.tt.cg.an.lib.utils.EqualsUtils.equalsCheckNull;
import static com.bellenor.tt.cg.an.lib.utils.EqualsUtils.hashCodeCheckNull;
import static com.bellenor.tt.cg.an.lib.utils.EqualsUtils.itemsEqual;
import static com.bellenor.tt.cg.an.lib.utils.EqualsUtils.itemsHashCode;

import com.bellenor.tt.cg.an.cmn.CmnClasses.IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.ErrCode;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.ICustomPlace;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceDesc;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiCreator;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiParcelable;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataInput;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.cg.an.lib.location.LocPoint;
import com.google.common.collect.ImmutableList;

public class CmnPlacesOnMapAlg {
	
	/**
	 * Echoes the request param back beside the returned places, so a receiver can match a response
	 * to the viewport and key it asked for.
	 */
	public static class PmGetPlacesOnMapResult extends CmnFuncBase.Result {
		public static final ApiCreator<PmGetPlacesOnMapResult> CREATOR = new ApiCreator<PmGetPlacesOnMapResult>() {
			@Override public PmGetPlacesOnMapResult create(ApiDataInput d) { return new PmGetPlacesOnMapResult(d); }
			@Override public PmGetPlacesOnMapResult[] newArray(int size) { return new PmGetPlacesOnMapResult[size]; }
		};
		
		private final PmGetPlacesOnMapParam param;
		private final ImmutableList<IPlaceDesc> places;
		
		public PmGetPlacesOnMapResult(ErrCode errCode, String errMessage, PmGetPlacesOnMapParam param, ImmutableList<IPlaceDesc> places) {
			super(errCode, errMessage);
			this.param = param;
			this.places = places;
		}		
		/**
		 * Field order must mirror save: base fields via super(d), then the named param, then the
		 * optional list.
		 */
		public PmGetPlacesOnMapResult(ApiDataInput d) { 
			super(d);
			this.param = d.<PmGetPlacesOnMapParam>readParcelableWithName();
			// Mirrors the isValidResult() check in save; the list is read only when save would
			// have written it, otherwise places is left null.
			if (isValidResult()) {
				this.places = d.readImmutableListWithNames();
			} else {
				this.places = null;
			}
		}			
		@Override public void save(ApiDataOutput d, int flags) { 
			super.save(d, flags); 
			d.writeWithName(param, flags);
			if (isValidResult()) {
				d.writeWithNames(places, flags);
			}
		}
		
		@Override public PmGetPlacesOnMapParam getParam() { return param; }
		public ImmutableList<IPlaceDesc> getPlaces() { return places; }
	}
	
	
	/**
	 * Identifies which data set a map query runs against; equal instances stand for the same group
	 * and custom places, so it can serve as a lookup key.
	 */
	public static abstract class PmAlgId extends ApiParcelable {

		private final IGroupId groupId;
		private final ImmutableList<ICustomPlace> customPlaces;
		
		public PmAlgId(IGroupId groupId, ImmutableList<ICustomPlace> customPlaces) {
			this.groupId = groupId;
			this.customPlaces = customPlaces;
		}		
		public PmAlgId(ApiDataInput d) { 
			this.groupId = d.<IGroupId>readParcelableWithName();
			this.customPlaces = d.readImmutableListWithNames();
		}			
		@Override public void save(ApiDataOutput d, int flags) { 
			d.writeWithName(groupId, flags);
			d.writeWithNames(customPlaces, flags);
		}
		
		public IGroupId getGroupId() { return groupId; }
		public ImmutableList<ICustomPlace> getCustomPlaces() { return customPlaces; }

		// cached hash code, computed lazily
		private int _hash = HASHCODE_INVALID;
		
		@Override
		public int hashCode() {
			if (_hash == HASHCODE_INVALID) {
				int hash = 17;
				// Example: a groupId hash of 5 and a list hash of 3 give (17*29+5)=498, then
				// 498*29+3=14445.
				hash = (hash * 29) + hashCodeCheckNull(groupId);
				hash = (hash * 29) + itemsHashCode(customPlaces);
				// A real hash that happens to equal the sentinel would otherwise be recomputed on
				// every call, so it is swapped for the replacement value.
				if (hash == HASHCODE_INVALID) { hash = HASHCODE_INVALID_REPLACEMENT; }
				_hash = hash;
			}
			return _hash;
		}
		
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			// Accepts any PmAlgId subclass, so two different subclasses with equal fields compare
			// equal, which matches hashCode ignoring the runtime class.
			if (!(o instanceof PmAlgId)) return false;
			PmAlgId rhs = (PmAlgId)o;		
			return rhs != null 
					&& equalsCheckNull(groupId, rhs.groupId)
					&& itemsEqual(customPlaces, rhs.customPlaces);				
		}
	}
	
	public static abstract class PmGetPlacesOnMapParam extends CmnFuncBase.Param {
		private final PmAlgId pmAlgId;
		private final LocPoint southWestBound;
		private final LocPoint northEastBound;
		private final int zoomLevel;
		
		public PmGetPlacesOnMapParam(PmAlgId pmAlgId, LocPoint southWestBound, LocPoint northEastBound, int zoomLevel) { 
			this.pmAlgId = pmAlgId;
			this.southWestBound = southWestBound;
			this.northEastBound = northEastBound;
			this.zoomLevel = zoomLevel;
		}		
		public PmGetPlacesOnMapParam(ApiDataInput d) { 
			this.pmAlgId = d.<PmAlgId>readParcelableWithName();
			this.southWestBound = d.readObject(LocPoint.CREATOR);
			this.northEastBound = d.readObject(LocPoint.CREATOR);
			this.zoomLevel = d.readInt();
		}			
		/**
		 * The corner points are written without names, so the reader must know they are LocPoint
		 * and use LocPoint.CREATOR; only pmAlgId carries a name.
		 */
		@Override public void save(ApiDataOutput d, int flags) {
			d.writeWithName(pmAlgId, flags);
			d.write(southWestBound, flags);
			d.write(northEastBound, flags);
			d.write(zoomLevel);
		}
		
		public PmAlgId getPmAlgId() { return pmAlgId; }
		public LocPoint getSouthWestBound() { return southWestBound; }
		public LocPoint getNorthEastBound() { return northEastBound; }
		public int getZoomLevel() { return zoomLevel; }

		/**
		 * The error result carries this param but a null place list; save then skips the list when
		 * isValidResult() is false.
		 */
		@Override public PmGetPlacesOnMapResult createErrResult(ErrCode errCode, String errMessage) {
			return new PmGetPlacesOnMapResult(errCode, errMessage, this, null);
		}
		
		/**
		 * Not cached, unlike PmAlgId; it is recomputed on each call, but the pmAlgId part reuses
		 * that object's cached hash.
		 */
		@Override
		public int hashCode() {
			int hash = 17;
			hash = (hash * 29) + hashCodeCheckNull(pmAlgId);
			hash = (hash * 29) + hashCodeCheckNull(southWestBound);
			hash = (hash * 29) + hashCodeCheckNull(northEastBound);
			// zoomLevel is added raw, so queries that differ only in zoom hash and compare as
			// different keys.
			hash = (hash * 29) + zoomLevel;
			return hash;
		}
		
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof PmGetPlacesOnMapParam)) return false;
			PmGetPlacesOnMapParam rhs = (PmGetPlacesOnMapParam)o;		
			return rhs != null 
					&& equalsCheckNull(pmAlgId, rhs.pmAlgId)
					&& equalsCheckNull(southWestBound, rhs.southWestBound)
					&& equalsCheckNull(northEastBound, rhs.northEastBound)
					&& zoomLevel == rhs.zoomLevel;				
		}
	}
	
}
