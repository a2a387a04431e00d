/*
 * Keeps a list preference's summary in step with its newly chosen value by showing the label of
 * the matching entry.
 */
package com.rallevex.mymedical;

import android.preference.ListPreference;
import android.preference.Preference;

final class ListSummaryListener implements Preference.OnPreferenceChangeListener {
  private final ListPreference listPreference;
  final SettingsActivity activity;
  ListSummaryListener(SettingsActivity activity,
      ListPreference listPreference) {
    this.activity = activity;
    this.listPreference = listPreference;
  }

  @Override
  public final boolean onPreferenceChange(Preference preference,
      Object newValue) {
    String summary = null;
    // Matches the new value against the entry values; with no match the summary is set to null.
    // Returning true lets the preference store the value.
    int index = listPreference.findIndexOfValue((String) newValue);
    if (index >= 0) {
      summary = listPreference.getEntries()[index].toString();
    }
    listPreference.setSummary(summary);
    return true;
  }
}
