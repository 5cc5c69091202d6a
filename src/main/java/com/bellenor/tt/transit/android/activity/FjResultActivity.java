/*
 * Lists journey search results through a fragment built from the parcelable parameter in the
 * launching intent. The fragment is added only when none is found by tag, so recreation keeps the
 * restored one. The parameter is also held in a field for two later uses. The up button finishes
 * on a direct start, and otherwise opens the main activity on its journeys section. When the
 * products dialog closes, this screen finishes and is relaunched with the same parameters or a
 * copy that ignores the license.
 */
package com.bellenor.tt.transit.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.view.MenuItem;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.base.BaseActivity;
import com.bellenor.tt.transit.android.common.CommonClasses;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.fragment.FjParamBaseFragment.FjParamBaseFragmentParam;
import com.bellenor.tt.transit.android.fragment.FjResultFragment;
import com.bellenor.tt.transit.android.fragment.FjResultFragment.FjResultFragmentParam;

public class FjResultActivity extends BaseActivity implements CommonClasses.IProductsDialogListener {

	private FjResultFragmentParam param;
	
	
	public static Intent createIntent(Context context, FjResultFragmentParam param) {
		Intent ret = new Intent(context, FjResultActivity.class);
		ret.putExtra(FjResultFragmentParam.class.getName(), param);
		ret.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// CLEAR_TOP makes a relaunch collapse onto an existing instance of this screen in the task
		// rather than stacking another.
		return ret;
	}
	
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_with_content_frame);
		getWindow().setBackgroundDrawable(null);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		param = getIntent().getParcelableExtra(FjResultFragmentParam.class.getName());
		
		FragmentManager fm = getSupportFragmentManager();
		FjResultFragment fjResultFragment = (FjResultFragment) fm.findFragmentByTag(FjResultFragment.FRAGMENT_TAG);
		if (fjResultFragment == null) {
			fm.beginTransaction().replace(R.id.content_frame, FjResultFragment.newInstance(param), FjResultFragment.FRAGMENT_TAG).commit();

		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			if (param.getDirectStart()) {
				finish();
			}
			else {
				// Up from a non-direct launch opens the main activity on its journeys item,
				// passing a new search-parameter object constructed with true.
				startActivity(MainActivity.createIntent(this, R.id.journeys, new FjParamBaseFragmentParam(true)));				
			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onProductsDialogDismiss(int result) {
		// Finishing happens first and for every result. Result 1 repeats the same search. Result 2
		// repeats it with a clone made through the app factory that has ignore-license set. Any
		// other value only closes the screen.
		finish();
		// 1 = search again, 2 = search again ignoring the license
		if (result == 1) {
			startActivity(createIntent(this, param));
		} else if (result == 2) {
			GlobalContext gct = GlobalContext.get(this);
			startActivity(createIntent(this, param.cloneWithIgnoreLicense(gct.getFactory(), true)));
		}
	}
}
