/*
 * Runs on the UI thread when a send ends. It dismisses the search and sending dialogs if they are
 * present, removes the discovery fragment, and reports the uri and int to the activity's
 * SendListener.
 */
package com.rallevex.mymedical;

import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

final class SendFinishRunnable implements Runnable
{
    final DeviceDiscoveryFragment fragment;
    private final Uri uri;
    private final int port;

    SendFinishRunnable(DeviceDiscoveryFragment fragment, Uri uri, int port)
    {
        this.fragment = fragment;
        this.uri = uri;
        this.port = port;
    }

    @Override
    public final void run()
    {
        Fragment progressFragment = fragment.getFragmentManager().findFragmentByTag("LOOKING_FOR_DEVICES_PROGRESS_FRAGMENT");

        if (progressFragment != null)
        {
            ((DialogFragment) progressFragment).dismiss();
        }

        Fragment sendFragment = fragment.getFragmentManager().findFragmentByTag("SENDING_DIALOG_FRAGMENT");

        if (sendFragment != null)
        {
            ((DialogFragment) sendFragment).dismiss();
        }

        fragment.getFragmentManager().beginTransaction().remove(fragment).commit();

        // The value held in port is the code from finishTransfer: 0 with a uri on success, or a
        // message resource with null.
        fragment.listener.onFileSent(uri, port);
    }
}
