/*
 * Base for screens that take the answers of the old billing service. ResponseHandler wraps each
 * answer in a Runnable and hands it to post, so the four abstract callbacks run on the thread of
 * the handler given here rather than on the caller's. startBuyPage launches the store's buy page
 * from the given activity.
 */
package com.bellenor.tt.transit.android.billing.legacy;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

/**
 * Gets the answers of the old billing service on the thread of its handler, while registered
 * with ResponseHandler.
 */
public abstract class PurchaseObserver {
	private final Activity activity;
	private final Handler handler;

	public PurchaseObserver(Activity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	public abstract void onBillingSupported(boolean supported);
	public abstract void onPurchaseStateChange();
	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);
	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);

	void post(Runnable r) {
		handler.post(r);
	}

	/**
	 * A failure to launch is only logged; no callback reports it.
	 */
	void startBuyPage(PendingIntent buyPage) {
		try {
			activity.startIntentSender(buyPage.getIntentSender(), new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			Log.e("PurchaseObserver", "Error starting buy page", e);
		}
	}
}
