/*
 * Supplies the function-class factory with delay specs: each createDelaySpecIfCan call builds a
 * new CgwsDelay.CgwsDelaySpec from the trip name, ttIdent and departure and arrival times, so it
 * never returns null.
 */
package com.bellenor.tt.transit.android.common;

import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo;
import com.bellenor.tt.cg.an.cpp.CppFuncBase;
import com.bellenor.tt.transit.android.ws.cg.CgwsDelay;

import org.joda.time.DateTime;

class FuncClassesFactory extends CppFuncBase.CppFuncClassesFactory
{
	@Override
	public CmnOnlineInfo.IDelaySpec createDelaySpecIfCan(String tripName, String ttIdent, DateTime tripDepDateTime,
		DateTime tripArrDateTime)
	{
		return new CgwsDelay.CgwsDelaySpec(tripName, ttIdent, tripDepDateTime, tripArrDateTime);
	}
}
