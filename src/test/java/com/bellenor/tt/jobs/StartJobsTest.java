/*
 * Drives the app under Robolectric through the first start, the main menu, the timetable selector
 * and manager, the promo code, the background version check and the download and licence
 * notifications. Each test launches through AppStart, which readies the stub server, the store's
 * billing service and a position, then taps views and checks the screen, the app's databases, the
 * timetable file in its cg folder, the stub server's last request parameters or posted
 * notifications. Started services run only when runServices hands them their intents, so download
 * steps alternate runServices with idle or settle. Blocks synchronized on the engine keep any code
 * locking the same engine waiting, which freezes the app in an intermediate state long enough to
 * assert it.
 */
package com.bellenor.tt.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.bellenor.tt.cg.an.cmn.CmnClasses.GroupIdAuto;
import com.bellenor.tt.cg.an.cmn.CmnClasses.GroupIdNormal;
import com.bellenor.tt.cg.an.cpp.CppEngine;
import com.bellenor.tt.start.AppStart;
import com.bellenor.tt.stubs.server.StubServer;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.AboutActivity;
import com.bellenor.tt.transit.android.activity.MainActivity;
import com.bellenor.tt.transit.android.activity.SettingsActivity;
import com.bellenor.tt.transit.android.activity.TtManagerActivityEzride;
import com.bellenor.tt.transit.android.activity.WelcomeActivityEzride;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.dialog.DialogsFragment;
import com.bellenor.tt.transit.android.dialog.TtSelectorDialog;
import com.bellenor.tt.transit.android.fragment.FdPreviewFragment;
import com.bellenor.tt.transit.android.fragment.FjOnMapParamFragment;
import com.bellenor.tt.transit.android.fragment.FjParamFragment;
import com.bellenor.tt.transit.android.fragment.OnlineInfoFragment;
import com.bellenor.tt.transit.android.fragment.VaFragment;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.CRC32;

import org.joda.time.DateMidnight;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1-3, 21, 22, 25 and 26: first run, main screen, timetable choice, manager, promo code, updates, notifications. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
	/**
	 * The welcome page's download button id comes from the ezride resources, the continue button
	 * from the shared ones.
	 */
	private static final int EZ_DOWNLOAD = com.bellenor.tt.ezride.R.id.btn_download;
	private static final int EZ_CONTINUE = R.id.btn_continue;


	@Test
	public void welcomeDownloadsTimetableAndContinues() throws Exception {
		final Activity a;
		// Holding the engine's monitor during launch keeps engine-locking work waiting, so the
		// loading page is still visible when checked.
		synchronized (engine()) {
			a = AppStart.launch();
			assertTrue(a instanceof WelcomeActivityEzride);
			assertEquals(View.VISIBLE, a.findViewById(com.bellenor.tt.ezride.R.id.page_loading).getVisibility());
		}
		AppStart.settle();
		// The download button appears once the welcome page has its answer from the stub server;
		// continue stays hidden until the download ends.
		AppStart.waitFor(() -> a.findViewById(EZ_DOWNLOAD).isShown());
		assertFalse(a.findViewById(EZ_CONTINUE).isShown());

		a.findViewById(EZ_DOWNLOAD).performClick();
		// Inside the lock the download has started but cannot finish, so the progress row is
		// showing.
		synchronized (engine()) {
			AppStart.runServices();
			AppStart.idle();
			assertTrue(a.findViewById(com.bellenor.tt.ezride.R.id.progress_root).isShown());
		}
		// the progress row stays to the end of the last download, then the continue page slides in
		AppStart.waitFor(() -> { AppStart.runServices(); return GlobalContext.get().getCommonDb().getAvailTtInfos().getTtInfos().containsKey(AppStart.RAIL); });
		assertTrue(a.findViewById(com.bellenor.tt.ezride.R.id.progress_root).isShown());
		AppStart.settle();
		assertTrue(a.findViewById(EZ_CONTINUE).isShown());
		// The downloaded timetable must equal the stub server's file byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(AppStart.DATA, AppStart.SAMPLE + ".cg").toPath()), Files.readAllBytes(cgFile().toPath()));
		assertTrue(GlobalContext.get().getCommonDb().getAvailTtInfos().getTtInfos().keySet().containsAll(ImmutableList.of(AppStart.SAMPLE, AppStart.RAIL)));

		a.findViewById(EZ_CONTINUE).performClick();
		Activity m = AppStart.follow(a);
		assertTrue(a.isFinishing());
		assertTrue(current(m) instanceof FjParamFragment);
		// The welcome page marked the app as run, so a new launch goes straight to MainActivity.
		assertTrue(AppStart.launch() instanceof MainActivity);
	}

	@Test
	public void welcomeOfflineShowsErrorAndExits() throws Exception {
		StubServer.start(AppStart.DATA);
		// Points the web-service URI at a local address other than the stub server's, so the
		// welcome page's request fails and shows the error dialog awaited next.
		System.setProperty("cgws.uri", "http://127.0.0.1:1");
		try {
			final Activity a = AppStart.launch();
			AppStart.waitFor(() -> dialog(a, DialogsFragment.ErrorMsgDialog.class) != null);
			dialog(a, DialogsFragment.ErrorMsgDialog.class).findViewById(android.R.id.button1).performClick();
			AppStart.idle();
			assertTrue(a.isFinishing());
			// Leaving through the error dialog does not count as a completed first run.
			assertFalse(GlobalContext.get().getUsageDb().getWasRunBefore());
		} finally {
			// Resets the URI to the one the stub server reports, in finally so later tests get it
			// even if an assertion fails.
			System.setProperty("cgws.uri", StubServer.start(AppStart.DATA));
		}
	}

	@Test
	public void mainMenuOpensEachScreenAndBackTwiceExits() throws Exception {
		Activity first = AppStart.launchAfterFirstRun();
		AppStart.settle();
		assertTrue(first.findViewById(R.id.journeys).isShown());
		// The online info item stays hidden until the server has supplied its title during the
		// first start's background work.
		assertFalse(first.findViewById(R.id.online_info).isShown());
		AppStart.waitFor(() -> { return AppStart.runServices(); });

		// the next start has the server's online info title
		Activity a = AppStart.launch();
		AppStart.settle();
		int[] items = { R.id.map, R.id.stations, R.id.routes, R.id.online_info, R.id.journeys };
		Class<?>[] screens = { FjOnMapParamFragment.class, FdPreviewFragment.class, VaFragment.class, OnlineInfoFragment.class, FjParamFragment.class };
		// For each menu item: home opens the menu, the tap shows that item's screen as the current
		// fragment and closes the menu, hiding the item.
		for (int i = 0; i < items.length; i++) {
			shadowOf(a).clickMenuItem(android.R.id.home);
			AppStart.idle();
			a.findViewById(items[i]).performClick();
			AppStart.settle();
			assertFalse(a.findViewById(items[i]).isShown());
			assertEquals(screens[i], current(a).getClass());
		}
		assertEquals("Online info", ((TextView) a.findViewById(R.id.online_info)).getText().toString());

		a.findViewById(R.id.tt_manager).performClick();
		assertEquals(TtManagerActivityEzride.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		shadowOf(a).clickMenuItem(R.id.about);
		assertEquals(AboutActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		shadowOf(a).clickMenuItem(R.id.settings);
		assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		shadowOf(a).clickMenuItem(R.id.report_problem);
		// The problem report is started as a chooser intent, not as a named activity.
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());

		a.onBackPressed();
		// The first back press only warns with a toast.
		assertEquals(a.getString(R.string.main_activity_toast_exit), ShadowToast.getTextOfLatestToast());
		AppStart.settle();
		// settle lets about three seconds pass, after which a back press only warns again; the
		// next press, with no time between, finishes the activity.
		a.onBackPressed();
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void ttSelectorChoosesTimetables() throws Exception {
		// The railway is installed besides the sample timetable, which launchAfterFirstRun
		// installs.
		AppStart.install(AppStart.RAIL);
		Activity a = AppStart.launchAfterFirstRun();
		AppStart.settle();
		shadowOf(a).clickMenuItem(android.R.id.home);
		AppStart.idle();
		ViewGroup bar = (ViewGroup) ((SherlockFragmentActivity) a).getSupportActionBar().getCustomView();
		TextView label = (TextView) bar.findViewById(R.id.text2);
		assertEquals(a.getString(R.string.tt_selector_no_tt_selected), label.getText().toString());

		// rows: Automatic, the timetables' header, the sample timetable, the railway
		Dialog d = openTtSelector(a, bar);
		View ok = d.findViewById(android.R.id.button1);
		ListView list = (ListView) d.findViewById(R.id.sdl__listview);
		CheckBox check = (CheckBox) list.getChildAt(2).findViewById(R.id.checkbox);
		// OK stays disabled until at least one timetable is ticked, and disables again when the
		// last tick is removed.
		assertFalse(ok.isEnabled());
		check.performClick();
		assertTrue(ok.isEnabled());
		check.performClick();
		assertFalse(ok.isEnabled());
		check.performClick();
		list.getChildAt(3).findViewById(R.id.checkbox).performClick();
		ok.performClick();
		AppStart.idle();
		assertEquals(new GroupIdNormal(ImmutableList.of(AppStart.SAMPLE, AppStart.RAIL)), GlobalContext.get().getCommonDb().getSelectedGroupId());
		// The label lists the chosen timetables' short names joined by a comma.
		assertEquals("STN, VR", label.getText().toString());

		// the chosen timetables come checked again
		d = openTtSelector(a, bar);
		list = (ListView) d.findViewById(R.id.sdl__listview);
		assertTrue(((CheckBox) list.getChildAt(3).findViewById(R.id.checkbox)).isChecked());
		// The Automatic row, first in the list, asks for confirmation before replacing a manual
		// choice.
		list.performItemClick(list.getChildAt(0), 0, 0);
		AppStart.idle();
		Dialog warn = dialog(a, com.bellenor.tt.cg.an.lib.dialog.PromptDialog.class);
		warn.findViewById(android.R.id.button1).performClick();
		AppStart.idle();
		assertEquals(GroupIdAuto.singleton(), GlobalContext.get().getCommonDb().getSelectedGroupId());
		assertEquals(a.getString(R.string.tt_selector_auto_tts), label.getText().toString());
	}

	@Test
	public void ttManagerShowsStateAndUpdates() throws Exception {
		installOlderSampleTimetable();
		// Marked as run so the launch opens MainActivity instead of the welcome page.
		GlobalContext.get().getUsageDb().setWasRunBefore(true);
		Activity m = AppStart.launch();
		m.findViewById(R.id.tt_manager).performClick();
		final Activity a = AppStart.follow(m);
		AppStart.waitFor(() -> a.findViewById(com.bellenor.tt.ezride.R.id.content_view).isShown());
		assertEquals("Sampletown Transport", text(a, com.bellenor.tt.ezride.R.id.agency));
		// Version and validity are shown month/day/year; the version comes from the date that
		// installOlderSampleTimetable wrote.
		assertEquals("1/1/2024", text(a, com.bellenor.tt.ezride.R.id.data_version));
		assertEquals("1/1/2020 - 12/31/2045", text(a, com.bellenor.tt.ezride.R.id.data_validity));
		assertEquals(a.getString(com.bellenor.tt.ezride.R.string.tt_manager_out_of_date), text(a, com.bellenor.tt.ezride.R.id.data_update_state));

		// the one timetable downloads with its progress row; Cancel keeps the old version
		View update = a.findViewById(com.bellenor.tt.ezride.R.id.btn_update_tts), progress = a.findViewById(com.bellenor.tt.ezride.R.id.progress_root);
		byte[] old = Files.readAllBytes(cgFile().toPath());
		// With the engine locked the download shows its progress but cannot complete, so the
		// cancel tap lands mid-download.
		synchronized (engine()) {
			update.performClick();
			AppStart.runServices();
			AppStart.idle();
			assertTrue(progress.isShown());
			assertFalse(update.isShown());
			a.findViewById(com.bellenor.tt.ezride.R.id.btn_cancel_download).performClick();
			AppStart.runServices();
			// The second call destroys the download service that stopped itself after the cancel
			// and returns true, as no service is left.
			assertTrue(AppStart.runServices());
		}
		AppStart.settle();
		assertFalse(progress.isShown());
		assertTrue(update.isShown());
		// The cancelled download leaves the older file untouched.
		assertArrayEquals(old, Files.readAllBytes(cgFile().toPath()));

		update.performClick();
		// Each loop delivers pending service intents; the update row hides once the download has
		// finished.
		AppStart.waitFor(() -> { AppStart.runServices(); return !a.findViewById(com.bellenor.tt.ezride.R.id.update_root).isShown(); });
		assertEquals("6/1/2024", text(a, com.bellenor.tt.ezride.R.id.data_version));
		assertEquals(a.getString(com.bellenor.tt.ezride.R.string.tt_manager_up_to_date), text(a, com.bellenor.tt.ezride.R.id.data_update_state));
	}

	@Test
	public void promoCodeGoesToTheServer() throws Exception {
		final Activity a = AppStart.launch();
		AppStart.settle();
		AppStart.waitFor(() -> a.findViewById(EZ_DOWNLOAD).isShown());
		enterPromoCode(a, "");
		// An empty code is not stored.
		assertTrue(GlobalContext.get().getLicenseDb().getPromoCodes().isEmpty());

		// the welcome page asks the server again, with the code
		enterPromoCode(a, "SPRING24");
		// Waits until the stub server has received a timetable-info request that holds a promo
		// code and the page has redrawn.
		AppStart.waitFor(() -> StubServer.lastParams.get("eztiinfo").getJSONArray("PromoCodes").length() > 0 && a.findViewById(EZ_DOWNLOAD).isShown());
		assertEquals("SPRING24", StubServer.lastParams.get("eztiinfo").getJSONArray("PromoCodes").getString(0));
	}

	@Test
	public void backgroundCheckAsksServerAndKeepsLicenceRule() throws Exception {
		installOlderSampleTimetable();
		GlobalContext.get().getUsageDb().setWasRunBefore(true);
		// Cleared so the keys checked below come only from this launch.
		StubServer.lastParams.clear();
		AppStart.launch();
		AppStart.settle();
		AppStart.waitFor(() -> { return AppStart.runServices() && StubServer.lastParams.containsKey("eztiinfo"); });
		// The version check names the installed sample timetable first.
		assertEquals(AppStart.SAMPLE, StubServer.lastParams.get("ezcheckversions").getJSONArray("TtIdents").getString(0));
		// the server has a newer version, but refuses the licence: no update is pending
		assertTrue(GlobalContext.get().getUpdateDb().getPendingUpdateIdents().isEmpty());
		assertEquals("Online info", GlobalContext.get().getCommonDb().getOnlineInfoTitle());

		// within 30 minutes a new start asks no more
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		AppStart.launch();
		AppStart.settle();
		// runServices skips intents without a component, so each intent here starts no service.
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices())
			assertNull(i.getComponent());
	}

	@Test
	public void downloadNotificationCancels() throws Exception {
		final Activity a = AppStart.launch();
		AppStart.settle();
		AppStart.waitFor(() -> a.findViewById(EZ_DOWNLOAD).isShown());
		a.findViewById(EZ_DOWNLOAD).performClick();
		synchronized (engine()) {
			AppStart.runServices();
			// The download service's notification, read by the id it is posted under.
			Notification n = notifications().getNotification(1000);
			assertEquals(a.getString(R.string.download_service_notif_title), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			// The notification's first action is cancel; its pending intent goes to the service,
			// which runServices then delivers.
			n.actions[0].actionIntent.send();
			AppStart.runServices();
			assertTrue(AppStart.runServices());
			assertNull(notifications().getNotification(1000));
		}
		AppStart.settle();
		assertTrue(a.findViewById(EZ_DOWNLOAD).isShown());
		// A cancelled first download leaves no timetable file behind.
		assertFalse(cgFile().exists());
	}

	@Test
	public void licenceNotifications() throws Exception {
		Activity m = AppStart.launchAfterFirstRun();
		// A licence ending in two days immediately posts the about-to-expire notification.
		GlobalContext.get().getLicenseDb().setLicensesTo(ImmutableMap.of(AppStart.SAMPLE, new DateMidnight().plusDays(2)), true,
				ImmutableList.of());
		assertEquals(m.getString(R.string.notif_license_about_to_expire_title), title(notifications().getNotification(1002)));

		// the background check: the licence server refuses it
		AppStart.settle();
		// Each loop runs the pending services until the check has refused the licence and replaced
		// that notification's title with the expired one.
		AppStart.waitFor(() -> { return AppStart.runServices() && title(notifications().getNotification(1002)).equals(m.getString(R.string.notif_license_expired_title)); });
		notifications().getNotification(1002).contentIntent.send();
		assertEquals(TtManagerActivityEzride.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * The host's part for started services: delivers each intent the app started to its service,
	 * creating it first, and destroys a service that stopped itself.
	 */
	@SuppressWarnings("unchecked")

	/** The sample timetable as its older version: the same data, published half a year earlier. */
	private static void installOlderSampleTimetable() throws Exception {
		String t = new String(Files.readAllBytes(new File(AppStart.DATA, AppStart.SAMPLE + ".cg").toPath()), "UTF-8");
		// Drops the first line, then rewrites the fourth field of the first DEF line after a
		// newline: "DEF|a|b|x|" becomes "DEF|a|b|2024-01-01T08:00|".
		t = t.substring(t.indexOf('\n') + 1).replaceFirst("(\nDEF\\|[^|]*\\|[^|]*\\|)[^|]*", "$12024-01-01T08:00");
		CRC32 crc = new CRC32();
		crc.update(t.getBytes("UTF-8"));
		// Rebuilds a header line carrying the body's CRC32 as eight lowercase hex digits, so the
		// checksum is computed from the altered body.
		Files.write(cgFile().toPath(), String.format("CGTXT|7|%08x\n%s", crc.getValue(), t).getBytes("UTF-8"));
	}

	private static File cgFile() {
		// The same folder AppStart.install copies timetables into.
		return new File(RuntimeEnvironment.getApplication().getDir("cg", Context.MODE_PRIVATE), AppStart.SAMPLE + ".cg");
	}

	private static CppEngine engine() {
		return GlobalContext.get().getEngine();
	}

	private static org.robolectric.shadows.ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private static String title(Notification n) {
		return n == null ? "" : n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	private static Fragment current(Activity a) {
		return ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_TAG");
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static Dialog dialog(Activity a, Class<? extends DialogFragment> cls) {
		// Returns the first fragment of the class whose dialog exists, or null, which waitFor uses
		// as not-yet.
		for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments())
			if (cls.isInstance(f) && ((DialogFragment) f).getDialog() != null)
				return ((DialogFragment) f).getDialog();
		return null;
	}

	private static Dialog openTtSelector(Activity a, ViewGroup bar) {
		// The first child of the action bar's custom view opens the timetable selector.
		bar.getChildAt(0).performClick();
		AppStart.idle();
		return dialog(a, TtSelectorDialog.class);
	}

	private static void enterPromoCode(Activity a, String code) {
		shadowOf(a).clickMenuItem(com.bellenor.tt.ezride.R.id.enter_promo_code);
		AppStart.idle();
		Dialog d = dialog(a, com.bellenor.tt.transit.android.dialog.EnterTextDialog.class);
		((EditText) d.findViewById(android.R.id.edit)).setText(code);
		d.findViewById(android.R.id.button1).performClick();
		AppStart.idle();
	}
}
