package com.rallevex.mymedical;

import android.net.Uri;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import java.io.File;
import java.io.IOException;

final class ConnectionStarter implements Runnable
{
    final FileSenderFragment activity;
    private final File file;
    private final Uri uri;

    ConnectionStarter(FileSenderFragment activity, File file, Uri uri)
    {
        this.activity = activity;
        this.file = file;
        this.uri = uri;
    }

    @Override
    public final void run()
    {
        activity.transfer = new PortAllocator();

        int port = activity.transfer.bindEphemeralPort();

        if (FileSenderFragment.isJellyBeanOrNewer())
            try
            {
                FileSenderFragment.registerService(activity, port);
            }
            catch (IllegalArgumentException e)
            {
                FileSenderFragment.notifyTransferNotStarted(activity);
            }
        else
        {
            activity.acquireMulticastLock();

            String serviceType = FileSenderFragment.getLocalServiceType();
            String serviceName = FileSenderFragment.getDeviceName();
            ServiceInfo serviceInfo = ServiceInfo.create(serviceType, serviceName, port, FileSenderFragment.getDeviceName());

            JmDNS serviceHandler = activity.openConnection();

            if (serviceHandler == null)
            {
                FileSenderFragment.notifyTransferNotStarted(activity);
            }
            else
            {
                try
                {
                    serviceHandler.registerService(serviceInfo);
                }
                catch (IOException e)
                {
                    FileSenderFragment.notifyTransferNotStarted(activity);
                }
            }
        }

        new Thread(new ReceiveRunnable(this, file, port, uri)).start();
    }
}
