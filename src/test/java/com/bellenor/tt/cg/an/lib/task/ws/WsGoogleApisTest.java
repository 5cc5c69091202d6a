/*
 * Exercises the Google web-service wrappers against a StubServer, started from stubs/data before
 * each test and stopped after it. run calls createResultUncached directly, so every result comes
 * from the server. locate turns a place reference into a LocPoint through the place-detail call.
 * One test chains autocomplete, place detail and reverse geocoding; the other compares a distance
 * matrix with directions between two located places.
 */
package com.bellenor.tt.cg.an.lib.task.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bellenor.tt.cg.an.lib.location.LocPoint;
import com.bellenor.tt.cg.an.lib.task.TaskCommon.TaskSimple;
import com.bellenor.tt.cg.an.lib.task.ws.WsGoogleApis.*;
import com.bellenor.tt.stubs.server.StubServer;
import com.google.common.collect.ImmutableList;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WsGoogleApisTest {
	@Before
	public void setUp() throws Exception { StubServer.start(new File("stubs/data")); }
	@After
	public void tearDown() { StubServer.stop(); }

	private static <T> T run(GoogleParam p) {
		// The unchecked cast lets each caller choose the result type through its own variable, so
		// a mismatch shows up as a ClassCastException at the caller's assignment. The context
		// passed is null.
		@SuppressWarnings("unchecked") T ret = (T)p.createResultUncached(null, new TaskSimple(p, "t"));
		return ret;
	}

	private static LocPoint locate(String reference) {
		GooglePlaceDetailResult res = run(new GooglePlaceDetailParam("stub", reference));
		// An invalid detail result fails here, rather than later through a bad location.
		assertTrue(res.isValidResult());
		return res.getLocation();
	}

	@Test
	public void placeSearchAndReverseGeocode() {
		GooglePlaceAutocompleteResult ac = run(new GooglePlaceAutocompleteParam("road", "stub", LocPoint.INVALID, -1, 0, null));
		GooglePrediction pred = ac.getPredictions().get(0);
		assertEquals("Station Road", GoogleUtils.generateNameDesc(pred.getDescription()).getFirst());

		// Reverse geocoding the prediction's own location must give back the prediction's
		// description text.
		GoogleGeocodeResult geo = run(new GoogleGeocodeParam(new GoogleLocationOrAddress(locate(pred.getReference()), null)));
		assertEquals(pred.getDescription(), geo.getFormattedAddress());
	}

	@Test
	public void walkingDistanceAndPolyline() {
		LocPoint a = locate("ref0"), b = locate("ref1");
		// One origin and two destinations give a single row. Element 0 runs from a to b; element 1
		// runs from a to itself and must have distance 0.
		GoogleDistanceMatrixResult dm = run(new GoogleDistanceMatrixParam(ImmutableList.of(new GoogleLocationOrAddress(a, null)),
				ImmutableList.of(new GoogleLocationOrAddress(b, null), new GoogleLocationOrAddress(a, null)), 1, 0));
		GoogleDistanceMatrixElement toB = dm.getRows().get(0).getElements().get(0);
		assertEquals(0, toB.getStatus());
		assertEquals(Math.round(a.getDistanceFrom(b)), toB.getDistance().getValue(), 2);
		// The expected duration is the distance divided by 1.4, within 1 second: a distance of 700
		// gives 500 seconds.
		assertEquals(toB.getDistance().getValue() / 1.4, toB.getDuration().getValue().getStandardSeconds(), 1);
		assertEquals(0, dm.getRows().get(0).getElements().get(1).getDistance().getValue());

		GoogleDirectionsResult dir = run(new GoogleDirectionsParam(new GoogleLocationOrAddress(a, null), new GoogleLocationOrAddress(b, null), 1, 0));
		assertEquals(toB.getDistance().getValue(), dir.getDistance().getValue());
		// The polyline must have exactly two points, and the second must lie within 10 of b's E6
		// coordinates.
		assertEquals(2, dir.getPolyline().size());
		assertEquals(b.getLatitudeE6(), dir.getPolyline().get(1).getLatitudeE6(), 10);
		assertEquals(b.getLongitudeE6(), dir.getPolyline().get(1).getLongitudeE6(), 10);
	}
}
