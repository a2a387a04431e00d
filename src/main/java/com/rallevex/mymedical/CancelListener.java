package com.rallevex.mymedical;

final class CancelListener implements CancelListener2
{
    final DeviceDiscoveryFragment activity;
    private final PortAllocator transfer;

    CancelListener(DeviceDiscoveryFragment activity, PortAllocator transfer)
    {
        this.activity = activity;
        this.transfer = transfer;
    }

    @Override
    public final void onCancelled()
    {
        transfer.stop();
    }
}
