package com.rallevex.mymedical;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.Preference;

final class RegistrationPreferenceListener implements Preference.OnPreferenceChangeListener {
    final SettingsActivity activity;

    RegistrationPreferenceListener ( SettingsActivity activity ) {
        super( );
        this.activity = activity;
    }

    @Override
    public final boolean onPreferenceChange ( Preference preference , Object newValue ) {
        boolean b = true;

        // interpret null value as unchecking the box
        if ( newValue == null ) { b = false; }
        else {

            // get the shared preferences object
            SharedPreferences sp;
            sp = preference.getSharedPreferences( );

            // flag the registration for update if an email address has already been set
            if ( sp.getString( "pref_key_register_email" , "" ).length( ) > 0 ) {
                sp.edit( ).putBoolean(
                        "pref_key_registration_needs_update" , true )
                        .commit( );
            } else {
                // otherwise launch dialog to obtain email address
                AlertDialog.Builder builder = new AlertDialog.Builder( activity );
                builder.setTitle( R.string.register_my_medical );
                builder.setMessage( R.string.why_register );
                builder.setNegativeButton( R.string.not_now , null );
                builder.setPositiveButton( R.string.register , new RegisterDialogListener( this ) );
                builder.show( );
            }
        }

        return b;
    }
}
