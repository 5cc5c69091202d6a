package com.bellenor.tt.cg.an.lib.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.bellenor.tt.cg.an.lib.utils.FragmentUtils;

/**
 * A progress message. When the user cancels it, the target fragment, or else the activity, hears
 * it through OnProgressDialogCancel with the id and user param given to show.
 */
public class ProgressDialog extends DialogFragment {
	public static final String DEFAULT_FRAGMENT_TAG = ProgressDialog.class.getName();

	public interface OnProgressDialogCancel {
		void onProgressDialogCancel(String id, Bundle userParam);
	}

	/**
	 * Replaces oldDialog (may be null); a null fragmentTag means DEFAULT_FRAGMENT_TAG.
	 */
	public static ProgressDialog show(FragmentManager fm, ProgressDialog oldDialog, String fragmentTag, String id, String message,
			boolean indeterminate, boolean cancelable, Bundle userParam) {
		Bundle b = new Bundle();
		b.putString("id", id);
		b.putString("message", message);
		b.putBoolean("indeterminate", indeterminate);
		b.putBundle("userParam", userParam);

		ProgressDialog ret = new ProgressDialog();
		ret.setArguments(b);
		ret.setCancelable(cancelable);
		FragmentUtils.showDialogRemoveOldOne(fm, oldDialog, ret, fragmentTag != null ? fragmentTag : DEFAULT_FRAGMENT_TAG);
		return ret;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		android.app.ProgressDialog ret = new android.app.ProgressDialog(getActivity());
		ret.setMessage(getArguments().getString("message"));
		ret.setIndeterminate(getArguments().getBoolean("indeterminate"));
		return ret;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		final Object l = getTargetFragment() != null ? getTargetFragment() : getActivity();
		if (l instanceof OnProgressDialogCancel)
			((OnProgressDialogCancel)l).onProgressDialogCancel(getArguments().getString("id"), getArguments().getBundle("userParam"));
	}
}
