/*
 * Shows titled message dialogs for the activity and starts speech recognition, handing the
 * recognized text to a fragment found by tag. The three public message methods differ only in the
 * title string they pass to showMsg. When isReadyToCommitFragments is false, showMsg queues a call
 * to itself with addPendingTask, so the message is shown once that queue runs. The dialog field
 * holds the message dialog last shown, so each new one is passed along with its predecessor.
 * speechFragmentTag is written to the saved state and read back in onCreate, so a result that
 * arrives after the fragment is recreated still finds its target.
 */
package com.bellenor.tt.cg.an.lib.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.bellenor.tt.cg.an.lib.R;
import com.bellenor.tt.cg.an.lib.base.fragment.BaseFragment;
import com.bellenor.tt.cg.an.lib.utils.FragmentUtils;

import java.util.ArrayList;

/**
 * The activity's UI-less fragment for messages. Requests made while fragments cannot be committed
 * wait for the next onResume; at most one message dialog is shown at a time.
 */
public class DialogsFragment extends BaseFragment {
	public static final String FRAGMENT_TAG = DialogsFragment.class.getName();
	/**
	 * Built from the class name, so it cannot clash with tags made the same way by other classes;
	 * every message dialog is shown under this one tag.
	 */
	protected static final String DIALOG_FRAGMENT_TAG = FRAGMENT_TAG + ".DIALOG_FRAGMENT_TAG";
	/**
	 * Bundle key for speechFragmentTag in onSaveInstanceState and onCreate.
	 */
	private static final String BUNDLE_SPEECH_FRAGMENT_TAG = FRAGMENT_TAG + ".BUNDLE_SPEECH_FRAGMENT_TAG";
	/**
	 * onActivityResult matches only this code; results with other codes go to super.
	 */
	private static final int REQ_CODE_SPEECH = 1;

	public interface IDialogsFragmentActivity {
		public DialogsFragment getDialogsFragment();
	}

	/**
	 * A fragment that takes the text of showSpeechRecognitionActivity.
	 */
	public interface RecognizedTextSetter {
		public void onRecognizedText(String text);
	}

	/**
	 * Read as the old dialog and then replaced in showMsg; it is null until the first message is
	 * shown.
	 */
	protected DialogFragment dialog;
	/**
	 * Tag of the fragment that receives recognized text; null until showSpeechRecognitionActivity
	 * sets it.
	 */
	private String speechFragmentTag;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The bundle is null on first creation, so the tag stays null.
		if (savedInstanceState != null)
			speechFragmentTag = savedInstanceState.getString(BUNDLE_SPEECH_FRAGMENT_TAG);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(BUNDLE_SPEECH_FRAGMENT_TAG, speechFragmentTag);
	}

	public void showErrorMsg(CharSequence msg) {
		showMsg(R.string.error, msg);
	}

	public void showWarningMsg(CharSequence msg) {
		showMsg(R.string.warning, msg);
	}

	public void showNotificationMsg(CharSequence msg) {
		showMsg(R.string.notification, msg);
	}

	private void showMsg(final int titleId, final CharSequence msg) {
		// The queued runnable captures titleId and msg and calls showMsg again, so it takes this
		// same check when it runs.
		if (!isReadyToCommitFragments()) {
			addPendingTask(new Runnable() {
				@Override public void run() { showMsg(titleId, msg); }
			});
		}
		else {
			// Kept before the field is overwritten, so the previous dialog can still be handed to
			// showDialogRemoveOldOne.
			DialogFragment oldDialog = dialog;
			dialog = MsgDialog.newInstance(getString(titleId), msg);
			FragmentUtils.showDialogRemoveOldOne(getFragmentManager(), oldDialog, dialog, DIALOG_FRAGMENT_TAG);
		}
	}

	/**
	 * The first recognized text goes to onRecognizedText of the fragment with fragmentTag.
	 */
	public void showSpeechRecognitionActivity(String prompt, String fragmentTag) {
		// Stored before the activity starts, because the answer comes back later in
		// onActivityResult, possibly after recreation.
		speechFragmentTag = fragmentTag;
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);
		// startActivityForResult throws ActivityNotFoundException when nothing handles the intent;
		// any exception here ends in a toast instead of a crash.
		try {
			startActivityForResult(intent, REQ_CODE_SPEECH);
		}
		catch (Exception e) {
			Toast.makeText(getActivity(), getString(R.string.err_unknown_error), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A canceled recognition, or one with no data, falls through to super.
		if (requestCode == REQ_CODE_SPEECH && resultCode == Activity.RESULT_OK && data != null) {
			ArrayList<String> texts = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			// If no fragment has the tag, f is null and the instanceof test below fails, so
			// nothing is delivered.
			Fragment f = getFragmentManager().findFragmentByTag(speechFragmentTag);
			// Only the first entry of the results list is passed on; an empty list delivers
			// nothing.
			if (texts != null && texts.size() > 0 && f instanceof RecognizedTextSetter)
				((RecognizedTextSetter)f).onRecognizedText(texts.get(0));
		}
		else super.onActivityResult(requestCode, resultCode, data);
	}

	public static class MsgDialog extends DialogFragment {
		/**
		 * Title and message go into the arguments bundle, which the framework keeps, so a dialog
		 * recreated after a configuration change reads them back in onCreateDialog.
		 */
		public static MsgDialog newInstance(String title, CharSequence msg) {
			Bundle b = new Bundle();
			b.putString("title", title);
			b.putCharSequence("msg", msg);
			MsgDialog ret = new MsgDialog();
			ret.setArguments(b);
			return ret;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The OK button has no listener, so pressing it only dismisses the dialog.
			return new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getString("title"))
				.setMessage(getArguments().getCharSequence("msg"))
				.setPositiveButton(android.R.string.ok, null)
				.create();
		}
	}
}
