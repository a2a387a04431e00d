/*
 * Answers a confirm dialog by ending the discovery fragment's transfer as cancelled, whichever
 * button is pressed.
 */
package com.rallevex.mymedical;

final class CancelDialogListener implements ConfirmListener
{
    final DeviceDiscoveryFragment fragment;

    CancelDialogListener(DeviceDiscoveryFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void onDeny()
    {
        fragment.finishTransfer(null, R.string.transfer_canceled);
    }

    /**
     * Confirming is handled the same way as denying, so neither choice resumes a send.
     */
    @Override
    public final void onConfirm()
    {
        fragment.finishTransfer(null, R.string.transfer_canceled);
    }
}
