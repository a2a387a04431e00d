package com.rallevex.mymedical;

final class CancelDialogListener implements ConfirmListener
{
    final DeviceDiscoveryFragment activity;

    CancelDialogListener(DeviceDiscoveryFragment activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onDeny()
    {
        activity.finishTransfer(null, R.string.transfer_canceled);
    }

    @Override
    public final void onConfirm()
    {
        activity.finishTransfer(null, R.string.transfer_canceled);
    }
}
