package com.bellenor.tt.transit.android.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;

/**
 * Asks for one line of text. The result goes to the target fragment if one is set, otherwise to
 * the activity; whichever it is must implement OnEnterTextDialogDone.
 */
public class EnterTextDialog extends BaseDialogFragment {

	// dialog id, title, message, initial text, hint
	private static final String BUNDLE_ARGS = "BUNDLE_ARGS";

	private EditText editText;

	/**
	 * A given old dialog is dismissed first. Without a fragment tag the dialog id serves as tag.
	 */
	public static EnterTextDialog show(FragmentManager fm, EnterTextDialog dialog, String fragmentTag, String dialogId, String title, String message, String text, String hint) {
		if (dialog != null)
			dialog.dismiss();
		Bundle b = new Bundle();
		b.putStringArray(BUNDLE_ARGS, new String[] { dialogId, title, message, text, hint });
		EnterTextDialog ret = new EnterTextDialog();
		ret.setArguments(b);
		ret.show(fm, fragmentTag != null ? fragmentTag : dialogId);
		return ret;
	}

	@Override
	protected Builder build(Builder b, Bundle savedInstanceState) {
		String[] a = getArguments().getStringArray(BUNDLE_ARGS);
		if (!TextUtils.isEmpty(a[1]))
			b.setTitle(a[1]);
		if (!TextUtils.isEmpty(a[2]))
			b.setMessage(a[2]);

		// The id lets the dialog keep the typed text over recreation.
		editText = new EditText(getActivity());
		editText.setId(android.R.id.edit);
		editText.setSingleLine();
		editText.setText(a[3]);
		editText.setHint(a[4]);
		b.setView(editText);

		b.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
			@Override public void onClick(View v)
				{ onEnterTextDialogDone(false, editText.getText().toString()); dismiss(); } });
		b.setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
			@Override public void onClick(View v)
				{ onEnterTextDialogDone(true, null); dismiss(); } });
		return b;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		onEnterTextDialogDone(true, null);
	}

	protected void onEnterTextDialogDone(boolean canceled, String text) {
		OnEnterTextDialogDone l = (getTargetFragment() != null) ? (OnEnterTextDialogDone)getTargetFragment() : (OnEnterTextDialogDone)getActivity();
		l.onEnterTextDialogDone(getArguments().getStringArray(BUNDLE_ARGS)[0], canceled, text);
	}

	public interface OnEnterTextDialogDone {
		void onEnterTextDialogDone(String dialogId, boolean canceled, String text);
	}
}
