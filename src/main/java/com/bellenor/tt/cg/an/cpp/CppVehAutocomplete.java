/*
 * Runs vehicle and trip autocomplete over native timetable data for a group. CppVaAlgId.createAlg
 * picks which of the group's timetables to search and gathers one native pointer for each. It
 * builds the native autocomplete object over those pointers and wraps it in a CppVaGroupAlg that
 * keeps the chosen CppTt list in the same order. CppVaGetSuggestionsParam is the task input, and
 * createResultUncached hands it to the context's engine. process runs the native search for the
 * text and page and turns each native suggestion into a vehicle or trip suggestion, resolving its
 * timetable index through that list. Native temporaries are registered with a CppDisposer.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.tt.cg.an.cmn.CmnClasses.IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.ErrCode;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.IResult;
import com.bellenor.tt.cg.an.cmn.CmnTrips.TripNameStyle;
import com.bellenor.tt.cg.an.cmn.CmnVehAutocomplete.VaAlgId;
import com.bellenor.tt.cg.an.cmn.CmnVehAutocomplete.VaGetSuggestionsParam;
import com.bellenor.tt.cg.an.cmn.CmnVehAutocomplete.VaGetSuggestionsResult;
import com.bellenor.tt.cg.an.cmn.CmnVehAutocomplete.VaSuggestion;
import com.bellenor.tt.cg.an.cmn.CmnVehAutocomplete.VaSuggestionTrip;
import com.bellenor.tt.cg.an.cmn.CmnVehAutocomplete.VaSuggestionVeh;
import com.bellenor.tt.cg.an.cpp.CppCommon.CppAutoTtsCantSelectTtsException;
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
import com.bellenor.tt.cg.an.cpp.CppTrips.CppTrip;
import com.bellenor.tt.cg.an.cpp.CppTrips.CppTripNameTags;
import com.bellenor.tt.cg.an.cpp.CppTrips.CppVehicle;
import com.bellenor.tt.cg.an.cpp.CppTts.CppTt;
import com.bellenor.tt.cg.an.cpp.CppUtils.CppStringUtils;
import com.bellenor.tt.cg.an.imp.Utility.JniBoolean;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiCreator;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataInput;
import com.bellenor.tt.cg.an.lib.base.CommonClasses.Couple;
import com.bellenor.tt.cg.an.lib.location.LocPoint;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITask;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskContext;
import com.bellenor.tt.cg.an.wrp.WrpVehAutoComplete.WrpVaAutoComplete;
import com.bellenor.tt.cg.an.wrp.WrpVehAutoComplete.WrpVaSuggestion;
import com.bellenor.tt.cg.an.wrp.WrpVehAutoComplete.WrpVaSuggestionList;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;

public class CppVehAutocomplete
{
	public static class CppVaAlgId extends VaAlgId implements ICppGroupAlgId
	{
		/**
		 * Rebuilds the id from serialized ApiDataInput. newArray supports typed array creation.
		 */
		public static final ApiCreator<CppVaAlgId> CREATOR = new ApiCreator<CppVaAlgId>() 
		{
			@Override public CppVaAlgId create(ApiDataInput in) { return new CppVaAlgId(in); }
			@Override public CppVaAlgId[] newArray(int size) { return new CppVaAlgId[size]; }
		};

		public CppVaAlgId(IGroupId groupId, LocPoint currentLocPoint) { super(groupId, currentLocPoint); }
		public CppVaAlgId(ApiDataInput in) { super(in); }
		
		@Override public int getAlgClass() { return 0; }
		@Override public boolean needsComp() { return true; }
		/**
		 * In the returned alg, each timetable's position in the list equals its position in the
		 * pointer array given to native code. process relies on this when it resolves suggestion
		 * indices.
		 */
		@Override public CppVaGroupAlg createAlg(ICppContext context, CppGroup group)
		{
			// vybrat modely TT
			final ArrayList<Couple<String,Boolean>> identAndIsWithinTts = new ArrayList<Couple<String,Boolean>>();
			// Pairs each timetable ident with whether the current location lies inside it. With an
			// invalid location, every flag is false.
			for (CppTt tt : group.getTts()) identAndIsWithinTts.add(new Couple<String,Boolean>(tt.getIdent(), getCurrentLocPoint().isValid() ? tt.containsLocPoint(getCurrentLocPoint()) : false));
			// The context sorts and prunes the list in place. The flag is true when the group id
			// cannot load the group comp.
			context.sortAndRemoveTtIdentsForVa(identAndIsWithinTts, !getGroupId().canLoadGroupComp());
			
			// If no timetable is left, no algorithm can be built, and this is signalled with
			// CppAutoTtsCantSelectTtsException.
			if (identAndIsWithinTts.size() == 0) throw new CppAutoTtsCantSelectTtsException();
			
			final ImmutableList.Builder<CppTt> tts = ImmutableList.builder();
			
			// vytvorit algoritmus
			final int[] ttPtrs = new int[identAndIsWithinTts.size()];
			for (int i = 0; i < ttPtrs.length; i++)
			{
				final CppTt tt = group.getTtByIdent(identAndIsWithinTts.get(i).getFirst());
				// When bit value 2 is set in the info flags, the base timetable pointer is used.
				// Otherwise the comp pointer is obtained through the context.
				ttPtrs[i] = (tt.getInfoFlags() & 2) != 0 ? tt.getTtBase().getPointer() : tt.getTtComp(context).getPointer();
				tts.add(tt);
			}
			final int pointer = WrpVaAutoComplete.create(ttPtrs, ttPtrs.length);
			
			// The delegate frees the native autocomplete object when the group alg is disposed.
			return new CppVaGroupAlg(pointer, group, this, new ICppExplDisposable() { @Override public void dispose(final int ptr) { WrpVaAutoComplete.dispose(ptr); } }, tts.build());
		}
		
		/**
		 * Requires a CppVaAlgId, so a plain VaAlgId with equal fields is not equal.
		 */
		@Override public boolean equals(Object o) { return o instanceof CppVaAlgId && super.equals(o); }
	}
	
	public static class CppVaGroupAlg extends CppGroupAlg
	{
		/**
		 * Kept in the same order as the pointer array passed to WrpVaAutoComplete.create, because
		 * suggestion timetable indices point into it. It is null after dispose.
		 */
		private ImmutableList<CppTt> tts;
		
		public CppVaGroupAlg(int pointer, final CppGroup group, final ICppGroupAlgId groupAlgId, final ICppExplDisposable disposeAlgDelegate, ImmutableList<CppTt> tts)
		{
			super(pointer, group, groupAlgId, disposeAlgDelegate);
			this.tts = tts;
		}
		
		/**
		 * Native disposal runs first through super, then the list reference is dropped, so getTts
		 * returns null afterwards.
		 */
		@Override protected void doDispose()
		{
			super.doDispose();
			
			this.tts = null;
		}
		
		public ImmutableList<CppTt> getTts() { return tts; }
	}

	public static class CppVaGetSuggestionsParam extends VaGetSuggestionsParam implements ICppGroupAlgParam
	{
		public static final ApiCreator<CppVaGetSuggestionsParam> CREATOR = new ApiCreator<CppVaGetSuggestionsParam>() 
		{
			@Override public CppVaGetSuggestionsParam create(ApiDataInput in) { return new CppVaGetSuggestionsParam(in); }
			@Override public CppVaGetSuggestionsParam[] newArray(int size) { return new CppVaGetSuggestionsParam[size]; }
		};

		public CppVaGetSuggestionsParam(final VaAlgId vaAlgId, final String text, final int pageInd) { super(vaAlgId, text, pageInd); }
		public CppVaGetSuggestionsParam(ApiDataInput in) { super(in); }
		
		@Override public boolean equals(Object o) { return o instanceof CppVaGetSuggestionsParam && super.equals(o); }
		/**
		 * Expects the context to be an ICppContext and routes this param to its engine.
		 */
		@Override public IResult createResultUncached(ITaskContext context, final ITask task) { return ((ICppContext)context).getEngine().processTask(this, task); }
		@Override public int getTaskClassId() { return 1; }
		@Override public boolean dependsOnLocalCgFiles() { return true; }
		/**
		 * Narrows the stored id. The cast fails if this param was built with a VaAlgId that is not
		 * a CppVaAlgId.
		 */
		@Override public CppVaAlgId getGroupAlgId() { return (CppVaAlgId)getVaAlgId(); }

		@Override
		public VaGetSuggestionsResult process(final ICppContext context, final ITask task, final ICppGroupAlg alg)
		{
			return CppDisposer.run(new ICppDisposerBlock<VaGetSuggestionsResult>()
			{
				@Override
				public VaGetSuggestionsResult using(final CppDisposer dsp)
				{
					// Checks every timetable of the group, not just the chosen ones. Any timetable
					// with a major data format version below 7 returns
					// NOT_SUPPORTTED_IN_CURR_DATA_VERSION before any native search.
					for (CppTt tt : alg.getGroup().getTts())
					{
						if (tt.getDataFormatVersionMajor() < 7) return createErrResult(ErrCode.NOT_SUPPORTTED_IN_CURR_DATA_VERSION, null);
					}
					
					// Filled by getSuggestions to report whether more results exist beyond this
					// page.
					final JniBoolean moreResults = new JniBoolean();
					// The search text becomes a native string, and the returned suggestion list is
					// wrapped for disposal. addP registers each one with dsp and yields its
					// pointer, so both stay alive for the loop below.
					final int vaSuggsListPointer = dsp.addP(CppNatObjImpl.createMustDispose(
							WrpVaAutoComplete.getSuggestions(alg.getPointer(), dsp.addP(CppStringUtils.create(getText())), getPageInd(), moreResults), 
							new ICppExplDisposable() { @Override public void dispose(final int ptr) { WrpVaSuggestionList.dispose(ptr); } }));
					
					final ImmutableList.Builder<VaSuggestion> suggestions = ImmutableList.builder();
					
					final int suggestionsLength = WrpVaSuggestionList.getSuggestionsCount(vaSuggsListPointer);
					for (int i = 0; i < suggestionsLength; i++)
					{
						final int vaSuggestionPtr = WrpVaSuggestionList.getSuggestionAt(vaSuggsListPointer, i);
						// The native timetable index selects from the list stored by createAlg,
						// which is in the same order as the pointers. The cast assumes alg came
						// from CppVaAlgId.
						final CppTt tt = ((CppVaGroupAlg)alg).getTts().get(WrpVaSuggestion.getTtInd(vaSuggestionPtr));
						
						final VaSuggestion suggestion;
						// Type 0 becomes a vehicle suggestion and type 1 a trip suggestion; any
						// other type throws.
						switch (WrpVaSuggestion.getVaSuggestionType(vaSuggestionPtr))
						{
							case 0:
							{ 
								// A vehicle suggestion has its main name built with the VA_VEH
								// tag, shows secondary text as its name style directs, and has an
								// empty notes list.
								final CppVehicle v = new CppVehicle(tt, WrpVaSuggestion.WrpVehicle.getVehicleInd(vaSuggestionPtr));
								final TripNameStyle tns = v.getTns(context, 5);
								suggestion = new VaSuggestionVeh(v.getVehId(), tns, 
										v.getName(context, CppTripNameTags.VA_VEH, tns.isShowSecWithPrimText()), 
										v.getName(context, 20001), 
										v.getName(context, 30001), 
										ImmutableList.of());}
								break;
							case 1:
							{
								// A trip suggestion is built the same way with the VA_TRIP tag,
								// but also carries the trip's notes.
								final CppTrip t = new CppTrip(tt, WrpVaSuggestion.WrpTrip.getTripInd(vaSuggestionPtr));
								final TripNameStyle tns = t.getTns(context, 6);
								suggestion = new VaSuggestionTrip(t.getTripId(), tns, 
										t.getName(context, CppTripNameTags.VA_TRIP, tns.isShowSecWithPrimText()), 
										t.getName(context, 20002), 
										t.getName(context, 30002), 
										t.getNotes(context, 1));
							}
							break;
							default: throw new RuntimeException("Not implemented");
						}
						suggestions.add(suggestion);
					}
					
					// The result echoes this param and carries the flag saying whether more pages
					// exist.
					return new VaGetSuggestionsResult(ErrCode.NO_ERROR, null, CppVaGetSuggestionsParam.this, suggestions.build(), moreResults.value); 
				}
			});
		}
	}
}
