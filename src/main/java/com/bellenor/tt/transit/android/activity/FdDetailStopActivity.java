/*
 * Hosts the stop-detail fragment in a single content frame, passing it the parcelable parameter
 * carried by the launching intent. The fragment is created only when none is found by its tag.
 * After a recreation the fragment manager restores the existing one, which is found again by that
 * tag. Back presses go to the fragment first and reach the default handling only when it does not
 * consume them. The up button simply finishes.
 */
package com.bellenor.tt.transit.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.view.MenuItem;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.base.BaseActivity;
import com.bellenor.tt.transit.android.fragment.FdDetailStopFragment;
import com.bellenor.tt.transit.android.fragment.FdDetailStopFragment.FdDetailStopFragmentParam;

public class FdDetailStopActivity extends BaseActivity {

	private FdDetailStopFragment fragment;

	public static Intent createIntent(Context context, FdDetailStopFragmentParam param) {
		Intent ret = new Intent(context, FdDetailStopActivity.class);
		ret.putExtra(FdDetailStopFragmentParam.class.getName(), param);
		// CLEAR_TOP closes the activities above an instance of this screen already in the task,
		// instead of stacking another copy.
		ret.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return ret;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_with_content_frame);
		getWindow().setBackgroundDrawable(null);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		FragmentManager fm = getSupportFragmentManager();
		fragment = (FdDetailStopFragment) fm.findFragmentByTag(FdDetailStopFragment.FRAGMENT_TAG);
		if (fragment == null) {
			// The extra is read under the same class-name key that createIntent writes.
			FdDetailStopFragmentParam param = getIntent().getParcelableExtra(FdDetailStopFragmentParam.class.getName());
			fm.beginTransaction()
				.replace(R.id.content_frame, fragment = FdDetailStopFragment.newInstance(param), FdDetailStopFragment.FRAGMENT_TAG)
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
		if (fragment == null || fragment.onBackPressed() == false) {
			super.onBackPressed();
		}
	}

}
