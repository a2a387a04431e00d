/*
 * Sets up the receiving side of a transfer on a background thread. It gives the fragment a new
 * PortAllocator, binds a port, advertises that port as a network service, then starts a
 * ReceiveRunnable on a new thread to wait on it. When isJellyBeanOrNewer holds, the fragment's
 * registerService is used. Otherwise the thread takes a multicast lock and registers the service
 * through JmDNS. Failures to advertise are reported through notifyTransferNotStarted.
 */
package com.rallevex.mymedical;

import android.net.Uri;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import java.io.File;
import java.io.IOException;

final class ConnectionStarter implements Runnable
{
    final FileSenderFragment fragment;
    private final File file;
    private final Uri uri;

    ConnectionStarter(FileSenderFragment fragment, File file, Uri uri)
    {
        this.fragment = fragment;
        this.file = file;
        this.uri = uri;
    }

    @Override
    public final void run()
    {
        // The allocator is stored on the fragment before binding, so ReceiveRunnable, which reads
        // fragment.transfer, uses this same instance.
        fragment.transfer = new PortAllocator();

        int port = fragment.transfer.bindEphemeralPort();

        if (FileSenderFragment.isJellyBeanOrNewer())
            try
            {
                FileSenderFragment.registerService(fragment, port);
            }
            catch (IllegalArgumentException e)
            {
                FileSenderFragment.notifyTransferNotStarted(fragment);
            }
        else
        {
            fragment.acquireMulticastLock();

            String serviceType = FileSenderFragment.getLocalServiceType();
            String serviceName = FileSenderFragment.getDeviceName();
            // The device name is used both as the service name and as the service text.
            ServiceInfo serviceInfo = ServiceInfo.create(serviceType, serviceName, port, FileSenderFragment.getDeviceName());

            JmDNS jmdns = fragment.openConnection();

            if (jmdns == null)
            {
                FileSenderFragment.notifyTransferNotStarted(fragment);
            }
            else
            {
                try
                {
                    jmdns.registerService(serviceInfo);
                }
                catch (IOException e)
                {
                    FileSenderFragment.notifyTransferNotStarted(fragment);
                }
            }
        }

        // The port handed to the receiver is the one bound and advertised above.
        new Thread(new ReceiveRunnable(this, file, port, uri)).start();
    }
}
