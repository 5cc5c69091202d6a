/*
 * Drives the whole app under Robolectric through the departure screens and asserts on the text a
 * user would read. Each test starts the app with the sample timetable through main and opens a
 * main-menu item through menu. It then clicks views, picks places through the search popup and
 * follows started activities, calling settle or idle from AppStart after each step before reading
 * the screen. Local helpers find fragments and views depth-first, gather a dialog's visible texts,
 * send touches to the map view and feed location fixes to the LocationManager shadow.
 */
package com.bellenor.tt.jobs;

import static com.bellenor.tt.start.AppStart.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.bellenor.tt.cg.an.lib.dialog.PromptDialog;
import com.bellenor.tt.stubs.server.StubServer;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.FdDetailStopActivity;
import com.bellenor.tt.transit.android.activity.MainActivity;
import com.bellenor.tt.transit.android.activity.SelectPlaceOnMapActivity;
import com.bellenor.tt.transit.android.activity.TripDetailActivity;
import com.bellenor.tt.transit.android.activity.VehDetailActivity;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.dialog.DateTimePickerDialog;
import com.bellenor.tt.transit.android.dialog.NameUserPlaceCandidateDialog;
import com.bellenor.tt.transit.android.dialog.StopDetailDialog;
import com.bellenor.tt.transit.android.fragment.FdDeparturesCoreFragment;
import com.bellenor.tt.transit.android.fragment.FdDetailStopFragment;
import com.bellenor.tt.transit.android.fragment.FdPreviewsCoreFragment;
import com.bellenor.tt.transit.android.fragment.OnlineInfoFragment;
import com.bellenor.tt.transit.android.fragment.TripDetailMapFragment;
import com.bellenor.tt.transit.android.fragment.VehDetailFragment;
import com.bellenor.tt.transit.android.fragment.VehDetailMapFragment;
import com.bellenor.tt.transit.android.view.FdPreviewDir;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.time.Duration;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 13-20: stations, departures of a stop, the quick stop dialog, routes, line and trip detail, online info, delays. */
@RunWith(RobolectricTestRunner.class)
public class DepartureJobsTest {
	/** The app's clock (Joda) stands at a Wednesday noon, so the same trips run whenever the tests do. */
	@Before
	public void wednesdayNoon() {
		// withDayOfWeek stays inside the current Monday-to-Sunday week, so the day may move back
		// or forward: on a Friday the clock goes to the Wednesday two days earlier. Only Joda's
		// clock is fixed; System.currentTimeMillis and SystemClock keep running.
		DateTimeUtils.setCurrentMillisFixed(new DateTime().withDayOfWeek(DateTimeConstants.WEDNESDAY).withTime(12, 0, 0, 0).getMillis());
	}

	@After
	public void realClock() {
		// Restores the system clock so that later tests do not inherit the fixed time.
		DateTimeUtils.setCurrentMillisSystem();
	}

	@Test
	public void stationsShowStopsOfAPlaceByDirectionTimeAndMyLocation() throws Exception {
		Activity a = menu(main(true), R.id.stations);
		assertNull("nothing runs without a place", find(a, FdPreviewsCoreFragment.class));
		assertNull(find(a, FdDeparturesCoreFragment.class));

		// My location yields a place only once fix() has delivered a position, which is why the
		// assertion comes after it.
		more(a.findViewById(R.id.place), R.id.my_location);
		fix();
		assertTrue(screen(a), screen(a).contains("MAIN SQUARE"));

		pick(a, a.findViewById(R.id.place).findViewById(R.id.btn_place), "Main");
		assertTrue(screen(a), screen(a).contains("East Meadows") && screen(a).contains("Railway Station"));
		// Opens the advanced settings and adds a direction filter, an FdPreviewDir found inside
		// the place view.
		a.findViewById(R.id.btn_adv_settings).performClick();
		a.findViewById(R.id.btn_add_dir).performClick();
		more(view(a.findViewById(R.id.place), FdPreviewDir.class), R.id.select_on_map);
		// Select on map only starts SelectPlaceOnMapActivity for a result. No result is sent back,
		// and the direction is filled through the search instead.
		assertEquals(SelectPlaceOnMapActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
		pick(a, view(a.findViewById(R.id.place), FdPreviewDir.class), "Hill Park");
		String shown = screen(a);
		// With Hill Park as the direction, the other destinations disappear from the previews.
		assertTrue(shown, shown.contains("MAIN SQUARE\n  1\n  Hill Park") && !shown.contains("East Meadows") && !shown.contains("Railway Station"));

		// Grouping by stops swaps the previews for FdDeparturesCoreFragment. 12:03 PM must be the
		// first row under the header, the first departure after the fixed noon.
		a.findViewById(R.id.chb_group_by_stops).performClick();
		settle();
		assertNotNull(find(a, FdDeparturesCoreFragment.class));
		assertTrue(screen(a), screen(a).contains("DEPARTURES TODAY\n  12:03 PM\n  1\n  Hill Park"));

		a.findViewById(R.id.btn_date_time).performClick();
		idle();
		DialogFragment d = find(a, DateTimePickerDialog.class);
		// In the date and time dialog, arrival is chosen and button1, the positive button,
		// confirms it, so the header changes to arrivals.
		d.getDialog().findViewById(R.id.arrival).performClick();
		d.getDialog().findViewById(android.R.id.button1).performClick();
		settle();
		assertTrue(screen(a), screen(a).contains("ARRIVALS TODAY"));
	}

	@Test
	public void stopDeparturesPageEarlierAndLaterAndShowArrivals() throws Exception {
		Activity a = menu(main(true), R.id.stations);
		pick(a, a.findViewById(R.id.place).findViewById(R.id.btn_place), "Main");
		ListView previews = (ListView) a.findViewById(android.R.id.list);
		// Position getHeaderViewsCount is the first data row, here the first stop preview.
		previews.performItemClick(null, previews.getHeaderViewsCount(), 0);
		Activity b = follow(a);
		settle();
		assertTrue(b instanceof FdDetailStopActivity);
		assertEquals("Main Square", ((TextView) find(b, FdDetailStopFragment.class).getView().findViewById(R.id.text1)).getText().toString());
		assertTrue(screen(b), screen(b).contains("DEPARTURES TODAY") && screen(b).contains("12:02 PM"));

		ListView list = (ListView) b.findViewById(R.id.list_view);
		int count = list.getCount();
		// The first row of the stop's list loads earlier trips: the count grows, and the first
		// trip is now more than an hour before the fixed time.
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		settle();
		assertTrue(list.getCount() > count);
		assertTrue(firstTrip(list).isBefore(new DateTime().minusHours(1)));
		count = list.getCount();
		// Scrolling by half the list height until the last row shows makes the list load later
		// trips, which the count checks again.
		while (list.getLastVisiblePosition() < count - 1)
			list.scrollListBy(list.getHeight() / 2);
		settle();
		assertTrue(list.getCount() > count);

		shadowOf(b).clickMenuItem(R.id.show_arrs);
		settle();
		assertTrue(screen(b), screen(b).contains("ARRIVALS TODAY"));
	}

	@Test
	public void mapStopDialogShowsDeparturesOrStationsSavesDeletesMyPlaceAndSwitchesToStations() throws Exception {
		Activity a = menu(main(true), R.id.map);
		SupportMapFragment map = find(a, SupportMapFragment.class);
		LatLng square = new LatLng(50.0, 14.0), lane = new LatLng(50.004, 13.996);
		// The Main Square stop already has a marker, so a tap is enough. Church Lane has none, and
		// the long press makes one.
		String shown = markerDialog(a, map, square, false);
		assertTrue(shown, shown.startsWith("Main Square") && shown.contains("Departures after 12:00 PM") && shown.contains("East Meadows"));
		// A timetable stop offers no Save.
		assertFalse(shown.contains("Save"));
		find(a, StopDetailDialog.class).dismiss();

		shown = markerDialog(a, map, lane, true);
		assertTrue(shown, shown.startsWith("Church Lane") && shown.contains("Stations nearby") && shown.contains("Railway Station"));
		// button3, the neutral button, saves the place. The naming dialog then takes "Home", and
		// its positive button confirms.
		find(a, StopDetailDialog.class).getDialog().findViewById(android.R.id.button3).performClick();
		settle();
		DialogFragment n = find(a, NameUserPlaceCandidateDialog.class);
		((EditText) n.getDialog().findViewById(R.id.edit_text_name)).setText("Home");
		n.getDialog().findViewById(android.R.id.button1).performClick();
		settle();

		// After saving, the same dialog shows the new name and offers Delete on the neutral
		// button. Deleting closes it, and a plain tap on the lane then brings Save back.
		shown = dialogText(find(a, StopDetailDialog.class));
		assertTrue(shown, shown.startsWith("Home") && shown.contains("Delete"));
		find(a, StopDetailDialog.class).getDialog().findViewById(android.R.id.button3).performClick();
		settle();
		assertNull(find(a, StopDetailDialog.class));
		shown = markerDialog(a, map, lane, false);
		assertTrue(shown, shown.startsWith("Church Lane") && shown.contains("Save"));

		// button2, the negative button, switches to MainActivity showing stations for that place.
		find(a, StopDetailDialog.class).getDialog().findViewById(android.R.id.button2).performClick();
		Activity b = follow(a);
		settle();
		assertTrue(b instanceof MainActivity);
		assertTrue(screen(b), screen(b).contains("Church Lane") && screen(b).contains("TOWN HALL"));
	}

	@Test
	public void routesFindLinesByTheStartOfTheirNameAndTripsOfATimetableWithoutLines() throws Exception {
		// The railway timetable is installed before main launches the app, so the selector can
		// offer it.
		install(RAIL);
		Activity a = menu(main(true), R.id.routes);
		TextView search = (TextView) a.findViewById(R.id.autocomplete_tv);
		// Lines match by the start of their name: "Tr" finds Tram 3 but no Bus line, and "Ferry"
		// finds nothing, so the no-vehicles text shows.
		search.setText("Tr");
		settle();
		assertTrue(screen(a), screen(a).contains("Tram 3\n  Railway Station - Sports Hall"));
		assertFalse(screen(a).contains("Bus"));
		search.setText("Ferry");
		settle();
		assertTrue(screen(a), screen(a).contains(a.getString(R.string.va_fragment_no_vehs)));

		// the railway has no lines: its trips, behind the licence check
		chooseTimetable(a, RAIL);
		settle();
		assertTrue(screen(a), screen(a).contains(a.getString(R.string.err_license_not_valid)));
		// A licence valid for a year is set for the railway alone. After that, the trip search "R
		// 130" shows the train trip instead of the licence message.
		GlobalContext.get().getLicenseDb().setLicensesTo(ImmutableMap.of(RAIL, new DateMidnight().plusYears(1)), true, ImmutableList.of());
		search.setText("R 130");
		settle();
		assertTrue(screen(a), screen(a).contains("Train R (1301)\n  Oakford - Lakeside"));

		// both chosen: each timetable's lines or trips
		chooseTimetables(a, SAMPLE, RAIL);
		// With both timetables chosen, "Bus" finds the sample town's line and "R 130" still finds
		// the railway trip.
		search.setText("Bus");
		settle();
		assertTrue(screen(a), screen(a).contains("Railway Station - Hill Park\n  Sampletown"));
		search.setText("R 130");
		settle();
		assertTrue(screen(a), screen(a).contains("Train R (1301)\n  Oakford - Lakeside"));
		ListView list = (ListView) a.findViewById(android.R.id.list);
		// Opening the first result leads to TripDetailActivity, which lists that trip's stop
		// times.
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		Activity b = follow(a);
		settle();
		assertTrue(b instanceof TripDetailActivity);
		assertTrue(screen(b), screen(b).contains("06:22 AM\n  06:23 AM\n  Railway Station"));
	}

	@Test
	public void lineDetailShowsEachDirectionItsMapAndItsStopsDepartures() throws Exception {
		Activity a = menu(main(true), R.id.routes);
		((TextView) a.findViewById(R.id.autocomplete_tv)).setText("Bus 1");
		settle();
		ListView list = (ListView) a.findViewById(android.R.id.list);
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		Activity b = follow(a);
		settle();
		assertTrue(b instanceof VehDetailActivity);
		// The direction's stops are listed in order; opposite_dir reverses them.
		assertTrue(screen(b), screen(b).contains("Railway Station\n  Main Square\n  Town Hall\n  Hospital\n  Hill Park"));
		shadowOf(b).clickMenuItem(R.id.opposite_dir);
		settle();
		assertTrue(screen(b), screen(b).contains("Hill Park\n  Hospital\n  Town Hall\n  Main Square\n  Railway Station"));

		ViewGroup rows = (ViewGroup) find(b, VehDetailFragment.class).getView().findViewById(R.id.content_frame);
		// Child 2 of the row container opens Hospital in the reversed direction. Its departures
		// run only toward Railway Station until opposite_dir turns them toward Hill Park.
		rows.getChildAt(2).performClick();
		Activity c = follow(b);
		settle();
		assertTrue(c instanceof FdDetailStopActivity);
		assertEquals("Hospital", ((TextView) find(c, FdDetailStopFragment.class).getView().findViewById(R.id.text1)).getText().toString());
		assertTrue(screen(c), screen(c).contains("12:13 PM\n  1\n  Railway Station"));
		assertFalse(screen(c).contains("Hill Park"));
		shadowOf(c).clickMenuItem(R.id.opposite_dir);
		settle();
		assertTrue(screen(c), screen(c).contains("12:08 PM\n  1\n  Hill Park"));
		assertFalse(screen(c).contains("Railway Station"));

		// The map fragment is looked up only after frames has drawn and idled for a second.
		b.findViewById(R.id.btn_show_map).performClick();
		frames(b);
		assertNotNull(find(b, VehDetailMapFragment.class));
	}

	@Test
	public void tripDetailShowsStopTimesSharesAddsToCalendarAndOpensAStop() throws Exception {
		Activity a = menu(main(true), R.id.stations);
		pick(a, a.findViewById(R.id.place).findViewById(R.id.btn_place), "Main");
		ListView previews = (ListView) a.findViewById(android.R.id.list);
		previews.performItemClick(null, previews.getHeaderViewsCount(), 0);
		Activity b = follow(a);
		settle();
		ListView list = (ListView) b.findViewById(R.id.list_view);
		// The third data row is the Bus 2 trip leaving Main Square at 12:02 PM, as the calendar
		// extras confirm.
		list.performItemClick(null, list.getHeaderViewsCount() + 2, 0);
		Activity c = follow(b);
		settle();
		assertTrue(c instanceof TripDetailActivity);
		assertTrue(screen(c), screen(c).contains("Bus 2 (238)") && screen(c).contains("11:55 AM\n  East Meadows\n  11:59 AM\n  School\n  12:02 PM\n  Main Square\n  12:05 PM\n  Market Street"));

		shadowOf(c).clickMenuItem(R.id.add_to_calendar);
		Intent cal = shadowOf(c).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, cal.getAction());
		// The calendar event starts at the trip's time at the chosen stop, 12:02 PM, not at its
		// first stop's 11:55 AM.
		assertEquals(new DateTime().withTime(12, 2, 0, 0).getMillis(), cal.getLongExtra("beginTime", 0));
		assertTrue(cal.getStringExtra("title").contains("Bus 2 (238)"));
		// the text the share menu item offers, kept by its action provider's chooser model
		Object shareModel = ReflectionHelpers.callStaticMethod(Class.forName("com.actionbarsherlock.widget.ActivityChooserModel"), "get",
				ReflectionHelpers.ClassParameter.from(Context.class, c), ReflectionHelpers.ClassParameter.from(String.class, "share_history.xml"));
		// The model's intent holds the shared text: the line name, then one line per stop with its
		// time, here two stops.
		Intent share = ReflectionHelpers.callInstanceMethod(shareModel, "getIntent");
		assertEquals("Bus 2 (238)\n12:02 PM Main Square\n12:08 PM West Gate", share.getStringExtra(Intent.EXTRA_TEXT));

		// the town's SMS ticket: the ticket app's intent, else the prompt that opens the store
		Object sherlock = ReflectionHelpers.callInstanceMethod(c, "getSherlock");
		// The ActionBarSherlock menu sits in the private mMenu field of the activity's Sherlock
		// delegate, read here by reflection to check that the ticket item is visible.
		assertTrue(((com.actionbarsherlock.view.Menu) ReflectionHelpers.getField(sherlock, "mMenu")).findItem(R.id.sms_ticket).isVisible());
		shadowOf(c).clickMenuItem(R.id.sms_ticket);
		Intent sms = shadowOf(c).getNextStartedActivity();
		// The ticket intent carries the area and minutes extras, here STN and 6.
		assertEquals("STN", sms.getStringExtra("area"));
		assertEquals(6, sms.getIntExtra("minutes", 0));
		// With checkActivities(true), Robolectric makes startActivity fail when no activity
		// resolves the intent, and the app then shows a PromptDialog. Checking is switched off
		// again before the prompt is confirmed, so the intent that follows is recorded.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(c).clickMenuItem(R.id.sms_ticket);
		idle();
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		find(c, PromptDialog.class).getDialog().findViewById(android.R.id.button1).performClick();
		idle();
		assertEquals("market://details?id=eu.inmite.apps.smsjizdenka", shadowOf(c).getNextStartedActivity().getDataString());

		ViewGroup stops = (ViewGroup) c.findViewById(R.id.stops_parent);
		// Child 6 of the stop rows is Market Street. Its dialog lists departures after the trip's
		// time there, 12:05 PM.
		stops.getChildAt(6).performClick();
		settle();
		DialogFragment d = find(c, StopDetailDialog.class);
		assertTrue(dialogText(d), dialogText(d).startsWith("Market Street") && dialogText(d).contains("Departures after 12:05 PM"));
		// The negative button first asks through a PromptDialog; confirming it opens MainActivity
		// on that stop.
		d.getDialog().findViewById(android.R.id.button2).performClick();
		idle();
		find(c, PromptDialog.class).getDialog().findViewById(android.R.id.button1).performClick();
		Activity e = follow(c);
		settle();
		assertTrue(e instanceof MainActivity);
		assertTrue(screen(e), screen(e).contains("Market Street") && screen(e).contains("MARKET STREET"));

		c.findViewById(R.id.btn_show_map).performClick();
		frames(c);
		assertNotNull(find(c, TripDetailMapFragment.class));
	}

	@Test
	public void onlineInfoLoadsTheServersPage() throws Exception {
		// Takes the first-run path: both timetables installed, then the welcome page waited for
		// and continued through.
		installSampleTimetable();
		install(RAIL);
		Activity w = launch();
		settle();
		waitFor(() -> w.findViewById(R.id.btn_continue).isShown());
		w.findViewById(R.id.btn_continue).performClick();
		Activity a = follow(w);
		settle();
		a.findViewById(R.id.online_info).performClick();
		settle();
		// The OnlineInfoFragment's WebView is found depth-first, and only the end of the loaded
		// URL is checked.
		String url = shadowOf(view(find(a, OnlineInfoFragment.class).getView(), WebView.class)).getLastLoadedUrl();
		assertTrue(url, url.endsWith("/info"));
	}

	@Test
	public void delaysShowOnTripsRunningNow() throws Exception {
		Activity a = menu(main(true), R.id.stations);
		pick(a, a.findViewById(R.id.place).findViewById(R.id.btn_place), "Railway");
		settle();
		// StubServer.lastParams keeps the parameters of the app's last "delay" request; trip 553
		// must be among the ConnNames it asked for.
		assertTrue(StubServer.lastParams.get("delay").getJSONArray("ConnNames").toString().contains("\"553\""));
		// With delays on, an extra line follows the 12:00 PM time of trip 553. The next test
		// expects that line gone, with trip 555 following directly.
		assertTrue(screen(a), screen(a).contains("3 553\n  Sports Hall\n  12:00 PM\n  3\n"));
		assertTrue(screen(a).contains("3 555\n  Sports Hall\n  12:15 PM\n  3 557"));
	}

	@Test
	public void delaysStayHiddenWithTheSettingOff() throws Exception {
		// commit() writes synchronously, so the setting is already off when the app starts and
		// reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("pref_delays", false).commit();
		Activity a = menu(main(true), R.id.stations);
		pick(a, a.findViewById(R.id.place).findViewById(R.id.btn_place), "Railway");
		settle();
		assertTrue(screen(a), screen(a).contains("3 553\n  Sports Hall\n  12:00 PM\n  3 555"));
	}

	@Test
	public void stationsWithoutLicenceShowTheLicenceMessage() throws Exception {
		// main(false) skips licensing the sample timetable, so the licence message replaces the
		// departures.
		Activity a = menu(main(false), R.id.stations);
		pick(a, a.findViewById(R.id.place).findViewById(R.id.btn_place), "Main");
		assertTrue(screen(a), screen(a).contains(a.getString(R.string.err_license_not_valid)));
	}

	/** The device gets a new position fix in the sample town's centre. */
	static void fix() throws Exception {
		// The fix's time comes from System.currentTimeMillis, which keeps running even though
		// Joda's clock is fixed.
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(LAT);
		here.setLongitude(LON);
		here.setAccuracy(20);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		settle();
	}

	/** A later start with the sample timetable chosen in the timetable selector; the main menu stays open. */
	static Activity main(boolean licensed) throws Exception {
		// The licence is set before the launch, so the app starts already licensed.
		if (licensed)
			licenseSampleTimetable();
		Activity a = launchAfterFirstRun();
		settle();
		chooseTimetable(a, SAMPLE);
		return a;
	}

	/** Picks an item of MainActivity's main menu, opening the menu first if needed. */
	static Activity menu(Activity a, int id) throws Exception {
		// showMenu is called only when the sliding menu is closed, so an already open menu is used
		// as it is.
		if (!((MainActivity) a).getSlidingMenu().isMenuShowing()) {
			((MainActivity) a).getSlidingMenu().showMenu();
			settle();
		}
		a.findViewById(id).performClick();
		settle();
		return a;
	}

	/** Opens the place search of {@code btn}, types {@code text} and picks the first suggestion. */
	static void pick(Activity a, View btn, String text) throws Exception {
		btn.performClick();
		idle();
		final AutoCompleteTextView tv = (AutoCompleteTextView) a.getWindow().getDecorView().findViewById(R.id.autocomplete_tv);
		tv.setText(text);
		// The dropdown is shown only after the adapter has rows, so there is a first suggestion to
		// click.
		waitFor(() -> tv.getAdapter().getCount() > 0);
		tv.showDropDown();
		// The popup's ListView is reached through AutoCompleteTextView's private mPopup field.
		// Item 0 is clicked with a view built by the adapter.
		ListView lv = ((ListPopupWindow) ReflectionHelpers.getField(tv, "mPopup")).getListView();
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		settle();
	}

	/**
	 * Presses the place's more button, then calls the latest popup menu's click listener directly
	 * with itemId instead of tapping the shown popup.
	 */
	static void more(View placeBase, int itemId) throws Exception {
		placeBase.findViewById(R.id.btn_more).performClick();
		android.widget.PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(pm.getMenu().findItem(itemId));
		settle();
	}

	/**
	 * Opens the quick stop dialog from the marker at {@code at} (made first by a long press if {@code longPress}): a tap
	 * opens the marker's info window and centres it, a tap on the window opens the dialog. Returns its texts.
	 */
	static String markerDialog(Activity a, SupportMapFragment map, LatLng at, boolean longPress) throws Exception {
		// Each point is projected just before its touch, since the first tap moves the map.
		View v = mapView(map);
		// A hold of 1000 ms makes the long press; 0 makes a tap.
		touch(v, map.getMap().getProjection().toScreenLocation(at), longPress ? 1000 : 0);
		touch(v, map.getMap().getProjection().toScreenLocation(map.getMap().getInfoWindowMarker().getPosition()), 0);
		return dialogText(find(a, StopDetailDialog.class));
	}

	/** Draws the window for a second of the clock, as the screen would, so scroll animations run. */
	static void frames(Activity a) throws Exception {
		View d = a.getWindow().getDecorView();
		// Bitmap.createBitmap throws for a zero width or height, so the decor view must already be
		// laid out. The 20 draws, each followed by 50 ms of idling, add up to 1000 ms of looper
		// time.
		android.graphics.Canvas c = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(d.getWidth(), d.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 20; i++) {
			d.draw(c);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		settle();
	}

	/** A tap, or with {@code holdMs} a long press, on the stand-in map's view. */
	static void touch(View v, Point p, long holdMs) throws Exception {
		// Down and up share the point but take separate times, the second read after idling
		// holdMs, so the gesture spans the hold.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
		t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p.x, p.y, 0));
		settle();
	}

	/** The stand-in map's own view, the one with the map colour. */
	static View mapView(SupportMapFragment f) {
		View v = f.getView();
		// Descends through first children until one has a ColorDrawable background. Reaching a
		// view that is not a ViewGroup before that throws ClassCastException.
		while (!(v.getBackground() instanceof android.graphics.drawable.ColorDrawable))
			v = ((ViewGroup) v).getChildAt(0);
		return v;
	}

	/**
	 * Returns the time of the first AdapterItemTrip, skipping rows of other kinds, or null if the
	 * list holds no trip.
	 */
	static DateTime firstTrip(ListView list) {
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) instanceof FdDeparturesCoreFragment.AdapterItemTrip)
				return ((FdDeparturesCoreFragment.AdapterItemTrip) list.getItemAtPosition(i)).getTrip().getDateTime();
		return null;
	}

	static <T> T find(Activity a, Class<T> c) {
		return find(((FragmentActivity) a).getSupportFragmentManager(), c);
	}

	/**
	 * Searches depth-first over the fragments and their child managers, skipping null entries in
	 * getFragments. A fragment of the class counts only while added, so a removed dialog reads as
	 * null.
	 */
	static <T> T find(FragmentManager fm, Class<T> c) {
		if (fm.getFragments() != null)
			for (Fragment f : fm.getFragments()) {
				if (f == null)
					continue;
				if (c.isInstance(f) && f.isAdded())
					return c.cast(f);
				T t = find(f.getChildFragmentManager(), c);
				if (t != null)
					return t;
			}
		return null;
	}

	/**
	 * A pre-order search: returns v itself when it matches, otherwise the first match among its
	 * descendants.
	 */
	static <T extends View> T view(View v, Class<T> c) {
		if (c.isInstance(v))
			return c.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = view(((ViewGroup) v).getChildAt(i), c);
				if (t != null)
					return t;
			}
		return null;
	}

	static String dialogText(DialogFragment d) {
		StringBuilder sb = new StringBuilder();
		texts(d.getDialog().getWindow().getDecorView(), sb);
		return sb.toString();
	}

	/**
	 * Hidden views and everything under them are skipped. Each non-empty text adds one line in
	 * view order, for example "Main Square\nDepartures after 12:00 PM\n", so startsWith checks the
	 * first text.
	 */
	private static void texts(View v, StringBuilder sb) {
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), sb);
	}
}
