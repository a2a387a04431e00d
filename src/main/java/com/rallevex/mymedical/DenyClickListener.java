/*
 * Handles the negative button of a confirmation dialog by calling onDeny on the listener it was
 * given. A null listener makes the click do nothing. A listener set on the fragment after the
 * dialog is built never reaches this instance.
 */
package com.rallevex.mymedical;

import android.content.DialogInterface;

/**
 * Deny negative button click listener
 *
 */
final class DenyClickListener implements DialogInterface.OnClickListener {

    final ConfirmDialogFragment owner;

    private final ConfirmListener listener;

    /** Constructor. */
    DenyClickListener(final ConfirmDialogFragment owner, final ConfirmListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        if (listener != null) {
            listener.onDeny();
        }
    }
}
