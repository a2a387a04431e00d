/*
 * Broadcast receiver that refreshes the summary fragment's list when records change. It tells the
 * list adapter, which must be a RecordSummaryAdapter, that its data set changed.
 */
package com.rallevex.mymedical;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class RecordsChangedReceiver extends BroadcastReceiver {
    final RecordSummaryFragment fragment;

    RecordsChangedReceiver ( RecordSummaryFragment fragment ) {
        super( );
        this.fragment = fragment;
    }

    @Override
    public final void onReceive ( Context context , Intent intent ) {
        ( ( RecordSummaryAdapter ) fragment.getListAdapter( ) ).notifyDataSetChanged( );
    }
}
