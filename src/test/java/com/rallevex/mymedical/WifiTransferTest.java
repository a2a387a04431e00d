/*
 * Two MainActivity instances exchange all stored records over loopback under Robolectric, and a
 * second test checks that a transfer without WiFi shows a prompt. The receiver registers a service
 * with the shadowed NsdManager. The test then hands the sender that service's name, type and port
 * as found and resolved, confirms the send, and waits for the receiver's restore dialog. Both
 * instances share the LocalStoreDatabase singleton, so merging the received archive leaves each
 * record stored twice.
 */
package com.rallevex.mymedical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdServiceInfo;

import java.net.InetAddress;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * Two instances of the app, a receiver and a sender, meet on loopback. Discovery is the host's
 * part: the sender is handed the receiver's advertised service as NsdManager would hand it.
 */
public class WifiTransferTest extends AppTestBase {

	/**
	 * Marks TYPE_WIFI as connected on the shadow ConnectivityManager; it must run before the
	 * transfer activities start, since without it the receive action shows PromptNoWiFiFound, as
	 * the second test checks.
	 */
	static void wifiConnected() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
			.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
			NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * Joins the allergen of every allergy record of every patient, each ending in ';', so a
	 * duplicate shows up as differing first and last indices.
	 */
	static String allergies() {
		StringBuilder all = new StringBuilder();
		Cursor c = LocalStoreDatabase.getInstance().queryPatients();
		while (c.moveToNext()) {
			long id = c.getLong(c.getColumnIndex("_id"));
			Cursor a = LocalStoreDatabase.getInstance().queryRecords(RecordSource.ALLERGIES, id);
			while (a.moveToNext()) {
				all.append(a.getString(a.getColumnIndex("allergen"))).append(';');
			}
			a.close();
		}
		c.close();
		return all.toString();
	}

	@Test
	public void sendAllRecordsToAReceivingInstance() throws Exception {
		wifiConnected();
		startMain();
		insert(RecordSource.ALLERGIES, firstRecordId(), "allergen", "Peanuts");
		// The assertion of 4 below expects adding the received copy to existing records to double
		// these two entries.
		ArchiveTest.addRecord("Grandma", "Penicillin");

		MainActivity receiver = startMain(new Intent("com.rallevex.mymedical.intent.action.DNSRECEIVE"));
		settle();
		dialog(receiver, "WAITING_FOR_CONNECTION_PROGRESS_FRAGMENT");
		FileSenderFragment receiving = (FileSenderFragment) receiver.getSupportFragmentManager()
			.findFragmentByTag("DNSReceiveFragment");
		// The receiver's advertised name, type and port are what the sender is told later,
		// standing in for real discovery.
		NsdServiceInfo advertised = shadowOf(receiving.nsdManager).getRegisteredServiceInfo(receiving.registrationListener);
		assertEquals("_MyMedical._tcp", advertised.getServiceType());

		MainActivity sender = startMain(new Intent("com.rallevex.mymedical.intent.action.DNSSEND"));
		settle();
		DeviceDiscoveryFragment sending = (DeviceDiscoveryFragment) sender.getSupportFragmentManager()
			.findFragmentByTag("DNSSendFragment");
		assertEquals(1, shadowOf(sending.nsdManager).getDiscoveryListeners("_MyMedical._tcp").size());
		// A discovery that fails to start ends its search.
		MainActivity failing = startMain(new Intent("com.rallevex.mymedical.intent.action.DNSSEND"));
		settle();
		DeviceDiscoveryFragment searching = (DeviceDiscoveryFragment) failing.getSupportFragmentManager()
			.findFragmentByTag("DNSSendFragment");
		java.util.List<android.net.nsd.NsdManager.DiscoveryListener> listeners =
			shadowOf(searching.nsdManager).getDiscoveryListeners("_MyMedical._tcp");
		// The newest listener for the type is the failing instance's, while get(0) below stays the
		// sender's.
		listeners.get(listeners.size() - 1).onStartDiscoveryFailed("_MyMedical._tcp", 0);
		settle();
		assertNull(failing.getSupportFragmentManager().findFragmentByTag("LOOKING_FOR_DEVICES_PROGRESS_FRAGMENT"));
		NsdServiceInfo found = new NsdServiceInfo();
		found.setServiceName(advertised.getServiceName());
		found.setServiceType(advertised.getServiceType());
		shadowOf(sending.nsdManager).getDiscoveryListeners("_MyMedical._tcp").get(0).onServiceFound(found);
		NsdServiceInfo resolved = new NsdServiceInfo();
		resolved.setServiceName(advertised.getServiceName());
		resolved.setServiceType(advertised.getServiceType());
		// Resolving to loopback with the advertised port makes the sender connect to the receiver
		// in the same process.
		resolved.setHost(InetAddress.getLoopbackAddress());
		resolved.setPort(advertised.getPort());
		// The resolve listener is called directly because the resolved info is supplied by hand
		// rather than by NsdManager.
		sending.resolveListener.onServiceResolved(resolved);
		confirm(sender, "SEND_TO_DEVICE_DIALOG_FRAGMENT");

		// The transfer finishes asynchronously, so settle runs up to ten times until the restore
		// dialog appears; the bound makes a stalled transfer fail the assertions instead of
		// hanging.
		for (int i = 0; i < 10 && receiver.getSupportFragmentManager().findFragmentByTag("RestoreArchiveFragment") == null; i++) {
			settle();
		}
		assertEquals("The records were sent.", ShadowToast.getTextOfLatestToast());
		choose(receiver, "RestoreArchiveFragment", "Add to existing records");
		settle();
		dialog(receiver, "RestoreSucceededDialogFragment");
		String all = allergies();
		assertEquals(4, ArchiveTest.records());
		// "Peanuts;" is present and its first and last positions differ, so it occurs at least
		// twice.
		assertTrue(all, all.contains("Peanuts;") && all.indexOf("Peanuts;") != all.lastIndexOf("Peanuts;"));
		assertTrue(all, all.indexOf("Penicillin;") != all.lastIndexOf("Penicillin;"));
	}

	@Test
	public void withoutWifiTheTransferAsksFirst() {
		startMain();
		MainActivity receiver = startMain(new Intent("com.rallevex.mymedical.intent.action.DNSRECEIVE"));
		idle();
		dialog(receiver, "PromptNoWiFiFound");
	}
}
