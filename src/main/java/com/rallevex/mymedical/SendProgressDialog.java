/*
 * A sending progress dialog with a horizontal bar running from 0 to 100, which
 * ProgressUpdateRunnable fills in as data goes out.
 */
package com.rallevex.mymedical;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

public final class SendProgressDialog extends ProgressDialogFragment
{
    public static SendProgressDialog newInstance()
    {
        SendProgressDialog f = new SendProgressDialog();

        Bundle args = new Bundle();
        args.putString("title", ResourceUtils.getString(R.string.sending));
        args.putString("message", ResourceUtils.getString(R.string.one_moment_please));
        args.putBoolean("cancelExplicitly", true);

        f.setArguments(args);

        // setCancelable(false) keeps back presses and outside touches from closing the dialog.
        f.setCancelable(false);

        return f;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
        ProgressDialog dialog = (ProgressDialog) super.onCreateDialog(savedInstanceState);

        // Determinate mode with a maximum of 100 lets setProgress take whole percentages.
        dialog.setIndeterminate(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(100);
        dialog.setProgress(0);

        return dialog;
    }
}
