/*
 * Checks that API data comes back unchanged from storage. Journey-search parameters and an
 * autocomplete algorithm id are written to an Android Parcel, read back through their CREATORs and
 * compared with equals. A group selection stored by one CommonDb instance is then read by a second
 * one. Robolectric runs both tests inside TestEzrApplication, from which GlobalContext.get()
 * supplies the factory and the Android context.
 */
package com.bellenor.tt.cg.an.lib.base;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.bellenor.tt.cg.an.cmn.CmnAutocomplete.AcAlgId;
import com.bellenor.tt.cg.an.cmn.CmnClasses.GroupIdNormal;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjCommonParams;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjCommonParamsTtCat;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjPlaceList;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.GroupPoiId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceId;
import com.bellenor.tt.cg.an.cpp.CppAutocomplete.CppAcAlgId;
import com.bellenor.tt.cg.an.lib.location.LocPoint;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.common.TestEzrApplication;
import com.bellenor.tt.transit.android.db.CommonDb;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestEzrApplication.class)
public class ApiDataIOTest {
	@Test
	public void paramSurvivesParcel() {
		// The two place lists differ in their flag and ids, and each nested value is set. A field
		// that writeToParcel skips, or that is read back out of order, therefore makes the
		// parcelled copy unequal.
		FjCommonParams params = new FjCommonParams(
				ImmutableList.of(new FjPlaceList(ImmutableList.<IPlaceId>of(new GroupPoiId(5, 1)), false), new FjPlaceList(ImmutableList.<IPlaceId>of(new GroupPoiId(9, 0)), true)),
				new DateTime(2025, 3, 30, 14, 30, DateTimeZone.forID("Europe/Prague")), true, ImmutableList.of(3, 7), 2,
				ImmutableList.of(new FjCommonParamsTtCat(1, Duration.standardMinutes(4), Duration.standardMinutes(10), Duration.standardMinutes(20))),
				new LocPoint(50087000, 14421000), false);
		Parcel p = Parcel.obtain();
		params.writeToParcel(p, 0);
		// Writing leaves the Parcel's position at the end of the data, and createFromParcel reads
		// from the current position, so without this rewind there would be nothing left to read.
		p.setDataPosition(0);
		assertEquals(params, FjCommonParams.CREATOR.createFromParcel(p));

		// The id comes from the factory but is read back through CppAcAlgId.CREATOR, so the
		// factory's object must be readable in that class's format. One of the place lists is
		// empty, to cover a zero-length list.
		AcAlgId acAlgId = GlobalContext.get().getFactory().createAcAlgId(new GroupIdNormal(ImmutableList.of("a")),
				ImmutableList.<IPlaceId>of(new GroupPoiId(5, 1)), ImmutableList.<IPlaceId>of(new GroupPoiId(9, 0), new GroupPoiId(2, 3)),
				ImmutableList.<IPlaceId>of(), ImmutableList.<IPlaceId>of(new GroupPoiId(4, 4)), 1, 2);
		p = Parcel.obtain();
		acAlgId.writeToParcel(p, 0);
		p.setDataPosition(0);
		assertEquals(acAlgId, CppAcAlgId.CREATOR.createFromParcel(p));
	}

	@Test
	public void dbFileReadByNewInstance() throws InterruptedException {
		GlobalContext gct = GlobalContext.get();
		GroupIdNormal groupId = new GroupIdNormal(ImmutableList.of("a", "b"));
		new CommonDb(gct).setSelectedGroupId(groupId);
		// Polls for the CommonDb.obj file for at most 500 rounds of 10 ms, about 5 seconds, before
		// a new instance reads the selection back.
		for (int i = 0; i < 500 && !gct.getAndroidContext().getFileStreamPath("CommonDb.obj").exists(); i++) Thread.sleep(10);
		assertEquals(groupId, new CommonDb(gct).getSelectedGroupId());
	}
}
