/*
 * Base for fragments whose instance is kept across configuration changes, set during onCreate.
 */
package com.bellenor.tt.cg.an.lib.base.fragment;

import android.os.Bundle;

public abstract class BaseRetainFragment extends BaseFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

}
