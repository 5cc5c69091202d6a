/*
 * Application class that sets up the app-wide context when the process starts, and hands it out to
 * callers through IGlobalContextGetter.
 */
package com.bellenor.tt.transit.android.common;

import android.app.Application;

import com.bellenor.tt.cg.an.lib.base.CommonClasses.IGlobalContext;
import com.bellenor.tt.cg.an.lib.base.CommonClasses.IGlobalContextGetter;

public class EzrApplication  extends Application implements IGlobalContextGetter
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		EzrContext.init(this);
	}
	
	@Override
	public IGlobalContext getGct()
	{
		return EzrContext.get(this);
	}
}
