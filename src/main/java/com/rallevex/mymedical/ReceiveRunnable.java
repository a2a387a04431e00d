/*
 * Waits on a server socket for one incoming connection and writes everything read from it into the
 * target file, deleting any existing file first. It shares the fragment's PortAllocator in three
 * ways: its serverSocket is reused if already open, its stopped flag is checked between chunks,
 * and its listener is told onFinished once a peer connects. The outcome goes to the fragment's
 * startTransfer, with the uri and 0 on success or null with a message resource otherwise. stop is
 * called at the end in every case.
 */
package com.rallevex.mymedical;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

final class ReceiveRunnable implements Runnable
{
    final ConnectionStarter starter;
    private final File file;
    private final int port;
    private final Uri uri;

    ReceiveRunnable(ConnectionStarter starter, File file, int port, Uri uri)
    {
        this.starter = starter;
        this.file = file;
        this.port = port;
        this.uri = uri;
    }

    @Override
    public final void run()
    {
        try
        {
            // Making the fragment the allocator's listener lets onFinished reach it once a peer
            // connects.
            starter.fragment.transfer.listener = starter.fragment;

            PortAllocator transfer = starter.fragment.transfer;

            transfer.stopped = false;

            if (!transfer.stopped)
            {
                InputStream in = null;
                OutputStream out = null;
                Socket socket = null;

                try
                {
                    // The old file is removed before waiting, so it is gone even if no data
                    // arrives.
                    file.delete();

                    // A socket already opened on the allocator is reused; otherwise one is bound
                    // to the advertised port.
                    if (transfer.serverSocket == null)
                        transfer.serverSocket = new ServerSocket(port);

                    try
                    {
                        socket = transfer.serverSocket.accept();
                    }
                    catch (SocketException e)
                    {
                        // a failed accept counts as a cancelled transfer
                        throw new InterruptedIOException();
                    }

                    if (transfer.listener != null)
                        transfer.listener.onFinished();

                    in = new BufferedInputStream(socket.getInputStream());
                    out = new BufferedOutputStream(new FileOutputStream(file));

                    byte[] buffer = new byte[4096];

                    // Copies in 4096-byte chunks until end of stream. The stop flag is checked
                    // after each read and before the write, so cancelling drops the chunk just
                    // read and ends with an InterruptedIOException.
                    while (true)
                    {
                        int read = in.read(buffer);

                        if (read < 0)
                        {
                            out.flush();
                            break;
                        }

                        if (transfer.stopped)
                            throw new InterruptedIOException();

                        out.write(buffer, 0, read);
                    }
                }
                finally
                {
                    // Errors while closing are swallowed so they cannot replace the transfer's own
                    // result.
                    try
                    {
                        if (in != null)
                            in.close();

                        if (out != null)
                            out.close();

                        if (transfer.serverSocket != null)
                            transfer.serverSocket.close();

                        if (socket != null)
                            socket.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
            }

            starter.fragment.startTransfer(uri, 0);
        }
        catch (InterruptedIOException e)
        {
            // The InterruptedIOException, whether from cancelling or from a failed accept, is
            // caught before the broader IOException, so it is reported as a cancellation rather
            // than a receive error.
            starter.fragment.startTransfer(null, R.string.transfer_canceled);
        }
        catch (IOException e)
        {
            starter.fragment.startTransfer(null, R.string.data_not_received_successfully);
        }
        finally
        {
            starter.fragment.transfer.stop();
        }
    }
}
