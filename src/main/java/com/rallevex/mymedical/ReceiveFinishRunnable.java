/*
 * Closes out a receive. It dismisses the waiting and receiving dialogs if they are present,
 * removes the fragment, then passes the uri and the int value to the fragment's host.
 */
package com.rallevex.mymedical;

import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

final class ReceiveFinishRunnable implements Runnable
{
    final FileSenderFragment fragment;
    private final Uri uri;
    private final int port;

    ReceiveFinishRunnable(FileSenderFragment fragment, Uri uri, int port)
    {
        this.fragment = fragment;
        this.uri = uri;
        this.port = port;
    }

    @Override
    public final void run()
    {
        Fragment progressFragment = fragment.getFragmentManager().findFragmentByTag("WAITING_FOR_CONNECTION_PROGRESS_FRAGMENT");

        if (progressFragment != null)
        {
            ((DialogFragment) progressFragment).dismiss();
        }

        Fragment receivingFragment = fragment.getFragmentManager().findFragmentByTag("RECEIVING_DIALOG_FRAGMENT");

        if (receivingFragment != null)
        {
            ((DialogFragment) receivingFragment).dismiss();
        }

        // The removal is committed before the host callback runs, and the host gets the uri and
        // int exactly as this runnable was given them.
        fragment.getFragmentManager().beginTransaction().remove(fragment).commit();

        fragment.host.onFileReceived(uri, port);
    }
}
