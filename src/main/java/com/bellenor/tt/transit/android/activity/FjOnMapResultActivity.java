/*
 * Shows journey results on a map through a fragment built from the parameter in the launching
 * intent. The parameter is kept in a field because two later paths reuse it. The up button
 * finishes when the screen was started directly, and otherwise opens the main activity on its map
 * section. The products dialog callback closes this screen and relaunches it with the same
 * parameters or with a license-ignoring copy.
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
import com.bellenor.tt.transit.android.fragment.FjOnMapResultFragment;
import com.bellenor.tt.transit.android.fragment.FjOnMapResultFragment.FjOnMapResultFragmentParam;
import com.bellenor.tt.transit.android.fragment.FjParamBaseFragment.FjParamBaseFragmentParam;

public class FjOnMapResultActivity extends BaseActivity implements CommonClasses.IProductsDialogListener {

	private FjOnMapResultFragmentParam param;

	
	public static Intent createIntent(Context context, FjOnMapResultFragmentParam param) {
		Intent ret = new Intent(context, FjOnMapResultActivity.class);
		ret.putExtra(FjOnMapResultFragmentParam.class.getName(), param);
		// CLEAR_TOP lets a relaunch from onProductsDialogDismiss replace an instance already in
		// the task instead of piling up copies.
		ret.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return ret;
	}

	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_with_content_frame);
		getWindow().setBackgroundDrawable(null);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		param = getIntent().getParcelableExtra(FjOnMapResultFragmentParam.class.getName());

		FragmentManager fm = getSupportFragmentManager();
		FjOnMapResultFragment fragment = (FjOnMapResultFragment) fm.findFragmentByTag(FjOnMapResultFragment.FRAGMENT_TAG);
		if (fragment == null) {
			fm.beginTransaction()
				.replace(R.id.content_frame, FjOnMapResultFragment.newInstance(param), FjOnMapResultFragment.FRAGMENT_TAG)
				.commit();

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// A direct launch only needs finishing. Otherwise going up must open the main activity
			// on the map item, with a new parameter object constructed with true.
			if (param.getDirectStart()) {
				finish();
			} else {
				startActivity(MainActivity.createIntent(this, R.id.map, new FjParamBaseFragmentParam(true)));
			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onProductsDialogDismiss(int result) {
		// The screen always closes. Only results 1 and 2 start it again. For 2, the current params
		// are cloned through the app factory with ignore-license set to true.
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
