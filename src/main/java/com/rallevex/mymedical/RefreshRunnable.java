package com.rallevex.mymedical;

/**
 * Calls MainActivity.attachAuthenticationFragment for the given activity when run, which opens the
 * section waiting behind an inline password; it holds no other state.
 */
final class RefreshRunnable implements Runnable {
    final MainActivity activity;

    RefreshRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity.attachAuthenticationFragment(activity);
    }
}
