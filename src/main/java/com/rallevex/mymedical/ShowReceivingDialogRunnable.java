package com.rallevex.mymedical;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

final class ShowReceivingDialogRunnable implements Runnable
{
    final FileSenderFragment activity;

    ShowReceivingDialogRunnable(FileSenderFragment activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        Fragment progressFragment = activity.getFragmentManager().findFragmentByTag("WAITING_FOR_CONNECTION_PROGRESS_FRAGMENT");

        if (progressFragment != null)
        {
            ((DialogFragment) progressFragment).dismiss();
        }

        ProgressDialogFragment receivingFragment = ProgressDialogFragment.newInstance(ResourceUtils.getString(R.string.receiving), ResourceUtils.getString(R.string.one_moment_please), true);

        receivingFragment.listener = activity;

        receivingFragment.show(activity.getFragmentManager(), "RECEIVING_DIALOG_FRAGMENT");
    }
}
