// Stand-in for the store's in-app billing v3 AIDL interface (the three calls the app makes), shaped as AIDL generates it.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
		static final int TRANSACTION_isBillingSupported = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_getBuyIntent = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_getPurchases = IBinder.FIRST_CALL_TRANSACTION + 3;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			return local instanceof IInAppBillingService ? (IInAppBillingService)local : new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Codes of the store's other calls, getSkuDetails (+1) and consumePurchase (+4), reach
			// Binder's default handling here, which answers false, whereas the real service serves
			// them.
			if (code != TRANSACTION_isBillingSupported && code != TRANSACTION_getBuyIntent && code != TRANSACTION_getPurchases)
				return super.onTransact(code, data, reply, flags);
			data.enforceInterface(DESCRIPTOR);
			if (code == TRANSACTION_isBillingSupported) {
				int r = isBillingSupported(data.readInt(), data.readString(), data.readString());
				reply.writeNoException();
				reply.writeInt(r);
				return true;
			}
			Bundle r = code == TRANSACTION_getBuyIntent
					? getBuyIntent(data.readInt(), data.readString(), data.readString(), data.readString(), data.readString())
					: getPurchases(data.readInt(), data.readString(), data.readString(), data.readString());
			reply.writeNoException();
			if (r != null) {
				reply.writeInt(1);
				r.writeToParcel(reply, 0);
			} else {
				reply.writeInt(0);
			}
			return true;
		}

		private static class Proxy implements IInAppBillingService {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
				Parcel reply = call(TRANSACTION_isBillingSupported, apiVersion, packageName, type);
				try { return reply.readInt(); } finally { reply.recycle(); }
			}

			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
				return bundle(call(TRANSACTION_getBuyIntent, apiVersion, packageName, sku, type, developerPayload));
			}

			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
				return bundle(call(TRANSACTION_getPurchases, apiVersion, packageName, type, continuationToken));
			}

			private Parcel call(int code, int apiVersion, String... args) throws RemoteException {
				Parcel data = Parcel.obtain(), reply = Parcel.obtain();
				data.writeInterfaceToken(DESCRIPTOR);
				data.writeInt(apiVersion);
				for (String s : args)
					data.writeString(s);
				remote.transact(code, data, reply, 0);
				data.recycle();
				reply.readException();
				return reply;
			}

			private static Bundle bundle(Parcel reply) {
				try { return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null; } finally { reply.recycle(); }
			}
		}
	}
}
