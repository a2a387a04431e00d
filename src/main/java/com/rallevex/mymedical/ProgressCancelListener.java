/*
 * Forwards the progress dialog's cancel button to the fragment's callback. It reads
 * fragment.listener at click time, so a callback set after the dialog was built still gets the
 * call. With no callback set, nothing is called.
 */
package com.rallevex.mymedical;

import android.content.DialogInterface;

/**
 * Cancel listener for the progress dialog
 *
 */
final class ProgressCancelListener implements DialogInterface.OnClickListener {

    final ProgressDialogFragment fragment;

    /** Constructor. */
    ProgressCancelListener(final ProgressDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        if (fragment.listener != null) {
            fragment.listener.onCancelled();
        }
    }
}
