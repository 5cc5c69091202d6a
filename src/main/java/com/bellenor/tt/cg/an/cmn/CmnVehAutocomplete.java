/*
 * Defines the serialized request, key and response types for autocomplete suggestions.
 * VaGetSuggestionsParam carries a VaAlgId (group plus current location), the typed text and a page
 * index. VaGetSuggestionsResult returns that param with a page of VaSuggestion items and a
 * moreResults flag, or, through createErrResult, the param alone. VaSuggestionTrip and
 * VaSuggestionVeh add no fields and differ only in runtime type and CREATOR. Each save writes
 * fields in the exact order the matching ApiDataInput constructor reads them.
 */
package com.bellenor.tt.cg.an.cmn;

import static com.bellenor.tt.cg.an.lib.utils.EqualsUtils.equalsCheckNull;
import static com.bellenor.tt.cg.an.lib.utils.EqualsUtils.hashCodeCheckNull;

import com.bellenor.tt.cg.an.cmn.CmnClasses.IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.ErrCode;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.Note;
import com.bellenor.tt.cg.an.cmn.CmnTrips.TripName;
import com.bellenor.tt.cg.an.cmn.CmnTrips.TripNameStyle;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiCreator;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiParcelable;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataInput;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.cg.an.lib.location.LocPoint;
import com.google.common.collect.ImmutableList;

public class CmnVehAutocomplete {

	
	/**
	 * Keys a suggestion source by group and current location; any change in location yields an
	 * unequal key.
	 */
	public static abstract class VaAlgId extends ApiParcelable {

		private final IGroupId groupId;
		private final LocPoint currentLocPoint;
		
		public VaAlgId(IGroupId groupId, LocPoint currentLocPoint) {
			this.groupId = groupId;
			this.currentLocPoint = currentLocPoint;
		}		
		public VaAlgId(ApiDataInput d) { 
			this.groupId = d.<IGroupId>readParcelableWithName();
			// The location is read unnamed with LocPoint.CREATOR, so save must write it with the
			// plain write call.
			this.currentLocPoint = d.readObject(LocPoint.CREATOR);
		}			
		@Override public void save(ApiDataOutput d, int flags) { 
			d.writeWithName(groupId, flags);
			d.write(currentLocPoint, flags);
		}
		
		public IGroupId getGroupId() { return groupId; }
		public LocPoint getCurrentLocPoint() { return currentLocPoint; }

		/**
		 * Recomputed on each call rather than cached. Example: component hashes 2 and 7 give
		 * (17*29+2)=495, then 495*29+7=14362.
		 */
		@Override
		public int hashCode() {
			int hash = 17;
			hash = (hash * 29) + hashCodeCheckNull(groupId);
			hash = (hash * 29) + hashCodeCheckNull(currentLocPoint);
			return hash;
		}
		
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof VaAlgId)) return false;
			VaAlgId rhs = (VaAlgId)o;		
			return rhs != null 
					&& equalsCheckNull(groupId, rhs.groupId)
					&& equalsCheckNull(currentLocPoint, rhs.currentLocPoint);				
		}
	}

	/**
	 * A single query: the key, the search text and which page of results to fetch.
	 */
	public static abstract class VaGetSuggestionsParam extends CmnFuncBase.Param {
		private final VaAlgId vaAlgId;
		private final String text;
		private final int pageInd;
		
		public VaGetSuggestionsParam(VaAlgId vaAlgId, String text, int pageInd) { 
			this.vaAlgId = vaAlgId;
			this.text = text;
			this.pageInd = pageInd;
		}		
		public VaGetSuggestionsParam(ApiDataInput d) { 
			this.vaAlgId = d.<VaAlgId>readParcelableWithName();
			// The text is read as a plain string, matching d.write(text) in save.
			this.text = d.readString();
			this.pageInd = d.readInt();
		}			
		@Override public void save(ApiDataOutput d, int flags) {
			d.writeWithName(vaAlgId, flags);
			d.write(text);
			d.write(pageInd);
		}

		public VaAlgId getVaAlgId() { return vaAlgId; }
		public String getText() { return text; }
		public int getPageInd() { return pageInd; }

		@Override
		public int hashCode() {
			int hash = 17;
			hash = (hash * 29) + hashCodeCheckNull(vaAlgId);
			hash = (hash * 29) + hashCodeCheckNull(text);
			// pageInd is part of hash and equality, so requests for different pages of the same
			// text are distinct keys.
			hash = (hash * 29) + pageInd;
			return hash;
		}
		
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof VaGetSuggestionsParam)) return false;
			VaGetSuggestionsParam rhs = (VaGetSuggestionsParam)o;		
			return rhs != null 
					&& equalsCheckNull(vaAlgId, rhs.vaAlgId)
					&& equalsCheckNull(text, rhs.text)
					&& pageInd == rhs.pageInd;				
		}
		
		@Override
		public VaGetSuggestionsResult createErrResult(ErrCode errCode, String errMessage) {
			// Error results carry this param, a null suggestion list and moreResults false; save
			// then writes neither of them.
			return new VaGetSuggestionsResult(errCode, errMessage, this, null, false);
		}
	}
	
	public static class VaGetSuggestionsResult extends CmnFuncBase.Result {
		public static final ApiCreator<VaGetSuggestionsResult> CREATOR = new ApiCreator<VaGetSuggestionsResult>() {
			@Override public VaGetSuggestionsResult create(ApiDataInput d) { return new VaGetSuggestionsResult(d); }
			@Override public VaGetSuggestionsResult[] newArray(int size) { return new VaGetSuggestionsResult[size]; }
		};
		
		/**
		 * The originating request, serialized even for errors, so a receiver can tell which text
		 * and page a response belongs to.
		 */
		private final VaGetSuggestionsParam param;
		private final ImmutableList<VaSuggestion> suggestions;
		/**
		 * Only meaningful for a valid result; the error path and the reader's invalid branch both
		 * fix it at false.
		 */
		private final boolean moreResults;
		
		public VaGetSuggestionsResult(ErrCode errCode, String errMessage, VaGetSuggestionsParam param, ImmutableList<VaSuggestion> suggestions, boolean moreResults) {
			super(errCode, errMessage);
			this.param = param;
			this.suggestions = suggestions;
			this.moreResults = moreResults;
		}		
		public VaGetSuggestionsResult(ApiDataInput d) { 
			super(d);
			this.param = d.<VaGetSuggestionsParam>readParcelableWithName();
			// Both the list and the flag sit behind the same isValidResult() check as in save, so
			// they are read only when save would have written them.
			if (isValidResult()) {
				this.suggestions = d.readImmutableListWithNames();
				this.moreResults = d.readBoolean();
			} else {
				this.suggestions = null;
				this.moreResults = false;
			}
		}			
		@Override public void save(ApiDataOutput d, int flags) { 
			super.save(d, flags); 
			d.writeWithName(param, flags);
			if (isValidResult()) {
				d.writeWithNames(suggestions, flags);
				// Written after the list, so the reader must take the list first and then the
				// boolean.
				d.write(moreResults);
			}
		}
		
		@Override public VaGetSuggestionsParam getParam() { return param; }
		public ImmutableList<VaSuggestion> getSuggestions() { return suggestions; }
		public boolean getMoreResults() { return moreResults; }
	}
	
	public static class VaSuggestion extends ApiParcelable {
		public static final ApiCreator<VaSuggestion> CREATOR = new ApiCreator<VaSuggestion>() {
			@Override public VaSuggestion create(ApiDataInput d) { return new VaSuggestion(d); }
			@Override public VaSuggestion[] newArray(int size) { return new VaSuggestion[size]; }
		};
		
		/**
		 * Every field is written unnamed, so save and the reader must keep this exact order: id,
		 * style, name, desc, locName, notes.
		 */
		private final String id;
		private final TripNameStyle style;
		private final TripName name;
		private final String desc;
		private final String locName;
		private final ImmutableList<Note> symbolNotes;
		
		public VaSuggestion(String id, TripNameStyle style, TripName name, String desc, String locName, ImmutableList<Note> symbolNotes) {
			this.id = id;
			this.style = style;
			this.name = name;
			this.desc = desc;
			this.locName = locName;
			this.symbolNotes = symbolNotes;
		}		
		public VaSuggestion(ApiDataInput d) { 
			this.id = d.readString();
			this.style = d.readObject(TripNameStyle.CREATOR);
			this.name = d.readObject(TripName.CREATOR);
			this.desc = d.readString();
			this.locName = d.readString(); 
			// Notes are read with Note.CREATOR directly, unlike the named reads elsewhere, so each
			// element is built as a Note.
			this.symbolNotes = d.readImmutableList(Note.CREATOR);
		}			
		@Override public void save(ApiDataOutput d, int flags) {
			d.write(id);
			d.write(style, flags);
			d.write(name, flags);
			d.write(desc);
			d.write(locName);
			d.write(symbolNotes, flags);
		}

		public String getId() { return id; }
		public TripNameStyle getStyle() { return style; }
		public TripName getName() { return name; }
		public String getDesc() { return desc; }
		public String getLocName() { return locName; }
		public ImmutableList<Note> getSymbolNotes() { return symbolNotes; }
	}
	
	/**
	 * Adds no fields to VaSuggestion; its own CREATOR lets a stream rebuild it as this type.
	 */
	public static class VaSuggestionTrip extends VaSuggestion {
		public static final ApiCreator<VaSuggestionTrip> CREATOR = new ApiCreator<VaSuggestionTrip>() {
			@Override public VaSuggestionTrip create(ApiDataInput d) { return new VaSuggestionTrip(d); }
			@Override public VaSuggestionTrip[] newArray(int size) { return new VaSuggestionTrip[size]; }
		};
		
		public VaSuggestionTrip(String id, TripNameStyle style, TripName name, String desc, String locName, ImmutableList<Note> symbolNotes) { super(id, style, name, desc, locName, symbolNotes); }
		public VaSuggestionTrip(ApiDataInput d) { super(d); }
	}
	
	/**
	 * Field-for-field identical to VaSuggestionTrip; only the runtime type tells the two kinds of
	 * suggestion apart.
	 */
	public static class VaSuggestionVeh extends VaSuggestion {
		public static final ApiCreator<VaSuggestionVeh> CREATOR = new ApiCreator<VaSuggestionVeh>() {
			@Override public VaSuggestionVeh create(ApiDataInput d) { return new VaSuggestionVeh(d); }
			@Override public VaSuggestionVeh[] newArray(int size) { return new VaSuggestionVeh[size]; }
		};
		
		public VaSuggestionVeh(String id, TripNameStyle style, TripName name, String desc, String locName, ImmutableList<Note> symbolNotes) { super(id, style, name, desc, locName, symbolNotes); }
		public VaSuggestionVeh(ApiDataInput d) { super(d); }
	}
	
}
