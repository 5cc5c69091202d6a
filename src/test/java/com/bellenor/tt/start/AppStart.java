package com.bellenor.tt.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.StubBillingService;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc;
import com.bellenor.tt.stubs.server.StubServer;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.MainActivity;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.dialog.TtSelectorDialog;
import com.bellenor.tt.transit.android.ws.cg.CgwsCheckVersionsBase;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import org.joda.time.DateMidnight;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The program's start under Robolectric, its host. Robolectric creates EzrApplication from the manifest;
 * the start does the host's part (the stand-in servers on 127.0.0.1, the store's billing service, a position
 * in the sample town), launches MainActivity, follows the activity it starts and prints what the screen shows.
 * Run it with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	public static final File DATA = new File("stubs/data");
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private static int startId;
	public static final String SAMPLE = "sampletown", RAIL = "valleyrail";
	public static final double LAT = 50.0, LON = 14.0;

	@Test
	public void start() throws Exception {
		Activity a = launch();
		settle();
		System.out.println(screen(a));
	}

	/**
	 * A later start: the sample timetable is in the engine's folder (as the welcome page's download leaves
	 * it) and the welcome page was done. Returns MainActivity.
	 */
	public static Activity launchAfterFirstRun() throws Exception {
		installSampleTimetable();
		GlobalContext.get().getUsageDb().setWasRunBefore(true);
		return launch();
	}

	public static void installSampleTimetable() throws Exception {
		install(SAMPLE);
	}

	/** Copies the timetable {@code ident} of stubs/data into the engine's folder. */
	public static void install(String ident) throws Exception {
		File dir = RuntimeEnvironment.getApplication().getDir("cg", Context.MODE_PRIVATE);
		Files.copy(new File(DATA, ident + ".cg").toPath(), new File(dir, ident + ".cg").toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Test code alone gives the sample timetable a licence, through LicenseDb's own method. */
	public static void licenseSampleTimetable() {
		GlobalContext.get().getLicenseDb().setLicensesTo(ImmutableMap.of(SAMPLE, new DateMidnight().plusYears(1)), true,
				ImmutableList.<CgwsCheckVersionsBase.CgwsCvNotification>of());
	}

	/** Taps the timetable {@code ident} in the action bar's timetable selector, as the user chooses it. */
	public static void chooseTimetable(Activity a, String ident) {
		ListView lv = (ListView) openTtSelector(a).findViewById(R.id.sdl__listview);
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (lv.getAdapter().isEnabled(i) && lv.getAdapter().getItem(i) instanceof CmnGroupFunc.TtInfo
					&& ((CmnGroupFunc.TtInfo) lv.getAdapter().getItem(i)).getIdent().equals(ident))
				lv.performItemClick(null, i, 0);
		idle();
	}

	/** Ticks the timetables {@code idents} in the action bar's timetable selector and confirms them. */
	public static void chooseTimetables(Activity a, String... idents) {
		Dialog d = openTtSelector(a);
		ListView lv = (ListView) d.findViewById(R.id.sdl__listview);
		for (int i = 0; i < lv.getChildCount(); i++)
			if (lv.getAdapter().isEnabled(i) && lv.getAdapter().getItem(i) instanceof CmnGroupFunc.TtInfo)
				((CheckBox) lv.getChildAt(i).findViewById(R.id.checkbox)).setChecked(
						Arrays.asList(idents).contains(((CmnGroupFunc.TtInfo) lv.getAdapter().getItem(i)).getIdent()));
		d.findViewById(android.R.id.button1).performClick();
		idle();
	}

	private static Dialog openTtSelector(Activity a) {
		((ViewGroup) ((SherlockFragmentActivity) a).getSupportActionBar().getCustomView()).getChildAt(0).performClick();
		idle();
		return ((DialogFragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag(TtSelectorDialog.FRAGMENT_TAG)).getDialog();
	}

	/** Host's part, then the launcher; returns the activity in front. */
	public static Activity launch() throws Exception {
		prepareHost();
		return follow(open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)));
	}

	public static void prepareHost() throws Exception {
		services.clear();
		StubServer.start(DATA);
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		ResolveInfo store = new ResolveInfo();
		store.serviceInfo = new ServiceInfo();
		store.serviceInfo.packageName = "com.android.vending";
		store.serviceInfo.name = StubBillingService.class.getName();
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, store);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(store.serviceInfo.packageName, store.serviceInfo.name),
				Robolectric.setupService(StubBillingService.class).onBind(bind));
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(LAT);
		here.setLongitude(LON);
		here.setAccuracy(20);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(here);
		idle();
	}

	/** Starts the activity that {@code from} started, if any, and returns the one in front. */
	public static Activity follow(Activity from) throws Exception {
		idle();
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null)
			return from;
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		return follow(open(cls, next));
	}

	/** Creates an activity as Android does: one that finishes in onCreate is not started. */
	public static Activity open(Class<? extends Activity> cls, Intent intent) {
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).create();
		if (!c.get().isFinishing())
			c.start().postCreate(null).resume().visible();
		return c.get();
	}

	/**
	 * The host's part for started services: delivers each intent the app started to its service (created on
	 * the first) and destroys a service that stopped itself. Returns whether none runs.
	 */
	@SuppressWarnings("unchecked")
	public static boolean runServices() throws Exception {
		for (ServiceController<? extends Service> c : new ArrayList<>(services.values()))
			if (shadowOf(c.get()).isStoppedBySelf())
				services.remove(c.get().getClass().getName()).destroy();
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (i.getComponent() == null)
				continue;
			String cls = i.getComponent().getClassName();
			if (!services.containsKey(cls))
				services.put(cls, Robolectric.buildService((Class<? extends Service>) Class.forName(cls), i).create());
			services.get(cls).withIntent(i).startCommand(0, ++startId);
		}
		return services.isEmpty();
	}

	/** Runs the main looper until {@code done} holds, letting the app's background tasks finish. */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			idle();
			Thread.sleep(20);
		}
		idle();
	}

	/** Lets about three seconds of the app's clock pass while its background tasks run. */
	public static void settle() throws InterruptedException {
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			Thread.sleep(30);
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The title and the visible texts of an activity's screen. */
	public static String screen(Activity a) {
		StringBuilder sb = new StringBuilder("[" + a.getClass().getSimpleName() + "] " + a.getTitle() + "\n");
		texts(a.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append("  ").append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), sb);
	}
}
