/*
 * Reloads the records list fragment whenever a broadcast arrives, whatever the intent carries.
 */
package com.rallevex.mymedical;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles request to reload the record list.
 */
final class RecordsReloadReceiver extends BroadcastReceiver {
    final RecordsListFragment fragment;

    RecordsReloadReceiver ( RecordsListFragment fragment ) {
        super( );
        this.fragment = fragment;
    }

    @Override
    public final void onReceive ( Context context , Intent intent ) {
        // The context and intent are unused, so every delivered broadcast triggers a full reload.
        fragment.loadRecords( );
    }
}
