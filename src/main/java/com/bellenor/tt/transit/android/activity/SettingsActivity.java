/*
 * Shows the settings from R.xml.settings, with each summary taken from SharedPrefDb. Both change
 * listeners return false and store the value themselves. A language change ends the screen at
 * once, while an auto-update change refreshes the summary in place.
 */
package com.bellenor.tt.transit.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.SharedPrefDb;

/**
 * The preferences SharedPrefDb reads. A new language closes the screen with RESULT_OK, so the
 * caller restarts in it.
 */
public class SettingsActivity extends SherlockPreferenceActivity {

	private SharedPrefDb prefDb;

	public static Intent createIntent(Context context) {
		return new Intent(context, SettingsActivity.class);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		prefDb = GlobalContext.get(this).getSharedPrefDb();
		// The locale setup runs before super.onCreate and before the preferences are inflated, so
		// both of those come after it.
		prefDb.setupLocale(this);
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		addPreferencesFromResource(R.xml.settings);

		Preference language = findPreference(getString(R.string.pref_language_key));
		language.setSummary(prefDb.getLanguageText());
		language.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The new value is handed to prefDb; returning false stops the preference from
				// storing it as well.
				prefDb.setLanguage((String)newValue);
				// RESULT_OK tells the caller that the language changed; the summary is not updated
				// because the screen closes.
				setResult(RESULT_OK);
				finish();
				return false;
			}
		});

		Preference autoUpdates = findPreference(getString(R.string.pref_auto_updates_key));
		autoUpdates.setSummary(prefDb.getAutoUpdatesText());
		autoUpdates.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// stored here, so that the summary reads the new value
				((ListPreference)preference).setValue((String)newValue);
				preference.setSummary(prefDb.getAutoUpdatesText());
				// False keeps the preference from storing the value a second time, since setValue
				// already did.
				return false;
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Finishing from the up button sets no result.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
