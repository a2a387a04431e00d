/*
 * Sends a file by waiting for another device to connect: startService shows a waiting dialog and
 * runs ConnectionStarter on a new thread with the file from the "uri" argument. registerService
 * advertises a port through NsdManager and keeps the manager and listener in fields so onDestroy
 * can unregister them. Results reach the UI through startTransfer and onFinished, which post
 * Runnables to the UI thread. Cancelling either stops the running transfer or reports the cancel.
 */
package com.rallevex.mymedical;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Bundle;

import java.io.File;

public final class FileSenderFragment extends WifiServiceFragment
	implements ProgressCancelCallback, ProgressListener {
	
	PortAllocator transfer;
	ServiceRegistrationListener registrationListener;
	NsdManager nsdManager;
	public ReceiveListener host;
	
	@Override
	public final void onAttach(final Activity activity) {
		super.onAttach(activity);
		// The host activity must implement ReceiveListener; any other activity makes attach fail
		// with IllegalArgumentException.
		if (activity instanceof ReceiveListener) {
			host = (ReceiveListener) activity;
		}
		else {
			throw new IllegalArgumentException();
		}
	}
	
	public static FileSenderFragment newInstance(Uri fileToTransfer) {
		final FileSenderFragment f = new FileSenderFragment();
		final Bundle args = new Bundle();
		// startService reads this Uri back under the same "uri" key.
		args.putParcelable("uri", fileToTransfer);
		f.setArguments(args);
		return f;
	}

	static void notifyTransferNotStarted(FileSenderFragment fragment) {
		// Needs the fragment to still be attached, since getActivity supplies the UI thread.
		fragment.getActivity().runOnUiThread(new TransferFailureNotifier(fragment));
	}

	@Override
	protected final void startService() {
		
		final ProgressDialogFragment progressFragment = ProgressDialogFragment
			.newInstance(ResourceUtils.getString(R.string.waiting_for_connection),
					ResourceUtils.getString(R.string.go_to_send_on_other_device),
					true);
		
		// Set before showing so a cancel reaches onCancelled; onActivityCreated re-links it after
		// the activity is recreated.
		progressFragment.listener = this;
		progressFragment.show(getFragmentManager(), "WAITING_FOR_CONNECTION_PROGRESS_FRAGMENT");
		
		final Uri fileToTransfer = getArguments().getParcelable("uri");
		// Only the Uri's path is used to build the File.
		final File file = new File(fileToTransfer.getPath());
		
		new Thread(new ConnectionStarter(this, file, fileToTransfer)).start();
	}
	
	static String getDeviceName() {
		return Build.MODEL;
	}
	
	// Advertises the transfer service on the given port via network service discovery.
	static void registerService(FileSenderFragment fragment, int port) {
		NsdServiceInfo serviceInfo = new NsdServiceInfo();
		serviceInfo.setServiceName(Build.MODEL);
		// getServiceType strips ".local.", so "_MyMedical._tcp.local." becomes "_MyMedical._tcp".
		serviceInfo.setServiceType(getServiceType());
		serviceInfo.setPort(port);
		fragment.nsdManager = (NsdManager) fragment.getActivity().getSystemService(Context.NSD_SERVICE);
		// The listener is stored so onDestroy can unregister with the same object.
		fragment.registrationListener = new ServiceRegistrationListener(fragment, (byte) 0);
		fragment.nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, fragment.registrationListener);
	}
	
	final void startTransfer(Uri fileToTransfer, int messageId) {
		getActivity().runOnUiThread(new ReceiveFinishRunnable(this, fileToTransfer, messageId));
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public final void onDestroy() {
		// Unregistering from JmDNS happens before super.onDestroy, which closes the connection on
		// another thread.
		if (hasConnection())
			openConnection().unregisterAllServices();
		// Unregister from the system network service discovery.
		if (nsdManager != null) {
			try {
				nsdManager.unregisterService(registrationListener);
			}
			catch (Exception e) {
				// Not registered
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	public final void onProgress(double fraction) {
	}
	
	@Override
	public final void onFinished() {
		getActivity().runOnUiThread(new ShowReceivingDialogRunnable(this));
	}
	
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Dialogs found by tag are re-pointed at this fragment so their cancel still reaches
		// onCancelled.
		ProgressDialogFragment progressFragment = (ProgressDialogFragment)
			getFragmentManager().findFragmentByTag("WAITING_FOR_CONNECTION_PROGRESS_FRAGMENT");
		if (progressFragment != null)
			progressFragment.listener = this;
		progressFragment = (ProgressDialogFragment)
			getFragmentManager().findFragmentByTag("RECEIVING_DIALOG_FRAGMENT");
		if (progressFragment != null)
			progressFragment.listener = this;
	}
	
	@Override
	public final void onCancelled() {
		// With no transfer object yet, startTransfer is called with no Uri and the cancel message.
		if (transfer != null)
			transfer.stop();
		else
			startTransfer(null, R.string.transfer_canceled);
	}
}
