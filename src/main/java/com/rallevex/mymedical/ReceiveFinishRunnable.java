package com.rallevex.mymedical;

import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

final class ReceiveFinishRunnable implements Runnable
{
    final FileSenderFragment activity;
    private final Uri uri;
    private final int port;

    ReceiveFinishRunnable(FileSenderFragment activity, Uri uri, int port)
    {
        this.activity = activity;
        this.uri = uri;
        this.port = port;
    }

    @Override
    public final void run()
    {
        Fragment progressFragment = activity.getFragmentManager().findFragmentByTag("WAITING_FOR_CONNECTION_PROGRESS_FRAGMENT");

        if (progressFragment != null)
        {
            ((DialogFragment) progressFragment).dismiss();
        }

        Fragment receivingFragment = activity.getFragmentManager().findFragmentByTag("RECEIVING_DIALOG_FRAGMENT");

        if (receivingFragment != null)
        {
            ((DialogFragment) receivingFragment).dismiss();
        }

        activity.getFragmentManager().beginTransaction().remove(activity).commit();

        activity.host.onFileReceived(uri, port);
    }
}
