package com.rallevex.mymedical;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Refreshes the fragment's list when a broadcast names the same identity, compared with
 * TestIdentity.equals; in MainActivity, the list is shown again for an edited identity.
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
            // In MainActivity's results pane, an edit carries the type as it now is and a deletion
            // carries none.
            TestIdentity edited = intent.getParcelableExtra("testIdentity");
            if (!(fragment.getActivity() instanceof MainActivity)) {
                fragment.setupList();
            } else if (edited != null) {
                ((MainActivity) fragment.getActivity()).showTestItems(fragment.getRecordId(), edited);
            } else {
                fragment.refreshAdapter();
            }
        }
    }

}
