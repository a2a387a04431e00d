package com.rallevex.mymedical;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Refreshes the fragment's list when a broadcast names the same identity, compared with
 * TestIdentity.equals.
 */
final class TestUpdateReceiver extends BroadcastReceiver {

    final TestResultsFragment fragment;

    TestUpdateReceiver(TestResultsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        TestIdentity test = intent.getParcelableExtra("identity");
        if (fragment.getTestIdentity().equals(test)) {
            fragment.setupList();
        }
    }

}
