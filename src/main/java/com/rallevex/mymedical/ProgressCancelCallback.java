package com.rallevex.mymedical;

/**
 * Callback for cancelling the progress dialog
 *
 */
public interface ProgressCancelCallback {

    /** Callback for cancelling the progress dialog. */
    void onCancelled();
}
