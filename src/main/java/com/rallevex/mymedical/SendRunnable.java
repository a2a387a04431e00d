/*
 * Connects to the chosen device and streams the file to it on a worker thread, reporting progress
 * as a fraction of the file's length. It shares the PortAllocator from sendTo: the stopped flag is
 * checked between chunks so a cancel can end the send, and the allocator's listener receives
 * progress. The outcome goes to the fragment's finishTransfer, and stop is called in every case.
 */
package com.rallevex.mymedical;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

final class SendRunnable implements Runnable
{
    final DeviceDiscoveryFragment fragment;
    private final PortAllocator transfer;
    private final File file;
    private final InetAddress address;
    private final int port;
    private final Uri uri;

    SendRunnable(DeviceDiscoveryFragment fragment, PortAllocator transfer, File file, InetAddress address, int port, Uri uri)
    {
        this.fragment = fragment;
        this.transfer = transfer;
        this.file = file;
        this.address = address;
        this.port = port;
        this.uri = uri;
    }

    @Override
    public final void run()
    {
        try
        {
            OutputStream out = null;

            String hostAddress = address.getHostAddress();

            transfer.stopped = false;

            InputStream in = null;
            Socket socket = null;

            try
            {
                socket = new Socket(hostAddress, port);
                out = new BufferedOutputStream(socket.getOutputStream());
                in = new BufferedInputStream(new FileInputStream(file));

                double sent = 0.0;
                // total is held as a double so sent / total is a real fraction; for example, 8192
                // of 20480 bytes sent gives 0.4. For an empty file the first read ends the loop,
                // so no division takes place.
                double total = file.length();
                byte[] buffer = new byte[4096];

                while (true)
                {
                    int read = in.read(buffer);

                    if (read < 0)
                    {
                        out.flush();
                        break;
                    }

                    // The flag is checked after a read but before the write, so a cancelled chunk
                    // is never sent, and the socket is closed before the cancel is reported.
                    if (transfer.stopped)
                    {
                        socket.close();
                        throw new InterruptedIOException();
                    }

                    out.write(buffer, 0, read);

                    sent += (double) read;

                    if (transfer.listener != null)
                        transfer.listener.onProgress(sent / total);
                }
            }
            finally
            {
                // Errors while closing are ignored, so a completed send is still reported as
                // finished.
                try
                {
                    if (in != null)
                        in.close();

                    if (out != null)
                        out.close();

                    if (socket != null)
                        socket.close();
                }
                catch (IOException e)
                {
                }
            }

            fragment.finishTransfer(uri, 0);
        }
        catch (InterruptedIOException e)
        {
            fragment.finishTransfer(null, R.string.transfer_canceled);
        }
        catch (IOException e)
        {
            fragment.finishTransfer(null, R.string.data_not_sent_successfully);
        }
        finally
        {
            transfer.stop();
        }
    }
}
