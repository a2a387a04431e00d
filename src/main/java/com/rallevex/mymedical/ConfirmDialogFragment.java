package com.rallevex.mymedical;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

/**
 * Dialog window that displays a title, a message, and accept and deny buttons.
 * Used for confirming an action
 *
 */
public class ConfirmDialogFragment extends BaseDialogFragment {

    /** Confirmation listener. */
    ConfirmListener listener;

    /**
     * Factory for creating a new instance of the ConfirmDialogFragment using the
     * provided parameters.
     */
    public static ConfirmDialogFragment newInstance(final int title, final int message) {
        return newInstanceWithButtons(title, message, R.string.ok, R.string.cancel);
    }

    /**
     * Factory for creating a new instance of the ConfirmDialogFragment using the
     * provided parameters.
     */
    public static ConfirmDialogFragment newInstanceWithMessage(final int title, final String message) {
        // Message id 0 means no resource message, and the string stored here takes precedence in
        // onCreateDialog.
        final ConfirmDialogFragment dialog = newInstance(title, 0);
        dialog.getArguments().putString("messageString", message);
        return dialog;
    }
    /**
     * Create a new instance of ConfirmDialogFragment with the specified title, message,
     * accept button text, and deny button text.
     *
     * @param title title text
     * @param message content text
     * @param acceptTitle string for confirm button
     * @param denyTitle string for deny button
     */
    public static ConfirmDialogFragment newInstanceWithButtons(final int title,
            final int message, final int acceptTitle, final int denyTitle) {
        final Bundle bundle = new Bundle();
        bundle.putInt("title", title);
        bundle.putInt("message", message);
        bundle.putInt("acceptTitle", acceptTitle);
        bundle.putInt("denyTitle", denyTitle);

        final ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // The listener is captured when the dialog is built, so a later setListener does not reach
        // these buttons. It is not kept in the arguments, so a recreated fragment starts with none
        // and the buttons only close the dialog.
        final ConfirmListener listenerObj = listener;
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final int titleId = getArguments().getInt("title");
        // An id of zero or below means no title.
        if (titleId > 0) {
            builder.setTitle(titleId);
        }

        // messageString takes precedence over the message id.
        final String messageString = getArguments().getString("messageString");
        if (messageString != null) {
            builder.setMessage(messageString);
        }
        else {
            final int messageId = getArguments().getInt("message");
            if (messageId > 0) {
                builder.setMessage(messageId);
            }
        }

        builder.setPositiveButton(getArguments().getInt("acceptTitle"),
                new ConfirmDialogClickListener(this, listenerObj));
        builder.setNegativeButton(getArguments().getInt("denyTitle"),
                new DenyClickListener(this, listenerObj));

        return applyDialogStyle(builder.create());
    }

    /** Set the listener callback. */
    public final void setListener(final ConfirmListener listener) {
        this.listener = listener;
    }
}
