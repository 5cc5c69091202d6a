/*
 * Supplies dialogs for an activity from one helper fragment, found by tag, that extends the
 * library DialogsFragment. Activities obtain it through getInstance and then ask it to show a
 * rate-or-feedback prompt or an error message that ends the activity. Each show method first
 * checks isReadyToCommitFragments. When that is false, it queues a Runnable through addPendingTask
 * that calls the same method again. ErrorMsgDialog and RateDialog are the dialog fragments it
 * shows, both built through the BaseDialogFragment builder.
 */
package com.bellenor.tt.transit.android.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.bellenor.tt.cg.an.lib.task.TaskInterfaces;
import com.bellenor.tt.cg.an.lib.utils.FragmentUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.LogViewActivity;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.utils.IntentUtils;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;

public class DialogsFragment extends com.bellenor.tt.cg.an.lib.dialog.DialogsFragment {

	
	/**
	 * Contract for host activities; it narrows the library interface so that getDialogsFragment
	 * returns this subclass.
	 */
	public interface IDialogsFragmentActivity
		extends com.bellenor.tt.cg.an.lib.dialog.DialogsFragment.IDialogsFragmentActivity
	{
		public DialogsFragment getDialogsFragment();
	}

	
	
	
	
	/**
	 * Looks the fragment up by FRAGMENT_TAG in the activity's support fragment manager and adds a
	 * new one only when none is found, so an activity with restored fragments reuses the existing
	 * instance. The type bound requires the caller to be both a FragmentActivity and an
	 * IDialogsFragmentActivity.
	 */
	public static <T extends FragmentActivity & IDialogsFragmentActivity> DialogsFragment getInstance(T activity)
	{
		FragmentManager fm = activity.getSupportFragmentManager();
		
		DialogsFragment f = (DialogsFragment)fm.findFragmentByTag(FRAGMENT_TAG);
		if (f == null)
		{
			f = new DialogsFragment();
			fm.beginTransaction().add(f, FRAGMENT_TAG).commit();
		}
		
		return f;
	}
	
	
	public void showDialogRateAppOrSendMail()
	{
		if (!isReadyToCommitFragments())
		{
			// The deferred call re-enters this method rather than showing the dialog directly, so
			// readiness is checked again when it runs and the call is queued once more if still
			// not ready.
			addPendingTask(new Runnable() {
				@Override public void run() { showDialogRateAppOrSendMail();
			}});
		}
		else
		{
			// Shown under its own "RateDialog" tag, not DIALOG_FRAGMENT_TAG, so it does not
			// replace the dialog held in the dialog field.
			new RateDialog().show(getFragmentManager(), "RateDialog");
		}
	}

	
	public void showErrorMsgAndExit(final TaskInterfaces.ITaskResult res)
	{
		if (!isReadyToCommitFragments())
		{
			addPendingTask(new Runnable() {
				@Override public void run() { showErrorMsgAndExit(res);
			}});
		}
		else
		{
			// The message and log are generated only once the fragment is ready, passing the host
			// activity to both generators.
			showErrorMsgAndExit(res.generateErrMsg(getActivity()), res.generateErrLog(getActivity()));
		}
	}
	
	
	public void showErrorMsgAndExit(final CharSequence msg, final String optionalDetailLog)
	{
		if (!isReadyToCommitFragments())
		{
			addPendingTask(new Runnable() {
				@Override public void run() { showErrorMsgAndExit(msg, optionalDetailLog); }
			});
		}
		else
		{
			// The current dialog is captured before the field is overwritten, so the helper
			// receives both the old dialog and the new one to show under DIALOG_FRAGMENT_TAG.
			DialogFragment oldDialog = dialog;
			
			dialog = ErrorMsgDialog.newInstance(msg, optionalDetailLog);
			
			FragmentUtils.showDialogRemoveOldOne(getFragmentManager(), oldDialog, dialog, DIALOG_FRAGMENT_TAG);
		}
	}
	
	
	
	
	
	
	
	
	/**
	 * Error dialog in which OK, Detail and cancelling each finish the host activity.
	 */
	public static class ErrorMsgDialog extends BaseDialogFragment
	{
		public static ErrorMsgDialog newInstance(final CharSequence msg, final String optLog)
		{
			Bundle b = new Bundle();
			b.putCharSequence("msg", msg);
			b.putString("log", optLog);
			
			ErrorMsgDialog ret = new ErrorMsgDialog();
			ret.setArguments(b);
			// Cancelable, so a back press reaches onCancel below, which also finishes the
			// activity.
			ret.setCancelable(true);
			
			return ret;
		}
		
		
		@Override
		protected BaseDialogFragment.Builder build(BaseDialogFragment.Builder b, Bundle savedInstanceState)
		{
			Bundle args = getArguments();
			
			final CharSequence errorMsg = args.getCharSequence("msg");
			final String optLog = args.getString("log");
			
			b.setTitle(getString(R.string.error));
			b.setMessage(errorMsg);
			b.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
				@Override public void onClick(View v) {
					
					dismiss();
					getActivity().finish();
					
				}
			});
			// The Detail button exists only when a log was passed; a null or empty log leaves just
			// OK.
			if (!TextUtils.isEmpty(optLog))
			{
				b.setNegativeButton(R.string.detail, new View.OnClickListener() {

					@Override public void onClick(View v) {
						
						dismiss();
						getActivity().finish();
						
						// The log screen receives the message, a blank line, then the log: message
						// "Timeout" with log "trace" gives "Timeout", two newlines, "trace".
						startActivity(LogViewActivity.createIntent(getActivity(), errorMsg + "\n\n" + optLog));
						
					} });
			}
			
			return b;
		}
		
		@Override
		public void onCancel(DialogInterface dialog)
		{
			super.onCancel(dialog);
			// getActivity returns null once the fragment is detached, and finish is skipped in
			// that case.
			if (getActivity() != null)
				getActivity().finish();
		}
	}
	
	
	
	/**
	 * Prompt offering either to rate the app on Google Play or to send a problem mail; each button
	 * dismisses the dialog, tries its intent and logs an analytics event.
	 */
	public static class RateDialog extends BaseDialogFragment
	{
		@Override
		protected BaseDialogFragment.Builder build(BaseDialogFragment.Builder b, Bundle savedInstanceState)
		{
			b.setMessage(R.string.notif_rate_app_dialog);

			b.setPositiveButton(R.string.notif_rate_app, new View.OnClickListener() {
				@Override public void onClick(View v) {
					dismiss();
					// Any exception from building or starting the intent, such as no app able to
					// handle it, becomes a generic error toast instead of a crash.
					try { startActivity(IntentUtils.createIntentAppOnGooglePlay(getActivity())); }
					catch (Exception e) { Toast.makeText(getActivity(), getString(R.string.err_unknown_error), Toast.LENGTH_LONG).show(); }
					
					// The event is sent whether or not the intent started, because it follows the
					// try/catch.
					GlobalContext.get(v.getContext()).gaSendEvent("ui_action", "RateDialog", "rate_app", 0);
				} });
			b.setNegativeButton(R.string.notif_send_mail, new View.OnClickListener() {
				@Override public void onClick(View v) {
					dismiss();
					try { startActivity(IntentUtils.createIntentSendProblem(getActivity(), getString(R.string.notif_send_mail_text))); }
					catch (Exception e) { Toast.makeText(getActivity(), getString(R.string.err_unknown_error), Toast.LENGTH_LONG).show(); }
					
					GlobalContext.get(v.getContext()).gaSendEvent("ui_action", "RateDialog", "send_mail", 0);
				} });

			return b;
		}
	}
	
	
	
	
}
