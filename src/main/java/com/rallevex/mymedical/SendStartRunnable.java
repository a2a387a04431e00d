/*
 * Starts JmDNS discovery off the UI thread. It takes the multicast lock, opens JmDNS, registers
 * the fragment as a service listener, and ends the transfer if JmDNS cannot be opened.
 */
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

        JmDNS jmdns = fragment.openConnection();

        if (jmdns != null)
            jmdns.addServiceListener(DeviceDiscoveryFragment.getLocalServiceType(), fragment);
        else
            fragment.finishTransfer(null, R.string.transfer_could_not_be_started);
    }
}
