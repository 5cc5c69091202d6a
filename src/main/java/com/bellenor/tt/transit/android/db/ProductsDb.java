/*
 * Keeps one products-info object in memory, loads it from a file when constructed and writes it
 * back asynchronously after each change. FileUtils drives the three callback hooks: defaults, read
 * and write. The file info is given this instance as its lock, which is the same monitor the
 * synchronized getter and setter hold. A real change to the value sends a local broadcast that
 * subclasses of OnProductsDbChangedReceiver turn into an onProductsDbChanged call.
 */
package com.bellenor.tt.transit.android.db;

import android.content.Context;
import android.content.Intent;

import com.bellenor.tt.cg.an.lib.base.ApiDataIO;
import com.bellenor.tt.cg.an.lib.base.BaseBroadcastReceivers;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.bellenor.tt.cg.an.lib.utils.FileUtils;
import com.bellenor.tt.cg.an.lib.utils.LogUtils;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.ws.cg.CgwsEzrTtData;

public class ProductsDb {
	private final Context context;
	private final GlobalContext gct;

	/**
	 * Passes this instance as the lock, which ties file access to the same monitor as the
	 * synchronized accessors.
	 */
	private final FileUtils.FileObjsStaticInfo info = new FileUtils.FileObjsStaticInfo(getLock(), "ProductsDb.obj", 1, false);
	/**
	 * Starts at DEFAULT rather than null, so callers get a value even if nothing is loaded.
	 */
	private CgwsEzrTtData.CgwsEzProductsInfo productsInfo = CgwsEzrTtData.CgwsEzProductsInfo.DEFAULT;
	
	/**
	 * readObjects and writeObjects must stay symmetric: each handles exactly the single
	 * productsInfo object, so any field added to one side must be added to the other.
	 */
	private final FileUtils.FileObjsCallback fileObjsCallback = new FileUtils.FileObjsCallback() {
		@Override
		public void setDefaults() {
			productsInfo = CgwsEzrTtData.CgwsEzProductsInfo.DEFAULT;
		}
		@Override
		public void readObjects(ApiDataIO.ApiDataInput in) {
			productsInfo = in.readObject(CgwsEzrTtData.CgwsEzProductsInfo.CREATOR);
		}
		@Override
		public void writeObjects(ApiDataIO.ApiDataOutput out) {
			out.write(productsInfo, 0);
		}
	};
	
	
	public ProductsDb(GlobalContext gct) {
		this.context = gct.getAndroidContext();
		this.gct = gct;
		// Loading runs in the constructor, before any accessor can be called on this instance.
		FileUtils.readObjsFromFile(context, info, fileObjsCallback);
	}

	private void flushAsync() {
		FileUtils.writeObjsToFileAsync(context, info, fileObjsCallback);
	}
	
	public Object getLock() {
		return this;
	}

	public synchronized CgwsEzrTtData.CgwsEzProductsInfo getProductsInfo() {
		// Logs only whether the value is DEFAULT, not its contents.
		LogUtils.d(ProductsDb.class.getSimpleName(), "getProductsInfo: info " + (EqualsUtils.equalsCheckNull(productsInfo, CgwsEzrTtData.CgwsEzProductsInfo.DEFAULT) ? "==" : "!=") + " DEFAULT");
		return productsInfo;
	}

	public synchronized void setProductsInfo(CgwsEzrTtData.CgwsEzProductsInfo productsInfo) {
		// Setting a value equal to the current one does nothing: no broadcast and no write.
		if (!EqualsUtils.equalsCheckNull(this.productsInfo, productsInfo)) {
			this.productsInfo = productsInfo;
			LogUtils.d(ProductsDb.class.getSimpleName(), "setProductsInfo: info " + (EqualsUtils.equalsCheckNull(productsInfo, CgwsEzrTtData.CgwsEzProductsInfo.DEFAULT) ? "==" : "!=") + " DEFAULT");
			// The field is already assigned here, so a receiver that calls getProductsInfo on this
			// broadcast sees the new value.
			OnProductsDbChangedReceiver.sendBroadcast(context);
			
			flushAsync();
		}
	}
	
	
	public static abstract class OnProductsDbChangedReceiver extends BaseBroadcastReceivers.BaseLocalReceiverProt {
		private static final String ACTION = OnProductsDbChangedReceiver.class.getName() + ".ACTION";
		
		public OnProductsDbChangedReceiver() {
			super(ACTION);
		}

		public static void sendBroadcast(Context context) {
			Intent intent = new Intent(ACTION);
			sendBroadcast(context, intent);
		}
		
		/**
		 * With fireNow, the callback also runs immediately after a successful registration, so the
		 * caller can read the current state without waiting for the next change; if registration
		 * fails, it doesn't run.
		 */
		public boolean register(Context context, boolean fireNow) {
			boolean ret = super.register(context);
			if (ret && fireNow) onProductsDbChanged();
			return ret;
		}
		
		@Override
		public void onReceiveRegistered(Context context, Intent intent) {
			onProductsDbChanged();
		}
		
		public abstract void onProductsDbChanged();
	}
}
