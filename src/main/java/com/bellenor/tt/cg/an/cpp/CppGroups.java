/*
 * Wraps native timetable-group objects at three levels, definition, base and comp, each created
 * through WrpGroups from an array of per-timetable native pointers. Each level keeps its Java
 * timetable wrappers both as a list and in a SparseArray keyed by native pointer, so a pointer
 * returned by native code can be mapped back to its wrapper. CppGroup owns all three: the
 * definition is built in create, while base and comp are built lazily on first request, comp over
 * base. Release runs in reverse, comp before base before definition.
 */
package com.bellenor.tt.cg.an.cpp;

import android.util.SparseArray;

import com.bellenor.tt.cg.an.cmn.CmnClasses;
import com.bellenor.tt.cg.an.lib.base.CommonClasses;
import com.bellenor.tt.cg.an.wrp.WrpGroups;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;

public class CppGroups {

	public static class CppGroupDef extends CppNatObjects.CppNatObj {
		/**
		 * Copies native pointers in list order; for defs with pointers p0 and p1 the native call
		 * receives [p0, p1] and length 2, so array positions match list indices.
		 */
		public static CppGroupDef create(ImmutableList<CppTts.CppTtDef> ttDefs) {
			int[] ttDefPtrs = new int[ttDefs.size()];
			for (int i = 0; i < ttDefs.size(); i++) {
				ttDefPtrs[i] = ttDefs.get(i).getPointer();
			}
			int wrpGroupDefPtr = WrpGroups.WrpGroupDef.create(ttDefPtrs, ttDefPtrs.length);

			return new CppGroupDef(wrpGroupDefPtr, ttDefs);
		}

		private ImmutableList<CppTts.CppTtDef> ttDefs;
		/**
		 * Built once in the constructor; if two defs share a pointer, the later one replaces the
		 * earlier.
		 */
		private SparseArray<CppTts.CppTtDef> ttDefsByPtrs;

		private CppGroupDef(int groupDefPtr, ImmutableList<CppTts.CppTtDef> ttDefs) {
			super(groupDefPtr);

			this.ttDefs = ttDefs;
			this.ttDefsByPtrs = new SparseArray<CppTts.CppTtDef>();

			for (CppTts.CppTtDef ttDef : ttDefs) {
				ttDefsByPtrs.put(ttDef.getPointer(), ttDef);
			}
		}

		@Override
		protected void doDispose() {
			WrpGroups.WrpGroupDef.dispose(getPointer());
			ttDefs = null;
			ttDefsByPtrs = null;
		}

		/**
		 * Returns null for a pointer that does not belong to this group.
		 */
		public CppTts.CppTtDef getTtDefByPtr(int ttDefPtr) { return ttDefsByPtrs.get(ttDefPtr); }
		public ImmutableList<CppTts.CppTtDef> getTtDefs() { return ttDefs; }
	}

	public static class CppGroupBase extends CppNatObjects.CppNatObj {
		/**
		 * The native base is created over the definition's pointer, so the definition must still
		 * be live.
		 */
		public static CppGroupBase create(CppGroupDef groupDef, ImmutableList<CppTts.CppTtBase> ttBases) {
			int[] ttBasePtrs = new int[ttBases.size()];
			for (int i = 0; i < ttBases.size(); i++) {
				ttBasePtrs[i] = ttBases.get(i).getPointer();
			}
			int wrpGroupBasePtr = WrpGroups.WrpGroupBase.create(groupDef.getPointer(), ttBasePtrs, ttBasePtrs.length);

			return new CppGroupBase(wrpGroupBasePtr, groupDef, ttBases);
		}

		private CppGroupDef groupDef;
		private ImmutableList<CppTts.CppTtBase> ttBases;
		private SparseArray<CppTts.CppTtBase> ttBasesByPtrs;

		private CppGroupBase(int groupBasePtr, CppGroupDef groupDef, ImmutableList<CppTts.CppTtBase> ttBases) {
			super(groupBasePtr);

			this.groupDef = groupDef;
			this.ttBases = ttBases;
			this.ttBasesByPtrs = new SparseArray<CppTts.CppTtBase>();

			for (CppTts.CppTtBase ttBase : ttBases) {
				ttBasesByPtrs.put(ttBase.getPointer(), ttBase);
			}
		}

		@Override
		protected void doDispose() {
			WrpGroups.WrpGroupBase.dispose(getPointer());
			ttBases = null;
			ttBasesByPtrs = null;
			groupDef = null;
		}

		public CppTts.CppTtBase getTtBaseByPtr(int ttBasePtr) { return ttBasesByPtrs.get(ttBasePtr); }
		public CppGroupDef getGroupDef() { return groupDef; }
		public ImmutableList<CppTts.CppTtBase> getTtBases() { return ttBases; }
	}

	public static class CppGroupComp extends CppNatObjects.CppNatObj {
		/**
		 * Built over a base, which in turn rests on a definition, giving the chain comp, base,
		 * definition.
		 */
		public static CppGroupComp create(CppGroupBase groupBase, ImmutableList<CppTts.CppTtComp> ttComps) {
			int[] ttCompPtrs = new int[ttComps.size()];
			for (int i = 0; i < ttComps.size(); i++) {
				ttCompPtrs[i] = ttComps.get(i).getPointer();
			}
			int wrpGroupCompPtr = WrpGroups.WrpGroupComp.create(groupBase.getPointer(), ttCompPtrs, ttCompPtrs.length);

			return new CppGroupComp(wrpGroupCompPtr, groupBase, ttComps);
		}

		private CppGroupBase groupBase;
		private ImmutableList<CppTts.CppTtComp> ttComps;
		private SparseArray<CppTts.CppTtComp> ttCompsByPtrs;

		private CppGroupComp(int wrpGroupCompPtr, CppGroupBase groupBase, ImmutableList<CppTts.CppTtComp> ttComps) {
			super(wrpGroupCompPtr);

			this.groupBase = groupBase;
			this.ttComps = ttComps;
			this.ttCompsByPtrs = new SparseArray<CppTts.CppTtComp>();

			for (CppTts.CppTtComp ttComp : ttComps) {
				ttCompsByPtrs.put(ttComp.getPointer(), ttComp);
			}
		}

		@Override
		protected void doDispose() {
			WrpGroups.WrpGroupComp.dispose(getPointer());
			ttComps = null;
			ttCompsByPtrs = null;
			groupBase = null;
		}

		public CppTts.CppTtComp getTtCompByPtr(int ttCompPtr) { return ttCompsByPtrs.get(ttCompPtr); }
		public CppGroupBase getGroupBase() { return groupBase; }
		public ImmutableList<CppTts.CppTtComp> getTtComps() { return ttComps; }
	}

	public static class CppGroup implements CommonClasses.IDisposable {
		/**
		 * Holds the timetable identifiers in the order of tts and is kept even after dispose.
		 */
		private final CmnClasses.GroupIdNormal groupIdNormal;
		private ImmutableList<CppTts.CppTt> tts;
		private ImmutableMap<String, Integer> identToInds;
		private CppGroupDef groupDef;
		private CppGroupBase groupBase;
		private CppGroupComp groupComp;

		public static CppGroup create(ImmutableList<CppTts.CppTt> tts) {

			ImmutableList.Builder<CppTts.CppTtDef> ttDefsBuilder = ImmutableList.builder();
			for (CppTts.CppTt tt : tts) ttDefsBuilder.add(tt.getTtDef());
			CppGroupDef groupDef = CppGroupDef.create(ttDefsBuilder.build());

			return new CppGroup(tts, groupDef);
		}

		/**
		 * Maps each identifier to its index in tts; for identifiers A, B, A the map ends as A to 2
		 * and B to 1, while the group id list stays [A, B, A].
		 */
		private CppGroup(ImmutableList<CppTts.CppTt> tts, CppGroupDef groupDef) {
			ImmutableList.Builder<String> identsBuilder = ImmutableList.builder();
			HashMap<String, Integer> identToInds = new HashMap<String, Integer>();

			int i = 0;
			for (CppTts.CppTt tt : tts) {
				identsBuilder.add(tt.getIdent());
				identToInds.put(tt.getIdent(), i++);
			}

			this.groupIdNormal = new CmnClasses.GroupIdNormal(identsBuilder.build());
			this.tts = tts;
			this.identToInds = ImmutableMap.copyOf(identToInds);
			this.groupDef = groupDef;
		}

		public CmnClasses.GroupIdNormal getGroupIdNormal() { return groupIdNormal; }
		public ImmutableList<CppTts.CppTt> getTts() { return tts; }
		public CppGroupDef getGroupDef() { return groupDef; }

		/**
		 * Built on the first call from each timetable's base in tts order and cached until
		 * releaseBaseComp.
		 */
		public CppGroupBase getGroupBase() {
			if (groupBase == null) {
				ImmutableList.Builder<CppTts.CppTtBase> ttBasesBuilder = ImmutableList.builder();
				for (CppTts.CppTt tt : tts) ttBasesBuilder.add(tt.getTtBase());

				groupBase = CppGroupBase.create(groupDef, ttBasesBuilder.build());
			}
			return groupBase;
		}

		/**
		 * Needs the context to build each timetable's comp, and calls getGroupBase so the base
		 * exists before the comp is created over it.
		 */
		public CppGroupComp getGroupComp(CppCommon.ICppContext ctx) {
			if (groupComp == null) {
				ImmutableList.Builder<CppTts.CppTtComp> ttCompsBuilder = ImmutableList.builder();
				for (CppTts.CppTt tt : tts) ttCompsBuilder.add(tt.getTtComp(ctx));

				groupComp = CppGroupComp.create(getGroupBase(), ttCompsBuilder.build());
			}
			return groupComp;
		}

		public CppTts.CppTt getTtByIdent(String ident) { return tts.get(getTtIndByIdent(ident)); }
		/**
		 * An unknown identifier gives a null Integer, whose unboxing throws NullPointerException;
		 * check containsTtByIdent first.
		 */
		public int getTtIndByIdent(String ident) { return identToInds.get(ident); }
		public boolean containsTtByIdent(String ident) { return identToInds.containsKey(ident); }

		/**
		 * Frees only the comp level; the next getGroupComp call rebuilds it from the cached base.
		 */
		public void releaseComp() {
			if (groupComp != null) {
				groupComp.dispose();
				groupComp = null;
			}
		}
		/**
		 * The comp is released before the base because it was created over the base's native
		 * pointer.
		 */
		public void releaseBaseComp() {
			releaseComp();

			if (groupBase != null) {
				groupBase.dispose();
				groupBase = null;
			}
		}

		/**
		 * The null check on groupDef makes a second call do nothing.
		 */
		@Override
		public void dispose() {
			if (groupDef != null) {
				releaseBaseComp();
				groupDef.dispose();
				groupDef = null;
				tts = null;
			}
		}
	}
}
