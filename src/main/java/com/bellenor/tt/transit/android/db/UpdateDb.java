/*
 * Decides when to check for timetable updates and tracks which ones are pending. Three values are
 * kept in a file: the last check time, the pending identifiers and whether the notification is
 * still fresh; they are loaded in the constructor and written asynchronously after changes. A
 * repeating alarm, the boot receiver, a Wi-Fi receiver and the preference listener all call
 * checkVersions, which starts DownloaderService once enough time has passed or when updates are
 * waiting and Wi-Fi is up. New results arrive through setPendingUpdateIdents or
 * removePendingUpdateIdent and pass through setupState. setupState switches the Wi-Fi receiver
 * component and posts or cancels the notification according to the auto-updates mode. The
 * up-to-date, out-of-date and postponed state isn't stored: getState derives it from the pending
 * list and the Wi-Fi receiver's enabled setting.
 */
package com.bellenor.tt.transit.android.db;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.bellenor.tt.cg.an.lib.base.ApiDataIO;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.bellenor.tt.cg.an.lib.utils.FileUtils;
import com.bellenor.tt.cg.an.lib.utils.LogUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.service.DownloaderService;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;

public class UpdateDb {
	private static final String TAG = UpdateDb.class.getSimpleName();
	
	/**
	 * Derived by getState, and used only for comparisons and logging.
	 */
	public static final int STATE_UP_TO_DATE = 0;
	public static final int STATE_OUT_OF_DATE = 1;
	public static final int STATE_OUT_OF_DATE_POSTPONED = 2;
	
	/**
	 * Intervals in milliseconds: 30 minutes minimum between checks, 12 hours alarm repeat, 1
	 * minute to the first alarm after boot, 24 hours for a postponement, and 2 days beyond which
	 * the distance to the last check forces a check in either direction.
	 */
	private static final long INTERVAL_MIN = 1000*60*30;
	private static final long INTERVAL_NORMAL = 1000*60*60*12;
	private static final long INTERVAL_BOOT = 1000*60;
	private static final long INTERVAL_POSTPONE = 1000*60*60*24;
	private static final long INTERVAL_MAX = 1000*60*60*24*2;
	
	private final GlobalContext gct;
	private final Context context;
	private final ComponentName bootReceiverComponentName;
	private final ComponentName wifiReceiverComponentName;
	
	private final AlarmManager alarmManager;
	private final ConnectivityManager connManager;
	private final NotificationManager notifManager;
	/**
	 * Built once with request code 0 and reused, so the same PendingIntent both sets and cancels
	 * the alarm.
	 */
	private final PendingIntent pendindIntentAlarm;
	private final Notification notification;
	
	private final FileUtils.FileObjsStaticInfo info  = new FileUtils.FileObjsStaticInfo(getLock(), "UpdateDb.obj", 1, false);
	/**
	 * A value of 0 makes the elapsed interval huge, so the next checkVersions call always starts
	 * the service.
	 */
	private long lastCheckVersionsTimeStamp = 0;
	private ImmutableList<String> pendingUpdateIdents = ImmutableList.of();
	/**
	 * True from the arrival of a new identifier until the notification is clicked or cleared, or
	 * until the pending list becomes empty.
	 */
	private boolean updatesNotifFresh = false;
	
	
	
	/**
	 * The read order (long, strings, boolean) must match the write order exactly, or persisted
	 * files will be misread.
	 */
	private final FileUtils.FileObjsCallback fileObjsCallback = new FileUtils.FileObjsCallback() {
		@Override
		public void setDefaults() {
			lastCheckVersionsTimeStamp = 0;
			pendingUpdateIdents = ImmutableList.of();
			updatesNotifFresh = false;
		}
		@Override
		public void readObjects(ApiDataIO.ApiDataInput in) {
			lastCheckVersionsTimeStamp = in.readLong();
			pendingUpdateIdents = in.readStrings();
			updatesNotifFresh = in.readBoolean();
		}
		@Override
		public void writeObjects(ApiDataIO.ApiDataOutput out) {
			out.write(lastCheckVersionsTimeStamp);
			out.writeStrings(pendingUpdateIdents);
			out.write(updatesNotifFresh);
		}
	};
	
	
	private final SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Only the auto-updates key matters here. Posting defers the work until all listeners
			// for this change have returned, so SharedPrefDb's listener has already reloaded the
			// mode read below.
			if (key.equals(context.getString(R.string.pref_auto_updates_key))) {
				Handler handler = new Handler();

				handler.post(new Runnable() {
					@Override
					public void run() {
						int mode = gct.getSharedPrefDb().getAutoUpdatesMode();
						PackageManager pm = context.getPackageManager();
						// In off mode the boot receiver is disabled; otherwise it goes back to its
						// manifest default. The Wi-Fi receiver is enabled only in on-Wi-Fi mode
						// while updates are pending.
						pm.setComponentEnabledSetting(bootReceiverComponentName, (mode == SharedPrefDb.AUTO_UPDATES_OFF) 
								? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
						pm.setComponentEnabledSetting(wifiReceiverComponentName, (mode == SharedPrefDb.AUTO_UPDATES_ON_WIFI && pendingUpdateIdents.size() > 0) 
								? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);

						if (mode == SharedPrefDb.AUTO_UPDATES_OFF) {
							clearAlarm();
						} else {
							// Resetting the timestamp to 0 makes checkVersions pass its interval
							// test, so switching updates on triggers an immediate check.
							lastCheckVersionsTimeStamp = 0;
							flushAsync();
							checkVersions("onSharedPreferenceChangeListener");
							setupAlarm(INTERVAL_NORMAL);
						}
					}
				});
			}
		}
	};
	
	
	
	
	
	public UpdateDb(GlobalContext gct) {
		this.gct = gct;
		this.context = gct.getAndroidContext();
		this.bootReceiverComponentName = new ComponentName(context, OnBootReceiver.class);
		this.wifiReceiverComponentName = new ComponentName(context, OnWifiConnectionChangedReceiver.class);

		alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		notifManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The alarm fires OnAlarmReceiver, which calls checkVersions.
		pendindIntentAlarm = PendingIntent.getBroadcast(context, 0, new Intent(context, OnAlarmReceiver.class), 0);
		
		// One notification is built once and reused for every notify call. Its delete intent sends
		// a swipe-away to OnUpdateNotifClearedReceiver, which marks the notification as seen.
		notification = (new NotificationCompat.Builder(context))
				.setSmallIcon(R.drawable.stat_sys_updates_available)
				.setTicker(context.getString(R.string.notif_update_avail_ticker))
				.setContentTitle(context.getString(R.string.notif_update_avail_title))
				.setContentText(context.getString(R.string.notif_update_avail_subtitle))
				.setContentIntent(gct.createPendingIntentTtManagerActivity(2))
				.setDeleteIntent(PendingIntent.getBroadcast(context, 0, OnUpdateNotifClearedReceiver.createIntent(context), PendingIntent.FLAG_UPDATE_CURRENT))
				.setOnlyAlertOnce(true)
				.setAutoCancel(true)
				.build()
				;

		// State is loaded before the listener is registered, so the listener never runs against
		// default values.
		FileUtils.readObjsFromFile(context, info, fileObjsCallback);

		PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
	}
	
	private void flushAsync() {
		FileUtils.writeObjsToFileAsync(context, info, fileObjsCallback);
	}
	
	public synchronized ImmutableList<String> getPendingUpdateIdents() {
		return pendingUpdateIdents;
	}
	
	public synchronized boolean getUpdatesNotifFresh() {
		return updatesNotifFresh;
	}
	
	public synchronized void setPendingUpdateIdents(ImmutableList<String> pendingUpdateIdents) {
		LogUtils.d(TAG, "setPendingUpdateIdents: pendingUpdateIdents.size() = " + pendingUpdateIdents.size());
		// A full list from a check also stamps the current time as the last check time.
		setupState(System.currentTimeMillis(), pendingUpdateIdents);
	}
	
	/**
	 * Keeps the existing timestamp, so only the list changes. An identifier that isn't pending is
	 * ignored.
	 */
	public synchronized void removePendingUpdateIdent(String ident) {
		LogUtils.d(TAG, "removePendingUpdateIdent: " + ident);
		if (pendingUpdateIdents.contains(ident)) {
			ArrayList<String> list = new ArrayList<String>(pendingUpdateIdents);
			list.remove(ident);
			setupState(lastCheckVersionsTimeStamp, ImmutableList.copyOf(list));
		}
	}
	
	/**
	 * Cancels the notification and persists the flag only when the notification was still fresh,
	 * so repeated calls do nothing.
	 */
	public synchronized void setUpdatesNotifClicked() {
		if (updatesNotifFresh) {
			updatesNotifFresh = false;
			notifManager.cancel(GlobalContext.NOTIF_UPDATES_AVAIL);
			flushAsync();
		}
	}
	
	public synchronized void setupOnBoot() {
		// After boot, the first alarm fires in one minute, then every 12 hours.
		setupAlarm(INTERVAL_BOOT);
	}
	
	public synchronized void checkVersions(String logOrigin) {
		// getNetworkInfo returns null on devices without Wi-Fi; that case counts as not connected.
		NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		checkVersions(logOrigin, (wifi != null && wifi.isConnectedOrConnecting()));
	}
	
	public synchronized void checkVersions(String logOrigin, boolean isWifiConnectedOrConnecting) {
		// A check starts when at least 30 minutes have passed, when the last check is more than 2
		// days away in either direction, or when updates are waiting and Wi-Fi is up. For example,
		// a check 10 minutes ago with state OUT_OF_DATE starts the service on Wi-Fi and is skipped
		// without it. The timestamp isn't updated here.
		long currInterval = System.currentTimeMillis() - lastCheckVersionsTimeStamp;
		int state = getState();
		LogUtils.d(TAG, "checkVersions called from: '" + logOrigin + "': currInterval = " + currInterval + 
				", state = " + getStateString(state) + ", isWifiConnectedOrConnecting = " + isWifiConnectedOrConnecting);
		if ((currInterval >= INTERVAL_MIN) || 
				(Math.abs(currInterval) > INTERVAL_MAX) ||
				(state == UpdateDb.STATE_OUT_OF_DATE && isWifiConnectedOrConnecting)) 
		{
			LogUtils.d(TAG, "checkTtVersions: starting service...");

			// Restarting the alarm pushes the next scheduled check 12 hours out from this one.
			setupAlarm(INTERVAL_NORMAL);
			DownloaderService.acquireWakeLock(context);
			// The Wi-Fi lock is taken only when updates are waiting to be downloaded over Wi-Fi.
			if (state == UpdateDb.STATE_OUT_OF_DATE)
				DownloaderService.acquireWifiLock(context);
			context.startService(DownloaderService.createIntent(context, new DownloaderService.DownloaderServiceParam(1, 
					ImmutableList.of(), 
					ImmutableList.of())));
		}
	}
	
	public synchronized void postponeUpdates() {
		LogUtils.d(TAG, "postponeUpdates: pendingUpdateIdents.size() = " + pendingUpdateIdents.size());
		// Does nothing when no updates are pending.
		if (pendingUpdateIdents.size() > 0) {
			// After this reset, getComponentEnabledSetting reports DEFAULT rather than ENABLED, so
			// getState reads POSTPONED while updates stay pending.
			context.getPackageManager().setComponentEnabledSetting(wifiReceiverComponentName, 
					PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);

			setupAlarm(INTERVAL_POSTPONE);
			// The timestamp becomes now + 24h - 30min, so currInterval is -23.5h. It reaches
			// INTERVAL_MIN exactly 24 hours from now, which matches the postponed alarm.
			lastCheckVersionsTimeStamp = System.currentTimeMillis() + INTERVAL_POSTPONE - INTERVAL_MIN; // posunut o postponed cas dopredu
			flushAsync();
			
			Toast.makeText(context, R.string.download_service_toast_updates_postponed, Toast.LENGTH_LONG).show();
		}
	}
	
	private Object getLock() {
		return this;
	}
	
	/**
	 * The state is re-derived on each call from the list and the component setting.
	 */
	private int getState() {
		int state;
		if (pendingUpdateIdents.size() == 0) {
			state = STATE_UP_TO_DATE;
		} else {
			int wifiReceiverState = context.getPackageManager().getComponentEnabledSetting(wifiReceiverComponentName);
			state = (wifiReceiverState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) ? STATE_OUT_OF_DATE : STATE_OUT_OF_DATE_POSTPONED;
		}
		return state;
	}
	
	private void setupState(long lastCheckVersionsTimeStamp, ImmutableList<String> pendingUpdateIdents) {
		// Does nothing unless the timestamp or the list items differ.
		if (this.lastCheckVersionsTimeStamp != lastCheckVersionsTimeStamp || 
				!EqualsUtils.itemsEqual(this.pendingUpdateIdents, pendingUpdateIdents)) 
		{
			int updatesMode = gct.getSharedPrefDb().getAutoUpdatesMode();
			int oldState = getState();
			// Uses the previous timestamp. abs makes a future timestamp set by postponeUpdates
			// count by its distance as well.
			boolean isLongAfterLastCheck = Math.abs(System.currentTimeMillis() - this.lastCheckVersionsTimeStamp) >= INTERVAL_POSTPONE;
			boolean anyNewIdent = false;
			// For example, an old list [a, b] and a new list [b] give false; a new list [b, c]
			// gives true.
			for (String ident : pendingUpdateIdents) {
				if (!this.pendingUpdateIdents.contains(ident)) { 
					anyNewIdent = true;
					break;
				}
			}
			
			// oldState, isLongAfterLastCheck and anyNewIdent are computed before these
			// assignments, because they compare against the previous values.
			this.lastCheckVersionsTimeStamp = lastCheckVersionsTimeStamp;
			// The Wi-Fi receiver is enabled only in on-Wi-Fi mode with pending updates, and then
			// only if the old state wasn't postponed, the previous check is a day or more old, or
			// a new identifier arrived. A postponement therefore holds until one of these occurs.
			this.pendingUpdateIdents = pendingUpdateIdents;
			
			// wifi receiver
			context.getPackageManager().setComponentEnabledSetting(wifiReceiverComponentName, (updatesMode == SharedPrefDb.AUTO_UPDATES_ON_WIFI && pendingUpdateIdents.size() > 0 
					&& ((oldState != UpdateDb.STATE_OUT_OF_DATE_POSTPONED) || isLongAfterLastCheck || anyNewIdent)) ? 
							PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DEFAULT , PackageManager.DONT_KILL_APP);
			// notification
			this.updatesNotifFresh = (pendingUpdateIdents.size() > 0 && (this.updatesNotifFresh || anyNewIdent));
			// The fresh flag survives while anything is pending and becomes true on a new
			// identifier. Only in notifications mode does a new identifier post the notification
			// and an empty list cancel it; a list that merely shrinks leaves the notification as
			// it is.
			if (updatesMode == SharedPrefDb.AUTO_UPDATES_NOTIFICATIONS) {
				if (anyNewIdent) {
					notifManager.notify(GlobalContext.NOTIF_UPDATES_AVAIL, notification);
				} else if (pendingUpdateIdents.size() == 0) {
					notifManager.cancel(GlobalContext.NOTIF_UPDATES_AVAIL);
				}
			}
			
			// Persists all three fields whenever the timestamp or the list changed.
			flushAsync();
		}
	}
	
	private void setupAlarm(long firstTriggerInterval) {
		// Clearing first leaves at most one alarm. In off mode, clearing is all this method does.
		clearAlarm();
		int mode = gct.getSharedPrefDb().getAutoUpdatesMode();
		if (mode != SharedPrefDb.AUTO_UPDATES_OFF) {
			LogUtils.d(TAG, "seting up alarm: firstTriggerInterval: " + firstTriggerInterval);
			// Inexact repeating on elapsed realtime with wakeup: first trigger after
			// firstTriggerInterval, then roughly every 12 hours, waking the device.
			alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime() + firstTriggerInterval,
					INTERVAL_NORMAL, 
					pendindIntentAlarm);
		}
	}
	
	private void clearAlarm() {
		// Any exception is logged and swallowed, so setupAlarm still goes on to schedule the new
		// alarm.
		try {
			alarmManager.cancel(pendindIntentAlarm);
		} catch (Exception ex) {
			Log.e(TAG, "alarmManager.cancel() thrown an exception", ex);
		}
	}
	
	/**
	 * Used only for log text; an unknown value throws.
	 */
	private static String getStateString(int value) {
		switch (value) {
			case STATE_UP_TO_DATE: return "STATE_UP_TO_DATE";
			case STATE_OUT_OF_DATE: return "STATE_OUT_OF_DATE";
			case STATE_OUT_OF_DATE_POSTPONED: return "STATE_OUT_OF_DATE_POSTPONED";
			default: throw new RuntimeException("Not implemented");
		}
	}
	
	
	/**
	 * Each alarm calls checkVersions, which still applies its own interval and Wi-Fi tests.
	 */
	public static class OnAlarmReceiver extends BroadcastReceiver {
		private static final String TAG = OnAlarmReceiver.class.getSimpleName();
		
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtils.d(TAG, "onReceive triggered");
			GlobalContext.get(context).getUpdateDb().checkVersions(TAG);
		}
	}

	/**
	 * The preference listener disables this component while auto updates are off.
	 */
	public static class OnBootReceiver extends BroadcastReceiver {
		private static final String TAG = OnBootReceiver.class.getSimpleName();
		
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtils.d(TAG, "onReceive triggered");
			GlobalContext.get(context).getUpdateDb().setupOnBoot();
		}
	}

	/**
	 * Enabled only by setupState or the preference listener while updates wait for Wi-Fi.
	 */
	public static class OnWifiConnectionChangedReceiver extends BroadcastReceiver {
		private static final String TAG = OnWifiConnectionChangedReceiver.class.getSimpleName();
		
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtils.d(TAG, "onReceive triggered");
			// Reacts only to a supplicant connection change that reports connected. It passes
			// true, so the Wi-Fi condition in checkVersions holds without asking
			// ConnectivityManager.
			if (intent != null && intent.getAction().equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
				if (intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false)) {
					GlobalContext.get(context).getUpdateDb().checkVersions(TAG, true);
				}
			}
		}
	}
	
	/**
	 * Target of the notification's delete intent; swiping the notification away counts as seeing
	 * it.
	 */
	static public class OnUpdateNotifClearedReceiver extends BroadcastReceiver {
		
		public static Intent createIntent(Context context) {
			return new Intent(context, OnUpdateNotifClearedReceiver.class);
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			GlobalContext.get(context).getUpdateDb().setUpdatesNotifClicked();
		}
	}
}
