/*
 * Sends requests to the store's billing service through raw binder calls. setContext must come
 * first, since every request reads the package name from it. checkBillingSupported binds, and
 * onServiceConnected keeps the binder and reports support to ResponseHandler. Purchase and restore
 * calls send through that binder and pass each response code on to ResponseHandler. Before the
 * connection is made or after unbind, send returns null and the code becomes
 * RESULT_SERVICE_UNAVAILABLE.
 */
package com.bellenor.tt.transit.android.billing.legacy;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.security.SecureRandom;

/**
 * Talks to the store's old (version 1) billing service. Its answers go to the observer registered
 * with ResponseHandler.
 */
public class BillingService extends Service implements ServiceConnection {

	/**
	 * Empty marker objects handed to ResponseHandler with each response.
	 */
	public static class RequestPurchase { }
	public static class RestoreTransactions { }

	private Context context;
	private IBinder market;
	/**
	 * Records whether bindService succeeded; unbind uses it to decide whether to call
	 * unbindService.
	 */
	private boolean bound;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * True when the store's service was bound; its answer then comes through onBillingSupported.
	 */
	public boolean checkBillingSupported() {
		Intent intent = new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending");
		try {
			// A SecurityException from binding counts as not bound.
			bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			bound = false;
		}
		return bound;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		market = service;
		// Support is reported as true only when the store answers RESULT_OK; a failed send counts
		// as unavailable.
		ResponseHandler.billingSupported(responseCode(send(request("CHECK_BILLING_SUPPORTED"))) == Consts.ResponseCode.RESULT_OK);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		market = null;
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		Bundle req = request("REQUEST_PURCHASE");
		req.putString("ITEM_ID", productId);
		if (developerPayload != null)
			req.putString("DEVELOPER_PAYLOAD", developerPayload);
		Bundle res = send(req);
		Consts.ResponseCode code = responseCode(res);
		// The code is checked first, so a null reply, which maps to RESULT_SERVICE_UNAVAILABLE,
		// never reaches getParcelable.
		if (code == Consts.ResponseCode.RESULT_OK && res.getParcelable("PURCHASE_INTENT") != null)
			ResponseHandler.buyPage((PendingIntent)res.getParcelable("PURCHASE_INTENT"));
		ResponseHandler.requestPurchaseResponse(new RequestPurchase(), code);
		return code == Consts.ResponseCode.RESULT_OK;
	}

	public boolean restoreTransactions() {
		Bundle req = request("RESTORE_TRANSACTIONS");
		// A fresh SecureRandom nonce goes with each restore request.
		req.putLong("NONCE", new SecureRandom().nextLong());
		Consts.ResponseCode code = responseCode(send(req));
		ResponseHandler.restoreTransactionsResponse(new RestoreTransactions(), code);
		return code == Consts.ResponseCode.RESULT_OK;
	}

	public void unbind() {
		if (bound)
			context.unbindService(this);
		// Both fields are reset, so later calls to unbind do nothing and sends return null.
		bound = false;
		market = null;
	}

	private Bundle request(String method) {
		Bundle ret = new Bundle();
		ret.putString("BILLING_REQUEST", method);
		ret.putInt("API_VERSION", 1);
		ret.putString("PACKAGE_NAME", context.getPackageName());
		return ret;
	}

	// the store's one call, Bundle sendBillingRequest(Bundle); null when it cannot be made
	private Bundle send(Bundle request) {
		if (market == null)
			return null;
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("com.android.vending.billing.IMarketBillingService");
			// Standard AIDL marshalling: the 1 marks that a non-null Bundle follows.
			data.writeInt(1);
			request.writeToParcel(data, 0);
			market.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
			// readException rethrows any exception the remote side reported; a nonzero int after
			// it means a Bundle follows.
			reply.readException();
			return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
		} catch (RemoteException e) {
			return null;
		} finally {
			// Both parcels go back to the pool on every path.
			data.recycle();
			reply.recycle();
		}
	}

	private static Consts.ResponseCode responseCode(Bundle res) {
		// A null reply means unavailable; a reply without RESPONSE_CODE defaults to RESULT_ERROR's
		// ordinal before conversion.
		return res == null ? Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE : Consts.ResponseCode.valueOf(res.getInt("RESPONSE_CODE", Consts.ResponseCode.RESULT_ERROR.ordinal()));
	}
}
