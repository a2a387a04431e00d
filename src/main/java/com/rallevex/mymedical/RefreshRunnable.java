package com.rallevex.mymedical;

/**
 * Calls MainActivity.refreshRecords for the given activity when run; it holds no other state.
 */
final class RefreshRunnable implements Runnable {
    final MainActivity activity;

    RefreshRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.refreshRecordsList();
    }
}
