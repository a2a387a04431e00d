package com.rallevex.mymedical;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles request to refresh the header display. If the refresh request names the summary
 * fragment class as its sender then nothing will be done.
 */
final class UpdateReceiver extends BroadcastReceiver {
    final RecordSummaryFragment summaryFragment;

    UpdateReceiver ( RecordSummaryFragment summaryFragment ) {
        super( );
        this.summaryFragment = summaryFragment;
    }

    @Override
    public final void onReceive ( Context context , Intent intent ) {
        boolean updateRecord = true;
        if ( RecordSummaryFragment.class.getName( ).equals( intent.getExtras( ).getString(
                "com.rallevex.mymedical.extra.classname" ) ) ) {
            updateRecord = false;
        }

        if ( updateRecord ) {
            summaryFragment.refreshHeader( );
        }
    }
}
