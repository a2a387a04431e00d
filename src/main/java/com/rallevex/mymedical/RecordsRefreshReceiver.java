/*
 * Broadcast receiver that asks the records list fragment to open the first record on any intent it
 * receives. The intent's contents are ignored.
 */
package com.rallevex.mymedical;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class RecordsRefreshReceiver extends BroadcastReceiver {
    final RecordsListFragment fragment;

    RecordsRefreshReceiver ( RecordsListFragment fragment ) {
        super( );
        this.fragment = fragment;
    }

    @Override
    public final void onReceive ( Context context , Intent intent ) {
        fragment.openFirstRecord( );
    }
}
