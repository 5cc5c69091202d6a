/*
 * Robolectric tests that drive the transit app as a user would: open the journeys form on the
 * sample timetable, pick places found by the autocomplete task, and run a search. They then check
 * the result list, the results on the map, planning on the map and the journey detail. Each test
 * starts through startForm or findJourneys, which chain licensing, launch, timetable choice, date
 * setting and search, and waits with loaded before reading rows. Map checks move the camera to a
 * place, project its coordinates to screen pixels, dispatch touches and read the info window
 * through texts. Every search date comes from monday, so it falls on a Monday in the coming days.
 */
package com.bellenor.tt.jobs;

import static com.bellenor.tt.start.AppStart.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bellenor.tt.cg.an.cmn.CmnAutocomplete;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjJourney;
import com.bellenor.tt.cg.an.cmn.CmnPlaces;
import com.bellenor.tt.cg.an.lib.location.LocPoint;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.FjDetailActivity;
import com.bellenor.tt.transit.android.activity.FjOnMapResultActivity;
import com.bellenor.tt.transit.android.activity.FjResultActivity;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.dialog.SymbolsDialog;
import com.bellenor.tt.transit.android.dialog.ViaDialog;
import com.bellenor.tt.transit.android.fragment.BaseMapFragment;
import com.bellenor.tt.transit.android.fragment.FjDetailFragment;
import com.bellenor.tt.transit.android.fragment.FjDetailMapFragment;
import com.bellenor.tt.transit.android.fragment.FjParamBaseFragment;
import com.bellenor.tt.transit.android.fragment.FjParamMapFragment;
import com.bellenor.tt.transit.android.fragment.PmFragment;
import com.bellenor.tt.transit.android.view.FjParamPath;
import com.bellenor.tt.transit.android.view.FjResultJourney.FjResultJourneyData;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.common.collect.ImmutableList;

import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

/** Journey results as a list and on the map, planning on the map and the journey detail (jobs 8, 9, 10, 12). */
@RunWith(RobolectricTestRunner.class)
public class JourneyResultJobsTest {
	@Test
	public void resultListPagesAndSwitchesDirection() throws Exception {
		Activity r = findJourneys("Hospital", "West Gate", monday(10, 0));
		assertTrue(r instanceof FjResultActivity);
		ListView lv = (ListView) r.findViewById(android.R.id.list);
		FjJourney first = journeyAt(lv, 0);
		assertEquals("Hospital", first.getDepPlace().getName(GlobalContext.get()));
		assertEquals("West Gate", first.getArrPlace().getName(GlobalContext.get()));
		assertTrue(screen(r).contains("Main Square"));

		final ListAdapter ad = lv.getAdapter();
		final int n = ad.getCount();
		// Position getHeaderViewsCount() is the row just before the first journey; clicking it
		// must grow the adapter, and the new first journey must leave earlier than the old one.
		lv.performItemClick(null, lv.getHeaderViewsCount(), 0);
		waitFor(() -> ad.getCount() > n);
		assertTrue(journeyAt(lv, 0).getDepDateTime().isBefore(first.getDepDateTime()));
		final int n2 = ad.getCount();
		// Asking the adapter for its last row's view is what makes the list load later journeys,
		// so the count has to grow again.
		ad.getView(n2 - 1, null, lv);
		waitFor(() -> ad.getCount() > n2);

		// Switching direction starts a new result activity whose first journey departs from the
		// old destination.
		assertTrue(shadowOf(r).clickMenuItem(R.id.switch_dir));
		Activity back = follow(r);
		assertNotSame(r, back);
		assertEquals("West Gate", journeyAt(loaded(back), 0).getDepPlace().getName(GlobalContext.get()));
	}

	@Test
	public void mapPlanningFromMarkers() throws Exception {
		Activity a = startForm(monday(10, 0));
		a.findViewById(R.id.map).performClick();
		settle();
		Fragment form = current(a);
		FjParamMapFragment mf = (FjParamMapFragment) form.getChildFragmentManager().findFragmentByTag(FjParamMapFragment.FRAGMENT_TAG);
		// From, To and Via are set by tapping buttons in each place's info window, not by typing.
		tapInfoButton(mf, "Hospital", 0, R.id.btn_from);
		tapInfoButton(mf, "West Gate", 0, R.id.btn_to);
		tapInfoButton(mf, "Town Hall", 0, R.id.btn_via);
		// The Via button opens a dialog inside the form's child fragments; its first list item is
		// chosen.
		ListView vl = (ListView) ((DialogFragment) form.getChildFragmentManager().findFragmentByTag(ViaDialog.FRAGMENT_TAG)).getDialog().findViewById(R.id.sdl__listview);
		vl.performItemClick(null, 0, 0);
		settle();
		assertTrue(screen(a).contains("Hospital\n  Town Hall\n  West Gate\n"));

		a.findViewById(R.id.btn_more).performClick();
		idle();
		// The More button shows a popup menu; its switch item reverses the whole path, via
		// included.
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.switch_dir, 0);
		settle();
		assertTrue(screen(a).contains("West Gate\n  Town Hall\n  Hospital\n"));
		// The via place's marker is tapped with marker type 3, so the offset matches that pin
		// rather than a From or To pin.
		tapInfoButton(mf, "Town Hall", 3, R.id.btn_remove_via);
		assertTrue(screen(a).contains("West Gate\n  Hospital\n"));

		a.findViewById(R.id.btn_find_journeys).performClick();
		idle();
		// Find journeys on the map form must start the map result activity, checked through the
		// next started intent.
		assertEquals(FjOnMapResultActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void resultsOnMapFollowTheChosenJourney() throws Exception {
		Activity r = findJourneys("Hospital", "West Gate", monday(10, 0));
		assertTrue(shadowOf(r).clickMenuItem(R.id.map));
		Activity m = follow(r);
		assertTrue(m instanceof FjOnMapResultActivity);
		ListView lv = loaded(m);
		BaseMapFragment mf = (BaseMapFragment) ((FragmentActivity) m).getSupportFragmentManager().getFragments().get(0)
				.getChildFragmentManager().findFragmentByTag(FjDetailMapFragment.FRAGMENT_TAG);
		// The West Gate info window shows the arrival of the selected journey: 10:28 AM for the
		// first, 10:48 AM after the third row is chosen.
		assertTrue(tapMarker(mf, "West Gate").contains("10:28 AM"));
		lv.performItemClick(null, lv.getHeaderViewsCount() + 2, 0);
		settle();
		assertTrue(tapMarker(mf, "West Gate").contains("10:48 AM"));

		// ListView holds child views only for visible rows, so the adapter position is reduced by
		// the first visible position to find the child.
		lv.getChildAt(lv.getHeaderViewsCount() + 2 - lv.getFirstVisiblePosition()).findViewById(R.id.btn_detail).performClick();
		Activity d = follow(m);
		assertTrue(d instanceof FjDetailActivity);
		waitFor(() -> screen(d).contains("10:33 AM"));
	}

	@Test
	public void journeyDetailWithMapHeader() throws Exception {
		Activity r = findJourneys("Hospital", "West Gate", monday(10, 0));
		ListView lv = (ListView) r.findViewById(android.R.id.list);
		// Position headers + 1 is the first journey, because journeyAt also skips one row after
		// the headers.
		lv.performItemClick(null, lv.getHeaderViewsCount() + 1, 0);
		Activity d = follow(r);
		assertTrue(d instanceof FjDetailActivity);
		waitFor(() -> screen(d).contains("West Gate\n  10:28 AM"));
		assertTrue(screen(d).contains("Main Square\n  10:18 AM\n"));
		assertTrue(screen(d).contains("WALK 30 S"));

		// The calendar intent carries a title built from the two places and a description with one
		// line per stop.
		assertTrue(shadowOf(d).clickMenuItem(R.id.add_to_calendar));
		Intent cal = shadowOf(d).getNextStartedActivity();
		assertEquals("Journey: Hospital → West Gate", cal.getStringExtra(CalendarContract.Events.TITLE));
		assertTrue(cal.getStringExtra(CalendarContract.Events.DESCRIPTION).contains("10:22 AM Main Square\n10:28 AM West Gate"));
		assertTrue(shadowOf(d).clickMenuItem(R.id.sms_ticket));
		assertEquals("STN", shadowOf(d).getNextStartedActivity().getStringExtra("area"));

		// The map opens with an animation, so animate must run before its fragment can be tapped.
		d.findViewById(R.id.btn_show_map).performClick();
		animate(d);
		FjDetailFragment df = (FjDetailFragment) ((FragmentActivity) d).getSupportFragmentManager().findFragmentByTag(FjDetailFragment.FRAGMENT_TAG);
		assertEquals("Main Square|2|10:22 AM|", tapMarker(df.getMapFragment(), "Main Square"));
		// Back first closes the map header rather than the activity, so the detail list text is
		// shown again.
		d.onBackPressed();
		animate(d);
		assertFalse(d.isFinishing());
		assertTrue(screen(d).contains("Bus 2 (228)"));
	}

	@Test
	public void nightTripSymbols() throws Exception {
		// A late evening search so the detail contains a night trip whose symbol is listed in the
		// symbols dialog.
		Activity r = findJourneys("Railway Station", "Hospital", monday(23, 50));
		ListView lv = (ListView) r.findViewById(android.R.id.list);
		lv.performItemClick(null, lv.getHeaderViewsCount() + 1, 0);
		Activity d = follow(r);
		waitFor(() -> screen(d).contains("11:55 PM"));
		assertTrue(shadowOf(d).clickMenuItem(R.id.symbols));
		idle();
		DialogFragment s = (DialogFragment) ((FragmentActivity) d).getSupportFragmentManager().findFragmentByTag(SymbolsDialog.FRAGMENT_TAG);
		assertTrue(texts(s.getDialog().getWindow().getDecorView()).contains("N|Night service|"));
	}

	// ---- as the user does it ----

	static DateTime monday(int h, int m) {
		// Adding a week and then taking that week's Monday gives a day 1 to 7 days ahead, never
		// today: on a Sunday it is the next day, on a Monday the Monday a week later.
		return new LocalDate().plusWeeks(1).withDayOfWeek(DateTimeConstants.MONDAY).toDateTime(new LocalTime(h, m));
	}

	/** The journeys form after the start, the sample timetable chosen and the time set as the date dialog sets it. */
	static Activity startForm(DateTime when) throws Exception {
		licenseSampleTimetable();
		Activity a = launchAfterFirstRun();
		settle();
		chooseTimetable(a, SAMPLE);
		((FjParamBaseFragment) current(a)).onDateTimePickerDialogDone(when, true, false);
		return a;
	}

	/** Fills From and To with the places the place search offers, taps Find and waits for the list. */
	static Activity findJourneys(String from, String to, DateTime when) throws Exception {
		// Each place is the first autocomplete suggestion for its text; idle lets the path process
		// both places before Find is tapped.
		Activity a = startForm(when);
		FjParamPath path = (FjParamPath) a.findViewById(R.id.param_path);
		path.setPlaceFrom(place(from), 0, true);
		path.setPlaceTo(place(to), 0, true);
		idle();
		a.findViewById(R.id.btn_find_journeys).performClick();
		Activity r = follow(a);
		loaded(r);
		return r;
	}

	static Fragment current(Activity a) {
		// The form's visible fragment is the one registered under this fixed tag in the support
		// fragment manager.
		return ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_TAG");
	}

	static ListView loaded(Activity r) throws Exception {
		final ListView lv = (ListView) r.findViewById(android.R.id.list);
		// The count must exceed headers + 2 so that at least one journey row sits between the rows
		// that load earlier and later journeys.
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > lv.getHeaderViewsCount() + 2);
		return lv;
	}

	static FjJourney journeyAt(ListView lv, int i) {
		// Index 0 is the first journey: one row after the headers is skipped, as in the list
		// layout this test expects.
		return ((FjResultJourneyData) lv.getAdapter().getItem(lv.getHeaderViewsCount() + 1 + i)).getJourney();
	}

	/** The first place the engine suggests for the text, as the place search offers it. */
	static CmnPlaces.IPlaceDesc place(String text) throws Exception {
		final GlobalContext gct = GlobalContext.get();
		final AtomicReference<TaskInterfaces.ITaskResult> res = new AtomicReference<TaskInterfaces.ITaskResult>();
		// A location-less query with no extra filters; the listener stores the result in an
		// AtomicReference so the waiting loop sees it when the callback runs.
		gct.getTaskExecutor().executeTask("place", gct.getFactory().createAcGetSuggestionsParam(gct.getPlacesDb().createAcAlgId(null), text,
				LocPoint.INVALID, false, false, ImmutableList.<String>of(), 0), null, new TaskInterfaces.ITaskResultListener() {
			@Override public void onTaskCompleted(String id, TaskInterfaces.ITaskResult r, Bundle b) { res.set(r); }
		}, null);
		waitFor(() -> res.get() != null);
		// Takes the first suggestion, so a text with no suggestions makes get(0) throw.
		return ((CmnAutocomplete.AcGetSuggestionsResult) res.get()).getSuggestions().get(0).getPlaceDesc();
	}

	static GoogleMap map(BaseMapFragment mf) {
		// The first child fragment of the map fragment is taken to be the SupportMapFragment
		// holding the map.
		return ((SupportMapFragment) mf.getChildFragmentManager().getFragments().get(0)).getMap();
	}

	/** Drags the map to the place and taps it; returns the texts of the info window that opens. */
	static String tapMarker(BaseMapFragment mf, String name) throws Exception {
		GoogleMap map = map(mf);
		// The camera is centred on the place first, so its projected point lies inside the view
		// when tapped.
		map.moveCamera(CameraUpdateFactory.newLatLng(place(name).getLocPoint(null).getLatLng()));
		settle();
		Point pt = map.getProjection().toScreenLocation(place(name).getLocPoint(null).getLatLng());
		tap(mf.getView().findViewById(R.id.map_wrapper_layout), pt.x, pt.y);
		settle();
		Marker m = map.getInfoWindowMarker();
		// Null when the tap opened no info window.
		return m == null ? null : texts(mf.getInfoWindow(m));
	}

	/** Taps a button of the place's info window where the map draws it: centred above the marker's pin. */
	static void tapInfoButton(PmFragment mf, String name, int markerType, int id) throws Exception {
		tapMarker(mf, name);
		GoogleMap map = map(mf);
		Marker m = map.getInfoWindowMarker();
		View w = mf.getInfoWindow(m), b = w.findViewById(id);
		CmnPlaces.IPlaceDesc p = place(name);
		GlobalContext gct = GlobalContext.get();
		// The info window is drawn this many pixels above the marker's position, depending on the
		// pin's colours, size and marker type.
		int off = gct.getMapPinCache().getInfoWindowBottomOffsetPixels(p.getPrimaryColor(gct), p.getSecondaryColor(gct), p.getShowSmallPin(), false, markerType);
		int x = b.getWidth() / 2, y = b.getHeight() / 2;
		// Summing left and top up the parents gives the button centre in info window coordinates.
		for (View v = b; v != w; v = (View) v.getParent()) {
			x += v.getLeft();
			y += v.getTop();
		}
		Point pt = map.getProjection().toScreenLocation(m.getPosition());
		// Example: window 200 by 100, offset 40, marker at (300, 500), button centre at (50, 80)
		// gives a tap at (250, 440).
		tap(mf.getView().findViewById(R.id.map_wrapper_layout), pt.x - w.getWidth() / 2 + x, pt.y - w.getHeight() - off + y);
		settle();
	}

	static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Both events share down time t; the up event is stamped 50 ms later at the same point, so
		// the view reads them as a single tap.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// idle runs the work the tap posted before the caller goes on.
		idle();
	}

	/** Draws the screen frame by frame for two seconds, so animations that run while drawing play to their end. */
	static void animate(Activity a) throws Exception {
		View v = a.getWindow().getDecorView();
		// The bitmap is the decor view's size, so the window must already be laid out with nonzero
		// width and height.
		Canvas c = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
		// Forty steps of 50 ms of looper time give the two seconds; the short real sleep gives
		// timing based on the real clock time to move too.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			v.draw(c);
			Thread.sleep(10);
		}
		idle();
	}

	/**
	 * Depth-first text of every TextView, each followed by '|'; three labels give "Main
	 * Square|2|10:22 AM|", and a view with no text gives an empty string.
	 */
	static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView)
			sb.append(((TextView) v).getText()).append('|');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}
}
