/*
 * Runs real engine jobs against the sample timetable under Robolectric. Before each test the
 * timetable file is copied into the app's private cg directory, and the shared GlobalContext is
 * fetched. Each job is built as a parameter object and run uncached through run, and its result is
 * cast to the type the test expects. Journey and departure jobs run after license grants the
 * sample group a license; the departures test first shows the refusal without one.
 */
package com.bellenor.tt.cg.an.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bellenor.tt.cg.an.cmn.CmnAutocomplete.AcGetSuggestionsResult;
import com.bellenor.tt.cg.an.cmn.CmnClasses.GroupIdNormal;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdFindDeparturesResult;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdTrip;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjCommonParams;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjFindJourneysResult;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjPlaceList;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjTripSection;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.IFjJourneySection;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.ErrCode;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.IParam;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.GroupPoiId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceId;
import com.bellenor.tt.cg.an.cpp.CppAutocomplete.CppAcAlgId;
import com.bellenor.tt.cg.an.cpp.CppAutocomplete.CppAcGetSuggestionsParam;
import com.bellenor.tt.cg.an.cpp.CppFindDeparturesAlg.CppFdAlgId;
import com.bellenor.tt.cg.an.cpp.CppFindDeparturesAlg.CppFdFindDeparturesParam;
import com.bellenor.tt.cg.an.cpp.CppFindJourneysAlg.CppFjAlgId;
import com.bellenor.tt.cg.an.cpp.CppFindJourneysAlg.CppFjFindJourneysParam;
import com.bellenor.tt.cg.an.lib.location.LocPoint;
import com.bellenor.tt.cg.an.lib.task.TaskCommon.TaskSimple;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.nio.file.Files;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The engine jobs on the sample timetable (stubs/data) through CppEngine and the native stand-in.
 * Monday 3 June 2024 08:00; stop place ids: 2 Main Square, 4 Hospital, 6 West Gate.
 */
@RunWith(RobolectricTestRunner.class)
public class CppEngineTest {
	private static final File SAMPLE = new File("stubs/data/sampletown.cg");
	private static final DateTime MONDAY = new DateTime(2024, 6, 3, 8, 0);
	private final GroupIdNormal group = new GroupIdNormal(ImmutableList.of("sampletown"));
	private GlobalContext gct;

	@Before
	public void setUp() throws Exception {
		// Files.copy without a replace option throws if the file already exists, so each test
		// needs a fresh app directory.
		Files.copy(SAMPLE.toPath(), new File(RuntimeEnvironment.getApplication().getDir("cg", Context.MODE_PRIVATE), SAMPLE.getName()).toPath());
		gct = GlobalContext.get();
	}

	private void license() {
		// The sample group's license runs to the midnight that ends today.
		gct.getLicenseDb().setLicensesTo(ImmutableMap.of("sampletown", new DateMidnight().plusDays(1)), true, ImmutableList.of());
	}

	private Object run(IParam p) {
		// Runs the job at once with a plain task named t; the caller does the cast.
		return p.createResultUncached(gct, new TaskSimple(p, "t"));
	}

	private FjFindJourneysResult journeys(int from, int to, DateTime start, int maxInterchanges) {
		// The path is two one-place lists, start first and goal second, each holding one
		// GroupPoiId built from the stop id.
		ImmutableList<FjPlaceList> path = ImmutableList.of(new FjPlaceList(ImmutableList.<IPlaceId>of(new GroupPoiId(from, 2)), false),
				new FjPlaceList(ImmutableList.<IPlaceId>of(new GroupPoiId(to, 2)), false));
		return (FjFindJourneysResult)run(new CppFjFindJourneysParam(new CppFjAlgId(group), new FjCommonParams(path, start, false,
				ImmutableList.<Integer>of(), maxInterchanges, ImmutableList.of(), LocPoint.INVALID, false)));
	}

	@Test
	public void journeyWithOneInterchange() {
		license();
		// From Hospital (4) to West Gate (6), the journey found changes trips once, at Main
		// Square. It boards 13 minutes after the start and arrives 28 minutes after it.
		FjFindJourneysResult r = journeys(4, 6, MONDAY, -1);
		assertEquals(ErrCode.NO_ERROR, r.getErrCode());
		ImmutableList.Builder<FjTripSection> trips = ImmutableList.builder();
		// Only trip sections are kept; the journey's other sections are skipped.
		for (IFjJourneySection s : r.getJourneys().get(0).getSections())
			if (s instanceof FjTripSection) trips.add((FjTripSection)s);
		ImmutableList<FjTripSection> t = trips.build();
		assertEquals(2, t.size());
		assertEquals(new DateTime(2024, 6, 3, 8, 13), t.get(0).getInStop().getDateTime());
		assertEquals("Main Square", t.get(0).getOutStop().getName());
		assertEquals("West Gate", t.get(1).getOutStop().getName());
		assertEquals(new DateTime(2024, 6, 3, 8, 28), t.get(1).getOutStop().getDateTime());

		// Capping interchanges at 0 leaves no journey, since the route found above needs one. A
		// start far past the sample timetable fails with START_DATE_OUT_OF_RANGE.
		assertEquals(ErrCode.NO_JOURNEYS_FOUND, journeys(4, 6, MONDAY, 0).getErrCode());
		assertEquals(ErrCode.START_DATE_OUT_OF_RANGE, journeys(4, 6, new DateTime(2046, 1, 2, 8, 0), -1).getErrCode());
	}

	@Test
	public void departuresOfAStop() {
		CppFdFindDeparturesParam p = new CppFdFindDeparturesParam(new CppFdAlgId(group), new GroupPoiId(2, 2), null, LocPoint.INVALID, MONDAY, false, true, null, false);
		// The same param runs before and after licensing: first it is refused with
		// LICENSE_NOT_VALID, then it is answered.
		assertEquals(ErrCode.LICENSE_NOT_VALID, ((FdFindDeparturesResult)run(p)).getErrCode());
		license();
		FdFindDeparturesResult r = (FdFindDeparturesResult)run(p);
		assertEquals(ErrCode.NO_ERROR, r.getErrCode());
		// Of the first two departures from Main Square, trip 2 towards West Gate leaves 2 minutes
		// after the start, and the next leaves a minute later.
		FdTrip first = r.getTrips().get(0);
		assertEquals("2", first.getTripName());
		assertEquals("West Gate", first.getDirection());
		assertEquals(new DateTime(2024, 6, 3, 8, 2), first.getDateTime());
		assertEquals(new DateTime(2024, 6, 3, 8, 3), r.getTrips().get(1).getDateTime());
	}

	@Test
	public void stopFoundByTheStartOfItsName() {
		ImmutableList<IPlaceId> none = ImmutableList.of();
		AcGetSuggestionsResult r = (AcGetSuggestionsResult)run(new CppAcGetSuggestionsParam(new CppAcAlgId(group, none, none, none, none, -5, 44),
				"Hosp", LocPoint.INVALID, false, false, ImmutableList.<String>of(), 0));
		// The prefix Hosp matches exactly one stop.
		assertEquals(1, r.getSuggestions().size());
		assertEquals("Hospital", r.getSuggestions().get(0).getFormattedName());
	}

	@Test
	public void fileWithWrongCrcIsNotMovedIn() throws Exception {
		CppEngine engine = gct.getEngine();
		File tmp = new File(engine.getCgTempFilePath("sampletown"));
		byte[] b = Files.readAllBytes(SAMPLE.toPath());
		// Flipping one bit near the end must make the move refuse the file with
		// MOVE_CG_TEMP_ERR_CRC. The intact copy written over it then moves in and is listed.
		b[b.length - 2] ^= 1;
		Files.write(tmp.toPath(), b);
		assertEquals(CppEngine.MOVE_CG_TEMP_ERR_CRC, engine.moveCgTempFileToCgDir(tmp.getPath(), "sampletown", false));
		Files.copy(SAMPLE.toPath(), tmp.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		assertEquals(CppEngine.MOVE_CG_TEMP_OK, engine.moveCgTempFileToCgDir(tmp.getPath(), "sampletown", false));
		assertTrue(engine.getAvailSortedTtIdents().contains("sampletown"));
	}
}
