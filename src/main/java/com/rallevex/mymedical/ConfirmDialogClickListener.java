/*
 * Handles the positive button of a confirmation dialog by calling onConfirm on the listener it was
 * given. A null listener makes the click do nothing. A listener set on the fragment after the
 * dialog is built never reaches this instance.
 */
package com.rallevex.mymedical;

import android.content.DialogInterface;

/**
 * Confirm positive button click listener
 *
 */
final class ConfirmDialogClickListener implements DialogInterface.OnClickListener {

    final ConfirmDialogFragment owner;

    private final ConfirmListener listener;

    /** Constructor. */
    ConfirmDialogClickListener(final ConfirmDialogFragment owner,
            final ConfirmListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        if (listener != null) {
            listener.onConfirm();
        }
    }
}
