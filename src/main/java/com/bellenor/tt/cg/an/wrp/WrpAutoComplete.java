/*
 * Java-side wrappers over the native autocomplete functions in ImpAutoComplete, with every native
 * object passed as an int handle. Each method fills a fresh JniInt output holder (or the caller's
 * JniBoolean), calls one native function, throws a message-less RuntimeException when the returned
 * status is non-zero, and otherwise returns the holder's value. A search runs in order: build an
 * autocomplete object for a Tt base or a group base, call getAcSuggestions to get a list handle,
 * walk that list into suggestions, then read names, descriptions and place handles from each
 * suggestion. No method here tracks which handles are live or already disposed, so callers do that
 * bookkeeping.
 */
package com.bellenor.tt.cg.an.wrp;

import com.bellenor.tt.cg.an.imp.ImpAutoComplete;
import com.bellenor.tt.cg.an.imp.Utility.JniBoolean;
import com.bellenor.tt.cg.an.imp.Utility.JniInt;

public class WrpAutoComplete {

	/**
	 * Has no return value, so the only sign of failure is the exception raised on a non-zero
	 * native status.
	 */
	public static void dispose(int autoCompletePtr) {
		if (ImpAutoComplete.AutoCompleteXDispose(autoCompletePtr) != 0) throw new RuntimeException();
	}
	
	/**
	 * Text and current location arrive as handles. The priority array is paired with an explicit
	 * length that is forwarded instead of the array's own length. The native call writes two
	 * outputs: the caller-supplied outMoreSuggestions flag and the suggestion-list handle returned
	 * here, which WrpAcSuggestionList reads and can dispose.
	 */
	public static int getAcSuggestions(int autoCompletePtr, int textS, int currLocPointPtr, boolean priorityForNearbyPois, boolean onlyPrivilPoisIfNoText, int[] ttWithPriorityInds, int ttWithPriorityIndsLength, int pageInd, JniBoolean outMoreSuggestions) {
		JniInt outAcSuggestionListPtr = new JniInt();
		if (ImpAutoComplete.AutoCompleteXGetAcSuggestions(autoCompletePtr, textS, currLocPointPtr, priorityForNearbyPois, onlyPrivilPoisIfNoText, ttWithPriorityInds, ttWithPriorityIndsLength, pageInd, outMoreSuggestions, outAcSuggestionListPtr) != 0) throw new RuntimeException();
		return outAcSuggestionListPtr.value;
	}
	
	
	/**
	 * Builds and inspects autocomplete objects tied to a single Tt base and one language index.
	 */
	public static class WrpAutoCompleteTt {

		/**
		 * Each of the four place-handle arrays travels with its own count, and specPoisLen is the
		 * count for specAcPlacePtrs. Both category flag ints are forwarded unchanged.
		 */
		public static int create(int ttBasePtr, int langInd, int[] favAcPlacePtrs, int favAcPlacePtrsLen, int[] histAcPlacePtrs, int histAcPlacePtrsLen, int[] userAcPlacePtrs, int userAcPlacePtrsLen, int[] specAcPlacePtrs, int specPoisLen, int poiCatFlagsAny, int poiCatFlagsNone) {
			JniInt outAutoCompleteTtPtr = new JniInt();
			if (ImpAutoComplete.AutoCompleteXAutoCompleteTtXCreate(ttBasePtr, langInd, favAcPlacePtrs, favAcPlacePtrsLen, histAcPlacePtrs, histAcPlacePtrsLen, userAcPlacePtrs, userAcPlacePtrsLen, specAcPlacePtrs, specPoisLen, poiCatFlagsAny, poiCatFlagsNone, outAutoCompleteTtPtr) != 0) throw new RuntimeException();
			return outAutoCompleteTtPtr.value;
		}
		
		/**
		 * Reads the Tt base handle back from an autocomplete object this class created.
		 */
		public static int getTtBase(int autoCompleteTtPtr) {
			JniInt ttBaseCPtr = new JniInt();
			if (ImpAutoComplete.AutoCompleteXAutoCompleteTtXGetTtBase(autoCompleteTtPtr, ttBaseCPtr) != 0) throw new RuntimeException();
			return ttBaseCPtr.value;
		}
		
	}
	
	
	/**
	 * Group counterpart of WrpAutoCompleteTt, built on a group base handle instead of a Tt base.
	 */
	public static class WrpAutoCompleteGroup {

		/**
		 * Differs from the Tt create only by taking an array of language indices with its length
		 * in place of a single langInd.
		 */
		public static int create(int groupBasePtr, int[] langInds, int langIndsLength, int[] favAcPlacePtrs, int favAcPlacePtrsLen, int[] histAcPlacePtrs, int histAcPlacePtrsLen, int[] userAcPlacePtrs, int userAcPlacePtrsLen, int[] specAcPlacePtrs, int specPoisLen, int poiCatFlagsAny, int poiCatFlagsNone) {
			JniInt outAutoCompleteGroupPtr = new JniInt();
			if (ImpAutoComplete.AutoCompleteXAutoCompleteGroupXCreate(groupBasePtr, langInds, langIndsLength, favAcPlacePtrs, favAcPlacePtrsLen, histAcPlacePtrs, histAcPlacePtrsLen, userAcPlacePtrs, userAcPlacePtrsLen, specAcPlacePtrs, specPoisLen, poiCatFlagsAny, poiCatFlagsNone, outAutoCompleteGroupPtr) != 0) throw new RuntimeException();
			return outAutoCompleteGroupPtr.value;
		}
		
		/**
		 * Passes the handle argument unchanged to the group-base getter and returns the handle it
		 * writes.
		 */
		public static int getGroupBase(int autoCompleteTtPtr) {
			JniInt groupBaseCPtr = new JniInt();
			if (ImpAutoComplete.AutoCompleteXAutoCompleteGroupXGetGroupBase(autoCompleteTtPtr, groupBaseCPtr) != 0) throw new RuntimeException();
			return groupBaseCPtr.value;
		}
		
	}
	
	
	/**
	 * Reads the list handle that getAcSuggestions returns.
	 */
	public static class WrpAcSuggestionList {
		
		public static void dispose(int acSuggestionListPtr) {
			if (ImpAutoComplete.AcSuggestionListXDispose(acSuggestionListPtr) != 0) throw new RuntimeException();
		}
		
		/**
		 * Used with getSuggestionAt to walk the list by index. If the native side rejects an
		 * index, it returns a non-zero status, which surfaces as a RuntimeException.
		 */
		public static int getSuggestionsCount(int acSuggestionListPtr) {
			JniInt outSuggestionsCount = new JniInt();
			if (ImpAutoComplete.AcSuggestionListXGetSuggestionsCount(acSuggestionListPtr, outSuggestionsCount) != 0) throw new RuntimeException();
			return outSuggestionsCount.value;
		}
		
		public static int getSuggestionAt(int acSuggestionListPtr, int index) {
			JniInt outAcSuggestionCPtr = new JniInt();
			if (ImpAutoComplete.AcSuggestionListXGetSuggestionAt(acSuggestionListPtr, index, outAcSuggestionCPtr) != 0) throw new RuntimeException();
			return outAcSuggestionCPtr.value;
		}

	}
	
	
	/**
	 * Each getter takes a suggestion handle from WrpAcSuggestionList.getSuggestionAt and returns
	 * one native field as an int.
	 */
	public static class WrpAcSuggestion {
		
		/**
		 * Returns a string handle, not a Java String, and the same holds for getFormattedDesc.
		 */
		public static int getFormattedName(int acSuggestionPtr) {
			JniInt outFormattedNameCS = new JniInt();
			if (ImpAutoComplete.AcSuggestionXGetFormattedName(acSuggestionPtr, outFormattedNameCS) != 0) throw new RuntimeException();
			return outFormattedNameCS.value;
		}
		
		public static int getFormattedDesc(int acSuggestionPtr) {
			JniInt outFormattedDescCS = new JniInt();
			if (ImpAutoComplete.AcSuggestionXGetFormattedDesc(acSuggestionPtr, outFormattedDescCS) != 0) throw new RuntimeException();
			return outFormattedDescCS.value;
		}
		
		/**
		 * Returns a place handle that WrpAcPlace can inspect.
		 */
		public static int getAcPlace(int acSuggestionPtr) {
			JniInt outAcPlaceCPtr = new JniInt();
			if (ImpAutoComplete.AcSuggestionXGetAcPlace(acSuggestionPtr, outAcPlaceCPtr) != 0) throw new RuntimeException();
			return outAcPlaceCPtr.value;
		}

		public static int getIndexInFav(int acSuggestionPtr) {
			JniInt outIndexInFav = new JniInt();
			if (ImpAutoComplete.AcSuggestionXGetIndexInFav(acSuggestionPtr, outIndexInFav) != 0) throw new RuntimeException();
			return outIndexInFav.value;
		}

		public static int getIndexInHist(int acSuggestionPtr) {
			JniInt outIndexInHist = new JniInt();
			if (ImpAutoComplete.AcSuggestionXGetIndexInHist(acSuggestionPtr, outIndexInHist) != 0) throw new RuntimeException();
			return outIndexInHist.value;
		}
		
		public static int getIndexInUser(int acSuggestionPtr) {
			JniInt outIndexInUser = new JniInt();
			if (ImpAutoComplete.AcSuggestionXGetIndexInUser(acSuggestionPtr, outIndexInUser) != 0) throw new RuntimeException();
			return outIndexInUser.value;
		}
		
		public static int getIndexInSpec(int acSuggestionPtr) {
			JniInt outIndexInUser = new JniInt();
			if (ImpAutoComplete.AcSuggestionXGetIndexInSpec(acSuggestionPtr, outIndexInUser) != 0) throw new RuntimeException();
			return outIndexInUser.value;
		}
		
	}
	
	
	/**
	 * Place handles given to the create methods come from the nested factories below.
	 */
	public static class WrpAcPlace {
		
		public static void dispose(int acPlacePtr) {
			if (ImpAutoComplete.AcPlaceXDispose(acPlacePtr) != 0) throw new RuntimeException();
		}
		
		/**
		 * Returns the native type code unchanged, and nothing here maps it to a Java value.
		 */
		public static int getAcPlaceType(int acPlacePtr) {
			JniInt outAcPlaceType = new JniInt();
			if (ImpAutoComplete.AcPlaceXGetAcPlaceType(acPlacePtr, outAcPlaceType) != 0) throw new RuntimeException();
			return outAcPlaceType.value;
		}
		
		
		public static class WrpNamedPlace {
			
			public static int create(int nameS, int locPointPtr) {
				JniInt outAcNamedPlacePtr = new JniInt();
				if (ImpAutoComplete.AcPlaceXNamedPlaceXCreate(nameS, locPointPtr, outAcNamedPlacePtr) != 0) throw new RuntimeException();
				return outAcNamedPlacePtr.value;
			}
			
			/**
			 * Extends create with a discriminator string handle and a priority index array plus
			 * its explicit length.
			 */
			public static int create2(int nameS, int locPointPtr, int discriminatorS, int[] ttWithPriorityInds, int ttWithPriorityIndsLength) {
				JniInt outAcNamedPlacePtr = new JniInt();
				if (ImpAutoComplete.AcPlaceXNamedPlaceXCreate2(nameS, locPointPtr, discriminatorS, ttWithPriorityInds, ttWithPriorityIndsLength, outAcNamedPlacePtr) != 0) throw new RuntimeException();
				return outAcNamedPlacePtr.value;
			}
			
		}
		
		
		public static class WrpGroupPoi {
			
			/**
			 * Wraps an existing group POI handle as a place, and getGroupPoi returns the wrapped
			 * handle from that place.
			 */
			public static int create(int groupPoiPtr) {
				JniInt outAcGroupPoiPtr = new JniInt();
				if (ImpAutoComplete.AcPlaceXGroupPoiXCreate(groupPoiPtr, outAcGroupPoiPtr) != 0) throw new RuntimeException();
				return outAcGroupPoiPtr.value;
			}
			
			public static int getGroupPoi(int acGroupPoiPtr) {
				JniInt outGroupPoiCPtr = new JniInt();
				if (ImpAutoComplete.AcPlaceXGroupPoiXGetGroupPoi(acGroupPoiPtr, outGroupPoiCPtr) != 0) throw new RuntimeException();
				return outGroupPoiCPtr.value;
			}
			
		}
		
	}

}
