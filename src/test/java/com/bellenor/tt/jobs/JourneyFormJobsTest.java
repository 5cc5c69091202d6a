/*
 * Drives the journey form under Robolectric: place search, vias and alternatives, history and
 * favourites, picking on the map, the advanced settings activity and the date and time dialog.
 * Tests start through form or formAfterWelcome. place opens a slot's search, types, and picks the
 * suggestion with the given start. After Find, tests read the stored search through lastParam and
 * started activities from the shadow. Activities opened for a result are run by hand from the
 * peeked intent, and their result goes back through receiveResult.
 */
package com.bellenor.tt.jobs;

import static com.bellenor.tt.start.AppStart.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceDesc;
import com.bellenor.tt.cg.an.lib.location.LocPoint;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.FjExtParamActivity;
import com.bellenor.tt.transit.android.activity.FjResultActivity;
import com.bellenor.tt.transit.android.activity.MainActivity;
import com.bellenor.tt.transit.android.activity.SelectPlaceOnMapActivity;
import com.bellenor.tt.transit.android.common.CustomPlaces.NamedPlace;
import com.bellenor.tt.transit.android.common.FjCommonClasses;
import com.bellenor.tt.transit.android.common.FjCommonClasses.PlaceGroup;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.CommonDb;
import com.bellenor.tt.transit.android.db.FjParamsDb;
import com.bellenor.tt.transit.android.dialog.DateTimePickerDialog;
import com.bellenor.tt.transit.android.dialog.NameUserPlaceCandidateDialog;
import com.bellenor.tt.transit.android.fragment.SelectPlaceOnMapFragment;
import com.bellenor.tt.transit.android.view.FjParamPath;
import com.bellenor.tt.transit.android.view.FjParamRow;
import com.google.android.gms.maps.GoogleMap;
import com.google.common.collect.ImmutableList;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.mobeta.android.dslv.DragSortListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.simonvt.numberpicker.NumberPicker;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Jobs 4-7 and 11: the journey form, place search, picking on the map, advanced settings, date and time. */
@RunWith(RobolectricTestRunner.class)
public class JourneyFormJobsTest {

	/** A later start with the sample timetable picked in the action bar's selector. */
	static Activity form() throws Exception {
		// The timetable is chosen before returning, so searches in the form use the sample data.
		Activity a = launchAfterFirstRun();
		settle();
		chooseTimetable(a, SAMPLE);
		settle();
		return a;
	}

	/** A first start with the timetables already there: the welcome page (which brings the Google key) and Continue. */
	static Activity formAfterWelcome() throws Exception {
		installSampleTimetable();
		install(RAIL);
		final Activity w = launch();
		settle();
		// The welcome page's button comes from the ezride R class; the test waits until it shows
		// before clicking it.
		waitFor(() -> w.findViewById(com.bellenor.tt.ezride.R.id.btn_continue).isShown());
		w.findViewById(com.bellenor.tt.ezride.R.id.btn_continue).performClick();
		Activity a = follow(w);
		settle();
		chooseTimetable(a, SAMPLE);
		settle();
		return a;
	}


	/**
	 * Looks the fragment up by tag in the support fragment manager; null when nothing has that
	 * tag.
	 */
	static DialogFragment dialog(Activity a, String tag) {
		return (DialogFragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** Taps a place of the form (a group, or a slot view) and picks from the search the suggestion starting with {@code pick}. */
	static void place(Activity a, View slot, String text, String pick) throws Exception {
		// A ViewGroup other than btn_place itself is narrowed to the first btn_place inside it, so
		// passing a group means its first slot.
		if (slot instanceof ViewGroup && slot.getId() != R.id.btn_place)
			slot = slot.findViewById(R.id.btn_place);
		slot.performClick();
		idle();
		pick(suggest(a, text), pick);
	}

	static ListView suggest(Activity a, String text) throws Exception {
		final AutoCompleteTextView tv = (AutoCompleteTextView) a.getWindow().getDecorView().findViewById(R.id.autocomplete_tv);
		tv.setText(text);
		settle();
		// The list is returned only once the adapter has rows.
		waitFor(() -> tv.getAdapter().getCount() > 0);
		tv.showDropDown();
		return ((ListPopupWindow) ReflectionHelpers.getField(tv, "mPopup")).getListView();
	}

	static void pick(final ListView lv, final String pick) throws Exception {
		// The index lives in an array because the lambda cannot assign a local. (at[0] = i) >= 0
		// stores the index and is true for every i, so the wait ends at the first item starting
		// with pick: "Main" picks "Main Square" if it comes first.
		final int[] at = { -1 };
		waitFor(() -> {
			for (int i = 0; i < lv.getAdapter().getCount(); i++)
				if (String.valueOf(lv.getAdapter().getItem(i)).startsWith(pick))
					return (at[0] = i) >= 0;
			return false;
		});
		lv.performItemClick(lv.getAdapter().getView(at[0], null, lv), at[0], at[0]);
		idle();
	}

	/** Picks an item of a place's popup menu. */
	static void more(Activity a, int groupId, int itemId) {
		// Calls the latest popup menu's listener with itemId directly; this helper idles the
		// looper rather than settling.
		a.findViewById(groupId).findViewById(R.id.btn_more).performClick();
		PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(pm.getMenu().findItem(itemId));
		idle();
	}

	static String placeText(Activity a, int groupId, int slot) {
		// Slot 0 is the group's first place; its btn_place_text holds the shown name.
		return ((TextView) ((ViewGroup) a.findViewById(groupId)).getChildAt(slot).findViewById(R.id.btn_place_text)).getText().toString();
	}

	static String warning() {
		// String.valueOf turns a null message into the text "null" rather than null.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	static List<FjParamRow> rows(View v, List<FjParamRow> r) {
		// Collects FjParamRow views depth-first without looking inside a row; fills the given list
		// and returns it.
		if (v instanceof FjParamRow)
			r.add((FjParamRow) v);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				rows(((ViewGroup) v).getChildAt(i), r);
		return r;
	}

	/** Scrolls the history list until the row of the given places shows. */
	static FjParamRow row(ListView list, String places) {
		// A ListView has views only for rows on screen, so each position is selected in turn and
		// the visible rows are checked. A row's places are joined with " - ", as in "Main Square -
		// Hospital". If no row matches, the expected text is thrown in an AssertionError.
		for (int p = 0; p < list.getCount(); p++) {
			list.setSelection(p);
			idle();
			for (FjParamRow r : rows(list, new ArrayList<FjParamRow>())) {
				StringBuilder sb = new StringBuilder();
				ViewGroup g = (ViewGroup) r.findViewById(R.id.places_parent);
				for (int i = 0; i < g.getChildCount(); i++)
					sb.append(i > 0 ? " - " : "").append(((TextView) g.getChildAt(i)).getText());
				if (sb.toString().equals(places))
					return r;
			}
		}
		throw new AssertionError(places);
	}

	static Activity reopen(Activity a) throws Exception {
		// Opens a second MainActivity aimed at that class and settles it, so tests can read what
		// the stored data bring back.
		Activity b = open(MainActivity.class, new Intent(a, MainActivity.class));
		settle();
		return b;
	}

	static void touch(View v, int action, float x, float y, long down) {
		// DOWN and UP take the same down time, so they form one gesture; each event is recycled
		// after dispatch.
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	static FjCommonClasses.FjParam lastParam() {
		// The last search stored in FjParamsDb, which the tests read after Find.
		return GlobalContext.get().getFjParamsDb().getLastParam();
	}

	// Job 4: the warnings, then From/To, a via as interchange, an alternative From and no interchanges open the results.
	@Test
	public void formFindsWithViaAndAlternative() throws Exception {
		Activity a = form();
		// Find with empty places warns about the start place first, then about the end place once
		// From is set.
		a.findViewById(R.id.btn_find_journeys).performClick();
		idle();
		assertEquals(a.getString(R.string.fj_params_start_place_empty), warning());
		place(a, a.findViewById(R.id.place_from), "Main", "Main Square");
		a.findViewById(R.id.btn_find_journeys).performClick();
		idle();
		assertEquals(a.getString(R.string.fj_params_end_place_empty), warning());
		place(a, a.findViewById(R.id.place_to), "Hosp", "Hospital");

		a.findViewById(R.id.btn_more_options).performClick();
		idle();
		a.findViewById(R.id.btn_add_via).performClick();
		idle();
		place(a, a.findViewById(R.id.via1), "Town", "Town Hall");
		// via1 becomes a required interchange, and From gets an alternative slot, filled at child
		// 1 with Railway Station. No interchanges gives a maximum of 0.
		more(a, R.id.via1, R.id.require_interchange);
		more(a, R.id.place_from, R.id.add_alt);
		place(a, ((ViewGroup) a.findViewById(R.id.place_from)).getChildAt(1), "Rail", "Railway Station");
		a.findViewById(R.id.chb_no_interchanges).performClick();
		a.findViewById(R.id.btn_find_journeys).performClick();
		idle();

		assertEquals(FjResultActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// Group 0 is From, so the via is group 1; From holds Main Square and then Railway Station.
		FjCommonClasses.FjPathInfo p = lastParam().getPathInfo();
		assertEquals(2, p.getPlaceGroupFrom().getPlaces().size());
		assertEquals("Railway Station", p.getPlaceGroupFrom().getPlaces().get(1).getName(GlobalContext.get()));
		assertEquals("Town Hall", p.getPlaceGroupAt(1).getPlaces().get(0).getName(GlobalContext.get()));
		assertTrue(p.isPlaceOfInterchangeAt(1));
		assertEquals(0, lastParam().getExtParams().getMaxInterchanges());
	}

	// Job 4: a search added to the history keeps every favourite, however many there are.
	@Test
	public void favouritesKeptWhenSearchAdded() {
		GlobalContext gct = GlobalContext.get();
		FjParamsDb db = gct.getFjParamsDb();
		// Runs 17 times, P0 to P16, and each From has a different latitude, so the searches
		// differ. The first 16 are starred by passing the current favourite count as the position,
		// which is where the assertions show the new search lands; P16 stays unstarred. The result
		// is 16 favourites among 17 items, with item 15 being P15.
		for (int i = 0; i <= 16; i++) {
			PlaceGroup from = new PlaceGroup(ImmutableList.<IPlaceDesc>of(new NamedPlace(new LocPoint(50000000 + i, 14000000), "P" + i, "")), false);
			PlaceGroup to = new PlaceGroup(ImmutableList.<IPlaceDesc>of(new NamedPlace(new LocPoint(51000000, 14000000), "End", "")), false);
			db.add(new FjCommonClasses.FjParam(new FjCommonClasses.FjPathInfo(from, to, ImmutableList.<PlaceGroup>of()), true, new DateTime(),
					gct.getCommonDb().getDefaultFjExtParams()), gct.getCommonDb().getSelectedGroupId());
			if (i < 16) db.addToFavorites(db.getFavItemsCount());
		}
		assertEquals(16, db.getFavItemsCount());
		assertEquals(17, db.getItems().size());
		assertEquals("P15", db.getItems().get(15).getParam().getPathInfo().getPlaceGroupFrom().getPlaces().get(0).getName(gct));
	}

	// Job 4: a via added after the first one is removed takes the free row, so no two vias share an id.
	@Test
	public void viaAddedAfterRemovalTakesFreeRow() throws Exception {
		FjParamPath path = new FjParamPath(form());
		// From and To plus three vias make 5 groups. The place set in group 1 marks the first via
		// for removal. The via added afterwards brings the count back to 5 and must take the id
		// via1.
		for (int i = 0; i < 3; i++) path.addVia();
		NamedPlace p = new NamedPlace(new LocPoint(50000000, 14000000), "V", "");
		path.setPlace(p, 1, 0, false, false);
		path.removeVia(p.getPlaceId());
		path.addVia();
		assertEquals(5, path.getPlaceGroupCount());
		assertNotNull(path.findViewById(R.id.via1));
	}

	// Job 4: history rows, star, reorder favourites, fill, clear history, tap to search again.
	@Test
	public void historyAndFavourites() throws Exception {
		Activity a = form();
		// Each entry is the text to search and the suggestion to pick, first for From, then for
		// To.
		String[][] trips = { { "Main", "Main Square", "Hosp", "Hospital" }, { "Hill", "Hill Park", "River", "Riverside" }, { "West", "West Gate", "School", "School" } };
		for (String[] t : trips) {
			place(a, a.findViewById(R.id.place_from), t[0], t[1]);
			place(a, a.findViewById(R.id.place_to), t[2], t[3]);
			a.findViewById(R.id.btn_find_journeys).performClick();
			idle();
		}
		Activity b = reopen(a);
		DragSortListView list = (DragSortListView) b.findViewById(android.R.id.list);
		FjParamsDb db = GlobalContext.get().getFjParamsDb();
		// Newest first: West Gate, the last search, is at index 0.
		assertEquals("West Gate", db.getItems().get(0).getParam().getPathInfo().getPlaceGroupFrom().getPlaces().get(0).getName(GlobalContext.get()));
		row(list, "Main Square - Hospital").findViewById(R.id.btn_star).performClick();
		idle();
		row(list, "Hill Park - Riverside").findViewById(R.id.btn_star).performClick();
		idle();
		assertEquals(2, db.getFavItemsCount());
		// Starred searches come ahead of the rest in starring order: Main Square at 0, Hill Park
		// at 1.
		assertEquals("Hill Park", db.getItems().get(1).getParam().getPathInfo().getPlaceGroupFrom().getPlaces().get(0).getName(GlobalContext.get()));

		((DragSortListView.DropListener) list.getInputAdapter()).drop(2, 1);
		idle();
		// The drop listener is called as a finished drag would call it, and Hill Park is now first
		// in the database.
		assertEquals("Hill Park", db.getItems().get(0).getParam().getPathInfo().getPlaceGroupFrom().getPlaces().get(0).getName(GlobalContext.get()));

		// Fill copies a history row's places into the form.
		row(list, "Main Square - Hospital").findViewById(R.id.btn_fill).performClick();
		idle();
		assertEquals("Main Square", placeText(b, R.id.place_from, 0));
		assertEquals("Hospital", placeText(b, R.id.place_to, 0));

		// Clearing the history keeps the two favourites.
		shadowOf(b).clickMenuItem(R.id.clear_history);
		idle();
		assertEquals(2, db.getItems().size());
		FjParamRow r = row(list, "Hill Park - Riverside");
		int pos = list.getPositionForView(r);
		// Tapping a row searches again and stores that search as the last one.
		list.performItemClick(r, pos, pos);
		idle();
		assertEquals(FjResultActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Riverside", lastParam().getPathInfo().getPlaceGroupTo().getPlaces().get(0).getName(GlobalContext.get()));
	}

	// Job 4 with "my location" and the alternatives strip: after a search, the form suggests places; an alternative
	// tapped into From that equals To sends the old From to To.
	@Test
	public void myLocationAndAlternatives() throws Exception {
		licenseSampleTimetable();
		Activity a = form();
		a.findViewById(R.id.btn_more_options).performClick();
		idle();
		// From is set to my location and the search starts before any fix exists. The results
		// activity is followed only after a GPS fix has been simulated.
		more(a, R.id.place_from, R.id.my_location);
		place(a, a.findViewById(R.id.place_to), "Rail", "Railway Station");
		a.findViewById(R.id.btn_find_journeys).performClick();
		idle();
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(LAT);
		fix.setLongitude(LON);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		Activity r = follow(a);
		assertTrue(r instanceof FjResultActivity);
		settle();

		Activity b = reopen(a);
		String myLoc = b.getString(R.string.my_location);
		assertEquals(myLoc, placeText(b, R.id.place_from, 0));
		// The first entry of From's alternatives strip is found by tag 0 and is shown in capitals.
		TextView alt = (TextView) b.findViewById(R.id.place_from).findViewById(R.id.param_alts).findViewWithTag(0);
		assertTrue(alt.isShown());
		assertEquals("RAILWAY STATION", alt.getText().toString());
		alt.performClick();
		idle();
		assertEquals("Railway Station", placeText(b, R.id.place_from, 0));
		assertEquals(myLoc, placeText(b, R.id.place_to, 0));
	}

	// Job 5: Google places through the stand-in server, saving one as "my place" (the name is required), deleting it,
	// and picking a Google place, which asks for its location first.
	@Test
	public void placeSearchAndMyPlaces() throws Exception {
		Activity a = formAfterWelcome();
		a.findViewById(R.id.place_from).findViewById(R.id.btn_place).performClick();
		idle();
		final ListView lv = suggest(a, "Church");
		// Row 0 of the suggestions is the row that loads Google suggestions, with its label in the
		// second child. After the click, row 0 becomes the first Google result, Church Lane.
		View googleRow = lv.getAdapter().getView(0, null, lv);
		assertEquals(a.getString(R.string.ac_load_google_ac), ((TextView) ((ViewGroup) googleRow).getChildAt(1)).getText().toString());
		lv.performItemClick(googleRow, 0, 0);
		waitFor(() -> lv.getAdapter().getItem(0) != null);
		assertEquals("Church Lane", String.valueOf(lv.getAdapter().getItem(0)));

		// The row's button opens the naming dialog with the place name filled in; OK stays
		// disabled while the name is empty.
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.button).performClick();
		waitFor(() -> dialog(a, NameUserPlaceCandidateDialog.FRAGMENT_TAG) != null);
		DialogFragment d = dialog(a, NameUserPlaceCandidateDialog.FRAGMENT_TAG);
		TextView name = (TextView) d.getDialog().findViewById(R.id.edit_text_name);
		View ok = d.getDialog().findViewById(android.R.id.button1);
		assertEquals("Church Lane", name.getText().toString());
		name.setText("");
		assertFalse(ok.isEnabled());
		name.setText("Home");
		assertTrue(ok.isEnabled());
		ok.performClick();
		idle();
		// One user place now exists in PlacesDb. The same row button on the Home suggestion
		// deletes it again.
		assertEquals(1, GlobalContext.get().getPlacesDb().generateAcUserPlaces().size());

		ListView home = suggest(a, "Home");
		assertEquals("Home", String.valueOf(home.getAdapter().getItem(0)));
		home.getAdapter().getView(0, null, home).findViewById(R.id.button).performClick();
		idle();
		assertEquals(0, GlobalContext.get().getPlacesDb().generateAcUserPlaces().size());

		// a stop's lines read apart
		ListView main = suggest(a, "Main");
		// A stop suggestion's text2 lists its lines, here 1 and 2 separated by a space.
		assertEquals("1 2", ((TextView) main.getAdapter().getView(0, null, main).findViewById(R.id.text2)).getText().toString());

		pick(suggest(a, "Mill"), "Mill Road");
		final FjParamPath path = (FjParamPath) a.findViewById(R.id.param_path);
		// Picking a Google place fills From only after its location has been fetched, so the test
		// waits for the place before checking that its location is valid.
		waitFor(() -> path.getPlaceFrom(0) != null);
		assertEquals("Mill Road", path.getPlaceFrom(0).getName(GlobalContext.get()));
		assertTrue(path.getPlaceFrom(0).getLocPoint(null).isValid());
	}

	// Job 6: the engine's places as markers, a long press named by reverse geocoding, Select fills To.
	@Test
	public void pickPlaceOnMap() throws Exception {
		Activity a = form();
		a.findViewById(R.id.btn_more_options).performClick();
		idle();
		more(a, R.id.place_to, R.id.select_on_map);
		// peek leaves the intent queued; the same intent opens the map and later carries its
		// result back.
		Intent in = shadowOf(a).peekNextStartedActivityForResult().intent;
		Activity m = open(SelectPlaceOnMapActivity.class, in);
		settle();
		assertEquals(m.getString(R.string.select_place_on_map_toast), ShadowToast.getTextOfLatestToast());
		SelectPlaceOnMapFragment f = (SelectPlaceOnMapFragment) ((FragmentActivity) m).getSupportFragmentManager().findFragmentByTag(SelectPlaceOnMapFragment.FRAGMENT_TAG);
		GoogleMap map = ((SupportMapFragment) f.getChildFragmentManager().getFragments().get(0)).getMap();
		List<String> titles = new ArrayList<String>();
		// Marker titles are read from the map's private markers field by reflection; a stop and
		// Castle must both be among them.
		for (Marker mk : ReflectionHelpers.<List<Marker>>getField(map, "markers"))
			titles.add(mk.getTitle());
		assertTrue(titles.toString(), titles.contains("Main Square") && titles.contains("Castle"));

		View wrapper = f.getView().findViewById(R.id.map_wrapper_layout);
		long down = SystemClock.uptimeMillis();
		touch(wrapper, MotionEvent.ACTION_DOWN, 100, 200, down);
		// Holding for a second between DOWN and UP at (100, 200) makes a long press. The new
		// marker's title comes from reverse geocoding.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(wrapper, MotionEvent.ACTION_UP, 100, 200, down);
		settle();
		Marker mk = map.getInfoWindowMarker();
		assertEquals("Station Road", mk.getTitle());

		View iw = ReflectionHelpers.getField(wrapper, "infoWindow");
		int offset = ReflectionHelpers.getField(wrapper, "bottomOffsetPixels");
		View select = iw.findViewById(R.id.btn_select);
		// The centre of Select inside the info window is found by adding the offsets of each view
		// up to the window.
		float x = select.getWidth() / 2, y = select.getHeight() / 2;
		for (View v = select; v != iw; v = (View) v.getParent()) {
			x += v.getLeft();
			y += v.getTop();
		}
		Point p = map.getProjection().toScreenLocation(mk.getPosition());
		// The window is drawn centred above the marker and raised by bottomOffsetPixels. With the
		// marker at (300, 400), a window of 200 by 100 and an offset of 10, the window's corner is
		// at (200, 290).
		x += p.x - iw.getWidth() / 2;
		y += p.y - iw.getHeight() - offset;
		down = SystemClock.uptimeMillis();
		touch(wrapper, MotionEvent.ACTION_DOWN, x, y, down);
		touch(wrapper, MotionEvent.ACTION_UP, x, y, down);
		settle();
		// Select finishes the map activity; its result code and intent are handed to the form by
		// hand.
		assertTrue(m.isFinishing());
		shadowOf(a).receiveResult(in, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
		idle();
		assertEquals("Station Road", placeText(a, R.id.place_to, 0));
	}

	/** Opens the advanced settings from the form and waits for the categories. */
	static Activity extParams(Activity a, Intent in) throws Exception {
		final Activity e = open(FjExtParamActivity.class, in);
		waitFor(() -> e.findViewById(R.id.spinner_max_interchanges) != null);
		return e;
	}

	static void answer(Activity e, boolean remember, int button) {
		// Answers FjExtParamQuestionDialog: remember sets its checkbox before button is clicked.
		Dialog d = dialog(e, FjExtParamActivity.FjExtParamQuestionDialog.FRAGMENT_TAG).getDialog();
		((CheckBox) d.findViewById(R.id.checkbox)).setChecked(remember);
		d.findViewById(button).performClick();
		idle();
	}

	// Job 7: settings for this search only, saved as default with the choice remembered, restored; the form searches
	// with the result.
	@Test
	public void advancedSettings() throws Exception {
		Activity a = form();
		place(a, a.findViewById(R.id.place_from), "Main", "Main Square");
		place(a, a.findViewById(R.id.place_to), "Hosp", "Hospital");
		a.findViewById(R.id.btn_more_options).performClick();
		idle();
		a.findViewById(R.id.btn_adv_settings).performClick();
		idle();
		Intent in = shadowOf(a).peekNextStartedActivityForResult().intent;
		CommonDb commonDb = GlobalContext.get().getCommonDb();

		// Spinner position p gives p - 1 interchanges in the assertions: 3 gives 2, 2 gives 1, 4
		// gives 3.
		Activity e = extParams(a, in);
		((Spinner) e.findViewById(R.id.spinner_max_interchanges)).setSelection(3);
		((SherlockFragmentActivity) e).getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
		idle();
		// Answering no without remembering leaves the defaults at DEFAULT, while the next search
		// still uses 2.
		answer(e, false, android.R.id.button2);
		assertEquals(CommonDb.FjExtParams.DEFAULT, commonDb.getDefaultFjExtParams());
		shadowOf(a).receiveResult(in, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
		idle();
		a.findViewById(R.id.btn_find_journeys).performClick();
		idle();
		assertEquals(2, lastParam().getExtParams().getMaxInterchanges());

		// Position 2, then a tap on the parent of the first category text, which toggles that
		// category and leaves one forbidden category.
		e = extParams(a, in);
		((Spinner) e.findViewById(R.id.spinner_max_interchanges)).setSelection(2);
		((View) e.findViewById(R.id.text).getParent()).performClick();
		e.onBackPressed();
		idle();
		// Leaving by back and answering yes with remember saves the defaults, and the saved toast
		// shows.
		answer(e, true, android.R.id.button1);
		assertEquals(e.getString(R.string.fj_ext_param_saved_msg), ShadowToast.getTextOfLatestToast());
		assertEquals(1, commonDb.getDefaultFjExtParams().getMaxInterchanges());
		assertEquals(1, commonDb.getDefaultFjExtParams().generateForbiddenVehCatIds().size());

		e = extParams(a, in);
		// Restore writes DEFAULT at once. Because the answer was remembered, back then finishes
		// without the question and saves 3.
		shadowOf(e).clickMenuItem(R.id.restore);
		idle();
		assertEquals(CommonDb.FjExtParams.DEFAULT, commonDb.getDefaultFjExtParams());
		((Spinner) e.findViewById(R.id.spinner_max_interchanges)).setSelection(4);
		e.onBackPressed();
		idle();
		assertTrue(e.isFinishing());
		assertEquals(3, commonDb.getDefaultFjExtParams().getMaxInterchanges());
	}

	// Job 11: arrival, the next day, and the minute picker rolling over 11:59 PM into the day after.
	@Test
	public void dateTimeDialog() throws Exception {
		Activity a = form();
		a.findViewById(R.id.btn_date_time).performClick();
		idle();
		View v = dialog(a, DateTimePickerDialog.FRAGMENT_TAG).getView();
		v.findViewById(R.id.arrival).performClick();
		v.findViewById(R.id.btn_next).performClick();
		idle();
		NumberPicker hour = (NumberPicker) v.findViewById(R.id.hour), minute = (NumberPicker) v.findViewById(R.id.minute);
		// Hour 11 with the am/pm picker at 1 and minute 59 gives 11:59 PM on the next day.
		hour.setValue(11);
		((NumberPicker) v.findViewById(R.id.ampm)).setValue(1);
		minute.setValue(59);
		// the picker's own step, as a scroll of the wheel ends in
		ReflectionHelpers.callInstanceMethod(minute, "setValueInternal", ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, true));
		v.findViewById(android.R.id.button1).performClick();
		idle();
		place(a, a.findViewById(R.id.place_from), "Main", "Main Square");
		place(a, a.findViewById(R.id.place_to), "Hosp", "Hospital");
		a.findViewById(R.id.btn_find_journeys).performClick();
		idle();
		assertEquals(FjResultActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertFalse(lastParam().getDeparture());
		// A departure of false means arrival. The start is today plus 2 days at midnight: one day
		// from Next, one from the roll-over.
		assertEquals(new LocalDate().plusDays(2).toDateTimeAtStartOfDay(), lastParam().getStartDateTime());
	}
}
