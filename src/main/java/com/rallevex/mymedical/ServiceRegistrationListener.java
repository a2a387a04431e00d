/*
 * Receives NsdManager registration callbacks for a FileSenderFragment. Every callback is empty, so
 * registration success or failure has no effect here.
 */
package com.rallevex.mymedical;

import android.annotation.TargetApi;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

@TargetApi(16)
final class ServiceRegistrationListener implements NsdManager.RegistrationListener
{
    final FileSenderFragment fragment;

    private ServiceRegistrationListener(FileSenderFragment fragment)
    {
        this.fragment = fragment;
    }

    /**
     * The byte parameter is ignored; this constructor only forwards to the private one.
     */
    ServiceRegistrationListener(FileSenderFragment fragment, byte ignored)
    {
        this(fragment);
    }

    @Override
    public final void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCodes)
    {
    }

    @Override
    public final void onServiceUnregistered(NsdServiceInfo serviceInfo)
    {
    }

    @Override
    @TargetApi(16)
    public final void onServiceRegistered(NsdServiceInfo serviceInfo)
    {
    }

    @Override
    public final void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode)
    {
    }
}
