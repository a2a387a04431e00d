package com.rallevex.mymedical;

import android.content.DialogInterface;

final class RegisterDialogListener implements DialogInterface.OnClickListener {
    final RegistrationPreferenceListener parent;

    /**
     * Shows registration dialog when the user responds positively to the registration prompt.
     * 
     * @param parent
     *            the listener that created this event handler
     */
    RegisterDialogListener ( RegistrationPreferenceListener parent ) {
        super( );
        this.parent = parent;
    }

    @Override
    public final void onClick ( DialogInterface dialog , int which ) {
        // reveal and prompt user to enter email address
        ( ( RegisterPreference ) parent.activity.findPreference( "pref_key_register_email" ) )
                .showDialog( null );
    }
}
