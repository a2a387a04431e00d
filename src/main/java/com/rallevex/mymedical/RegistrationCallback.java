/*
 * Records the registration outcome. A failed request sets the needs-update preference to true and
 * a successful one clears it, and the change is committed synchronously.
 */
package com.rallevex.mymedical;

final class RegistrationCallback implements RequestResultListener {
    final RegisterPreference preference;

    RegistrationCallback ( RegisterPreference preference ) {
        super( );
        this.preference = preference;
    }

    @Override
    public final void onResult ( boolean result , String errorMsg ) {
        preference.getEditor( ).putBoolean( "pref_key_registration_needs_update" ,
                ! result ).commit( );
    }
}
