/*
 * Hosts one VehDetailFragment in a full-screen content frame, built from a GetVehPathParam carried
 * by the launching intent. createIntent stores the parameter under its class name, and onCreate
 * reads it back under that key only when no tagged fragment exists yet. A recreated activity
 * therefore keeps the restored fragment. Back presses go to the fragment first, while the up
 * button just finishes.
 */
package com.bellenor.tt.transit.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.view.MenuItem;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.base.BaseActivity;
import com.bellenor.tt.transit.android.fragment.VehDetailFragment;

public class VehDetailActivity extends BaseActivity {
	
	/**
	 * Set in onCreate whether the fragment was found or created, so back presses can reach it.
	 */
	private VehDetailFragment fragment;
	
	public static Intent createIntent(Context context, CmnGroupFunc.GetVehPathParam param) {
		Intent ret = new Intent(context, VehDetailActivity.class);
		ret.putExtra(CmnGroupFunc.GetVehPathParam.class.getName(), param);
		// An existing instance in the task is reused and the activities above it are cleared.
		ret.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	   	return ret;		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_with_content_frame);
		getWindow().setBackgroundDrawable(null);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		final FragmentManager fm = getSupportFragmentManager();
		// After recreation the manager has already restored the fragment, and creating another
		// would duplicate it.
		fragment = (VehDetailFragment) fm.findFragmentByTag(VehDetailFragment.FRAGMENT_TAG);
		if (fragment == null) {
			CmnGroupFunc.GetVehPathParam param = getIntent().getParcelableExtra(CmnGroupFunc.GetVehPathParam.class.getName());
			fm.beginTransaction().replace(R.id.content_frame, fragment = VehDetailFragment.newInstance(param), VehDetailFragment.FRAGMENT_TAG).commit();
		}
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case android.R.id.home:
	        	finish();
	        	return true;
	        default:
	        	return super.onOptionsItemSelected(item);
        }
    }
	
	@Override
    public void onBackPressed() {
		// The fragment returns true when it handled the press itself.
		if (fragment == null || !fragment.onBackPressed()) {
			super.onBackPressed();
		}
    }
}
