/*
 * Drives the app under Robolectric through its licence and purchase paths, the main screen's
 * cards, the settings, about and problem-report screens and the error dialog. Each test starts the
 * app through AppStart's launch helpers, then taps views and reads what the screen, its dialogs,
 * the app's databases or the started intents show. Taps and background work only take effect on
 * the main looper, so each step is followed by idle, settle or waitFor before anything is read.
 * Purchases owned in the stub store would carry into the next test, so tearDown clears them after
 * each one.
 */
package com.bellenor.tt.jobs;

import static com.bellenor.tt.start.AppStart.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.StorePurchases;
import com.bellenor.tt.start.AppStart;
import com.bellenor.tt.cg.an.cmn.CmnClasses.GroupIdNormal;
import com.bellenor.tt.stubs.server.StubServer;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.FjResultActivity;
import com.bellenor.tt.transit.android.activity.LogViewActivity;
import com.bellenor.tt.transit.android.activity.MainActivity;
import com.bellenor.tt.transit.android.activity.TtManagerActivityEzride;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.LicenseDb;
import com.bellenor.tt.transit.android.db.SharedPrefDb;
import com.bellenor.tt.transit.android.dialog.DialogsFragment;
import com.bellenor.tt.transit.android.dialog.ProductsDialog;
import com.bellenor.tt.transit.android.fragment.FjResultFragment.FjResultFragmentParam;
import com.bellenor.tt.transit.android.view.FjParamPath;
import com.bellenor.tt.transit.android.ws.cg.CgwsEzrTtData.CgwsEzTiParam;
import com.google.common.collect.ImmutableList;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 23, 24, 27-31: licence, purchases, cards, settings, about, problem report, error dialog. */
@RunWith(RobolectricTestRunner.class)
public class LicenceJobsTest {
	/**
	 * A purchase's JSON as the stub store returns it; the same string is the key LicenseDb files
	 * the licence under and the entry posted to the server, which the restore test checks.
	 */
	private static final String PURCHASE = "{\"orderId\":\"1\",\"productId\":\"stub_licence_year\"}";

	@After
	public void tearDown() {
		// Empties the stub store's owned purchases so a purchase set up for one test is not
		// restored in the next.
		StorePurchases.clear();
	}

	@Test
	public void buyingInTheManagerShowsTheStoresRefusal() throws Exception {
		// openManager settles the main screen before tapping, so the manager's products list is
		// filled when it is read here.
		Activity m = openManager(launchAfterFirstRun());
		((View)m.findViewById(com.bellenor.tt.ezride.R.id.products_cont).findViewById(R.id.button).getParent()).performClick();
		idle();
		// text() collects only shown TextViews, so hidden views in the dialog add nothing to the
		// string searched.
		String shown = text(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		// The dialog puts the store's refusal, as code and text in brackets, on a new line after
		// the app's own message.
		assertTrue(shown, shown.contains(m.getString(R.string.billing_fragment_unable_to_start_buying_item) + "\n(4: Item unavailable)"));
	}

	@Test
	public void restoredPurchaseGoesToTheServerWhichStillRefuses() throws Exception {
		// Owned before launch, so the app's billing connection finds it as an existing purchase
		// during start.
		StorePurchases.own("stub_licence_year", PURCHASE, "sig");
		final Activity w = launch();
		settle();
		// Waiting for the welcome page's download button gives the start's background work time to
		// run, including the purchase restore read below.
		waitFor(() -> w.findViewById(com.bellenor.tt.ezride.R.id.btn_download).isShown());
		GlobalContext gct = GlobalContext.get();
		LicenseDb db = gct.getLicenseDb();
		assertEquals("sig", db.getLicenses().get(PURCHASE).getSignature());
		// The request body for the timetable-info call carries the purchase JSON as the first
		// element of its Licenses array.
		assertEquals(PURCHASE, new CgwsEzTiParam().getPostContent(gct).getJSONArray("Licenses").getString(0));
		// The stub server still refuses the licence, so the sample timetable stays unlicensed.
		assertFalse(db.isValidLicense(SAMPLE));
	}

	@Test
	public void searchWithoutLicenceOffersProductsAndSkipIsStillRefused() throws Exception {
		Activity a = launchAfterFirstRun();
		settle();
		// runServices returns true once no started service is left running, so the background work
		// of the first start is over.
		waitFor(AppStart::runServices);
		// Selecting the sample timetable alone makes the search run on it, where no licence is
		// held.
		GlobalContext.get().getCommonDb().setSelectedGroupId(new GroupIdNormal(ImmutableList.of(SAMPLE)));
		idle();
		FjParamPath path = (FjParamPath)a.findViewById(R.id.param_path);
		path.setPlaceFrom(JourneyResultJobsTest.place("Hospital"), 0, true);
		path.setPlaceTo(JourneyResultJobsTest.place("West Gate"), 0, true);
		a.findViewById(R.id.btn_find_journeys).performClick();
		final Activity r = follow(a);
		// The products dialog is added asynchronously, so the test waits for its fragment before
		// reading it.
		waitFor(() -> ((FragmentActivity)r).getSupportFragmentManager().findFragmentByTag(ProductsDialog.FRAGMENT_TAG) != null);
		Button skip = (Button)productsDialog(r).findViewById(android.R.id.button1);
		// Skip starts disabled and becomes enabled only after two settles, about six seconds of
		// the app's clock.
		assertFalse(skip.isEnabled());
		settle();
		settle();
		assertTrue(skip.isEnabled());
		skip.performClick();
		Activity again = follow(r);
		settle();
		// Skipping finishes the result screen and starts a fresh one whose parameters ask to
		// ignore the licence.
		assertTrue(r.isFinishing());
		assertTrue(again instanceof FjResultActivity);
		assertTrue(((FjResultFragmentParam)again.getIntent().getParcelableExtra(FjResultFragmentParam.class.getName())).getParam().getCommonParams().getIgnoreLicense());
		// Even with the licence ignored, the new result screen offers the products again.
		assertNotNull(productsDialog(again));
	}

	@Test
	public void licenceRefusedByTheServerShowsTheExpiredCard() throws Exception {
		// A local licence lets the background check send it; the stub server refuses it, which
		// produces the expired card.
		licenseSampleTimetable();
		launchAfterFirstRun();
		settle();
		waitFor(AppStart::runServices);
		// A second launch is needed because the card comes from the check that the previous start
		// ran.
		Activity a = launch();
		settle();
		Button card = (Button)a.findViewById(R.id.btn_action);
		assertEquals(a.getString(R.string.notif_license_expired_card), card.getText().toString());
		card.performClick();
		// getNextStartedActivity only reports the intent; the manager is not opened.
		assertEquals(TtManagerActivityEzride.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.btn_close).performClick();
		assertFalse(card.isShown());
		// below it, the server's news card; its action opens the manager and removes it
		Activity b = launch();
		card = (Button)b.findViewById(R.id.btn_action);
		assertEquals("A new version of the timetable is out.", card.getText().toString());
		card.performClick();
		assertEquals(TtManagerActivityEzride.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
		// After both cards are handled, a third launch has no action card at all.
		assertNull(launch().findViewById(R.id.btn_action));
	}

	@Test
	public void rateCardOpensTheRateDialog() throws Exception {
		// Ten counts recorded before launch make the main screen offer the rate card.
		for (int i = 0; i < 10; i++)
			GlobalContext.get().getUsageDb().incFdUseCount();
		Activity a = launchAfterFirstRun();
		settle();
		Button card = (Button)a.findViewById(R.id.btn_action);
		assertEquals("Do you like EzRide? Please rate it.", card.getText().toString());
		card.performClick();
		idle();
		// The positive button of the rate dialog leads to the store listing checked next.
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		assertEquals(Uri.parse("market://details?id=com.bellenor.tt.ezride"), shadowOf(a).getNextStartedActivity().getData());
	}

	@Test
	public void settingsShowEachPreferenceAndChangesTakeEffect() throws Exception {
		Activity a = launchAfterFirstRun();
		settle();
		shadowOf(a).clickMenuItem(R.id.settings);
		// Peeked rather than taken, so the same request can be answered with the settings' result
		// further down.
		Intent request = shadowOf(a).peekNextStartedActivityForResult().intent;
		android.preference.PreferenceActivity s = (android.preference.PreferenceActivity)follow(a);
		String shown = screen(s);
		for (int id : new int[] { R.string.pref_language_title, R.string.pref_auto_updates_title, R.string.pref_google_ac_title,
				R.string.pref_delays_title, R.string.pref_google_transfers_title, R.string.pref_map_in_header_title })
			assertTrue(shown.contains(s.getString(id)));
		SharedPrefDb prefs = GlobalContext.get().getSharedPrefDb();
		// Rows two to five are the checkbox preferences in title order; one click each flips them,
		// leaving three off and the map in the header on.
		for (int i = 2; i <= 5; i++)
			s.getListView().performItemClick(null, i, i);
		idle();
		assertFalse(prefs.getGoogleAcEnabled() || prefs.getDelaysEnabled() || prefs.getGoogleTransfersEnabled());
		assertTrue(prefs.getMapInHeader());
		// Row one opens the auto-update mode list; its third item selects the Wi-Fi mode.
		s.getListView().performItemClick(null, 1, 1);
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
		idle();
		assertEquals(SharedPrefDb.AUTO_UPDATES_ON_WIFI, prefs.getAutoUpdatesMode());
		assertTrue(screen(s).contains("Download on Wi-Fi"));
		// Row zero opens the language list; choosing its second item finishes the settings screen.
		s.getListView().performItemClick(null, 0, 0);
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		idle();
		assertTrue(s.isFinishing());
		// Delivers the settings' result as the system would; MainActivity then finishes and starts
		// itself again in the new language.
		shadowOf(a).receiveResult(request, shadowOf(s).getResultCode(), null);
		assertTrue(a.isFinishing());
		Activity restarted = follow(a);
		assertTrue(restarted instanceof MainActivity && restarted != a);
		assertEquals("en", restarted.getResources().getConfiguration().locale.getLanguage());
		assertEquals("English", prefs.getLanguageText());
	}

	@Test
	public void aboutShowsVersionWebAndSupport() throws Exception {
		Activity a = launchAfterFirstRun();
		settle();
		shadowOf(a).clickMenuItem(R.id.about);
		String shown = screen(follow(a));
		assertTrue(shown, shown.contains("Version 1.0\nwww.example.com") && shown.contains("support@mail.example"));
	}

	@Test
	public void reportProblemMailsTheLogs() throws Exception {
		Activity a = launchAfterFirstRun();
		openManager(a);
		shadowOf(a).clickMenuItem(R.id.report_problem);
		// The problem report starts a chooser, and the mail intent travels inside it as
		// EXTRA_INTENT.
		Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The mail address is the scheme-specific part of the mailto data.
		assertEquals("support@mail.example", mail.getData().getSchemeSpecificPart());
		Uri logs = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		// The logs are attached through the app's file provider rather than as a file path.
		assertEquals("content://com.bellenor.tt.ezride.fileprovider/logs.txt", logs.toString());
		String text = new String(a.getContentResolver().openInputStream(logs).readAllBytes(), "UTF-8");
		// The start's billing connection writes this line, so its presence shows the attached file
		// is the live log.
		assertTrue(text, text.contains("Billing service connected."));
	}

	@Test
	public void errorDialogFinishesOrShowsTheLog() throws Exception {
		Activity a = launchAfterFirstRun();
		settle();
		// With the stub server down, the manager's first request fails and the connection error
		// dialog appears.
		StubServer.stop();
		a.findViewById(R.id.tt_manager).performClick();
		Activity m = follow(a);
		settle();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(text(d.getWindow().getDecorView()).contains(m.getString(R.string.err_connection_error)));
		// Without a log, the dialog offers only the positive button, which finishes the activity.
		assertNull(d.findViewById(android.R.id.button2));
		d.findViewById(android.R.id.button1).performClick();
		assertTrue(m.isFinishing());

		Activity b = launch();
		((DialogsFragment.IDialogsFragmentActivity)b).getDialogsFragment().showErrorMsgAndExit("Failed", "log:\n<trace>");
		idle();
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
		assertTrue(b.isFinishing());
		Activity log = follow(b);
		assertTrue(log instanceof LogViewActivity);
		// The viewer loads the message and log as escaped HTML in a pre block, each newline as a
		// character reference: two newlines between message and log, one inside it.
		assertEquals("<pre>Failed&#10;&#10;log:&#10;&lt;trace&gt;</pre>", shadowOf((android.webkit.WebView)((ViewGroup)log.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadDataWithBaseURL().data);
	}

	/**
	 * Settles before and after the tap so the manager opens on a main screen that has finished
	 * starting, and its own loading is done.
	 */
	private static Activity openManager(Activity main) throws Exception {
		settle();
		main.findViewById(R.id.tt_manager).performClick();
		Activity m = follow(main);
		settle();
		return m;
	}

	private static Dialog productsDialog(Activity a) {
		// Expects the products dialog fragment to exist already; callers wait for it first.
		return ((DialogFragment)((FragmentActivity)a).getSupportFragmentManager().findFragmentByTag(ProductsDialog.FRAGMENT_TAG)).getDialog();
	}

	private static String text(View v) {
		// A hidden group adds no text of its own, and its children are hidden with it, so their
		// calls also return an empty string.
		String s = v.isShown() && v instanceof TextView ? ((TextView)v).getText() + "\n" : "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++)
				s += text(((ViewGroup)v).getChildAt(i));
		return s;
	}
}
