/*
 * Swaps the waiting-for-connection dialog for a receiving dialog whose listener is the fragment.
 */
package com.rallevex.mymedical;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

final class ShowReceivingDialogRunnable implements Runnable
{
    final FileSenderFragment fragment;

    ShowReceivingDialogRunnable(FileSenderFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void run()
    {
        Fragment progressFragment = fragment.getFragmentManager().findFragmentByTag("WAITING_FOR_CONNECTION_PROGRESS_FRAGMENT");

        if (progressFragment != null)
        {
            ((DialogFragment) progressFragment).dismiss();
        }

        // The new dialog uses the tag that ReceiveFinishRunnable looks up, so it is dismissed when
        // the receive ends.
        ProgressDialogFragment receivingFragment = ProgressDialogFragment.newInstance(ResourceUtils.getString(R.string.receiving), ResourceUtils.getString(R.string.one_moment_please), true);

        receivingFragment.listener = fragment;

        receivingFragment.show(fragment.getFragmentManager(), "RECEIVING_DIALOG_FRAGMENT");
    }
}
