/*
 * Hosts one TripDetailFragment in a full-screen content frame, built from a parcelable parameter
 * carried by the launching intent. createIntent stores the parameter under its class name, and
 * onCreate reads it back under that same key. This happens only when no fragment with the tag
 * exists yet, so a recreated activity keeps the restored fragment. Back presses go to the fragment
 * first, while the up button just finishes.
 */
package com.bellenor.tt.transit.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.view.MenuItem;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.base.BaseActivity;
import com.bellenor.tt.transit.android.fragment.TripDetailFragment;

public class TripDetailActivity extends BaseActivity {
	
	/**
	 * Set in onCreate whether the fragment was found or newly created, so onBackPressed can ask it
	 * first.
	 */
	private TripDetailFragment fragment;
	
	public static Intent createIntent(Context context, TripDetailFragment.TripDetailFragmentParam param) {
		Intent ret = new Intent(context, TripDetailActivity.class);
		ret.putExtra(TripDetailFragment.TripDetailFragmentParam.class.getName(), param);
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
		// After recreation the fragment manager has already restored the fragment, and adding
		// another would stack a duplicate.
		fragment = (TripDetailFragment) fm.findFragmentByTag(TripDetailFragment.FRAGMENT_TAG);
		if (fragment == null) {
			TripDetailFragment.TripDetailFragmentParam param = getIntent().getParcelableExtra(TripDetailFragment.TripDetailFragmentParam.class.getName());
			fm.beginTransaction().replace(R.id.content_frame, fragment = TripDetailFragment.newInstance(param), TripDetailFragment.FRAGMENT_TAG).commit();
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
		// The fragment returns true when it consumed the press; otherwise the activity closes as
		// usual.
		if (fragment == null || !fragment.onBackPressed()) {
			super.onBackPressed();
		}
    }
}
