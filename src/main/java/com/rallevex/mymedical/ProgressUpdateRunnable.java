/*
 * Runs on the UI thread and moves the sending dialog's bar to the reported fraction, doing nothing
 * if that dialog is not found.
 */
package com.rallevex.mymedical;

import android.app.ProgressDialog;
import android.support.v4.app.Fragment;

final class ProgressUpdateRunnable implements Runnable
{
    final DeviceDiscoveryFragment fragment;
    private final double progress;

    ProgressUpdateRunnable(DeviceDiscoveryFragment fragment, double progress)
    {
        this.fragment = fragment;
        this.progress = progress;
    }

    @Override
    public final void run()
    {
        Fragment sendFragment = fragment.getFragmentManager().findFragmentByTag("SENDING_DIALOG_FRAGMENT");

        if (sendFragment != null)
        {
            ProgressDialog dialog = (ProgressDialog) ((ProgressDialogFragment) sendFragment).getDialog();
            // The fraction is scaled to the dialog's 0 to 100 range and truncated, so 0.4567 gives
            // 45.
            dialog.setProgress((int) (progress * 100.0));
        }
    }
}
