/*
 * Connects autocomplete requests to a native engine through wrapper calls that work on integer
 * pointers. CppAcAlgId builds a native autocomplete group from the group's current language index
 * for each timetable and from four place lists: favourite, history, user and special. The
 * resulting pointer is wrapped in a CppGroupAlg. CppAcGetSuggestionsParam hands itself to the
 * context's engine and supplies process, which asks that native group for a page of suggestions
 * and maps each one back to a place id. Temporary native objects are registered with the
 * CppDisposer of the CppDisposer.run block that creates them.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.tt.cg.an.cmn.CmnAutocomplete;
import com.bellenor.tt.cg.an.cmn.CmnAutocomplete.AcGetSuggestionsResult;
import com.bellenor.tt.cg.an.cmn.CmnAutocomplete.AcSuggestion;
import com.bellenor.tt.cg.an.cmn.CmnClasses;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.ErrCode;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.IResult;
import com.bellenor.tt.cg.an.cmn.CmnPlaces;
import com.bellenor.tt.cg.an.cpp.CppCommon.ICppContext;
import com.bellenor.tt.cg.an.cpp.CppFuncBase.CppGroupAlg;
import com.bellenor.tt.cg.an.cpp.CppFuncBase.ICppGroupAlg;
import com.bellenor.tt.cg.an.cpp.CppFuncBase.ICppGroupAlgId;
import com.bellenor.tt.cg.an.cpp.CppFuncBase.ICppGroupAlgParam;
import com.bellenor.tt.cg.an.cpp.CppGroups.CppGroup;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.CppDisposer;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.CppNatObjImpl;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.ICppDisposerBlock;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.ICppExplDisposable;
import com.bellenor.tt.cg.an.cpp.CppPlaces.CppGroupPoi;
import com.bellenor.tt.cg.an.cpp.CppUtils.CppLocationUtils;
import com.bellenor.tt.cg.an.cpp.CppUtils.CppPlaceUtils;
import com.bellenor.tt.cg.an.cpp.CppUtils.CppStringUtils;
import com.bellenor.tt.cg.an.imp.Utility.JniBoolean;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiCreator;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataInput;
import com.bellenor.tt.cg.an.lib.location.LocPoint;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITask;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskContext;
import com.bellenor.tt.cg.an.wrp.WrpAutoComplete;
import com.bellenor.tt.cg.an.wrp.WrpAutoComplete.WrpAcPlace;
import com.bellenor.tt.cg.an.wrp.WrpAutoComplete.WrpAcPlace.WrpGroupPoi;
import com.bellenor.tt.cg.an.wrp.WrpAutoComplete.WrpAcSuggestion;
import com.bellenor.tt.cg.an.wrp.WrpAutoComplete.WrpAcSuggestionList;
import com.bellenor.tt.cg.an.wrp.WrpAutoComplete.WrpAutoCompleteGroup;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableList.Builder;

import java.util.ArrayList;

public class CppAutocomplete {
	/* ------------------------------------------------------------------------------------ */
	public static class CppAcAlgId extends CmnAutocomplete.AcAlgId implements ICppGroupAlgId {
		public CppAcAlgId(CmnClasses.IGroupId groupId, ImmutableList<CmnPlaces.IPlaceId> favPlaces
				, ImmutableList<CmnPlaces.IPlaceId> histPlaces, ImmutableList<CmnPlaces.IPlaceId> userPlaces
				, ImmutableList<CmnPlaces.IPlaceId> specPlaces, int poiCatFlagsAny, int poiCatFlagsNone) {
			super(groupId, favPlaces, histPlaces, userPlaces, specPlaces, poiCatFlagsAny, poiCatFlagsNone);
		}

		
		
		public int getAlgClass() {
			return 0;
		}
		
		public boolean needsComp() {
			return false;
		}
		
		
		
		/**
		 * Matches only another CppAcAlgId, so a base AcAlgId with equal fields does not compare
		 * equal. The field comparison itself is left to the superclass.
		 */
		@Override
		public boolean equals(Object o) {
			return o instanceof CppAcAlgId && super.equals(o);
		}
		
		/**
		 * Rebuilds instances from an ApiDataInput through the stream constructor. newArray only
		 * allocates an empty array of the requested size.
		 */
		public static final ApiCreator<CppAcAlgId> CREATOR = new ApiCreator<CppAcAlgId>() {
			@Override
			public CppAcAlgId create(ApiDataInput d) {
				return new CppAcAlgId(d);
			}

			@Override
			public CppAcAlgId[] newArray(int size) {
				return new CppAcAlgId[size];
			}			
		};

		

		public CppAcAlgId(ApiDataInput d) {
			super(d);
		}

		
		
		/**
		 * Passes each place list to the native group as an array of place pointers plus its size.
		 * The array order must follow the list order, because process maps native indices back
		 * into these same lists.
		 */
		public ICppGroupAlg createAlg(final ICppContext context, final CppGroup group) {
			return CppDisposer.run(new ICppDisposerBlock<ICppGroupAlg>() {
				public ICppGroupAlg using(CppDisposer dsp) {
					// The cast assumes every timetable of the group is a CppTt, and position i of
					// langInds matches timetable i of the group.
					int[] langInds = new int[group.getTts().size()];
					for (int i=0;i<langInds.length;i++) {
						langInds[i] = ((CppTts.CppTt) group.getTts().get(i)).getCurrentLangIndex(context);
					}
					int pointer = WrpAutoCompleteGroup.create(group.getGroupBase().getPointer()
							, langInds, langInds.length
							, createCppPlaces(dsp, getFavPlaces()), getFavPlaces().size()
							, createCppPlaces(dsp, getHistPlaces()), getHistPlaces().size()
							, createCppPlaces(dsp, getUserPlaces()), getUserPlaces().size()
							, createCppPlaces(dsp, getSpecPlaces()), getSpecPlaces().size()
							, getPoiCatFlagsAny(), getPoiCatFlagsNone()
					);
					
					// The CppGroupAlg takes the native group pointer and frees it with
					// WrpAutoComplete.dispose. Only the place pointers are registered with dsp.
					return new CppGroupAlg(pointer, group, CppAcAlgId.this, new ICppExplDisposable() {
						public void dispose(int pointer) {
							WrpAutoComplete.dispose(pointer);
						}
					});		
			
				}
				
				// Converts each place id with the utils chosen for that id and registers the
				// result with dsp as must-dispose. Index i of the returned array is the native
				// form of seq.get(i).
				private int[] createCppPlaces(CppDisposer dsp, ImmutableList<CmnPlaces.IPlaceId> seq) {
					int[] ret = new int[seq.size()];
					for (int i=0;i<ret.length;i++) {
						CmnPlaces.IPlaceId x = seq.get(i);
						ret[i] = dsp.addP(CppNatObjImpl.createMustDispose(CppPlaceUtils.getPlaceIdUtils(x).createCppAcPlace(x, context, group)
								, new ICppExplDisposable() {
							public void dispose(int pointer) {
								WrpAcPlace.dispose(pointer);
							}
						}));
					}
					return ret;	
				}
			});
		}
	}
	
	
	

	/* ------------------------------------------------------------------------------------ */
	public static class CppAcGetSuggestionsParam extends CmnAutocomplete.AcGetSuggestionsParam implements ICppGroupAlgParam {
		public CppAcGetSuggestionsParam(CmnAutocomplete.AcAlgId acAlgId, String text, LocPoint locPoint
				, boolean priorityForNearbyPois, boolean onlyPrivilPoisIfNoText
				, ImmutableList<String> ttIdentsWithPriority, int pageInd) {
			super(acAlgId, text, locPoint, priorityForNearbyPois, onlyPrivilPoisIfNoText, ttIdentsWithPriority, pageInd);
		}
		
		public CppAcGetSuggestionsParam(ApiDataInput d) {
			super(d);
		}
		
		public static final ApiCreator<CppAcGetSuggestionsParam> CREATOR = new ApiCreator<CppAcGetSuggestionsParam>() {
			@Override
			public CppAcGetSuggestionsParam create(ApiDataInput d) {
				return new CppAcGetSuggestionsParam(d);
			}

			@Override
			public CppAcGetSuggestionsParam[] newArray(int size) {
				return new CppAcGetSuggestionsParam[size];
			}
		};
		
		

		@Override
		public int getTaskClassId() {
			return 1;
		}
		
		@Override
		public boolean dependsOnLocalCgFiles() {
			return true;
		}
		
		

		/**
		 * Does not compute the result itself; the context is cast to ICppContext and its engine
		 * runs the task.
		 */
		public IResult createResultUncached(ITaskContext context, ITask task) {
			return ((ICppContext) context).getEngine().processTask(this, task);
		}

		/**
		 * The cast assumes this param was built with a CppAcAlgId; any other AcAlgId throws
		 * ClassCastException.
		 */
		public ICppGroupAlgId getGroupAlgId() {
			return (CppAcAlgId) getAcAlgId();
		}
		
		public AcGetSuggestionsResult process(final ICppContext context, ITask task
				, final ICppGroupAlg alg) {
			return CppDisposer.run(new ICppDisposerBlock<CmnAutocomplete.AcGetSuggestionsResult>() {
				public AcGetSuggestionsResult using(CppDisposer dsp) {
					// Turns priority timetable idents into the group's timetable indices, keeping
					// the input order and dropping idents the group lacks. For example, idents [A,
					// X, B] with X absent give [index of A, index of B].
					ArrayList<Integer> ttWithPriorityIndsList = new ArrayList<Integer>();
					for (String ident : getTtIdentsWithPriority()) {
						if (alg.getGroup().containsTtByIdent(ident))
							ttWithPriorityIndsList.add(alg.getGroup().getTtIndByIdent(ident));
					}
					int[] ttWithPriorityInds = new int[ttWithPriorityIndsList.size()];
					for (int i=0;i<ttWithPriorityInds.length;i++) {
						ttWithPriorityInds[i] = ttWithPriorityIndsList.get(i);
					}
					
					// Out-parameter set by the native call. Its value becomes the more-results
					// flag of the returned result.
					final JniBoolean moreResults = new JniBoolean();
					// The text and the location are converted to native objects registered with
					// dsp, and an invalid location is passed as pointer 0. The returned suggestion
					// list is registered as must-dispose and freed through
					// WrpAcSuggestionList.dispose.
					int acSuggsListPointer = dsp.addP(CppNatObjImpl.createMustDispose(WrpAutoComplete.getAcSuggestions(alg.getPointer()
							, dsp.addP(CppStringUtils.create(getText()))
							, getLocPoint().isValid() ? dsp.addP(CppLocationUtils.createCppLocPoint(getLocPoint())) : 0
							, getPriorityForNearbyPois(), getOnlyPrivilPoisIfNoText()
							, ttWithPriorityInds, ttWithPriorityInds.length, getPageInd(), moreResults)

							, new ICppExplDisposable() {
						public void dispose(int pointer) {
							WrpAcSuggestionList.dispose(pointer);
						}
					}));	
					
					Builder<AcSuggestion> suggestions = ImmutableList.builder();
					// The suggestion count is read once from the native list, and each suggestion
					// pointer is fetched from that list by position.
					for (int i=0, suggestionsLength = WrpAcSuggestionList.getSuggestionsCount(acSuggsListPointer);i<suggestionsLength;i++) {
						int acSuggestionPtr = WrpAcSuggestionList.getSuggestionAt(acSuggsListPointer, i);
						// Finds the suggestion's source by checking the favourite, history, user
						// and special indices in that order. The first non-negative index selects
						// the entry from the matching list of the alg id. For example, a favourite
						// index of -1 and a history index of 2 pick getHistPlaces().get(2). If all
						// four are negative, the place id comes from the group POI held in the
						// suggestion's native place.
						int index = WrpAcSuggestion.getIndexInFav(acSuggestionPtr);
						CmnPlaces.IPlaceId placeId;
						if (index >= 0)
							placeId = getAcAlgId().getFavPlaces().get(index);
						else {
							index = WrpAcSuggestion.getIndexInHist(acSuggestionPtr);
							if (index >= 0)
								placeId = getAcAlgId().getHistPlaces().get(index);
							else {
								index = WrpAcSuggestion.getIndexInUser(acSuggestionPtr);
								if (index >= 0)
									placeId = getAcAlgId().getUserPlaces().get(index);
								else {
									index = WrpAcSuggestion.getIndexInSpec(acSuggestionPtr);
									if (index >= 0)
										placeId = getAcAlgId().getSpecPlaces().get(index);
									else {
										CppGroupPoi g = CppGroupPoi.createFromPtr(alg.getGroup(), WrpGroupPoi.getGroupPoi(WrpAcSuggestion.getAcPlace(acSuggestionPtr)));
										placeId = g.getGroupPoiId();
									}																	
								}
							}	
						}
						// The suggestion is built by the utils for that place id, using the native
						// suggestion pointer and the request location.
						suggestions.add(CppPlaceUtils.getPlaceIdUtils(placeId).createAcSuggestion(placeId, context, alg.getGroup(), acSuggestionPtr, getLocPoint()));
					}
					// The result always carries NO_ERROR and a null second argument, together with
					// this param and the collected suggestions.
					return new AcGetSuggestionsResult(ErrCode.NO_ERROR, null, CppAcGetSuggestionsParam.this, suggestions.build(), moreResults.value);
				}
			});
		}
		
		/**
		 * Matches only another CppAcGetSuggestionsParam; the field comparison is left to the
		 * superclass.
		 */
		@Override
		public boolean equals(Object o) {
			return o instanceof CppAcGetSuggestionsParam && super.equals(o);
		}
	}
}
