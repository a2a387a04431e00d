/*
 * Finds a receiving device on the local network and sends it the file named by the uri argument.
 * startService shows a search dialog and discovers services in one of two ways: through
 * NsdManager, with DiscoveryListener and ResolveListener, or through JmDNS, with this fragment as
 * ServiceListener. Each device found reaches onDeviceFound, which asks the user to confirm. sendTo
 * then runs SendRunnable on a new thread, and that thread reports back through onProgress and
 * finishTransfer, both of which post to the UI thread.
 */
package com.rallevex.mymedical;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import java.io.File;
import java.net.InetAddress;

public final class DeviceDiscoveryFragment extends WifiServiceFragment implements ServiceListener, ProgressCancelCallback, ProgressListener
{
    public SendListener listener;

    /**
     * A host activity that is not a SendListener is rejected, since SendFinishRunnable reports
     * every outcome to it.
     */
    @Override
    public final void onAttach(Activity activity)
    {
        super.onAttach(activity);

        if (!(activity instanceof SendListener))
            throw new IllegalArgumentException();

        listener = (SendListener) activity;
    }

    public static DeviceDiscoveryFragment newInstance(Uri uri)
    {
        DeviceDiscoveryFragment f = new DeviceDiscoveryFragment();
        Bundle args = new Bundle();
        args.putParcelable("uri", uri);
        f.setArguments(args);
        return f;
    }

    /**
     * Set only on the NsdManager path. onDestroy stops discovery only when this is non-null, and
     * DiscoveryListener clears it if discovery fails to start.
     */
    NsdManager nsdManager;

    ResolveListener resolveListener;

    private DiscoveryListener discoveryListener;

    @Override
    protected final void startService()
    {
        ProgressDialogFragment progress = ProgressDialogFragment.newInstance(ResourceUtils.getString(R.string.looking_for_connection), ResourceUtils.getString(R.string.go_to_receive_on_other_device), true);

        progress.listener = this;

        progress.show(getFragmentManager(), "LOOKING_FOR_DEVICES_PROGRESS_FRAGMENT");

        // NSD results come back through the listeners created here; the JmDNS path opens its
        // connection on a new thread through SendStartRunnable.
        if (isJellyBeanOrNewer())
        {
            try
            {
                nsdManager = (NsdManager) getActivity().getSystemService(Context.NSD_SERVICE);
                discoveryListener = new DiscoveryListener(this, (byte) 0);
                resolveListener = new ResolveListener(this, (byte) 0);

                nsdManager.discoverServices(getServiceType(), NsdManager.PROTOCOL_DNS_SD, discoveryListener);
            }
            catch (IllegalArgumentException e)
            {
                // Any IllegalArgumentException from this setup ends the flow with the
                // could-not-start message.
                finishTransfer(null, R.string.transfer_could_not_be_started);
            }
        }
        else
        {
            new Thread(new SendStartRunnable(this)).start();
        }
    }

    @Override
    @TargetApi(16)
    public final void onDestroy()
    {
        // Each discovery path is torn down only if it was set up: the JmDNS listener when
        // hasConnection holds, and NSD discovery when nsdManager is non-null.
        if (hasConnection())
            openConnection().removeServiceListener("_MyMedical._tcp.local.", this);

        if (nsdManager != null)
            nsdManager.stopServiceDiscovery(discoveryListener);

        super.onDestroy();
    }

    @Override
    public final void serviceAdded(ServiceEvent serviceEvent)
    {
        JmDNS jmdns = openConnection();

        ServiceInfo serviceInfo = jmdns.getServiceInfo(serviceEvent.getType(), serviceEvent.getName());

        // A service that could not be resolved to an address is not offered.
        if (serviceInfo == null || serviceInfo.getInetAddresses().length == 0)
            return;

        onDeviceFound(serviceEvent.getName(), serviceInfo.getInetAddresses()[0], serviceInfo.getPort());
    }

    /**
     * Shared by both discovery paths. A prompt is shown only if none is already showing, so when
     * two devices are found in turn, the user is asked about the first only.
     */
    final void onDeviceFound(String serviceName, InetAddress address, int port)
    {
        Fragment progressFragment = getFragmentManager().findFragmentByTag("LOOKING_FOR_DEVICES_PROGRESS_FRAGMENT");

        if (progressFragment != null)
        {
            ((DialogFragment) progressFragment).dismiss();
        }

        Fragment sendToDialog = getFragmentManager().findFragmentByTag("SEND_TO_DEVICE_DIALOG_FRAGMENT");

        if (sendToDialog == null)
        {
            String message = ResourceUtils.getResources().getString(R.string.prompt_send_to_message, serviceName);

            ConfirmDialogFragment confirm = ConfirmDialogFragment.newInstanceWithMessage(R.string.device_found, message);

            confirm.setListener(new DeviceChoiceListener(this, confirm, address, port));

            confirm.show(getFragmentManager(), "SEND_TO_DEVICE_DIALOG_FRAGMENT");
        }
    }

    final void dismissSelf()
    {
        getFragmentManager().beginTransaction().remove(this).commit();
    }

    @Override
    public final void serviceRemoved(ServiceEvent serviceEvent)
    {
        dismissSelf();
    }

    @Override
    public final void serviceResolved(ServiceEvent serviceEvent)
    {
    }

    /**
     * A fresh PortAllocator is shared by the worker and the cancel listener, and it routes
     * progress to this fragment. The sending dialog is shown before the worker thread starts.
     */
    static void sendTo(DeviceDiscoveryFragment fragment, InetAddress address, int port)
    {
        Uri uri = (Uri) fragment.getArguments().getParcelable("uri");
        File file = new File(uri.getPath());
        PortAllocator transfer = new PortAllocator();

        transfer.listener = fragment;

        SendProgressDialog progressDialog = SendProgressDialog.newInstance();

        progressDialog.listener = new TransferCancelListener(fragment, transfer);

        progressDialog.show(fragment.getFragmentManager(), "SENDING_DIALOG_FRAGMENT");

        new Thread(new SendRunnable(fragment, transfer, file, address, port, uri)).start();
    }

    /**
     * Callable from worker threads; it posts SendFinishRunnable to the UI thread. Callers pass a
     * uri with 0 on success, or null with a message resource.
     */
    final void finishTransfer(Uri uri, int requestCode)
    {
        getActivity().runOnUiThread(new SendFinishRunnable(this, uri, requestCode));
    }

    /**
     * Called on the sending thread with the fraction sent so far; the dialog update is posted to
     * the UI thread.
     */
    @Override
    public final void onProgress(double progress)
    {
        getActivity().runOnUiThread(new ProgressUpdateRunnable(this, progress));
    }

    @Override
    public final void onFinished()
    {
    }

    /**
     * Listeners are plain fields, so dialogs restored after recreation are rebound here. A
     * restored device prompt no longer has its address and port, so it gets CancelDialogListener
     * and either answer cancels.
     */
    @Override
    public final void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        Fragment progressFragment = getFragmentManager().findFragmentByTag("LOOKING_FOR_DEVICES_PROGRESS_FRAGMENT");

        if (progressFragment != null)
        {
            ((ProgressDialogFragment) progressFragment).listener = this;
        }

        Fragment sendToDialog = getFragmentManager().findFragmentByTag("SEND_TO_DEVICE_DIALOG_FRAGMENT");

        if (sendToDialog != null)
        {
            ((ConfirmDialogFragment) sendToDialog).setListener(new CancelDialogListener(this));
        }
    }

    @Override
    public final void onCancelled()
    {
        finishTransfer(null, R.string.transfer_canceled);
    }
}
