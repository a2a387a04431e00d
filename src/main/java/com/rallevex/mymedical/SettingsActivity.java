/*
 * Builds the settings screen from XML, adds a privacy checkbox for each record source, fills the
 * calendar choice from the device's calendars, and keeps the summaries of list preferences in step
 * through change listeners. onStart and onStop report visibility to PasswordLockActivity, and
 * onStart closes the screen at once if the app is locked.
 */
package com.rallevex.mymedical;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.provider.CalendarContract.Calendars;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends SherlockPreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		
		// general settings
		addPreferencesFromResource(R.xml.preferences);
		
		// The generated privacy checkboxes are added to this category from the XML.
		PreferenceCategory privateContent = (PreferenceCategory)findPreference("pref_key_private_content");
		
		// add the private category
		findPreference("pref_key_all_private").setOnPreferenceChangeListener(new PrivacyToggleListener(this));

		for (RecordSource source : RecordSource.values()) {
			// Keys follow the source index, so a source with index 3 is stored as
			// pref_key_privacy_3.
			String key = "pref_key_privacy_" + source.getIndex();

			CheckBoxPreference preference = new CheckBoxPreference(this);
			preference.setKey(key);
			preference.setTitle(source.getTitle());
			// Only general information and emergency contacts start out checked, and a default
			// does not apply to a key that already has a stored value.
			preference.setDefaultValue(source == RecordSource.GENERAL_INFORMATION || source == RecordSource.EMERGENCY_CONTACTS);
			privateContent.addPreference(preference);
		}

		loadCalendars();

		// require password settings
		ListPreference requirePasswordDelayPreference = (ListPreference)findPreference("pref_lock_delay_seconds");
		// getEntry is null when the stored value matches no entry, which leaves the summary empty.
		setRequirePasswordSummary(requirePasswordDelayPreference, (String)requirePasswordDelayPreference.getEntry());
		requirePasswordDelayPreference.setOnPreferenceChangeListener(new ListPreferenceListener(this, requirePasswordDelayPreference));

		// password change
		findPreference("pref_key_password").setOnPreferenceChangeListener(new RegistrationPreferenceListener(this));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    // The action bar's home button closes the screen.
	    case android.R.id.home:
	        // app icon in action bar clicked
	        finish();
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}

	@SuppressLint("NewApi")
	private void loadCalendars() {
		// The calendar provider exists from Ice Cream Sandwich on, and on older versions the list
		// keeps what the XML defines.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			List<CharSequence> entries = new ArrayList<CharSequence>();
			List<CharSequence> entryValues = new ArrayList<CharSequence>();
			// The first choice is none, paired with the default calendar id value, so it comes
			// before any calendar.
			entries.add(ResourceUtils.getString(R.string.none));
			entryValues.add(ResourceUtils.getString(R.string.pref_calendar_id_default));
			String args[] = {Calendars._ID, Calendars.CALENDAR_DISPLAY_NAME};
			// Rows come sorted by display name.
			Cursor cursor = getContentResolver().query(Calendars.CONTENT_URI, args, null, null, Calendars.CALENDAR_DISPLAY_NAME);

			if (cursor != null) {
				while (cursor.moveToNext()) {
					long id = cursor.getLong(0);
					String name = cursor.getString(1);

					// A calendar without a name is skipped together with its id, so the two lists
					// stay the same length and aligned.
					if (name != null) {
						entries.add(name);
						entryValues.add(String.valueOf(id));
					}
				}

				cursor.close();

				// The list is only replaced when the query returned a cursor.
				ListPreference calendarPreference = (ListPreference)findPreference("pref_calendar_id");
				calendarPreference.setEntries(entries.toArray(new CharSequence[0]));
				calendarPreference.setEntryValues(entryValues.toArray(new CharSequence[0]));
				calendarPreference.setSummary(calendarPreference.getEntry());
				calendarPreference.setOnPreferenceChangeListener(new ListSummaryListener(this, calendarPreference));
			}
		}
	}

	/**
	 * A null value clears the summary; otherwise the chosen delay text is placed into the
	 * require-password sentence.
	 */
	static void setRequirePasswordSummary(ListPreference listPreference, String value) {
		listPreference.setSummary(value != null ? ResourceUtils.getResources().getString(R.string.require_password_after_time, value) : null);
	}

	@Override
	public void onStart() {
		super.onStart();

		// finish() does not end this method, so the active count below is still incremented when
		// the screen closes at once.
		if (PasswordLockActivity.isLocked(this)) {
			finish();
		}

		PasswordLockActivity.incrementActiveCount();
		com.google.a.a.a.p.a((Context) this).a(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Each stop pairs with the increment made in onStart.
		PasswordLockActivity.recordBackground();

		com.google.a.a.a.p.a((Context) this).a();
	}

}
