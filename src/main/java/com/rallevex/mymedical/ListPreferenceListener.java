package com.rallevex.mymedical;

import android.preference.ListPreference;
import android.preference.Preference;

final class ListPreferenceListener implements Preference.OnPreferenceChangeListener {
    final SettingsActivity activity;
    private final ListPreference preference;

    /**
     * Fires an event handler when a list preference is changed.
     * 
     * @param activity
     *            the activity that created this listener
     */
    ListPreferenceListener ( SettingsActivity activity , ListPreference preference ) {
        super( );
        this.activity = activity;
        this.preference = preference;
    }

    @Override
    public final boolean onPreferenceChange ( Preference preference , Object newValue ) {
        String stringValue = ( String ) newValue;

        // Set the summary to reflect the new value.
        int indexOfNewValue = this.preference.findIndexOfValue( stringValue );
        String description = null;
        if ( indexOfNewValue >= 0 ) {
            description = this.preference
                    .getEntries( )[indexOfNewValue].toString( );
        }

        SettingsActivity.setRequirePasswordSummary( this.preference , description );

        return true;
    }
}
