// Stand-in for the store's billing service: the user has bought nothing and nothing can be bought.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

public class StubBillingService extends Service {
	// Owned purchases (item, purchase data, signature); only tests add to them.
	static final ArrayList<String> items = new ArrayList<String>(), purchaseData = new ArrayList<String>(), signatures = new ArrayList<String>();

	private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			int code = isBillingSupported(apiVersion, packageName, type);
			Bundle b = new Bundle();
			// Unlike the store, no BUY_INTENT is ever given: an item in items gets 7 (already
			// owned), and any other gets 4 (item unavailable), so nothing can be bought.
			b.putInt("RESPONSE_CODE", code != 0 ? code : items.contains(sku) ? 7 : 4);
			return b;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle b = new Bundle();
			b.putInt("RESPONSE_CODE", isBillingSupported(apiVersion, packageName, type));
			b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(items));
			b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(purchaseData));
			b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(signatures));
			return b;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
