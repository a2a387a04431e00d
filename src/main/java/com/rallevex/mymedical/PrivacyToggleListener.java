/*
 * Applies one privacy toggle to every record source. It sets each checkbox keyed
 * "pref_key_privacy_" plus the source's index, e.g. "pref_key_privacy_15" for TESTS, to the new
 * value.
 */
package com.rallevex.mymedical;

import android.preference.CheckBoxPreference;
import android.preference.Preference;

final class PrivacyToggleListener implements Preference.OnPreferenceChangeListener {
  final SettingsActivity activity;
  PrivacyToggleListener(SettingsActivity activity) {
    this.activity = activity;
  }

  @Override
  public final boolean onPreferenceChange(Preference preference,
      Object newValue) {
    for (RecordSource recordSource : RecordSource.values()) {
      ((CheckBoxPreference) activity.findPreference(
          "pref_key_privacy_" +
          recordSource.getIndex()))
        .setChecked((Boolean) newValue);
    }
    // Accepts the change so the toggle itself stores the new value.
    return true;
  }
}
