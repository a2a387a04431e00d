package com.rallevex.mymedical;

import android.annotation.TargetApi;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

@TargetApi(16)
final class ResolveListener implements NsdManager.ResolveListener
{
    final DeviceDiscoveryFragment activity;

    private ResolveListener(DeviceDiscoveryFragment activity)
    {
        this.activity = activity;
    }

    ResolveListener(DeviceDiscoveryFragment activity, byte ignored)
    {
        this(activity);
    }

    @Override
    public final void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode)
    {
        String message = "Service resolve failed " + errorCode;
    }

    @Override
    public final void onServiceResolved(NsdServiceInfo serviceInfo)
    {
        String portMessage = "Resolved DNS send port: " + serviceInfo.getPort();
        String addressMessage = "Inet DNS addresses: " + serviceInfo.getHost().toString();

        String serviceName = serviceInfo.getServiceName().replace("\\032", " ");

        activity.onDeviceFound(serviceName, serviceInfo.getHost(), serviceInfo.getPort());
    }
}
