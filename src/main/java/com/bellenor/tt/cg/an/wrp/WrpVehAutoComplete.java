/*
 * Gives static access to ImpVehAutoComplete's auto-complete calls in three layers of ints.
 * WrpVaAutoComplete.create builds an algorithm int from an int array, and getSuggestions turns
 * that into a suggestion-list int for some text and page. WrpVaSuggestionList then yields
 * suggestion ints by index, which WrpVaSuggestion and its nested classes read. Only the algorithm
 * and list ints have dispose methods here.
 */
package com.bellenor.tt.cg.an.wrp;

import com.bellenor.tt.cg.an.imp.ImpVehAutoComplete;
import com.bellenor.tt.cg.an.imp.Utility.JniBoolean;
import com.bellenor.tt.cg.an.imp.Utility.JniInt;

public class WrpVehAutoComplete {
	public static class WrpVaAutoComplete {
		/**
		 * ttPtrsLength is passed separately and is not compared with ttPtrs.length here. The
		 * caller keeps the two consistent.
		 */
		public static int create(int[] ttPtrs, int ttPtrsLength) {
			JniInt outVaAlgPtr = new JniInt();
			if (ImpVehAutoComplete.VaAutoCompleteXCreate(ttPtrs, ttPtrsLength, outVaAlgPtr) != 0) throw new RuntimeException();
			return outVaAlgPtr.value;
		}
		public static void dispose(int vaAlgPtr) {
			if (ImpVehAutoComplete.VaAutoCompleteXDispose(vaAlgPtr) != 0) throw new RuntimeException();
		}
		/**
		 * outMoreSuggestions is the caller's holder and is filled by the call. The returned int is
		 * the list handle that the WrpVaSuggestionList methods take, and each call yields a new
		 * list with its own dispose.
		 */
		public static int getSuggestions(int vaAlgPtr, int textS, int pageInd, JniBoolean outMoreSuggestions) {
			JniInt outVaSuggestionListPtr = new JniInt();
			if (ImpVehAutoComplete.VaAutoCompleteXGetSuggestions(vaAlgPtr, textS, pageInd, outMoreSuggestions, outVaSuggestionListPtr) != 0) throw new RuntimeException();
			return outVaSuggestionListPtr.value;
		}
	}
	
	public static class WrpVaSuggestionList {
		public static void dispose(int vaSuggestionListPtr) {
			if (ImpVehAutoComplete.VaSuggestionListXDispose(vaSuggestionListPtr) != 0) throw new RuntimeException();
		}
		public static int getSuggestionsCount(int vaSuggestionListPtr) {
			JniInt outSuggestionsCount = new JniInt();
			if (ImpVehAutoComplete.VaSuggestionListXGetSuggestionsCount(vaSuggestionListPtr, outSuggestionsCount) != 0) throw new RuntimeException();
			return outSuggestionsCount.value;
		}
		/**
		 * The returned suggestion int is read from the list. No dispose exists for it here, only
		 * for the list it came from.
		 */
		public static int getSuggestionAt(int vaSuggestionListPtr, int index) {
			JniInt outVaSuggestionCPtr = new JniInt();
			if (ImpVehAutoComplete.VaSuggestionListXGetSuggestionAt(vaSuggestionListPtr, index, outVaSuggestionCPtr) != 0) throw new RuntimeException();
			return outVaSuggestionCPtr.value;
		}
	}
	
	public static class WrpVaSuggestion {
		public static int getTtInd(int vaSuggestionPtr) {
			JniInt outTtInd = new JniInt();
			if (ImpVehAutoComplete.VaSuggestionXGetTtInd(vaSuggestionPtr, outTtInd) != 0) throw new RuntimeException();
			return outTtInd.value;
		}
		/**
		 * The type int is returned unmapped. Nothing in this class checks it before a caller uses
		 * WrpTrip or WrpVehicle, so choosing between them is up to the caller.
		 */
		public static int getVaSuggestionType(int vaSuggestionPtr) {
			JniInt outVaSuggestionType = new JniInt();
			if (ImpVehAutoComplete.VaSuggestionXGetVaSuggestionType(vaSuggestionPtr, outVaSuggestionType) != 0) throw new RuntimeException();
			return outVaSuggestionType.value;
		}
		
		public static class WrpTrip {
			public static int getTripInd(int vaSuggestionTripPtr) {
				JniInt outTripInd = new JniInt();
				if (ImpVehAutoComplete.VaSuggestionXTripXGetTripInd(vaSuggestionTripPtr, outTripInd) != 0) throw new RuntimeException();
				return outTripInd.value;
			}
		}
		public static class WrpVehicle {
			public static int getVehicleInd(int vaSuggestionVehPtr) {
				JniInt outVehicleInd = new JniInt();
				if (ImpVehAutoComplete.VaSuggestionXVehicleXGetVehicleInd(vaSuggestionVehPtr, outVehicleInd) != 0) throw new RuntimeException();
				return outVehicleInd.value;
			}
		}
	}
}
