/*
 * A main menu built as a radio group: the id of the selected button goes to the hosting activity
 * if it implements OnMainMenuItemChangeListener, and so do clicks on the button that is already
 * selected and clicks on the tt_manager view. checkedId mirrors the last reported selection and is
 * saved across recreation; the first selection comes from the arguments.
 */
package com.bellenor.tt.transit.android.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.bellenor.tt.cg.an.lib.base.fragment.BaseFragment;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.UsageDb;

public class MainMenuFragment extends BaseFragment {	
	private static final String BUNDLE_CHECKED_ID = "BUNDLE_CHECKED_ID";
	public final static String FRAGMENT_TAG = MainMenuFragment.class.getName();
	
	private GlobalContext gct;
	private RadioGroup radioGroup;
	private View btnTtManager;
	/**
	 * The last selection reported to the host; 0 means none has been reported yet.
	 */
	private int checkedId;

	
	public static MainMenuFragment newInstance(int checkedId) {
		Bundle b = new Bundle();
		b.putInt(BUNDLE_CHECKED_ID, checkedId);

		MainMenuFragment ret = new MainMenuFragment();
		ret.setArguments(b);
		return ret;
	}
	
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View ret = inflater.inflate(R.layout.main_menu_fragment, null);
		gct = GlobalContext.get();
		
		radioGroup = (RadioGroup) ret.findViewById(R.id.radio_group);
		btnTtManager = ret.findViewById(R.id.tt_manager);

		// The map item and its divider are hidden by a resource flag; the online info item is
		// shown only when the common db holds a title.
		if (!getResources().getBoolean(R.bool.main_menu_map_enabled)) {
			RadioButton btn = (RadioButton)ret.findViewById(R.id.map);
			btn.setEnabled(false);
			btn.setVisibility(View.GONE);
			ret.findViewById(R.id.main_menu_map_divider).setVisibility(View.GONE);
		}
		
		if (!TextUtils.isEmpty(gct.getCommonDb().getOnlineInfoTitle())) {
			RadioButton btn = (RadioButton)ret.findViewById(R.id.online_info);
			btn.setEnabled(true);
			btn.setVisibility(View.VISIBLE);
			btn.setText(gct.getCommonDb().getOnlineInfoTitle());
			ret.findViewById(R.id.main_menu_online_info_divider).setVisibility(View.VISIBLE);
		}

		return ret;
	}
	
	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		gct = GlobalContext.get(getActivity());

		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final RadioGroup group, final int checkedId) {
				// The change is handled in a posted runnable and dropped when it matches
				// checkedId, for example after setCurrentCheckedItem(id, false) has set checkedId
				// first.
				group.post(new Runnable() {
					@Override
					public void run() {
						if (MainMenuFragment.this.checkedId != checkedId) {
							if (MainMenuFragment.this.checkedId != 0) { // Zamezí poslaní gaSendEvent při prvotní inicializaci
								gct.gaSendEvent("ui_action", "MainMenuFragment", "onCheckedChanged", UsageDb.getMainMenuStableId(checkedId));								
							}
							
							MainMenuFragment.this.checkedId = checkedId;

							if (getActivity() instanceof OnMainMenuItemChangeListener) {
								((OnMainMenuItemChangeListener)getActivity()).onMainMenuItemChange(checkedId);
							}
						}
					}
				});
			}
		});
		
		View.OnClickListener onRadioBtnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Because the check change is handled later, checkedId still holds the old id at
				// click time. So only a click on the button already selected matches and reports
				// onMainMenuSameBtnClick.
				int currCheckedId = radioGroup.getCheckedRadioButtonId();
				if (checkedId == currCheckedId && getActivity() instanceof OnMainMenuItemChangeListener) {
					((OnMainMenuItemChangeListener)getActivity()).onMainMenuSameBtnClick();
				}
			}
		};
		for (int i = 0; i < radioGroup.getChildCount(); i++) {
			View v = radioGroup.getChildAt(i);
			if (v instanceof RadioButton) {
				((RadioButton)v).setOnClickListener(onRadioBtnClickListener);
			}
		}
		
		btnTtManager.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() instanceof OnMainMenuItemChangeListener) {
					((OnMainMenuItemChangeListener)getActivity()).onTtManagerClicked();
				}
			}
		});

		// On a fresh start, checking the argument id fires the listener and reports it, with no
		// analytics since checkedId is 0. On restore, checkedId is read back instead.
		if (savedInstanceState == null) {
			radioGroup.check(getArguments().getInt(BUNDLE_CHECKED_ID));
		} else {
			checkedId = savedInstanceState.getInt(BUNDLE_CHECKED_ID);						
		}
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        outState.putInt(BUNDLE_CHECKED_ID, checkedId);
	}
	
	public int getCurrentCheckedItem() {
		return checkedId;
	}
	
	/**
	 * Waits as a pending task until fragments can be committed. With callback false, checkedId is
	 * set first, so the posted handler sees no change and the host is not notified.
	 */
	public void setCurrentCheckedItem(final int itemId, final boolean callback) {
		if (!isReadyToCommitFragments()) {
			addPendingTask(new Runnable() {
				@Override
				public void run() {
					setCurrentCheckedItem(itemId, callback);
				}
			});
		} else {
			if (!callback) {
				checkedId = itemId;
			}
			radioGroup.check(itemId);
		}
	}

	public static interface OnMainMenuItemChangeListener {
		void onMainMenuItemChange(int checkedId);
		void onMainMenuSameBtnClick();
		void onTtManagerClicked();
	}
	
}
