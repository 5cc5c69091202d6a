/*
 * Shows an alert with an optional title and optional OK and Cancel buttons, and reports the user's
 * answer. show packs every option into the arguments bundle, and onCreateDialog reads them back,
 * so a dialog recreated by the framework looks the same. The OK button reports canceled as false;
 * the Cancel button and onCancel report true. All three paths go through onDone.
 */
package com.bellenor.tt.cg.an.lib.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.bellenor.tt.cg.an.lib.utils.FragmentUtils;

/**
 * A message with OK and Cancel. The answer goes to the target fragment, or else the activity, if
 * it is an OnPromptDialogDone: canceled is false only for OK.
 */
public class PromptDialog extends DialogFragment {
	public static final String DEFAULT_FRAGMENT_TAG = PromptDialog.class.getName();

	public interface OnPromptDialogDone {
		void onPromptDialogDone(String id, boolean canceled);
	}

	/**
	 * Replaces oldDialog (may be null); a null fragmentTag means DEFAULT_FRAGMENT_TAG, an empty
	 * title means none.
	 */
	public static PromptDialog show(FragmentManager fm, PromptDialog oldDialog, String fragmentTag, String id, String title, String message,
			boolean cancelable, boolean okButton, boolean cancelButton) {
		// The id is handed back to the listener unchanged, so one listener can tell several
		// prompts apart.
		Bundle b = new Bundle();
		b.putString("id", id);
		b.putString("title", title);
		b.putString("message", message);
		b.putBoolean("ok", okButton);
		b.putBoolean("cancel", cancelButton);

		PromptDialog ret = new PromptDialog();
		ret.setArguments(b);
		ret.setCancelable(cancelable);
		FragmentUtils.showDialogRemoveOldOne(fm, oldDialog, ret, fragmentTag != null ? fragmentTag : DEFAULT_FRAGMENT_TAG);
		return ret;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle a = getArguments();
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity()).setMessage(a.getString("message"));
		if (!TextUtils.isEmpty(a.getString("title")))
			b.setTitle(a.getString("title"));
		// With both buttons off, the dialog can close only by being canceled, and only when
		// cancelable is true.
		if (a.getBoolean("ok"))
			b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) { onDone(false); }
			});
		if (a.getBoolean("cancel"))
			b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) { onDone(true); }
			});
		return b.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// onCancel handles closing by back key or outside touch, which is reported the same way as
		// the Cancel button.
		onDone(true);
	}

	private void onDone(boolean canceled) {
		// The target fragment takes precedence; if neither it nor the activity implements
		// OnPromptDialogDone, the answer is dropped.
		final Object l = getTargetFragment() != null ? getTargetFragment() : getActivity();
		if (l instanceof OnPromptDialogDone)
			((OnPromptDialogDone)l).onPromptDialogDone(getArguments().getString("id"), canceled);
	}
}
