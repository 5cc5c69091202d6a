/*
 * Defines the immutable, serializable values exchanged for an autocomplete request: an algorithm
 * identity (AcAlgId), a request parameter (AcGetSuggestionsParam) that embeds it, and a result
 * (AcGetSuggestionsResult) holding a list of AcSuggestion items. Each type writes its fields in
 * save and reads them back in a constructor taking ApiDataInput, so the two field orders must stay
 * identical. The identity and parameter types cache their hash lazily and compare lists item by
 * item, which lets them serve as map keys for matching requests. A result carries the parameter
 * that produced it, and an error result built from a parameter has no suggestions.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.tt.cg.an.cmn.CmnFuncBase.ErrCode;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceDesc;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceId;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiCreator;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiParcelable;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataInput;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.cg.an.lib.location.LocPoint;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.google.common.collect.ImmutableList;

public class CmnAutocomplete
{
	/** Obsahuje všechno co je potřeba pro dotaz na autocomplete/našeptávač. Neměnný obsah. */
	public static abstract class AcAlgId extends ApiParcelable
	{
		private final CmnClasses.IGroupId groupId;
		/**
		 * The four place lists and the two flag ints are all part of the identity, so changing any
		 * of them yields a different equals/hashCode key.
		 */
		private final ImmutableList<IPlaceId> favPlaces, histPlaces, userPlaces;
		private final int poiCatFlagsAny, poiCatFlagsNone;
		
		private final ImmutableList<IPlaceId> specPlaces;
		
		/**
		 * Lazily cached hash; HASHCODE_INVALID marks "not computed yet", so a computed hash must
		 * never be left equal to it.
		 */
		private int _hash = EqualsUtils.HASHCODE_INVALID;
		public AcAlgId(CmnClasses.IGroupId groupId, ImmutableList<IPlaceId> favPlaces, ImmutableList<IPlaceId> histPlaces, ImmutableList<IPlaceId> userPlaces, ImmutableList<IPlaceId> specPlaces, int poiCatFlagsAny, int poiCatFlagsNone)
		{
			this.groupId = groupId;
			this.favPlaces = favPlaces;
			this.histPlaces = histPlaces;
			this.userPlaces = userPlaces;
			this.specPlaces = specPlaces;
			this.poiCatFlagsAny = poiCatFlagsAny;
			this.poiCatFlagsNone = poiCatFlagsNone;
		}
		
		public AcAlgId(ApiDataInput d)
		{
			// Reads in exactly the order save writes: group, the four place lists, then the two
			// flag ints; reordering either side misaligns every later field.
			groupId = d.readParcelableWithName();
			favPlaces = d.readImmutableListWithNames();
			histPlaces = d.readImmutableListWithNames();
			userPlaces = d.readImmutableListWithNames();
			specPlaces = d.readImmutableListWithNames();
			poiCatFlagsAny = d.readInt();
			poiCatFlagsNone = d.readInt();
		}
		
		@Override
		public void save(ApiDataOutput d, int flags)
		{
			// The group and the lists are written with names, so the reader uses the matching
			// readParcelableWithName and readImmutableListWithNames calls.
			d.writeWithName(groupId, flags);
			d.writeWithNames(favPlaces, flags);
			d.writeWithNames(histPlaces, flags);
			d.writeWithNames(userPlaces, flags);
			d.writeWithNames(specPlaces, flags);
			d.write(poiCatFlagsAny);
			d.write(poiCatFlagsNone);
		}
		
		public CmnClasses.IGroupId getGroupId() { return groupId; }
		public ImmutableList<IPlaceId> getFavPlaces() { return favPlaces; }
		public ImmutableList<IPlaceId> getHistPlaces() { return histPlaces; }
		public ImmutableList<IPlaceId> getUserPlaces() { return userPlaces; }
		public ImmutableList<IPlaceId> getSpecPlaces() { return specPlaces; }
		public int getPoiCatFlagsAny() { return poiCatFlagsAny; }
		public int getPoiCatFlagsNone() { return poiCatFlagsNone; }
		
		@Override
		public int hashCode()
		{
			// Computes once and stores into the field; a later call returns the stored value, and
			// since all inputs are final a recomputation would give the same number.
			if(_hash == EqualsUtils.HASHCODE_INVALID) {
				// This local shadows the field, so the field is assigned only after the full
				// value, including the replacement check, is known.
				int _hash = 17;
				// Each step multiplies by 29 and adds one component; for example, a group hash of
				// 5 gives 17 * 29 + 5 = 498 before the lists are mixed in, and int overflow simply
				// wraps.
				_hash = _hash * 29 + EqualsUtils.hashCodeCheckNull(groupId);
				_hash = _hash * 29 + EqualsUtils.itemsHashCode(favPlaces);
				_hash = _hash * 29 + EqualsUtils.itemsHashCode(histPlaces);
				_hash = _hash * 29 + EqualsUtils.itemsHashCode(userPlaces);
				_hash = _hash * 29 + EqualsUtils.itemsHashCode(specPlaces);
				_hash = _hash * 29 + poiCatFlagsAny;
				_hash = _hash * 29 + poiCatFlagsNone;
				// Without this swap, a real hash equal to the sentinel would be recomputed on
				// every call because the cache check could never see it as filled.
				if (_hash == EqualsUtils.HASHCODE_INVALID) _hash = EqualsUtils.HASHCODE_INVALID_REPLACEMENT;
				this._hash = _hash;
			}
			return this._hash;
		}
		
		@Override
		public boolean equals(Object o)
		{
			if(this == o) return true;
			if(!(o instanceof AcAlgId)) return false;
			AcAlgId lhs = (AcAlgId)o;
			
			// The lists are compared item by item with itemsEqual, matching itemsHashCode above,
			// so equal objects always produce equal hashes.
			return lhs != null
				&& EqualsUtils.equalsCheckNull(groupId, lhs.groupId)
				&& EqualsUtils.itemsEqual(favPlaces, lhs.favPlaces)
				&& EqualsUtils.itemsEqual(histPlaces, lhs.histPlaces)
				&& EqualsUtils.itemsEqual(userPlaces, lhs.userPlaces)
				&& EqualsUtils.itemsEqual(specPlaces, lhs.specPlaces)
				&& poiCatFlagsAny == lhs.poiCatFlagsAny
				&& poiCatFlagsNone == lhs.poiCatFlagsNone;
		}
	}
	
	/**
	 * One autocomplete entry: the place it refers to plus display strings for its name and
	 * description.
	 */
	public static class AcSuggestion extends ApiParcelable
	{
		private final IPlaceDesc placeDesc;
		private final String formattedName, formattedDesc;
		
		public AcSuggestion(IPlaceDesc placeDesc, String formattedName, String formattedDesc)
		{
			this.placeDesc = placeDesc;
			this.formattedName = formattedName;
			this.formattedDesc = formattedDesc;
		}
		
		public AcSuggestion(ApiDataInput d)
		{
			// The place is read by name, the two strings plainly; this order mirrors save.
			placeDesc = d.readParcelableWithName();
			formattedName = d.readString();
			formattedDesc = d.readString();
		}
		
		@Override
		public void save(ApiDataOutput d, int flags)
		{
			d.writeWithName(placeDesc, flags);
			d.write(formattedName);
			d.write(formattedDesc);
		}
		
		public IPlaceDesc getPlaceDesc() { return placeDesc; }
		public String getFormattedName() { return formattedName; }
		public String getFormattedDesc() { return formattedDesc; }
		
		@Override
		public String toString()
		{
			return formattedName;
		}
		
		/**
		 * Used by readers such as readImmutableList in AcGetSuggestionsResult to rebuild
		 * suggestions without a stored class name.
		 */
		public static final ApiCreator<AcSuggestion> CREATOR = new ApiCreator<AcSuggestion>()
		{
			@Override
			public AcSuggestion create(ApiDataInput d)
			{
				return new AcSuggestion(d);
			}

			@Override
			public AcSuggestion[] newArray(int size)
			{
				return new AcSuggestion[size];
			}
		};
	}
	
	public static abstract class AcGetSuggestionsParam extends CmnFuncBase.Param
	{
		private final AcAlgId acAlgId;
		private final String text;
		private final LocPoint locPoint;
		private final boolean priorityForNearbyPois;
		private final boolean onlyPrivilPoisIfNoText;
		private final ImmutableList<String> ttIdentsWithPriority;
		/**
		 * Page index is part of equals and hashCode, so requests for different pages of the same
		 * text are distinct keys.
		 */
		private final int pageInd;
		
		private int _hash = EqualsUtils.HASHCODE_INVALID;
		public AcGetSuggestionsParam(AcAlgId acAlgId, String text, LocPoint locPoint, boolean priorityForNearbyPois, boolean onlyPrivilPoisIfNoText, ImmutableList<String> ttIdentsWithPriority, int pageInd)
		{
			this.acAlgId = acAlgId;
			this.text = text;
			this.locPoint = locPoint;
			this.priorityForNearbyPois = priorityForNearbyPois;
			this.onlyPrivilPoisIfNoText = onlyPrivilPoisIfNoText;
			this.ttIdentsWithPriority = ttIdentsWithPriority;
			this.pageInd = pageInd;
		}
		
		public AcGetSuggestionsParam(ApiDataInput d)
		{
			acAlgId = d.readParcelableWithName();
			text = d.readString();
			// LocPoint has a known concrete type, so it is read through its CREATOR instead of by
			// name.
			locPoint = d.readObject(LocPoint.CREATOR);
			priorityForNearbyPois = d.readBoolean();
			onlyPrivilPoisIfNoText = d.readBoolean();
			ttIdentsWithPriority = d.readStrings();
			pageInd = d.readInt();
		}
		
		@Override
		public void save(ApiDataOutput d, int flags)
		{
			d.writeWithName(acAlgId, flags);
			d.write(text);
			d.write(locPoint, flags);
			d.write(priorityForNearbyPois);
			d.write(onlyPrivilPoisIfNoText);
			// The priority identifiers go through writeStrings, paired with readStrings in the
			// reading constructor.
			d.writeStrings(ttIdentsWithPriority);
			d.write(pageInd);
		}
		
		public AcAlgId getAcAlgId() { return acAlgId; }
		public String getText() { return text; }
		public LocPoint getLocPoint() { return locPoint; }
		public boolean getPriorityForNearbyPois() { return priorityForNearbyPois; }
		public boolean getOnlyPrivilPoisIfNoText() { return onlyPrivilPoisIfNoText; }
		public ImmutableList<String> getTtIdentsWithPriority() { return ttIdentsWithPriority; }
		public int getPageInd() { return pageInd; }
		
		@Override
		public int hashCode()
		{
			if(_hash == EqualsUtils.HASHCODE_INVALID) {
				int _hash = 17;
				_hash = _hash * 29 + EqualsUtils.hashCodeCheckNull(acAlgId);
				_hash = _hash * 29 + EqualsUtils.hashCodeCheckNull(text);
				_hash = _hash * 29 + EqualsUtils.hashCodeCheckNull(locPoint);
				// Booleans add 1 or 0, so flipping either flag changes the hash.
				_hash = _hash * 29 + (priorityForNearbyPois ? 1 : 0);
				_hash = _hash * 29 + (onlyPrivilPoisIfNoText ? 1 : 0);
				_hash = _hash * 29 + EqualsUtils.itemsHashCode(ttIdentsWithPriority);
				_hash = _hash * 29 + pageInd;
				if (_hash == EqualsUtils.HASHCODE_INVALID) _hash = EqualsUtils.HASHCODE_INVALID_REPLACEMENT;
				this._hash = _hash;
			}
			return this._hash;
		}
		
		@Override
		public boolean equals(Object o)
		{
			if(this == o) return true;
			if(!(o instanceof AcGetSuggestionsParam)) return false;
			AcGetSuggestionsParam lhs = (AcGetSuggestionsParam)o;
			
			return lhs != null
				&& EqualsUtils.equalsCheckNull(acAlgId, lhs.acAlgId)
				&& EqualsUtils.equalsCheckNull(text, lhs.text)
				&& EqualsUtils.equalsCheckNull(locPoint, lhs.locPoint)
				&& priorityForNearbyPois == lhs.priorityForNearbyPois
				&& onlyPrivilPoisIfNoText == lhs.onlyPrivilPoisIfNoText
				&& EqualsUtils.itemsEqual(ttIdentsWithPriority, lhs.ttIdentsWithPriority)
				&& pageInd == lhs.pageInd;
		}
		
		/**
		 * Wraps an error into a result that keeps this parameter, so the caller can tell which
		 * request failed; suggestions is null and moreResults false.
		 */
		@Override
		public AcGetSuggestionsResult createErrResult(ErrCode errCode, String errMessage)
		{
			return new AcGetSuggestionsResult(errCode, errMessage, this, null, false);
		}
	}
	
	/**
	 * Outcome of a suggestion request; on success it holds the suggestions and whether more
	 * results exist beyond this page.
	 */
	public static class AcGetSuggestionsResult extends CmnFuncBase.Result
	{
		private final AcGetSuggestionsParam param;
		private final ImmutableList<AcSuggestion> suggestions;
		private final boolean moreResults;
		
		public AcGetSuggestionsResult(ErrCode errCode, String errMessage, AcGetSuggestionsParam param, ImmutableList<AcSuggestion> suggestions, boolean moreResults)
		{
			super(errCode, errMessage);
			this.param = param;
			this.suggestions = suggestions;
			this.moreResults = moreResults;
		}
		
		public AcGetSuggestionsResult(ApiDataInput d)
		{
			// The base fields are read first, so isValidResult below sees the same state the
			// writer saw when choosing what to write.
			super(d);
			
			param = d.readParcelableWithName();
			// Suggestions and the flag exist in the stream only for a valid result; otherwise they
			// are set to null and false without reading, keeping the reader aligned with save.
			if(isValidResult()) {
				suggestions = d.readImmutableList(AcSuggestion.CREATOR);
				moreResults = d.readBoolean();
			} else {
				suggestions = null;
				moreResults = false;
			}
		}
		
		@Override
		public void save(ApiDataOutput d, int flags)
		{
			super.save(d, flags);
			
			d.writeWithName(param, flags);
			// Must use the same condition as the reading constructor; writing the list for a
			// non-valid result would leave extra bytes the reader never consumes.
			if(isValidResult()) {
				d.write(suggestions, flags);
				d.write(moreResults);
			}
		}
		
		@Override
		public AcGetSuggestionsParam getParam() { return param; }
		public ImmutableList<AcSuggestion> getSuggestions() { return suggestions; }
		public boolean getMoreResults() { return moreResults; }
		
		public static final ApiCreator<AcGetSuggestionsResult> CREATOR = new ApiCreator<AcGetSuggestionsResult>()
		{
			@Override
			public AcGetSuggestionsResult create(ApiDataInput d)
			{
				return new AcGetSuggestionsResult(d);
			}

			@Override
			public AcGetSuggestionsResult[] newArray(int size)
			{
				return new AcGetSuggestionsResult[size];
			}
		};
	}
}
