/*
 * Shows a SelectPlaceOnMapFragment full screen and passes it the parameter carried in the launch
 * intent; Home finishes the activity.
 */
package com.bellenor.tt.transit.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.view.MenuItem;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.base.BaseActivity;
import com.bellenor.tt.transit.android.fragment.SelectPlaceOnMapFragment;

public class SelectPlaceOnMapActivity extends BaseActivity {

	public static Intent createIntent(Context context, SelectPlaceOnMapFragment.SelectPlaceOnMapFragmentParam param) {
		Intent ret = new Intent(context, SelectPlaceOnMapActivity.class);
		// The fragment tag doubles as the extra key that onCreate reads back.
		ret.putExtra(SelectPlaceOnMapFragment.FRAGMENT_TAG, param);
		return ret;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_with_content_frame);
		getWindow().setBackgroundDrawable(null);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Defaults the result to cancelled, so leaving before a result is set reports
		// RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		
		FragmentManager fm = getSupportFragmentManager();
		SelectPlaceOnMapFragment fragment = (SelectPlaceOnMapFragment)fm.findFragmentByTag(SelectPlaceOnMapFragment.FRAGMENT_TAG);
		// The fragment is added only if none is found by tag, so a fragment restored after
		// recreation is kept rather than duplicated.
		if (fragment == null) {
			fm.beginTransaction()
				.replace(R.id.content_frame, 
						SelectPlaceOnMapFragment.newInstance(
								this, 
								(SelectPlaceOnMapFragment.SelectPlaceOnMapFragmentParam)getIntent().getParcelableExtra(SelectPlaceOnMapFragment.FRAGMENT_TAG)), SelectPlaceOnMapFragment.FRAGMENT_TAG)
				.commit();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		
		switch (item.getItemId()) {
	    	case android.R.id.home:
	    		finish();
	    		break;    		
	        default:
	        	ret = super.onOptionsItemSelected(item);
	            break;
		}
	    
	    return ret;
	}
}
