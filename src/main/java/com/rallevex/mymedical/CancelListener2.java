package com.rallevex.mymedical;

/**
 * Callback for cancelling the progress dialog
 *
 */
public interface CancelListener2 {

    /** Callback for cancelling the progress dialog. */
    void onCancelled();
}
