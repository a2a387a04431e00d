/*
 * Receives NsdManager discovery callbacks for the discovery fragment. Each found service is passed
 * to the fragment's shared ResolveListener, whose result goes on to onDeviceFound. A lost service
 * removes the fragment, and a failure to start ends the transfer. The other callbacks do nothing.
 */
package com.rallevex.mymedical;

import android.annotation.TargetApi;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

@TargetApi(16)
final class DiscoveryListener implements NsdManager.DiscoveryListener
{
    final DeviceDiscoveryFragment fragment;

    private DiscoveryListener(DeviceDiscoveryFragment fragment)
    {
        this.fragment = fragment;
    }

    /**
     * The byte parameter is ignored; this constructor only forwards to the private one.
     */
    DiscoveryListener(DeviceDiscoveryFragment fragment, byte ignored)
    {
        this(fragment);
    }

    @Override
    public final void onDiscoveryStarted(String serviceType)
    {
    }

    @Override
    @TargetApi(16)
    public final void onStopDiscoveryFailed(String serviceType, int errorCode)
    {
    }

    @Override
    @TargetApi(16)
    public final void onStartDiscoveryFailed(String serviceType, int errorCode)
    {
        // Discovery never started, so there is none to stop, and the transfer ends.
        fragment.nsdManager = null;
        fragment.finishTransfer(null, R.string.transfer_could_not_be_started);
    }

    @Override
    @TargetApi(16)
    public final void onServiceLost(NsdServiceInfo serviceInfo)
    {
        fragment.dismissSelf();
    }

    @Override
    @TargetApi(16)
    public final void onServiceFound(NsdServiceInfo serviceInfo)
    {
        // Relies on startService having set nsdManager and resolveListener before discoverServices
        // was called.
        fragment.nsdManager.resolveService(serviceInfo, fragment.resolveListener);
    }

    @Override
    public final void onDiscoveryStopped(String serviceType)
    {
    }
}
