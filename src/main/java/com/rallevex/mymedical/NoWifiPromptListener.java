/*
 * Handles the answer to the no-Wi-Fi prompt for a WifiServiceFragment: denying removes the
 * fragment, and confirming starts its service anyway.
 */
package com.rallevex.mymedical;

import android.support.v4.app.FragmentManager;

final class NoWifiPromptListener implements ConfirmListener {
	final WifiServiceFragment fragment;
	
	NoWifiPromptListener(WifiServiceFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void onDeny() {
		final FragmentManager fm = fragment.getFragmentManager();
		fm.beginTransaction().remove(fragment).commit();
	}
	
	@Override
	public final void onConfirm() {
		fragment.startService();
	}
}
