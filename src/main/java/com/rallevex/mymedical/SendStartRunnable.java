package com.rallevex.mymedical;

import javax.jmdns.JmDNS;

final class SendStartRunnable implements Runnable
{
    final DeviceDiscoveryFragment fragment;

    SendStartRunnable(DeviceDiscoveryFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void run()
    {
        fragment.acquireMulticastLock();

        JmDNS serviceHandler = fragment.openConnection();

        if (serviceHandler != null)
            serviceHandler.addServiceListener(DeviceDiscoveryFragment.getLocalServiceType(), fragment);
        else
            fragment.finishTransfer(null, R.string.transfer_could_not_be_started);
    }
}
