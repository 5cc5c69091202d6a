/*
 * Builds Intents for sharing text, adding a calendar event, opening a Play Store listing,
 * launching an external SMS ticket app and emailing a problem report with logs attached. Each
 * method only returns the Intent, so the caller decides how to launch it.
 */
package com.bellenor.tt.transit.android.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.billing.BillingFragment;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.provider.FileProvider;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class IntentUtils {

	public static Intent createIntentShare(String text) {
		Intent ret = new Intent(Intent.ACTION_SEND);
		// The plain-text type plus EXTRA_TEXT lets any app that accepts shared text receive it.
		ret.setType("text/plain");
		ret.putExtra(Intent.EXTRA_TEXT, text);
		return ret;
	}

	public static Intent createIntentAddToCalendar(Resources res, String title, String description, DateTime beginTime, DateTime endTime) {
		Intent ret = new Intent(Intent.ACTION_EDIT);
		// With ACTION_EDIT, this type opens an event editor prefilled from the CalendarContract
		// extras. The times are epoch milliseconds taken from the Joda DateTime values.
		ret.setType("vnd.android.cursor.item/event");

		ret.putExtra(CalendarContract.Events.TITLE, title);
		ret.putExtra(CalendarContract.Events.DESCRIPTION, description);
		ret.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime.getMillis());
		ret.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.getMillis());
		ret.putExtra(CalendarContract.Events.ALL_DAY, false);

		return ret;
	}

	public static Intent createIntentAppOnGooglePlay(Context context) {
		// Opens this app's own store listing through the market scheme, using the runtime package
		// name.
		return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
	}

	public static Intent createIntentInmiteSmsTicketAppOnGooglePlay(Context context) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=eu.inmite.apps.smsjizdenka"));
	}

	public static Intent createIntentInmiteSmsTicket(Context context, String area, Duration timeSpan) {
		// The public variants differ only in the action suffix, BUY or MAIN.
		return createIntentInmiteSmsTicket(context, area, timeSpan, "BUY");
	}
	public static Intent createIntentInmiteSmsTicketOld(Context context, String area, Duration timeSpan) {
		return createIntentInmiteSmsTicket(context, area, timeSpan, "MAIN");
	}

	private static Intent createIntentInmiteSmsTicket(Context context, String area, Duration timeSpan, String actionPostfix) {
		Intent ret = new Intent("eu.inmite.apps.smsjizdenka." + actionPostfix);
		// Extras are added only when set, so an empty area adds no area extra.
		if (!TextUtils.isEmpty(area))
			ret.putExtra("area", area);
		// getStandardMinutes truncates, so 90 seconds sends 1 and a span under one minute sends no
		// minutes extra.
		if (timeSpan != null && timeSpan.getStandardMinutes() > 0)
			ret.putExtra("minutes", (int)timeSpan.getStandardMinutes());
		// Records a ui_action event through GlobalContext each time the intent is built, whether
		// or not it is launched later.
		GlobalContext.get(context).gaSendEvent("ui_action", "IntentUtils", "createIntentInmiteSmsTicket", 0L);
		return ret;
	}

	public static Intent createIntentSendProblem(Context context, String text) {
		final String fileName = "logs.txt";

		// Vytvorime logs file
		final String logs = BillingFragment.loadSavedLogs(context);
		// The logs file is written before the intent is built because EXTRA_STREAM below refers to
		// it by name.
		FileProvider.createCachedFile(context, fileName, logs);

		// Vytvorime Intent
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@mail.example", null));
		// The ^d^ placeholder in the subject string is replaced by the app name.
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.notif_send_mail_subject).replace("^d^", context.getString(R.string.app_name)));
		emailIntent.putExtra(Intent.EXTRA_TEXT, text);
		// The attachment URI joins the provider authority resource with the same file name that
		// was written above.
		emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + context.getString(R.string.file_provider_authority) + "/" + fileName));
		// Wrapping it in a chooser makes the user pick the mail app each time.
		return Intent.createChooser(emailIntent, context.getString(R.string.notif_send_mail));
	}
}
