/*
 * Takes NsdManager resolve results for the discovery fragment and passes each service's name, host
 * and port to onDeviceFound. Failed resolves are dropped.
 */
package com.rallevex.mymedical;

import android.annotation.TargetApi;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

@TargetApi(16)
final class ResolveListener implements NsdManager.ResolveListener
{
    final DeviceDiscoveryFragment fragment;

    private ResolveListener(DeviceDiscoveryFragment fragment)
    {
        this.fragment = fragment;
    }

    ResolveListener(DeviceDiscoveryFragment fragment, byte ignored)
    {
        this(fragment);
    }

    @Override
    public final void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode)
    {
    }

    @Override
    public final void onServiceResolved(NsdServiceInfo serviceInfo)
    {
        String portMessage = "Resolved DNS send port: " + serviceInfo.getPort();
        String addressMessage = "Inet DNS addresses: " + serviceInfo.getHost().toString();

        // Each literal backslash-032 sequence in the name is replaced by a space before the name
        // appears in the prompt, so "My\032Phone" becomes "My Phone".
        String serviceName = serviceInfo.getServiceName().replace("\\032", " ");

        fragment.onDeviceFound(serviceName, serviceInfo.getHost(), serviceInfo.getPort());
    }
}
