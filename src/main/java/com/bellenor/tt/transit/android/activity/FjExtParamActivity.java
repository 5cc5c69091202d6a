/*
 * Lets the user edit extended journey-search parameters in a fragment and returns them to the
 * caller as a parcelable RESULT_OK result. The result stays RESULT_CANCELED when the user
 * discards. Both the Done button and Back go through finishWithResult, which may first ask through
 * FjExtParamQuestionDialog whether the changed parameters become defaults or apply only to this
 * search. When the dialog's checkbox is ticked, the answer is stored in the usage database (1
 * save, 2 current search only); otherwise 0 is stored. A stored answer makes later finishes skip
 * the question. The dialog's buttons call finishWithResult again with the dialog disallowed.
 */
package com.bellenor.tt.transit.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.bellenor.tt.cg.an.lib.utils.ActivityUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.base.BaseActivity;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.CommonDb;
import com.bellenor.tt.transit.android.fragment.FjExtParamFragment;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;

public class FjExtParamActivity extends BaseActivity {
	private FjExtParamFragment fragment;
	/**
	 * Parameters received from the caller, kept unchanged so that finishWithResult can tell
	 * whether anything was edited.
	 */
	private CommonDb.FjExtParams origFjExtParams;
	private GlobalContext gct;
	
	public static Intent createIntent(Context context, CommonDb.FjExtParams fjExtParams) {
		Intent ret = new Intent(context, FjExtParamActivity.class);
		ret.putExtra(CommonDb.FjExtParams.class.getName(), fjExtParams);
		return ret;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		origFjExtParams = getIntent().getParcelableExtra(CommonDb.FjExtParams.class.getName());
		gct = GlobalContext.get(this);
		
		setContentView(R.layout.activity_with_content_frame);
		// Set up front so that leaving through the discard item reports cancellation.
		setResult(RESULT_CANCELED);
		
		ActionBar actionBar = getSupportActionBar();
		LayoutInflater inflater = (LayoutInflater) actionBar.getThemedContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		
		View customActionBarView = inflater.inflate(R.layout.actionbar_custom_view_done, null);
		customActionBarView.findViewById(R.id.actionbar_done).setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
	        	finishWithResult(true, false);
		    }
		});

		// The mask covers custom, home and title, but only custom is set, so the bar shows the
		// Done view alone.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
		actionBar.setCustomView(customActionBarView);
		
		
		FragmentManager fm = getSupportFragmentManager();
		fragment = (FjExtParamFragment) fm.findFragmentByTag(FjExtParamFragment.FRAGMENT_TAG);
		
		if (fragment == null) {
			// The original params seed a new fragment. After recreation, the restored fragment is
			// reused instead.
			fragment = FjExtParamFragment.newInstance(origFjExtParams);
			fm.beginTransaction()
				.replace(R.id.content_frame, fragment, FjExtParamFragment.FRAGMENT_TAG)
				.commit();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back acts like Done: edits are returned rather than dropped. If the fragment returns
		// null, the press is swallowed and the screen stays open.
		finishWithResult(true, false);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.fj_ext_param_activity_menu, menu);
        
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// Leaves with the RESULT_CANCELED set in onCreate, so the caller keeps its previous
		// params.
		case R.id.discard:
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	
	/**
	 * Returns true only when the activity finished. Null from the fragment means not ready, and
	 * nothing happens. The dialog appears only if allowed, no choice is stored (action 0), and the
	 * params changed. Otherwise savePermanently, or a stored "save" choice (action 1), merges into
	 * defaults before the result is set.
	 */
	private boolean finishWithResult(boolean canShowDialog, boolean savePermanently) {
		if (fragment != null) {
        	CommonDb.FjExtParams clonedParams = fragment.createFjExtParamsIfReady();
        	if (clonedParams != null) {
        		// Worked case: with stored action 2, the dialog is skipped, and because 2 is not 1
        		// the params are returned without being merged into defaults.
        		if (canShowDialog && gct.getUsageDb().getFjExtParamAction() == 0 && !origFjExtParams.isEqualTo(clonedParams)) {
                	new FjExtParamQuestionDialog().show(getSupportFragmentManager(), FjExtParamQuestionDialog.FRAGMENT_TAG);
        		}
        		else {
        			if (savePermanently || gct.getUsageDb().getFjExtParamAction() == 1) gct.getCommonDb().mergeDefaultFjExtParams(clonedParams);
        			
        			ActivityUtils.setResultParcelable(this, RESULT_OK, clonedParams);
        			finish();
        			return true;
        		}
        	}
		}
		return false;
	}
	
	
	
	
	public static class FjExtParamQuestionDialog extends BaseDialogFragment {
		public static final String FRAGMENT_TAG = FjExtParamQuestionDialog.class.getSimpleName();
		/**
		 * Saves the checkbox state so that a ticked box survives recreation of the dialog.
		 */
		private static final String BUNDLE_CHECKED = "BUNDLE_CHECKED";
		private CheckBox checkBox;
		
		@Override
		protected BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder, Bundle savedInstanceState) {
			final GlobalContext gct = GlobalContext.get(getActivity());
			
			View v = getActivity().getLayoutInflater().inflate(R.layout.fj_ext_param_question_dialog, null);
			checkBox = (CheckBox) v.findViewById(R.id.checkbox);
			
			if (savedInstanceState != null) {
				checkBox.setChecked(savedInstanceState.getBoolean(BUNDLE_CHECKED));
			}
			
			builder.setView(v);
			builder.setPositiveButton(R.string.fj_ext_param_save, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The event value records the checkbox: 1 when ticked, otherwise 0.
					gct.gaSendEvent("ui_action", "FjExtParamActivity", "fj_ext_param_save", checkBox.isChecked() ? 1L : 0);
					// A ticked box stores 1, so later finishes save silently. An unticked box
					// stores 0 and keeps the question coming. The call that follows passes
					// canShowDialog false so the dialog is not shown again, and savePermanently
					// true so the params merge into defaults.
					gct.getUsageDb().setFjExtParamAction(checkBox.isChecked() ? 1 : 0);
					((FjExtParamActivity) getActivity()).finishWithResult(false, true);
					dismiss();
				}
			});
			
			builder.setNegativeButton(R.string.fj_ext_param_only_current_search, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					gct.gaSendEvent("ui_action", "FjExtParamActivity", "fj_ext_param_only_current_search", checkBox.isChecked() ? 1L : 0);
					// A ticked box stores 2, which later skips the dialog without merging. The
					// follow-up call passes savePermanently false, so only this search gets the
					// params.
					gct.getUsageDb().setFjExtParamAction(checkBox.isChecked() ? 2 : 0);
					((FjExtParamActivity) getActivity()).finishWithResult(false, false);
					dismiss();
				}
			});
			
			return builder;
		}
		
		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putBoolean(BUNDLE_CHECKED, checkBox.isChecked());
		}
	}
}
