package com.android.vending.billing;

/** Test code's hold on the billing stand-in: what the store says the user owns. */
public class StorePurchases {
	public static void own(String item, String purchaseData, String signature) {
		StubBillingService.items.add(item);
		StubBillingService.purchaseData.add(purchaseData);
		StubBillingService.signatures.add(signature);
	}

	public static void clear() {
		StubBillingService.items.clear();
		StubBillingService.purchaseData.clear();
		StubBillingService.signatures.clear();
	}
}
