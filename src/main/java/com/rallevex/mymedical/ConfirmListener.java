package com.rallevex.mymedical;

/**
 * Event handler for confirming the dialog action
 *
 */
public interface ConfirmListener {

    /** Confirm action. */
    void onConfirm();

    /** Deny action. */
    void onDeny();
}
