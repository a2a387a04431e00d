package com.rallevex.mymedical;

import javax.jmdns.JmDNS;

final class SendStartRunnable implements Runnable
{
    final DeviceDiscoveryFragment activity;

    SendStartRunnable(DeviceDiscoveryFragment activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.acquireMulticastLock();

        JmDNS serviceHandler = activity.openConnection();

        if (serviceHandler != null)
            serviceHandler.addServiceListener(DeviceDiscoveryFragment.getLocalServiceType(), activity);
        else
            activity.finishTransfer(null, R.string.transfer_could_not_be_started);
    }
}
