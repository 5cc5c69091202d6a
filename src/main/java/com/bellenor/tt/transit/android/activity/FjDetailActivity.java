/*
 * Hosts the journey-detail fragment in one content frame, built from the parcelable parameter in
 * the launching intent. The fragment is looked up by tag first, so a restored instance is reused
 * instead of being replaced after recreation. Up finishes the screen. Back is offered to the
 * fragment and falls through to the default only when the fragment reports it unhandled.
 */
package com.bellenor.tt.transit.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.view.MenuItem;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.base.BaseActivity;
import com.bellenor.tt.transit.android.fragment.FjDetailFragment;
import com.bellenor.tt.transit.android.fragment.FjDetailFragment.FjDetailFragmentParam;

public class FjDetailActivity extends BaseActivity {

	private FjDetailFragment fragment;
	
	
	/**
	 * The parameter is keyed by its class name, the key onCreate reads back. Unlike the
	 * stop-detail and result screens, no task flags are added.
	 */
	public static Intent createIntent(Context context, FjDetailFragmentParam param) {
		Intent ret = new Intent(context, FjDetailActivity.class);
		ret.putExtra(FjDetailFragmentParam.class.getName(), param);
		return ret;
	}

	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_with_content_frame);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		FragmentManager fm = getSupportFragmentManager();
		fragment = (FjDetailFragment) fm.findFragmentByTag(FjDetailFragment.FRAGMENT_TAG);
		if (fragment == null) {
			FjDetailFragmentParam param = getIntent().getParcelableExtra(FjDetailFragmentParam.class.getName());
			fm.beginTransaction()
				.replace(R.id.content_frame, fragment = FjDetailFragment.newInstance(param), FjDetailFragment.FRAGMENT_TAG)
				.commit();
		}
	}

	
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	
	@Override
	public void onBackPressed() {
		// A true return from the fragment means it consumed the press, so the activity stays open.
		if (fragment == null || fragment.onBackPressed() == false) {
			super.onBackPressed();
		}
	}
}
