/*
 * Immutable, parcelable value types describing a journey search. PlaceGroup holds a list of place
 * descriptions plus an interchange flag. FjPathInfo chains an origin group, ordered via groups and
 * a destination group. FjParam adds a direction flag, a start time and extended parameters, and
 * converts the whole into FjCommonParams for the factory in GlobalContext. Each type's save writes
 * its fields in a fixed order that its ApiDataInput constructor reads back in the same order.
 * Changes go through clone methods that build new instances, and FjPathInfo and PlaceGroup cache
 * their hash codes lazily.
 */
package com.bellenor.tt.transit.android.common;

import static com.bellenor.tt.cg.an.cmn.CmnUtils.CmnConstants.MIN_VALUE_DATE_TIME_UTC;
import static com.bellenor.tt.cg.an.lib.utils.EqualsUtils.HASHCODE_INVALID;
import static com.bellenor.tt.cg.an.lib.utils.EqualsUtils.HASHCODE_INVALID_REPLACEMENT;

import com.bellenor.tt.cg.an.cmn.CmnClasses.IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjCommonParams;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjFindJourneysOnMapParam;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjFindJourneysParam;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjPlaceList;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceDesc;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceId;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiCreator;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiParcelable;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataInput;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.cg.an.lib.location.LocPoint;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.bellenor.tt.transit.android.common.CustomPlaces.CurrentLoc;
import com.bellenor.tt.transit.android.db.CommonDb.FjExtParams;
import com.bellenor.tt.transit.android.db.PlacesDb;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import org.joda.time.DateTime;

public class FjCommonClasses {

	/**
	 * A complete journey search request: the path, the direction flag, the start time and the
	 * extended parameters, serialized in that order.
	 */
	public static class FjParam extends ApiParcelable {
		public static final ApiCreator<FjParam> CREATOR = new ApiCreator<FjParam>() {
			public FjParam create(ApiDataInput d) { return new FjParam(d); }
			public FjParam[] newArray(int size) { return new FjParam[size]; }
		};
		/**
		 * Decodes the path part with FjPathInfo.loadFromV1 instead of its CREATOR; the remaining
		 * three fields follow in the same order that save writes them.
		 */
		public static FjParam loadFromV1(ApiDataInput d) {
			return new FjParam(FjPathInfo.loadFromV1(d), d.readBoolean(), d.readDateTime(), d.readObject(FjExtParams.CREATOR));
		}
		
		private final FjPathInfo pathInfo;
		private final boolean departure;
		private final DateTime startDateTime;
		private final FjExtParams extParams;
		
		public FjParam(FjPathInfo pathInfo, boolean departure, DateTime startDateTime, FjExtParams extParams) {
			this.pathInfo = pathInfo;
			this.departure = departure;
			this.startDateTime = startDateTime;
			this.extParams = extParams;
		}

		/**
		 * Must read in exactly the order save writes, or a saved object will not round-trip.
		 */
		public FjParam(ApiDataInput d) {
			pathInfo = d.readObject(FjPathInfo.CREATOR);
			departure = d.readBoolean();
			startDateTime = d.readDateTime();
			extParams = d.readObject(FjExtParams.CREATOR);
		}

		@Override
		public void save(ApiDataOutput d, int flags) {
			d.write(pathInfo, flags);
			d.write(departure);
			d.write(startDateTime);
			d.write(extParams, flags);
		}
		
		public FjPathInfo getPathInfo() { return pathInfo; }
		public boolean getDeparture() { return departure; }
		public DateTime getStartDateTime() { return startDateTime; }
		public FjExtParams getExtParams() { return extParams; }

		public FjParam clone(FjPathInfo pathInfo) {
			return new FjParam(pathInfo, departure, startDateTime, extParams);
		}

		/**
		 * MIN_VALUE_DATE_TIME_UTC acts as a marker here: createCommonParams swaps it for the
		 * current time, so the clone searches from whenever it is converted, not from when it was
		 * made.
		 */
		public FjParam cloneWithDefaultTime() {
			return new FjParam(pathInfo, departure, MIN_VALUE_DATE_TIME_UTC, extParams);
		}

		/**
		 * The algorithm id comes from the factory for the given group, and the search data comes
		 * from createCommonParams.
		 */
		public FjFindJourneysParam createFjFindJourneysParam(GlobalContext gct, IGroupId groupId, LocPoint currentLocPoint) {
			return gct.getFactory().createFjFindJourneysParam(gct.getFactory().createFjAlgId(groupId), createCommonParams(currentLocPoint));
		}

		public FjFindJourneysOnMapParam createFjFindJourneysOnMapParam(GlobalContext gct, IGroupId groupId, LocPoint currentLocPoint) {
			return gct.getFactory().createFjFindJourneysOnMapParam(gct.getFactory().createFjAlgId(groupId), createCommonParams(currentLocPoint));
		}

		/**
		 * Builds the path list in order: origin, then every via in list order, then destination,
		 * each as its place ids plus its interchange flag. For example, a path with one via gives
		 * three FjPlaceList entries. pathInfo, its groups and extParams are dereferenced without
		 * checks, so none may be null.
		 */
		public FjCommonParams createCommonParams(LocPoint currentLocPoint) {
			FjPathInfo p = pathInfo;
			ImmutableList.Builder<FjPlaceList> path = ImmutableList.builder();
			path.add(new FjPlaceList(p.getPlaceGroupFrom().generatePlaceIds(), p.getPlaceGroupFrom().getIsPlaceOfinterchange()));
			for (int i = 0; i < p.getPlaceGroupsVia().size(); i++)
				path.add(new FjPlaceList(p.getPlaceGroupsVia().get(i).generatePlaceIds(), p.getPlaceGroupsVia().get(i).getIsPlaceOfinterchange()));
			path.add(new FjPlaceList(p.getPlaceGroupTo().generatePlaceIds(), p.getPlaceGroupTo().getIsPlaceOfinterchange()));
			// The start time is resolved at call time, and the departure flag is inverted before
			// it is passed on.
			return new FjCommonParams(path.build(), MIN_VALUE_DATE_TIME_UTC.equals(startDateTime) ? new DateTime() : startDateTime,
					!departure, extParams.generateForbiddenVehCatIds(), extParams.getMaxInterchanges(),
					extParams.getParamsTtCats(), currentLocPoint, false);
		}
	}
	
	
	
	
	
	
	
	
	/**
	 * The ordered route of place groups. Index 0 is the origin, the last index is the destination,
	 * and the indices in between are the vias in list order.
	 */
	public static class FjPathInfo extends ApiParcelable {
		/**
		 * Empty origin and destination with no vias. isEmpty compares against this by value, so
		 * any path with the same empty contents counts as empty.
		 */
		public static final FjPathInfo DEFAULT = new FjPathInfo(PlaceGroup.DEFAULT, PlaceGroup.DEFAULT, ImmutableList.<PlaceGroup>of());
		public static final ApiCreator<FjPathInfo> CREATOR = new ApiCreator<FjPathInfo>() {
			public FjPathInfo create(ApiDataInput d) { return new FjPathInfo(d); }
			public FjPathInfo[] newArray(int size) { return new FjPathInfo[size]; }
		};
		/**
		 * Reads an optional origin, an optional destination, a via list and a parallel list of
		 * booleans. Each via becomes a one-place group carrying its boolean. A null endpoint
		 * becomes an empty group, and both endpoints get false. The boolean list must be at least
		 * as long as the via list, or get throws.
		 */
		public static FjPathInfo loadFromV1(ApiDataInput d) {
			IPlaceDesc placeFrom = d.readOptParcelableWithName();
			IPlaceDesc placeTo = d.readOptParcelableWithName();
			ImmutableList<IPlaceDesc> vias = d.readImmutableListWithNames();
			ImmutableList<Boolean> viasPlacesOfInterchange = d.readBooleans();

			ImmutableList.Builder<PlaceGroup> viaGroups = ImmutableList.builder();
			for (int i = 0; i < vias.size(); i++)
				viaGroups.add(new PlaceGroup(ImmutableList.of(vias.get(i)), viasPlacesOfInterchange.get(i)));
			return new FjPathInfo(new PlaceGroup(placeFrom != null ? ImmutableList.of(placeFrom) : ImmutableList.<IPlaceDesc>of(), false),
					new PlaceGroup(placeTo != null ? ImmutableList.of(placeTo) : ImmutableList.<IPlaceDesc>of(), false), viaGroups.build());
		}

		private final PlaceGroup placeGroupFrom, placeGroupTo;
		private final ImmutableList<PlaceGroup> placeGroupsVia;
		
		/**
		 * Lazily computed hash. HASHCODE_INVALID means it has not been computed yet.
		 */
		private int _hash = HASHCODE_INVALID;

		public FjPathInfo(PlaceGroup placeGroupFrom, PlaceGroup placeGroupTo, ImmutableList<PlaceGroup> placeGroupsVia) {
			this.placeGroupFrom = placeGroupFrom;
			this.placeGroupTo = placeGroupTo;
			this.placeGroupsVia = placeGroupsVia;
		}

		/**
		 * Reads in the same order that save writes: origin, destination, then vias.
		 */
		public FjPathInfo(ApiDataInput d) {
			placeGroupFrom = d.readObject(PlaceGroup.CREATOR);
			placeGroupTo = d.readObject(PlaceGroup.CREATOR);
			placeGroupsVia = d.readImmutableList(PlaceGroup.CREATOR);
		}

		@Override
		public void save(ApiDataOutput d, int flags) {
			d.write(placeGroupFrom, flags);
			d.write(placeGroupTo, flags);
			d.write(placeGroupsVia, flags);
		}
		
		public PlaceGroup getPlaceGroupFrom() { return placeGroupFrom; }
		public PlaceGroup getPlaceGroupTo() { return placeGroupTo; }
		public ImmutableList<PlaceGroup> getPlaceGroupsVia() { return placeGroupsVia; }

		@Override
		public int hashCode() {
			// If a computed hash happens to equal HASHCODE_INVALID, it is stored as
			// HASHCODE_INVALID_REPLACEMENT instead, so the cache still counts as filled and is not
			// recomputed on every call.
			if (_hash == HASHCODE_INVALID) {
				_hash = 17;
				_hash = _hash * 29 + EqualsUtils.hashCodeCheckNull(placeGroupFrom);
				_hash = _hash * 29 + EqualsUtils.hashCodeCheckNull(placeGroupTo);
				_hash = _hash * 29 + EqualsUtils.itemsHashCode(placeGroupsVia);
				if (_hash == HASHCODE_INVALID) _hash = HASHCODE_INVALID_REPLACEMENT;			
			}
			return _hash;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof FjPathInfo)) return false;
			FjPathInfo lhs = (FjPathInfo)o;
			if (lhs == null || !EqualsUtils.equalsCheckNull(placeGroupFrom, lhs.placeGroupFrom) ||
					!EqualsUtils.equalsCheckNull(placeGroupTo, lhs.placeGroupTo) ||
					!EqualsUtils.itemsEqual(placeGroupsVia, lhs.placeGroupsVia))
				return false;
			return true;
		}

		public boolean isEmpty() {
			return equals(DEFAULT);
		}

		/**
		 * Always at least 2, because the origin and destination count even when empty. For
		 * example, a path with two vias gives 4.
		 */
		public int getPlaceGroupCount() {
			return 2 + placeGroupsVia.size();
		}

		/**
		 * Sums the sizes of all groups. DEFAULT gives 0.
		 */
		public int getPlacesTotalCount() {
			int ret = 0;
			for (int i = 0; i < getPlaceGroupCount(); i++) {
				ret += getPlaceGroupAt(i).getPlaces().size();
			}
			return ret;
		}

		// index 0 is the origin, the last index the destination, everything between are the vias
		public PlaceGroup getPlaceGroupAt(int placeGroupInd) {
			// Index 0 is tested first, so with count 2, index 1 is the destination. With two vias
			// (count 4), index 1 maps to via 0, index 2 to via 1 and index 3 to the destination.
			// An index outside 0..count-1 reaches placeGroupsVia.get and throws.
			return placeGroupInd == 0 ? placeGroupFrom : placeGroupInd + 1 == getPlaceGroupCount() ?
					placeGroupTo : placeGroupsVia.get(placeGroupInd - 1);
		}

		/**
		 * The first argument, placeInd, selects the group through getPlaceGroupAt, and the second,
		 * placeGroupInd, selects the place within that group.
		 */
		public IPlaceDesc getPlaceAt(int placeInd, int placeGroupInd) {
			return getPlaceGroupAt(placeInd).getPlaces().get(placeGroupInd);
		}

		public boolean isPlaceOfInterchangeAt(int placeGroupInd) {
			// The origin and destination always report false here, whatever flag their own groups
			// hold. Only vias report their stored flag.
			return placeGroupInd == 0 || placeGroupInd + 1 == getPlaceGroupCount() ? false : placeGroupsVia.get(placeGroupInd - 1).getIsPlaceOfinterchange();
		}

		public boolean containsCurrentLoc() {
			for (int i = 0; i < getPlaceGroupCount(); i++) {
				if (getPlaceGroupAt(i).containtCurrentLoc()) return true;
			}
			return false;
		}

		public boolean containsPlace(IPlaceId placeId) {
			for (int i = 0; i < getPlaceGroupCount(); i++) {
				if (getPlaceGroupAt(i).containsPlace(placeId)) return true;
			}
			return false;
		}
		
		/**
		 * Compares group by group and position by position by place id only, ignoring interchange
		 * flags. Paths with different group counts are never equal.
		 */
		public boolean placeIdsEquals(FjPathInfo other) {
			if (getPlaceGroupCount() == other.getPlaceGroupCount()) {
				for (int i = 0; i < getPlaceGroupCount(); i++) {
					if (!getPlaceGroupAt(i).placeIdsEquals(other.getPlaceGroupAt(i))) return false;
				}
				return true;
			}
			return false;
		}

		/**
		 * Takes the union of timetable idents over all groups, skipping null places. Sorting makes
		 * the result independent of HashSet iteration order, and the set removes duplicates.
		 */
		public ImmutableList<String> generateTtIdents(GlobalContext gct) {
			HashSet<String> set = new HashSet<String>();
			for (int i = 0; i < getPlaceGroupCount(); i++) {
				PlaceGroup g = getPlaceGroupAt(i);
				for (int j = 0; j < g.getPlaces().size(); j++) {
					IPlaceDesc p = g.getPlaces().get(j);
					if (p != null) {
						for (String ttIdent : p.getTtIdents(gct)) {
							if (!set.contains(ttIdent)) set.add(ttIdent);						
						}
					}
				}
			}
			ArrayList<String> list = new ArrayList<String>(set);
			Collections.sort(list);
			return ImmutableList.copyOf(list);
		}

		/**
		 * Returns null when no group changed, so callers can tell that nothing needs replacing.
		 * Otherwise it builds a new path in which unchanged groups are reused as they are.
		 */
		public FjPathInfo cloneWithFixedUserPlacesIfNeeded(PlacesDb db) {
			boolean changed = false;
			PlaceGroup placeGroupFrom = this.placeGroupFrom.cloneWithFixedUserPlacesIfNeeded(db);
			// A null result from the group means it needed no fix, so the original group is kept.
			if (placeGroupFrom == null) { placeGroupFrom = this.placeGroupFrom; }
			else { changed = true; }
			PlaceGroup placeGroupTo = this.placeGroupTo.cloneWithFixedUserPlacesIfNeeded(db);
			if (placeGroupTo == null) { placeGroupTo = this.placeGroupTo; }
			else { changed = true; }

			ImmutableList.Builder<PlaceGroup> vias = ImmutableList.builder();
			for (PlaceGroup p : placeGroupsVia) {
				PlaceGroup fixed = p.cloneWithFixedUserPlacesIfNeeded(db);
				if (fixed != null) p = fixed;
				vias.add(p);
				if (fixed != null) changed = true;
			}
			
			return changed ? new FjPathInfo(placeGroupFrom, placeGroupTo, vias.build()) : null;
		}

		/**
		 * Swaps the endpoints and reverses the vias, and each via keeps its own flag. For example,
		 * A,[B,C],D becomes D,[C,B],A.
		 */
		public FjPathInfo cloneOppositeDir() {
			ImmutableList.Builder<PlaceGroup> vias = ImmutableList.builder();
			for (int i = placeGroupsVia.size() - 1; i >= 0; i--) {
				vias.add(placeGroupsVia.get(i));
			}			
			return new FjPathInfo(placeGroupTo, placeGroupFrom, vias.build());
		}

		/**
		 * Endpoint groups are always rebuilt with the interchange flag false. See
		 * PlaceGroup.cloneWithDiffPlaceAt for how placeInd and a null place are handled.
		 */
		public FjPathInfo cloneWithPlaceFromAt(int placeInd, IPlaceDesc placeFrom) {
			return new FjPathInfo(placeGroupFrom.cloneWithDiffPlaceAt(placeInd, placeFrom, false), placeGroupTo, placeGroupsVia);
		}
		
		public FjPathInfo cloneWithPlaceToAt(int placeInd, IPlaceDesc placeTo) {
			return new FjPathInfo(placeGroupFrom, placeGroupTo.cloneWithDiffPlaceAt(placeInd, placeTo, false), placeGroupsVia);
		}
		
		/**
		 * Appends a new single-place via group. With replace set, the last existing via is dropped
		 * first. For vias [B,C], adding X gives [B,X] with replace and [B,C,X] without it. With no
		 * vias, the loop bound is -1, so X is simply added.
		 */
		public FjPathInfo cloneWithPlaceVia(IPlaceDesc placeVia, boolean replace, boolean isPlaceOfInterchange) {
			ImmutableList.Builder<PlaceGroup> vias = ImmutableList.builder();
			for (int i = 0; i < (replace ? placeGroupsVia.size() - 1 : placeGroupsVia.size()); i++) {
				vias.add(placeGroupsVia.get(i));
			}
			vias.add(new PlaceGroup(ImmutableList.of(placeVia), isPlaceOfInterchange));
			return new FjPathInfo(placeGroupFrom, placeGroupTo, vias.build());
		}

		/**
		 * Removes every place whose id matches from each via group and drops any via left empty.
		 * The endpoints are untouched, and place must not be null.
		 */
		public FjPathInfo cloneWithoutVia(IPlaceDesc place) {
			ImmutableList.Builder<PlaceGroup> vias = ImmutableList.builder();
			for (int i = 0; i < placeGroupsVia.size(); i++) {
				PlaceGroup p = placeGroupsVia.get(i).cloneWithoutPlace(place);
				if (p.getPlaces().size() > 0) vias.add(p);
			}
			return new FjPathInfo(placeGroupFrom, placeGroupTo, vias.build());
		}

		/**
		 * An index outside the via range leaves the vias unchanged.
		 */
		public FjPathInfo cloneWithoutViaAt(int viaInd) {
			ImmutableList.Builder<PlaceGroup> vias = ImmutableList.builder();
			for (int i = 0; i < placeGroupsVia.size(); i++) {
				if (i != viaInd) vias.add(placeGroupsVia.get(i));
			}
			return new FjPathInfo(placeGroupFrom, placeGroupTo, vias.build());
		}

		/**
		 * Endpoints ignore isPlaceOfInterchange and are forced to false. For a via, a null place
		 * drops the whole via group, while a non-null place replaces or appends at placeInd and
		 * sets the group's flag to the given value.
		 */
		public FjPathInfo cloneWithPlace(int placeGroupInd, int placeInd, IPlaceDesc place, boolean isPlaceOfInterchange) {
			FjPathInfo info;
			if (placeGroupInd == 0)
				info = cloneWithPlaceFromAt(placeInd, place);
			else if (placeGroupInd + 1 == getPlaceGroupCount())
				info = cloneWithPlaceToAt(placeInd, place);
			else {
				ImmutableList.Builder<PlaceGroup> vias = ImmutableList.builder();
				for (int i = 0; i < placeGroupsVia.size(); i++) {
					if (i != placeGroupInd - 1)
						vias.add(placeGroupsVia.get(i));
					else if (place != null)
						vias.add(placeGroupsVia.get(i).cloneWithDiffPlaceAt(placeInd, place, isPlaceOfInterchange));
				}
				info = new FjPathInfo(placeGroupFrom, placeGroupTo, vias.build());
			}
			return info;
		}

		/**
		 * Replaces the whole group at placeGroupInd, using the same index mapping as
		 * getPlaceGroupAt.
		 */
		public FjPathInfo cloneWithPlaceGroup(int placeGroupInd, PlaceGroup placeGroup) {
			FjPathInfo info;
			if (placeGroupInd == 0)
				info = new FjPathInfo(placeGroup, placeGroupTo, placeGroupsVia);
			else if (placeGroupInd + 1 == getPlaceGroupCount())
				info = new FjPathInfo(placeGroupFrom, placeGroup, placeGroupsVia);
			else {
				ImmutableList.Builder<PlaceGroup> vias = ImmutableList.builder();
				for (int i = 0; i < placeGroupsVia.size(); i++) {
					if (i != placeGroupInd - 1)
						vias.add(placeGroupsVia.get(i));
					else
						vias.add(placeGroup);
				}
				info = new FjPathInfo(placeGroupFrom, placeGroupTo, vias.build());
			}
			return info;
		}

		/**
		 * Substitutes newPlace for every place, in every group, whose id equals oldPlaceId.
		 * Interchange flags are kept.
		 */
		public FjPathInfo cloneWithDiffPlace(IPlaceId oldPlaceId, IPlaceDesc newPlace) {
			PlaceGroup placeFrom = placeGroupFrom.cloneWithDiffPlace(oldPlaceId, newPlace);
			PlaceGroup placeTo = placeGroupTo.cloneWithDiffPlace(oldPlaceId, newPlace);
			ImmutableList.Builder<PlaceGroup> vias = ImmutableList.builder();
			for (PlaceGroup via : placeGroupsVia) {
				vias.add(via.cloneWithDiffPlace(oldPlaceId, newPlace));
			}
			return new FjPathInfo(placeFrom, placeTo, vias.build());
		}

	}
	
	

	







	/**
	 * An ordered list of alternative places at one position in the path, plus the interchange flag
	 * used for vias.
	 */
	public static class PlaceGroup extends ApiParcelable {
		public static final PlaceGroup DEFAULT = new PlaceGroup(ImmutableList.<IPlaceDesc>of(), false);
		public static final ApiCreator<PlaceGroup> CREATOR = new ApiCreator<PlaceGroup>() {
			public PlaceGroup create(ApiDataInput d) { return new PlaceGroup(d); }
			public PlaceGroup[] newArray(int size) { return new PlaceGroup[size]; }
		};
		
		private final ImmutableList<IPlaceDesc> places;
		private final boolean isPlaceOfinterchange;
		
		/**
		 * Cached the same way as FjPathInfo's hash, with the same replacement rule when the
		 * computed value equals HASHCODE_INVALID.
		 */
		private int _hash = HASHCODE_INVALID;

		public PlaceGroup(ImmutableList<IPlaceDesc> places, boolean isPlaceOfinterchange) {
			this.places = places;
			this.isPlaceOfinterchange = isPlaceOfinterchange;
		}

		/**
		 * The named-list read pairs with writeWithNames in save, and the order must match.
		 */
		public PlaceGroup(ApiDataInput d) {
			places = d.readImmutableListWithNames();
			isPlaceOfinterchange = d.readBoolean();
		}

		@Override
		public void save(ApiDataOutput d, int flags) {
			d.writeWithNames(places, flags);
			d.write(isPlaceOfinterchange);
		}
		
		public ImmutableList<IPlaceDesc> getPlaces() { return places; }
		public boolean getIsPlaceOfinterchange() { return isPlaceOfinterchange; }

		@Override
		public int hashCode() {
			if (_hash == HASHCODE_INVALID) {
				_hash = 17;
				// Combines the same two fields that equals compares, so equal groups hash alike.
				_hash = _hash * 29 + EqualsUtils.itemsHashCode(places);
				_hash = _hash * 29 + (isPlaceOfinterchange ? 1 : 0);
				if (_hash == HASHCODE_INVALID) _hash = HASHCODE_INVALID_REPLACEMENT;			
			}
			return _hash;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof PlaceGroup)) return false;
			PlaceGroup lhs = (PlaceGroup)o;
			if (lhs == null || !EqualsUtils.itemsEqual(places, lhs.places) ||
					isPlaceOfinterchange != lhs.isPlaceOfinterchange) return false;
			return true;
		}

		/**
		 * Positional comparison by place id only. The interchange flag is ignored, and no place
		 * may be null.
		 */
		public boolean placeIdsEquals(PlaceGroup other) {
			if (places.size() == other.places.size()) {
				for (int i = 0; i < places.size(); i++) {
					IPlaceDesc my = places.get(i), his = other.getPlaces().get(i);
					if (!my.getPlaceId().equals(his.getPlaceId())) return false;
				}
				return true;
			}
			return false;
		}

		/**
		 * Asks the db to fix each place. Any non-null result replaces that place. Returns null
		 * when nothing was replaced, which FjPathInfo relies on to keep the original group.
		 */
		public PlaceGroup cloneWithFixedUserPlacesIfNeeded(PlacesDb db) {
			boolean changed = false;
			ImmutableList.Builder<IPlaceDesc> b = ImmutableList.builder();
			for (IPlaceDesc p : places) {
				IPlaceDesc fixed = db.tryFixUserPlace(p);
				if (fixed != null) p = fixed;
				b.add(p);
				if (fixed != null) changed = true;
			}
			return changed ? new PlaceGroup(b.build(), isPlaceOfinterchange) : null;
		}

		public PlaceGroup cloneWithDiffPlace(IPlaceId oldPlaceId, IPlaceDesc newPlace) {
			ImmutableList.Builder<IPlaceDesc> b = ImmutableList.builder();
			for (IPlaceDesc p : places) {
				if (p.getPlaceId().equals(oldPlaceId))
					b.add(newPlace);
				else
					b.add(p);
			}
			return new PlaceGroup(b.build(), isPlaceOfinterchange);
		}

		/**
		 * An index inside the list replaces that place, or removes it when place is null. An index
		 * equal to the size appends. Any other index leaves the places unchanged. For [A,B]: index
		 * 1 with X gives [A,X], index 2 gives [A,B,X], and index 1 with null gives [A]. The flag
		 * comes from the parameter, which shadows the field.
		 */
		public PlaceGroup cloneWithDiffPlaceAt(int placeInd, IPlaceDesc place, boolean isPlaceOfinterchange) {
			ImmutableList.Builder<IPlaceDesc> b = ImmutableList.builder();
			for (int i = 0; i < places.size(); i++) {
				if (i == placeInd) {
					if (place != null) b.add(place);
				}
				else b.add(places.get(i));
			}
			if (places.size() == placeInd && place != null) b.add(place);
			return new PlaceGroup(b.build(), isPlaceOfinterchange);
		}

		/**
		 * Removes every entry with a matching place id, not only the first.
		 */
		public PlaceGroup cloneWithoutPlace(IPlaceDesc place) {
			ImmutableList.Builder<IPlaceDesc> b = ImmutableList.builder();
			for (int i = 0; i < places.size(); i++) {
				IPlaceDesc p = places.get(i);
				if (!p.getPlaceId().equals(place.getPlaceId()))
					b.add(p);
			}
			return new PlaceGroup(b.build(), isPlaceOfinterchange);
		}

		/**
		 * Keeps the same order as places, which createCommonParams passes on to the search.
		 */
		public ImmutableList<IPlaceId> generatePlaceIds() {
			ImmutableList.Builder<IPlaceId> b = ImmutableList.builder();
			for (IPlaceDesc p : places) {
				b.add(p.getPlaceId());
			}
			return b.build();
		}

		/**
		 * Same sorted, duplicate-free union as FjPathInfo.generateTtIdents, but without the null
		 * check, so every place must be non-null here.
		 */
		public ImmutableList<String> generateTtIdents(GlobalContext gct) {
			HashSet<String> set = new HashSet<String>();
			for (int i = 0; i < places.size(); i++) {
				IPlaceDesc p = places.get(i);
				for (String ttIdent : p.getTtIdents(gct)) {
					if (!set.contains(ttIdent)) set.add(ttIdent);						
				}
			}
			ArrayList<String> list = new ArrayList<String>(set);
			Collections.sort(list);
			return ImmutableList.copyOf(list);
		}

		/**
		 * Matches by equality with the CurrentLoc singleton, not by place id.
		 */
		public boolean containtCurrentLoc() {
			for (IPlaceDesc p : places) {
				if (CurrentLoc.singleton().equals(p)) return true;
			}
			return false;
		}
		
		/**
		 * placeId must be non-null, because equals is called on it.
		 */
		public boolean containsPlace(IPlaceId placeId) {
			for (IPlaceDesc p : places) {
				if (placeId.equals(p.getPlaceId())) return true;
			}
			return false;
		}
	}	
}
