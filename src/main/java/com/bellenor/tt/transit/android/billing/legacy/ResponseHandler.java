/*
 * Holds at most one PurchaseObserver and forwards each billing answer through that observer's
 * post, so the callback runs on the observer's own thread. Every method is synchronized on the
 * class, so registering and forwarding never interleave.
 */
package com.bellenor.tt.transit.android.billing.legacy;

import android.app.PendingIntent;

/**
 * Passes the answers of BillingService to the registered observer; with none they are dropped.
 */
public class ResponseHandler {
	private static PurchaseObserver observer;

	public static synchronized void register(PurchaseObserver o) {
		observer = o;
	}

	/**
	 * Clears only if o is still the registered observer, so an old observer that unregisters late
	 * does not drop a newer one.
	 */
	public static synchronized void unregister(PurchaseObserver o) {
		if (observer == o)
			observer = null;
	}

	static synchronized void billingSupported(final boolean supported) {
		// The observer is read once, under the lock, into a final local, so the queued Runnable
		// calls that observer even if it is unregistered before the Runnable runs.
		final PurchaseObserver o = observer;
		if (o != null) o.post(new Runnable() { public void run() {
			o.onBillingSupported(supported);
		}});
	}

	static synchronized void buyPage(final PendingIntent buyPage) {
		final PurchaseObserver o = observer;
		if (o != null) o.post(new Runnable() { public void run() {
			o.startBuyPage(buyPage);
		}});
	}

	static synchronized void requestPurchaseResponse(final BillingService.RequestPurchase request, final Consts.ResponseCode code) {
		final PurchaseObserver o = observer;
		if (o != null) o.post(new Runnable() { public void run() {
			o.onRequestPurchaseResponse(request, code);
		}});
	}

	static synchronized void restoreTransactionsResponse(final BillingService.RestoreTransactions request, final Consts.ResponseCode code) {
		final PurchaseObserver o = observer;
		if (o != null) o.post(new Runnable() { public void run() {
			o.onRestoreTransactionsResponse(request, code);
		}});
	}
}
