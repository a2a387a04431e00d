/*
 * Turns a progress cancel into a transfer stop: when the progress callback reports cancellation,
 * onCancelled calls stop on the held PortAllocator.
 */
package com.rallevex.mymedical;

final class TransferCancelListener implements ProgressCancelCallback
{
    final DeviceDiscoveryFragment fragment;
    private final PortAllocator transfer;

    TransferCancelListener(DeviceDiscoveryFragment fragment, PortAllocator transfer)
    {
        this.fragment = fragment;
        this.transfer = transfer;
    }

    @Override
    public final void onCancelled()
    {
        transfer.stop();
    }
}
