/*
 * Broadcast receivers that track their own registration, so register and unregister can follow
 * paired lifecycle callbacks without failing on repeated calls. The local receivers go through
 * LocalBroadcastManager and stay inside the process; the minute-change receivers register with the
 * Context for system time broadcasts. A subclass supplies one callback: onReceiveRegistered,
 * onMinuteChange or onMinuteChangeOrConnected.
 */
package com.bellenor.tt.cg.an.lib.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

public class BaseBroadcastReceivers {

	/**
	 * Receives the in-process broadcasts of one action. Registering twice or unregistering an
	 * unregistered receiver does nothing; register tells whether it registered.
	 */
	public static abstract class BaseLocalReceiver extends BroadcastReceiver {
		private final String action;
		/**
		 * Kept in step with the manager by register and unregister.
		 */
		private boolean registered = false;

		public BaseLocalReceiver(String action) {
			this.action = action;
		}

		public boolean register(Context context) {
			if (registered) return false;
			LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(action));
			registered = true;
			return true;
		}

		public void unregister(Context context) {
			if (registered) {
				LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
				registered = false;
			}
		}

		protected boolean isRegistered() {
			return registered;
		}

		/**
		 * Reaches every local receiver whose filter matches the intent, not just instances of this
		 * class.
		 */
		public static void sendBroadcast(Context context, Intent intent) {
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Delivered even after unregister; BaseLocalReceiverProt adds that check.
			onReceiveRegistered(context, intent);
		}

		public abstract void onReceiveRegistered(Context context, Intent intent);
	}

	/**
	 * Also drops a broadcast delivered after unregister (one already queued when it was called).
	 */
	public static abstract class BaseLocalReceiverProt extends BaseLocalReceiver {
		public BaseLocalReceiverProt(String action) {
			super(action);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (isRegistered()) onReceiveRegistered(context, intent);
		}
	}

	/**
	 * Calls onMinuteChange each minute and when the clock or time zone is changed; with fireNow,
	 * also at once on registering.
	 */
	public static abstract class OnMinuteChangeReceiver extends BroadcastReceiver {
		private boolean registered = false;

		/**
		 * Registered on the given Context, so unregister must be given the same one. fireNow runs
		 * only after registering, so no tick is missed between the first call and the broadcasts.
		 */
		public boolean register(Context context, boolean fireNow) {
			if (registered) return false;
			context.registerReceiver(this, createIntentFilter());
			registered = true;
			if (fireNow) onMinuteChange();
			return true;
		}

		public void unregister(Context context) {
			if (registered) {
				context.unregisterReceiver(this);
				registered = false;
			}
		}

		protected IntentFilter createIntentFilter() {
			// The platform sends TIME_TICK once a minute, and only to receivers registered in
			// code, which is why register uses registerReceiver.
			IntentFilter ret = new IntentFilter(Intent.ACTION_TIME_TICK);
			ret.addAction(Intent.ACTION_TIME_CHANGED);
			ret.addAction(Intent.ACTION_TIMEZONE_CHANGED);
			return ret;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Drops a tick that was already queued when unregister ran.
			if (registered) onMinuteChange();
		}

		public abstract void onMinuteChange();
	}

	/**
	 * As OnMinuteChangeReceiver, and also (with false) when a network connection comes up.
	 */
	public static abstract class OnMinuteChangeOrConnectedReceiver extends OnMinuteChangeReceiver {
		@Override
		protected IntentFilter createIntentFilter() {
			IntentFilter ret = super.createIntentFilter();
			ret.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			return ret;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				// CONNECTIVITY_ACTION is sticky, so registering delivers the last one at once;
				// isInitialStickyBroadcast skips it. EXTRA_NO_CONNECTIVITY true means the
				// connection was lost, so only events with a connection call back.
				if (!isInitialStickyBroadcast() && !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false))
					onMinuteChangeOrConnected(false);
			}
			else super.onReceive(context, intent);
		}

		@Override
		public void onMinuteChange() {
			// Minute events pass true and connection events false, so one callback can tell them
			// apart.
			onMinuteChangeOrConnected(true);
		}

		public abstract void onMinuteChangeOrConnected(boolean minuteChange);
	}
}
