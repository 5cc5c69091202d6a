/*
 * Data types that decide which timetables, named by ident strings, should be loaded and in what
 * order. generateIdentsToLoad reduces each user selection to the idents of its first matching
 * priority group. It then takes the first CgwsTtToLoadCombination that satisfies the union of
 * those idents and asks it for the final sorted list, limited to available idents. Several string
 * lists hold "$"-separated ident groups, which are split into sets on first use and cached in
 * fields that are neither serialized nor compared. sortAndRemoveTtIdentsForVa uses a separate pair
 * of parallel lists to filter and order ident/within-timetable pairs. Every parcelable type here
 * can be built from JSON and reads ApiDataInput in the order its save writes.
 */
package com.bellenor.tt.transit.android.ws.cg;

import com.bellenor.tt.cg.an.cmn.CmnClasses.CmnIcon;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.IParam;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.IResult;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiCreator;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiParcelable;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataInput;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.cg.an.lib.base.CommonClasses.Couple;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.bellenor.tt.cg.an.lib.utils.LogUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CgwsTtBase {
	
	public interface ICgwsTiResult extends IResult {

		public ICgwsTiParam getParam();
		public String getOnlineInfoTitle();
		public String getOnlineInfoLink();
		
		public int getCombinationsVersion();
		public ImmutableList<CmnIcon> getCombNodeIcons();
		public List<? extends ICgwsCombNode> getCombNodes();
		public String getGoogleAPIKey();
		public CgwsTtBase.CgwsTtToLoad getTtToLoad();
	}

	public interface ICgwsTiParam extends IParam {
	}
	
	
	public interface ICgwsCombNode {
		
		public String getIdent();
		public String getName();
		public String getDescList();
		public ImmutableList<CgwsTtCombinationRule> getRules();

	}
	
	/**
	 * Value pair of a rule string and an ident; equals and hashCode use both fields, and either
	 * may be null.
	 */
	public static class CgwsTtCombinationRule extends ApiParcelable {

		public static final ApiCreator<CgwsTtCombinationRule> CREATOR = new ApiCreator<CgwsTtCombinationRule>() {
	        public CgwsTtCombinationRule create(ApiDataInput d) { return new CgwsTtCombinationRule(d); }
	        public CgwsTtCombinationRule[] newArray(int size) { return new CgwsTtCombinationRule[size]; }
	    };
	    
	    private final String ruleString;
	    private final String ident;
	    
	    public CgwsTtCombinationRule(String ruleString, String ident) {
	    	this.ruleString = ruleString;
	    	this.ident = ident;
	    }
	    
		/**
		 * Both "RuleString" and "Ident" are required; getString throws JSONException if either is
		 * missing.
		 */
		public CgwsTtCombinationRule(JSONObject json) throws JSONException {
	    	this.ruleString = json.getString("RuleString");
	    	this.ident = json.getString("Ident");
	    }
	    
		public CgwsTtCombinationRule(ApiDataInput d) {
			this.ruleString = d.readString();
			this.ident = d.readString();
		}

		@Override
		public void save(ApiDataOutput d, int flags) {
			d.write(ruleString);
			d.write(ident);
		}

		public String getRuleString() { return ruleString; }
		public String getIdent() { return ident; }

		@Override
		public int hashCode() {
			int hashcode = 17;
			hashcode = hashcode * 29 + EqualsUtils.hashCodeCheckNull(ruleString);
			hashcode = hashcode * 29 + EqualsUtils.hashCodeCheckNull(ident);
			return hashcode;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof CgwsTtCombinationRule)) return false;
			CgwsTtCombinationRule lhs = (CgwsTtCombinationRule) o;
			if (lhs == null) return false;
			return EqualsUtils.equalsCheckNull(ruleString, lhs.ruleString) && EqualsUtils.equalsCheckNull(ident, lhs.ident);
		}
		
	}

	
	/**
	 * Parallel lists indexed by group: items[i] is a "$"-separated ident group, and a nonzero
	 * rescursiveUse[i] or loadAll[i] means true for that group. satisfies and generateIdents index
	 * the two integer lists by item position, so they must be at least as long as items.
	 */
	public static class CgwsTtToLoadCombination extends ApiParcelable {
		
		public static final ApiCreator<CgwsTtToLoadCombination> CREATOR = new ApiCreator<CgwsTtToLoadCombination>() {
		    public CgwsTtToLoadCombination create(ApiDataInput d) { return new CgwsTtToLoadCombination(d); }
		    public CgwsTtToLoadCombination[] newArray(int size) { return new CgwsTtToLoadCombination[size]; }
		};

	
	    private final ImmutableList<String> items;
	    private final ImmutableList<Integer> rescursiveUse;
	    private final ImmutableList<Integer> loadAll;
	    
	    /**
	     * Cached hash; HASHCODE_INVALID marks it as not yet computed.
	     */
	    private int _hash = EqualsUtils.HASHCODE_INVALID;
	    
	    /**
	     * Split form of items, built lazily by loadListIdents; one set per item, in item order.
	     */
	    private ImmutableList<ImmutableSet<String>> listIdents;
	    
	    public CgwsTtToLoadCombination(ImmutableList<String> items, ImmutableList<Integer> rescursiveUse, ImmutableList<Integer> loadAll) {
	    	this.items = items;
	    	this.rescursiveUse = rescursiveUse;
	    	this.loadAll = loadAll;
	    }
		    
		public CgwsTtToLoadCombination(JSONObject json) throws JSONException {
	    	final ImmutableList.Builder<String> items = new ImmutableList.Builder<String>();
	    	final JSONArray jItems = json.getJSONArray("Items");
	    	for (int i=0;i<jItems.length();i++) items.add(jItems.getString(i));
	    	this.items = items.build();
	    
	    	final ImmutableList.Builder<Integer> recursiveUse = new ImmutableList.Builder<Integer>();
	    	final JSONArray jRecursiveUse = json.getJSONArray("RescursiveUse");
	    	for (int i=0;i<jRecursiveUse.length();i++) recursiveUse.add(jRecursiveUse.getInt(i));
	    	this.rescursiveUse = recursiveUse.build();
	    	
	    	final ImmutableList.Builder<Integer> loadAll = new ImmutableList.Builder<Integer>();
	    	final JSONArray jLoadAll = json.getJSONArray("LoadAll");
	    	for (int i=0;i<jLoadAll.length();i++) loadAll.add(jLoadAll.getInt(i));
	    	this.loadAll = loadAll.build();
	    }
		    
		public CgwsTtToLoadCombination(ApiDataInput d) {
			this.items = d.readStrings();
			this.rescursiveUse = d.readIntegers();
			this.loadAll = d.readIntegers();
		}
	
		@Override
		public void save(ApiDataOutput d, int flags) {
			d.writeStrings(items);
			d.writeIntegers(rescursiveUse);
			d.writeIntegers(loadAll);
		}
		
		public ImmutableList<String> getItems() { return items; }
		public ImmutableList<Integer> getRescursiveUse() { return rescursiveUse; }
		public ImmutableList<Integer> getLoadAll() { return loadAll; }
		
		@Override
		public int hashCode() {
			if (_hash == EqualsUtils.HASHCODE_INVALID) {
				int hashcode = 17;
				hashcode = hashcode * 29 + EqualsUtils.itemsHashCode(items);
				hashcode = hashcode * 29 + EqualsUtils.itemsHashCode(rescursiveUse);
				hashcode = hashcode * 29 + EqualsUtils.itemsHashCode(loadAll);
				// A computed hash that happens to equal the sentinel is replaced, otherwise the
				// cache would look empty and be recomputed on every call.
				if (hashcode == EqualsUtils.HASHCODE_INVALID) hashcode = EqualsUtils.HASHCODE_INVALID_REPLACEMENT;
				_hash = hashcode;
			}
			return _hash;
		}
	
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof CgwsTtToLoadCombination)) return false;
			CgwsTtToLoadCombination lhs = (CgwsTtToLoadCombination) o;
			if (lhs == null) return false;
			return EqualsUtils.itemsEqual(items, lhs.items) && EqualsUtils.itemsEqual(rescursiveUse, lhs.rescursiveUse) && EqualsUtils.itemsEqual(loadAll, lhs.loadAll);
		}
	

		/**
		 * Greedy match with no backtracking: each ident takes the first group, in order, that
		 * contains it and is still free or has rescursiveUse set. Returns false as soon as one
		 * ident finds no group; groups left unused do not matter, and an empty input returns true.
		 * Example: items ["A$B","C"] with rescursiveUse [0,0] and idents {A,B}: A takes group 0, B
		 * finds group 0 used and B absent from group 1, so the result is false. With rescursiveUse
		 * [1,0] it is true.
		 */
		public boolean satisfies(Iterable<? extends String> idents) {
			loadListIdents();
			
			final boolean[] satisfied = new boolean[listIdents.size()];
			
			for (String ident : idents) {
				boolean found = false;
				for (int i=0;i<listIdents.size();i++) {
					if ((!satisfied[i] || rescursiveUse.get(i) != 0) && listIdents.get(i).contains(ident)) {
						satisfied[i] = true;
						found = true;
						break;
					}
				}
				if (!found) return false;
			}
			return true;
		}
		

		/**
		 * Walks the groups in order and keeps each ident that is available and either belongs to a
		 * group with loadAll set or was among the input idents. An ident found in two groups is
		 * added twice. Example: group "A$B", input {A}, available {A,B}: loadAll [1] gives [A,B],
		 * while loadAll [0] gives [A].
		 */
		public ImmutableList<String> generateIdents(Set<String> inputIdents, Set<String> availableIdents) {
			loadListIdents();
			
			final ArrayList<String> ret = new ArrayList<String>();
			for (int i=0;i<listIdents.size();i++) {
				final ImmutableSet<String> list = listIdents.get(i);
				for (String ident : list) {
					if (availableIdents.contains(ident) && (loadAll.get(i) != 0 || inputIdents.contains(ident))) ret.add(ident);
				}
			}
			// Natural string order, so the result does not depend on the iteration order of the
			// sets.
			Collections.sort(ret);
			
			return ImmutableList.copyOf(ret);
		}
		
		/**
		 * Synchronized so concurrent first callers build the cache once. split takes a regex,
		 * hence the escaped "$". Trailing empty pieces are dropped by String.split.
		 */
		private synchronized void loadListIdents() {
			if (listIdents == null) {
				final ImmutableList.Builder<ImmutableSet<String>> builder = ImmutableList.builder();
				for (String s : items) {
					String[] array = s.split("\\$");
					builder.add(ImmutableSet.copyOf(array));
				}
				listIdents = builder.build();
			}
		}


	
	}

	
	public static class CgwsTtToLoad extends ApiParcelable {
		
		/**
		 * Position of one ident: priorityOuter is its index in vaTtsToLoad, and priorityInner is
		 * its index inside that "$" group.
		 */
		private static class VaTtToLoad {
			
			private final int priorityOuter;
			private final int priorityInner;
			private final boolean loadOnlyIfWithinTt;
			
			public VaTtToLoad(int priorityOuter, int priorityInner, boolean loadOnlyIfWithinTt) {
				this.priorityOuter = priorityOuter;
				this.priorityInner = priorityInner;
				this.loadOnlyIfWithinTt = loadOnlyIfWithinTt;
			}

			public int getPriorityOuter() { return priorityOuter; }
			public int getPriorityInner() { return priorityInner; }
			public boolean getLoadOnlyIfWithinTt() { return loadOnlyIfWithinTt; }
		}
		
		private static final String TAG = CgwsTtToLoad.class.getSimpleName();
		
		/**
		 * Empty lists and version -1. With no priorities, every selection yields no idents, so
		 * generateIdentsToLoad returns an empty list.
		 */
		public static final CgwsTtToLoad DEFAULT = new CgwsTtToLoad(ImmutableList.<String>of(), -1, ImmutableList.<CgwsTtToLoadCombination>of(), ImmutableList.<String>of(), ImmutableList.<Integer>of());
		
		public static final ApiCreator<CgwsTtToLoad> CREATOR = new ApiCreator<CgwsTtToLoad>() {
		    public CgwsTtToLoad create(ApiDataInput d) { return new CgwsTtToLoad(d); }
		    public CgwsTtToLoad[] newArray(int size) { return new CgwsTtToLoad[size]; }
		};
	
	
	    private final ImmutableList<String> priorities;
	    private final int version;
	    private final ImmutableList<CgwsTtToLoadCombination> combinations;
	    private final ImmutableList<String> vaTtsToLoad;
	    private final ImmutableList<Integer> vaLoadOnlyNearbyTts;
	    
	    /**
	     * Ident-to-position map, built on the first sortAndRemoveTtIdentsForVa call from
	     * vaTtsToLoad and vaLoadOnlyNearbyTts.
	     */
	    private ImmutableMap<String, VaTtToLoad> vaTtsToLoadMap;
	    
	    /**
	     * Split form of priorities, built by loadPriorities; earlier groups rank higher.
	     */
	    private ImmutableList<ImmutableSet<String>> listPriorities;
	    
	    public CgwsTtToLoad(ImmutableList<String> priorities, int version, ImmutableList<CgwsTtToLoadCombination> combinations, ImmutableList<String> vaTtsToLoad, ImmutableList<Integer> vaLoadOnlyNearbyTts) {
	    	this.priorities = priorities;
	    	this.version = version;
	    	this.combinations = combinations;
	    	this.vaTtsToLoad = vaTtsToLoad;
	    	this.vaLoadOnlyNearbyTts = vaLoadOnlyNearbyTts;
	    }
		    
		public CgwsTtToLoad(JSONObject json) throws JSONException {
	    	final ImmutableList.Builder<String> priorities = new ImmutableList.Builder<String>();
	    	final JSONArray jPriorities = json.getJSONArray("Priorities");
	    	for (int i=0;i<jPriorities.length();i++) priorities.add(jPriorities.getString(i));
	    	this.priorities = priorities.build();
	    	this.version = json.getInt("Version");
	    	final ImmutableList.Builder<CgwsTtToLoadCombination> combinations = new ImmutableList.Builder<CgwsTtToLoadCombination>();
	    	final JSONArray jCombinations = json.getJSONArray("Combinations");
	    	for (int i=0;i<jCombinations.length();i++) combinations.add(new CgwsTtToLoadCombination(jCombinations.getJSONObject(i)));
	    	this.combinations = combinations.build();
	    	final ImmutableList.Builder<String> vaTtsToLoad = new ImmutableList.Builder<String>();
	    	final JSONArray jVaTtsToLoad = json.getJSONArray("VaTtsToLoad");
	    	for (int i=0;i<jVaTtsToLoad.length();i++) vaTtsToLoad.add(jVaTtsToLoad.getString(i));
	    	this.vaTtsToLoad = vaTtsToLoad.build();
	    	final ImmutableList.Builder<Integer> vaLoadOnlyNearbyTts = new ImmutableList.Builder<Integer>();
	    	final JSONArray jVaLoadOnlyNearbyTts = json.getJSONArray("VaLoadOnlyNearbyTts");
	    	for (int i=0;i<jVaLoadOnlyNearbyTts.length();i++) vaLoadOnlyNearbyTts.add(jVaLoadOnlyNearbyTts.getInt(i));
	    	this.vaLoadOnlyNearbyTts = vaLoadOnlyNearbyTts.build();
	    }
		    
		public CgwsTtToLoad(ApiDataInput d) {
			this.priorities = d.readStrings();
			this.version = d.readInt();
			this.combinations = d.readImmutableList(CgwsTtToLoadCombination.CREATOR);
			this.vaTtsToLoad = d.readStrings();
			this.vaLoadOnlyNearbyTts = d.readIntegers();
		}
	
		@Override
		public void save(ApiDataOutput d, int flags) {
			d.writeStrings(priorities);
			d.write(version);
			d.write(combinations, flags);
			d.writeStrings(vaTtsToLoad);
			d.writeIntegers(vaLoadOnlyNearbyTts);
		}
		
		public ImmutableList<String> getPriorities() { return priorities; }
		public int getVersion() { return version; }
		public ImmutableList<CgwsTtToLoadCombination> getCombinations() { return combinations; }
		public ImmutableList<String> getVaTtsToLoad() { return vaTtsToLoad; }
		public ImmutableList<Integer> getVaLoadOnlyNearbyTts() { return vaLoadOnlyNearbyTts; }
	
		/**
		 * Filters and sorts the list in place. It sorts by outer group ascending, then entries
		 * within a timetable first, then by inner index. When canRemoveIdents is false, idents
		 * that vaTtsToLoad does not name stay, after the named ones, in their own order.
		 */
		public void sortAndRemoveTtIdentsForVa(List<Couple<String, Boolean>> identAndIsWithinTts, boolean canRemoveIdents) {
			// If an ident appears in several groups, the later put overwrites it, so its last
			// occurrence wins. Example: vaTtsToLoad ["X$Y","Z"] with vaLoadOnlyNearbyTts [0,1]
			// maps X to (0,0,false), Y to (0,1,false) and Z to (1,0,true).
			if (vaTtsToLoadMap == null) {
				final HashMap<String, VaTtToLoad> map = new HashMap<String, CgwsTtBase.CgwsTtToLoad.VaTtToLoad>();
				for (int i=0;i<vaTtsToLoad.size();i++) {
					final String[] array = vaTtsToLoad.get(i).split("\\$");
					final boolean loadOnlyIfWithinTt = (vaLoadOnlyNearbyTts.get(i) != 0);
					for (int j=0;j<array.length;j++) map.put(array[j], new VaTtToLoad(i, j, loadOnlyIfWithinTt));
				}
				vaTtsToLoadMap = ImmutableMap.copyOf(map);
			}
			// Drops idents the map does not know, and nearby-only idents whose pair says they are
			// not within a timetable. The index steps back after each remove so the element that
			// moves into slot i is not skipped.
			if (canRemoveIdents) {
				for (int i=0;i<identAndIsWithinTts.size();i++) {
					final Couple<String, Boolean> c = identAndIsWithinTts.get(i);
					final VaTtToLoad v = vaTtsToLoadMap.get(c.getFirst());
					if (v == null || (v.getLoadOnlyIfWithinTt() && !c.getSecond())) {
						identAndIsWithinTts.remove(i);
						i--;
					}
				}
			}
			// Collections.sort is stable, so idents absent from the map keep their relative order
			// at the end. Example with the map above: (Z,true), (Y,false), (X,true) sorts to X, Y,
			// Z. X and Y share outer group 0 and X is within a timetable, while Z is in outer
			// group 1.
			Collections.sort(identAndIsWithinTts, new Comparator<Couple<String, Boolean>>() {
				@Override
				public int compare(Couple<String, Boolean> lhs, Couple<String, Boolean> rhs) {
					final VaTtToLoad v1 = vaTtsToLoadMap.get(lhs.getFirst());
					final VaTtToLoad v2 = vaTtsToLoadMap.get(rhs.getFirst());
					
					if (v1 == null || v2 == null) {
						return (v1 == v2 ? 0 : (v1 == null ? 1 : -1));
					} else if (v1.getPriorityOuter() != v2.getPriorityOuter()) {
						return (v1.getPriorityOuter() < v2.getPriorityOuter() ? -1 : 1);
					} else if (!lhs.getSecond().equals(rhs.getSecond())) {
						return (lhs.getSecond() ? -1 : 1);
					} else if (v1.getPriorityInner() != v2.getPriorityInner()) {
						return (v1.getPriorityInner() < v2.getPriorityInner() ? -1 : 1);
					}
					return 0;
				}
			});
		}

	
		/**
		 * Returns an empty list when the priorities pick no idents or when no combination is
		 * satisfied; otherwise the first satisfying combination, in list order, decides the
		 * result.
		 */
		public ImmutableList<String> generateIdentsToLoad(Iterable<? extends List<String>> selectedIdents, Set<String> availableIdents) {
			final Set<String> set = generateIdentsToLoadByPriorities(selectedIdents);
			logIdents("Idents generated by priorities: ", set);
			if (set.size() > 0) {
				for (CgwsTtToLoadCombination combination : combinations) {
					if (combination.satisfies(set)) {
						return logIdents("Found combination, loading idents: ", combination.generateIdents(set, availableIdents));
					}
				}
			}
			LogUtils.d(TAG, "No combination found!");
			return ImmutableList.of();
		}

		/**
		 * For each selection list, the priority groups are scanned in order and only the list's
		 * idents from the first group that contains any of them are kept; the results are then
		 * unioned. Example: priorities ["A$B","C"] with selections [[C,A],[C]] gives {A} from the
		 * first list and {C} from the second, so {A,C}. A list that matches no group adds nothing.
		 */
		private Set<String> generateIdentsToLoadByPriorities(Iterable<? extends List<String>> idents) {
			loadPriorities();
			
			final HashSet<String> ret = new HashSet<String>();
			for (List<String> list : idents) {
				final HashSet<String> currSet = new HashSet<String>();
				final Iterator<ImmutableSet<String>> iterator = listPriorities.iterator();
				while (iterator.hasNext()) {
					final Set<String> priority = iterator.next();
					for (String ident : list) if (priority.contains(ident)) currSet.add(ident);
					if (currSet.size() > 0) break;
				}
				ret.addAll(currSet);
			}
			return ret;
		}

		/**
		 * Same lazy, synchronized split as loadListIdents, applied to priorities.
		 */
		private synchronized void loadPriorities() {
			if (listPriorities == null) {
				final ImmutableList.Builder<ImmutableSet<String>> builder = ImmutableList.builder();
				for (String s : priorities) {
					String[] array = s.split("\\$");
					builder.add(ImmutableSet.copyOf(array));
				}
				listPriorities = builder.build();
			}
		}
	

		/**
		 * Returns its argument unchanged, so a return expression can be wrapped in a log call.
		 */
		private ImmutableList<String> logIdents(String msg, final ImmutableList<String> idents) {
			logIdents(msg, (Iterable<String>)idents);
			return idents;
		}

		private void logIdents(String msg, Iterable<String> idents) {
		}
	
	}

}
