package com.rallevex.mymedical;

import android.app.ProgressDialog;
import android.support.v4.app.Fragment;

final class ProgressUpdateRunnable implements Runnable
{
    final DeviceDiscoveryFragment activity;
    private final double progress;

    ProgressUpdateRunnable(DeviceDiscoveryFragment activity, double progress)
    {
        this.activity = activity;
        this.progress = progress;
    }

    @Override
    public final void run()
    {
        Fragment sendFragment = activity.getFragmentManager().findFragmentByTag("SENDING_DIALOG_FRAGMENT");

        if (sendFragment != null)
        {
            ProgressDialog dialog = (ProgressDialog) ((ProgressDialogFragment) sendFragment).getDialog();
            dialog.setProgress((int) (progress * 100.0));
        }
    }
}
