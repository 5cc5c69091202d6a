/*
 * Caches user settings from the default SharedPreferences in fields and serves them through
 * synchronized getters. reload fills every field at construction and again on any preference
 * change through the registered listener. The stored language string is also written by
 * setLanguage and applied to an activity's resources by setupLocale. reload has one side effect:
 * while delays are disabled, it clears the shared delay cache. An auto-updates string that matches
 * none of the three known values makes reload throw.
 */
package com.bellenor.tt.transit.android.db;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;

import java.util.Locale;

public class SharedPrefDb {
	/**
	 * reload maps the stored auto-updates string to one of these three codes; any other stored
	 * string makes reload throw.
	 */
	public static final int AUTO_UPDATES_OFF = 0;
	public static final int AUTO_UPDATES_NOTIFICATIONS = 1;
	public static final int AUTO_UPDATES_ON_WIFI = 2;
	
	/**
	 * Held in a field because SharedPreferences doesn't keep a strong reference to registered
	 * listeners. It reloads every field for any changed key, not only the one that changed.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			reload();
		}
	};

	private final GlobalContext gct;
	private final Context context;
	private final SharedPreferences pref;
	
	private String language;
	private int autoUpdatesMode;
	private boolean googleAcEnabled;
	private boolean delaysEnabled;
	private boolean googleTransfersEnabled;
	private boolean mapInHeader;
	
	public SharedPrefDb(GlobalContext gct) {
		this.gct = gct;
		this.context = gct.getAndroidContext();
		this.pref = PreferenceManager.getDefaultSharedPreferences(context);
		// reload runs before registration, so the fields are filled before any change callback can
		// arrive.
		this.reload();
	
		this.pref.registerOnSharedPreferenceChangeListener(listener);
	}
	
	public synchronized int getAutoUpdatesMode() {
		return autoUpdatesMode;
	}
	
	public synchronized boolean getGoogleAcEnabled() {
		return googleAcEnabled;
	}
	
	public synchronized boolean getDelaysEnabled() {
		return delaysEnabled;
	}
	
	public synchronized boolean getGoogleTransfersEnabled() {
		return googleTransfersEnabled;
	}
	
	public synchronized boolean getMapInHeader() {
		return mapInHeader;
	}
	
	/**
	 * If language equals the default value, the system default locale is used. Otherwise the
	 * current country is kept: for example, language "de" with an old locale of country "AT" gives
	 * de_AT. The activity's Configuration is changed in place and then pushed back through
	 * updateConfiguration.
	 */
	public synchronized void setupLocale(Activity activity) {
		String def = context.getString(R.string.pref_language_def_value);

		Resources res = activity.getResources();
		Locale oldLocale = res.getConfiguration().locale;
		Locale locale = (language.equals(def)) 
				? Locale.getDefault() 
				: ((oldLocale != null)
					? new Locale(language, oldLocale.getCountry())
					: new Locale(language)
					);
		res.getConfiguration().locale = locale;
		res.updateConfiguration(res.getConfiguration(), res.getDisplayMetrics());
	}
	
	/**
	 * Reads the preference directly rather than the cached field. It maps the value to its display
	 * text by index, because values[i] pairs with entries[i] in the two arrays. It throws if the
	 * stored value isn't in the values array.
	 */
	public synchronized CharSequence getLanguageText() {
		String value = pref.getString(
				context.getString(R.string.pref_language_key), 
				context.getString(R.string.pref_language_def_value));
		
		String[] values = context.getResources().getStringArray(R.array.pref_language_values);
		CharSequence[] entries = context.getResources().getTextArray(R.array.pref_language_entries);
		
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(value))
				return entries[i];
		}
		
		throw new RuntimeException("Not found");
	}
	
	/**
	 * Works the same way as getLanguageText, using the auto-updates arrays.
	 */
	public synchronized CharSequence getAutoUpdatesText() {
		String value = pref.getString(
				context.getString(R.string.pref_auto_updates_key), 
				context.getString(R.string.pref_auto_updates_def_value));
		
		String[] values = context.getResources().getStringArray(R.array.pref_auto_updates_values);
		CharSequence[] entries = context.getResources().getTextArray(R.array.pref_auto_updates_entries);
		
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(value))
				return entries[i];
		}
		
		throw new RuntimeException("Not found");
	}
	
	public synchronized void setLanguage(String value) {
		language = value;
		// commit writes synchronously. The change also reaches the registered listener, which
		// reloads all fields from the value just stored.
		pref.edit().putString(context.getString(R.string.pref_language_key), value).commit();
	}
	
	private synchronized void reload() {
		language = pref.getString(
				context.getString(R.string.pref_language_key), 
				context.getString(R.string.pref_language_def_value));
		String autoUpdateModeStr = pref.getString(
				context.getString(R.string.pref_auto_updates_key), 
				context.getString(R.string.pref_auto_updates_def_value));
		// Each stored string is compared with the resource values. With no match, the exception
		// propagates out of the constructor or the preference listener.
		if (autoUpdateModeStr.equals(context.getString(R.string.pref_auto_updates_value_off))) {
			autoUpdatesMode = AUTO_UPDATES_OFF;
		} else if (autoUpdateModeStr.equals(context.getString(R.string.pref_auto_updates_value_notifications))) {
			autoUpdatesMode = AUTO_UPDATES_NOTIFICATIONS;
		} else if (autoUpdateModeStr.equals(context.getString(R.string.pref_auto_updates_value_on_wifi))) {
			autoUpdatesMode = AUTO_UPDATES_ON_WIFI;
		} else {
			throw new RuntimeException("Not implemented");
		}
		googleAcEnabled = pref.getBoolean(context.getString(R.string.pref_google_ac_key), context.getResources().getBoolean(R.bool.pref_google_ac_def_value));
		delaysEnabled = pref.getBoolean(context.getString(R.string.pref_delays_key), context.getResources().getBoolean(R.bool.pref_delays_def_value));
		googleTransfersEnabled = pref.getBoolean(context.getString(R.string.pref_google_transfers_key), context.getResources().getBoolean(R.bool.pref_google_transfers_def_value));
		mapInHeader = pref.getBoolean(context.getString(R.string.pref_map_in_header_key), context.getResources().getBoolean(R.bool.pref_map_in_header_def_value));
		
		// The cache is cleared on every reload while delays are off, not only when the setting is
		// switched.
		if (!delaysEnabled) {
			gct.getDelayInfoCache().clear();
		}
	}
}
