package com.rallevex.mymedical;

import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

final class SendFinishRunnable implements Runnable
{
    final DeviceDiscoveryFragment activity;
    private final Uri uri;
    private final int port;

    SendFinishRunnable(DeviceDiscoveryFragment activity, Uri uri, int port)
    {
        this.activity = activity;
        this.uri = uri;
        this.port = port;
    }

    @Override
    public final void run()
    {
        Fragment progressFragment = activity.getFragmentManager().findFragmentByTag("LOOKING_FOR_DEVICES_PROGRESS_FRAGMENT");

        if (progressFragment != null)
        {
            ((DialogFragment) progressFragment).dismiss();
        }

        Fragment sendFragment = activity.getFragmentManager().findFragmentByTag("SENDING_DIALOG_FRAGMENT");

        if (sendFragment != null)
        {
            ((DialogFragment) sendFragment).dismiss();
        }

        activity.getFragmentManager().beginTransaction().remove(activity).commit();

        activity.listener.onFileSent(uri, port);
    }
}
