/*
 * Keeps app-wide settings and server-supplied group data in one object, saves them to a file
 * through a FileUtils callback, and announces changes through two local broadcasts. The
 * constructor sets a default selected group and then loads saved values. After that, each setter
 * compares the new value with the current one and, only on a change, updates fields and calls
 * flushAsync to write the whole state again. setTiResult replaces server data such as the
 * combination groups. setTtInfos rebuilds the runtime AvailTtInfos snapshot and may replace the
 * selected group when the available idents change.
 */
package com.bellenor.tt.transit.android.db;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.bellenor.tt.cg.an.cmn.CmnClasses.CmnIcon;
import com.bellenor.tt.cg.an.cmn.CmnClasses.GroupIdAll;
import com.bellenor.tt.cg.an.cmn.CmnClasses.GroupIdAuto;
import com.bellenor.tt.cg.an.cmn.CmnClasses.GroupIdNormal;
import com.bellenor.tt.cg.an.cmn.CmnClasses.IContext;
import com.bellenor.tt.cg.an.cmn.CmnClasses.IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjCommonParamsTtCat;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.TtInfo;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiCreator;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiParcelable;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataInput;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.cg.an.lib.base.BaseBroadcastReceivers.BaseLocalReceiverProt;
import com.bellenor.tt.cg.an.lib.utils.ComparableUtils;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.bellenor.tt.cg.an.lib.utils.FileUtils;
import com.bellenor.tt.cg.an.lib.utils.FileUtils.FileObjsCallback;
import com.bellenor.tt.cg.an.lib.utils.FileUtils.FileObjsStaticInfo;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.Expression;
import com.bellenor.tt.transit.android.ws.cg.CgwsTtBase.CgwsTtCombinationRule;
import com.bellenor.tt.transit.android.ws.cg.CgwsTtBase.CgwsTtToLoad;
import com.bellenor.tt.transit.android.ws.cg.CgwsTtBase.ICgwsCombNode;
import com.bellenor.tt.transit.android.ws.cg.CgwsTtBase.ICgwsTiResult;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every public getter and mutator is synchronized on the instance, which is the same object
 * getLock returns, so a reader never sees a mutator's changes half applied.
 */
public class CommonDb {
	private final Context context;
	/**
	 * Built in a field initializer, which runs before the constructor body; calling getLock this
	 * early works because it only returns this. readObjsFromFile and writeObjsToFileAsync both use
	 * this descriptor with fileObjsCallback.
	 */
	private final FileObjsStaticInfo info = new FileObjsStaticInfo(this.getLock(), "CommonDb.obj", 3, true);

	// state
	private IGroupId selectedGroupId;
	/**
	 * Starts empty; setTtIdentsWithPriority never replaces it with an empty list, so once filled
	 * it stays non-empty.
	 */
	private ImmutableList<String> ttIdentsWithPriority = ImmutableList.of();
	private FjExtParams defaultFjExtParams = FjExtParams.DEFAULT;
	private CgwsTtToLoad ttsToLoad = CgwsTtToLoad.DEFAULT;
	/**
	 * -1 marks that no combinations have been stored yet, so the first setTiResult carrying any
	 * other version rebuilds groupCombs.
	 */
	private int combinationsVersion = -1;
	private String googleApiKey = "";
	/**
	 * Keyed by each GroupComb's own GroupIdComb, so lookups depend on GroupIdComb equality, which
	 * covers ident and rules.
	 */
	private ImmutableMap<GroupIdComb, GroupComb> groupCombs = ImmutableMap.of();
	private String onlineInfoTitle = "";
	private String onlineInfoLink = "";

	// runtime state (not persisted)
	private AvailTtInfos availTtInfos;

	// callback class
	private final FileObjsCallback fileObjsCallback = new FileObjsCallback() {
		// Resets every persisted field to the same values as the field initializers; availTtInfos
		// is left alone because it is not persisted.
		@Override
		public void setDefaults() {
			// GroupIdNormal.EMPTY when the show_tt_selector resource is true, otherwise the
			// GroupIdAll singleton.
			selectedGroupId = context.getResources().getBoolean(R.bool.show_tt_selector) ? GroupIdNormal.EMPTY : GroupIdAll.singleton();
			ttIdentsWithPriority = ImmutableList.of();
			defaultFjExtParams = FjExtParams.DEFAULT;
			ttsToLoad = CgwsTtToLoad.DEFAULT;
			combinationsVersion = -1;
			googleApiKey = "";
			groupCombs = ImmutableMap.of();
			onlineInfoTitle = "";
			onlineInfoLink = "";
		}

		// Restores the state in writeObjects order, then adjusts for older data versions.
		@Override
		public void readObjects(ApiDataInput d) {
			selectedGroupId = (IGroupId) d.readParcelableWithName();
			// The stored id is still read for version 1 so the stream moves past it, and is then
			// discarded in favour of EMPTY.
			if (d.getDataVersion() == 1) selectedGroupId = GroupIdNormal.EMPTY;
			ttIdentsWithPriority = d.readStrings();
			defaultFjExtParams = d.readObject(FjExtParams.CREATOR);
			ttsToLoad = d.readObject(CgwsTtToLoad.CREATOR);
			combinationsVersion = d.readInt();
			googleApiKey = d.readString();
			// The count read next says how many GroupComb records follow; Guava's ImmutableMap
			// builder throws on build if two records share the same id.
			ImmutableMap.Builder<GroupIdComb, GroupComb> bGroupCombs = ImmutableMap.builder();
			int groupCombsLength = d.readInt();
			for (int i = 0; i < groupCombsLength; ++i) {
				GroupComb g = d.readObject(GroupComb.CREATOR);
				bGroupCombs.put(g.getId(), g);
			}
			groupCombs = bGroupCombs.build();
			// Data written before version 3 ends after the group combinations, so the online info
			// strings are reset instead of read.
			if (d.getDataVersion() < 3) {
				onlineInfoTitle = "";
				onlineInfoLink = "";
			} else {
				onlineInfoTitle = d.readString();
				onlineInfoLink = d.readString();
			}
		}

		@Override
		public void writeObjects(ApiDataOutput d) {
			// Written with its class name, because the field can hold different IGroupId classes
			// and readParcelableWithName needs that name to pick one.
			d.writeWithName(selectedGroupId, 0);
			d.writeStrings(ttIdentsWithPriority);
			d.write(defaultFjExtParams, 0);
			d.write(ttsToLoad, 0);
			d.write(combinationsVersion);
			d.write(googleApiKey);
			// The count goes first so readObjects knows how many GroupComb records to read back.
			d.write(groupCombs.size());
			for (GroupComb g : groupCombs.values()) {
				d.write(g, 0);
			}
			d.write(onlineInfoTitle);
			d.write(onlineInfoLink);
		}
	};

	/**
	 * Only availTtInfos is left null here; it is filled on the first setTtInfos call.
	 */
	public CommonDb(GlobalContext globalContext) {
		context = globalContext.getAndroidContext();
		// The same rule as setDefaults, so the selected group is set before readObjsFromFile fills
		// fields through fileObjsCallback.
		selectedGroupId = context.getResources().getBoolean(R.bool.show_tt_selector) ? GroupIdNormal.EMPTY : GroupIdAll.singleton();

		FileUtils.readObjsFromFile(context, info, fileObjsCallback);
	}

	/**
	 * Writes the whole persisted state through writeObjects, not only the changed field; each
	 * mutator calls it once after a real change.
	 */
	private void flushAsync() {
		FileUtils.writeObjsToFileAsync(context, info, fileObjsCallback);
	}

	/**
	 * Returns this, so code that synchronizes on the lock shares the monitor used by the
	 * synchronized methods.
	 */
	public Object getLock() {
		return this;
	}

	public synchronized IGroupId getSelectedGroupId() {
		return selectedGroupId;
	}

	public synchronized ImmutableList<String> getTtIdentsWithPriority() {
		return ttIdentsWithPriority;
	}

	public synchronized FjExtParams getDefaultFjExtParams() {
		return defaultFjExtParams;
	}

	public synchronized CgwsTtToLoad getTtsToLoad() {
		return ttsToLoad;
	}

	public synchronized int getCombinationsVersion() {
		return combinationsVersion;
	}

	public synchronized String getGoogleApiKey() {
		return googleApiKey;
	}

	/**
	 * Returns null for any id not in the current groupCombs; GroupIdComb's title, subtitle and
	 * icon getters fall back to defaults in that case.
	 */
	public synchronized GroupComb getGroupComb(GroupIdComb id) {
		return groupCombs.get(id);
	}

	public synchronized String getOnlineInfoTitle() {
		return onlineInfoTitle;
	}

	public synchronized String getOnlineInfoLink() {
		return onlineInfoLink;
	}

	/**
	 * Null until setTtInfos has run once.
	 */
	public synchronized AvailTtInfos getAvailTtInfos() {
		return availTtInfos;
	}

	/**
	 * The GroupIdAuto singleton always comes first. Comb groups are added only when availTtInfos
	 * exists and the comb's rules evaluate true against the available idents. They are ordered by
	 * orderKey, then title. For example, showable combs with orderKeys 2 and 0 give [Auto, comb0,
	 * comb2].
	 */
	public synchronized ImmutableList<IGroupId> generatePredefinedGroupIds() {
		ImmutableList.Builder<IGroupId> ret = ImmutableList.builder();
		ret.add(GroupIdAuto.singleton());
		AvailTtInfos availTtInfos = this.availTtInfos;
		if (availTtInfos != null) {
			ArrayList<GroupComb> list = new ArrayList<CommonDb.GroupComb>();
			for (GroupComb g : groupCombs.values()) {
				if (g.getId().evalCanShowInTtSelector(availTtInfos.getTtInfos().keySet())) {
					list.add(g);
				}
			}
			Collections.sort(list);
			for (GroupComb g : list) ret.add(g.getId());
		}
		return ret.build();
	}

	/* STATE MODIFICATIONS */

	public synchronized void setSelectedGroupId(IGroupId groupId) {
		// No broadcast and no write when the same group is set again.
		if (!selectedGroupId.equals(groupId)) {
			selectedGroupId = groupId;
			// Listeners receive the new id in the intent, so they need not call back into this
			// object.
			OnSelectedGroupChangedReceiver.sendBroadcast(context, groupId);
			flushAsync();
		}
	}

	/**
	 * Compares with the incoming params, not with the merged result. A partial params object that
	 * differs from the stored one therefore always produces the toast and a write, even if the
	 * merge changes nothing.
	 */
	public synchronized void mergeDefaultFjExtParams(FjExtParams fjExtParams) {
		if (!defaultFjExtParams.equals(fjExtParams)) {
			// The stored params are merged with the argument, not replaced by it; see merge for
			// how entries combine.
			defaultFjExtParams = defaultFjExtParams.merge(fjExtParams);
			Toast.makeText(context, R.string.fj_ext_param_saved_msg, Toast.LENGTH_LONG).show();
			flushAsync();
		}
	}

	/**
	 * Does nothing, with no toast, when the defaults are already in place.
	 */
	public synchronized void restoreDefaultfFjExtParams() {
		if (!defaultFjExtParams.equals(FjExtParams.DEFAULT)) {
			defaultFjExtParams = FjExtParams.DEFAULT;
			Toast.makeText(context, R.string.fj_ext_param_restored_msg, Toast.LENGTH_LONG).show();
			flushAsync();
		}
	}

	/**
	 * Each field is checked separately, and changed collects whether any of them moved, so the
	 * whole result costs at most one file write.
	 */
	public synchronized void setTiResult(final ICgwsTiResult res) {
		boolean changed = false;
		// Only the version decides; a result whose ttsToLoad differs in content but has the same
		// version is ignored.
		if (ttsToLoad.getVersion() != res.getTtToLoad().getVersion()) {
			changed = true;
			ttsToLoad = res.getTtToLoad();
		}
		// groupCombs is rebuilt only when the version number changes. Icons are matched to
		// combination nodes by index, so getCombNodeIcons must be at least as long as
		// getCombNodes.
		if (combinationsVersion != res.getCombinationsVersion()) {
			combinationsVersion = res.getCombinationsVersion();
			HashMap<GroupIdComb, GroupComb> newGroupCombs = new HashMap<CommonDb.GroupIdComb, GroupComb>();
			for (int i = 0; i < res.getCombNodes().size(); ++i) {
				ICgwsCombNode node = res.getCombNodes().get(i);
				// The node's position becomes the orderKey; for nodes [A, B], A gets 0 and B gets
				// 1, which is what generatePredefinedGroupIds sorts by.
				GroupComb g = new GroupComb(new GroupIdComb(
						node.getIdent(),
						node.getRules()),
						node.getName(),
						node.getDescList(),
						res.getCombNodeIcons().get(i),
						i);
				// Two nodes with equal ident and rules produce equal ids, and the later one
				// replaces the earlier.
				newGroupCombs.put(g.getId(), g);
			}
			groupCombs = ImmutableMap.copyOf(newGroupCombs);
			// A selected comb missing from the new map is reset to EMPTY. Because containsKey uses
			// ident and rules, a comb whose rules changed on the server also counts as missing.
			if (selectedGroupId instanceof GroupIdComb && !groupCombs.containsKey(selectedGroupId)) {
				selectedGroupId = GroupIdNormal.EMPTY;
				OnSelectedGroupChangedReceiver.sendBroadcast(context, selectedGroupId);
			}
			changed = true;
		}
		if (!googleApiKey.equals(res.getGoogleAPIKey())) {
			googleApiKey = res.getGoogleAPIKey();
			changed = true;
		}
		if (!onlineInfoTitle.equals(res.getOnlineInfoTitle())) {
			onlineInfoTitle = res.getOnlineInfoTitle();
			changed = true;
		}
		if (!onlineInfoLink.equals(res.getOnlineInfoLink())) {
			onlineInfoLink = res.getOnlineInfoLink();
			changed = true;
		}
		if (changed) {
			flushAsync();
		}
	}

	/**
	 * An empty list is ignored and the stored one kept, even when the two differ.
	 */
	public synchronized void setTtIdentsWithPriority(ImmutableList<String> ttIdentsWithPriority) {
		if (!EqualsUtils.itemsEqual(this.ttIdentsWithPriority, ttIdentsWithPriority)) {
			if (ttIdentsWithPriority.size() > 0) {
				this.ttIdentsWithPriority = ttIdentsWithPriority;
				flushAsync();
			}
		}
	}

	/**
	 * ttInfos and currLocWithinTts run in parallel by index. A missing snapshot or a different
	 * count marks both as changed. Otherwise each new info is looked up by ident in the old map:
	 * any mismatch, including an ident not seen before, marks both as changed; if all infos match,
	 * only the per-ident location flags are compared.
	 */
	public synchronized void setTtInfos(ImmutableList<TtInfo> ttInfos, ImmutableList<Boolean> currLocWithinTts, boolean forceBroadcastAvailTtInfosChanged) {
		boolean changedTtInfos = false, changedCurrLocWithinTts = false;
		if (availTtInfos == null || availTtInfos.getSortedTtIdents().size() != ttInfos.size()) {
			changedTtInfos = true; changedCurrLocWithinTts = true;
		} else {
			for (int i = 0; i < ttInfos.size(); ++i) {
				TtInfo newTtInfo = ttInfos.get(i);
				TtInfo oldTtInfo = availTtInfos.getTtInfos().get(newTtInfo.getIdent());
				if (!EqualsUtils.equalsCheckNull(oldTtInfo, newTtInfo)) {
					changedTtInfos = true;
					changedCurrLocWithinTts = true;
					break;
				} else {
					if (availTtInfos.getCurrLocWithinTts().get(newTtInfo.getIdent()) != currLocWithinTts.get(i)) {
						changedCurrLocWithinTts = true;
					}
				}
			}
		}
		
		// A new snapshot is built when anything changed. The selected group is re-evaluated only
		// when the infos themselves changed, not when only location flags moved.
		if (changedTtInfos || changedCurrLocWithinTts) {
			availTtInfos = new AvailTtInfos(ttInfos, currLocWithinTts);
			if (changedTtInfos && selectedGroupId.affectedByAvailTtsChange(availTtInfos.getSortedTtIdents(), availTtInfos.getTtInfos())) {
				IGroupId tmp = selectedGroupId.cloneForNewAvailTts(availTtInfos.getSortedTtIdents(), availTtInfos.getTtInfos());
				// cloneForNewAvailTts may hand back an equal group, and then no selection
				// broadcast is sent.
				if (!tmp.equals(selectedGroupId)) {
					selectedGroupId = tmp;
					OnSelectedGroupChangedReceiver.sendBroadcast(context, selectedGroupId);
				}
			}
			OnAvailTtInfosChangedReceiver.sendBroadcast(context);
			// writeObjects does not include availTtInfos, so this write matters for a replaced
			// selectedGroupId.
			flushAsync();
		} else if (forceBroadcastAvailTtInfosChanged) {
			OnAvailTtInfosChangedReceiver.sendBroadcast(context);
		}
	}

	/* STATE CLASSES */

	public static class FjExtParams extends ApiParcelable {
		/**
		 * Empty lists and a maxInterchanges of -1; restoreDefaultfFjExtParams and setDefaults both
		 * return to this instance.
		 */
		public static final FjExtParams DEFAULT = new FjExtParams(ImmutableList.<VehCatIdWithState> of(), -1, ImmutableList.<FjCommonParamsTtCat> of());
			
		// ---------------------------------------------------------------------
		private int _hash = EqualsUtils.HASHCODE_INVALID;
		
		private final ImmutableList<VehCatIdWithState> vehCatIdWithStates;
		private final int maxInterchanges;
		private final ImmutableList<FjCommonParamsTtCat> paramsTtCats;

		/**
		 * Both lists must already be sorted by their natural order, which
		 * ComparableUtils.assertSorted checks; merge sorts before calling this.
		 */
		public FjExtParams(ImmutableList<VehCatIdWithState> sortedVehCatIdWithStates, int maxInterchanges, ImmutableList<FjCommonParamsTtCat> sortedParamsTtCats) {
			ComparableUtils.assertSorted(sortedVehCatIdWithStates, true);
			ComparableUtils.assertSorted(sortedParamsTtCats, true);
			
			this.vehCatIdWithStates = sortedVehCatIdWithStates;
			this.maxInterchanges = maxInterchanges;
			this.paramsTtCats = sortedParamsTtCats;
		}
		
		/**
		 * Reads in the same order save writes; sorting is not checked here, so it rests on what
		 * was saved.
		 */
		public FjExtParams(ApiDataInput d) {
			vehCatIdWithStates = d.readImmutableList(VehCatIdWithState.CREATOR);
			maxInterchanges = d.readInt();
			paramsTtCats = d.readImmutableList(FjCommonParamsTtCat.CREATOR);
		}
		
		@Override
		public void save(ApiDataOutput d, int flags) {
			d.write(vehCatIdWithStates, flags);
			d.write(maxInterchanges);
			d.write(paramsTtCats, flags);
		}
		
		public ImmutableList<VehCatIdWithState> getVehCatIdWithStates() {
			return vehCatIdWithStates;
		}
		public int getMaxInterchanges() {
			return maxInterchanges;
		}
		public ImmutableList<FjCommonParamsTtCat> getParamsTtCats() {
			return paramsTtCats;
		}
		
		/**
		 * The hash is computed once and cached. HASHCODE_INVALID is the "not computed yet" marker,
		 * so a real result equal to it is swapped for HASHCODE_INVALID_REPLACEMENT, or it would be
		 * recomputed on every call.
		 */
		@Override
		public int hashCode() {
			if (_hash == EqualsUtils.HASHCODE_INVALID){
				int _hash = 17;
				_hash = _hash * 29 + EqualsUtils.itemsHashCode(vehCatIdWithStates); 
				_hash = _hash * 29 + maxInterchanges; 
				_hash = _hash * 29 + EqualsUtils.itemsHashCode(paramsTtCats); 
				if (_hash == EqualsUtils.HASHCODE_INVALID) _hash = EqualsUtils.HASHCODE_INVALID_REPLACEMENT;
				this._hash = _hash;
			}
			return _hash;
		}
		
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof FjExtParams)) return false;
			FjExtParams lhs = (FjExtParams) o;
			return (lhs != null &&
					EqualsUtils.itemsEqual(vehCatIdWithStates, lhs.vehCatIdWithStates) &&
					maxInterchanges == lhs.maxInterchanges &&
					EqualsUtils.itemsEqual(paramsTtCats, lhs.paramsTtCats)
					);
		}
		
		/**
		 * Keeps both lists and replaces only maxInterchanges.
		 */
		public FjExtParams clone(int maxInterchanges) {
			return new FjExtParams(vehCatIdWithStates, maxInterchanges, paramsTtCats);
		}
		
		/**
		 * Builds a per-id union in which p's entries override this object's, while maxInterchanges
		 * always comes from p. For example, this has vehicle entries {1 on, 3 off} and p has {3
		 * on, 5 off}; the result is {1 on, 3 on, 5 off}, sorted so the constructor's sort check
		 * holds.
		 */
		@SuppressLint("UseSparseArrays")
		public FjExtParams merge(FjExtParams p) {
			HashMap<Integer, VehCatIdWithState> vehCatIdWithStates = new HashMap<Integer, CommonDb.VehCatIdWithState>();
			for (VehCatIdWithState v : this.vehCatIdWithStates) {
				vehCatIdWithStates.put(v.getVehCatId(), v);
			}
			for (VehCatIdWithState v : p.getVehCatIdWithStates()) {
				vehCatIdWithStates.put(v.getVehCatId(), v);
			}
			
			HashMap<Integer, FjCommonParamsTtCat> paramsTtCats = new HashMap<Integer, FjCommonParamsTtCat>();
			for (FjCommonParamsTtCat f : this.paramsTtCats) {
				paramsTtCats.put(f.getTtCatId(), f);
			}
			for (FjCommonParamsTtCat f : p.getParamsTtCats()) {
				paramsTtCats.put(f.getTtCatId(), f);
			}
			
			ArrayList<VehCatIdWithState> listVehs = new ArrayList<CommonDb.VehCatIdWithState>(vehCatIdWithStates.values());
			ArrayList<FjCommonParamsTtCat> listTtCats = new ArrayList<FjCommonParamsTtCat>(paramsTtCats.values());
			Collections.sort(listVehs);
			Collections.sort(listTtCats);
			return new FjExtParams(ImmutableList.copyOf(listVehs), p.getMaxInterchanges(), ImmutableList.copyOf(listTtCats));
		}
		
		/**
		 * Returns the ids of disabled entries in list order, which is ascending id because the
		 * list is sorted.
		 */
		public ImmutableList<Integer> generateForbiddenVehCatIds() {
			ImmutableList.Builder<Integer> ret = ImmutableList.builder();
			for (VehCatIdWithState v : vehCatIdWithStates) {
				if (!v.getEnabled()) ret.add(v.getVehCatId());
			}
			return ret.build();
		}
		
		/**
		 * Looser than equals: an entry with default values counts the same as no entry. [2
		 * enabled] matches an empty list, but [2 disabled] does not. Both directions are checked
		 * so extra entries on either side are caught.
		 */
		public boolean isEqualTo(FjExtParams lhs) {
			return this == lhs ||
					maxInterchanges == lhs.maxInterchanges &&
					getVehCatStateSubsetOf(lhs.vehCatIdWithStates) && lhs.getVehCatStateSubsetOf(vehCatIdWithStates) &&
					getParamTtCatsSubsetOf(lhs.paramsTtCats) && lhs.getParamTtCatsSubsetOf(paramsTtCats);
		}

		/**
		 * True when each entry of this object either equals the entry with the same id in the
		 * given list, or is absent there and has default values.
		 */
		@SuppressLint("UseSparseArrays")
		private boolean getVehCatStateSubsetOf(
				ImmutableList<VehCatIdWithState> vehCatIdWithStates) 
		{
			HashMap<Integer, VehCatIdWithState> vehCats = new HashMap<Integer, CommonDb.VehCatIdWithState>();
			for (VehCatIdWithState v : vehCatIdWithStates) {
				vehCats.put(v.getVehCatId(), v);
			}
			for (VehCatIdWithState v : this.vehCatIdWithStates) {
				VehCatIdWithState v2 = vehCats.get(v.getVehCatId());
				if (!v.equals(v2) && !(v2 == null && v.hasDefaultValues())) {
					return false;
				}
			}
			return true;
		}

		/**
		 * The same subset rule as getVehCatStateSubsetOf, applied to ttCat entries keyed by
		 * getTtCatId.
		 */
		@SuppressLint("UseSparseArrays")
		private boolean getParamTtCatsSubsetOf(
				ImmutableList<FjCommonParamsTtCat> paramsTtCats) 
		{
			HashMap<Integer, FjCommonParamsTtCat> map = new HashMap<Integer, FjCommonParamsTtCat>();
			for (FjCommonParamsTtCat t : paramsTtCats) {
				map.put(t.getTtCatId(), t);
			}
			for (FjCommonParamsTtCat t : this.paramsTtCats) {
				FjCommonParamsTtCat t2 = map.get(t.getTtCatId());
				if (!t.equals(t2) && !(t2 == null && t.hasDefaultValues())) {
					return false;
				}
			}
			return true;
		}

		public final static ApiCreator<FjExtParams> CREATOR = new ApiCreator<FjExtParams>() {
			public FjExtParams create(ApiDataInput d) { return new FjExtParams(d); }
			public FjExtParams[] newArray(int size) { return new FjExtParams[size]; }
		};
	}
	
	/**
	 * Sorted by vehCatId, with a disabled entry placed before an enabled one for the same id.
	 */
	public static class VehCatIdWithState extends ApiParcelable implements Comparable<VehCatIdWithState> {
		private final int vehCatId;
		private final boolean enabled;
		
		public VehCatIdWithState(int vehCatId, boolean enabled) {
			this.vehCatId = vehCatId;
			this.enabled = enabled;
		}
		
		public VehCatIdWithState(ApiDataInput d) {
			vehCatId = d.readInt();
			enabled = d.readBoolean();
		}
		
		@Override
		public void save(ApiDataOutput d, int flags) {
			d.write(vehCatId);
			d.write(enabled);
		}
		
		public int getVehCatId() {
			return vehCatId;
		}

		public boolean getEnabled() {
			return enabled;
		}

		@Override
		public int hashCode() {
			int _hash = 17;
			_hash = _hash * 29 + vehCatId; 
			_hash = _hash * 29 + (enabled ? 1 : 0); 
			return _hash;
		}
		
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof VehCatIdWithState)) return false;
			VehCatIdWithState lhs = (VehCatIdWithState) o;
			return (lhs != null &&
					vehCatId == lhs.vehCatId &&
					enabled == lhs.enabled
					);
		}
		
		@Override
		public int compareTo(VehCatIdWithState another) {
			if (vehCatId != another.vehCatId) return vehCatId < another.vehCatId ? -1 : 1;
			if (enabled != another.enabled) return enabled ? 1 : -1;
			return 0;
		}
		
		/**
		 * Only the enabled state counts as default, so isEqualTo treats a missing entry like an
		 * enabled one.
		 */
		public boolean hasDefaultValues() {
			return enabled;
		}
		
		public final static ApiCreator<VehCatIdWithState> CREATOR = new ApiCreator<VehCatIdWithState>() {
			public VehCatIdWithState create(ApiDataInput d) { return new VehCatIdWithState(d); }
			public VehCatIdWithState[] newArray(int size) { return new VehCatIdWithState[size]; }
		};
	}
	
	/**
	 * Equality and hash use ident and rules only. The derived idents list is built lazily and is
	 * neither saved nor compared.
	 */
	public static class GroupIdComb extends ApiParcelable implements IGroupId {
		private static final String TAG = GroupIdComb.class.getSimpleName();

		// --------------------------------------------------------------------
		private int _hash = EqualsUtils.HASHCODE_INVALID;

		private final String ident; 
		private final ImmutableList<CgwsTtCombinationRule> rules;
		/**
		 * Stays null until loadIdents runs; after that it holds the sorted non-empty idents named
		 * by the rules.
		 */
		private ImmutableList<String> idents;

		public GroupIdComb(String ident, ImmutableList<CgwsTtCombinationRule> rules) {
			this.ident = ident;
			this.rules = rules;
		}
		
		public GroupIdComb(ApiDataInput d) {
			ident = d.readString();
			rules = d.readImmutableList(CgwsTtCombinationRule.CREATOR);
		}
		
		@Override
		public void save(ApiDataOutput d, int flags) {
			d.write(ident);
			d.write(rules, flags);
		}
		
		public String getIdent() {
			return ident;
		}
		
		public ImmutableList<CgwsTtCombinationRule> getRules() {
			return rules;
		}
		
		@Override
		public int hashCode() {
			if (_hash == EqualsUtils.HASHCODE_INVALID){
				int _hash = 17;
				_hash = _hash * 29 + EqualsUtils.hashCodeCheckNull(ident); 
				_hash = _hash * 29 + EqualsUtils.itemsHashCode(rules);
				if (_hash == EqualsUtils.HASHCODE_INVALID) _hash = EqualsUtils.HASHCODE_INVALID_REPLACEMENT;
				this._hash = _hash;
			}
			return _hash;
		}
		
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof GroupIdComb)) return false;
			GroupIdComb lhs = (GroupIdComb) o;
			return (lhs != null && 
					EqualsUtils.equalsCheckNull(ident, lhs.ident) &&
					EqualsUtils.itemsEqual(rules, lhs.rules)
					);
		}
		
		// IGroupId
		// ---------------------------------------------------------------------
		@Override
		public CharSequence getTitle(IContext context, Map<String, ? extends TtInfo> availTtInfos, boolean shortText) {
			// The context must be a GlobalContext, or the cast fails. When this CommonDb no longer
			// knows the comb, a generic unknown-comb string is shown instead.
			GroupComb g = ((GlobalContext)context).getCommonDb().getGroupComb(this);
			return g != null ? g.getTitleSpanned(context.getAndroidContext()) : context.getAndroidContext().getString(R.string.tt_selector_unknown_comb); 
		}

		@Override
		public CharSequence getSubtitle(IContext context, Map<String, ? extends TtInfo> availTtInfos) {
			GroupComb g = ((GlobalContext)context).getCommonDb().getGroupComb(this);
			return g != null ? g.getSubtitleSpanned(context.getAndroidContext()) : ""; 
		}

		@Override
		public Drawable getIcon(IContext context) {
			GroupComb g = ((GlobalContext)context).getCommonDb().getGroupComb(this);
			// Falls back to the auto tts icon when the comb is unknown to CommonDb.
			return g != null ? g.getIconDrawable(context.getAndroidContext()) : context.getAndroidContext().getResources().getDrawable(R.drawable.ic_auto_tts);
		}

		@Override
		public boolean canLoadGroupComp() {
			return true;
		}
	
		@Override
		public int getGroupClass() {
			return 1;
		}

		/**
		 * True when any ident named in the rules is missing from the available map. Rule
		 * expressions are not evaluated here.
		 */
		@Override
		public boolean affectedByAvailTtsChange(List<String> availSortedTtIdents, Map<String, ? extends TtInfo> availTtInfos) {
			loadIdents();
			for (String s : idents) if(!availTtInfos.containsKey(s)) return true;
			return false;
		}

		/**
		 * Keeps this id while the rule expression still evaluates true, otherwise falls back to
		 * GroupIdNormal.EMPTY.
		 */
		@Override
		public IGroupId cloneForNewAvailTts(List<String> availSortedTtIdents, Map<String, ? extends TtInfo> availTtInfos) {
			boolean canShow = evalCanShowInTtSelector(availTtInfos.keySet());
			return !canShow ? GroupIdNormal.EMPTY : this;
		}

		/**
		 * Joins each rule's rule string with 1 or 0, depending on whether its ident is available;
		 * rules without an ident add only their string. For example, rule strings r1 and r2 with
		 * ident A available and ident B not give r1 + "1" + r2 + "0". A non-zero result shows the
		 * comb. Any evaluation exception is logged and treated as false.
		 */
		public boolean evalCanShowInTtSelector(Set<String> availableIdents) {
			StringBuilder expression = new StringBuilder();
			for (CgwsTtCombinationRule rule : rules) {
				expression.append(rule.getRuleString());
				if (!TextUtils.isEmpty(rule.getIdent())) {
					expression.append(availableIdents.contains(rule.getIdent()) ? 1 : 0);
				}
			}
			try {
				Expression evaluator = new Expression(expression.toString());
				BigDecimal res = evaluator.eval();
				return res.intValue() != 0;
			} catch (Exception ex) {
				Log.wtf(TAG, "Exception while evaluating combination expression", ex);
				return false;
			}
		}

		/**
		 * Empty only when no rule names an ident; availability plays no part.
		 */
		@Override
		public boolean isEmpty() {
			loadIdents();
			return idents.size() == 0;
		}

		@Override
		public GroupIdNormal getGroupIdNormal(ImmutableList<String> availSortedTtIdents) {
			return new GroupIdNormal(generateTtIdents(availSortedTtIdents));
		}

		/**
		 * Keeps only the rule idents present in availSortedTtIdents, in loadIdents' sorted order.
		 * For example, rule idents C and A with available [A, B] give [A].
		 */
		@Override
		public ImmutableList<String> generateTtIdents(ImmutableList<String> availSortedTtIdents) {
			loadIdents();
			ImmutableList.Builder<String> list = ImmutableList.builder();
			for (String ident : idents) {
				if (availSortedTtIdents.contains(ident)) list.add(ident);
			}
			return list.build();
		}

		/**
		 * Computes the list once; repeated idents in the rules are kept.
		 */
		private void loadIdents() {
			if (idents == null) {
				ArrayList<String> list = new ArrayList<String>();
				for (CgwsTtCombinationRule rule : rules) {
					if (!TextUtils.isEmpty(rule.getIdent())) {
						list.add(rule.getIdent());
					}
				}
				Collections.sort(list);
				idents = ImmutableList.copyOf(list);
			}
		}
		
		public final static ApiCreator<GroupIdComb> CREATOR = new ApiCreator<GroupIdComb>() {
			public GroupIdComb create(ApiDataInput d) { return new GroupIdComb(d); }
			public GroupIdComb[] newArray(int size) { return new GroupIdComb[size]; }
		};
	}
	
	/**
	 * The title, subtitle, icon and orderKey are saved. The spanned texts and the drawable are
	 * caches built on first use and are not saved.
	 */
	public static class GroupComb extends ApiParcelable implements Comparable<GroupComb> {
		private final GroupIdComb id;
		private final String title;
		private final String subtitle;
		private Spanned titleSpanned;
		private Spanned subtitleSpanned;
		private final CmnIcon icon;
		private BitmapDrawable iconDrawable;
		private final int orderKey;
		
		public GroupComb(GroupIdComb id, String title, String subtitle, CmnIcon icon, int orderKey) {
			this.id = id;
			this.title = title;
			this.subtitle = subtitle;
			this.icon = icon;
			this.orderKey = orderKey;
		}
		
		public GroupComb(ApiDataInput d) {
			id = d.readObject(GroupIdComb.CREATOR);
			title = d.readString();
			subtitle = d.readString();
			icon = d.readObject(CmnIcon.CREATOR);
			orderKey = d.readInt();
		}
		
		@Override
		public void save(ApiDataOutput d, int flags) {
			d.write(id, flags);
			d.write(title);
			d.write(subtitle);
			d.write(icon, flags);
			d.write(orderKey);
		}

		public GroupIdComb getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public String getSubtitle() {
			return subtitle;
		}

		public CmnIcon getIcon() {
			return icon;
		}

		public int getOrderKey() {
			return orderKey;
		}

		/**
		 * The first context passed builds the cached text; later calls return it whatever context
		 * they pass.
		 */
		public Spanned getTitleSpanned(Context context) {
			if (titleSpanned == null) {
				titleSpanned = CustomHtml.fromHtmlWithCustomSpans(context, title);
			}
			return titleSpanned;
		}
		
		public Spanned getSubtitleSpanned(Context context) {
			if (subtitleSpanned == null) {
				subtitleSpanned = CustomHtml.fromHtmlWithCustomSpans(context, subtitle);
			}
			return subtitleSpanned;
		}
		
		/**
		 * Wraps the CmnIcon bitmap once and reuses the same drawable afterwards.
		 */
		public BitmapDrawable getIconDrawable(Context context) {
			if (iconDrawable == null) {
				iconDrawable = new BitmapDrawable(context.getResources(), icon.getBitmap());
			}
			return iconDrawable;
		}
		
		/**
		 * orderKey comes first, then title. For example, orderKeys 1 and 0 put the second comb
		 * first; on equal keys, the titles decide alphabetically.
		 */
		@Override
		public int compareTo(GroupComb another) {
			if (orderKey != another.orderKey) return orderKey < another.orderKey ? -1 : 1;
			return title.compareTo(another.title);
		}
		
		public final static ApiCreator<GroupComb> CREATOR = new ApiCreator<GroupComb>() {
			public GroupComb create(ApiDataInput d) { return new GroupComb(d); }
			public GroupComb[] newArray(int size) { return new GroupComb[size]; }
		};
	}
	
	/**
	 * Holds the list as given, the idents sorted, and two maps keyed by ident. currLocWithinTts
	 * must be at least as long as ttInfos. With duplicate idents the maps keep the last entry,
	 * while sortedTtIdents keeps every copy.
	 */
	public static class AvailTtInfos {
		private final ImmutableList<TtInfo> ttInfosList;
		private final ImmutableList<String> sortedTtIdents;
		private final ImmutableMap<String, TtInfo> ttInfos;
		private final ImmutableMap<String, Boolean> currLocWithinTts; 
		
		public AvailTtInfos(ImmutableList<TtInfo> ttInfos, ImmutableList<Boolean> currLocWithinTts) {
			this.ttInfosList = ttInfos; 

			// calculate sortedTtIdents
			String[] idents = new String[ttInfos.size()];
			// Natural String order; setTtInfos passes this list to the IGroupId methods as the
			// sorted available idents.
			for (int i = 0; i < idents.length; ++i) idents[i] = ttInfos.get(i).getIdent();
			Arrays.sort(idents);
			this.sortedTtIdents = ImmutableList.copyOf(idents);

			// calculate ttInfos and currLocWithinTts
			HashMap<String, TtInfo> bTtInfos = new HashMap<String, TtInfo>();
			HashMap<String, Boolean> bCurrLocWithiTts = new HashMap<String, Boolean>();
			for (int i = 0; i < ttInfos.size(); ++i) {
				String ident = ttInfos.get(i).getIdent();
				bTtInfos.put(ident, ttInfos.get(i));
				bCurrLocWithiTts.put(ident, currLocWithinTts.get(i));
			}
			this.ttInfos = ImmutableMap.copyOf(bTtInfos);
			this.currLocWithinTts = ImmutableMap.copyOf(bCurrLocWithiTts);
		}

		public ImmutableList<TtInfo> getTtInfosList() {
			return ttInfosList;
		}
		
		public ImmutableList<String> getSortedTtIdents() {
			return sortedTtIdents;
		}

		public ImmutableMap<String, TtInfo> getTtInfos() {
			return ttInfos;
		}

		public ImmutableMap<String, Boolean> getCurrLocWithinTts() {
			return currLocWithinTts;
		}
	}
	
	/* BROADCASTS */

	public static abstract class OnSelectedGroupChangedReceiver extends BaseLocalReceiverProt {
		/**
		 * Built from the class name so the action string is tied to this receiver class.
		 */
		private final static String ACTION = OnSelectedGroupChangedReceiver.class.getName() + ".ACTION";

		public OnSelectedGroupChangedReceiver() {
			super(ACTION);
		}

		/**
		 * Plain registration also delivers the current selection at once.
		 */
		@Override
		public boolean register(Context context) {
			return register(context, true);
		}

		/**
		 * On a successful registration with the flag set, the listener is called right away with
		 * the current selection, so it starts in sync without waiting for a change.
		 */
		public boolean register(Context context, boolean fireOnSelectedGroupChanged) {
			boolean ret = super.register(context);
			if (ret && fireOnSelectedGroupChanged) {
				onSelectedGroupChanged(GlobalContext.get(context).getCommonDb().getSelectedGroupId());
			}
			return ret;
		}

		/**
		 * Stored under IGroupId's simple name, the same key onReceiveRegistered reads back.
		 */
		public static void sendBroadcast(Context context, IGroupId groupId) {
			Intent intent = new Intent(ACTION)
				.putExtra(IGroupId.class.getSimpleName(), groupId)
				;
			sendBroadcast(context, intent);
		}

		@Override
		public void onReceiveRegistered(Context context, Intent intent) {
			onSelectedGroupChanged((IGroupId)intent.getParcelableExtra(IGroupId.class.getSimpleName()));
		}

		public abstract void onSelectedGroupChanged(IGroupId groupId);
	}
	
	public static abstract class OnAvailTtInfosChangedReceiver extends BaseLocalReceiverProt {
		private final static String ACTION = OnAvailTtInfosChangedReceiver.class.getName() + ".ACTION";

		public OnAvailTtInfosChangedReceiver() {
			super(ACTION);
		}
		
		/**
		 * With fireNow set, the listener runs right after a successful registration, before any
		 * broadcast arrives.
		 */
		public boolean register(Context context, boolean fireNow) {
			boolean ret = super.register(context);
			if (ret && fireNow) {
				onAvailTtInfosChanged();
			}
			return ret;
		}
		
		/**
		 * The intent carries no data; listeners read the new state from CommonDb.getAvailTtInfos.
		 */
		public static void sendBroadcast(Context context) {
			Intent intent = new Intent(ACTION);
			sendBroadcast(context, intent);
		}

		@Override
		public void onReceiveRegistered(Context context, Intent intent) {
			onAvailTtInfosChanged();
		}

    	public abstract void onAvailTtInfosChanged();
	}
}
