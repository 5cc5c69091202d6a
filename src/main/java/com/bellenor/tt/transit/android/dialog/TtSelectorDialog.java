/*
 * Shows a dialog for choosing which tts to use: predefined group ids come first, then a header and
 * one row per available tt with a checkbox. Tapping a group or a tt row stores that choice in
 * CommonDb at once and closes the dialog. Ticking boxes and pressing OK stores a GroupIdNormal of
 * the checked idents instead. The checkedTts array, indexed like the adapter's ttInfos, and its
 * running count checkedTtsCount are shared by build, the checkbox listener, onStart and the OK
 * handler, and are kept across recreation through SavedState. Choosing the auto group first shows
 * a one-time warning prompt, whose answer arrives in onPromptDialogDone.
 */
package com.bellenor.tt.transit.android.dialog;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bellenor.tt.cg.an.cmn.CmnClasses.GroupIdAuto;
import com.bellenor.tt.cg.an.cmn.CmnClasses.GroupIdNormal;
import com.bellenor.tt.cg.an.cmn.CmnClasses.IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.TtInfo;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiCreator;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiParcelable;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataInput;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.cg.an.lib.dialog.PromptDialog;
import com.bellenor.tt.cg.an.lib.dialog.PromptDialog.OnPromptDialogDone;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.CommonDb;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class TtSelectorDialog extends BaseDialogFragment implements OnItemClickListener, OnPromptDialogDone {
	public static final String FRAGMENT_TAG = TtSelectorDialog.class.getName();

	/**
	 * Id passed to PromptDialog and matched in onPromptDialogDone to recognise the auto warning.
	 */
	private static final String DIALOG_ID_AUTO_TTS_WARN = "DIALOG_ID_AUTO_TTS_WARN";

	private Adapter adapter;
	/**
	 * One flag per entry of the adapter's ttInfos, in the same order; checkedTtsCount is kept
	 * equal to the number of true entries, so the OK button state needs no rescan.
	 */
	private boolean[] checkedTts;
	private int checkedTtsCount;
	/**
	 * Looked up in onStart and null before that, so onTtCheckedChange checks it before use.
	 */
	private Button btnOk;
	
	private GlobalContext gct;
	private CommonDb cdb;

	public static TtSelectorDialog newInstance() {
		return new TtSelectorDialog();
	}

	@Override
	protected Builder build(Builder b, Bundle savedInstanceState) {
		b.setTitle(R.string.tt_selector_dialog_title);
		b.setItems(adapter, 0, this);
		b.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With nothing checked the press is ignored and the dialog stays open; onStart and
				// onTtCheckedChange also keep the button disabled in that state.
				if (checkedTtsCount > 0) {
					ArrayList<String> tmpCheckedTtsIdents = new ArrayList<String>();
					for (int i = 0; i < checkedTts.length; i++) {
						if (checkedTts[i]) {
							tmpCheckedTtsIdents.add(adapter.getTtInfos().get(i).getIdent());
						}
					}
					// Sorting makes the stored group independent of list order, e.g. checked rows
					// "b" and "a" give ["a","b"].
					Collections.sort(tmpCheckedTtsIdents);
					cdb.setSelectedGroupId(new GroupIdNormal(ImmutableList.copyOf(tmpCheckedTtsIdents)));
					TtSelectorDialog.this.dismiss();
				}
			}
		});
		b.setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TtSelectorDialog.this.dismiss(); // just cancel
			}
		});
		gct = GlobalContext.get(getActivity());
		cdb = gct.getCommonDb();
		
		ImmutableList<TtInfo> ttInfos;
		ImmutableList<IGroupId> groups;
		// A fresh dialog reads its data from CommonDb, while a recreated one takes back the exact
		// lists and flags it saved, so rows and indexes still line up with checkedTts.
		if (savedInstanceState == null) {
			// Without available tt infos there are no tt rows and checkedTts has length zero.
			if (gct.getCommonDb().getAvailTtInfos() != null) {
				ttInfos = gct.getCommonDb().getAvailTtInfos().getTtInfosList();
			} else {
				ttInfos = ImmutableList.of();
			}
			// The current selection is compared against these groups below to decide whether any
			// checkboxes start ticked.
			groups = cdb.generatePredefinedGroupIds();
			IGroupId selectedGroupId = cdb.getSelectedGroupId();

			checkedTts = new boolean[ttInfos.size()];
			checkedTtsCount = 0;
			
			boolean savedSelectionFoundInGroups = false;
			for (IGroupId g : groups) {
				if (selectedGroupId.equals(g)) {
					savedSelectionFoundInGroups = true;
					break;
				}
			}
			// A selection equal to a predefined group needs no checkboxes; otherwise its idents
			// are narrowed to the available ones and may be shown as ticked rows.
			if (!savedSelectionFoundInGroups) {
				// find maximum matching "own" tts list
				ImmutableList.Builder<String> availTtIdents = ImmutableList.builder(); 
				for (TtInfo tt : ttInfos) {
					availTtIdents.add(tt.getIdent());
				}
				GroupIdNormal groupIdNormal = selectedGroupId.getGroupIdNormal(availTtIdents.build());
				if (groupIdNormal.getTtIdents().size() > 1) { // preselect the tts only if more than one of them matches
					// For a saved group of three idents of which two are available, both rows are
					// ticked and the count becomes 2; with a single match nothing is ticked and
					// the count stays 0.
					HashSet<String> ttIdentsChecked = new HashSet<String>(groupIdNormal.getTtIdents());
					for (int i = 0; i < ttInfos.size(); i++) {
						if (ttIdentsChecked.contains(ttInfos.get(i).getIdent())) {
							checkedTts[i] = true;
							checkedTtsCount++;
						}
					}
				}
			}
		} else {
			SavedState ss = savedInstanceState.getParcelable(FRAGMENT_TAG);
			ttInfos = ss.getTtInfos();
			groups = ss.getGroupIds();
			checkedTts = new boolean[ss.getCheckedIds().size()];
			for (int i = 0; i < checkedTts.length; i++) {
				checkedTts[i] = ss.getCheckedIds().get(i);
			}
			checkedTtsCount = ss.getCheckedTtsCount();
		}
		// The adapter is only created here, once ttInfos and groups are known, and is then handed
		// to the builder so the list shows these rows.
		adapter = new Adapter(getActivity(), ttInfos , groups);
		b.setItems(adapter, -1, this);

		return b;
	}
	
	@Override
    public void onStart() {
    	super.onStart();
		ListView lv = (ListView)getDialog().findViewById(R.id.sdl__listview);
		
		// button1 is the positive (OK) button; its enabled state comes from the count computed or
		// restored in build.
		btnOk = ((Button) getDialog().findViewById(android.R.id.button1));
		if (btnOk != null) {
			btnOk.setEnabled(checkedTtsCount > 0);
		}
		
		lv.setDividerHeight(0);
		lv.setDivider(getResources().getDrawable(android.R.color.transparent));
		lv.setSelector(R.drawable.list_selector_holo_light);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		ImmutableList.Builder<Boolean> checkedTts = ImmutableList.builder();
		for (boolean b : this.checkedTts) {
			checkedTts.add(b);
		}
		// The adapter's own lists are saved rather than reloaded, so a restored dialog shows the
		// same rows that the saved flags refer to.
		outState.putParcelable(FRAGMENT_TAG, new SavedState(adapter.getTtInfos(), adapter.getGroups(), checkedTts.build(), checkedTtsCount));
	}
	
	protected void onTtCheckedChange(int ttInd, boolean checked) {
		// The guard drops calls that would not change the flag, such as the listener firing when
		// getView rebinds a checkbox to its stored value, so the count cannot drift.
		if (checkedTts[ttInd] != checked) {
			checkedTts[ttInd] = checked;
			checkedTtsCount += checked ? 1 : -1;
			
			if (btnOk != null) {
				// Only the transitions 0 to 1 and 1 to 0 touch the button: ticking the first box
				// enables OK, and clearing the last one disables it.
				if (checked && checkedTtsCount == 1 || !checked && checkedTtsCount == 0) {
					btnOk.setEnabled(checked);
				}
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		IGroupId groupId;
		// Header rows are disabled, so the item here is either a group id or a TtInfo; a tapped tt
		// row becomes a one-ident GroupIdNormal.
		Object o = adapter.getItem(position);
		if (o instanceof IGroupId) {
			groupId = (IGroupId)o;
		} else {
			groupId = new GroupIdNormal(ImmutableList.of(((TtInfo)o).getIdent()));
		}
		
		// The auto group goes through the warning until it has been accepted once; the prompt
		// reports back through the target fragment set here.
		if (groupId instanceof GroupIdAuto && !gct.getUsageDb().getAutoTtsWarnShown()) {
			PromptDialog.show(getFragmentManager(), null, null, DIALOG_ID_AUTO_TTS_WARN, getString(R.string.warning), getString(R.string.tt_selector_auto_tts_warning), true, true, true).setTargetFragment(this, 0);
		} else {
			// The analytics title needs the tt infos map, so the event is skipped when it is
			// missing; the selection is stored either way.
			if (cdb.getAvailTtInfos() != null && cdb.getAvailTtInfos().getTtInfos() != null) {
				gct.gaSendEvent("ui_action", "TtSelectorDialog", "selected: " + groupId.getTitle(gct, cdb.getAvailTtInfos().getTtInfos(), true), 0L);
			}
			
			cdb.setSelectedGroupId(groupId);
			this.dismiss();
		}
	}

	@Override
	public void onPromptDialogDone(String id, boolean canceled) {
		// On accept, the shown flag is stored so the prompt does not appear again and the auto
		// group is selected; on cancel the dialog stays open.
		if (id.equals(DIALOG_ID_AUTO_TTS_WARN)) {
			if (!canceled) {
				gct.gaSendEvent("ui_action", "TtSelectorDialog", "auto_tts_warn", 1L);
				
				gct.getUsageDb().setAutoTtsWarnShown(true);
				cdb.setSelectedGroupId(GroupIdAuto.singleton());
				this.dismiss();
			} else {
				gct.gaSendEvent("ui_action", "TtSelectorDialog", "auto_tts_warn", 0L);
			}

		} else {
			throw new RuntimeException("Not implemented");
		}
	}
	
	/**
	 * Row layout when there are g groups and n tts: positions 0 to g-1 are groups, position g is
	 * the tt header, and g+1 to g+n are tts; without groups there is no header and every row is a
	 * tt.
	 */
	private class Adapter extends BaseAdapter {
		private final static int VIEW_TYPE_GROUP = 0;
		private final static int VIEW_TYPE_TT = 1;
		private final static int VIEW_TYPE_HEADER = 2;
		
		/**
		 * Shared by every tt checkbox; the row's tt index travels in the checkbox tag set in
		 * getView.
		 */
		private final OnCheckedChangeListener onCheckedChangeListener = new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onTtCheckedChange((Integer)buttonView.getTag(), isChecked);
			}
		};

		private final LayoutInflater inflater;
		private final ImmutableList<TtInfo> ttInfos;
		/**
		 * Drawables are created lazily per tt index in getView and reused on later binds.
		 */
		private final BitmapDrawable[] ttIcons;
		private final ImmutableList<IGroupId> groups;
		/**
		 * Lookup by ident, passed to group titles and subtitles.
		 */
		private final ImmutableMap<String, TtInfo> mapTtInfos;

		public Adapter(Context context, ImmutableList<TtInfo> ttInfos, ImmutableList<IGroupId> groups) {
			this.inflater = LayoutInflater.from(context);
			this.ttInfos = ttInfos;
			this.ttIcons = new BitmapDrawable[ttInfos.size()];
			this.groups = groups;

			Map<String, TtInfo> mapTtInfos = new HashMap<String, TtInfo>();
			for (TtInfo tt : ttInfos) {
				mapTtInfos.put(tt.getIdent(), tt);
			}
			this.mapTtInfos = ImmutableMap.copyOf(mapTtInfos);
		}

		public ImmutableList<TtInfo> getTtInfos() {
			return ttInfos;
		}

		public ImmutableList<IGroupId> getGroups() {
			return groups;
		}

		@Override
		public int getCount() {
			// For example, 3 groups and 5 tts give 3 + 1 + 5 = 9 rows, and no groups with 5 tts
			// give 5.
			return (groups.size() > 0 ? groups.size() + 1 : 0) + ttInfos.size();
		}

		@Override
		public Object getItem(int position) {
			switch (getItemViewType(position)) {
				case VIEW_TYPE_GROUP:
					return groups.get(getGroupInd(position));
				case VIEW_TYPE_TT:
					return ttInfos.get(getTtInd(position));
				default:
					throw new RuntimeException("Not implemented");
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// One type per layout (group, tt, header), so recycled views are only reused for rows
			// of the same layout.
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			if (groups.size() == 0) {
				return VIEW_TYPE_TT;
			} else if (position == groups.size()) { // groups come first, then the header of tts
				return VIEW_TYPE_HEADER;
			} else {
				// Below the group count the position is a group index; past the header it is a tt
				// row.
				return getGroupInd(position) < groups.size() ? VIEW_TYPE_GROUP : VIEW_TYPE_TT;
			}
		}
		
		@Override
		public boolean isEnabled(int position) {
			// Keeping the header disabled stops taps on it, which onItemClick relies on because
			// getItem throws for header rows.
			return getItemViewType(position) != VIEW_TYPE_HEADER;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			switch (type) {
				case VIEW_TYPE_GROUP: {
					ViewHolder h;

					if (convertView == null) {
						convertView = inflater.inflate(R.layout.tt_selector_dialog_item_group, parent, false);
						h = new ViewHolder(
								(ImageView)convertView.findViewById(R.id.icon),
								(TextView)convertView.findViewById(R.id.text),
								(TextView)convertView.findViewById(R.id.text2),
								null,
								convertView.findViewById(R.id.divider));
						convertView.setTag(h);
					} else {
						h = (ViewHolder)convertView.getTag();
					}
					
					int ind = getGroupInd(position);
					IGroupId groupId = groups.get(ind);
					h.getIcon().setImageDrawable(groupId.getIcon(gct));
					h.getText().setText(groupId.getTitle(gct, mapTtInfos, false));
					h.getText2().setText(groupId.getSubtitle(gct, mapTtInfos));
					// The divider is hidden below the last row of a section.
					h.getDivider().setVisibility(ind + 1 == groups.size() ? View.GONE : View.VISIBLE);
					
					break;
				}
				case VIEW_TYPE_TT: {
					ViewHolder h;

					if (convertView == null) {
						convertView = inflater.inflate(R.layout.tt_selector_dialog_item_tt, parent, false);
						h = new ViewHolder(
								(ImageView)convertView.findViewById(R.id.icon),
								(TextView)convertView.findViewById(R.id.text),
								null,
								(CheckBox)convertView.findViewById(R.id.checkbox),
								convertView.findViewById(R.id.divider));
						convertView.setTag(h);
						
						// The listener is attached only when the view is inflated; recycled views
						// keep it.
						h.getCheckbox().setOnCheckedChangeListener(onCheckedChangeListener);
					} else {
						h = (ViewHolder)convertView.getTag();
					}
					
					int ind = getTtInd(position);
					TtInfo tt = ttInfos.get(ind);
					if (ttIcons[ind] == null) {
						ttIcons[ind] = new BitmapDrawable(getResources(), tt.getTtIcon().getBitmap());
					}
					h.getIcon().setImageDrawable(ttIcons[ind]);
					h.getText().setText(tt.getName());
					h.getDivider().setVisibility(ind + 1 == ttInfos.size() ? View.GONE : View.VISIBLE);
					
					int ttInd = getTtInd(position); 
					// The tag is set before setChecked, so a listener call caused by rebinding
					// already sees the new index and matches the stored flag.
					h.getCheckbox().setTag(ttInd);
					h.getCheckbox().setChecked(checkedTts[ttInd]);
					
					break;
				}
				case VIEW_TYPE_HEADER: {
					ViewHolder h;
					
					if (convertView == null) {
						convertView = inflater.inflate(R.layout.tt_selector_dialog_section_header, parent, false);
						h = new ViewHolder(
								null,
								(TextView)convertView.findViewById(R.id.text),
								null,
								null,
								null);
						convertView.setTag(h);
					} else {
						h = (ViewHolder)convertView.getTag();
					}
					
					h.getText().setText(position == 0 ? R.string.tt_selector_dialog_groups_header : R.string.tt_selector_dialog_tts_header);
					
					break;
				}
				default:
					throw new RuntimeException("Not implemented");
			}
			return convertView;
		}
		
		private int getGroupInd(int position) {
			// Group rows start at position 0, so the index is the position itself; -1 when there
			// are no groups.
			return groups.size() <= 0 ? -1 : position;
		}

		private int getTtInd(int position) {
			// With 3 groups, position 5 maps to tt index 5 - 1 - 3 = 1.
			return groups.size() > 0 ? position - 1 - groups.size() : position;
		}

		private class ViewHolder {
			private final ImageView icon;
			private final TextView text;
			private final TextView text2;
			private final CheckBox checkbox;
			private final View divider;
			
			public ViewHolder(ImageView icon, TextView text, TextView text2, CheckBox checkbox, View divider) {
				this.icon = icon;
				this.text = text;
				this.text2 = text2;
				this.checkbox = checkbox;
				this.divider = divider;
			}

			public ImageView getIcon() {
				return icon;
			}

			public TextView getText() {
				return text;
			}

			public TextView getText2() {
				return text2;
			}

			public CheckBox getCheckbox() {
				return checkbox;
			}

			public View getDivider() {
				return divider;
			}
		}
	}

	/**
	 * Parcelable snapshot of the dialog's lists and checkbox flags, stored in onSaveInstanceState
	 * and read back in build.
	 */
	public static class SavedState extends ApiParcelable {
		public static final ApiCreator<SavedState> CREATOR = new ApiCreator<SavedState>() {
			@Override
			public SavedState create(ApiDataInput d) {
				return new SavedState(d);
			}
			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		private final ImmutableList<TtInfo> ttInfos;
		private final ImmutableList<IGroupId> groupIds;
		/**
		 * One flag per tt, in ttInfos order, mirroring checkedTts.
		 */
		private final ImmutableList<Boolean> checkedIds;
		private final int checkedTtsCount;

		public SavedState(ImmutableList<TtInfo> ttInfos, ImmutableList<IGroupId> groupIds, ImmutableList<Boolean> checkedIds, int checkedTtsCount) {
			this.ttInfos = ttInfos;
			this.groupIds = groupIds;
			this.checkedIds = checkedIds;
			this.checkedTtsCount = checkedTtsCount;
		}

		public SavedState(ApiDataInput d) {
			// Fields are read in the order save writes them: tt infos, named group ids, booleans,
			// count; the two methods must change together.
			this.ttInfos = d.readImmutableList(TtInfo.CREATOR);
			this.groupIds = d.readImmutableListWithNames();
			this.checkedIds = d.readBooleans();
			this.checkedTtsCount = d.readInt();
		}

		@Override
		public void save(ApiDataOutput d, int parcelableFlags) {
			d.write(ttInfos, parcelableFlags);
			d.writeWithNames(groupIds, parcelableFlags);
			d.writeBooleans(checkedIds);
			d.write(checkedTtsCount);
		}

		public ImmutableList<TtInfo> getTtInfos() {
			return ttInfos;
		}

		public ImmutableList<IGroupId> getGroupIds() {
			return groupIds;
		}

		public ImmutableList<Boolean> getCheckedIds() {
			return checkedIds;
		}

		public int getCheckedTtsCount() {
			return checkedTtsCount;
		}
	}
}
