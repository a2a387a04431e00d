package com.rallevex.mymedical;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reloads the tests on broadcast receipt while the fragment is attached.
 * 
 */
final class TestsUpdateReceiver extends BroadcastReceiver {

    final TestsSummaryFragment fragment;

    TestsUpdateReceiver(TestsSummaryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // getActivity is null while the fragment is detached, and the reload is skipped then.
        if (fragment.getActivity() != null) {
            fragment.reloadTests();
        }
    }
    
}
