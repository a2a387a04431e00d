package com.rallevex.mymedical;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Dialog fragment that shows an indeterminate progress indicator; optionally allows
 * cancelling the operation
 *
 */
public class ProgressDialogFragment extends BaseDialogFragment {

    /** Callback notified when the user presses the cancel button. */
    public ProgressCancelCallback listener;

    /**
     * Create a new instance of ProgressDialogFragment with the title set to the specified string
     * resource and the message set to null.
     */
    public static ProgressDialogFragment newInstance(final int messageId) {
        // Title from the resource, the default message, and no cancel button.
        return newInstance(ResourceUtils.getString(messageId), null, false);
    }

    /**
     * Create a new instance of ProgressDialogFragment with the specified title, progress message,
     * and cancel setting.
     */
    public static ProgressDialogFragment newInstance(final String title, final String progress,
            final boolean explicitCancel) {
        final ProgressDialogFragment fragment = new ProgressDialogFragment();

        final Bundle args = new Bundle();
        if (title != null) {
            args.putString("title", title);
        }
        if (progress != null) {
            args.putString("message", progress);
        }
        args.putBoolean("cancelExplicitly", explicitCancel);
        fragment.setArguments(args);

        // With explicit cancel, back and outside touches cannot dismiss the dialog; only the
        // Cancel button can, and it notifies the listener.
        if (explicitCancel) {
            fragment.setCancelable(false);
        }

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setInverseBackgroundForced(true);
        progressDialog.setTitle(getArguments().getString("title"));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);

        // A missing message falls back to the one-moment text.
        final String progressMessage = getArguments().getString("message");
        if (progressMessage != null) {
            progressDialog.setMessage(progressMessage);
        }
        else {
            progressDialog.setMessage(ResourceUtils.getString(R.string.one_moment_please));
        }

        if (getArguments().getBoolean("cancelExplicitly")) {
            progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                    ResourceUtils.getString(R.string.cancel), new ProgressCancelListener(this));
        }

        return applyDialogStyle(progressDialog);
    }
}
