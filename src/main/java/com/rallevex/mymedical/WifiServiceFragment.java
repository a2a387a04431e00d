/*
 * Base for headless fragments that offer a service over Wi-Fi with multicast DNS. On the first
 * onActivityCreated it marks itself retained and either calls the subclass's startService or,
 * without a Wi-Fi connection, asks the user first. Subclasses share one lazily opened JmDNS
 * connection bound to the Wi-Fi address and can hold a multicast lock; onDestroy closes the
 * connection on a new thread and releases the lock.
 */
package com.rallevex.mymedical;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;

import java.io.IOException;
import java.net.InetAddress;

import javax.jmdns.JmDNS;

public abstract class WifiServiceFragment extends SherlockFragment {
	
	public static boolean isJellyBeanOrNewer() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}
	
	protected static String getLocalServiceType() {
		return "_MyMedical._tcp.local.";
	}
	
	protected static String getServiceType() {
		// For example "_MyMedical._tcp.local." becomes "_MyMedical._tcp", the form passed to
		// NsdManager.
		return getLocalServiceType().replace(".local.", "");
	}
	
	JmDNS connection;
	private WifiManager.MulticastLock multicastLock;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// No view: the fragment has no UI of its own.
		return null;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The retain flag also works as a run-once guard, so a retained instance skips the Wi-Fi
		// check on later calls.
		if (!getRetainInstance()) {
			setRetainInstance(true);
			
			final ConnectivityManager cm = (ConnectivityManager)getActivity()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (!wifi.isConnected()) {
				final ConfirmDialogFragment confirm = ConfirmDialogFragment.newInstance(
						R.string.no_wifi_found, R.string.transfer_may_not_work);
				confirm.setListener(new NoWifiPromptListener(this));
				confirm.show(getFragmentManager(), "PromptNoWiFiFound");
			}
			else {
				startService();
			}
		}
	}
	
	abstract protected void startService();
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (connection != null)
			new Thread(new ConnectionCloser(this)).start();
		if (multicastLock != null)
			multicastLock.release();
	}
	
	protected final boolean hasConnection() {
		return connection != null;
	}
	
	protected final JmDNS openConnection() {
		if (connection == null) {
			try {
				WifiManager wifimanager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifimanager.getConnectionInfo();
				int ipAddress = wifiInfo.getIpAddress();
				// The Wi-Fi address int is turned into dotted form so JmDNS binds to that
				// interface.
				String ipString = Formatter.formatIpAddress(ipAddress);
				connection = JmDNS.create(InetAddress.getByName(ipString));
			}
			catch (IOException e) {
				connection = null;
			}
		}
		return connection;
	}
	
	protected final void acquireMulticastLock() {
		if (multicastLock == null) {
			WifiManager wifi = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
			multicastLock = wifi.createMulticastLock("MyMedical");
			// Acquired at most once, since it is only created when the field is null, and released
			// once in onDestroy.
			multicastLock.setReferenceCounted(true);
			multicastLock.acquire();
		}
	}
}
