/*
 * The app-wide context for this app flavor. init, called from the Application, registers it as the
 * global instance. It builds the flavor's activity intents and web-service request parameters, and
 * stores product information from version-check results in a products database opened on first
 * use. get casts the shared instance, so it works only after init has registered an EzrContext.
 */
package com.bellenor.tt.transit.android.common;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.bellenor.tt.cg.an.lib.utils.LogUtils;
import com.bellenor.tt.transit.android.activity.TtManagerActivityEzride;
import com.bellenor.tt.transit.android.activity.WelcomeActivityEzride;
import com.bellenor.tt.transit.android.db.ProductsDb;
import com.bellenor.tt.transit.android.dialog.ProductsDialog;
import com.bellenor.tt.transit.android.ws.cg.CgwsCheckVersionsBase.ICgwsCvParam;
import com.bellenor.tt.transit.android.ws.cg.CgwsCheckVersionsBase.ICgwsCvResult;
import com.bellenor.tt.transit.android.ws.cg.CgwsEzrTtData.CgwsEzCvParam;
import com.bellenor.tt.transit.android.ws.cg.CgwsEzrTtData.CgwsEzCvResult;
import com.bellenor.tt.transit.android.ws.cg.CgwsEzrTtData.CgwsEzTiParam;
import com.bellenor.tt.transit.android.ws.cg.CgwsTtBase.ICgwsTiParam;
import com.google.common.collect.ImmutableList;

public class EzrContext extends GlobalContext
{
	private static final String TAG = EzrContext.class.getSimpleName();
	
	static void init(Context context)
	{
		GlobalContext.init(new EzrContext(context));
	}
	
	/**
	 * Throws ClassCastException if the registered global context is not an EzrContext.
	 */
	public static EzrContext get(Context context) { return (EzrContext) GlobalContext.get(context); }
	
	
	// DBs
	private ProductsDb productsDb;
	
	private EzrContext(Context context) { super(context); }
	
	/**
	 * Synchronized so that first calls from several threads create only one ProductsDb. The
	 * database is opened on first use, not at startup.
	 */
	public synchronized ProductsDb getProductsDb()
	{
		if (productsDb == null)
		{
			LogUtils.d(TAG, "Before creating CommonDb");
			productsDb = new ProductsDb(this);
			LogUtils.d(TAG, "After creating CommonDb");
		}
		return productsDb;
	}
	
	@Override
	public Intent createIntentWelcomeActivity()
	{
		return new Intent(getAndroidContext(), WelcomeActivityEzride.class);
	}
	
	@Override
	public Intent createIntentTtManagerActivity(int startMode)
	{
		return TtManagerActivityEzride.createIntent(getAndroidContext(), startMode);
	}
	
	@Override
	public PendingIntent createPendingIntentTtManagerActivity(int startMode)
	{
		return TtManagerActivityEzride.createPendingIntent(getAndroidContext(), startMode);
	}
	
	@Override
	public ICgwsTiParam createTiParam()
	{
		return new CgwsEzTiParam();
	}
	
	@Override
	public ICgwsCvParam createCvParam(ImmutableList<String> ttIdents, String lastNotificationId)
	{
		return new CgwsEzCvParam(ttIdents, lastNotificationId);
	}
	
	@Override
	public void setCvResult(ICgwsCvResult res)
	{
		// Invalid results are ignored and earlier product info stays in place. Valid results are
		// cast to CgwsEzCvResult, so they must be of that type.
		if (res.isValidResult())
			getProductsDb().setProductsInfo(((CgwsEzCvResult)res).getProductsInfo());
	}
	
	@Override
	public boolean handleInvalidLicenseFjFjOnMap(FragmentActivity activity)
	{
		final ProductsDialog productsDialog = ProductsDialog.newInstance(true);
		productsDialog.show(activity.getSupportFragmentManager(), ProductsDialog.FRAGMENT_TAG);
		return true;
	}
}
