package com.bellenor.tt.transit.android.ws.cg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo.IDelayInfo;
import com.bellenor.tt.cg.an.lib.task.TaskCommon.TaskSimple;
import com.bellenor.tt.stubs.server.StubServer;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.LicenseDb;
import com.bellenor.tt.transit.android.ws.cg.CgwsCheckVersionsBase.CgwsCvTtInfo;
import com.bellenor.tt.transit.android.ws.cg.CgwsEzrTtData.*;
import com.google.common.collect.ImmutableList;

import java.io.File;

import org.joda.time.DateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CgwsTest {
	@Test
	public void serverListsTimetablesAnswersEachIdentAndRefusesLicences() throws Exception {
		StubServer.start(new File("stubs/data"));
		try {
			GlobalContext gct = GlobalContext.get();
			gct.getLicenseDb().addPromoCode("PROMO");
			gct.getLicenseDb().addLicenses(ImmutableList.of(new LicenseDb.License("{\"productId\":\"year\"}", "sig")));

			CgwsEzTiParam ti = new CgwsEzTiParam();
			CgwsEzTiResult tiRes = (CgwsEzTiResult)ti.createResultUncached(gct, new TaskSimple(ti, "ti"));
			assertTrue(tiRes.isValidResult());
			assertTrue(tiRes.getLicenseTo() < 0);
			CgwsEzTt tt = tiRes.getTts().get(0);

			CgwsEzCvParam cv = new CgwsEzCvParam(ImmutableList.of("unknown", tt.getIdent()), null);
			ImmutableList<CgwsCvTtInfo> infos = ((CgwsEzCvResult)cv.createResultUncached(gct, new TaskSimple(cv, "cv"))).getTvInfos();
			assertEquals(2, infos.size());
			assertTrue(infos.get(0).getVersion() < 0 && infos.get(0).getLicenseTo() < 0 && infos.get(1).getLicenseTo() < 0);
			assertEquals(tt.getVersion(), infos.get(1).getVersion());
			assertEquals(tt.getFileSize(), infos.get(1).getFileSize());

			CgwsDownloads.CgwsDwnParam dwn = new CgwsDownloads.CgwsDwnParam(tt.getIdent());
			String link = ((CgwsDownloads.CgwsDwnResult)dwn.createResultUncached(gct, new TaskSimple(dwn, "dwn"))).getDownloadLinks().get(0);
			assertTrue(link.startsWith("http://127.0.0.1:"));

			CgwsDelay.CgwsDelaySpec train = new CgwsDelay.CgwsDelaySpec("1234", tt.getIdent(), new DateTime(), new DateTime());
			CgwsDelay.CgwsDelaySpec unknown = new CgwsDelay.CgwsDelaySpec("x", tt.getIdent(), new DateTime(), new DateTime());
			ImmutableList<IDelayInfo> delays = train.retrieveInfosUncached(gct, new TaskSimple(null, "dl"), ImmutableList.of(train, unknown));
			assertEquals(4, ((CgwsDelay.CgwsDelayInfo)delays.get(0)).getDelay());
			assertTrue(delays.get(1).isError());
		} finally {
			StubServer.stop();
		}
	}
}
