/*
 * Handles a click on the add-record control. When the password lock reports the app as locked, it
 * opens the authentication screen for a result through the fragment, so the result returns there.
 * Otherwise it asks the fragment to confirm creating a record.
 */
package com.rallevex.mymedical;

import android.content.Intent;
import android.view.View;

final class AddRecordClickListener implements View.OnClickListener {
    final RecordsListFragment fragment;

    AddRecordClickListener ( RecordsListFragment fragment ) {
        super( );
        this.fragment = fragment;
    }

    @Override
    public final void onClick ( View v ) {
        // decide whether to show password authentication dialog
        if ( PasswordLockActivity.isLocked( fragment.getActivity( ) ) ) {
            Intent intent = new Intent( fragment.getActivity( ) , AuthenticationActivity.class );
            fragment.startActivityForResult( intent , 0 );
        } else {
            fragment.confirmCreateRecord( );
        }
    }
}
